package it.infofactory.italyinnova.meter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of the static Typeface defaults (e.g. MONOSPACE) with a font from the assets.
 */
public class FontsOverride {

    private static final String TAG = "FontsOverride";

    /**
     * Loads fontAssetName and stores it in the Typeface field named staticTypefaceFieldName.
     * Failures are only logged, so app start is never broken by it.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, regular);
        } catch (Exception e) {
            Log.e(TAG, "Cannot set default font " + fontAssetName + " on " + staticTypefaceFieldName, e);
        }
    }
}
