package com.welvelia.android.mobiletv.rc.view.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.data.model.DecoderType;
import com.welvelia.android.mobiletv.rc.view.KeyTouchListener;
import com.welvelia.android.tv.remote.api.command.RemoteCommand;
import com.welvelia.android.tv.remote.error.RemoteException;

/**
 * Header view module for remote control.
 * Displays the power, home and left buttons
 */
public class HeaderView extends LinearLayout
{

    /** Power button */
    private final PowerButton powerButton;

    /** Back to home button, invisible when there is no box type or the box type is NONE */
    private final ImageView homeButton;

    /** Left button, used to show local settings */
    private final FrameLayout leftButton;
    /** Runnable passed to left button click action */
    private Runnable leftClickAction;

    /**
     * Constructor
     * @param context Used context
     * @param attrs View's attributes
     */
    public HeaderView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        //XML layout inflation for this view
        LayoutInflater.from(context).inflate(R.layout.rc_header, this);

        //Instantiation
        powerButton = (PowerButton) findViewById(R.id.rc_power_btn);

        // left (menu) button
        leftButton = (FrameLayout)findViewById(R.id.rc_left_btn);
        // The action is read when the click happens, so a later setLeftButtonAction call replaces
        // it without registering a new listener. Clicks do nothing until an action is set.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (leftClickAction != null) {
                    leftClickAction.run();
                }
            }
        });

        //Hide unnecessary home button as default
        homeButton = (ImageView) findViewById(R.id.rc_home_btn);
        // Stays hidden until setHomeButtonType gets a type other than null or NONE.
        homeButton.setVisibility(View.INVISIBLE);
        homeButton.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.HOME));


        //Power button action
        powerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN sends PRESS, and ACTION_UP or ACTION_CANCEL sends RELEASE, so
                // holding the button holds the key on the box. Send failures are ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController()
                                                .sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.POWER,
                                                                     RemoteCommand.RemoteAction.PRESS));
                    }catch (RemoteException e){}
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Toggle power button
                    powerButton.togglePower();
                    // The icon toggles on release even if the command cannot be sent.
                    try {
                        ((SFRTVApplication) context.getApplicationContext()).getRemoteController()
                                                .sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.POWER,
                                                                     RemoteCommand.RemoteAction.RELEASE));
                    }catch (RemoteException e){}
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    //Toggle power button
                    powerButton.togglePower();
                    // Cancel is handled like up, so a sent PRESS is always followed by a RELEASE
                    // attempt and an icon toggle.
                    try {
                        ((SFRTVApplication) context.getApplicationContext()).getRemoteController()
                                                .sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.POWER,
                                                                     RemoteCommand.RemoteAction.RELEASE));
                    }catch (RemoteException e){}
                }

                // Returning true for every event, ACTION_DOWN included, keeps this listener
                // receiving the later UP or CANCEL of the same gesture.
                return true;
            }
        });
    }

    /**
     * Getter for power button
     * @return Power button
     */
    public final PowerButton getPowerButton()
    {
        return powerButton;
    }

    /**
     * Set the right home button depending on box type
     * @param type Box type
     */
    public final void setHomeButtonType(final DecoderType type)
    {
        // A null type is treated like NONE.
        if (type == null) {
            homeButton.setVisibility(View.INVISIBLE);
        } else {
            switch (type) {
                case NONE:
                    homeButton.setVisibility(View.INVISIBLE);
                    break;

                // Only DECODEUR_FIBRE_ONE_BOX gets this icon. Every type other than NONE falls
                // through to the default icon.
                case DECODEUR_FIBRE_ONE_BOX:
                    homeButton.setImageResource(R.drawable.rc_nc_home_button);
                    homeButton.setVisibility(View.VISIBLE);
                    break;

                default:
                    homeButton.setImageResource(R.drawable.rc_sfr_home_button);
                    homeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     *  Set left button to correspond to local settings button
     */
    public final void setLeftButtonAction(Runnable act) {
        // The first child of the left button must be an ImageView, or this cast fails. The button
        // is made visible only here, and a null action leaves clicks doing nothing.
        ImageView img = (ImageView) leftButton.getChildAt(0);
        img.setImageResource(R.drawable.rc_local_settings);
        this.leftClickAction = act;
        leftButton.setVisibility(View.VISIBLE);
    }
}
