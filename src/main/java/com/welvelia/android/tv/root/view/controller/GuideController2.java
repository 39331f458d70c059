/*
 * Shows the program guide on tablets as a compose screen, with the guide view in the main area and
 * program details in a right-hand panel. The constructor creates a guide controller and a detail
 * controller, then gives the guide a router that catches "/guide/program" and builds the detail
 * view into the right panel. Every other path goes to the application navigator. Lifecycle calls
 * are passed first to the parent class, then to the guide, then to the detail controller. Key
 * events go to the guide first, then to the detail controller, then to the parent class.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.TabletComposeScreen;

/**
 * Classe de controleur du guide des programmes pour tablettes
 *
 */
public class GuideController2 extends BaseTvScreen<TabletComposeScreen> {

    /** LOG_TAG */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(GuideController2.class);
    /**
     * new Handler() binds to the looper of the thread that builds this controller, so the detail
     * view is built on that thread.
     */
    public Handler handler5 = new Handler();

    /** Inflater de layout */
    protected final LayoutInflater inflater = this.activity.getLayoutInflater();

    /** Controleur du guide */
    protected final GuideController programController;

    /** Controleur du detail de programme */
    protected final ProgramDetailController detailController;

    /**
     * Instancie un nouveau controleur du guide des programmes
     *
     * @param host Room d'activité
     * @param bundle Bundle d'initialisation
     */
    public GuideController2(final ActivityHost host, final Bundle bundle) {
        super(host, bundle);

        this.programController = new GuideController(host, bundle);
        this.detailController = new ProgramDetailController(host, bundle);
        // This router replaces the guide's own navigation, so program selections stay inside this
        // screen instead of opening a new one.
        this.programController.setRouter(new NavigationRouter(app) {
            @Override public void navigate(final String path, final Bundle out, final Bundle back) {
                if ("/guide/program".equals(path)) {

                    // Run de maniere asynchrone
                    handler5.post(new Runnable() {
                        @Override public void run() {
                            if (screen != null) {

                                // The extras are copied into a new Bundle, so the caller's out
                                // bundle is left unchanged when the flags below are added.
                                Bundle b = new Bundle();
                                if (out != null) {
                                    b.putAll(out);
                                }
                                b.putBoolean("tca_bkb_eau", false);
                                b.putBoolean("tca_bkb_dtu", true);
                                b.putParcelable("tca_bkp_bii", null);

                                // The detail view is inflated into the compose screen's container
                                // 1 and then shown in the right panel.
                                ViewProvider vp = detailController.buildScreen(
                                    inflater,
                                    screen.getContainer(1),
                                    path,
                                    b);
                                if (vp != null) {
                                    screen.addToRight(vp.getView());
                                    screen.setRightVisible(true);
                                }
                            }
                        }
                    });
                } else {
                    app.getNavigator().navigate(path, out, back);
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public TabletComposeScreen inflateScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {
        return this.buildScreen(inflater, container, path, p);
    }

    public TabletComposeScreen buildScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {

        // The compose screen is built only once; later calls return it unchanged until
        // onTitleChanged releases it.
        if (this.screen == null) {
            this.screen = new TabletComposeScreen(inflater, container);

            // MAIN
            ViewProvider vp = this.programController.createScreen(inflater, container, path, p);
            // If the guide gives no view, the half-built screen is released and this.screen is
            // reset to null, so the next call starts over instead of returning an empty shell.
            if (vp == null) {
                this.screen.release();
                this.screen = null;
                return null;
            } else {
                this.screen.addToMain(vp.getView());
            }

            // PANEL
            this.screen.setRightGestureEnabled(true);
        }

        return this.screen;
    }

    /** {@inheritDoc} */
    @Override public void onConfigChanged(final Configuration config, final boolean repopulated) {
        super.onConfigChanged(config, repopulated);
        this.programController.onConfigChanged(config, repopulated);
        this.detailController.onConfigChanged(config, repopulated);
    }

    /** {@inheritDoc} */
    @Override public void onHide() {
        super.onHide();
        this.programController.onHide();
        this.detailController.onHide();
    }

    /** {@inheritDoc} */
    @Override public void onShow() {
        super.onShow();
        this.programController.onShow();
        this.detailController.onShow();
    }

    /** {@inheritDoc} */
    @Override public void onBackPressed() {
        super.onBackPressed();
        this.programController.onBackPressed();
        this.detailController.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The || operators stop at the first handler that returns true, so the detail controller
        // and the parent class only see keys the guide did not consume.
        return this.programController.onKeyDown(keyCode, event) || this.detailController.onKeyDown(keyCode, event)
            || super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return this.programController.onKeyLongPress(keyCode, event) || this.detailController.onKeyLongPress(keyCode, event)
            || super.onKeyLongPress(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return this.programController.onKeyUp(keyCode, event) || this.detailController.onKeyUp(keyCode, event)
            || super.onKeyUp(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        return this.programController.onKeyMultiple(keyCode, repeatCount, event) || this.detailController.onKeyMultiple(keyCode, repeatCount, event)
            || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /** {@inheritDoc} */
    @Override
    public void onTitleChanged(final String title) {
        // Besides notifying both child controllers, the compose screen is released and cleared, so
        // the next buildScreen creates a new one.
        super.onTitleChanged(title);
        this.programController.onTitleChanged(title);
        this.detailController.onTitleChanged(title);
        if (this.screen != null) {
            this.screen.release();
            this.screen = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String[] requiredPermissions() {
        // Only the guide's permissions are used; the detail controller's are not asked for.
        return this.programController.requiredPermissions();
    }

}
