package it.infofactory.iot.core.ble;

import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;

/**
 * Commands used to communicate with the device
 */
public interface IRxBLECommand {
    /**
     * Runs the command on the shared connection observable, reporting results through the listener.
     */
    void execute(Observable<RxBleConnection> rxBleConnectionObservable, UIMessageInterface uiMessageInterface, DeviceInfo deviceInfo);
}
