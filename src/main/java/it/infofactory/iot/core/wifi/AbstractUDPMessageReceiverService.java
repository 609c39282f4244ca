/*
 * Receives UDP datagrams on a multicast group in an Android service and passes each one, with the
 * sender's address, to the connection manager set through setConnectionService. One background
 * thread takes a Wi-Fi multicast lock, opens a multicast socket and loops on receive. The volatile
 * flag shouldRestartSocketListen governs that loop, and stopListen clears it and closes the shared
 * socket to end a blocked receive. When the thread ends with an error, a Handler posts a restart
 * two seconds later. onCreate, onStartCommand and connect set the flag and start the thread;
 * onDestroy and disconnect stop it.
 */
package it.infofactory.iot.core.wifi;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import it.infofactory.iot.core.ByteArrayUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public abstract class AbstractUDPMessageReceiverService extends Service {
    static String TAG = "UDPMessageReceiverSrv";

    private final IBinder mBinder = new UDPMessageReceiverBinder();

    Thread UDPBroadcastThread;
    private static WifiManager.WifiLock wifiLock;
    private int bufferSize;

    private AbstractWifiConnectionManagerService mConnectionService = null;
    /**
     * Delay in milliseconds between a listening error and the restart attempt.
     */
    private final static long mCheckWiFiConnectionTimeout=2000;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the service,
     * not to the listening thread.
     */
    Handler mCheckWiFiNotAvalableHandler=new Handler();

    Runnable mCheckWiFiNotAvailableRunnable=new Runnable() {
        @Override
            public void run() {
            Log.d(TAG,"Trying to restart UDP socket");
            //If there is wifi the socket will be restarted
            startListenForUDPBroadcast();

        }

    };

    /**
     * Volatile so the listening thread sees a change made by stopListen or connect on another
     * thread.
     */
    private volatile Boolean shouldRestartSocketListen = true;
    /**
     * The listening thread's socket; stopListen closes it, which ends a receive in progress.
     */
    private volatile MulticastSocket mSocket = null;


    public AbstractUDPMessageReceiverService() {
        // Read once, so every receive buffer has this size. A datagram longer than the buffer is
        // cut to fit, because DatagramPacket drops the excess bytes.
        bufferSize = WifiConfiguration.getInstance().bufferSize;
    }


    /**
     * Returns only when the flag is false after a receive. A socket error, including the close
     * done by stopListen, is thrown to the thread's catch block.
     */
    private void listenAndDeliverMessages(InetAddress broadcastIP, Integer port) throws Exception {
        MulticastSocket socket = new MulticastSocket(port);
        mSocket = socket;

        socket.joinGroup(broadcastIP);

        // receive blocks until a datagram arrives or stopListen closes the socket.
        while (shouldRestartSocketListen) {
            byte[] recvBuf = new byte[bufferSize];

            Log.d(TAG, "Waiting for UDP broadcast...");
            DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(packet);

            String senderIP = packet.getAddress().getHostAddress();
            // Keeps only the bytes that arrived. For example, a 12-byte datagram in a 1024-byte
            // buffer yields a 12-byte message.
            byte[] message = ByteArrayUtils.copyArray(packet.getData(), packet.getLength());
            Log.d(TAG, "Got UDP broadcast from " + senderIP +
                    ", messageLenght=" + packet.getLength() + " message=[" + ByteArrayUtils.printBytesinHexStr(message) + "]");
            // Reading the field once means the null check and the call use the same reference,
            // even if setConnectionService runs in between.
            AbstractWifiConnectionManagerService connectionService = this.mConnectionService;
            if (connectionService!=null)
                connectionService.didReceivedMessage(senderIP, message);
            else
                Log.e(TAG,"Discarding message: NULL ConnectionService!");
        }

        // Reached only when the loop ends without an exception.
        socket.leaveGroup(broadcastIP);
    }

    void startListenForUDPBroadcast() {
        // One listening thread at a time. A thread that is still ending posts a restart from its
        // error path, which starts the next one.
        if (UDPBroadcastThread != null && UDPBroadcastThread.isAlive())
            return;
        UDPBroadcastThread = new Thread(new Runnable() {
            public void run() {
                WifiManager.MulticastLock multicastLock=null;
                try {
                    InetAddress broadcastIP = InetAddress.getByName(WifiConfiguration.getInstance().broadcastIp);
                    Integer port = WifiConfiguration.getInstance().port;

                    WifiManager wifi=(WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                    multicastLock= wifi.createMulticastLock("lock");
                    multicastLock.acquire();

                    while (shouldRestartSocketListen) {
                        listenAndDeliverMessages(broadcastIP, port);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "no longer listening for UDP broadcasts cause of error " + e.getMessage(), e);
                    Log.i(TAG, "Waiting "+ mCheckWiFiConnectionTimeout +" millis to restart socket");
                    // This path also runs after stopListen closes the socket. The posted restart
                    // then starts a thread that finds the flag false and ends without listening.
                    mCheckWiFiNotAvalableHandler.postDelayed(mCheckWiFiNotAvailableRunnable,mCheckWiFiConnectionTimeout);
                }
                finally {
                    // The multicast lock and the socket are held only while this thread runs, so
                    // every exit path must release them.
                    if (multicastLock!=null)
                        multicastLock.release();
                    if (mSocket!=null)
                        mSocket.close();
                }
            }
        });
        UDPBroadcastThread.start();
    }

    void stopListen() {
        // The flag is cleared before the close, so the loops do not go round again after the
        // receive fails.
        shouldRestartSocketListen = false;
        if (mSocket!=null)
            mSocket.close();
    }


    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");

        // starts the listening thread
        shouldRestartSocketListen = true;
        startListenForUDPBroadcast();
        Log.i(TAG, "Service started");
    }

    @Override
    public void onDestroy() {
        stopListen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // starts the listening thread
        shouldRestartSocketListen = true;
        // While the thread started in onCreate is listening, no other one is started.
        startListenForUDPBroadcast();
        Log.i(TAG, "Service started");
        // Asks Android to recreate the service after it is killed, which runs onCreate again and
        // restarts listening.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class UDPMessageReceiverBinder extends Binder {
        /**
         * Lets a bound client reach this instance, for example to call setConnectionService,
         * connect or disconnect.
         */
        public AbstractUDPMessageReceiverService getService() {
            return AbstractUDPMessageReceiverService.this;
        }
    }

    public abstract AbstractWifiConnectionManagerService getConnectionManager();

    public void setConnectionService(AbstractWifiConnectionManagerService connectionService) {
        this.mConnectionService = connectionService;
    }

    /**
     * Does nothing while the flag is still true.
     */
    public void connect() {
        // The flag is true from onCreate until stopListen clears it. So connect only restarts
        // listening after a disconnect or onDestroy.
        if (shouldRestartSocketListen) {
            Log.i(TAG, "Socket already active");
            return ;
        }

        Log.i(TAG, "Starting socket");
        shouldRestartSocketListen = true;
        startListenForUDPBroadcast();
        Log.i(TAG, "Socket started");
    }

    public void disconnect() {
        Log.i(TAG, "Stopping Socket");
        stopListen();
        Log.i(TAG, "Socket stopped");
    }
}
