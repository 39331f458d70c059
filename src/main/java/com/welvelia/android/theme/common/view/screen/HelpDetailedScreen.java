/*
 * Shows a help page with an optional header above a container of alternating head and description
 * text views. setBlockTexts fills those views in pairs from string resource ids. It reuses
 * existing children, hides unused ones and inflates new pairs when more texts are given. A value
 * of 0 hides the matching view.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDetailedScreen extends BaseScreen {
    private static final Logger LOG = LoggerFactory.getLogger(HelpDetailedScreen.class);

    protected final LayoutInflater inflater;
    private final TextView header;
    private final LinearLayout block;

    public HelpDetailedScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        // Passing a presenter makes the base class treat it as not owned, so release does not
        // release it.
        super(activity, inflater, parent, R.layout.theme_help_detailed, presenter);
        this.inflater = inflater;
        header = (TextView) view.findViewById(R.id.theme_help_detailed_header);
        block = (LinearLayout) view.findViewById(R.id.theme_help_detailed_block);
    }

    /**
     * 0 is used as "no text" and hides the header instead of setting it.
     */
    public void setHeaderText(int text) {
        if (text != 0) {
            header.setText(text);
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Texts alternate head, description and are applied two at a time. For example, with 6
     * children and 4 texts, children 0 to 3 receive texts 0 to 3 and children 4 and 5 are hidden.
     * The index arithmetic assumes the container already holds whole head/description pairs.
     */
    public void setBlockTexts(int... texts) {
        if (texts != null) {
            int i;
            int numHeads = block.getChildCount();
            int textLength = texts.length;
            if (numHeads - textLength >= 0) {
                for (i = 0; i < textLength - 1; i += 2) {
                    setTextOrHide((TextView) block.getChildAt(i), texts[i]);
                    setTextOrHide((TextView) block.getChildAt(i + 1), texts[i + 1]);
                }
                for (i = textLength; i < numHeads; i++) {
                    block.getChildAt(i).setVisibility(View.GONE);
                }
            } else {
                for (i = 0; i < numHeads - 1; i += 2) {
                    setTextOrHide((TextView) block.getChildAt(i), texts[i]);
                    setTextOrHide((TextView) block.getChildAt(i + 1), texts[i + 1]);
                }
                // Each new pair is written into the last two children. With 2 children and 6
                // texts, texts 0 and 1 fill the existing pair. Then two addBlock calls bring the
                // count to 4 and 6 and fill children 2–3 and 4–5.
                for (i = numHeads; i < textLength - 1; i += 2) {
                    addBlock();
                    numHeads = block.getChildCount();
                    setTextOrHide((TextView) block.getChildAt(numHeads - 2), texts[i]);
                    setTextOrHide((TextView) block.getChildAt(numHeads - 1), texts[i + 1]);
                }
            }
        }
    }

    private void addBlock() {
        final TextView head = (TextView) inflater.inflate(R.layout.theme_help_head, block, false);
        final TextView description = (TextView) inflater.inflate(R.layout.theme_help_description, block, false);
        block.addView(head);
        block.addView(description);
    }

    /**
     * Resource id 0 hides the view, and any other id sets the text and shows it again.
     */
    private static void setTextOrHide(TextView view, int text) {
        if (text != 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
