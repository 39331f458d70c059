/*
 * Builds plain-text ACTION_SEND intents and either wraps one in a share widget or starts one
 * through a system chooser. Null or empty title and content are left out of the intent rather than
 * sent as blank extras.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.ShareActionHelper;

public class ShareHelper {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ShareHelper.class);

    public static ShareActionHelper createShareWidget(Context ctxt, String title, String content) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (!TextUtils.isEmpty(title)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (!TextUtils.isEmpty(content)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        }
        ShareActionHelper share = new ShareActionHelper(ctxt);
        share.setShareIntent(shareIntent);
        // Turns off the widget's history setting before it is returned.
        share.setHistoryEnabled(false);
        return share;
    }

    public static void share(Context ctxt, String title, String content) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (!TextUtils.isEmpty(title)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (!TextUtils.isEmpty(content)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        }
        // The chooser asks for a target on every share and is titled with the sharing-link string.
        ctxt.startActivity(Intent.createChooser(shareIntent, ctxt.getString(R.string.tv_detailed_content_sharing_link)));
    }
}
