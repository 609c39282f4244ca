/*
 * Wraps a scanned RxBleDevice, reading name and MAC address from it, and carries a serial number
 * that is set separately; it can render these as a string or a JSON object. The discovery and
 * notification methods have empty bodies here.
 */
package it.infofactory.iot.core.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * device info
 *
 */
public class DeviceInfo {

    /**
     * Stays 0 until setSerialNumber is called.
     */
    private long mSerialNumber;   //Device Serial Number.

    private RxBleDevice mDevice;

    public DeviceInfo() {
    }

    public DeviceInfo(RxBleDevice rxBleDevice) {
        this.mDevice = rxBleDevice;
    }

    public String getAddress() {
        return mDevice.getMacAddress();
    }

    public void setName(String name) {

    }

    /**
     * Returns null when built with the no-argument constructor, since no device is held then.
     */
    public String getName() {
        if (mDevice == null) {
            return null;
        }
        return mDevice.getName();
    }

    public long getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return "name=[" + getName() + "] address=[" + getAddress() + "] serialNumber=[" + mSerialNumber + "]";
    }

    public RxBleDevice getDevice() {
        return mDevice;
    }

    /**
     * If a put throws JSONException the trace is printed and the partly filled object is still
     * returned; org.json drops the name key when getName yields null.
     */
    public JSONObject asJSONObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", getName());
            json.put("address", getAddress());
            json.put("serialNumber", getSerialNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void onNotificationReceived(UUID serviceUuid, UUID characteristicUuid, byte[] value, BleConnectionManager connectionManager) {
    }

    public void serviceDiscovered(BluetoothGattService service) {

    }

    public void characteristicDiscovered(BluetoothGattCharacteristic characteristic) {

    }
}
