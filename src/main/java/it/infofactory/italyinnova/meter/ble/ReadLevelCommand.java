/*
 * Reads the level characteristic of one probe, passes the value to the device model and reports
 * SUCCESS to the UI listener. The constructor resolves the characteristic once from the probe's
 * service. execute issues two reads of it and pairs them in a ReadResult, and readSuccess forwards
 * only the first of the pair. Errors are only logged, with no failure callback.
 */
package it.infofactory.italyinnova.meter.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.RxBleConnection;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.iot.core.ble.UIMessageInterface;
import it.infofactory.italyinnova.meter.model.MeterGattConfiguration;

import rx.Observable;

public class ReadLevelCommand extends RxBleBaseCommand {
    public static final String ACTION = "meter.ReadLevelCommand";
    public static final String SUCCESS = "meter.ReadLevelCommand" + COMMAND_SUCCESS;
    public static final String FAILED = "meter.ReadLevelCommand" + COMMAND_FAILED;

    private static String TAG = "ReadLevelCommand";
    private BluetoothGattCharacteristic characteristic = null;

    public ReadLevelCommand(int probeIndex, BleConnectionManager bleConnectionManager) {
        // The probe index picks the service through getServiceForProbe; the characteristic found
        // here is reused by every execute and by readSuccess.
        characteristic = bleConnectionManager.getCharacteristic(MeterGattConfiguration.getServiceForProbe(probeIndex), MeterGattConfiguration.level);
    }

    @Override
    public void execute(Observable<RxBleConnection> connection, final UIMessageInterface uiMessageInterface, final DeviceInfo info) {
        // combineLatest emits a ReadResult once both reads have produced a value, with the first
        // read as temp1 and the second as temp2.
        connection.flatMap(rxBleConnection -> Observable.combineLatest(
                rxBleConnection.readCharacteristic(characteristic),
                rxBleConnection.readCharacteristic(characteristic),
                ReadResult::new))
                .subscribe(result -> readSuccess(result, uiMessageInterface, info), RxBleBaseCommand::logError);
    }

    public void readSuccess(ReadResult values, UIMessageInterface uiMessageInterface, DeviceInfo deviceInfo) {
        Bugfender.d(TAG, "Successifully read state = " + values.toString());

        // Only temp1 reaches the device model, keyed by the level characteristic's service UUID
        // and its own UUID.
        deviceInfo.onNotificationReceived(characteristic.getService().getUuid(),
                characteristic.getUuid(),
                values.temp1, null);

        // With a null listener the value is still delivered and only the success callback is
        // skipped.
        if (uiMessageInterface != null)
            uiMessageInterface.onCommandSuccessiful(deviceInfo.getAddress(), SUCCESS, null);
    }

    // Classe usata per leggere il risultato della lettura in modo organizzato, passata come argomento in readSuccess
    public class ReadResult {
        final byte[] temp1;
        final byte[] temp2;

        ReadResult(byte[] temp1, byte[] temp2) {
            this.temp1 = temp1;
            this.temp2 = temp2;
        }

        @Override
        public String toString() {
            // The debug text shows only temp1, in hex, under the label ctrl_set_temp.
            String dbg = "---\n";
            dbg += "ctrl_set_temp=" + ByteArrayUtils.printBytesinHexStr(temp1);
            dbg += "\n---";
            return dbg;
        }
    }
}
