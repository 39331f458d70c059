/*
 * Collects configuration parameters into a program details object and stores it on the service
 * provider's app context. Keys starting with TVSsid, TVBssid or TVMacAdd are appended to lists,
 * version and URL keys overwrite single fields, and the timestamp is parsed as a long. Status
 * messages are iterated without any effect.
 */
package com.welvelia.android.mobiletv.connectivity;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.model.ParamMap;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.appmanager.dialog.UpdateDialogHandler;
import com.welvelia.android.tv.service.AppContext;

import java.util.ArrayList;

/**
 * Builds a ProgramDetails2 from the config key/value map and hands it to the service provider's app
 * context.
 */
public class SeaConfigHandler extends UpdateDialogHandler {

    private static final org.slf4j.Logger log2 = org.slf4j.LoggerFactory.getLogger(SeaConfigHandler.class);
    private final SFRTVApplication app;

    public SeaConfigHandler(SFRTVApplication app, AlertDisplay dialogHost, ApplicationManager session, boolean autoproceed) {
        super(dialogHost, session, autoproceed);
        this.app = app;
    }

    @Override
    public void onStatus(MessageHolder status) {
        for (ConfigData.MessageInfo info : status.getList()) {
        }
    }

    @Override
    public void onResult(ParamMap extraData) {
        AppContext.ProgramDetails2 pms = new AppContext.ProgramDetails2();
        try {
            // The lists are created up front so they are non-null even when no matching key is
            // present.
            pms.tvSsids = new ArrayList<>();
            pms.tvBssids = new ArrayList<>();
            pms.tvMacAddresses = new ArrayList<>();
            ParamMap.ParamHashMap params = extraData.getMap();
            // Lists fill in the map's iteration order, so TVSsid1 and TVSsid2 land in whatever
            // order the map yields them.
            for (String key : params.keySet()) {
                String value = params.get(key);

                // The rights keys and the prefix checks are case-sensitive, so a key such as
                // tvssid1 matches nothing and is dropped, whereas the version keys below match in
                // any case.
                if (key.equals("cc_rights_cu")) {
                    // ignored
                } else if (key.equals("cc_rights_live")) {
                    // ignored
                } else if (key.equals("cc_rights_vod")) {
                    // ignored
                } else if (key.startsWith("TVSsid")) {
                    pms.tvSsids.add(value);
                } else if (key.startsWith("TVBssid")) {
                    pms.tvBssids.add(value);
                } else if (key.startsWith("TVMacAdd")) {
                    pms.tvMacAddresses.add(value);
                } else if (key.equalsIgnoreCase("TVMinVers")) {
                    pms.tvMinVersion = value;
                } else if (key.equalsIgnoreCase("TVMaxVers")) {
                    pms.tvMaxVersion = value;
                } else if (key.equalsIgnoreCase("EVORUIVers")) {
                    pms.evorUiVersion = value;
                } else if (key.equalsIgnoreCase("NGRUIVers")) {
                    pms.ngrUiVersion = value;
                } else if (key.equalsIgnoreCase("cplay_ts")) {
                    try {
                        // An unparsable timestamp leaves cplayTs at whatever value ProgramDetails2
                        // starts with, and the other fields are still filled.
                        pms.cplayTs = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                } else if (key.equalsIgnoreCase("mea_vod_url")) {
                    pms.meaVodUrl = value;
                }
            }
            // Reached only if the whole loop completes; any Throwable thrown earlier, such as from
            // a null map, is swallowed and nothing is stored.
            app.getServiceProvider().getAppContext().setProgramDetails(pms);
        } catch (Throwable t) {
            // Ignore
        }
    }

}
