// Stand-in for the mediarouter-v7 library's MediaRouteButton (not served here): a button showing its remote
// indicator; a click offers the routes that match its selector, or to stop casting while a route is selected.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends View {

    private final MediaRouter router;
    private MediaRouteSelector selector = new MediaRouteSelector.Builder().build();
    private Drawable mRemoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        router = MediaRouter.getInstance(context);
        GradientDrawable indicator = new GradientDrawable();
        indicator.setStroke(3, 0xFFFFFFFF);
        mRemoteIndicator = indicator;
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setClickable(true);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // The click shows a plain AlertDialog instead of the library's chooser and controller
        // dialogs. Its route list is built at click time and is not refreshed while the dialog is
        // open.
        final MediaRouter.RouteInfo selected = router.getSelectedRoute();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        if (!selected.isDefault()) {
            dialog.setTitle(selected.getName()).setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    router.getDefaultRoute().select();
                }
            });
        } else {
            final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.matchesSelector(selector)) {
                    routes.add(route);
                    names.add(route.getName());
                }
            }
            dialog.setTitle("Cast to").setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    routes.get(which).select();
                }
            });
        }
        dialog.show();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The indicator is a fixed outlined shape that looks the same whether or not a route is
        // connected, while the library's button shows its connected state.
        if (mRemoteIndicator != null) {
            int inset = Math.min(getWidth(), getHeight()) / 4;
            mRemoteIndicator.setBounds(inset, inset, getWidth() - inset, getHeight() - inset);
            mRemoteIndicator.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mRemoteIndicator;
    }
}
