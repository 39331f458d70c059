// Stand-in for the wearable support library's DismissOverlayView (not served here): shows its intro text the first
// time only, and on show() a button that closes the activity.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Starts hidden; showIntroIfNecessary marks the intro as shown in shared preferences before
 * showing it, so it appears once until app data is cleared. Tapping the overlay hides it, and the
 * button finishes only an Activity context.
 */
public class DismissOverlayView extends FrameLayout {

    private static final String PREF_INTRO_SHOWN = "android.support.wearable.DismissOverlay.introShown";

    private final TextView introView;
    private final Button dismissButton;

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        introView = new TextView(context);
        introView.setTextColor(Color.WHITE);
        introView.setGravity(Gravity.CENTER);
        addView(introView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dismissButton = new Button(context);
        dismissButton.setText("\u2715");
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        addView(dismissButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    public void setIntroText(int textResId) {
        introView.setText(textResId);
    }

    public void showIntroIfNecessary() {
        SharedPreferences prefs = getContext().getSharedPreferences("android.support.wearable", Context.MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_INTRO_SHOWN, false)) {
            prefs.edit().putBoolean(PREF_INTRO_SHOWN, true).apply();
            introView.setVisibility(VISIBLE);
            dismissButton.setVisibility(GONE);
            setBackgroundColor(0xCC000000);
            setVisibility(VISIBLE);
        }
    }

    public void show() {
        introView.setVisibility(GONE);
        dismissButton.setVisibility(VISIBLE);
        setBackgroundColor(0xCC000000);
        setVisibility(VISIBLE);
    }
}
