package com.welvelia.android.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welvelia.android.model.DeviceRecord;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.StandInServer;

/** A home-network device's description, fetched through the stand-in server that the JVM proxy setting points at. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FetchTaskTest {

    private StandInServer server;
    private DeviceRecord record;
    private Exception error;

    /**
     * Stores the outcome in the fields. The tests expect exactly one of the two methods to run for
     * each fetch.
     */
    private final ResultCallback2<DeviceRecord> callback = new ResultCallback2<DeviceRecord>() {
        @Override
        public void onSuccess(DeviceRecord r) {
            record = r;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void fetchesAndParsesTheDeviceDescription() {
        new FetchTask("http://mediaserver.lan:49152/description.xml?x=1", callback).run();

        assertNull(error);
        assertNotNull(record);
        assertEquals(1, record.getId());
        assertNotNull(record.getDevice());
    }

    @Test
    public void reportsAMissingDescriptionAsAnError() {
        new FetchTask("http://mediaserver.lan:49152/missing.xml", callback).run();

        assertNull(record);
        assertNotNull(error);
    }
}
