/*
 * Displays a list of help items as text views in a container. Each item carries a caller-supplied
 * tag. Every item shares one fixed click listener that forwards to whatever listener is currently
 * set, so a listener set after items exist still receives their clicks. showVersion fills a
 * version message from the app's package info. clearItems and release detach the item listeners
 * before removing them.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpHomeScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HelpHomeScreen.class);

    protected final ViewGroup itemContainer;

    // Gestion du click
    protected View.OnClickListener itemClickListener;
    /**
     * Fixed indirection. Items never hold the caller's listener directly, and clicks are ignored
     * while none is set.
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null)
                itemClickListener.onClick(v);
        }
    };

    public HelpHomeScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        this(activity, inflater, parent, presenter, R.layout.theme_help_home_base);
    }

    public HelpHomeScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter, int layoutRes) {
        super(activity, inflater, parent, layoutRes, presenter);
        itemContainer = (ViewGroup) view.findViewById(R.id.theme_help_home_base);
    }

    public void showVersion() {
        // The stub is found only on the first call. Once inflated it leaves the hierarchy, so
        // later calls skip inflation and just refresh the message.
        ViewStub stub = (ViewStub) view.findViewById(R.id.theme_help_home_version_stub);
        if (stub != null) {
            stub.inflate();
        }

        String versionMessage;
        Context viewContext = view.getContext();
        Resources resources = viewContext.getResources();
        try {
            PackageInfo info = viewContext.getPackageManager().getPackageInfo(viewContext.getPackageName(), 0);
            // Uses the application label from its resource id when one is set, otherwise the
            // loaded label, together with versionName as the format arguments.
            versionMessage = resources.getString(R.string.theme_help_version_message, info.applicationInfo.labelRes != 0
                    ? resources.getString(info.applicationInfo.labelRes)
                    : info.applicationInfo.loadLabel(viewContext.getPackageManager()).toString(), info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, the message string is used without format
            // arguments.
            versionMessage = resources.getString(R.string.theme_help_version_message);
        }
        TextView message = (TextView) view.findViewById(R.id.theme_help_version_version_message);
        message.setText(versionMessage);
    }

    public View addItem(int text, Object tag) {
        final ViewGroup container = itemContainer;
        // Uses an inflater from the screen view's context, so items are styled by that context.
        final LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView item = (TextView) inflater.inflate(R.layout.theme_help_item, container, false);
        item.setText(text);
        // The tag lets the shared click listener's target tell items apart.
        item.setTag(tag);
        item.setOnClickListener(defaultClickListener);
        container.addView(item);
        return item;
    }

    /**
     * Detaches each item's listener before removing them all. An empty container does nothing.
     */
    public void clearItems() {
        int num = itemContainer.getChildCount();
        for (int i = 0; i < num; i++) {
            itemContainer.getChildAt(i).setOnClickListener(null);
        }
        itemContainer.removeAllViews();
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void release() {
        // The presenter was passed in, so the base release leaves it untouched. Items and the
        // forwarding target are cleared after it.
        super.release();
        clearItems();
        itemClickListener = null;
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    public static void setTextResource(View view, int text) {
        ((TextView) view).setText(text);
    }
}
