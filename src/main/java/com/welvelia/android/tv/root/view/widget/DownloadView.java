/*
 * Shows the download controls for one content item and decides which of them are visible from the
 * item's download state and status. The controls are a settings layout, a list of qualities and
 * the pause, resume and delete buttons. Each constructor calls initViews, which inflates the
 * layout into this view and wires every button to forward its click to one shared listener.
 * setDownloadAction is then called for each content; for prepared content it also builds a new
 * quality adapter that reports selections to that same listener. The listener can be set before or
 * after setDownloadAction, because each click reads the field only when it happens.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.enabler.theme.SFRButton;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.otg.OTGStatus;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.QualityAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadView extends LinearLayout {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(DownloadView.class);

    private LinearLayout downloadSettingsLayout;
    private RecyclerView qualitiesList;

    private SFRButton pauseButton;
    private SFRButton resumeButton;
    private SFRButton deleteButton;

    /**
     * Receiver of every user action from this view; may stay null, in which case clicks and
     * quality selections are silently dropped, since each callback checks it at click time.
     */
    private OnDownloadContentActionListener actionListener;

    public DownloadView(Context context) {
        super(context);
        initViews();
    }

    public DownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Runs from every constructor right after super(), so all view fields are assigned before
     * setDownloadAction can be called; each cast assumes the inflated layout holds a view of that
     * type under that id.
     */
    protected void initViews() {
        // Inflate the layout of this view
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.tv_download_view, this, true);

        downloadSettingsLayout = (LinearLayout) view.findViewById(R.id.tv_detailed_content_action_settings_download_layout);

        qualitiesList = (RecyclerView) view.findViewById(R.id.tv_detailed_content_action_download_qualities);
        // Qualities are stacked vertically in adapter order (not reversed); setHasFixedSize tells
        // RecyclerView that adapter changes do not resize the list itself.
        qualitiesList.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        qualitiesList.setHasFixedSize(true);
        
        // Pause button
        pauseButton = (SFRButton) view.findViewById(R.id.tv_detailed_content_action_pause_download);
        // The listener field is read inside onClick rather than captured here, so a listener set
        // later still receives clicks.
        pauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onPauseClick();
                }
            }
        });

        // Resume buton
        resumeButton = (SFRButton) view.findViewById(R.id.tv_detailed_content_action_resume_download);
        resumeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onResumeClick();
                }
            }
        });

        // Delete button
        deleteButton = (SFRButton) view.findViewById(R.id.tv_detailed_content_action_delete_download);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onDeleteClick();
                }
            }
        });

        // Settings button
        SFRButton downloadSettingsButton = (SFRButton) view.findViewById(R.id.tv_detailed_content_action_settings_download);
        downloadSettingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onSettingsClick();
                }
            }
        });

    }

    /**
     * Replaces any earlier listener; passing null turns all callbacks off.
     */
    public void setOnDownloadContentActionListener(OnDownloadContentActionListener listener) {
        actionListener = listener;
    }

    /**
     * Every branch, including the null one, sets all five views explicitly, so the result never
     * depends on what an earlier call showed. For example, a paused item with status
     * MAX_DOWNLOAD_REACH ends with only the delete button visible.
     */
    public void setDownloadAction(OTGContent otgContent) {
        if (otgContent == null) {
            downloadSettingsLayout.setVisibility(GONE);
            qualitiesList.setVisibility(GONE);
            pauseButton.setVisibility(GONE);
            deleteButton.setVisibility(GONE);
            resumeButton.setVisibility(GONE);
            return;
        }

        // Check the download state of the content
        switch (otgContent.getDownloadState()) {
            case STATE_BLOCKED:
                // If the content is blocked by settings :
                // - Display the settings button
                // - Hide all other buttons
                if (otgContent.getStatus() == OTGStatus.MOBILE_NETWORK_BEARER_AND_MOBILE_NETWORK_DOWNLOAD_OFF) {
                    downloadSettingsLayout.setVisibility(VISIBLE);
                } else {
                    downloadSettingsLayout.setVisibility(GONE);
                }

                qualitiesList.setVisibility(GONE);
                pauseButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                resumeButton.setVisibility(GONE);
                break;
            case STATE_PREPARED:
                // If the content is prepared and ready to be downloaded :
                // - Display the qualities list
                // - Hide all other buttons
                QualityAdapter adapter = new QualityAdapter(getContext(), otgContent);
                adapter.setListener(new QualityAdapter.OnQualitySelectedListener() {

                    @Override
                    public void onQualitySelected(OTGQuality quality) {
                        if (actionListener != null) {
                            actionListener.onQualitySelected(quality);
                        }
                    }
                });
                qualitiesList.setAdapter(adapter);

                downloadSettingsLayout.setVisibility(GONE);
                qualitiesList.setVisibility(VISIBLE);
                pauseButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                resumeButton.setVisibility(GONE);
                break;
            case STATE_WAITING:
            case STATE_PAUSED:
                // If the content is waiting or paused :
                // - Display the delete button, and the resume button unless the download limit is reached
                // - Hide all other buttons
                downloadSettingsLayout.setVisibility(GONE);
                qualitiesList.setVisibility(GONE);
                pauseButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                // Reaching the download limit hides resume but keeps delete, so the item can still
                // be removed.
                if (otgContent.getStatus() == OTGStatus.MAX_DOWNLOAD_REACH) {
                    resumeButton.setVisibility(GONE);
                } else {
                    resumeButton.setVisibility(VISIBLE);
                }
                break;
            case STATE_RUNNING:
                // If the content is currently being downloaded :
                // - Display the pause and delete buttons
                // - Hide all other buttons
                downloadSettingsLayout.setVisibility(GONE);
                qualitiesList.setVisibility(GONE);
                pauseButton.setVisibility(VISIBLE);
                deleteButton.setVisibility(VISIBLE);
                resumeButton.setVisibility(GONE);
                break;
            case STATE_COMPLETE:
                // If the content is downloaded
                // - Display the delete button
                // - Hide all other buttons
                downloadSettingsLayout.setVisibility(GONE);
                qualitiesList.setVisibility(GONE);
                pauseButton.setVisibility(GONE);
                deleteButton.setVisibility(VISIBLE);
                resumeButton.setVisibility(GONE);
                break;

            // Any other state
            default:
                // - Hide all buttons
                downloadSettingsLayout.setVisibility(GONE);
                qualitiesList.setVisibility(GONE);
                pauseButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                resumeButton.setVisibility(GONE);
                break;
        }
    }

    /**
     * Callbacks fired by DownloadView; onQualitySelected comes from the quality list, the others
     * from the matching buttons.
     */
    public interface OnDownloadContentActionListener {

        void onQualitySelected(final OTGQuality quality);

        void onSettingsClick();

        void onPauseClick();

        void onResumeClick();

        void onDeleteClick();

    }
}
