/*
 * Runs an Android service that finds WiFi devices over UDP and sends them queued commands one at a
 * time. didReceivedMessage validates each datagram and records the sender in the shared
 * address-to-DeviceInfo map with a fresh timestamp. It then parses the bytes with a parser from
 * the subclass factory, and non-discovery replies go to notifyResponse for the command at the head
 * of the queue. Commands are sent on worker threads, and each send arms a timeout that replays an
 * empty reply if the device stays silent. A periodic handler task drops devices that stay quiet
 * too long, and events reach clients as broadcast intents.
 */
package it.infofactory.iot.core.wifi;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import it.infofactory.iot.core.BaseCommand;
import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.ByteUtils;
import it.infofactory.iot.core.CommandExecutionStatus;
import it.infofactory.iot.core.InvalidMessageException;
import it.infofactory.iot.core.SendCommandException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Classe astratta da estendere per creare un servizio in grado di comunicare via UDP con dispositivi WIFI.
 * I dispositivi che inviano messaggi validi vengono aggiunti alla lista dei dispositivi rilevati, con il timestamp
 * dell'ultimo messaggio ricevuto; i dispositivi che non inviano messaggi oltre un certo tempo vengono considerati
 * disconnessi. Gli eventi vengono notificati tramite intent broadcast.
 * I comandi vengono accodati ed eseguiti uno alla volta.
 */
public abstract class AbstractWifiConnectionManagerService extends Service {

    private static final String TAG = "AbstractWifiConnMngr";

    /**
     * Action of every intent this service broadcasts; the "msg" extra carries an event name such
     * as those below, and "address" carries the device IP.
     */
    public static final String WIFI_CONNECTION_MANAGER = "WifiConnectionManagerNotification";
    public static final String UPDATE_HISTORY = "updateHistory";
    public static final String UPDATE_MODEL = "updateModel";
    public static final String ACK = "ackMessage";
    public static final String NACK = "nackMessage";
    public static final String DEVICE_DISCONNECTED = "deviceDisconected";
    public static final String DEVICE_DISCOVERED = "deviceDiscovered";

    public static final String COMMAND_PROGRESS = "onCommandProgress";
    public static final String COMMAND_FAILED = "onCommandError";
    public static final String COMMAND_SUCCESSIFUL = "onCommandSuccessiful";

    public static final long COMMAND_TIMEOUT = 2000;
    private long mCheckDisconnectedDevicesTimeout = 15000; // millisecondi oltre i quali un device e' considerato disconnesso
    /**
     * The check compares the time since the last message with mCheckDisconnectedDevicesTimeout.
     * With checks every 10 s and the 15 s limit, a silent device is dropped between 15 and 25 s
     * after its last message.
     */
    private long mCheckDisconnectedDevicesInterval = 10000; // 10 secondi ogni quanto controllare le device disconnected
    /**
     * Set by the subclass; while it is null, updateModel logs and returns, so no events are
     * broadcast and no reply reaches the command queue.
     */
    protected MessageResponseFactory mMessageResponseFactory;
    private final IBinder mBinder = new WifiConnectionManagerBinder();
    // mappa indirizzo ip -> informazioni del device
    private ConcurrentHashMap<String, DeviceInfo> mDiscoveredDevices = new ConcurrentHashMap<String, DeviceInfo>();
    /**
     * IP address the client works with. It is cleared by disconnect, by setSelectedDevice(null)
     * and by the disconnection check when that device times out, and the command timeout uses it
     * to pick the address it reports.
     */
    private String selectedDevice = null;
    /**
     * The head is the command in flight; it stays at the head until its QueuedCommand marks itself
     * notified, and only then is the next one sent.
     */
    private Queue<QueuedCommand> commandQueue = new LinkedBlockingQueue<QueuedCommand>();
    /**
     * When false, valid incoming messages still refresh device timestamps but skip parsing, events
     * and the command queue.
     */
    private boolean mListenActive = true;

    public AbstractWifiConnectionManagerService() {
    }

    @Override
    public void onDestroy() {
        Bugfender.i(TAG,"Service stopped");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bugfender.i(TAG,"Service started");
        // START_STICKY asks Android to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Chiamato quando su viene ricevuto un messaggio da una device
     *
     * @param deviceAddress IP Address del devices
     * @param msg           bytes del messaggio
     */
    public void didReceivedMessage(final String deviceAddress, final byte[] msg) {
        Bugfender.d(TAG,"didReceivedMessage: for address " + deviceAddress + " value " + ByteArrayUtils.printBytesinHexStr(msg));
        if ("0.0.0.0".endsWith(deviceAddress))
            Log.w(TAG, "Discarding invalid address " + deviceAddress);
        else
            try {
                boolean isNew = false;
                // Validation runs before the map lookup, so a malformed datagram never adds a
                // device or refreshes its timestamp.
                validateMessage(msg);
                DeviceInfo deviceInfo = mDiscoveredDevices.get(deviceAddress);
                // First valid message from this address: the DeviceInfo gets the globally
                // configured port, not the datagram's source port, and isNew makes updateModel
                // broadcast DEVICE_DISCOVERED.
                if (deviceInfo == null) {
                    isNew = true;
                    final int port = WifiConfiguration.getInstance().port;
                    deviceInfo = createDeviceInfo(deviceAddress, port);
                    mDiscoveredDevices.put(deviceAddress, deviceInfo);
                }
                // The timestamp is refreshed even when listening is off, so the disconnection
                // check keeps the device. A device first seen while listening is off is stored
                // without a DEVICE_DISCOVERED broadcast, and its later messages are no longer new.
                deviceInfo.setTimestamp(new Date());
                if (!mListenActive) {
                    Bugfender.d(TAG,"listening is disabled, SKIPPING");
                } else {
                    updateModel(deviceAddress, msg, deviceInfo, isNew);
                }
            } catch (InvalidMessageException e) {
                // Parser errors thrown from updateModel also land here, and in that case the
                // device stays in the map.
                Log.e(TAG, "Discarding invalid message " + e.getMessage(), e);
            }
    }

    public DeviceInfo getDeviceInfo(String ipAddress) {
        return mDiscoveredDevices.get(ipAddress);
    }

    public Collection<DeviceInfo> getDiscoveredDevicesList() {
        // Returns the map's live values view, which reflects later additions and removals.
        return mDiscoveredDevices.values();
    }

    /**
     * Sends on a new thread for each call, so the caller does not wait on network I/O. Send
     * failures are only logged, and the timeout armed inside sendCommand still fires.
     */
    public void send(final ICommand command, final String addr, final int destPort) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                byte[] cmd = command.getCommand();
                try {
                    sendCommand(cmd, addr, destPort, command.getCommandTimeout());
                } catch (SendCommandException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        new Thread(r).start();
    }

    public void setSelectedDevice(String selectedDevice) {
        // Only clearing a selection broadcasts DEVICE_DISCONNECTED, with the old address;
        // switching directly to another device sends nothing.
        if (selectedDevice == null && this.selectedDevice != null)
            sendBroadCast(AbstractWifiConnectionManagerService.DEVICE_DISCONNECTED, this.selectedDevice);
        this.selectedDevice = selectedDevice;
    }

    public String getSelectedDevice() {
        return selectedDevice;
    }

    public DeviceInfo getSelectedDeviceInfo() {
        if (selectedDevice == null)
            return null;
        return mDiscoveredDevices.get(selectedDevice);
    }

    /**
     * Disconnect the current connected device.
     * Muli-threading management is up to the caller.
     */
    public void disconnect() {
        DeviceInfo di = null;
        if (getSelectedDevice() != null)
            di = getDeviceInfo(getSelectedDevice());
        selectedDevice = null;
        // The broadcast uses the address stored in the DeviceInfo, so if the selected device has
        // already left the map, the selection is cleared without any event.
        if (di != null && di.getAddress() != null)
            sendBroadCast(AbstractWifiConnectionManagerService.DEVICE_DISCONNECTED,
                    di.getAddress());

    }

    /**
     * Compared with the device-type byte of every incoming message; validateMessage rejects
     * messages from any other type.
     */
    protected abstract byte getDeviceType();

    /**
     * Called once per new address from didReceivedMessage. The disconnection check removes entries
     * by the returned DeviceInfo's getAddress(), so that value has to match deviceAddress for the
     * entry to be removed.
     */
    protected abstract DeviceInfo createDeviceInfo(String deviceAddress, int port);

    /**
     * Invia un messaggio UDP al device e avvia il timeout del comando.
     *
     * @param msg            messaggio da inviare al socket
     * @param dstAddress     indirizzo del device
     * @param dstPort        porta del device
     * @param commandTimeout timeout del comando in millisecondi
     * @throws SendCommandException eccezione per l'invio del messaggio
     */
    protected void sendCommand(byte[] msg, String dstAddress, int dstPort, long commandTimeout)
            throws SendCommandException {
        // The timeout is armed before the socket is opened, so even when sending throws, the
        // timeout later replays an empty reply to the head command. notifyResponse cancels the
        // timeout when a reply arrives.
        mCommandTimeoutHandler.postDelayed(mCommandTimeoutRunnable, commandTimeout);

        DatagramSocket dgramSocket = null;
        try {
            // A fresh socket is opened for each command and closed in finally, so no socket
            // outlives one send.
            dgramSocket = new DatagramSocket();
            final InetAddress serverAddr = InetAddress.getByName(dstAddress);
            DatagramPacket dgramPacket = new DatagramPacket(msg, msg.length, serverAddr, dstPort);
            dgramSocket.send(dgramPacket);
            Bugfender.d(TAG,"wrote " + msg.length + " bytes to " + dstAddress);
            Bugfender.d(TAG,"wrote " + ByteArrayUtils.printBytesinHexStr(msg));
        } catch (SocketException e) {
            throw new SendCommandException("Unable to open Socket - " + e.getMessage(), e);
        } catch (UnknownHostException e) {
            throw new SendCommandException("Unknow host " + dstAddress + " - " + e.getMessage(), e);
        } catch (IOException e) {
            throw new SendCommandException("Unable to write command to " + dstAddress + " - " + e.getMessage(),
                    e);
        } finally {
            if (dgramSocket != null)
                dgramSocket.close();
        }
    }

    protected void validateMessage(byte[] response) throws InvalidMessageException {
        // Length is checked first, so the fixed-position reads below stay within the array.
        validateMessageLenght(response);
        // Frames must start with byte 2 and end with byte 3; the checksum over the whole length
        // and then the device-type byte are checked after that, in this order.
        if (response[0] != 2)
            throw new InvalidMessageException("Invalid message start byte "
                    + ByteUtils.hexToString(response[0]));
        if (response[response.length - 1] != 3)
            throw new InvalidMessageException("Invalid message end byte "
                    + ByteUtils.hexToString(response[response.length - 1]));
        ByteArrayUtils.validateChecksumOrThrow(response, response.length);
        if (response[WifiProtocolConstants.POS_DEVICE_TYPE] != getDeviceType())
            throw new InvalidMessageException("Invalid supported device: " + "expected=[" + ByteUtils.hexToString(getDeviceType()) + "]"
                    + " but founded=[" + ByteUtils.hexToString(response[WifiProtocolConstants.POS_DEVICE_TYPE]) + "]");
    }

    protected void updateModel(final String ipAddress, byte[] response, DeviceInfo deviceInfo, boolean isNew)
            throws InvalidMessageException {
        Bugfender.d(TAG,"updateModel: Updating internal model for address " + ipAddress +
                " and response " + ByteArrayUtils.printBytesinHexStr(response));
        if (mMessageResponseFactory == null) {
            Log.e(TAG, "updateModel: Invalid NULL MessageResponseFactory!!!");
            return;
        }
        // The factory picks a parser from the raw bytes, and parse fills the shared DeviceInfo in
        // place, so the events sent below already see the updated values.
        IResponse parser = mMessageResponseFactory.getResponseParser(response);
        parser.parse(response, deviceInfo);
        if (isNew) {
            Bugfender.d(TAG,"updateModel: Updated device " + deviceInfo);
            sendBroadCast(AbstractWifiConnectionManagerService.DEVICE_DISCOVERED, ipAddress);
        }
        if (parser.updateModel()) sendBroadCast(AbstractWifiConnectionManagerService.UPDATE_MODEL, ipAddress);
        if (parser.updateHistory()) sendBroadCast(AbstractWifiConnectionManagerService.UPDATE_HISTORY, ipAddress);

        // Discovery messages only refresh the model. Any other message is treated as a reply to
        // the command at the head of the queue, and it is passed on with the stored device port.
        if (!parser.isDiscovery()) {
            Bugfender.d(TAG,"updateModel: Not a discovery message: notifying to queue");
            notifyResponse(response, ipAddress, deviceInfo.getPort());
        }
    }

    /**
     * Invia in broadcast una notifica WIFI_CONNECTION_MANAGER.
     *
     * @param msg       tipo dell'evento
     * @param ipAddress indirizzo del device
     */
    protected void sendBroadCast(String msg, String ipAddress) {
        Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
        intent.putExtra("msg", msg);
        intent.putExtra("address", ipAddress);
        sendBroadcast(intent);
    }

    /**
     * Same as the two-argument form, plus an "error" extra.
     */
    protected void sendBroadCast(String msg, String ipAddress, String error) {
        Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
        intent.putExtra("msg", msg);
        intent.putExtra("address", ipAddress);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * Carries the command's action string and the raw reply bytes; used for the success and
     * failure outcomes.
     */
    protected void sendBroadCastCommandResponse(String msg, String ipAddress, String action, byte[] response) {
        Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
        intent.putExtra("msg", msg);
        intent.putExtra("address", ipAddress);
        intent.putExtra("action", action);
        intent.putExtra("response", response);
        sendBroadcast(intent);
    }

    /**
     * Progress variant that also reports the step index and the total step count given by the
     * command.
     */
    protected void sendBroadCastCommandResponse(String msg, String ipAddress, String action, byte[] response, int currCommandIndex, int numOfCommandsToExecute) {
        Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
        intent.putExtra("msg", msg);
        intent.putExtra("address", ipAddress);
        intent.putExtra("action", action);
        intent.putExtra("response", response);
        intent.putExtra("currCommandIndex", currCommandIndex);
        intent.putExtra("numOfCommandsToExecute", numOfCommandsToExecute);
        sendBroadcast(intent);
    }

    protected void validateMessageLenght(byte[] response) throws InvalidMessageException {
        // The shortest frame accepted is one with no payload; anything shorter is rejected before
        // any field is read.
        if (response.length < WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD)
            throw new InvalidMessageException("Invalid message lenght: " + "expected>"
                    + WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + " but founded=["
                    + response.length + "]");

        // The command-id byte decides whether the frame has a payload. With a payload, the total
        // length must equal MIN_SIZE_FOR_MSG_WITH_PAYLOAD plus the declared data length; for
        // example, a declared length of 4 requires exactly MIN_SIZE_FOR_MSG_WITH_PAYLOAD + 4
        // bytes.
        if (ByteArrayUtils.responseWithPayload(response, WifiProtocolConstants.POS_COMMAND_ID)) {

            int msgDataLenght = getMessageDataLenght(response);
            if (response.length != (WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + msgDataLenght))
                throw new InvalidMessageException("Invalid message lenght: " + "expected=["
                        + (msgDataLenght + WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD) + "]"
                        + " but founded=[" + response.length + "]");
        } else if (response.length != WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD)
            throw new InvalidMessageException("Invalid message lenght: " + "expected="
                    + "[" + WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + "]"
                    + " but founded=[" + response.length + "]");
    }

    /**
     * Builds the declared payload length by passing the byte after POS_DATA_SIZE, then the byte at
     * POS_DATA_SIZE, to ByteUtils.getIntValue. The array has to reach index POS_DATA_SIZE + 1.
     */
    public static int getMessageDataLenght(byte[] response) {
        return ByteUtils.getIntValue(response[WifiProtocolConstants.POS_DATA_SIZE + 1],
                response[WifiProtocolConstants.POS_DATA_SIZE]);
    }

    //*********************** DISCONNECTED DEVICES MANAGEMENT
    // Inizia la ricerca e la verifica della sconessione dei devicess
    public void startCheckDisconnectedDevices() {
        // The first check runs one interval after this call, and each run then reposts itself.
        // Calling this again while checks are running adds a second chain of checks.
        mCheckDisconnectedDevicesHandler.postDelayed(mCheckDisconnectedDevicesRunnable,
                mCheckDisconnectedDevicesInterval);
    }

    // Interrompe la verifica periodica
    public void stopCheckDisconnectedDevices() {
        // Removes every pending post of the check runnable, which ends all chains.
        mCheckDisconnectedDevicesHandler.removeCallbacks(mCheckDisconnectedDevicesRunnable);
    }

    // New handler to Start/Stop the periodic task
    Handler mCheckDisconnectedDevicesHandler = new Handler();

    // controllo periodico: i device che non inviano messaggi oltre il timeout vengono dichiarati disconnessi
    Runnable mCheckDisconnectedDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            Bugfender.d(TAG,"Checking disconnected devices");
            long currentTime = new Date().getTime();
            Collection<DeviceInfo> devices = mDiscoveredDevices.values();
            // Entries are removed during iteration; the ConcurrentHashMap values view allows this
            // without throwing.
            for (DeviceInfo deviceInfo : devices) {
                // Example: with the 15000 ms limit, a device last heard 15001 ms before this run
                // is removed, while one heard exactly 15000 ms before stays until the next run.
                if ((currentTime - deviceInfo.getTimestamp().getTime()) > mCheckDisconnectedDevicesTimeout) {
                    String deviceAddress = deviceInfo.getAddress();
                    mDiscoveredDevices.remove(deviceAddress);
                    // The selection is cleared here without setSelectedDevice, so only the one
                    // broadcast below is sent for this device.
                    if (selectedDevice != null && selectedDevice.equalsIgnoreCase(deviceAddress)) {
                        selectedDevice = null;
                    }
                    sendBroadCast(AbstractWifiConnectionManagerService.DEVICE_DISCONNECTED, deviceAddress);
                    Bugfender.i(TAG,"device " + deviceAddress
                            + " no more available: DISCONNECTED");
                }
            }

            // Reposting at the end keeps the check periodic until stopCheckDisconnectedDevices
            // removes it.
            mCheckDisconnectedDevicesHandler.postDelayed(mCheckDisconnectedDevicesRunnable, mCheckDisconnectedDevicesInterval);
        }
    };


    /**
     * Returned by onBind; getService gives in-process clients direct access to this service
     * instance.
     */
    public class WifiConnectionManagerBinder extends Binder {
        public AbstractWifiConnectionManagerService getService() {
            return AbstractWifiConnectionManagerService.this;
        }
    }

    public void resetDiscoveredDeviceList() {
        // Does not clear the selection or broadcast anything. While listening is active, each
        // device reappears as new, with DEVICE_DISCOVERED, on its next valid message.
        mDiscoveredDevices.clear();
    }

    public void enqueue(BaseCommand command, String address, int port) {
        // Emptiness is read before adding. Only a command entering an empty queue is sent at once;
        // any other waits until executeNextCommand reaches it.
        boolean wasEmpty = commandQueue.isEmpty();

        QueuedCommand qc = new QueuedCommand(command, address, port);
        commandQueue.add(qc);

        if (wasEmpty) {
            Log.v(TAG, "enqueueCommand -> Empty queue command -> executing asap");
            send(qc, qc.getAddress(), qc.getPort());
        }

        Log.v(TAG, "enqueueCommand(post) -> Queue lenght: " + commandQueue.size());
    }

    /**
     * Runs after each reply is handled. A finished (notified) head is dropped and the next command
     * is sent; an unfinished head stays, either to be resent or to wait for more replies.
     */
    private void executeNextCommand() {
        Log.v(TAG, "executeNextCommand -> Queue lenght: " + commandQueue.size());
        if (commandQueue.isEmpty()) {
            Log.v(TAG, "executeNextCommand -> No other commands to execute");
            return;
        }
        Log.v(TAG, "executeNextCommand -> Is command completed? " + commandQueue.element().isNotified());
        if (commandQueue.element().isNotified()) {
            commandQueue.remove();
            if (!commandQueue.isEmpty()) {
                QueuedCommand next = commandQueue.element();
                send(next, next.getAddress(), next.getPort());
                // The recursive call only logs, because the newly sent head was built by enqueue
                // and is not notified yet.
                executeNextCommand();
            }
        } else
            Log.v(TAG, "Response not complete: do not remove command from queue");
        Log.v(TAG, "executeNextCommand(post) -> Queue lenght: " + commandQueue.size());
    }

    /**
     * Notifica la risposta al comando in testa alla coda, invia in broadcast l'esito
     * e passa al comando successivo.
     *
     * @param packet  risposta ricevuta
     * @param address indirizzo del device
     * @param port    porta del device
     */
    public void notifyResponse(byte[] packet, String address, int port) {
        Bugfender.d(TAG,"Notifying response with response: " + ByteArrayUtils.printBytesinHexStr(packet));
        // Any reply, including the empty one from the timeout runnable, cancels the pending
        // timeout before the head command sees it.
        mCommandTimeoutHandler.removeCallbacks(mCommandTimeoutRunnable);
        if (!commandQueue.isEmpty()) {
            // QueuedCommand turns the first two consecutive failures into CONTINUE, so the command
            // is resent; only the third failure comes back as FAILED.
            CommandExecutionStatus status = commandQueue.element().notifyResponse(packet, address, port);
            if (status == CommandExecutionStatus.CONTINUE) {
                Log.v(TAG, "enqueueCommand -> Empty queue command -> executing asap");
                if(commandQueue.element().notifyProgress())
                    sendBroadCastCommandResponse(COMMAND_PROGRESS, address, commandQueue.element().getCommandAction(), packet,commandQueue.element().getCurrCommandIndex(),commandQueue.element().getNumOfCommandsToExecute());
                try {
                    // Waits 100 ms before resending the head command for its next step or retry.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                if (commandQueue != null && commandQueue.size() > 0)
                    send(commandQueue.element(), commandQueue.element().getAddress(),
                            commandQueue.element().getPort());
            } else if (status == CommandExecutionStatus.FAILED) {
                sendBroadCastCommandResponse(COMMAND_FAILED, address, commandQueue.element().getCommandFailed(), packet);
            } else if (status == CommandExecutionStatus.SUCCESS)
                sendBroadCastCommandResponse(COMMAND_SUCCESSIFUL, address, commandQueue.element().getCommandSuccess(), packet);

            // After SUCCESS or a final FAILED the head is notified, so it is removed here and the
            // next command is sent; after CONTINUE the head stays.
            executeNextCommand();
        }
    }

    /**
     * Built with the no-argument constructor, so timeouts run on the looper of the thread that
     * creates the service, even though send's worker threads post them.
     */
    Handler mCommandTimeoutHandler = new Handler();

    /**
     * One shared runnable: arming it again for a new send does not cancel an earlier post, and
     * notifyResponse removes all pending posts at once.
     */
    Runnable mCommandTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (commandQueue != null && commandQueue.size() > 0 && commandQueue.element() != null)
                Log.w(TAG, "Command execution timeout EVENT after " + commandQueue.element().getCommandTimeout());
            else
                Log.w(TAG, "Command execution timeout EVENT but no command in queue");

            // Send an empty response to notify the timeout to the current command.
            DeviceInfo currentDevice = getSelectedDeviceInfo();
            // The timeout is delivered as an empty packet from the selected device, or with no
            // device selected, from the head command's own address.
            if (currentDevice != null)
                notifyResponse(new byte[]{}, currentDevice.getAddress(), currentDevice.getPort());
            else if (commandQueue.peek() != null)
                notifyResponse(new byte[]{}, commandQueue.peek().getAddress(), commandQueue.peek().getPort());
        }
    };

    public boolean isListenActive() {
        return mListenActive;
    }

    public void setListenActive(boolean active) {
        // Only gates processing in didReceivedMessage; the command queue and the timeouts keep
        // running.
        mListenActive = active;
    }
}
