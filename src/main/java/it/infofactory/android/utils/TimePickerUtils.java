package it.infofactory.android.utils;

import android.content.res.Resources;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * Helpers for limiting the values a spinner-mode TimePicker offers.
 */
public class TimePickerUtils {

    /**
     * Limits the hour and minute spinners to the given ranges and step. With step 1 only min and
     * max are applied, so getCurrentHour and getCurrentMinute still return the real values; with
     * a larger step the spinner values become indexes into the displayed values. Spinners that
     * are not found (e.g. clock mode) are left alone.
     */
    public static void setTimePickerInterval(TimePicker timePicker, int step, int minHour, int maxHour, int minMinute, int maxMinute) {
        setInterval(findPicker(timePicker, "hour"), step, minHour, maxHour);
        setInterval(findPicker(timePicker, "minute"), step, minMinute, maxMinute);
    }

    /**
     * Returns the framework NumberPicker with the given id name, or null when there is none.
     */
    private static NumberPicker findPicker(TimePicker timePicker, String idName) {
        View view = timePicker.findViewById(Resources.getSystem().getIdentifier(idName, "id", "android"));
        return view instanceof NumberPicker ? (NumberPicker) view : null;
    }

    private static void setInterval(NumberPicker picker, int step, int min, int max) {
        if (picker == null) return;

        if (step <= 1) {
            picker.setMinValue(min);
            picker.setMaxValue(max);
            return;
        }

        String[] values = new String[(max - min) / step + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", min + i * step);
        }
        // Displayed values are cleared first so they never mismatch the new range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
    }
}
