/*
 * Shows the devices attached to one account for a fixed, mobile or OTT offer, with a summary
 * sentence above each group of devices. createScreen reads the offer kind from the panel path and
 * the login from the screen data, then asks deviceRepository for the list with deviceListener as
 * the callback. That listener builds adapter rows through buildItems and keeps the list in
 * devices. When the adapter asks to remove a device, itemListener routes the request back to the
 * repository, and onItemRemoved updates the rows and counts. The offerType, devices and
 * accountLogin fields are shared by all of these steps, so createScreen must run before any
 * callback arrives.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.device.Device;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ListManager;
import com.welvelia.android.tv.root.data.account.ContentDataManager;
import com.welvelia.android.tv.root.view.content.adapter.DevicesAdapter;
import com.welvelia.android.tv.root.view.screen.AttachedDevicesScreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttachedDevicesPresenter extends BaseTvScreen {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AttachedDevicesPresenter.class);

    private DevicesAdapter deviceAdapter;

    /**
     * le service consultant la liste des devices
     */
    private ListManager deviceRepository;
    /**
     * la liste des devices
     */
    private List<Device> devices;
    /**
     * Set once any device has been removed, then passed back as "somethingHasChanged" when the
     * user presses back.
     */
    private boolean somethingChanged = false;

    /**
     * Chosen from the panel path in createScreen; selects the repository call, the summary wording
     * and the row layout.
     */
    private ServiceInfo2.Kind offerType;

    /**
     * Stays null unless the screen data carries "accountLogin"; a null or empty value makes
     * buildSummary use the no-account wording.
     */
    private String accountLogin;

    public AttachedDevicesPresenter(ActivityHost activityHost, Bundle arguments) {
        super(activityHost, arguments);

        deviceRepository = new ContentDataManager((SFRTvApplication)app);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String panelPath, Bundle screenData) {
        return createScreen(inflater, container, panelPath, screenData);
    }

    /**
     * The view report is sent before super.inflateScreen, and offerType is set before any listener
     * registration, because the callbacks read it.
     */
    public AttachedDevicesScreen createScreen(LayoutInflater inflater, ViewGroup container, String panelPath, Bundle screenData) {
        // Envoi rapport
        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_SETTINGS_ATTACHED_DEVICES).build());
        super.inflateScreen(inflater, container, panelPath, screenData);

        // True when this page sits inside TabbedAttachedDevicesPresenter, which passes the flag
        // and sets the title itself, so this page leaves the toolbar alone.
        boolean fromTabScreen = false;

        if (screenData != null) {
            fromTabScreen = screenData.getBoolean("fromTabScreen", false);

            // Only overwritten when the key is present, so a login from an earlier call is kept if
            // a later bundle omits it.
            if(screenData.containsKey("accountLogin")){
                accountLogin = screenData.getString("accountLogin");
            }
        }

        // Unknown paths fall back to FIXE so offerType is never null. buildItems, buildSummary and
        // onDeviceRemoveRequested all switch on it.
        switch (panelPath) {
            case "/settings/attached_devices/fixe":
                offerType = ServiceInfo2.Kind.FIXE;
                break;
            case "/settings/attached_devices/mobile":
                offerType = ServiceInfo2.Kind.MOBILE;
                break;
            case "/settings/attached_devices/ott":
                offerType = ServiceInfo2.Kind.OTT;
                break;
            default:
                offerType = ServiceInfo2.Kind.FIXE;
                break;
        }

        // The screen is reused across calls until onTitleChanged releases it and sets it to null.
        if (screen == null) {
            screen = new AttachedDevicesScreen(activity, inflater, container, !fromTabScreen);
        }

        if(!fromTabScreen) {
            if(toolbarHidden){
                ((AttachedDevicesScreen) screen).showPage(R.string.tv_settings_attached_devices_title);
            }else {
                getToolbarController().reset();
                getToolbarController().setTitle(R.string.tv_settings_attached_devices_title);
            }
        }

        // Each known path shows the progress view and then registers deviceListener through a
        // different repository method. An unknown path makes no call here, so no list is loaded
        // for it even though offerType falls back to FIXE.
        switch (panelPath) {
            case "/settings/attached_devices/fixe":
                if (screen != null) {
                    ((AttachedDevicesScreen) screen).showProgress();
                }

                deviceRepository.removeListener(deviceListener);
                break;
            case "/settings/attached_devices/mobile":
                if (screen != null) {
                    ((AttachedDevicesScreen) screen).showProgress();
                }

                deviceRepository.addListener(deviceListener);
                break;
            case "/settings/attached_devices/ott":
                if (screen != null) {
                    ((AttachedDevicesScreen) screen).showProgress();
                }

                deviceRepository.replaceListener(deviceListener);
                break;
        }

        return (AttachedDevicesScreen)screen;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // Releasing and clearing the screen makes the next createScreen build a new
        // AttachedDevicesScreen. Listener callbacks that arrive meanwhile skip their screen
        // updates through the null checks.
        if (screen != null) {
            ((AttachedDevicesScreen)screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/settings/attached_devices" };
    }

    /**
     * Receives repository results; every screen access is guarded because results can arrive after
     * the screen was released.
     */
    ListManager.ListListener deviceListener = new ListManager.ListListener() {

        @Override
        public void onItemsAdded(List<Device> devices) {
            if (screen != null) {
                ((AttachedDevicesScreen) screen).hideProgress();
            }

            final List<DevicesAdapter.ItemWrapper> items = buildItems(devices);

            // Kept so that onItemRemoved can recount from the remaining devices.
            AttachedDevicesPresenter.this.devices = devices;
            deviceAdapter = new DevicesAdapter(items, itemListener);

            if(screen != null) {
                ((AttachedDevicesScreen)screen).setDeviceAdapter(deviceAdapter);
            }
        }

        @Override
        public void onCleared() {
            if (screen != null) {
                ((AttachedDevicesScreen) screen).hideProgress();
            }

            // Rebuilds the rows from an empty list. For mobile and OTT this gives one summary with
            // a count of 0 and no device rows.
            final List<DevicesAdapter.ItemWrapper> items = buildItems(new ArrayList<Device>());

            deviceAdapter = new DevicesAdapter(items, itemListener);

            if(screen != null) {
                ((AttachedDevicesScreen)screen).setDeviceAdapter(deviceAdapter);
            }
        }

        @Override
        public void onItemRemoved(Device device) {
            if(screen != null) {
                // The device is removed from both the kept list and the adapter. A summary section
                // is then added, counted after the removal the same way buildItems counts it.
                // Example: 3 devices, one removed, gives a summary for 2.
                somethingChanged = true;

                devices.remove(device);
                deviceAdapter.removeDevice(device);
                deviceAdapter.notifyDataSetChanged();

                final DevicesAdapter.Section.SectionBuilder sectionBuilder = DevicesAdapter.Section.builder();

                // The count starts as the size of the remaining list. It is narrowed to the DSL
                // devices only on the FTTB offers when this tab is the fixed one. Example: 2 DSL
                // and 1 FTTB remain; the fixed tab shows 2, a mobile tab shows 3.
                if (device.getConnectionType().equals(Device.ConnectionType.DSL)) {
                    int count = devices.size();
                    switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
                        case BOX_FTTB_SFR:
                        case BOX_FTTB_RED_FIBRE_SFR:
                        case BOX_FTTB_NUMERICABLE:
                            sectionBuilder.setTitle(activity.getString(R.string.tv_settings_attached_devices_fixe_live_and_zive));
                            if (!offerType.equals(ServiceInfo2.Kind.MOBILE) && !offerType.equals(ServiceInfo2.Kind.OTT)) {
                                count = countDevices(Device.ConnectionType.DSL);
                            }
                            break;
                        default:
                            // Other offers use an untitled section, as buildItems does for them.
                            sectionBuilder.setTitle("");
                            break;
                    }

                    sectionBuilder.setDescription(buildSummary(offerType, count, accountLogin));

                    deviceAdapter.updateSection(sectionBuilder.build());
                }

                // The count here is the FTTB devices alone, as in buildItems.
                if (device.getConnectionType().equals(Device.ConnectionType.FTTB)) {
                    sectionBuilder.setTitle(activity.getString(R.string.tv_settings_attached_devices_fixe_vodnc));
                    sectionBuilder.setDescription(buildSummary(offerType, countDevices(Device.ConnectionType.FTTB), accountLogin));

                    deviceAdapter.updateSection(sectionBuilder.build());
                }
            }
        }

        // Resets the adapter's deleting state for this device.
        @Override
        public void onItemAdded(Device device) {
            if(screen != null) {
                deviceAdapter.clearDeleting(device);
            }
        }
    };

    /**
     * Called by the adapter when the user asks to remove a device. The request goes to a
     * repository method picked by offerType, and deviceListener receives the outcome.
     */
    DevicesAdapter.DeviceListener itemListener  = new DevicesAdapter.DeviceListener() {

        @Override
        public void onDeviceRemoveRequested(Device device) {

            switch (offerType) {
                case FIXE:
                    deviceRepository.remove(device, deviceListener);
                    break;
                case MOBILE:
                    deviceRepository.add(device, deviceListener);
                    break;
                case OTT:
                    deviceRepository.replace(device, deviceListener);
                    break;
            }
        }

    };

    /**
     * Builds the adapter rows, with view type 0 for a section summary and 1 for a device. Device
     * rows are limited to DSL devices except in the enabled FTTB case, which adds a second section
     * for FTTB devices. Example: an enabled FTTB offer with 2 DSL and 1 FTTB devices gives a
     * header, 2 rows, a header and 1 row.
     */
    private List<DevicesAdapter.ItemWrapper> buildItems(List<Device> devices) {
        final List<DevicesAdapter.ItemWrapper> items;

        if(offerType.equals(ServiceInfo2.Kind.MOBILE) || offerType.equals(ServiceInfo2.Kind.OTT)){
            items = new ArrayList<>();

            DevicesAdapter.Section.SectionBuilder builder;

            builder = DevicesAdapter.Section.builder();

            builder.setTitle("");

            builder.setDescription(buildSummary(offerType, devices.size(), accountLogin));

            items.add(new DevicesAdapter.ItemWrapper(builder.build(), 0));

            final Iterator<Device> it = devices.iterator();

            while (it.hasNext()) {
                final Device device = it.next();

                if (device.getConnectionType().equals(Device.ConnectionType.DSL)) {
                    items.add(new DevicesAdapter.ItemWrapper(device, 1));
                }
            }
        }else{
            items = new ArrayList<>();

            Iterator<Device> it;
            DevicesAdapter.Section.SectionBuilder builder;

            // The platform offer type, not offerType, decides between the FTTB layout and the
            // plain one.
            switch ((((SFRTvApplication) app).getServiceProvider()).getOfferType()) {
                case BOX_FTTB_SFR:
                case BOX_FTTB_RED_FIBRE_SFR:
                case BOX_FTTB_NUMERICABLE:

                    int countDSL = countDevices(Device.ConnectionType.DSL);
                    int countFTTB = countDevices(Device.ConnectionType.FTTB);

                    // When the feature config enables this offer, there are two titled sections,
                    // each with its own count.
                    if (((SFRTvApplication) app).getServiceProvider().getFeatureConfig().isOfferEnabled(((SFRTvApplication) app).getServiceProvider().getOfferType())) {
                        builder = DevicesAdapter.Section.builder();

                        builder.setTitle(activity.getString(R.string.tv_settings_attached_devices_fixe_live_and_zive));
                        builder.setDescription(buildSummary(offerType, countDSL, accountLogin));

                        items.add(new DevicesAdapter.ItemWrapper(builder.build(), 0));

                        it = devices.iterator();

                        while (it.hasNext()) {
                            final Device device = it.next();

                            if (device.getConnectionType().equals(Device.ConnectionType.DSL)) {
                                items.add(new DevicesAdapter.ItemWrapper(device, 1));
                            }
                        }

                        builder = DevicesAdapter.Section.builder();

                        builder.setTitle(activity.getString(R.string.tv_settings_attached_devices_fixe_vodnc));
                        builder.setDescription(buildSummary(offerType, countFTTB, accountLogin));

                        items.add(new DevicesAdapter.ItemWrapper(builder.build(), 0));

                        it = devices.iterator();

                        while (it.hasNext()) {
                            final Device device = it.next();

                            if (device.getConnectionType().equals(Device.ConnectionType.FTTB)) {
                                items.add(new DevicesAdapter.ItemWrapper(device, 1));
                            }
                        }
                    }else{
                        // Otherwise there is one untitled section whose count is the DSL devices
                        // only.
                        builder = DevicesAdapter.Section.builder();

                        builder.setTitle("");

                        builder.setDescription(buildSummary(offerType, countDSL, accountLogin));

                        items.add(new DevicesAdapter.ItemWrapper(builder.build(), 0));

                        it = devices.iterator();

                        while (it.hasNext()) {
                            final Device device = it.next();

                            if (device.getConnectionType().equals(Device.ConnectionType.DSL)) {
                                items.add(new DevicesAdapter.ItemWrapper(device, 1));
                            }
                        }
                    }
                    break;
                // The summary count here is devices.size() of the list passed in, while the rows
                // that follow are the DSL devices.
                default:
                    builder = DevicesAdapter.Section.builder();

                    builder.setTitle("");

                    builder.setDescription(buildSummary(offerType, devices.size(), accountLogin));

                    items.add(new DevicesAdapter.ItemWrapper(builder.build(), 0));

                    it = devices.iterator();

                    while (it.hasNext()) {
                        final Device device = it.next();

                        if (device.getConnectionType().equals(Device.ConnectionType.DSL)) {
                            items.add(new DevicesAdapter.ItemWrapper(device, 1));
                        }
                    }
                    break;
            }
        }

        return items;
    }

    /**
     * With a login, the result joins a count phrase (zero, one or plural, with the number), a
     * space, the account phrase for the offer kind, and a period. Without a login, it is only the
     * matching no-account phrase. Example: 2 devices, MOBILE, login present gives
     * description_other with 2, then the mobile account text and a period. The text is parsed as
     * HTML, so the string resources may carry markup.
     */
    private Spanned buildSummary(ServiceInfo2.Kind offerType, int deviceNumbers, String accountLogin) {
        final StringBuilder builder = new StringBuilder();

        if(accountLogin != null && !accountLogin.isEmpty()){

            switch (deviceNumbers) {
                case 0:
                    // aucun
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_description_zero));
                    break;
                case 1:
                    // une seule
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_description_one));
                    break;
                default:
                    // au pluriel
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_description_other, deviceNumbers));
                    break;
            }

            builder.append(" ");

            // The default comes first and covers FIXE and any other kind besides MOBILE and OTT.
            switch (offerType) {
                default:
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_fixe_account, accountLogin)).append(".");
                    break;
                case MOBILE:
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_mobile_account, accountLogin)).append(".");
                    break;
                case OTT:
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_ott_account, accountLogin)).append(".");
                    break;
            }
        }else{
            //compte absent
            switch (offerType) {
                default:
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_no_fixe_account));
                    break;
                case MOBILE:
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_no_mobile_account));
                    break;
                case OTT:
                    builder.append(activity.getString(R.string.tv_settings_attached_devices_no_ott_account));
                    break;
            }
        }

        return Html.fromHtml(builder.toString());
    }

    /**
     * Counts matches in the devices field, not in a list argument, so the result reflects whatever
     * list was last stored there.
     */
    private int countDevices(Device.ConnectionType type) {
        int count = 0;
        for (Device d : devices) {
            if (d.getConnectionType().equals(type)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public PanelPosition resolvePanel(String panelPath, Bundle state) {
        return PanelPosition.OUTER;
    }

    /**
     * Back refreshes the background and returns to the previous screen with the
     * somethingHasChanged flag. Every other key goes to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                refreshBackground();

                Bundle extra = new Bundle();
                extra.putBoolean("somethingHasChanged", somethingChanged);

                return getRouter().goBack(extra);
            default :
                return super.onKeyUp(keyCode, event);
        }
    }
}
