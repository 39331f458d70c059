/*
 * Loads theme fonts from the asset paths listed in a string-array resource and applies them, with
 * a text style, to TextViews. The font table is built once, lazily and under a lock, as FontEntry
 * objects that each cache their Typeface after the first createFromAsset. ThemeTextStyler reads
 * allCaps, textStyle and themeFont from attributes or a style, picks a FontEntry through the
 * optional customResolver and then the table, and applyTo puts it on a view. applyTypeface fakes
 * bold and italic with paint settings when the chosen typeface lacks them.
 */
package com.welvelia.android.theme.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.config.DebugFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

public class ThemeFontHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ThemeFontHelper.class);

    /**
     * index is the entry's position in the font array; ThemeTextStyler.applyTo replaces an entry
     * with index 0 by the font that matches the text style.
     */
    public static final class FontEntry {
        public final int index;
        public final String assetPath;

        /**
         * Filled by the first loadTypeface call for this entry and returned as is by later calls.
         */
        public Typeface cachedTypeface = null;

        public FontEntry(String assetPath, int index) {
            this.index = index;
            this.assetPath = assetPath;
        }
    }

    private static FontEntry[] fontEntries = null;
    /**
     * Synchronized so the array is built once; after the first call the resource is not read
     * again, even when another context is passed.
     */
    private static synchronized void loadFontEntries(Context context) {
        if (DebugFlags.ENABLED) {}
        if (fontEntries == null) {
            String[] fontFiles = context.getResources().getStringArray(R.array.theme_font_assets);

            fontEntries = new FontEntry[fontFiles.length];

            for (int i = 0; i < fontFiles.length; i++) {
                fontEntries[i] = new FontEntry(fontFiles[i], i);
            }
        }
    }

    /**
     * The style value picks the array entry at the same index, using Typeface's NORMAL 0, BOLD 1,
     * ITALIC 2 and BOLD_ITALIC 3 values; any other value, including -1 for an unset style, maps to
     * 0.
     */
    private static int mapFontStyle(int style) {
        switch (style) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 0:
                return 0;
        }
        return 0;
    }

    public static FontEntry getFontEntry(Context context, int index) {
        loadFontEntries(context);
        // An out-of-range index, such as -1 when no themeFont attribute is set, returns null
        // instead of throwing.
        if (index >= 0 && index < fontEntries.length) {
            return fontEntries[index];
        } else {
            if (DebugFlags.ENABLED) {}
            return null;
        }
    }

    public static Typeface getTypefaceByIndex(Context context, int index) {
        FontEntry entry = getFontEntry(context, index);
        if (entry != null) {
            return loadTypeface(context, entry);
        } else {
            if (DebugFlags.ENABLED) {}
            return null;
        }
    }

    public static Typeface loadTypeface(Context context, FontEntry entry) {
        if (DebugFlags.ENABLED) {}
        Typeface typeface = entry.cachedTypeface;
        if (typeface == null) {
            if (DebugFlags.ENABLED) {}
            // createFromAsset throws if the font cannot be built from the asset; the exception
            // reaches the caller and nothing is cached.
            entry.cachedTypeface = typeface = Typeface.createFromAsset(context.getAssets(), entry.assetPath);
            if (DebugFlags.ENABLED) {}
        }
        return typeface;
    }

    public static Typeface getTypefaceForStyle(Context context, int style) {
        FontEntry entry = getFontEntry(context, mapFontStyle(style));
        return entry == null ? null : loadTypeface(context, entry);
    }

    private static void applyFont(TextView textView, FontEntry entry, int style) {
        if (DebugFlags.ENABLED) {}
        Typeface tf = loadTypeface(textView.getContext(), entry);
        applyTypeface(textView, tf, style);
    }

    public static void applyFontIndex(TextView textView, int themeFont, int style) {
        if (DebugFlags.ENABLED) {}
        Typeface tf = getTypefaceByIndex(textView.getContext(), themeFont);
        applyTypeface(textView, tf, style);
    }

    public static void applyTypeface(TextView textView, Typeface tface, int style) {
        TextPaint paint = textView.getPaint();
        if (DebugFlags.ENABLED) {}
        // A negative style, such as -1 from an unset attribute, skips style handling: fake bold
        // and skew are reset, and the given typeface, possibly null, is set as is.
        if (style >= 0) {
            Typeface tf = tface;
            if (tf == null) {
                tf = getTypefaceForStyle(textView.getContext(), style);
            }
            textView.setTypeface(tf);
            // styles not provided by the typeface are simulated
            int missingStyle = ~(tf != null ? tf.getStyle() : 0) & style;
            if (DebugFlags.ENABLED) {}
            paint.setFakeBoldText((missingStyle & 1) != 0);
            paint.setTextSkewX((missingStyle & 2) != 0 ? -0.25f : 0.0f);
        } else {
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0.0f);
            textView.setTypeface(tface);
        }
        // Paint.SUBPIXEL_TEXT_FLAG
        textView.setPaintFlags(textView.getPaintFlags() | 128);
    }


    public static class ThemeTextStyler {
        /**
         * -1 means no style has been read yet; styleUnset makes the first non -1 value stick for
         * the lifetime of the styler.
         */
        private int textStyle = -1;
        private boolean allCaps = false;
        private boolean styleUnset = true;
        private FontEntry fontEntry = null;

        public CharSequence transform(CharSequence text) {
            if (allCaps) {
                if (text != null) {
                    text = toUpperCaseSequence(text);
                }
            }
            return text;
        }

        private static CharSequence toUpperCaseSequence(CharSequence text) {
            if (DebugFlags.ENABLED) {}
            // For Spanned text, every span is copied onto the uppercased string at its original
            // start, end and flags; other text becomes a plain String.
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                // copy spans and apply them
                Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
                // create string for uppercased sequence
                SpannableString sb = new SpannableString(spanned.toString().toUpperCase());

                for (Object span : spans) {
                    if (DebugFlags.ENABLED) {}
                    sb.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span),
                            spanned.getSpanFlags(span));
                }
                text = sb;
            } else {
                text = text.toString().toUpperCase(Locale.getDefault());
            }
            return text;
        }

        /**
         * appliquer le style donné.
         * @param context
         * @param textStyleId id du style
         */
        public void applyFromStyle(Context context, int textStyleId) {
            TypedArray a = context.obtainStyledAttributes(textStyleId, R.styleable.ThemeText);
            readAttributes(context, a);
            a.recycle();
        }

        /**
         * @param context
         * @param attrs
         * @param defStyleAttr
         */
        public void applyFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeText, defStyleAttr, 0);
            readAttributes(context, a);
            a.recycle();
        }

        /**
         * The direct textStyle is read before the textAppearance one, and setStyleOnce keeps only
         * the first non -1 value. A textStyle set on the view therefore wins over the
         * appearance's, and on repeated calls the first style ever set is kept.
         */
        private void readAttributes(Context context, TypedArray a) {
            // read styles
            this.allCaps = a.getBoolean(R.styleable.ThemeText_themeAllCaps, false);
            int ap = a.getResourceId(R.styleable.ThemeText_android_textAppearance, -1);

            int style = a.getInteger(R.styleable.ThemeText_android_textStyle, -1);
            setStyleOnce(style);

            if (ap != -1) {
                TypedArray taa = context.obtainStyledAttributes(null, R.styleable.ThemeTextAppearance,
                        0, ap);
                style = taa.getInteger(R.styleable.ThemeTextAppearance_android_textStyle, -1);
                setStyleOnce(style);
                taa.recycle();
            }

            // customResolver is tried first; when it is unset or returns null, the theme table is
            // used, so an index of -1 ends with a null fontEntry.
            int fontIndex = a.getInt(R.styleable.ThemeText_themeFont, -1);
            if (DebugFlags.ENABLED) {}
            fontEntry = null;
            if (customResolver != null) {
                fontEntry = customResolver.resolve(fontIndex);
            }
            if (DebugFlags.ENABLED) {}
            if (fontEntry == null) {
                fontEntry = ThemeFontHelper.getFontEntry(context, fontIndex);
            }
            if (DebugFlags.ENABLED) {}
        }

        private void setStyleOnce(int style) {
            if (DebugFlags.ENABLED) {}
            if (style != -1 && styleUnset) {
                styleUnset = false;
                this.textStyle = style;
            }
        }

        public void applyTo(Context context, TextView view) {
            if (DebugFlags.ENABLED) {}
            // A missing entry, or entry 0, is replaced by the entry matching textStyle; with
            // textStyle -1, mapFontStyle gives entry 0.
            if (fontEntry == null || fontEntry.index == 0) {
                // matching textStyle
                this.fontEntry = getFontEntry(context, ThemeFontHelper.mapFontStyle(this.textStyle));
            }
            // apply font and style
            ThemeFontHelper.applyFont(view, fontEntry, this.textStyle);
            // apply other styles
            if (this.allCaps) {
                // Uppercasing for the view happens at display time through its transformation
                // method; transform gives the same result to callers that handle the text
                // themselves.
                view.setTransformationMethod(new AllCapsTransformation(context));
            }
        }

        /**
         * The style passed here is stored only if no style was set before, but applyTypeface
         * always receives this call's style.
         */
        public void applyTypefaceTo(TextView view, Typeface inTypeface, int style) {
            // apply style
            setStyleOnce(style);
            if (DebugFlags.ENABLED) {}
            ThemeFontHelper.applyTypeface(view, inTypeface, style);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class AllCapsTransformation implements TransformationMethod {

        public AllCapsTransformation(Context context) {
        }

        @Override
        public CharSequence getTransformation(CharSequence charSequence, View view) {
            return charSequence != null ? ThemeTextStyler.toUpperCaseSequence(charSequence) : null;
        }

        @Override
        public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {}
    }


    /**
     * Hook that supplies font entries by index. It is set globally through the static
     * customResolver field, and readAttributes consults it before the theme table.
     */
    public interface FontResolver {
        public FontEntry resolve(int index);
    }

    public static FontResolver customResolver = null;
}
