/*
 * Horizontal snapping pager holding one or two BackView pages: the shortcut page always, and the
 * d-pad page only when the decoder type supports extra navigation and simple mode is off.
 * setDecoderType rebuilds the page list and wires each page's right button to snap to the other
 * page. As a VolumeListener it passes volume changes on to both pages, and it reports snapped
 * pages and horizontal scroll offsets to a FooterListener.
 */
package com.welvelia.android.mobiletv.rc.view.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.mobiletv.domain.model.DecoderType;
import com.welvelia.android.mobiletv.rc.view.SnappingScrollView;
import com.welvelia.android.mobiletv.rc.view.navigation.ExtraNavigationItem;

import java.util.ArrayList;
import java.util.List;

public class FooterView extends SnappingScrollView implements VerticalVolumeView.VolumeListener {

    private final BackView primaryBack, secondaryBack;
    private FooterListener listener;

    public interface FooterListener {
        void onSnapped(int position);
        void onScrolled(int currentX);
    }

    @Override
    public final void onPageChanged() {
        if (listener != null) {
            // Forwards the index that the base scroller reports as current.
            listener.onSnapped(getCurrentPage());
        }
    }

    private final Context hostContext;

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalFadingEdgeEnabled(false);

        hostContext = context;
        primaryBack = new BackView(context, null, BackView.BackViewMode.SHORTCUT);
        secondaryBack = new BackView(context, null, BackView.BackViewMode.DPAD);
    }

    /**
     * Sets the listener on the volume button of both pages.
     */
    public final void setVolumeClickListener(View.OnClickListener listener) {
        primaryBack.setVolumeClickListener(listener);
        secondaryBack.setVolumeClickListener(listener);
    }

    public final void setListener(FooterListener listener) {
        this.listener = listener;
    }

    public final void setDecoderType(DecoderType decoderType, boolean simpleMode) {
        final boolean complex = ExtraNavigationItem.Support.isSupported(decoderType);

        primaryBack.setDecoderType(decoderType);
        secondaryBack.setDecoderType(decoderType);

        // Each page is detached from any earlier parent first, since Android will not add a view
        // that still has a parent; the d-pad page is detached only when the decoder type supports
        // it.
        ViewGroup viewParent = (ViewGroup)primaryBack.getParent();
        if(viewParent != null) {
            viewParent.removeView(primaryBack);
        }
        if(complex) {
            viewParent = (ViewGroup)secondaryBack.getParent();
            if(viewParent != null) {
                viewParent.removeView(secondaryBack);
            }
        }

        List<View> pages = new ArrayList<View>();
        pages.add(primaryBack);

        // With two pages, the shortcut page's right button snaps to page 1 and the d-pad page's
        // right button snaps back to page 0; otherwise the right button is hidden and both
        // listeners are cleared.
        if (!simpleMode && complex) {

            setBackClickListeners(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    snapToPage(0);
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    snapToPage(1);
                }
            });
            primaryBack.setRightVisible(true);
            pages.add(secondaryBack);

        } else {
            setBackClickListeners(null, null);
            primaryBack.setRightVisible(false);
        }

        setPages(pages);
    }

    @Override
    public final void onVolumeChanged(int volume) {
        // Both pages are updated, so the icon is already right on whichever page is shown.
        secondaryBack.setVolumeLevel(volume);
        primaryBack.setVolumeLevel(volume);
    }

    private void setBackClickListeners(OnClickListener secondaryListener, OnClickListener primaryListener) {
        primaryBack.setRightClickListener(primaryListener);
        secondaryBack.setRightClickListener(secondaryListener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // l is the new horizontal scroll offset in pixels.
            listener.onScrolled(l);
        }
    }
}
