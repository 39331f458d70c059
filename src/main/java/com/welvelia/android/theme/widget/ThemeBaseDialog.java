/*
 * Base frame for the themed dialogs: the constructor sets up a title-less window whose layout
 * holds a title, a FrameLayout content panel and three buttons. Subclasses place their body into
 * the panel with setCustomView. The title setters write into the layout's title view instead of
 * the window title. Each button setter shows its button with the given text and listener, or hides
 * it when the text is null or the id is 0, and hasVisibleButtons and clearButtonListeners act on
 * all three buttons together.
 */
package com.welvelia.android.theme.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.enabler.theme.SFRDialogTitle;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;

/**
 * A theme-compatible base dialog
 */
public class ThemeBaseDialog extends Dialog {

    public ThemeBaseDialog(Context context) {
        this(context, R.style.Theme_SFR_Dialog);
    }

    public ThemeBaseDialog(Context context, int theme) {
        super(context, theme);

        // Needed before setContentView, since requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.theme_dialog_base);
        setCancelable(true);

        final TextView mAlertTitle = (TextView) findViewById(R.id.theme_popup_dialog_alertTitle);
        ThemeFontHelper.applyFontIndex(mAlertTitle, 1, 0);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The window title feature is off, so the title goes into the layout's own title view; if
        // the layout lacks that view, the call does nothing.
        final SFRDialogTitle alertTitle = (SFRDialogTitle) findViewById(R.id.theme_popup_dialog_alertTitle);
        if (alertTitle != null) {
            alertTitle.setText(title);
        }
    }

    @Override
    public void setTitle(int titleRes) {
        final SFRDialogTitle alertTitle = (SFRDialogTitle) findViewById(R.id.theme_popup_dialog_alertTitle);
        if (alertTitle != null) {
            alertTitle.setText(titleRes);
        }
    }

    /**
     * Set a custom view to be displayed from the alert dialog
     *
     * @param view
     *            The view to use as the dialog
     */
    public void setCustomView(View view) {
        final ViewGroup mContentPanel = getContentPanel();
        // Replaces rather than adds: any earlier custom view is removed first, and a null view
        // just empties the panel.
        mContentPanel.removeAllViews();
        if (view != null) {
            mContentPanel.addView(view);
        }
    }

    public final ViewGroup getContentPanel() {
        return (FrameLayout) findViewById(R.id.theme_popup_dialog_contentPanel);
    }

    private static boolean configureButton(final Button button, final CharSequence text,
            final View.OnClickListener listener) {
        // The return value tells whether the button is now visible; for example ("OK", l) shows it
        // and returns true, while (null, l) hides it and leaves its old listener in place.
        if (text != null) {
            button.setText(text);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
            return true;
        } else {
            button.setVisibility(View.GONE);
            return false;
        }
    }

    private static boolean configureButton(final Button button, final int textId,
            final View.OnClickListener listener) {
        // The same rule for resource ids: 0 hides the button.
        if (textId != 0) {
            button.setText(textId);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
            return true;
        } else {
            button.setVisibility(View.GONE);
            return false;
        }
    }

    public void setNegativeButton(int negativeTextId, View.OnClickListener listener) {
            // The negative setter drives the primary button, and setPositiveButton below drives
            // the secondary one.
            final Button negativeButton = (Button) findViewById(R.id.theme_popup_dialog_button_primary);
            configureButton(negativeButton, negativeTextId, listener);
    }

    public void setPrimaryButton(CharSequence negativeText, View.OnClickListener listener) {
        final Button negativeButton = (Button) findViewById(R.id.theme_popup_dialog_button_primary);
        configureButton(negativeButton, negativeText, listener);
    }

    public void setPositiveButton(int positiveTextId, View.OnClickListener listener) {
            final Button positiveButton = (Button) findViewById(R.id.theme_popup_dialog_button_secondary);
            configureButton(positiveButton, positiveTextId, listener);
    }

    public void setSecondaryButton(CharSequence negativeText, View.OnClickListener listener) {
        final Button positiveButton = (Button) findViewById(R.id.theme_popup_dialog_button_secondary);
        configureButton(positiveButton, negativeText, listener);
    }

    public void setNeutralButton(CharSequence neutralText, View.OnClickListener listener) {
        final Button neutralButton = (Button) findViewById(R.id.theme_popup_dialog_button_neutral);
        configureButton(neutralButton, neutralText, listener);
    }

    /**
     * True as soon as any one of the three buttons is VISIBLE; a button missing from the layout
     * counts as hidden.
     */
    public boolean hasVisibleButtons() {
        final View neutralBtn = findViewById(R.id.theme_popup_dialog_button_primary);
        if (neutralBtn!=null && neutralBtn.getVisibility() == View.VISIBLE) {
            return true;
        }
        final View positiveBtn = findViewById(R.id.theme_popup_dialog_button_secondary);
        if (positiveBtn!=null && positiveBtn.getVisibility() == View.VISIBLE) {
            return true;
        }
        final View negativeBtn = findViewById(R.id.theme_popup_dialog_button_neutral);
        return negativeBtn!=null && negativeBtn.getVisibility() == View.VISIBLE;
    }

    /**
     * Detaches the listeners without hiding the buttons, so the dialog no longer holds references
     * to the callers' listeners.
     */
    public void clearButtonListeners() {
        findViewById(R.id.theme_popup_dialog_button_primary).setOnClickListener(null);
        findViewById(R.id.theme_popup_dialog_button_secondary).setOnClickListener(null);
        findViewById(R.id.theme_popup_dialog_button_neutral).setOnClickListener(null);
    }
}
