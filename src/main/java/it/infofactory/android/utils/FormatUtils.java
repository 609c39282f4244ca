package it.infofactory.android.utils;

import android.content.Context;

/**
 * Helpers for formatting string resources.
 */
public class FormatUtils {

    /**
     * Returns the string resource resId formatted with args.
     */
    public static String format(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }
}
