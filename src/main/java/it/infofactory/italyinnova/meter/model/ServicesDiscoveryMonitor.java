/*
 * Tracks which notification setups are still pending after service discovery. addServices builds
 * one key for each pair of a discovered, configured service and a configured characteristic, and
 * notificationHasBeenSetUp removes the key of each characteristic whose notification was enabled.
 * isServiceDiscoveryComplete only logs the pending keys and returns true whatever remains.
 */
package it.infofactory.italyinnova.meter.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.bugfender.sdk.Bugfender;

import it.infofactory.iot.core.ble.IServicesDiscoveryMonitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ServicesDiscoveryMonitor implements IServicesDiscoveryMonitor {

    private static final String TAG = ServicesDiscoveryMonitor.class.getName();
    private Collection<UUID> mCharacteristics = null;
    private Set<String> mServices = new HashSet<>();

    private HashSet<String> mExpectedConfigs = new HashSet<>();

    private static final boolean logVerbose = true;

    public ServicesDiscoveryMonitor(Collection<UUID> services, Collection<UUID> characteristics) {
        // Both sides are compared through UUID.toString, so services match on their canonical
        // string form.
        for (UUID serviceUUID : services) {
            mServices.add(serviceUUID.toString());
        }
        // The characteristic collection is held as given, so later changes to it affect the keys
        // built next.
        mCharacteristics = characteristics;
    }

    @Override
    public void addServices(List<BluetoothGattService> bluetoothGattServices) {
        // Cleared first so a repeated discovery starts from the new service list instead of adding
        // to old keys.
        mExpectedConfigs.clear();
        for (BluetoothGattService service : bluetoothGattServices) {
            if (mServices.contains(service.getUuid().toString())) {
                for (UUID characteristic : mCharacteristics) {
                    // Every configured characteristic is expected on every matched service, the
                    // pairing service included. Example: two matched services and two
                    // characteristics give four keys.
                    mExpectedConfigs.add(getKey(service.getUuid(), characteristic));
                }
            }
        }
        if (logVerbose) {
            Bugfender.d(TAG, "addServices");
            logKeys();
        }
    }

    @Override
    public void notificationHasBeenSetUp(BluetoothGattCharacteristic characteristic) {
        String key = getKey(characteristic.getService().getUuid(), characteristic.getUuid());
        Bugfender.d(TAG, "notificationHasBeenSetUp - " + key);
        if (logVerbose) logKeys();
        // Removing a key that was never expected, or removing one twice, leaves the set unchanged.
        mExpectedConfigs.remove(key);
        if (logVerbose) logKeys();
    }

    @Override
    public boolean isServiceDiscoveryComplete() {
        if (logVerbose) Bugfender.d(TAG, "isServiceDiscoveryComplete");
        if (logVerbose) logKeys();
        // Returns true regardless of how many keys are still pending.
        return true;
    }

    private String getKey(UUID serviceUUID, UUID characteristicUUID) {
        // UUID strings already contain hyphens, so the joining hyphen cannot be split back out;
        // keys are only ever compared whole.
        return serviceUUID.toString() + "-" + characteristicUUID.toString();
    }

    private void logKeys() {
        StringBuffer s = new StringBuffer();
        s.append(mExpectedConfigs.size()).append(" items: ");
        for (String key : mExpectedConfigs) {
            s.append(key).append(" ");
        }
        Bugfender.d(TAG, s.toString());
    }
}
