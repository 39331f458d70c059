/*
 * Draws a rating as a row of five star images of 10 dp square each, created in the constructor.
 * setRating switches each star's drawable between level 1 and level 0 according to the note.
 * removeLastStar can drop the fifth star, after which setRating skips it and a rating goes no
 * higher than four lit stars.
 */
package com.welvelia.android.mobiletv.view.vod;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.tv.root.helpers.DisplayDensity;

public class NoteView extends LinearLayout {

    private final ImageView star1;
    private final ImageView star2;
    private final ImageView star3;
    private final ImageView star4;
    /**
     * Not final because removeLastStar sets it to null once the view has been removed.
     */
    private ImageView star5;

    public NoteView(final Context context) {
        this(context, null);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Integer strokeSize = DisplayDensity.dpToPx(context, 10F);

        this.star1 = new ImageView(context);
        this.star1.setImageResource(R.drawable.picto_star);
        addView(this.star1, strokeSize, strokeSize);

        this.star2 = new ImageView(context);
        this.star2.setImageResource(R.drawable.picto_star);
        addView(this.star2, strokeSize, strokeSize);

        this.star3 = new ImageView(context);
        this.star3.setImageResource(R.drawable.picto_star);
        addView(this.star3, strokeSize, strokeSize);

        this.star4 = new ImageView(context);
        this.star4.setImageResource(R.drawable.picto_star);
        addView(this.star4, strokeSize, strokeSize);

        this.star5 = new ImageView(context);
        this.star5.setImageResource(R.drawable.picto_star);
        addView(this.star5, strokeSize, strokeSize);
    }

    /**
     * The null check lets setRating run after removeLastStar has cleared the fifth star.
     */
    private static void setStarState(final ImageView star, final boolean enabled) {
        if (star != null) {
            star.setImageLevel(enabled ? 1 : 0);
        }
    }

    public final void removeLastStar() {
        // The parent check together with the reset to null makes repeated calls harmless: only the
        // first call removes anything.
        if (this.star5 != null && this.star5.getParent() == this) {
            removeView(this.star5);
            this.star5 = null;
        }
    }

    /**
     * Star n gets level 1 when note is at least n. For example, note 3 lights stars 1 to 3 and
     * leaves stars 4 and 5 at level 0, while any note of 0 or less sets every star to level 0.
     */
    public final void setRating(final int note) {
        setStarState(this.star1, note > 0);
        setStarState(this.star2, note >= 2);
        setStarState(this.star3, note >= 3);
        setStarState(this.star4, note >= 4);
        setStarState(this.star5, note >= 5);
    }
}
