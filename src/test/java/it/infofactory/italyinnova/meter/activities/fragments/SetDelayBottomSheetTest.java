/*
 * Shows the delay bottom sheet over a fully set-up MainActivity and checks the minutes it hands
 * back through ISetPhaseValues.setDelay; the other callbacks do nothing.
 */
package it.infofactory.italyinnova.meter.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SetDelayBottomSheetTest {
    @Test
    public void savingHandsBackTheDelayInMinutes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Integer> delays = new ArrayList<>();
        // 135 minutes must open the picker at 2 h 15 min.
        SetDelayBottomSheet sheet = SetDelayBottomSheet.newInstance(135);
        sheet.setActions(new ISetPhaseValues() {
            public void setDuration(int p) { }
            public void setDelta(float d) { }
            public void setHeartTemperature(float t) { }
            public void setWaterTemperature(float t) { }
            public void setDelay(int minutes) { delays.add(minutes); }
        });
        sheet.show(activity.getSupportFragmentManager(), "delay");
        // show commits the fragment asynchronously; idling lets the dialog exist before getDialog
        // is called.
        ShadowLooper.idleMainLooper();
        Dialog dialog = sheet.getDialog();
        TimePicker picker = dialog.findViewById(R.id.delayed_time);
        assertEquals(2, (int) picker.getCurrentHour());
        assertEquals(15, (int) picker.getCurrentMinute());
        picker.setCurrentHour(3);
        picker.setCurrentMinute(40);
        // 3 h 40 min is 3 × 60 + 40 = 220 minutes, which save must pass to setDelay once.
        dialog.findViewById(R.id.delayed_start_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(220), delays);
        // Saving also dismisses the sheet, so the fragment manager no longer finds it by its tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("delay"));
    }
}
