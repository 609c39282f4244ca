/*
 * Contract between a BLE connection handler and its screen: methods to queue commands, connect,
 * disconnect, read, write and set up indications on characteristics, paired with callbacks
 * reporting the success or failure of each step and the bytes of incoming notifications.
 */
package it.infofactory.iot.core.ble;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.UUID;

/**
 *
 * IBLEActivityActions interface.
 *
 */
public interface IBLEActivityActions {
    public void enqueue(ICommand command);

    /**
     * One connect form names the target device by address, the other gives only the service UUID.
     */
    public void connect(String address, UUID serviceUuid);

    public void connect(UUID serviceUuid);

    public void disconnect();

    public void onConnectionFailure(final Throwable throwable);

    public void onConnectionStart();

    public void onConnectionFinished();

    public void notificationHasBeenSetUp();

    public void onNotificationSetupFailure(final Throwable throwable);

    public void onNotificationReceived(byte[] response);

    public void onReadFailure(Throwable throwable);

    public void onReadSuccess(UUID infoCharacteristicUuid, byte[] info);

    public void onWriteFailure(Throwable throwable);

    public void onWriteSuccess(byte[] bytes);

    public void readCharacteristic(UUID characteristic);

    public void setupIndication(UUID characteristic);

    public void writeCharacteristic(UUID characteristic, byte[] data);

    public boolean isConnected();

    public RxBleDevice getDevice();
}
