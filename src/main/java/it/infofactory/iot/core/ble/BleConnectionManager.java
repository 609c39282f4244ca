/*
 * Manages one BLE device connection through RxAndroidBle, from connecting and discovering services
 * to notifications, reads, writes and a queue of timed commands. connect(address) looks up the
 * device, watches its connection state and subscribes a pipeline that discovers services,
 * registers each characteristic in the device model and enables notifications for those the GATT
 * configuration allows. Incoming values go to the DeviceInfo model under a lock, and listener
 * callbacks are posted to the activity's UI thread. All operations share one connection observable
 * that ends when disconnectTriggerSubject emits. Queued commands get a Handler timeout, and each
 * response, or an empty one on timeout, goes through notifyResponse, which reports progress,
 * failure or success and advances the queue.
 */
package it.infofactory.iot.core.ble;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.ByteUtils;
import it.infofactory.iot.core.CommandExecutionStatus;
import it.infofactory.iot.core.InvalidMessageException;
import it.infofactory.italyinnova.meter.MeterApplication;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class BleConnectionManager {

    public static final long RETRY_WAIT_TIME = 200L;
    private static final String TAG = "if.BLE.manager";
    public static final long TIMEOUT = 2000L;
    /**
     * Compile-time true, so every log guarded by this flag is always written.
     */
    private static final boolean VERBOSE_LOG = true;
    /**
     * Current Connection.
     */
    private Observable<RxBleConnection> connectionObservable;
    /**
     * Set by connect(address) and cleared only by disconnect(false); many callbacks dereference
     * it, so they assume a connection attempt is in progress.
     */
    private RxBleDevice bleDevice;
    /**
     * Used to trigger a disconnection.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();

    /**
     * Listener for UI notifications.
     */
    UIMessageInterface appNotifications;
    /**
     * Model will hold data
     */
    DeviceInfo mDeviceInfo;
    final Map<UUID, byte[]> genericModel = new HashMap<>();

    /**
     * The head element is the command in flight: frame bytes, timeouts and responses always apply
     * to commandQueue.element(), and later entries wait until executeNextCommand removes the head.
     */
    private Queue<QueuedCommand> commandQueue = new LinkedBlockingQueue<>();
    private int frameMaxLenght = 20;
    /**
     * Serializes both onNotificationReceived overloads so model updates and frame assembly for the
     * head command don't interleave.
     */
    private final Object lock = new Object();
    /**
     * retryCount counts the reconnection attempts left; it is reset to maxRetries before each
     * fresh connection and set to 0 once a characteristic arrives.
     */
    private int maxRetries = 5;
    private int retryCount = maxRetries;
    private Activity activity;
    /**
     * Kept so a later connect(address) or disconnect(false) can unsubscribe the previous device's
     * state listener before it fires stale callbacks.
     */
    private Subscription mConnectionStateSubscription = null;
    /**
     * Maps a service UUID string to a map from characteristic UUID string to the characteristic;
     * filled by registerCharacteristic and read by getCharacteristic.
     */
    private HashMap<String, HashMap<String, BluetoothGattCharacteristic>> mRegisteredCharacteristics = new HashMap<>();
    private IGattConfiguration mGattConfiguration;
    /**
     * When present, didConnected is not sent on the CONNECTED state but only after this monitor
     * reports discovery complete in notificationHasBeenSetUp.
     */
    private IServicesDiscoveryMonitor mServicesDiscoveryMonitor = null;


    public BleConnectionManager(Activity activity, UIMessageInterface appNotifications, int maxRetry,
                                IGattConfiguration gattConfig) {
        // Both counters start at maxRetry, so each connection may fail and be retried that many
        // times before giving up. gattConfig must not be null, because its monitor is read here.
        maxRetries = maxRetry;
        retryCount = maxRetries;
        this.appNotifications = appNotifications;
        this.activity = activity;
        this.mGattConfiguration = gattConfig;
        this.mServicesDiscoveryMonitor = gattConfig.getServiceDiscoveryMonitor();
    }

    /**
     * Connect to the device.
     *
     * @param address The device's BT address.
     */
    public void connect(String address) {
        // Resolves the device, stores a MeterDeviceInfo as the model, builds the shared connection
        // observable, replaces the state listener and then subscribes the discovery pipeline with
        // a full retry budget.
        Bugfender.i(TAG, "connect to " + address);
        bleDevice = MeterApplication.getRxBleClient(activity).getBleDevice(address);
        // Despite its name, setBleDevice stores the DeviceInfo model that discovery and
        // notifications update.
        setBleDevice(new MeterDeviceInfo(bleDevice));
        connectionObservable = prepareConnectionObservable();

        // Drops the listener for any earlier device so a second connect doesn't leave two state
        // streams sending didConnected or didDisconnected.
        if (mConnectionStateSubscription != null) {
            mConnectionStateSubscription.unsubscribe();
            mConnectionStateSubscription = null;
        }
        connectionObservable = prepareConnectionObservable();
        // The state stream is separate from the connection pipeline, so CONNECTED and DISCONNECTED
        // reach the listener even while discovery is still running.
        mConnectionStateSubscription = bleDevice.observeConnectionStateChanges()
                .subscribe(connectionState -> {
                    Bugfender.i(TAG, "Connection status changed to " + connectionState);
                    switch (connectionState) {
                        case CONNECTED:
                            if (appNotifications != null) {
                                // Without a discovery monitor, didConnected fires as soon as the
                                // link is up; with one, it is deferred until all notifications are
                                // set up.
                                if (mServicesDiscoveryMonitor == null) {
                                    appNotifications.didConnected(address);
                                }
                                appNotifications.connectionEstablished(bleDevice);
                            }
                            break;
                        case DISCONNECTED:
                            if (appNotifications != null) {
                                appNotifications.didDisconnected(address);
                            }
                            break;
                        default:
                            break;
                    }
                }, error -> {

                });
        retryCount = maxRetries;
        // The private overload subscribes the discovery pipeline on the observable built above.
        connect();
    }

    /**
     * Tells the listener, disconnects while keeping the device, model and state listener, then
     * reconnects on the main looper 4000 ms later. Since takeUntil reacts only to emissions after
     * a subscription, the same connectionObservable can be subscribed again after the trigger
     * fired.
     */
    public void reloadBleServices() {
        appNotifications.didUpdated(bleDevice.getMacAddress());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect(true);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCount = maxRetries;
                connect();
            }
        }, 4000);
    }

    /**
     * Discovery pipeline: connection → discoverServices → one item per service → one item per
     * characteristic, delivered on the main thread. Each characteristic is registered, passed to
     * the model and gets its notification set up. Errors go to onConnectionFailure, which may call
     * this method again, and completion goes to onConnectionFinished.
     */
    private void connect() {
        Bugfender.i(TAG, "connect ");
        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.discoverServices())
                .flatMap(services -> {
                    Bugfender.d(TAG, "services " + services.getBluetoothGattServices().size());
                    // The monitor gets the full service list before any per-service handling or
                    // notification setup, so its completion check in notificationHasBeenSetUp has
                    // the whole set.
                    if (mServicesDiscoveryMonitor != null) {
                        mServicesDiscoveryMonitor.addServices(services.getBluetoothGattServices());
                    }
                    return Observable.from(services.getBluetoothGattServices());
                })
                .flatMap(service -> {
                    Bugfender.d(TAG, "service " + service.getUuid().toString());
                    if (mDeviceInfo != null) {
                        mDeviceInfo.serviceDiscovered(service);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appNotifications.didUpdated(mDeviceInfo.getAddress());
                            }
                        });
                    } else {
                        Log.e(TAG, "Device NULL");
                    }
                    return Observable.from(service.getCharacteristics());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> onConnectionStart())
                .subscribe(
                        characteristic -> {
                            Bugfender.i(TAG, "characteristic " + characteristic.getUuid().toString());
                            if (VERBOSE_LOG) Bugfender.i(TAG, "connect: Connection established!");
                            if (mDeviceInfo != null) {
                                // Registering before setupIndication lets getCharacteristic find
                                // this characteristic as soon as its notification values start
                                // arriving.
                                registerCharacteristic(characteristic);
                                mDeviceInfo.characteristicDiscovered(characteristic);
                                appNotifications.didUpdated(mDeviceInfo.getAddress());
                            } else {
                                Log.e(TAG, "Device NULL");
                            }
                            // After the first characteristic the retry budget is spent, so a later
                            // error in this pipeline, such as the link dropping, goes to the
                            // give-up branch instead of reconnecting.
                            retryCount = 0;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupIndication(characteristic);
                                }
                            });
                        },
                        this::onConnectionFailure,
                        this::onConnectionFinished
                );
    }

    /**
     * Emitting on the trigger ends every chain built on connectionObservable through takeUntil,
     * which closes the shared connection. With keepDevice true, the device, model and state
     * listener stay for a later reconnect; with false, they are cleared and the listener gets the
     * old address, which is null if no device was set.
     */
    public void disconnect(boolean keepDevice) {
        Bugfender.i(TAG, "disconnect");
        if (disconnectTriggerSubject != null) {
            disconnectTriggerSubject.onNext(null);
        }
        if (!keepDevice) {
            String address = (bleDevice != null) ? bleDevice.getMacAddress() : null;
            bleDevice = null;
            mDeviceInfo = null;
            if (appNotifications != null) {
                appNotifications.didDisconnected(address);
            }
            if (mConnectionStateSubscription != null) {
                mConnectionStateSubscription.unsubscribe();
                mConnectionStateSubscription = null;
            }
        }
    }

    /**
     * Disconnect using shared BluetoothConnection observable.
     */
    public void disconnect() {
        disconnect(false);
    }

    /**
     * Is the device connected.
     */
    public boolean isConnected() {
        // After disconnect(false) bleDevice is null, which reads as not connected rather than
        // throwing.
        if (bleDevice == null) {
            return false;
        }
        return (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) ? true : false;
    }

    /**
     * Connection failed: retry until maxRetries is reached, then give up
     */
    public void onConnectionFailure(Throwable throwable) {
        // Example with maxRetries 5: retryCount starts at 5, and each failure decrements it and
        // resubscribes on the UI thread, so the sixth failure finds 0, reports to the listener and
        // disconnects. The give-up branch reads bleDevice's address, so it relies on bleDevice
        // still being set.
        if (VERBOSE_LOG) Log.w(TAG, "onConnectionFailure: " + throwable.getMessage(), throwable);
        if (retryCount > 0) {
            retryCount--;
            if (VERBOSE_LOG)
                Bugfender.d(TAG, "onConnectionFailure: Number of retry left [" + retryCount + "/" + maxRetries + "]");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
        } else {
            Log.e(TAG, "onConnectionFailure: MAX_RETRY count reached!");
            if (appNotifications != null) {
                appNotifications.onConnectionFailure(bleDevice.getMacAddress(), throwable);
            }
            disconnect();
        }
    }

    /**
     * Connection state is finished.
     */
    public void onConnectionFinished() {
        // Runs when the characteristic stream completes; queued commands are dropped because no
        // further responses for them are expected on this pipeline.
        if (VERBOSE_LOG) {
            Bugfender.i(TAG, "onConnectionFinished: FORSE QUESTO VIENE CHIAMATO QUANDO LA CONNESSIONE è CHIUSA!!!");
            Bugfender.i(TAG, "onConnectionFinished: clearing commands queue.");
        }
        clearCommandsWaiting();
    }

    /**
     * Connection started
     */
    public void onConnectionStart() {
        // Called on subscription to the discovery pipeline; it only logs whether a listener and a
        // live activity are present.
        if (appNotifications != null && !activity.isDestroyed()) {
            if (VERBOSE_LOG)
                Bugfender.i(TAG, "onConnectionStart: connection established!");
        } else {
            if (VERBOSE_LOG)
                Bugfender.i(TAG, "onConnectionStart: NULL appNotifications or destroyed activity!");
        }
    }

    /**
     * Only acts while connected and when the configuration enables notifications for this UUID.
     * doOnNext fires once notifications are enabled on the device, which lets the discovery
     * monitor count it; the inner observable is then flattened so each value is tagged with its
     * service and characteristic UUIDs.
     */
    public void setupIndication(BluetoothGattCharacteristic characteristic) {
        UUID characteristicId = characteristic.getUuid();
        Bugfender.i(TAG, "setupIndication for UUID=" + characteristic.getUuid().toString() + " in service UUID " + characteristic.getService().getUuid().toString());
        if (isConnected()) {
            if (mGattConfiguration.notificationEnabled(characteristicId)) {
                if (VERBOSE_LOG)
                    Bugfender.d(TAG, "setting notification for [" + mGattConfiguration.getCharacteristicName(characteristicId) + "] in service [" + characteristic.getService().getUuid().toString() + "]");
                connectionObservable
                        .flatMap(rxBleConnection -> rxBleConnection.setupNotification(characteristic))
                        .doOnNext(notificationObservable -> activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notificationHasBeenSetUp(characteristic);
                            }
                        }))
                        .flatMap(notificationObservable -> notificationObservable)
                        .map(value -> new CharacteristicValuePair(characteristic.getService().getUuid(), characteristicId, value))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onNotificationReceived, this::onNotificationSetupFailure);
            } else {
                if (VERBOSE_LOG)
                    Bugfender.d(TAG, "Skipped setup Notification for [" + mGattConfiguration.getCharacteristicName(characteristicId) + "]");
            }
        }
    }

    /**
     * Carries the service UUID with the characteristic UUID and value so the model knows which
     * service a notified value came from.
     */
    private class CharacteristicValuePair {
        public UUID service = null;
        public UUID characteristic = null;
        public byte[] value = null;

        public CharacteristicValuePair(UUID service, UUID characteristic, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * The model receives each value together with this manager. If disconnect(false) has already
     * cleared the model, the value is logged and ignored rather than dereferencing null.
     */
    public void onNotificationReceived(CharacteristicValuePair pair) {
        if (VERBOSE_LOG)
            Log.v(TAG, "onNotificationReceived service uuid=[" + pair.service.toString() + "] uuid=[" + mGattConfiguration.getCharacteristicName(pair.characteristic) + "] value: [" + ByteArrayUtils.printBytesinHexStr(pair.value) + "]");
        synchronized (lock) {
            if (mDeviceInfo != null) {
                mDeviceInfo.onNotificationReceived(pair.service, pair.characteristic, pair.value, this);
                if (appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appNotifications.didUpdated(mDeviceInfo.getAddress());
                        }
                    });
                }
            } else {
                Log.w(TAG, "onNotificationReceived NULL deviceInfo. IGNORING notification");
            }
        }
    }

    /**
     * Frame assembly for the head queued command: bytes are appended only when a command is
     * waiting, and once the frame is complete it is validated and passed to notifyResponse. An
     * invalid frame is logged and discarded, leaving the command at the head until its timeout
     * sends an empty response.
     */
    @Deprecated
    public void onNotificationReceived(byte[] bytes) {
        Bugfender.i(TAG, "onNotificationReceived");
        synchronized (lock) {

            if (VERBOSE_LOG)
                Log.v(TAG, "Notification received for uuid ?? value: " + ByteArrayUtils.printBytesinHexStr(bytes));
            if (commandQueue.peek() != null) {
                addNotification(bytes);
                if (isFrameCompleted()) {
                    Bugfender.d(TAG, "didReceivedMessage: for address " + bleDevice.getMacAddress() + " value " + ByteArrayUtils.printBytesinHexStr(bytes));
                    byte[] response = null;
                    try {
                        response = commandQueue.element().getResponse();
                        validateMessage(response);
                        notifyResponse(response);
                    } catch (InvalidMessageException e) {
                        Log.e(TAG, "Discarding invalid message " + e.getMessage(), e);
                    }
                } else {
                    Bugfender.d(TAG, "onNotificationReceived: incomplete response " + ByteArrayUtils.printBytesinHexStr(commandQueue.element().getResponse()));
                }
            } else {
                Bugfender.d(TAG, "onNotificationReceived: incomplete response ");
            }
        }
    }

    /**
     * Notification setup failed.
     */
    public void onNotificationSetupFailure(Throwable throwable) {
        Log.e(TAG, "onNotificationSetupFailure: " + throwable.getMessage(), throwable);
    }

    /**
     * Each notification enabled is reported to the monitor, and once it reports discovery complete
     * the listener gets connectionEstablished and then didConnected on the UI thread, which is the
     * deferred half of the CONNECTED handling.
     */
    public void notificationHasBeenSetUp(BluetoothGattCharacteristic characteristic) {
        Bugfender.i(TAG, "notificationHasBeenSetUp: for characteristic ");
        if (mServicesDiscoveryMonitor != null) {
            mServicesDiscoveryMonitor.notificationHasBeenSetUp(characteristic);
            if (mServicesDiscoveryMonitor.isServiceDiscoveryComplete() && appNotifications != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appNotifications.connectionEstablished(bleDevice);
                        appNotifications.didConnected(bleDevice.getMacAddress());
                    }
                });
            }
        }
    }

    /**
     * The value read is only logged by onReadSuccess. When not connected, the listener gets
     * onConnectionFailure with a null throwable and an address that is null if no device is set.
     */
    public void readCharacteristic(final UUID id) {
        Bugfender.d(TAG, "reading characterisctic " + id);
        if (isConnected()) {
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.readCharacteristic(id))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bytes -> onReadSuccess(id, bytes), this::onReadFailure);
        } else {
            Log.e(TAG, "Error in read characteristic " + id + ": device not connected");
            if (appNotifications != null) {
                appNotifications.onConnectionFailure(bleDevice != null ? bleDevice.getMacAddress() : null, null);
            }
        }
    }

    /**
     * onRead successful.
     */
    public void onReadSuccess(UUID id, byte[] value) {
        Bugfender.i(TAG, "onReadSuccess: read " + ByteArrayUtils.printBytesinHexStr(value) + " from " + id);
    }

    /**
     * Read errors are only logged; the listener isn't told.
     */
    public void onReadFailure(Throwable throwable) {
        Log.e(TAG, "onReadFailure: read error: " + throwable.getMessage(), throwable);
    }

    /**
     * Same pattern as readCharacteristic: a one-shot write on the shared connection whose result
     * is only logged, and a connection-failure callback with a null throwable when not connected.
     */
    public void writeCharacteristic(final UUID id, byte[] value) {
        Bugfender.i(TAG, "writeCharacteristic: writing " + ByteArrayUtils.printBytesinHexStr(value));
        if (isConnected()) {
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(id, value))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onWriteSuccess(response), this::onWriteFailure);
        } else {
            Log.e(TAG, "Error in write " + ByteArrayUtils.printBytesinHexStr(value) + ": device not connected");
            if (appNotifications != null) {
                appNotifications.onConnectionFailure(bleDevice != null ? bleDevice.getMacAddress() : null, null);
            }
        }
    }

    /**
     * onWrite successful.
     */
    public void onWriteSuccess(byte[] value) {
        Bugfender.i(TAG, "onWriteSuccess: wrote " + ByteArrayUtils.printBytesinHexStr(value));
    }

    public void onWriteFailure(Throwable throwable) {
        Log.e(TAG, "onWriteFailure: write error: " + throwable.getMessage(), throwable);
    }

    /**
     * The command gets the shared connection observable, listener and model, and builds and
     * subscribes its own chain; this manager doesn't track its result.
     */
    public void execute(final IRxBLECommand command) {
        Bugfender.i(TAG, "execute command " + command);
        if (isConnected()) {
            command.execute(connectionObservable, appNotifications, mDeviceInfo);
        } else {
            Log.e(TAG, "cannot execute command: device not connected");
            if (appNotifications != null) {
                appNotifications.onConnectionFailure(bleDevice != null ? bleDevice.getMacAddress() : null, null);
            }
        }
    }

    /**
     * Enqueues a command and starts its timeout if the queue was empty
     */
    public void enqueue(final ICommand command) {
        // Checked before adding, so only a command entering an empty queue gets its timeout
        // scheduled now; later commands are started by executeNextCommand when the head is
        // removed.
        boolean isQueueEmpty = commandQueue.isEmpty();
        QueuedCommand cmd = new QueuedCommand(command, "", 0);
        commandQueue.add(cmd);
        if (isQueueEmpty) {
            if (VERBOSE_LOG) Log.v(TAG, "enqueueCommand -> Empty queue command -> executing asap");
            // sendCommand only schedules the timeout runnable; no bytes are written by this class
            // here.
            sendCommand(command);
        }
        if (VERBOSE_LOG) Log.v(TAG, "enqueueCommand(post) -> Queue lenght: " + commandQueue.size());
    }

    public RxBleDevice getDevice() {
        return bleDevice;
    }

    /**
     * Reads the data-size byte at POS_DATA_SIZE; an array shorter than that index throws
     * ArrayIndexOutOfBoundsException, so validateMessageLenght checks the minimum length first.
     */
    public static int getMessageDataLenght(byte[] value) {
        return ByteUtils.getIntValue(value[BLEProtocolConstants.POS_DATA_SIZE]);
    }

    public void setBleDevice(DeviceInfo device) {
        this.mDeviceInfo = device;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void startUpgrade() {
        Bugfender.i(TAG, "starting upgrade");
    }

    public void onUpgradeTimeout(boolean retry) {
        Bugfender.i(TAG, "Can retry upgrade command? " + retry);
    }

    public void executeNextUpgradeCommand() {

    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristic) {

        // Lookup uses the same string keys as registerCharacteristic and returns null when either
        // the service or the characteristic hasn't been registered.
        String serviceKey = serviceUUID.toString();
        String cKey = characteristic.toString();

        HashMap<String, BluetoothGattCharacteristic> cMap = mRegisteredCharacteristics.get(serviceKey);
        if (cMap == null) {
            return null;
        }
        return cMap.get(cKey);
    }

    /**
     * Handler , Timer used to handle timeout for command execution
     */
    Handler mCommandTimeoutHandler = new Handler();

    /**
     * On timeout an empty array is sent as the response, so the head command decides its status
     * from an empty response and the queue can advance. With an empty queue it logs and
     * notifyResponse skips its body.
     */
    Runnable mCommandTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (commandQueue != null && commandQueue.size() > 0 && commandQueue.element() != null) {
                Log.w(TAG, "Command execution timeout EVENT after " + commandQueue.element().getCommandTimeout());
            } else {
                Log.w(TAG, "Command execution timeout EVENT but no command in queue");
            }
            // Timeout: notify an empty response so the current command is handled
            notifyResponse(new byte[0]);
        }
    };

    /**
     * Prepares a shared connection observable that ends when a disconnection is triggered.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        // autoConnect false asks for a direct connection. takeUntil ends the chain on the
        // disconnect trigger, and ConnectionSharingAdapter lets the discovery pipeline,
        // notifications, reads, writes and commands all subscribe to one underlying connection
        // instead of each opening its own.
        return bleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Accepts every type; subclasses can override this protected hook.
     */
    protected boolean isValidDeviceType(byte type) {
        return true;
    }

    /**
     * Appends to the head command's buffer; with an empty queue the bytes are only logged and
     * dropped.
     */
    private void addNotification(byte[] bytes) {
        if (commandQueue.isEmpty()) {
            Log.w(TAG, "addNotification: trying to add notification data " + ByteArrayUtils.printBytesinHexStr(bytes) + " but command queue is empty");
        } else {
            commandQueue.element().addNotification(bytes);
        }
    }

    /**
     * Notify the response received to the command
     */
    public void notifyResponse(byte[] bytes) {
        // The pending timeout is cancelled first so it cannot fire a second response for a command
        // that has just been answered.
        if (VERBOSE_LOG) Bugfender.d(TAG, "Notifying response with response: " + ByteArrayUtils.printBytesinHexStr(bytes));
        mCommandTimeoutHandler.removeCallbacks(mCommandTimeoutRunnable);
        if (!commandQueue.isEmpty()) {
            // Add to response queue in command
            // Notify to listener
            int batteryVal = 0;
            // The head command turns the bytes into a status; the battery value is always passed
            // as 0 here.
            CommandExecutionStatus status = commandQueue.element().notifyResponse(bytes, bleDevice.getMacAddress(), batteryVal);
            // Progress notification
            if (status == CommandExecutionStatus.CONTINUE) {
                if (commandQueue.element().notifyProgress() && appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appNotifications.onCommandProgress(bleDevice.getMacAddress(),
                                    commandQueue.element().getCommandAction(),
                                    bytes,
                                    commandQueue.element().getCurrCommandIndex(),
                                    commandQueue.element().getNumOfCommandsToExecute()
                            );
                        }
                    });
                }
                // Delay for next command in queue
                try {
                    // This pause runs on the calling thread, so on the main thread it blocks the
                    // UI for 100 ms before executeNextCommand.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else if (status == CommandExecutionStatus.FAILED) {
                if (appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appNotifications.onCommandFailed(bleDevice.getMacAddress(),
                                    commandQueue.element().getCommandFailed(),
                                    bytes);
                        }
                    });
                }
            }
            // if command is completely executed
            else if (status == CommandExecutionStatus.SUCCESS) {
                if (appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appNotifications.onCommandSuccessiful(bleDevice.getMacAddress(),
                                    commandQueue.element().getCommandSuccess(),
                                    bytes);
                        }
                    });
                }
            }
            // move on
            executeNextCommand();
        }
    }

    @Deprecated
    protected void sendCommand(final ICommand command) {
        // mCommandTimeoutHandler is created with the no-argument Handler constructor, so it posts
        // to the looper of the thread that built this manager; the command's timeout value is the
        // delay in milliseconds.
        mCommandTimeoutHandler.postDelayed(mCommandTimeoutRunnable, command.getCommandTimeout());
    }

    /**
     * Execute the next command in the queue
     */
    private void executeNextCommand() {
        // Example: queue [A, B] with A notified → A removed, B's timeout scheduled, recursive call
        // finds B not notified and stops. A head that isn't notified stays in place for further
        // frames or its timeout.
        if (VERBOSE_LOG) Log.v(TAG, "executeNextCommand -> Queue lenght: " + commandQueue.size());
        if (commandQueue.isEmpty()) {
            if (VERBOSE_LOG) Log.v(TAG, "executeNextCommand -> No other commands to execute");
            return;
        }
        if (VERBOSE_LOG)
            Log.v(TAG, "executeNextCommand -> Is command completed? " + commandQueue.element().isNotified());
        if (commandQueue.element().isNotified()) {
            commandQueue.remove();
            // Command completed: check if other commands are waiting
            if (!commandQueue.isEmpty()) {
                // There are waiting commands: execute
                sendCommand(commandQueue.element());
                // Force another call to command executed
                executeNextCommand();
            }
        } else {
            if (VERBOSE_LOG) Log.v(TAG, "Response not complete: do not remove command from queue");
        }
        if (VERBOSE_LOG)
            Log.v(TAG, "executeNextCommand(post) -> Queue lenght: " + commandQueue.size());
    }

    /**
     * Check if the response is completed
     */
    private boolean isFrameCompleted() {
        // Uses element(), which throws NoSuchElementException on an empty queue, so callers check
        // that a command is waiting first.
        return commandQueue.element().isFrameCompleted();
    }

    /**
     * Check if the received message is valid
     *
     * @param value Received frame buffer
     * @throws InvalidMessageException
     */
    protected void validateMessage(byte[] value) throws InvalidMessageException {
        // Check message sanity
        validateMessageLenght(value);
        // Check START byte
        if (value[0] != 2) {
            // validateMessage runs its checks in order: length, first byte equal to 2, last byte
            // equal to 3, then checksum over the whole array. The length check runs first so
            // value[0] and value[value.length - 1] are in range.
            throw new InvalidMessageException("Invalid message start byte " + ByteUtils.hexToString(value[0]));
        }
        // Check STOP byte
        if (value[value.length - 1] != 3) {
            throw new InvalidMessageException("Invalid message end byte " + ByteUtils.hexToString(value[value.length - 1]));
        }
        // Check checksum
        ByteArrayUtils.validateChecksumOrThrow(value, value.length);
        Bugfender.d(TAG, "Message " + ByteArrayUtils.printBytesinHexStr(value) + " is valid");
    }

    /**
     * Check if the received message has a valid lenght
     *
     * @param value Received frame buffer
     * @throws InvalidMessageException
     */
    protected void validateMessageLenght(byte[] value) throws InvalidMessageException {
        // A frame with a payload must be exactly MIN_SIZE_FOR_MSG_WITH_PAYLOAD plus its data-size
        // byte. For example, a size byte of 4 requires MIN_SIZE_FOR_MSG_WITH_PAYLOAD + 4 bytes. A
        // frame without a payload must be exactly MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD.
        if (value.length < BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
            throw new InvalidMessageException("Invalid message lenght: expected>" + BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + " but founded=[" + value.length + "]");
        }
        if (ByteArrayUtils.responseWithPayload(value, BLEProtocolConstants.POS_COMMAND_ID)) {
            int payloadLenght = getMessageDataLenght(value);
            if (value.length != (BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + payloadLenght)) {
                throw new InvalidMessageException("Invalid message lenght: expected=[" + (BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + payloadLenght)
                        + "] but founded=[" + value.length + "]");
            }
        } else {
            if (value.length != BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
                throw new InvalidMessageException("Invalid message lenght: expected=[" + BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD
                        + "] but founded=[" + value.length + "]");
            }
        }
    }

    /**
     * Clear waiting commands that might be saved in the queue
     */
    private void clearCommandsWaiting() {
        // The posted timeout isn't removed here; if it fires later, it finds the queue empty,
        // logs, and notifyResponse does nothing more.
        commandQueue.clear();
    }

    private class MyModel {
        public byte[] value1 = null;
        public byte[] value2 = null;

        MyModel(byte[] value1, byte[] value2) {
            this.value1 = value1;
            this.value2 = value2;
        }
    }

    /**
     * The inner map for a service is created on first use, and a characteristic with the same UUID
     * in the same service replaces the earlier entry.
     */
    private void registerCharacteristic(BluetoothGattCharacteristic bgc) {
        String serviceKey = bgc.getService().getUuid().toString();
        String cKey = bgc.getUuid().toString();

        HashMap<String, BluetoothGattCharacteristic> cMap = mRegisteredCharacteristics.get(serviceKey);
        if (cMap == null) {
            cMap = new HashMap<>();
            mRegisteredCharacteristics.put(serviceKey, cMap);
        }
        cMap.put(cKey, bgc);
    }
}
