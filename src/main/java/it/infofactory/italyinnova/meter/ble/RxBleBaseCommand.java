/*
 * Common base for the meter's BLE commands. It supplies the success and failure suffixes that
 * subclasses append to their action names, and static logging callbacks that can serve as Rx
 * subscribe handlers. It also has helpers that turn numbers into byte payloads through their
 * decimal text.
 */
package it.infofactory.italyinnova.meter.ble;

import android.util.Log;

import com.bugfender.sdk.Bugfender;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.ble.IRxBLECommand;
import it.infofactory.iot.core.ble.UIMessageInterface;

public abstract class RxBleBaseCommand implements IRxBLECommand {
    protected static final String COMMAND_SUCCESS = ".SUCCESS";
    protected static final String COMMAND_FAILED = ".FAILED";

    private static String TAG = "RxBleBaseCommand";

    public static void writeSuccess(byte[] bytes) {
        Bugfender.d(TAG, "wrote " + ByteArrayUtils.printBytesinHexStr(bytes));
    }

    public static void readSuccess(byte[] bytes) {
        Bugfender.d(TAG, "read " + ByteArrayUtils.printBytesinHexStr(bytes));
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }

    /**
     * Logs the error and also tells the listener which action failed, so uiMessageInterface must
     * not be null here.
     */
    public static void logError(UIMessageInterface uiMessageInterface, final String action, final String address, final byte[] payload, Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
        uiMessageInterface.onCommandFailed(address, action, payload);
    }

    protected byte[] valueToString(String val) {
        return ByteArrayUtils.stringToArray(val);
    }

    /**
     * Formats the integer as decimal text before conversion, so 215 becomes the string "215".
     */
    protected byte[] valueToString(int val) {
        return valueToString("" + val);
    }

    /**
     * Scales by ten and truncates toward zero before formatting, so 21.57 becomes 215 and -0.35
     * becomes -3.
     */
    protected byte[] valueToString(double val) {
        return valueToString((int) (val * 10));
    }

}
