/*
 * Tests the connectivity check against loopback sockets. A listening port counts as internet; a
 * closed port, a missing active network or a port whose queue is full counts as none. check points
 * the check at the given port and drives the main looper for up to about 5 s until the callback
 * reports.
 */
package it.infofactory.iot.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    Boolean check(int port) throws InterruptedException {
        NetworkUtils.setCheckAddress("127.0.0.1", port);
        // A one-element array lets the lambda store the result. It stays null if the callback
        // never runs, and check then returns null.
        Boolean[] result = new Boolean[1];
        NetworkUtils.checkInternetConnectionAvailable(context, opened -> result[0] = opened);
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    static ServerSocket listen() throws Exception {
        // The backlog of 5 limits how many never-accepted connections can queue, which the drop
        // test relies on.
        return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    @Test
    public void reachableAddressMeansInternet() throws Exception {
        try (ServerSocket s = listen()) {
            assertEquals(true, check(s.getLocalPort()));
        }
    }

    @Test
    public void closedPortOrNoNetworkMeansNoInternet() throws Exception {
        int closed;
        try (ServerSocket s = listen()) { closed = s.getLocalPort(); }
        assertEquals(false, check(closed));
        // Without an active network the address is not even tried.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try (ServerSocket s = listen()) {
            assertEquals(false, check(s.getLocalPort()));
        }
    }

    @Test
    public void anAddressThatDropsPacketsMeansNoInternetWithinTheTimeout() throws Exception {
        List<Socket> queued = new ArrayList<>();
        try (ServerSocket s = listen()) {
            // Nothing is accepted: once the queue is full, further connection requests are dropped.
            boolean full = false;
            // Makes up to 10 connects, each with a 300 ms timeout. The first timeout shows the
            // queue is full and ends the loop.
            for (int i = 0; i < 10 && !full; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(s.getLocalSocketAddress(), 300);
                } catch (SocketTimeoutException dropped) {
                    full = true;
                }
            }
            assertTrue(full);
            assertEquals(false, check(s.getLocalPort()));
        } finally {
            // The queued sockets are closed only after the check, so the queue stays full while
            // the check runs.
            for (Socket socket : queued) socket.close();
        }
    }
}
