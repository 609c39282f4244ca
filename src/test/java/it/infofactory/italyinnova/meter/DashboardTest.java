/*
 * Drives the probe dashboard through view clicks and synthetic touch events on the round knob,
 * after connect from AppHarness has shown the probe list. Each test picks a probe slot. It then
 * checks the target the knob shows as turnKnob drags it to an angle and tapKnob taps its centre,
 * and the selected probe's status and target after the play/stop button. turnKnob and tapKnob both
 * go through knob(), which lays the knob out at 500 by 500 pixels, so every touch position lies in
 * that square.
 */
package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import it.besservacuum.meter.R;
import it.infofactory.android.utils.RoundKnobButton;
import it.infofactory.italyinnova.meter.activities.fragments.InstantCookFragment;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;
import it.infofactory.italyinnova.meter.model.MeterStatus;

/** Job 5: the probe dashboard, its knob, heat/cool switch and play/stop. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppHarness {

    @Test
    public void tapOnSlotTurnKnobInHeatingRangePlayAndStop() throws InterruptedException {
        connect();
        String shown = text(R.id.waterTemperature2);
        main.findViewById(R.id.probe_item2).performClick();
        // The slot click changes fragment through the main looper; idling it lets the dashboard
        // appear before it is asserted.
        ShadowLooper.idleMainLooper();
        assertTrue(screen() instanceof InstantCookFragment);
        MeterDeviceInfo.Probe probe = meter().getSelectedProbe();
        // The dashboard must open on the probe whose slot was tapped: the slot's text equals the
        // selected probe's water temperature formatted the same way.
        assertEquals(shown, String.format("%.1f°C", probe.currWaterTemperature));

        turnKnob(360); // a full turn
        assertEquals("98.0°C", text(R.id.knob_data_temperature_value));
        // After the full turn, a one-degree turn brings the shown value back to the bottom of the
        // heating scale.
        turnKnob(1);
        assertEquals("0.0°C", text(R.id.knob_data_temperature_value));
        // A quarter turn ends the drag at the knob's right edge, point (500, 250).
        turnKnob(90);
        assertEquals("24.0°C", text(R.id.knob_data_temperature_value));
        main.findViewById(R.id.dashboard_instant_cook_btn).performClick();
        // Play starts cooking on the selected probe with the knob's value as its target.
        assertEquals(MeterStatus.COOKING, probe.status);
        assertEquals(24f, probe.targetTemperature, 0f);

        turnKnob(180); // locked while cooking
        assertEquals("24.0°C", text(R.id.knob_data_temperature_value));

        // A second press of the same button stops it and returns the probe to waiting.
        main.findViewById(R.id.dashboard_instant_cook_btn).performClick();
        assertEquals(MeterStatus.WAITING, probe.status);
    }

    @Test
    public void coolingSwitchMovesTheKnobToMinusFortyToFortyThree() throws InterruptedException {
        connect();
        main.findViewById(R.id.probe_item1).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.probe_mode_switch).performClick();
        assertFalse(meter().getSelectedProbe().heat);
        // Switching to cooling shows 0.0 until the knob is turned; the first turn lands on the
        // cooling scale's bottom.
        assertEquals("0.0°C", text(R.id.knob_data_temperature_value));
        turnKnob(1);
        assertEquals("-40.0°C", text(R.id.knob_data_temperature_value));
        tapKnob();
        tapKnob();
        assertEquals("taps cycle the tenths only", "-39.8°C", text(R.id.knob_data_temperature_value));
        turnKnob(180);
        assertEquals("1.0°C", text(R.id.knob_data_temperature_value));
        turnKnob(360);
        assertEquals("43.0°C", text(R.id.knob_data_temperature_value));
    }

    @Test
    public void theHeatCoolSwitchWhileTheProbesReloadChangesNothing() throws InterruptedException {
        connect();
        main.findViewById(R.id.probe_item1).performClick();
        ShadowLooper.idleMainLooper();
        gateway.notifyProbeCount();
        waitFor(() -> meter().getProbes().isEmpty());
        String target = text(R.id.knob_data_temperature_value);

        main.findViewById(R.id.probe_mode_switch).performClick();
        assertEquals(target, text(R.id.knob_data_temperature_value));
    }

    /**
     * Scans the holder's direct children and keeps the last RoundKnobButton; the holder must
     * contain one, or the width check throws on null.
     */
    private RoundKnobButton knob() {
        ViewGroup holder = main.findViewById(R.id.knob_example);
        RoundKnobButton knob = null;
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof RoundKnobButton) knob = (RoundKnobButton) holder.getChildAt(i);
        }
        // The knob is measured and laid out only while it has no width, so the first call fixes
        // its size at 500 by 500 and later calls reuse it.
        if (knob.getWidth() == 0) {
            knob.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            knob.layout(0, 0, 500, 500);
        }
        return knob;
    }

    /**
     * Down and up at the centre (250, 250) with no move between, so the gesture is a tap, not a
     * drag.
     */
    private void tapKnob() {
        RoundKnobButton knob = knob();
        long t = SystemClock.uptimeMillis();
        touch(knob, t, MotionEvent.ACTION_DOWN, 250, 250);
        touch(knob, t, MotionEvent.ACTION_UP, 250, 250);
    }

    /**
     * Drags the knob from its centre to the given angle (0 at the top, clockwise); 360 ends the
     * turn just left of the top.
     */
    private void turnKnob(double degrees) {
        // Worked example for 90 degrees: x = 250 + 250 × sin 90° = 500, y = 250 − 250 × cos 90° =
        // 250; for 180 the end is (250, 500). The half height cy is the radius on both axes.
        RoundKnobButton knob = knob();
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f;
        // At 360 the sine would put x back on the centre line; Math.nextDown(cx) moves it one
        // float step left, at y 0, so the end point lies left of the vertical, not on it.
        float x = degrees >= 360 ? Math.nextDown(cx) : (float) (cx + cy * Math.sin(Math.toRadians(degrees)));
        float y = degrees >= 360 ? 0 : (float) (cy - cy * Math.cos(Math.toRadians(degrees)));
        // All three events share one down time, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        touch(knob, t, MotionEvent.ACTION_DOWN, cx, cy);
        touch(knob, t, MotionEvent.ACTION_MOVE, x, y);
        touch(knob, t, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Each event carries the gesture's down time and the current uptime as its event time, goes
     * straight to the view's dispatchTouchEvent, and is recycled afterwards since
     * MotionEvent.obtain takes it from a pool.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
