package app.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.server.ReplacementServer;
import app.ui.HttpFetcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fleet tracking: the connection logs in and sends its queued lines to the tracking listener. */
@RunWith(RobolectricTestRunner.class)
public class TrackerConnectorTest {

    final ReplacementServer server = new ReplacementServer();

    @After
    public void tearDown() {
        System.clearProperty(HttpFetcher.SERVER);
        server.stop();
    }

    @Test
    public void loginAndQueuedLineReachTheListener() throws Exception {
        TrackerConnector unset = new TrackerConnector(RuntimeEnvironment.getApplication(), "telemetry.example", 5005, "");
        assertEquals("telemetry.example", unset.host);
        assertEquals(5005, unset.port);

        System.setProperty(HttpFetcher.SERVER, server.start());
        TrackerConnector tracker = new TrackerConnector(RuntimeEnvironment.getApplication(), "telemetry.example", 5005, "$PGID,1234*76\r\n");
        assertEquals("127.0.0.1", tracker.host);
        assertEquals(server.getTrackingPort(), tracker.port);

        tracker.handler = new Handler();
        tracker.connection = new TrackerConnection(tracker);
        tracker.queue.offer("$TRCCR,20240101120000.000,A,41.500000,-88.000000,19.44,0.00,180.00,0*45\r\n");
        new ConnectTask(tracker.connection, tracker.host, tracker.port).execute().get();
        for (int i = 0; i < 100 && server.trackingLines.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals("$PGID,1234*76", server.trackingLines.get(0));
        assertEquals("$TRCCR,20240101120000.000,A,41.500000,-88.000000,19.44,0.00,180.00,0*45", server.trackingLines.get(1));
        assertEquals(0, tracker.queue.size());
        tracker.connection.close();
    }
}
