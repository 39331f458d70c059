/*
 * Resolves colors from the current theme and applies tints to drawables. DrawableTinter reads an
 * optional tint from the ThemeDrawable styleable and applies it to a TextView's compound
 * drawables. The static helpers read one theme attribute at a time through a shared one-element
 * array. getControlColorStateList combines them into a disabled/checked/default ColorStateList,
 * built once per Context and kept in a WeakHashMap.
 */
package com.welvelia.android.theme.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.WeakHashMap;

import com.welvelia.android.theme.R;

public class ThemeColors {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeColors.class);

    public static class DrawableTinter {

        private ColorStateList tintList;

        public void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
            // The tint stays null when themeTint is absent, which turns the apply methods into
            // no-ops.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyleAttr, 0);
            readTint(a);
            a.recycle();
        }

        private void readTint(TypedArray a) {
            ThemeColors.DrawableTinter tinter = this;
            tinter.setTintList(a.getColorStateList(R.styleable.ThemeDrawable_themeTint));
        }

        private void setTintList(ColorStateList tintList) {
            this.tintList = tintList;
        }

        public void applyToCompoundDrawables(TextView v) {
            ThemeColors.DrawableTinter tinter = this;
            ColorStateList list = tinter.tintList;
            if (list != null && v != null) {
                // getCompoundDrawables returns four slots: left, top, right, bottom. Only non-null
                // slots are tinted, and the view is updated only when at least one slot held a
                // drawable.
                Drawable[] drawables = v.getCompoundDrawables();
                if (drawables != null) {
                    boolean doSet = false;
                    for ( int i = 0; i < drawables.length; i++ ) {
                        if (drawables[i] != null) {
                            doSet=true;
                            drawables[i] = tinter.tintDrawable(drawables[i]);
                        }
                    }

                    if ( doSet ) {
                        v.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                    }
                }
            }
        }

        public Drawable tintDrawable(Drawable d) {
            ThemeColors.DrawableTinter tinter = this;
            if (tinter.tintList != null && d != null) {
                // Wrapping lets DrawableCompat apply the tint list. Bounds are set to the
                // intrinsic size because setCompoundDrawables draws with whatever bounds each
                // drawable already has. The returned drawable may be the wrapper, so callers must
                // use it in place of the argument.
                d = DrawableCompat.wrap(d);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                DrawableCompat.setTintList(d, tinter.tintList);
            }
            return d;
        }

        /**
         * Replaces the tint and reapplies it. Passing null makes the apply step do nothing, so
         * drawables that are already tinted keep their old tint.
         */
        public void setTintAndApply(ColorStateList tint, TextView v) {
            this.setTintList(tint);
            applyToCompoundDrawables(v);
        }

        @Override
        public String toString() {
            return "";
        }

    }


    /**
     * Reused by getThemeColor and getThemeColorStateList to pass a single attribute to
     * obtainStyledAttributes without allocating a new array.
     */
    private static final int[] attrArray = new int[1];

    /* THEME COLOR */

    public static ColorStateList getControlColorStateList(Context context) {
        // Cached per context
        ColorStateList csl = stateListCache.get(context);
        // Order matters here. ColorStateList picks the first entry whose states match, so the
        // disabled and checked entries must come before the empty set, which matches every state.
        if (csl == null) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            int i = 0;

            // Disabled state
            states[i] = new int[] { -android.R.attr.state_enabled };
            colors[i] = resolveControlColor(context, R.attr.colorControlNormal);
            i++;

            // Checked state
            states[i] = new int[] { android.R.attr.state_checked };
            colors[i] = getThemeColor(context, R.attr.colorControlActivated);
            i++;

            // Default enabled state
            states[i] = new int[0];
            colors[i] = getThemeColor(context, R.attr.colorControlNormal);

            csl = new ColorStateList(states, colors);
            stateListCache.put(context, csl);
        }
        return csl;
    }

    public static int getThemeColor(Context context, int attr) {
        attrArray[0] = attr;
        TypedArray a = context.obtainStyledAttributes(null, attrArray);
        try {
            // Returns 0 (transparent) when the theme does not set the attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static ColorStateList getThemeColorStateList(Context context, int attr) {
        attrArray[0] = attr;
        TypedArray a = context.obtainStyledAttributes(null, attrArray);
        try {
            // May return null when the theme does not define the attribute.
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }


    /**
     * Resolves the disabled color of a control color attribute. If the
     * value resolves to a stateful {@link ColorStateList}, its disabled color is used directly. If not,
     * the plain color is used with the theme's disabled alpha applied.
     *
     * @return the disabled color.
     */
    private static int resolveControlColor(final Context context, final int attr) {
        ColorStateList baseColor = getThemeColorStateList(context, attr);
        int result = 0;
        if (baseColor != null && baseColor.isStateful()) {
            // If the ColorStateList is stateful, we can use it directly
            result = baseColor.getColorForState(DISABLED_STATE_SET, baseColor.getDefaultColor());
        } else {
            // A per-thread TypedValue avoids an allocation on every call. Resolving with
            // resolveRefs set to true follows references through to the final float.
            TypedValue tv = obtainTypedValue();
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
            result = applyAlpha(context, attr, tv.getFloat());
        }
        return result;
    }


    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<TypedValue>();

    private static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    private static final int[] DISABLED_STATE_SET = { -android.R.attr.state_enabled };

    /**
     * Keys are held weakly, so cached lists do not keep a Context alive.
     */
    private static final WeakHashMap<Context, ColorStateList> stateListCache
            = new WeakHashMap<Context, ColorStateList>();

    private static int applyAlpha(Context context, int attr, float alpha) {
        int color = getThemeColor(context, attr);
        int originalAlpha = Color.alpha(color);
        // Scales the existing alpha instead of replacing it. For example, alpha 255 with
        // disabledAlpha 0.5 gives round(127.5) = 128.
        return ColorUtils.setAlphaComponent(color, Math.round(originalAlpha * alpha));
    }
}
