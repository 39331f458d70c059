/*
 * Shows a grid of TV options whose list comes in through the bundle, either all options ("allopl")
 * or only the user's own ("myopl"). inflateScreen builds the screen and adapter if needed and
 * reads the list and the error-return flags, and onPageSelected then uses them to show the list,
 * keep a loading state, or, for the user's own options on two offer ids, show a message or open an
 * account overlay. onTitleChanged drops the screen so the next inflate rebuilds it. Tapping an
 * option opens the option detail route.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.content.adapter.AbstractContentAdapter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.ItemsScreen;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.theme.viewpagerindicator.PageIndicatorItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller de la page des options.
 */
public class OptionCategoryFragment extends BaseTvScreen implements PageIndicatorItem {

    /** Logger . */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(OptionCategoryFragment.class);

    /**
     * Recreated together with each new screen, so the adapter always matches the screen it was
     * attached to.
     */
    private AbstractContentAdapter<SFRTvOption, OptionCategoryAdapter.OptionCategoryViewHolder> optionAdapter = null;

    /**
     * Starts as an empty list, but a bundle key holding null replaces it with null. onPageSelected treats
     * null as still loading.
     */
    private List<SFRTvOption> options;
    /**
     * Becomes true when the bundle carries "myopl" and is never set back to false afterwards.
     */
    private boolean myOptionsOnly;
    /**
     * Null means the bundle never carried the key. Any stored value, even false, makes onPageSelected show
     * the header message instead of opening the account overlay.
     */
    private Boolean backFromErrorAccount;
    /**
     * Set from the mere presence of "back_from_error_screen". While true, no path in this class
     * turns the loading indicator on.
     */
    private boolean backFromErrorScreen;


    /**
     * Defaults: an empty list, all options, and neither error-return flag set.
     */
    public OptionCategoryFragment(ActivityHost activity, Bundle args) {
        super(activity, args);
        this.options = new ArrayList<>();
        this.myOptionsOnly = false;
        this.backFromErrorAccount = null;
        this.backFromErrorScreen = false;
    }

    @Override
    public ItemsScreen inflateScreen(LayoutInflater inflater, ViewGroup container,
                                   String viewName, Bundle bundle) {
        super.inflateScreen(inflater, container, viewName, bundle);

        // Create the view
        if (screen == null) {
            // The grid column count comes from an integer resource.
            screen = new ItemsScreen(inflater, container, activity.getResources().getInteger(R.integer.tv_options_category_column));

            optionAdapter = new OptionCategoryAdapter();
            optionAdapter.setActivity(activity);
            ((ItemsScreen) screen).setAdapter(optionAdapter);
        }
        // "myopl" is read after "allopl", so when both keys are present the user's own list wins
        // and myOptionsOnly becomes true.
        if (bundle != null) {
            if (bundle.containsKey("allopl")) {
                options = bundle.getParcelableArrayList("allopl");

            }
            if (bundle.containsKey("myopl")) {
                myOptionsOnly = true;
                options = bundle.getParcelableArrayList("myopl");
            }
            if (bundle.containsKey("back_from_error_account")) {
                backFromErrorAccount = bundle.getBoolean("back_from_error_account");
            }
            // Only the key's presence counts. A stored false still sets the flag.
            if (bundle.containsKey("back_from_error_screen")) {
                backFromErrorScreen = true;
            }
            // The loading state is set only when a bundle was supplied and no error-screen return
            // is flagged.
            if (!backFromErrorScreen){
                ((ItemsScreen) screen).setLoading(true);}
        }

        return (ItemsScreen) screen;
    }

    @Override
    public void onTitleChanged(String title) {

        // Mise a jour du titre
        super.onTitleChanged(title);

        // Suppression de l 'ecran pour que la creation le recree
        if (screen != null) {
            ((ItemsScreen) screen).clearAdapter();
            // With the screen null, the next inflateScreen builds a new ItemsScreen and a new
            // adapter.
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/option/category"};
    }

    @Override
    public void onPageSelected() {
        // Nothing happens until a screen exists. The user's own options go through the offer
        // check, while the full list is shown as soon as it is non-null.
        if (screen != null) {
            if (myOptionsOnly) {
                if (!backFromErrorScreen) {
                    ((ItemsScreen) screen).setLoading(true);
                }
                // Example: on "profil_fusion_mobile", a fragment that has never received
                // "back_from_error_account" navigates to the account overlay. Once that key has
                // been received, with any value, the header message is shown instead.
                switch (((SFRTvApplication) app).getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId()) {
                    case "profil_fusion_default":
                    case "profil_fusion_mobile":
                        ((ItemsScreen) screen).setLoading(false);
                        if (backFromErrorAccount != null) {
                            ((ItemsScreen) screen).setMessage(activity.getResources().getString(R.string.account_header_description_my_options));
                        } else {
                            // The overlay is opened in FIX_ALL_ONLY mode, with its title and
                            // description taken from the my-options string resources.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("BZS.SA", true);
                            bundle.putBoolean("in_overlay", true);
                            bundle.putBoolean("tca_bkb_dtu", true);
                            bundle.putString("account_screen_type", AccountScreen.Mode.FIX_ALL_ONLY.name());
                            bundle.putString("account_screen_title", activity.getResources().getString(R.string.account_header_title_my_options));
                            bundle.putString("account_screen_description", activity.getResources().getString(R.string.account_header_description_my_options));
                            getRouter().navigate("/account", bundle);
                        }
                        break;

                    default:
                        // On every other offer, a null list leaves the loading state set above in
                        // place until onPageSelected runs again with a list.
                        if (options != null) {
                            ((ItemsScreen) screen).setLoading(false);
                            optionAdapter.setItems(options);
                            optionAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            } else {
                // A null list keeps or turns on the loading state. A non-null list, even an empty
                // one, ends loading and fills the adapter.
                if (options == null) {
                    if (!backFromErrorScreen) {
                        ((ItemsScreen) screen).setLoading(true);
                    }
                } else {
                    ((ItemsScreen) screen).setLoading(false);
                    optionAdapter.setItems(options);
                    optionAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPageUnselected() {

    }

    /**
     * Both holder-creation hooks go through createHolder, so every row is inflated from
     * tv_bucket_option whichever hook the base adapter calls.
     */
    public class OptionCategoryAdapter extends AbstractContentAdapter<SFRTvOption, OptionCategoryAdapter.OptionCategoryViewHolder> {

        @Override
        public OptionCategoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public OptionCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public OptionCategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false, as the list view attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_bucket_option, parent, false);
            return new OptionCategoryViewHolder(view);
        }

        public class OptionCategoryViewHolder extends AbstractContentAdapter<SFRTvOption, OptionCategoryViewHolder>.ContentViewHolder {

            public OptionCategoryViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The holder is the image callback. A ServiceException leaves the row without an
             * image.
             */
            @Override
            public void loadImage(int width, int height) {
                try {
                    // The image is resized to fit the requested width and height and delivered to
                    // this holder.
                    ImageLoader.getInstance(activity).
                            loadInfo(info).
                            resizeFit(width, height).fit().
                            intoCallback(this);
                } catch (ServiceException ex) {
                    //Non geree.
                }
            }

            @Override
            public void onItemClicked(int position, SFRTvOption item) {
                // The clicked option is passed under "option" to the option detail route.
                super.onItemClicked(position, item);

                Bundle bundle = new Bundle();
                bundle.putParcelable("option", item);
                getRouter().navigate("/option/item", bundle);
            }

        }
    }
}
