/*
 * Toast that shows its text in a themed layout instead of the platform's default toast view. The
 * constructor installs that layout. create() builds a toast with a fresh copy that carries the
 * text and duration, and the setText overrides write into the layout's message view.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.android.theme.R;

/**
 * Theme-compatible toast
 */
public class ThemeToast extends Toast {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeToast.class);

    public ThemeToast(Context context) {
        super(context);
        // Inflated with no parent, so the root's layout params are not applied; create() replaces
        // this view with its own inflated copy.
        setView(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.theme_toast, null));
    }

    public static ThemeToast create(Context context, CharSequence cs, int duration) {
        ThemeToast toast = new ThemeToast(context);
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.theme_toast, null);
        TextView textView = (TextView)v.findViewById(R.id.theme_toast_message);
        textView.setText(cs);
        toast.setView(v);
        toast.setDuration(duration);
        return toast;
    }

    public static ThemeToast create(Context context, int resId, int duration) throws Resources.NotFoundException {
        // getText keeps styled text, and an unknown id throws Resources.NotFoundException.
        return create(context, context.getResources().getText(resId), duration);
    }

    @Override
    public void setText(int resId) {
        View layout = getView();
        // The platform's setText targets its own default message view, so these overrides look up
        // the themed message view instead and throw if it or the toast view is missing.
        if (layout == null) {
            throw new RuntimeException(ThemeToast.class.getSimpleName());
        }

        TextView tv = (TextView) layout.findViewById(R.id.theme_toast_message);
        if (tv == null) {
            throw new RuntimeException(ThemeToast.class.getSimpleName());
        }
        tv.setText(resId);
    }

    @Override
    public void setText(CharSequence s) {
        View layout = getView();
        if (layout == null) {
            throw new RuntimeException(ThemeToast.class.getSimpleName());
        }

        TextView tv = (TextView) layout.findViewById(R.id.theme_toast_message);
        if (tv == null) {
            throw new RuntimeException(ThemeToast.class.getSimpleName());
        }
        tv.setText(s);
    }
}
