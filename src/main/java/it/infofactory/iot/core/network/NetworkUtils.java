package it.infofactory.iot.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * This module is useful to call NetworkConnectivity utils, in an asynch state.
 * It connects to the google DNS to check the network
 *
 */
public class NetworkUtils extends AsyncTask<Object, Void, Boolean> {
    private IInternetAvailableCallback mCallback;
    private Context mContext;
    /**
     * Address and port that tryConnection opens; setCheckAddress points them elsewhere, e.g. at
     * this machine for a run or a test.
     */
    private static String sCheckHost = "8.8.8.8";
    private static int sCheckPort = 53;

    public NetworkUtils() {
    }

    /**
     * Callback method inherited for Internet requestExec  using Async task
     *
     * @return return boolean success or fail, according to the requestExec
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        // Expects two arguments: a Context, then the callback, which may be null.
        mContext = (Context) params[0];
        mCallback = (IInternetAvailableCallback) params[1];

        //check network connectivity
        Log.d("NetworkUtils", "Check for network connectivity");
        // The socket probe is skipped when the system reports no active connected network.
        if (networkConnectivity()) {
            return tryConnection();
        } else {
            return false;
        }
    }

    /**
     * Inherited method that delivers the result to the callback
     * @param result  boolean response
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (mCallback != null) {
            mCallback.onInternetAvailableResponse(result);
        }
    }

    /**
     * A simple network connectivity test, based on the connectivity service
     * @return boolean success or fail, according to the connectivity
     */
    private boolean networkConnectivity() {
        // Requires the ACCESS_NETWORK_STATE permission.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        return ((net != null) && net.isConnected());
    }

    /**
     * Starts the asynchronous check; the result is delivered to the callback
     * @param c context used to reach the connectivity service
     * @param callback receiver of the result
     */
    public static void checkInternetConnectionAvailable(Context c, IInternetAvailableCallback callback) {
        new NetworkUtils().execute(c, callback);
    }

    public static void setCheckAddress(String host, int port) {
        sCheckHost = host;
        sCheckPort = port;
    }

    /**
     * A trivial test to check Sockets ports 53 for distributed services
     * @return true if the socket could be opened
     */
    private boolean tryConnection() {
        Socket socket = null;
        try {
            Log.d("NetworkUtils", "Start request");
            socket = new Socket();
            // Opens a TCP connection to the check address; reachable means the connection
            // succeeded, and no DNS query is made.
            SocketAddress socketAddress = new InetSocketAddress(sCheckHost, sCheckPort);
            // The same 2000 ms bounds the read and the connect, so an address that drops packets
            // fails in time.
            socket.setSoTimeout(2000);
            socket.connect(socketAddress, 2000);
            Log.d("NetworkUtils", "socket opened");
            socket.close();
            Log.d("NetworkUtils", "socket closed");
            return true;

        } catch (IOException ex) {
            Log.d("NetworkUtils", "Error: " + ex.getLocalizedMessage(), ex);
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Runs synchronously and only checks the capability the system reports, without opening a
     * connection.
     */
    public  static boolean hasInternetConnection(Context c) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // version 23 and newer
            ConnectivityManager cm =
                    (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null) {
                if( capabilities.hasCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    result = true;
                }
            }
        } else {
            // Below API 23 no check is made, so this always returns true.
            result = true; // older versions are assumed to be connected
        }
        return result;
    }

}
