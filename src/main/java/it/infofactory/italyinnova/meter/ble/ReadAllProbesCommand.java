/*
 * Reads the temperature characteristic and the probe_uuid characteristic of every probe of a meter
 * over one connection, and hands each value to the device model. The constructor resolves all the
 * characteristics once into characteristicList. execute reads them all and combines the results
 * into a list in the same order. readSuccess then pairs each value with the characteristic at the
 * same index and reports SUCCESS to the UI listener; errors are only logged through logError, with
 * no failure callback.
 */
package it.infofactory.italyinnova.meter.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.RxBleConnection;

import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.iot.core.ble.UIMessageInterface;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;
import it.infofactory.italyinnova.meter.model.MeterGattConfiguration;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.FuncN;

public class ReadAllProbesCommand extends RxBleBaseCommand {

    public static final String ACTION = "meter.ReadAllProbesCommand";
    public static final String SUCCESS = "meter.ReadAllProbesCommand" + COMMAND_SUCCESS;
    public static final String FAILED = "meter.ReadAllProbesCommand" + COMMAND_FAILED;
    private static String TAG = ReadAllProbesCommand.class.getCanonicalName();

    /**
     * Holds every monitor_temperature characteristic first and every probe_uuid one after, so for
     * two probes it is [temp0, temp1, uuid0, uuid1].
     */
    private List<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();

    public ReadAllProbesCommand(MeterDeviceInfo info, BleConnectionManager bleConnectionManager) {
        // With no probes the list stays empty.
        List<MeterDeviceInfo.Probe> probes = info.getProbes();

        // The first pass fills indices 0 to n-1 with each probe's temperature characteristic,
        // looked up in that probe's own service.
        for (MeterDeviceInfo.Probe p : probes) {
            characteristicList.add(bleConnectionManager.getCharacteristic(p.getService().getUuid(), MeterGattConfiguration.monitor_temperature));
        }

        // The second pass appends the probe_uuid characteristics at indices n to 2n-1, again one
        // per probe in probe order.
        for (MeterDeviceInfo.Probe p : probes) {
            characteristicList.add(bleConnectionManager.getCharacteristic(p.getService().getUuid(), MeterGattConfiguration.probe_uuid));
        }
    }

    @Override
    public void execute(Observable<RxBleConnection> connection, final UIMessageInterface uiMessageInterface, final DeviceInfo info) {
        // combineLatest emits only once every read has produced a value, and its arguments keep
        // the order of getObservables, which is the order of characteristicList. With no probes
        // it emits nothing, and an empty result is reported instead.
        connection.flatMap(rxBleConnection -> Observable.combineLatest(getObservables(rxBleConnection), new FuncN<List<byte[]>>() {
                    @Override
                    public List<byte[]> call(Object... args) {
                        List<byte[]> ret = new ArrayList<>();
                        for (Object obj : args) {
                            if (obj instanceof byte[]) {
                                ret.add((byte[]) obj);
                            }
                        }
                        return ret;
                    }
                }).defaultIfEmpty(new ArrayList<>()))
                .subscribe(result -> readSuccess(result, uiMessageInterface, info), RxBleBaseCommand::logError);
    }

    public void readSuccess(List<byte[]> values, UIMessageInterface uiMessageInterface, DeviceInfo deviceInfo) {
        MeterDeviceInfo meterDeviceInfo = (MeterDeviceInfo) deviceInfo;

        Bugfender.d(TAG, "Successifully read state = " + values.toString());

        // Takes the shorter of the two lists so get(i) stays in range on both; with 4
        // characteristics and 3 values, iMax is 3 and the last characteristic is not reported.
        int iMax = (values.size() < characteristicList.size() ? values.size() : characteristicList.size());
        for (int i = 0; i < iMax; ++i) {
            // Each value is passed to onNotificationReceived keyed by its characteristic's service
            // UUID and its own UUID, with null as the last argument.
            deviceInfo.onNotificationReceived(characteristicList.get(i).getService().getUuid(),
                    characteristicList.get(i).getUuid(),
                    values.get(i), null);
        }

        // Reimposta il flag isSameTemp
        meterDeviceInfo.isSameTemp = false;
        // The listener is optional; with null the values are still applied and only the success
        // callback is skipped.
        if (uiMessageInterface != null)
            uiMessageInterface.onCommandSuccessiful(deviceInfo.getAddress(), SUCCESS, null);
    }

    private List<Observable<byte[]>> getObservables(RxBleConnection rxBleConnection) {
        List<Observable<byte[]>> observables = new ArrayList<>();
        for (BluetoothGattCharacteristic characteristic : characteristicList) {
            observables.add(rxBleConnection.readCharacteristic(characteristic));
        }

        // The count covers both kinds of characteristic, so two probes log "4 temperatures to
        // read".
        Bugfender.d(TAG, observables.size() + " temperatures to read");
        return observables;
    }
}
