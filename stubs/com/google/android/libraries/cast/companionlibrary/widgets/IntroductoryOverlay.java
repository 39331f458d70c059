// Stand-in for the cast companion library's IntroductoryOverlay (not served here): a dimmed layer over the
// activity with a title text that introduces the cast button; a tap dismisses it.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IntroductoryOverlay extends FrameLayout {

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final Activity activity;
    private OnOverlayDismissedListener listener;

    IntroductoryOverlay(Builder builder) {
        super(builder.context);
        activity = (Activity) builder.context;
        listener = builder.listener;
        setBackgroundColor(0xCC000000);
        TextView title = new TextView(builder.context);
        title.setText(builder.title);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
                if (listener != null) {
                    listener.onOverlayDismissed();
                }
            }
        });
    }

    public void show() {
        if (getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        setVisibility(GONE);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private OnOverlayDismissedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in does not point at the item: the overlay covers the whole window. */
        public Builder setMenuItem(MenuItem menuItem) {
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setOnDismissed(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
