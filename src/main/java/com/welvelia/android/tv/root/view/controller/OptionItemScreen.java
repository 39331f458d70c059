/*
 * Shows either one TV option with the channels it includes or one channel with the options that
 * carry it, depending on whether the arguments hold "option" or "channel". createScreen reads that
 * argument and then asks the repository for the related list, passing subscriptionListener. The
 * callback sorts the list by id, stores a copy on the held option or channel, and puts an
 * OptionAdapter or ChannelListAdapter into the screen. Selecting a row navigates to "/option/item"
 * again, so this screen opens nested copies of itself. Subscribe and unsubscribe requests report
 * back through the same listener, which shows a snackbar and, on success, goes back.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.common.view.lifecycle.LifecycleListener;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EsgDataSource;
import com.welvelia.android.tv.root.data.account.TvOptionRepository;
import com.welvelia.android.tv.root.view.content.adapter.OptionAdapter;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.root.view.widget.detail.OptionPanelViewHolder.OptionListener;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen displaying information about subscription to an option.
 * Arguments can hold either an option or a channel.
 */
public class OptionItemScreen extends BaseTvScreen<GenericScreen> implements LifecycleListener{

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OptionItemScreen.class);

    /**
     * Set at the end of each createScreen call from the page name passed in.
     */
    protected String pageName;

    /**
     * After createScreen at most one of option and channel is non-null, and that one decides which
     * loader and which show method run.
     */
    private SFRTvOption option;
    private SFRChannel channel;

    /**
     * Puts the selected content under the key that matches its type, so the nested screen's
     * createScreen picks the same mode; content of neither type still navigates, with an empty
     * bundle.
     */
    private final OptionListener<SFRContent> itemClickListener = new OptionListener<SFRContent>() {
        @Override
        public void onOptionSelected(SFRContent content) {

            Bundle bundle = new Bundle();

            if (content instanceof SFRTvOption) {
                bundle.putParcelable("option", content);

            } else if (content instanceof SFRChannel) {
                bundle.putParcelable("channel", content);
            }
            getRouter().navigate("/option/item", bundle);
        }
    };

    /**
     * Listener which receives callback methods from the repository when options are fetched from the backend, or
     * when a subscription request is done.
     */
    private final EsgDataSource.EsgCallback subscriptionListener = new EsgDataSource.EsgCallback() {

        // Answer to loadChannelInfo in channel mode; it returns early if the screen was released
        // or this instance is showing an option.
        @Override
        public void onOptionsLoaded(List<SFRTvOption> options) {

            if(screen == null || channel == null) {
                return;
            }

            // Collections.sort reorders the repository's list in place before a copy is stored on
            // the channel.
            Collections.sort(options, SFRTvOption.comparatorFor(SFRTvOption.OptionSortOrder.ID_ASCENDING));

            channel.setTvOptions(new ArrayList<SFRTvOption>(options));

            showChannelOptions();
        }

        // Answer to loadEsgEntries in option mode; the channels are sorted by ascending id and a
        // copy is attached to the option before the list is redrawn.
        @Override
        public void onChannelsLoaded(List<SFRChannel> channels) {
            Collections.sort(channels, SFRChannel.comparatorOf(SFRChannel.SortField.ID_ASCENDING));
            option.setChannels(new ArrayList<SFRChannel>(channels));

            showOptionList();

        }

        @Override
        public void onError(ServiceException e) {

        }

        // Success: the snackbar is built on the current view before goBack leaves this screen.
        @Override
        public void onTvOptionsLoaded(ChannelService2.SubscriptionAction action, SFRTvOption option) {

            showSubscriptionResult(action, option, true);

            getRouter().goBack();
        }

        // Failure shows only the snackbar and stays on the screen, so the user can try again.
        @Override
        public void onTvOptionsFailed(ChannelService2.SubscriptionAction action, SFRTvOption option, ServiceException e) {

            showSubscriptionResult(action, option, false);
        }
    };

    /**
     * A TvOptionRepository built in the constructor; every load and subscription request goes
     * through it with subscriptionListener.
     */
    private final EsgDataSource dataManager;

    @Override
    public GenericScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String pageName, Bundle arguments) {
        return createScreen(inflater, container, pageName, arguments);
    }

    /**
     * Constructor
     *
     * @param activityHost host activity for the view
     * @param arguments views arguments
     */
    public OptionItemScreen(@NonNull ActivityHost activityHost, @Nullable Bundle arguments) {
        super(activityHost, arguments);

        // Initialize ESG data manager
        this.dataManager = new TvOptionRepository(app);
    }

    /**
     * Order matters: the screen exists and option or channel are set before any load starts,
     * because the callbacks return without effect while either is null.
     */
    public GenericScreen createScreen(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable String pageName, @Nullable Bundle arguments) {
        super.inflateScreen(inflater, container, pageName, arguments);

        // Inflate view holder
        if (screen == null) {
            // An existing screen is kept and reused, so a second call only refreshes the title and
            // reloads.
            screen = new GenericScreen(((MainView) activity).getThemeHelper(), inflater, container, activity, autoUpdateEnabled);
        }

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        // Set screen's title
        if (arguments != null && arguments.containsKey("bkti")) {
            // A "bkti" argument overrides the default offer title.
            screen.setTitleText(arguments.getString("bkti"));

        } else {
            screen.setTitleText(activity.getResources().getString(R.string.tv_menu_tv_offer));
        }

        // Know whether we are subscribing for an option or a channel
        if (arguments != null) {
            if (arguments.containsKey("option")) {
                this.option = arguments.getParcelable("option");
                this.channel = null;
            }

            // Checked after "option", so when both keys are present the channel wins and option is
            // cleared.
            if (arguments.containsKey("channel")) {
                this.channel = arguments.getParcelable("channel");
                this.option = null;
            }
        }

        // Load the option's channels or the channel's options
        if(option != null) {
            // Loads the option's channels by its categories; the result arrives in
            // onChannelsLoaded.
            dataManager.loadEsgEntries(option.getCategories(), subscriptionListener);

        } else if (channel != null) {
            // Loads the channel's options; the result arrives in onOptionsLoaded.
            dataManager.loadChannelInfo(channel, subscriptionListener);
        }

        this.pageName = pageName;

        return screen;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{
                "/option/item"
        };
    }


    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    /**
     * After release the field is null, so later load or subscription callbacks stop at their
     * screen null checks and do nothing.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // Release the screen
        if (screen != null) {
            screen.release();
            screen = null;
        }
    }

    /**
     * Show the option and its channels
     */
    protected void showOptionList() {

        // Skips drawing if the screen was released or the screen is in channel mode.
        if(screen == null || option == null) {
            return;
        }

        // Prepare an empty adapter
        OptionAdapter optionAdapter = new OptionAdapter(app, activity) {
            @Override
            protected void onSubscribe(@NonNull SFRTvOption option) {

                // Subscribe and unsubscribe share one call that differs only by action. The
                // outcome comes back through onTvOptionsLoaded or onTvOptionsFailed.
                dataManager.loadProgramOptions(ChannelService2.SubscriptionAction.SUBSCRIBE, option, subscriptionListener);
            }

            // Same request as onSubscribe with the UNSUBSCRIBE action; its result also lands in
            // onTvOptionsLoaded or onTvOptionsFailed.
            @Override
            protected void onUnsubscribe(@NonNull SFRTvOption option) {

                dataManager.loadProgramOptions(ChannelService2.SubscriptionAction.UNSUBSCRIBE, option, subscriptionListener);
            }
        };
        optionAdapter.bindOption(option);

        // Set a listener for item selection to open the selected item
        optionAdapter.setOptionsListener(itemClickListener);

        // Set the adapter for the list view
        screen.setAdapter(optionAdapter);
    }

    /**
     * Show the details of a channel
     */
    protected void showChannelOptions() {

        // Mirrors showOptionList for channel mode and returns early under the same conditions.
        if(screen == null || channel == null) {
            return;
        }

        ChannelListAdapter channelAdapter = new ChannelListAdapter();
        channelAdapter.setChannel(channel);

        // Set a listener for item selection to open the selected item
        channelAdapter.setOptionsListener(itemClickListener);

        // Set the adapter to display the options of the channel
        screen.setAdapter(channelAdapter);
    }




    /**
     * Display a snackbar message about the result of a subscription or the unsubscription to the provided option.
     *
     */
    public void showSubscriptionResult(@NonNull ChannelService2.SubscriptionAction action, @NonNull SFRTvOption option, boolean isSuccess) {

        // With no screen there is no view to anchor the snackbar, so the result is dropped.
        if(screen != null) {
            Snackbar snackbar;

            // Action and outcome pick one of four messages; for example UNSUBSCRIBE with isSuccess
            // false shows the unsubscribe_ko text.
            switch (action) {
                case SUBSCRIBE:
                    if (isSuccess) {
                        // Success
                        snackbar = Snackbar.make(screen.getView(), activity.getText(R.string.options_offer_view_subscribe_success), Snackbar.LENGTH_SHORT);

                    } else {
                        // Fail
                        snackbar = Snackbar.make(screen.getView(), activity.getText(R.string.options_offer_view_subscribe_ko), Snackbar.LENGTH_SHORT);
                    }
                    break;

                case UNSUBSCRIBE:
                    if (isSuccess) {
                        // Success
                        snackbar = Snackbar.make(screen.getView(), activity.getText(R.string.options_offer_view_unsubscribe_ok), Snackbar.LENGTH_SHORT);

                    } else {
                        // Fail
                        snackbar = Snackbar.make(screen.getView(), activity.getText(R.string.options_offer_view_unsubscribe_ko), Snackbar.LENGTH_SHORT);
                    }
                    break;

                default:
                    // Any other action returns before a snackbar is shown.
                    return;
            }

            // The system bar inset is applied before show so the snackbar is placed with that
            // padding.
            SystemBarPadding.applySnackbarInset(snackbar);
            snackbar.show();
        }
    }
}
