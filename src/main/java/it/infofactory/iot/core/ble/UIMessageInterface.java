package it.infofactory.iot.core.ble;

import com.polidea.rxandroidble.RxBleDevice;

/**
 *
 * UIMessageInterface interface.
 *
 */
public interface UIMessageInterface {
    public void onConnectionFailure(String deviceName, Throwable throwable);

    /**
     * Receives the complete assembled response once a command succeeds.
     */
    public void onCommandSuccessiful(String deviceBLEAddress, String commandAction, byte[] finalCommandResponse);

    public void onCommandFailed(String deviceBLEAddress, String commandAction, byte[] status);

    /**
     * Periodic update while waiting for a reply, with the elapsed delay and the timeout.
     */
    public void onCommandProgress(String deviceName, String commandAction, byte[] response, int delay, int timeout);

    public void onError(String deviceName, Integer commandIndex, String errorMessage, Integer errorCode);

    /**
     * Sends an update about the connected device.
     *
     * @param message the details about the device state
     */
    public void didUpdated(String message);

    public void didConnected(String action);

    public void didDisconnected(String action);

    void connectionEstablished(RxBleDevice device);
}
