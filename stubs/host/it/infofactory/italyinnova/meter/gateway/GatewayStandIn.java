/*
 * Stand-in for a "SuVidGW" meter gateway, a BLE device these machines lack. It plays one gateway
 * through Robolectric's Bluetooth shadows, so the app's own scan, connection, commands and screens
 * do the work: it advertises to the app's active scans, publishes the GATT layout that
 * MeterGattConfiguration names when the app connects, answers reads with the values its caller
 * set, and sends the notifications its caller asks for. It holds no values of its own.
 */
package it.infofactory.italyinnova.meter.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import it.infofactory.italyinnova.meter.model.MeterGattConfiguration;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class GatewayStandIn {

    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID[] PROBE_SERVICES = {
            MeterGattConfiguration.probe1, MeterGattConfiguration.probe2, MeterGattConfiguration.probe3,
            MeterGattConfiguration.probe4, MeterGattConfiguration.probe5, MeterGattConfiguration.probe6,
            MeterGattConfiguration.probe7, MeterGattConfiguration.probe8, MeterGattConfiguration.probe9,
            MeterGattConfiguration.probe10};

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mRssi;
    private final TreeMap<Integer, BluetoothGattService> mProbes = new TreeMap<>();
    private final BluetoothGattService mPairing;
    private BluetoothGatt mGatt = null;
    /**
     * Handle of the next characteristic: a real device gives each its own, which is how the app
     * tells apart the probes' characteristics of one UUID.
     */
    private static int sNextHandle = 1;

    /**
     * Turns the Bluetooth adapter on and waits for the app to scan and connect.
     */
    public GatewayStandIn(Context context, String name, String address, int rssi) {
        mAdapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mName = name;
        mRssi = rssi;
        mDevice = mAdapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        mPairing = new BluetoothGattService(MeterGattConfiguration.pairing, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mPairing.addCharacteristic(characteristic(MeterGattConfiguration.probe_num, true));
    }

    /**
     * Hands one advertisement to the app's running scans whose filters match; returns how many got
     * it.
     */
    public int advertise() {
        byte[] name = mName.getBytes();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6}, 0, 3);
        record.write(name.length + 1);
        record.write(9);
        record.write(name, 0, name.length);
        ScanResult result = new ScanResult(mDevice, parseScanRecord(record.toByteArray()), mRssi,
                SystemClock.elapsedRealtimeNanos());
        // The phone's Bluetooth stack applies each scan's filters.
        List<ScanCallback> callbacks = new ArrayList<>();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(mAdapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                callbacks.add(scan.scanCallback());
            }
        }
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    private static ScanRecord parseScanRecord(byte[] bytes) {
        try {
            return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, bytes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds probe number index (0 to 9) with its temperature, raw level byte and id bytes. A
     * connected app sees it after notifyProbeCount.
     */
    public void addProbe(int index, float celsius, int level, byte[] id) {
        BluetoothGattService service = new BluetoothGattService(PROBE_SERVICES[index], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(MeterGattConfiguration.monitor_temperature, true));
        service.addCharacteristic(characteristic(MeterGattConfiguration.level, false));
        service.addCharacteristic(characteristic(MeterGattConfiguration.probe_uuid, false));
        mProbes.put(index, service);
        setTemperature(index, celsius);
        value(index, MeterGattConfiguration.level).setValue(new byte[]{(byte) level});
        value(index, MeterGattConfiguration.probe_uuid).setValue(id);
    }

    /**
     * Tenths of a degree in two bytes, high byte first, as the meter sends them.
     */
    public void setTemperature(int index, float celsius) {
        int tenths = Math.round(celsius * 10);
        value(index, MeterGattConfiguration.monitor_temperature).setValue(new byte[]{(byte) (tenths >> 8), (byte) tenths});
    }

    /**
     * Sets the probe's temperature and notifies it to the connected app.
     */
    public void notifyTemperature(int index, float celsius) {
        setTemperature(index, celsius);
        notifyChange(value(index, MeterGattConfiguration.monitor_temperature));
    }

    /**
     * Tells the connected app the number of probes has changed.
     */
    public void notifyProbeCount() {
        BluetoothGattCharacteristic probeNum = mPairing.getCharacteristic(MeterGattConfiguration.probe_num);
        probeNum.setValue(new byte[]{(byte) mProbes.size()});
        notifyChange(probeNum);
    }

    /**
     * Drops the link, as a gateway out of range does.
     */
    public void dropConnection() {
        shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
    }

    private BluetoothGattCharacteristic value(int index, UUID characteristic) {
        return mProbes.get(index).getCharacteristic(characteristic);
    }

    private void notifyChange(BluetoothGattCharacteristic characteristic) {
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notify) {
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, sNextHandle++, properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        if (notify) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /**
     * The app opened a connection: publish the services of the probes there are now, allow their
     * notifications, and complete the connection.
     */
    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        keepServiceOrder(gatt);
        List<BluetoothGattService> services = new ArrayList<>(mProbes.values());
        services.add(mPairing);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mDevice.getAddress()));
    }

    /**
     * A device lists its services in one fixed order, here the probes' and then the pairing
     * service; Robolectric keeps them in a hash set, which lists them in a new order each run.
     */
    private static void keepServiceOrder(BluetoothGatt gatt) {
        try {
            Field services = ShadowBluetoothGatt.class.getDeclaredField("discoverableServices");
            services.setAccessible(true);
            services.set(shadowOf(gatt), new LinkedHashSet<BluetoothGattService>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
