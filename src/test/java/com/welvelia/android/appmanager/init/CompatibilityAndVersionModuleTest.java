package com.welvelia.android.appmanager.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.sea.common.ObfuscatedStrings;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.appmanager.dialog.UpdateDialogHandler;
import com.welvelia.android.theme.common.view.lifecycle.LifecycleListener;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.InitAppServer;
import servers.StandInServer;

/** The start modules ask the init server about this version; a black-listed version gets the blacklist dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompatibilityAndVersionModuleTest {

    /**
     * Used as the module source's password and as the key the InitAppServer is built with.
     */
    private static final String APP_KEY = "0123456789abcdef";

    /**
     * Set by each test that starts one; closed after it when present.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    /** Starts the app manager with the compatibility module alone, for version 6.1, its dialogs going to the display. */
    private static ApplicationManager startCompatibilityCheck(Context context, final RecordingDisplay display) {
        // The source lists only the compatibility module; its token "6.1" is the version the init
        // server is asked about.
        ModuleSource source = new ModuleSource() {
            @Override
            public List<Module> getModules(ApplicationManager manager) {
                return Collections.<Module>singletonList(new CompatibilityAndVersionModule("compatibility", true,
                        new UpdateDialogHandler(display, manager, false)));
            }

            @Override
            public String getUsername() {
                return "tvapp";
            }

            @Override
            public String getPassword() {
                return APP_KEY;
            }

            @Override
            public String getToken() {
                return "6.1";
            }
        };
        // Session and init-app managers come from the static store factory for this source; start
        // begins running the modules.
        ApplicationManager manager = new ApplicationManager(context, source, new HttpClient(context),
                StaticStoreFactory.getInstance().getSessionManager(context, source),
                StaticStoreFactory.getInstance().getInitAppManager(context, source));
        manager.start();
        return manager;
    }

    @Test
    public void blackListedVersionShowsTheBlacklistDialogAndBlocksTheApp() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.setProperty("blacklist", "6.1");
        settings.setProperty("latest", "7.2");
        settings.setProperty("message.NOT_COMPATIBLE", "This version is withdrawn");
        InitAppServer init = new InitAppServer(APP_KEY, settings);
        // Data root "target" is unused by the handlers registered here, which build every answer
        // themselves.
        server = new StandInServer(new File("target")).asHttpProxy();
        // The init server's host is read at run time from the SDK's own setting.
        server.handle(new URL(ObfuscatedStrings.lookup("INITAPP")).getHost(), init);

        final RecordingDisplay display = new RecordingDisplay();
        ApplicationManager manager = startCompatibilityCheck(context, display);

        assertTrue("the dialog shows", display.shown.await(20, TimeUnit.SECONDS));
        // Exactly one check, for version 6.1, must have reached the init server.
        assertEquals(Collections.singletonList("6.1"), init.versions);
        assertEquals(context.getString(R.string.application_manager_in_blacklist_title), display.title);
        assertEquals("This version is withdrawn", display.message);
        // Quitting the dialog blocks the app.
        for (int i = 0; i < 100 && !AppManagerSettings.isAppBlocked(context, false); i++) {
            Thread.sleep(50);
        }
        assertTrue(AppManagerSettings.isAppBlocked(context, false));
        // Stops the manager after the test; interrupt ends a thread still waiting.
        manager.shutdown();
        manager.interrupt();
    }

    @Test
    public void zippedAnswerShowsTheBlacklistDialog() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        server = new StandInServer(new File("target")).asHttpProxy();
        // The server may answer in the zip encoding that the request accepts: one entry holding the XML.
        server.handle(new URL(ObfuscatedStrings.lookup("INITAPP")).getHost(), new StandInServer.Handler() {
            @Override
            public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(body)) {
                    zip.putNextEntry(new ZipEntry("response.xml"));
                    // The response time ts is the current time in seconds, built from milliseconds
                    // divided by 1000.
                    zip.write(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><response ts=\""
                            + System.currentTimeMillis() / 1000L + "\"><check><action>NOT_COMPATIBLE</action>"
                            + "<message>This version is withdrawn</message></check><conf></conf></response>")
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
                // Marks the body as zip-encoded, so the client has to unzip the entry before
                // parsing the XML.
                exchange.getResponseHeaders().set("Content-Encoding", "zip");
                StandInServer.send(exchange, 200, "text/xml; charset=ISO-8859-1", body.toByteArray());
            }
        });

        final RecordingDisplay display = new RecordingDisplay();
        ApplicationManager manager = startCompatibilityCheck(context, display);

        assertTrue("the dialog shows", display.shown.await(20, TimeUnit.SECONDS));
        assertEquals("This version is withdrawn", display.message);
        manager.shutdown();
        manager.interrupt();
    }

    /** A module's icon loaded for a small size is decoded near that size, not at the image's full size. */
    @Test
    public void iconLoadedForASmallSizeIsDecodedAtThatSize() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 800 by 600 PNG asked for at 100 by 75, the same 4:3 ratio, must be decoded at exactly
        // that size.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        server = new StandInServer(new File("target")).asHttpProxy();
        server.handle("icons.tvapp.test", new StandInServer.Handler() {
            @Override
            public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
                StandInServer.send(exchange, 200, "image/png", png.toByteArray());
            }
        });

        Bitmap icon = new HttpClient(RuntimeEnvironment.getApplication()).loadBitmap("http://icons.tvapp.test/icon.png", 100, 75);

        assertEquals(100, icon.getWidth());
        assertEquals(75, icon.getHeight());
    }

    /** An answer that reaches the module before it waits for it (a fast callback) still ends the wait. */
    @Test
    public void anAnswerBeforeTheWaitEndsIt() throws Exception {
        Module module = new Module(Module.ModuleType.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 1, "answered", null) {
            @Override
            public boolean checkPrecondition() {
                return true;
            }

            @Override
            public void init() {
            }

            @Override
            public void action() {
                // wakeUp runs on another thread that is joined before waitForLock, so the wake
                // always comes before the wait.
                Thread answer = new Thread(this::wakeUp);
                answer.start();
                try {
                    answer.join();
                } catch (InterruptedException e) {
                }
                // Had the earlier wake been lost, this call would still be waiting when the 5 s
                // join ends.
                waitForLock(0L);
            }

            @Override
            public void complete() {
            }

            @Override
            public ModuleResult getResult() {
                return null;
            }
        };
        Thread run = new Thread(module::run);
        run.start();
        // Joins for at most 5 s, records whether the module thread is still alive, then interrupts
        // it so a stuck thread is released.
        run.join(5000);
        boolean waiting = run.isAlive();
        run.interrupt();
        assertFalse("the module still waits for the answer it had", waiting);
    }

    /** The start screen's part that shows the boot dialogs; the user quits at once. */
    private static class RecordingDisplay implements AlertDisplay {
        volatile CharSequence title;
        volatile CharSequence message;
        /**
         * Released by the first text alert, which is what the tests wait on.
         */
        final CountDownLatch shown = new CountDownLatch(1);

        @Override
        public void showAlert(int titleResource, int messageResource, int iconResource, LifecycleListener listener,
                boolean finishOnDismiss) {
        }

        @Override
        public void showAlertWithText(CharSequence title, CharSequence message, int iconResource, int positiveResource,
                LifecycleListener listener, boolean finishOnDismiss) {
            this.title = title;
            this.message = message;
            shown.countDown();
            // Calling onStop at once stands for the user quitting the dialog, which the blacklist
            // test expects to block the app.
            listener.onStop();
        }

        @Override
        public void dismiss() {
        }

        @Override
        public CharSequence getMessage() {
            // Returns an empty message whatever was last shown.
            return "";
        }

        @Override
        public void onAlertShown() {
        }

        @Override
        public void onAlertHidden() {
        }

        @Override
        public void onAlertAccepted() {
        }

        @Override
        public void onAlertDismissed() {
        }
    }
}
