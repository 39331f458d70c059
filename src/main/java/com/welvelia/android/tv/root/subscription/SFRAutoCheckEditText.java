/*
 * Edit field that recolors its own text to show whether the input is valid. It can judge its text
 * in two ways. With a StringEvaluator, it checks its text on every edit. With a model field, it
 * checks that both fields hold equal text. Red text means the check failed and white means it
 * passed.
 */
package com.welvelia.android.tv.root.subscription;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.theme.widget.SFREditText;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRAutoCheckEditText extends SFREditText {

    private static final Logger LOG = LoggerFactory.getLogger(SFRAutoCheckEditText.class);

    /**
     * Read by the watcher on each edit rather than captured, so a later setStringEvaluator call
     * changes which evaluator is used.
     */
    private StringEvaluator evaluator;

    public SFRAutoCheckEditText(final Context context) {
        super(context);
    }

    public SFRAutoCheckEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SFRAutoCheckEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call adds one more TextWatcher, so calling this twice makes two watchers run per edit;
     * evl must not be null, since the watcher calls evaluate without a null check.
     */
    public void setStringEvaluator ( final StringEvaluator evl ) {
        evaluator = evl;
        addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (DebugFlags.ENABLED) {
                    AppLogger.debug(LOG, "beforeTextChanged({}) : DO NOTHING", s);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (DebugFlags.ENABLED) {
                    AppLogger.debug(LOG, "onTextChanged({}) : DO NOTHING", s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (DebugFlags.ENABLED) {
                    AppLogger.debug(LOG, "afterTextChanged({})", s);
                }
                // The whole current text is evaluated after every change, including deletions, so
                // an empty field is also passed to the evaluator.
                if (evaluator.evaluate(s.toString())) {
                    if (DebugFlags.ENABLED) {
                        AppLogger.debug(LOG, "RIGHT !");
                    }
                    showRight();
                } else {
                    if (DebugFlags.ENABLED) {
                        AppLogger.debug(LOG, "WRONG");
                    }
                    showWrong();
                }
            }
        });
    }

    /**
     * Sets up a confirmation pair by watching both fields, so editing either one re-runs the
     * comparison; only this field's color changes, never the model's.
     */
    public void setModel ( final SFREditText editText ) {
        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // DO NOTHING
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // DO NOTHING
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs when the model changes: its new text is compared with this field's current
                // text, so typing in the model can turn this field red even though this field was
                // not touched.
                if (s.toString().equals(getText().toString())) {
                    showRight();
                }
                else {
                    showWrong();
                }
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // DO NOTHING
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // DO NOTHING
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs when this field changes, comparing against the model's current text; an
                // exact, case-sensitive String.equals is used, so "abc" against "ABC" shows wrong.
                if (s.toString().equals(editText.getText().toString())) {
                    showRight();
                }
                else {
                    showWrong();
                }
            }
        });
    }

    /**
     * Marks a failed check by setting the text to the theme's red color resource.
     */
    private void showWrong() {
        this.setTextColor(getResources().getColor(R.color.theme_normal_text_red));
    }

    /**
     * Marks a passed check by restoring the theme's white text color.
     */
    private void showRight() {
        this.setTextColor(getResources().getColor(R.color.theme_color_sfr_white));
    }

}
