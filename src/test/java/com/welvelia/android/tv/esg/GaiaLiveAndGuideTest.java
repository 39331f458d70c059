/*
 * Builds EsgRepositories over proxy-backed AppContext and AccountService2 objects and a
 * StandInServer that proxies HTTP to two handlers: one for the live channel service and one
 * serving the guide database from a JSON file. Every test first refreshes channels through a
 * channel repository. The guide tests then take a replay repository built on those channels and
 * call scheduleUpdate before querying. @Before builds a fresh server and repository for each test,
 * and @After closes the server.
 */
package com.welvelia.android.tv.esg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.EpgDbServer;
import servers.GaiaLiveServer;
import servers.StandInServer;

/** GAIA mode: the channels, rights and streams of the live REST service, and the downloaded guide database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GaiaLiveAndGuideTest {

    private StandInServer server;
    /**
     * Rebuilt in start for every test, so channel state refreshed in one test is not carried into
     * the next.
     */
    private EsgRepositories repositories;
    private AccountService2 accounts;

    @Before
    public void start() throws Exception {
        // The /servers folder on the test classpath; getResource gives a URL, which is turned into
        // a File through its URI, and the guide JSON is read from beneath it.
        File root = new File(getClass().getResource("/servers").toURI());
        server = new StandInServer(root).asHttpProxy()
                .handle("ws-gaia.tv.provider.example", new GaiaLiveServer())
                .handle("wsprogramguide.tvguide.example", new EpgDbServer(new File(root, "guide/guide.json")));
        // Endpoint settings read by the repositories: the REST base and its version, the image and
        // guide bases, and the guide database download address.
        final ApiEndpoints endpoints = new ApiEndpoints();
        endpoints.gaiaVersion = "v1";
        endpoints.gaiaUrl = "http://ws-gaia.tv.provider.example/gaia/rest/";
        endpoints.versionString = "1.5";
        endpoints.imageBaseUrl = "http://tvimages.tvguide.example/epg/";
        endpoints.programGuideUrl = "http://wsprogramguide.tvguide.example";
        endpoints.epgDbUrl = "http://wsprogramguide.tvguide.example/ProgramGuide.svc/1.5/downloadEpgDb/1";
        // Answers by method name only and ignores arguments. getService returns the endpoints
        // whatever class is asked for, getCatalog returns a new OkHttpClient on each call, and
        // every other method gives null.
        AppContext context = stand(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getService": return endpoints;
                    case "getApplication": return RuntimeEnvironment.getApplication();
                    case "getCatalog": return new OkHttpClient();
                    case "getAppId": return "tests";
                    case "getPlatformType": return SFRCommonType.NetworkType.WIFI;
                    default: return null;
                }
            }
        });
        // One fixed-line subscription, shared by all the account answers below.
        final Subscription fixe = Subscription.newBuilder().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        accounts = stand(AccountService2.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "listAccounts": return Collections.singletonList(fixe);
                    // findOffer answers only for the fixed kind; any other kind gets null.
                    case "findOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                    // Every fetchAccountInfo call returns the same CAS-type token, whatever its
                    // arguments.
                    case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                    default: return null;
                }
            }
        });
        // Built last, once the context exists, with a fresh event listener list.
        repositories = new EsgRepositories(new AppEventListenerList(), context);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Wraps a handler in a dynamic proxy for one interface; the cast is unchecked because
     * newProxyInstance returns Object.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void channelsLoadAndTheirStreamsResolve() throws Exception {
        // The second argument is null in every test here.
        ChannelService2 channels = repositories.getChannelRepository(accounts, null);
        // Every test refreshes before listing or finding channels, so the lists come from the live
        // handler.
        channels.refreshChannels();

        List<SFRChannel> all = channels.listChannelsByThematic(SFRChannelThematic.all, false);
        // The handler supplies three channels; the first in the repository's order is titled Une
        // and is available.
        assertEquals(3, all.size());
        assertEquals("Une", all.get(0).getTitle());
        assertEquals(ChannelService2.ChannelAvailability.AVAILABLE, channels.getAvailability(all.get(0)));

        // resolveStream returns a group, and the first stream in it carries the HLS playlist
        // address as its token.
        StreamGroup group = channels.resolveStream(SFRStream.SourceType.DEVICE, all.get(0));
        SFRStream stream = group.getStreams().get(0);
        assertEquals("http://live.media.test/une/index.m3u8", stream.getToken());
        assertEquals(SFRStream.Protocol.HLS, stream.getProtocol());
    }

    @Test
    public void aChannelWithoutRightsIsNotAvailableAndItsStreamIsRefused() throws Exception {
        ChannelService2 channels = repositories.getChannelRepository(accounts, null);
        channels.refreshChannels();
        // Looked up by its channel id, 4; in this test it is the channel without rights.
        SFRChannel sport = channels.findChannel(SFRChannel.ChannelKey.CHANNEL_ID, "4");

        assertEquals(ChannelService2.ChannelAvailability.NOT_AVAILABLE, channels.getAvailability(sport));
        try {
            channels.resolveStream(SFRStream.SourceType.DEVICE, sport);
            fail("no stream without rights");
        } catch (ServiceException expected) {
            // The refusal comes back as a ServiceException with the networkGetError type rather
            // than as a null group.
            assertEquals(ServiceException.networkGetError, expected.getErrorType());
        }
    }

    @Test
    public void theGuideDatabaseDownloadsAndAnswersTheGridQuery() throws Exception {
        ChannelService2 channels = repositories.getChannelRepository(accounts, null);
        channels.refreshChannels();
        EpgService guide = repositories.getReplayRepository(accounts, channels);
        // Called before any query; the grid below reads from the guide database this update
        // fetches.
        guide.scheduleUpdate(0, 0);

        // Only the first two channels are shown, so the grid should hold two rows.
        List<SFRChannel> shown = channels.listChannelsByThematic(SFRChannelThematic.all, false).subList(0, 2);
        long now = System.currentTimeMillis();
        // The window runs from now to four hours later: 4 * 3600000 ms = 14,400,000 ms, computed
        // in long because of the L suffix.
        List<EpgChannelPrograms> grid = guide.getEpgUpdateInfosInRange(shown, now, now + 4 * 3600000L);

        assertEquals(2, grid.size());
        SFREpgProgram first = grid.get(0).getPrograms().get(0);
        // The first programme of the first row is the one on air: it starts at or before now and
        // ends after it.
        assertTrue(first.getStartDateMs() <= now && first.getEndDateMs() > now);
        assertTrue(grid.get(0).getPrograms().size() >= 2);
        assertEquals("Documentaire", grid.get(1).getPrograms().get(0).getTitle());
    }

    @Test
    public void aProgrammeDetailCreditsItsDirectorAndItsActor() throws Exception {
        ChannelService2 channels = repositories.getChannelRepository(accounts, null);
        channels.refreshChannels();
        EpgService guide = repositories.getReplayRepository(accounts, channels);
        guide.scheduleUpdate(0, 0);

        long now = System.currentTimeMillis();
        List<SFRChannel> une = channels.listChannelsByThematic(SFRChannelThematic.all, false).subList(0, 1);
        SFREpgProgram film = null;
        // Keeps the last programme titled "Le film" in the first row's window; if none matches,
        // film stays null.
        for (SFREpgProgram program : guide.getEpgUpdateInfosInRange(une, now, now + 4 * 3600000L).get(0).getPrograms()) {
            if ("Le film".equals(program.getTitle())) {
                film = program;
            }
        }
        StringBuilder credits = new StringBuilder();
        // Fully qualified because the other ServiceInfo2, from the subscription model, is the one
        // imported above.
        for (com.welvelia.android.tv.model.common.ServiceInfo2 person : guide.refreshProgram(film).getPeople()) {
            // Each person adds function, a colon, the name and a trailing space, so two people
            // give the expected string ending in a space.
            credits.append(person.getFunction()).append(':').append(person.getRealName()).append(' ');
        }
        assertEquals("REALISATEUR:Jean Martin ACTEUR:Paul Roux ", credits.toString());
    }
}
