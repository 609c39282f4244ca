package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

/** Job 17: the deprecated probe list shows one row per probe, target and water apart. */
@RunWith(RobolectricTestRunner.class)
public class ProbeListTest extends AppHarness {

    @Test
    public void eachRowShowsItsProbesTargetAndWaterInFahrenheit() throws InterruptedException {
        connect();
        probe(0).targetTemperature = 60f;
        main.gotoFragment(new ProbeListFragment(), false);
        ShadowLooper.idleMainLooper();

        // Worked example: 55.3°C × 9/5 + 32 = 131.54, shown as 131.5°F; the 60°C target gives
        // 140.0°F and 20°C water 68.0°F; probe 1 has no target, so its second half is empty.
        assertEquals(Arrays.asList("131.5°F | 140.0°F", "68.0°F | "), rows());
    }

    @Test
    public void pullToRefreshShowsTheLatestReadings() throws Exception {
        connect();
        main.gotoFragment(new ProbeListFragment(), false);
        ShadowLooper.idleMainLooper();
        // Lays the list out once before the notification, so its rows are first bound with the old
        // readings.
        rows();
        gateway.notifyTemperature(1, 30f);
        waitFor(() -> probe(1).currWaterTemperature == 30f);

        pullToRefresh();

        // 30°C is 86.0°F; no target is set in this test, so both target halves are empty.
        assertEquals(Arrays.asList("131.5°F | ", "86.0°F | "), rows());
    }

    @Test
    public void aMissingProbeAndASilentOneShowDashes() throws InterruptedException {
        connect();
        long timeout = MeterDeviceInfo.LAST_PROBE_TIMESTAMP_TIMEOUT;
        // Shortened to 500 ms and restored in finally, so a failing assertion cannot leave it
        // changed for other tests.
        MeterDeviceInfo.LAST_PROBE_TIMESTAMP_TIMEOUT = 500;
        try {
            Thread.sleep(600);
            gateway.notifyTemperature(0, -100f);
            // Probe 0 sends the missing marker and probe 1 stays silent past the timeout until it
            // is marked not connected; both rows then show dashes.
            waitFor(() -> probe(0).waterProbeMissing && !probe(1).connected);
            main.gotoFragment(new ProbeListFragment(), false);
            ShadowLooper.idleMainLooper();

            assertEquals(Arrays.asList("-- | ", "-- | "), rows());
        } finally {
            MeterDeviceInfo.LAST_PROBE_TIMESTAMP_TIMEOUT = timeout;
        }
    }

    /** Lays the list out and returns its rows as "water | target", sorted. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.probe_list);
        // A fixed 480 by 800 size: RecyclerView creates its row views only during layout, so
        // getChildCount then counts the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.waterTemperature)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.targetTemperature)).getText());
        }
        Collections.sort(rows);
        return rows;
    }
}
