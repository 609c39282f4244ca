package it.infofactory.iot.core.ble;

import com.polidea.rxandroidble.RxBleDevice;

/**
 *
 * UIMessageInterface interface.
 *
 */
public interface UIMessageInterface {
    public void onConnectionFailure(String deviceAddress, Throwable throwable);

    /**
     * Receives the complete assembled response once a command succeeds.
     */
    public void onCommandSuccessiful(String deviceBLEAddress, String commandAction, byte[] finalCommandResponse);

    public void onCommandFailed(String deviceBLEAddress, String commandAction, byte[] response);

    /**
     * Progress of a command made of several steps: the steps done so far out of the total.
     */
    public void onCommandProgress(String deviceAddress, String commandAction, byte[] response, int progress, int total);

    public void onError(String deviceAddress, Integer commandIndex, String errorMessage, Integer errorCode);

    /**
     * Sends an update about the connected device.
     *
     * @param deviceAddress the address of the device whose state changed
     */
    public void didUpdated(String deviceAddress);

    public void didConnected(String deviceAddress);

    public void didDisconnected(String deviceAddress);

    void connectionEstablished(RxBleDevice device);
}
