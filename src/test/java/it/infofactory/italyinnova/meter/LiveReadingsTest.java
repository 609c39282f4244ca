package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment2;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

/**
 * The probe list's temperatures as the gateway notifies them, as a pull re-reads them, and as the
 * probe count or a probe's silence changes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveReadingsTest extends AppHarness {

    /**
     * The timeout's value when the class loads, kept so the test that shortens it cannot leave it
     * changed for later tests.
     */
    private static final long TIMEOUT = MeterDeviceInfo.LAST_PROBE_TIMESTAMP_TIMEOUT;

    @After
    public void restoreTimeout() {
        MeterDeviceInfo.LAST_PROBE_TIMESTAMP_TIMEOUT = TIMEOUT;
    }

    /** The two slots' water temperatures, in no order (slots follow the probes' sort order). */
    private Set<String> slots() {
        return new HashSet<>(Arrays.asList(text(R.id.waterTemperature1), text(R.id.waterTemperature2)));
    }

    private boolean slotShown(int id) {
        View slot = main.findViewById(id);
        return slot != null && slot.getVisibility() == View.VISIBLE;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void aTemperatureNotificationChangesTheSlotsValue() throws InterruptedException {
        connect();
        gateway.notifyTemperature(0, 60.5f);
        waitFor(() -> slots().contains("60.5°C"));
        assertEquals(set("60.5°C", "20.0°C"), slots());
    }

    @Test
    public void theProbeMissingMarkerShowsDashes() throws InterruptedException {
        connect();
        // -100 is the probe-missing marker: the slot shows dashes and the probe is flagged
        // missing.
        gateway.notifyTemperature(0, -100f);
        waitFor(() -> slots().contains("--"));
        assertEquals(set("--", "20.0°C"), slots());
        assertTrue(probe(0).waterProbeMissing);
    }

    @Test
    public void pullToRefreshReadsAllProbesAgain() throws Exception {
        connect();
        // Set on the gateway without a notification, so only the pull's read can bring 42.0 to the
        // slot.
        gateway.setTemperature(0, 42.0f);
        pullToRefresh();
        waitFor(() -> slots().contains("42.0°C"));
        assertEquals(set("42.0°C", "20.0°C"), slots());
        // After the re-read both probes keep their ids, probe 0 first.
        assertEquals("10 01", probe(0).uuid);
        assertEquals("10 02", probe(1).uuid);
    }

    @Test
    public void pullToRefreshWithNoMeterConnectedReadsNothing() throws Exception {
        // Shows the probe list with no connect, so there is no meter to read; the pull must leave
        // the list in place.
        main.gotoFragment(new ProbeListFragment2(), false);
        ShadowLooper.idleMainLooper();
        pullToRefresh();
        assertTrue(main.findViewById(R.id.probe_item1).isAttachedToWindow());
    }

    @Test
    public void aChangeOfProbeCountReloadsTheProbes() throws InterruptedException {
        connect();
        gateway.addProbe(2, 30.0f, 100, new byte[]{0x10, 0x03});
        gateway.notifyProbeCount();
        // The count notification first empties the model's probe list.
        waitFor(() -> meter().getProbes().isEmpty());
        // Five seconds of virtual time let delayed reload work come due; the test then polls for
        // the third probe and its slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> meter().getProbes().size() == 3 && slotShown(R.id.probe_item3));
        assertEquals(3, meter().getProbes().size());
        assertTrue(slotShown(R.id.probe_item3));
    }

    @Test
    public void aProbeSilentPastTheTimeoutShowsDashes() throws InterruptedException {
        connect();
        // The probes' timestamps are wall-clock times.
        MeterDeviceInfo.LAST_PROBE_TIMESTAMP_TIMEOUT = 500;
        // A real sleep, not looper time, because the timestamps are wall-clock: 600 ms passes the
        // 500 ms timeout.
        Thread.sleep(600);
        // Only probe 1 gets a fresh reading, so probe 0 is the silent one shown as dashes.
        gateway.notifyTemperature(1, 21.0f);
        waitFor(() -> slots().contains("--") && slots().contains("21.0°C"));
        assertEquals(set("--", "21.0°C"), slots());
    }
}
