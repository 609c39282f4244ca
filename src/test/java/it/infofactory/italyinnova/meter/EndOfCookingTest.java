package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;
import it.infofactory.italyinnova.meter.model.MeterStatus;

/** Job 6: a probe reaching its target rings, blinks and offers "stop all". */
@RunWith(RobolectricTestRunner.class)
public class EndOfCookingTest extends AppHarness {

    /**
     * Each MediaPlayer created during the test, in creation order; its size counts the dings
     * played.
     */
    private final List<MediaPlayer> dings = new ArrayList<>();

    @Test
    public void heatingProbeReachingItsTargetRingsBlinksAndOffersStopAll() throws Exception {
        connect();
        monitor(0, true, 60f);
        gateway.notifyTemperature(0, 61f);
        // Waits on both the model and the list, since the slot icon showing 61.0°C is read below.
        waitFor(() -> probe(0).status == MeterStatus.FINAL_KEEPING && slotIcon("61.0°C") != null);

        assertEquals(MeterStatus.FINAL_KEEPING, probe(0).status);
        assertEquals(1, dings.size());
        ShadowMediaPlayer ding = shadowOf(dings.get(0));
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ding),
                ding.getDataSource());
        // Either state passes, since playback may already have finished in virtual time when it is
        // checked.
        assertTrue(ding.getState().toString(), ding.getState() == ShadowMediaPlayer.State.STARTED
                || ding.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stop_all_button_container).getVisibility());

        View icon = slotIcon("61.0°C");
        // The icon's tint is read before and after one second of virtual time; a difference means
        // the icon blinks.
        Integer before = tint(icon.getBackground());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, tint(icon.getBackground()));
        // Once played, the player is released, so its shadow reaches END.
        assertEquals("released once played", ShadowMediaPlayer.State.END, ding.getState());
    }

    @Test
    public void onlyTheProbesDirectionFinishesIt() throws InterruptedException {
        connect();
        monitor(0, true, 60f);
        monitor(1, false, 10f);
        // 59 is below the heating target of 60 and 15 is above the cooling target of 10, so
        // neither probe finishes.
        gateway.notifyTemperature(0, 59f);
        gateway.notifyTemperature(1, 15f);
        waitFor(() -> probe(0).currWaterTemperature == 59f && probe(1).currWaterTemperature == 15f);
        assertEquals(MeterStatus.COOKING, probe(0).status);
        assertEquals(MeterStatus.COOKING, probe(1).status);
        // The probe-missing marker (-100.0) is no reading: it finishes no cooling.
        gateway.notifyTemperature(1, -100f);
        waitFor(() -> probe(1).waterProbeMissing);
        assertEquals(MeterStatus.COOKING, probe(1).status);

        // 5 is below the cooling target of 10, so probe 1 finishes while the heating probe keeps
        // cooking.
        gateway.notifyTemperature(1, 5f);
        waitFor(() -> probe(1).status == MeterStatus.FINAL_KEEPING);
        assertEquals(MeterStatus.FINAL_KEEPING, probe(1).status);
        assertEquals(MeterStatus.COOKING, probe(0).status);
    }

    @Test
    public void stopAllResetsTheFinishedProbesAndSilencesTheAlarm() throws InterruptedException {
        connect();
        // Probe 1 heats towards 80 and never gets there, so it shows that stop all leaves a probe
        // still cooking alone; the later call leaves probe 0 selected.
        monitor(1, true, 80f);
        monitor(0, true, 60f);
        gateway.notifyTemperature(0, 61f);
        waitFor(() -> main.findViewById(R.id.stop_all_button_container).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.stop_all_button).performClick();
        assertEquals(MeterStatus.WAITING, probe(0).status);
        // Stop all clears the finished probe's target as well as its status.
        assertNull(probe(0).targetTemperature);
        assertEquals(MeterStatus.COOKING, probe(1).status);
        assertEquals(View.GONE, main.findViewById(R.id.stop_all_button_container).getVisibility());
        // Three seconds of virtual time let any scheduled repeat of the alarm come due.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, dings.size()); // no repeat of the ding two seconds on
    }

    @Test
    public void aDisconnectWhileAProbeBlinksLeavesTheProbeListForGood() throws InterruptedException {
        connect();
        monitor(0, true, 60f);
        gateway.notifyTemperature(0, 61f);
        waitFor(() -> main.findViewById(R.id.stop_all_button_container).getVisibility() == View.VISIBLE);

        gateway.dropConnection();
        waitFor(() -> screen() instanceof ListFragment);
        // Three seconds let pending blink work run; the screen must still be the meter list
        // afterwards.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen() instanceof ListFragment);
    }

    /** Starts monitoring probe index towards target, as the dashboard's play does. */
    private void monitor(int index, boolean heat, float target) {
        // The create listener is static on ShadowMediaPlayer; each call sets it again with the
        // same append to this test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> dings.add(player));
        MeterDeviceInfo.Probe probe = probe(index);
        probe.heat = heat;
        // Selection must come first, since startMonitor takes no probe argument.
        meter().setSelectedProbe(probe.getService().getUuid());
        meter().startMonitor(target);
    }
}
