package it.infofactory.iot.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Names the user gave to devices, stored by device address.
 */
public class NameManager {

    private static final String DEVICE_NAMES = "DEVICE_NAMES";

    public static String loadName(Context context, String address, String fallbackName) {
        return getPreferences(context).getString(address, fallbackName);
    }

    public static void saveName(Context context, String address, String name) {
        getPreferences(context).edit().putString(address, name).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(DEVICE_NAMES, Context.MODE_PRIVATE);
    }
}
