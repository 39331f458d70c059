/*
 * A RelativeLayout that inflates a four-button transport control (backward, stop, play/pause,
 * forward) into itself from every constructor. setActions wires all four buttons at once and shows
 * only those given a listener.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvelia.android.tv.root.R;

public class ContentActionRemoteView extends RelativeLayout {

    /**
     * The logger is keyed on ContentActionView, not on this class.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ContentActionView.class);

    private ImageView backwardButton;
    private ImageView stopButton;
    private ImageView playPauseButton;
    private ImageView forwardButton;

    public ContentActionRemoteView(final Context context) {
        super(context);
        initViews();
    }

    public ContentActionRemoteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ContentActionRemoteView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * This is called from the constructors, so an overriding subclass runs it before its own
     * fields are initialised and must not rely on them.
     */
    protected int getLayoutResId() {
        return R.layout.tv_detailed_content_action_remote_view;
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children directly to this view, so
        // the lookups below search them.
        inflate(getContext(), getLayoutResId(), this);

        backwardButton = (ImageView) findViewById(R.id.action_backward);
        stopButton = (ImageView) findViewById(R.id.action_stop);
        playPauseButton = (ImageView) findViewById(R.id.action_play_pause);
        forwardButton = (ImageView) findViewById(R.id.action_forward);
    }

    /**
     * A null listener hides its button, and a non-null one shows it. Example: setActions(null,
     * stop, playPause, null) leaves only stop and play/pause visible. Each call replaces all four
     * listeners.
     */
    public void setActions(final OnClickListener backwardAction, final OnClickListener stopAction, final OnClickListener playPauseAction,
            final View.OnClickListener forwardAction) {
        backwardButton.setOnClickListener(backwardAction);
        backwardButton.setVisibility(backwardAction != null ? View.VISIBLE : View.GONE);

        stopButton.setOnClickListener(stopAction);
        stopButton.setVisibility(stopAction != null ? View.VISIBLE : View.GONE);

        playPauseButton.setOnClickListener(playPauseAction);
        playPauseButton.setVisibility(playPauseAction != null ? View.VISIBLE : View.GONE);

        forwardButton.setOnClickListener(forwardAction);
        forwardButton.setVisibility(forwardAction != null ? View.VISIBLE : View.GONE);
    }
}
