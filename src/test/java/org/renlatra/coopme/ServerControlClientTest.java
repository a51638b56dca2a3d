/*
 * Tests ServerControlClient against a real ServerSocket bound to its HOST and PORT. Every accepted
 * connection is read as a stream of booleans, one per target-app state sent. The lost latch counts
 * onConnectionLost calls, and several tests repeat connect and disconnect to check reconnecting
 * from the callback and the race between disconnect and the monitor thread.
 */
package org.renlatra.coopme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerControlClientTest {
    final CountDownLatch lost = new CountDownLatch(1);

    static ServerSocket controlServer() throws Exception {
        // Backlog of one; the five-second accept timeout turns a connection that never comes into
        // a failure.
        ServerSocket server = new ServerSocket(ServerControlClient.PORT, 1, InetAddress.getByName(ServerControlClient.HOST));
        server.setSoTimeout(5000);
        return server;
    }

    ServerControlClient client() {
        ServerControlClient client = new ServerControlClient();
        // ConnectionListener is given as a lambda, so each lost connection counts the latch down.
        client.setListener(lost::countDown);
        return client;
    }

    static long errorCount() {
        // Counts only ERROR-level lines under the client's tag, so a test can compare the count
        // before and after an action.
        return ShadowLog.getLogsForTag(ServerControlClient.TAG).stream().filter(log -> log.type == Log.ERROR).count();
    }

    @Test
    public void mainActivityReportsTheTargetAppStateOfItsLifecycle() throws Exception {
        // The server listens before the activity is built, so the connect queued by onCreate finds
        // it.
        try (ServerSocket server = controlServer()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            try (Socket connection = server.accept()) {
                connection.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                // The state sent on connect is false or true, depending on whether onResume ran first.
                boolean state = in.readBoolean();
                if (!state) state = in.readBoolean();
                assertTrue(state);

                // After pause, any trues still queued from onResume are skipped until the false
                // arrives.
                controller.pause();
                while (in.readBoolean()) {
                    // a true that onResume queued; the read times out if false never comes
                }
                controller.stop().destroy();
                // onDestroy disconnects, so the server side reads end of stream.
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void serverClosingTheConnectionIsReportedAndClearsTheSocket() throws Exception {
        ServerControlClient client = client();
        try (ServerSocket server = controlServer()) {
            assertTrue(client.connect());
            Socket connection = server.accept();
            // No target-app state has been set on this client, so the state sent on connect is
            // false.
            assertFalse(new DataInputStream(connection.getInputStream()).readBoolean());

            // A second connect while connected opens no second socket.
            assertFalse(client.connect());
            // With a 200 ms accept timeout, the timeout is what shows that no second connection
            // came.
            server.setSoTimeout(200);
            try {
                server.accept().close();
                throw new AssertionError("second connection");
            } catch (SocketTimeoutException expected) {
                // none came
            }

            // Closing the server side ends the client's connection, which should call the listener
            // and clear the socket.
            connection.close();
            assertTrue(lost.await(5, TimeUnit.SECONDS));
            assertNull(client.socket);
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void aListenerThatReconnectsFromItsCallbackGetsANewMonitoredConnection() throws Exception {
        ServerControlClient client = new ServerControlClient();
        CountDownLatch losses = new CountDownLatch(2);
        client.setListener(() -> {
            losses.countDown();
            // On the first loss the callback connects again from inside the listener; the server
            // then closes that second connection when its try block ends, which gives the second
            // loss.
            if (losses.getCount() == 1) client.connect();
        });
        try (ServerSocket server = controlServer()) {
            assertTrue(client.connect());
            server.accept().close();
            try (Socket again = server.accept()) {
                // The new connection also starts by sending false, so the reconnect went through
                // connect's full path.
                assertFalse(new DataInputStream(again.getInputStream()).readBoolean());
            }
            assertTrue(losses.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void disconnectRightAfterConnectLeavesTheMonitorNothingToThrow() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the monitor thread would otherwise be lost, so they are collected
        // here; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try (ServerSocket server = controlServer()) {
            // The race between disconnect and the monitor starting is timing dependent, so it is
            // tried 20 times.
            for (int i = 0; i < 20; i++) {
                ServerControlClient client = client();
                assertTrue(client.connect());
                Thread monitor = client.monitorThread;
                client.disconnect();
                server.accept().close();
                // Waits up to five seconds for the monitor to end before the next round.
                monitor.join(5000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void withNoServerConnectGivesUpAfterItsTriesAndStateIsNotSent() throws Exception {
        ServerControlClient client = client();
        long start = System.nanoTime();
        assertFalse(client.connect());
        // connect only gives up after at least four retry delays.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(4 * ServerControlClient.RETRY_DELAY_MS));
        // Giving up without ever connecting still calls the listener once.
        assertEquals(0, lost.getCount());

        long errors = errorCount();
        client.setTargetApp(true);
        // An empty task submitted after setTargetApp and awaited with get() serves as a barrier,
        // so the send has been attempted before the logs are read.
        client.executor.submit(() -> { }).get();
        assertEquals(errors, errorCount());
        // The failed send is logged under ERROR level, so the error count stays unchanged while
        // this message appears.
        assertTrue(ShadowLog.getLogsForTag(ServerControlClient.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("No se puede enviar el estado")));
    }
}
