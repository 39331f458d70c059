/*
 * Builds the companion remote-control screen from an inflated layout and turns each key tap into
 * an RcKeyCode passed to a RemoteListener. The constructor wires the numeric keypad and the footer
 * buttons, while applyDecoderType later swaps the touchpad image and inflates a header whose
 * volume, channel and mode-switch views exist only after that call. Two pre-draw listeners share
 * state: LayoutSizeListener records the remote layout's height each frame, and
 * KeypadHeightListener compares the keypad with it once, guarded by layoutApplied, to decide
 * whether resizeKeys fixes the key sizes. unbind clears the listener and every click handler, so
 * it expects the header to have been built first.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.mobiletv.enabler.theme.SFRButton;
import com.welvelia.android.theme.widget.SFRImageView;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.RcCommand.RcKeyCode;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.controller.CompanionRemoteScreen.InputMode;

import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteControlView implements ViewProvider {

    private static final Logger log = LoggerFactory.getLogger(RemoteControlView.class);
    private final LayoutInflater inflater;
    private final ViewGroup remoteLayout;
    private final View rootView;
    /**
     * Records the remote layout's size on every pre-draw; KeypadHeightListener reads its height as
     * the reference for the one-time resize decision.
     */
    private final LayoutSizeListener heightTracker;

    // KEYPAD MODE
    private final GridLayout numpad;
    private final Button key0Button;
    private final Button key1Button;
    private final Button key2Button;
    private final Button key3Button;
    private final Button key4Button;
    private final Button key5Button;
    private final Button key6Button;
    private final Button key7Button;
    private final Button key8Button;
    private final Button key9Button;
    /**
     * Which pad is shown; it starts as NUMPAD and is flipped only through setInputMode, either
     * directly or from the header's switch image via toggleInputMode.
     */
    private InputMode inputMode;

    // TOUCHPAD MODE
    private final View touchpad;
    private final ImageView touchpadBackground;

    // COMMON
    private final SFRButton backButton;
    private final SFRImageView okGoogleButton;
    private final SFRButton okButton;

    // LEAZY DYNAMIC DATA
    private Button volumeUpButton;
    private Button volumeDownButton;
    private Button channelUpButton;
    private Button channelDownButton;
    /**
     * Like the four buttons above, this stays null until rebuildHeader runs, and each rebuild
     * replaces all five with views from the new header.
     */
    private ImageView switchImage;

    // REFERENCES / LISTENER / ...
    private SoftReference<Activity> activityRef;
    /**
     * Every click handler reads this field at click time, so once unbind sets it to null, later
     * taps are dropped instead of reaching a stale listener.
     */
    private RemoteListener listener = null;
    /**
     * Shared with KeypadHeightListener; once it is true, the key-size check never runs again for
     * this view instance.
     */
    private boolean layoutApplied = false;


    private final KeypadHeightListener keypadListener;

    public RemoteControlView(LayoutInflater inflater, ViewGroup container, RemoteListener listener) {

        this.listener = listener;

        this.inflater = inflater;
        // Inflated with attachToRoot false so the caller decides where the view goes; getView
        // hands out this same instance.
        rootView = inflater.inflate(R.layout.companion_tab_remote, container, false);

        inputMode = InputMode.NUMPAD;
        numpad = (GridLayout) rootView.findViewById(R.id.remote_num_keyboard);

        key0Button = (Button) rootView.findViewById(R.id.key0);
        key1Button = (Button) rootView.findViewById(R.id.key1);
        key2Button = (Button) rootView.findViewById(R.id.key2);
        key3Button = (Button) rootView.findViewById(R.id.key3);
        key4Button = (Button) rootView.findViewById(R.id.key4);
        key5Button = (Button) rootView.findViewById(R.id.key5);
        key6Button = (Button) rootView.findViewById(R.id.key6);
        key7Button = (Button) rootView.findViewById(R.id.key7);
        key8Button = (Button) rootView.findViewById(R.id.key8);
        key9Button = (Button) rootView.findViewById(R.id.key9);
        // Each digit key gets its own KeyClickListener bound to the matching keyboard code, so a
        // tap on key5 sends KEYBOARD_5 to the listener.
        key0Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_0));
        key1Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_1));
        key2Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_2));
        key3Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_3));
        key4Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_4));
        key5Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_5));
        key6Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_6));
        key7Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_7));
        key8Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_8));
        key9Button.setOnClickListener(new KeyClickListener(RcKeyCode.KEYBOARD_9));

        touchpad = rootView.findViewById(R.id.remote_touchpad);
        touchpadBackground = (ImageView) rootView.findViewById(R.id.remote_touchpad_image_background);

        backButton = (SFRButton) rootView.findViewById(R.id.companion_footer_back);
        okGoogleButton = (SFRImageView) rootView.findViewById(R.id.companion_footer_okgoogle);
        okButton = (SFRButton) rootView.findViewById(R.id.companion_footer_ok);
        backButton.setOnClickListener(new KeyClickListener(RcKeyCode.BACK));
        okButton.setOnClickListener(new KeyClickListener(RcKeyCode.OK));
        // This footer button sends no key code; it calls onNavigateBack on the listener instead,
        // and does nothing once unbind has cleared it.
        okGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RemoteControlView.this.listener != null) {
                    RemoteControlView.this.listener.onNavigateBack();
                }
            }
        });

        // Set Layout HEight Listener
        remoteLayout = (ViewGroup) rootView.findViewById(R.id.remote_layout);
        // Both pre-draw listeners return true, so they never cancel a frame; they only sample
        // sizes before drawing.
        heightTracker = new LayoutSizeListener(remoteLayout);
        remoteLayout.getViewTreeObserver().addOnPreDrawListener(heightTracker);
        ViewTreeObserver vto = numpad.getViewTreeObserver();
        keypadListener = new KeypadHeightListener();
        vto.addOnPreDrawListener(keypadListener);

        SystemBarPadding.applyBottomInset((ViewGroup) rootView);

    }


    /**
     * Keeps a soft reference on the attached activity.
     */
    public void attachActivity(Activity activity) {
        activityRef = new SoftReference<Activity>(activity);
    }

    /**
     * Clears the listener and every click handler so the views no longer point back to this
     * object. The header buttons must already exist, which requires an earlier applyDecoderType
     * with a non-null type. The pre-draw listeners are removed from the decor view's observer only
     * when the soft reference still yields an activity.
     */
    public void unbind() {
        this.listener = null;
        volumeUpButton.setOnClickListener(null);
        volumeDownButton.setOnClickListener(null);
        channelUpButton.setOnClickListener(null);
        channelDownButton.setOnClickListener(null);
        switchImage.setOnClickListener(null);
        key0Button.setOnClickListener(null);
        key1Button.setOnClickListener(null);
        key2Button.setOnClickListener(null);
        key3Button.setOnClickListener(null);
        key4Button.setOnClickListener(null);
        key5Button.setOnClickListener(null);
        key6Button.setOnClickListener(null);
        key7Button.setOnClickListener(null);
        key8Button.setOnClickListener(null);
        key9Button.setOnClickListener(null);
        backButton.setOnClickListener(null);
        okButton.setOnClickListener(null);
        okGoogleButton.setOnClickListener(null);
        Activity activity = (activityRef != null) ? activityRef.get() : null;
        if (activity != null) {
            ViewTreeObserver vto = activity.getWindow().getDecorView().getViewTreeObserver();
            vto.removeOnPreDrawListener(heightTracker);
            vto.removeOnPreDrawListener(keypadListener);
        }
    }

    /**
     * Sets the footer button visibility and the touchpad image for the decoder type, then rebuilds
     * the header. Types not listed keep the current image and visibility but still get a new
     * header; a null type changes nothing, so the header views remain unset.
     */
    public void applyDecoderType(DecoderType decoderType) {

        if (decoderType != null) {
            switch (decoderType) {
                case DECODEUR_DSL_EVOLUTION:
                case DECODEUR_DSL_NETGEM:
                    // INVISIBLE keeps the button's space in the footer layout, unlike GONE, which
                    // would remove it from layout.
                    okGoogleButton.setVisibility(View.INVISIBLE);
                    touchpadBackground.setImageResource(R.drawable.image_navigation_evo_v1);
                    break;
                case DECODEUR_FIBRE_ONE_BOX:
                    okGoogleButton.setVisibility(View.VISIBLE);
                    touchpadBackground.setImageResource(R.drawable.image_navigation_v1);
                    break;
                default:
                    break;
            }
            rebuildHeader(decoderType);
        }

    }

    private void rebuildHeader(DecoderType decoderType) {

        // Only DECODEUR_DSL_EVOLUTION gets the evo header; every other type, including NETGEM and
        // FIBRE_ONE_BOX, uses the nc header layout.
        int viewId = (decoderType == DecoderType.DECODEUR_DSL_EVOLUTION) ?
                R.layout.companion_tab_remote_header_evo : R.layout.companion_tab_remote_header_nc;

        // rootView is passed only so the inflater can build layout parameters; the header is
        // attached below to the header container with its own params.
        View header = inflater.inflate(viewId, (ViewGroup) rootView, false);
        volumeUpButton = (Button) header.findViewById(R.id.vol_up);
        volumeDownButton = (Button) header.findViewById(R.id.vol_down);
        channelUpButton = (Button) header.findViewById(R.id.channel_up);
        channelDownButton = (Button) header.findViewById(R.id.channel_down);
        // The volume and channel buttons route through the same KeyClickListener path as the
        // keypad, so they too go silent after unbind.
        volumeUpButton.setOnClickListener(new KeyClickListener(RcKeyCode.VOLUME_MORE));
        volumeDownButton.setOnClickListener(new KeyClickListener(RcKeyCode.VOLUME_LESS));
        channelUpButton.setOnClickListener(new KeyClickListener(RcKeyCode.CHANNEL_UP));
        channelDownButton.setOnClickListener(new KeyClickListener(RcKeyCode.CHANNEL_DOWN));

        switchImage = (ImageView) header.findViewById(R.id.remote_switch);
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInputMode();
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout headerView = (LinearLayout) rootView.findViewById(R.id.companion_remote_header_view);
        // Clearing first keeps a single header in the container when the decoder type is applied
        // more than once.
        headerView.removeAllViews();
        headerView.addView(header, params);

    }

    /**
     * Shows one pad, hides the other with GONE, swaps the switch icon and records the mode.
     * switchImage is set only by rebuildHeader, so the header must be built first; a null mode
     * throws from the switch statement, and unknown values change nothing.
     */
    public void setInputMode(InputMode inputMode) {
        switch (inputMode) {
            case NUMPAD:
                switchImage.setImageResource(R.drawable.picto_remote_switch2);
                numpad.setVisibility(View.VISIBLE);
                touchpad.setVisibility(View.GONE);
                this.inputMode = InputMode.NUMPAD;
                break;
            case TOUCHPAD:
                switchImage.setImageResource(R.drawable.picto_remote_switch);
                numpad.setVisibility(View.GONE);
                touchpad.setVisibility(View.VISIBLE);
                this.inputMode = InputMode.TOUCHPAD;
                break;
            default:
                break;
        }
    }

    /**
     * Delegates to setInputMode so that the icon, the pad visibility and the stored mode always
     * change together.
     */
    private void toggleInputMode() {
        switch (inputMode) {
            case NUMPAD:
                setInputMode(InputMode.TOUCHPAD);
                break;
            case TOUCHPAD:
                setInputMode(InputMode.NUMPAD);
                break;
            default:
                break;
        }
    }

    @Override
    public View getView() {
        return rootView;
    }


    /**
     * Holds one fixed key code and forwards it to whatever listener the outer view has when the
     * click happens.
     */
    private class KeyClickListener implements View.OnClickListener {

        private RcKeyCode key;

        public KeyClickListener(RcKeyCode key) {
            this.key = key;
        }

        @Override
        public void onClick(View v) {
            if (RemoteControlView.this.listener != null) {
                RemoteControlView.this.listener.onKey(key);
            }
        }
    }

    /**
     * Sets fixed sizes on the keypad buttons (55dp) and on the header buttons (50dp, 16sp text).
     */
    private void resizeKeys() {
        DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
        // applyDimension turns dp into pixels by screen density; at density 2.0, 55dp gives 110px
        // and 50dp gives 100px, and Math.round picks the nearest whole pixel.
        int buttonSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, displayMetrics));
        int smallButtonSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics));

        // The cast requires each key's parent to be a GridLayout, and the header buttons below
        // need the same of their header layout; setting the params back makes the view request a
        // new layout at the new size.
        GridLayout.LayoutParams key0Param = (GridLayout.LayoutParams) key0Button.getLayoutParams();
        key0Param.height = buttonSize;
        key0Param.width = buttonSize;
        key0Button.setLayoutParams(key0Param);

        GridLayout.LayoutParams key1Param = (GridLayout.LayoutParams) key1Button.getLayoutParams();
        key1Param.height = buttonSize;
        key1Param.width = buttonSize;
        key1Button.setLayoutParams(key1Param);

        GridLayout.LayoutParams key2Param = (GridLayout.LayoutParams) key2Button.getLayoutParams();
        key2Param.height = buttonSize;
        key2Param.width = buttonSize;
        key2Button.setLayoutParams(key2Param);

        GridLayout.LayoutParams key3Param = (GridLayout.LayoutParams) key3Button.getLayoutParams();
        key3Param.height = buttonSize;
        key3Param.width = buttonSize;
        key3Button.setLayoutParams(key3Param);

        GridLayout.LayoutParams key4Param = (GridLayout.LayoutParams) key4Button.getLayoutParams();
        key4Param.height = buttonSize;
        key4Param.width = buttonSize;
        key4Button.setLayoutParams(key4Param);

        GridLayout.LayoutParams key5Param = (GridLayout.LayoutParams) key5Button.getLayoutParams();
        key5Param.height = buttonSize;
        key5Param.width = buttonSize;
        key5Button.setLayoutParams(key5Param);

        GridLayout.LayoutParams key6Param = (GridLayout.LayoutParams) key6Button.getLayoutParams();
        key6Param.height = buttonSize;
        key6Param.width = buttonSize;
        key6Button.setLayoutParams(key6Param);

        GridLayout.LayoutParams key7Param = (GridLayout.LayoutParams) key7Button.getLayoutParams();
        key7Param.height = buttonSize;
        key7Param.width = buttonSize;
        key7Button.setLayoutParams(key7Param);

        GridLayout.LayoutParams key8Param = (GridLayout.LayoutParams) key8Button.getLayoutParams();
        key8Param.height = buttonSize;
        key8Param.width = buttonSize;
        key8Button.setLayoutParams(key8Param);

        GridLayout.LayoutParams key9Param = (GridLayout.LayoutParams) key9Button.getLayoutParams();
        key9Param.height = buttonSize;
        key9Param.width = buttonSize;
        key9Button.setLayoutParams(key9Param);

        // Volume
        GridLayout.LayoutParams volumeDownParam = (GridLayout.LayoutParams) volumeDownButton.getLayoutParams();
        volumeDownParam.height = smallButtonSize;
        volumeDownParam.width = smallButtonSize;
        volumeDownButton.setLayoutParams(volumeDownParam);
        // Text size is given in sp, so it follows the user's font scale as well as the display
        // density.
        volumeDownButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        GridLayout.LayoutParams volumeUpParam = (GridLayout.LayoutParams) volumeUpButton.getLayoutParams();
        volumeUpParam.height = smallButtonSize;
        volumeUpParam.width = smallButtonSize;
        volumeUpButton.setLayoutParams(volumeUpParam);
        volumeUpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Channels
        GridLayout.LayoutParams channelDownParam = (GridLayout.LayoutParams) channelDownButton.getLayoutParams();
        channelDownParam.height = smallButtonSize;
        channelDownParam.width = smallButtonSize;
        channelDownButton.setLayoutParams(channelDownParam);
        channelDownButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        GridLayout.LayoutParams channelUpParam = (GridLayout.LayoutParams) channelUpButton.getLayoutParams();
        channelUpParam.height = smallButtonSize;
        channelUpParam.width = smallButtonSize;
        channelUpButton.setLayoutParams(channelUpParam);
        channelUpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

    }

    /**
     * Once the remote layout has a height, resizes the keys a single time
     * if the keypad is at least as tall as the remote layout.
     */
    private class KeypadHeightListener implements ViewTreeObserver.OnPreDrawListener {

        int height = 0;

        @Override
        public boolean onPreDraw() {
            height = numpad.getHeight();
            // The check waits for a positive layout height, since both heights read zero before
            // the first layout pass. The flag is then set whether or not a resize happened: with a
            // 600px keypad and a 580px layout the keys are resized, while with 400px against 580px
            // only the flag is set and no resize happens later.
            if (!layoutApplied && heightTracker.getHeight() > 0) {
                if (height >= heightTracker.getHeight()) {
                    resizeKeys();
                }
                layoutApplied = true;
            }
            // Returning true lets the current frame draw even if resizeKeys has just changed the
            // key sizes.
            return true;
        }
    }

    /**
     * Caches the given view's height and width before each frame so other code can read the last
     * measured height without querying the view.
     */
    private class LayoutSizeListener implements ViewTreeObserver.OnPreDrawListener {

        private int height = 0;
        private int width = 0;
        private View view;

        public LayoutSizeListener(View v) {
            view = v;
        }

        @Override
        public boolean onPreDraw() {
            height = view.getHeight();
            width = view.getWidth();

            return true;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Callback for this screen: onKey receives the code of each tapped key, while onNavigateBack
     * is fired by one footer button in place of a key code.
     */
    public interface RemoteListener {

        void onKey(RcKeyCode key);

        void onNavigateBack();

    }


}
