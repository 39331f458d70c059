package com.welvelia.android.mobiletv.rc.view.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.data.model.DecoderType;
import com.welvelia.android.mobiletv.rc.view.KeyTouchListener;
import com.welvelia.android.mobiletv.util.FontHelper;
import com.welvelia.android.tv.remote.api.command.RemoteCommand;

/**
 * View listing action of channel management
 */
public class ProgramView extends LinearLayout
{
    /** Channel up button */
    private View channelUpButton;
    /** Channel down button */
    private View channelDownButton;

    /** Center button, the action changes according to the current view context */
    private View centerButton;

    /** Inner text of the central button */
    private TextView centerButtonText;
    /** Inner image of the central button */
    private ImageView centerButtonImage;

    /**
     * Constructor
     * @param context Context
     * @param attrs Style attributes
     */
    public ProgramView(Context context, AttributeSet attrs)
    {
        // The rc_header_program layout must contain btn_pp, btn_pm, rc_center_btn,
        // rc_center_btn_image and rc_center_btn_text. If one is missing, the later calls that use
        // it fail.
        super(context, attrs);

        //XML layout inflation for this view
        LayoutInflater.from(context).inflate(R.layout.rc_header_program, this);

        //Buttons
        channelUpButton = findViewById(R.id.btn_pp);
        channelDownButton = findViewById(R.id.btn_pm);

        //Buttons action
        channelUpButton.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.CHANNEL_UP));
        channelDownButton.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.CHANNEL_DOWN));

        //Center button
        centerButton = findViewById(R.id.rc_center_btn);
        centerButtonImage = (ImageView) findViewById(R.id.rc_center_btn_image);
        centerButtonText = (TextView) findViewById(R.id.rc_center_btn_text);

        //Apply font
        FontHelper.applyFont(channelUpButton);
        FontHelper.applyFont(channelDownButton);
        FontHelper.applyFont(centerButtonText);
    }

    /**
     * Hide center button
     */
    public final void hideCenterButton()
    {
        // Only the inner text and image are hidden. centerButton stays in place and keeps any
        // click listener it already has.
        centerButtonText.setVisibility(View.GONE);
        centerButtonImage.setVisibility(View.GONE);
    }

    /**
     * Set channel buttons visible / invisible for some box types since they are not relevant for DECODEUR_DSL_EVOLUTION
     * @param type Decoder type
     */
    public final void setChannelButtonsForBox(DecoderType type)
    {
        // type must not be null, because a switch on a null enum throws NullPointerException. Only
        // DECODEUR_DSL_EVOLUTION hides the channel buttons, and INVISIBLE keeps their space in the
        // layout.
        switch (type) {
            case DECODEUR_DSL_EVOLUTION:
                channelUpButton.setVisibility(View.INVISIBLE);
                channelDownButton.setVisibility(View.INVISIBLE);
                break;

            default:
                channelDownButton.setVisibility(View.VISIBLE);
                channelUpButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Set function of center button, changing text or image
     * @param text True if set text
     * @param action Button text (String id format) if text is true, drawable id otherwise
     * @param listener Click action
     */
    public final void setCenterButton(final boolean text,
                                      final int action,
                                      final View.OnClickListener listener)
    {
        // action is read as a string resource id when text is true and as a drawable id otherwise.
        // The unused child is cleared and set to GONE, so only one of the two shows.
        if (text) {
            centerButtonText.setText(action);
            centerButtonText.setVisibility(View.VISIBLE);
            centerButtonImage.setImageDrawable(null);
            centerButtonImage.setVisibility(View.GONE);
        } else {
            centerButtonText.setText(null);
            centerButtonText.setVisibility(View.GONE);
            centerButtonImage.setImageResource(action);
            centerButtonImage.setVisibility(View.VISIBLE);
        }

        // Replaces any earlier listener, so the last call decides what the button does.
        centerButton.setOnClickListener(listener);
    }
}
