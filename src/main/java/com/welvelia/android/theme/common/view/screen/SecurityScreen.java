/*
 * Shows a security help page with a privacy policy link. Clicks on the link go to a replaceable
 * PolicyListener and are ignored while none is set. The link can be shown or removed from the
 * layout, and release detaches its click handler.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityScreen extends BaseScreen {

    /**
     * Interface d'écoute du clic sur le lien de politique de confidentialité
     */
    public interface PolicyListener {
        void onPolicyClick();
    }

    private static final Logger LOG = LoggerFactory.getLogger(SecurityScreen.class);

    protected final View privacyPolicyLink;

    protected PolicyListener listener = null;

    public SecurityScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        super(activity, inflater, parent, R.layout.theme_help_security, presenter);

        privacyPolicyLink = view.findViewById(R.id.theme_security_privacy_policy);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPolicyClick();
            }
        });
    }

    public void setListener(PolicyListener listener) {
        this.listener = listener;
    }

    public void setPrivacyPolicyVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden link takes no layout space.
        privacyPolicyLink.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void release() {
        // The presenter was passed in, so the base release leaves it alone. Only the link's click
        // handler is cleared.
        super.release();
        privacyPolicyLink.setOnClickListener(null);
    }

}
