/*
 * Receives discovered GATT services and each characteristic whose notification is set up, and
 * reports whether service discovery has finished.
 */
package it.infofactory.iot.core.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 *
 * IServicesDiscoveryMonitor interface.
 *
 */
public interface IServicesDiscoveryMonitor {

    boolean isServiceDiscoveryComplete();
    void addServices(List<BluetoothGattService> bluetoothGattServices);

    void notificationHasBeenSetUp(BluetoothGattCharacteristic bluetoothGattCharacteristic);
}
