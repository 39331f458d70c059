// Starts the back-end stand-ins that the app reaches, for the start command (host.Start): one StandInServer set
// as the JVM's HTTP proxy, serving the data files under stubs/data/HOST/PATH, with each job's handler registered
// for the hosts it answers.
package servers;

import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.mobiletv.AppConfig2;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.sea.common.ObfuscatedStrings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

public final class StandIns {

    private StandIns() {
    }

    public static StandInServer start(File data) throws IOException {
        StandInServer server = new StandInServer(data).asHttpProxy();
        try {
            new SetTopBox(SetTopBox.Model.FIBRE, InetAddress.getByName("websocket.decoder.example"), "settopbox.lan")
                    .register(server, new URL(com.welvelia.android.tv.remote.discovery.HostsListRequest.baseUrl).getHost());
        } catch (UnknownHostException homeWithoutFibreBox) {
            // the home network's names hold no fibre box
        }
        new MediaServer(new File(data, "media"), "mediaserver.lan", "Home media", 1800).register(server);
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
        initApp(server, new Properties());
        server.handle("apps.cdn.example", new ThemeCdnServer(new File(data, "apps.cdn.example")));
        // the hub's tracking server, under the address the app's environment gives it (mobiletv.otg.AppEnvironment)
        server.handle("203.0.113.10", new HubServer());
        AccountServer accounts = accounts(server, data);
        live(server, data).accounts(accounts);
        radios(server, data);
        recorders(server, data);
        VodCommerceServer commerce = vod(server, data);
        server.handle(URI.create(AppConfig2.commerceUrl).getHost(), new AttachedDevicesServer(accounts, commerce));
        server.asHttpsProxy();
        return server;
    }

    /**
     * The live TV, replay and guide back-ends: GAIA REST (live and replay), the guide database server, the WSAE web services, the restart
     * server and the programme search service (the hosts of the last three are read from the app's configuration).
     */
    public static WsaeServer live(StandInServer server, File data) {
        File guide = new File(data, "guide/guide.json");
        server.handle("ws-gaia.tv.provider.example", new GaiaReplayServer(new GaiaLiveServer()));
        server.handle("wsprogramguide.tvguide.example", new EpgDbServer(guide));
        WsaeServer wsae = new WsaeServer(new File(data, "wsae"), guide);
        for (String url : new String[] {AppConfig2.wsuKey, AppConfig2.weuKey, AppConfig2.wedKey}) {
            server.handle(URI.create(url).getHost(), wsae);
        }
        server.handle(URI.create(AppConfig2.rbuKey).getHost(), new RestartServer(new File(data, "restart")));
        server.handle(URI.create(AppConfig2.wesuKey).getHost(), new SearchServer(new File(data, "wsae"), guide));
        return wsae;
    }

    /**
     * The operator's account services (CAS token, account profile, password services) and the NC authentication
     * service, keeping the accounts of
     * data/accounts/accounts.json; their hosts are read from the app's hidden configuration. Called before
     * asHttpsProxy, which makes the certificate for them.
     */
    public static AccountServer accounts(StandInServer server, File data) throws IOException {
        AccountServer accounts = new AccountServer(new File(data, "accounts/accounts.json"));
        for (String key : new String[] {"UPAS", "UPWT", "UPSL", "ATU"}) {
            server.handle(URI.create(SecretStrings.lookup(key)).getHost(), accounts);
        }
        server.handle(URI.create(AppConfig2.ncAuthKey).getHost(), new NcServer(new File(data, "accounts/accounts.json")));
        return accounts;
    }

    /**
     * The management SDK's init server (the start modules' compatibility check; its host, read at run time from the
     * SDK's hidden setting, takes the update and report requests too), keyed with the app's own key and answering
     * with the given settings (none: every version is OK).
     */
    public static InitAppServer initApp(StandInServer server, Properties settings) throws IOException {
        InitAppServer init = new InitAppServer(settings);
        server.handle(new URL(ObfuscatedStrings.lookup("INITAPP")).getHost(), init);
        return init;
    }

    /**
     * The radio back-ends: the station list and artwork under the app's radio configuration address (its host read
     * from the app's hidden configuration) and the stations' streams.
     */
    public static void radios(StandInServer server, File data) {
        RadioServer radios = new RadioServer(new File(data, "radios"), new File(data, "radio.media.test/streams/silence.mp3"));
        server.handle(URI.create(ConfigStrings.lookupString("CBU")).getHost(), radios);
        server.handle("radio.media.test", radios);
    }

    /**
     * The VOD stores: the commerce service, at the address the app's commerce setting (which its configuration leaves
     * unset) is pointed at here, with the data of data/commerce.test; the NC catalogue (data/vodnc) under the hosts
     * of the app's NC VOD addresses, read from its hidden configuration (the NC account address shares the NC
     * authentication host, left to NcServer).
     */
    public static VodCommerceServer vod(StandInServer server, File data) {
        AppConfig2.commerceUrl = "http://commerce.test/webapp/wcs/stores/servlet/";
        VodCommerceServer commerce = new VodCommerceServer();
        server.handle("commerce.test", commerce);
        NcVodServer nc = new NcVodServer(new File(data, "vodnc/catalogue.json"));
        for (String url : new String[] {AppConfig2.nsvBuKey, AppConfig2.nsvCaKey, AppConfig2.nsmSeKey, AppConfig2.nsdvBuKey}) {
            server.handle(URI.create(url).getHost(), nc);
        }
        return commerce;
    }

    /**
     * The recorders: the network recorder's web service and the set-top box recorder's, keeping the recordings of
     * data/pvr/network.json and data/pvr/box.json; their hosts are read from the app's hidden configuration.
     */
    public static void recorders(StandInServer server, File data) throws IOException {
        server.handle(URI.create(com.welvelia.android.tv.pvr.impl.evo.EvoStringResolver.resolve("PRU")).getHost(),
                new NetworkRecorderServer(new File(data, "pvr/network.json")));
        server.handle(URI.create(ConfigStrings.lookupString("NSRP")).getHost(), new BoxRecorderServer(new File(data, "pvr/box.json")));
    }
}
