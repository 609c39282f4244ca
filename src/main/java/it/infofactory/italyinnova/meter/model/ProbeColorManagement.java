/*
 * Remembers a color number per probe id across app runs. The constructor loads the whole map once
 * from the app's shared preferences as Gson JSON. Lookups are then served from memory, with the
 * constructor's default color as the fallback, and every setColorProbe writes the full map back to
 * preferences. The UUID overloads convert to the UUID's string form, so they share entries with
 * the String overloads only when the strings match exactly.
 */
package it.infofactory.italyinnova.meter.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.infofactory.italyinnova.meter.MeterApplication;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.UUID;

public class ProbeColorManagement {

    private static final String TAG = ProbeColorManagement.class.getName();

    private static final String PROBE_COLORS = "PROBE_COLORS";

    private HashMap<String, Integer> colors = new HashMap<>();

    private Context mContext;
    private Gson mGson;
    private int mDefaultColor;

    public ProbeColorManagement(Context context, int defaultColor) {
        mContext = context;
        mGson = new Gson();
        mDefaultColor = defaultColor;
        loadProbeColorsFromProps();
    }

    public Integer getColorForProbe(UUID probeUuid) {
        return getColorForProbe(probeUuid.toString());
    }

    public Integer getColorForProbe(String probeUuid) {
        Integer color = colors.get(probeUuid);
        if (color != null) {
            return color;
        }
        // A missing id returns the default without storing it, so nothing is saved until a color
        // is set.
        return mDefaultColor;
    }

    public void setColorProbe(UUID probeUuid, Integer colorNum) {
        setColorProbe(probeUuid.toString(), colorNum);
    }

    public void setColorProbe(String probeUuid, Integer colorNum) {
        colors.put(probeUuid, colorNum);
        // Each change saves the whole map at once, so after each successful write the stored JSON
        // matches the in-memory map.
        saveProbeColorsToProps();
    }

    /**
     * Load probe colors from shared preferences
     */
    private void loadProbeColorsFromProps() {
        SharedPreferences settings = mContext.getSharedPreferences(MeterApplication.SHARED_PREF, Context.MODE_PRIVATE);
        String json = settings.getString(PROBE_COLORS, null);

        if(json != null){
            Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
            // The stored map replaces the empty default entirely; with no stored JSON the empty
            // map stays.
            colors = mGson.fromJson(json, type);
            for(String uuid : colors.keySet()) {
                Bugfender.i(TAG, uuid + " => " + colors.get(uuid));
            }
        }else{
            Log.e(TAG, "no JSON for colors....");
        }
    }

    /**
     * Save probe colors to shared preferences
     */
    private void saveProbeColorsToProps() {
        String json = mGson.toJson(colors);
        SharedPreferences settings = mContext.getSharedPreferences(MeterApplication.SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PROBE_COLORS, json);
        // commit writes synchronously on the calling thread and returns the result, unlike apply.
        editor.commit();
    }
}
