package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment2;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void splashHandsOverToTheMeterList() {
        assertTrue(screen() instanceof ListFragment);
        assertTrue(main.findViewById(R.id.meter_device_list).isShown());
    }

    @Test
    public void tappingTheGatewayShowsTheProbesWaterTemperatures() throws InterruptedException {
        connect();
        assertTrue(screen() instanceof ProbeListFragment2);
        String slots = text(R.id.waterTemperature1) + " " + text(R.id.waterTemperature2);
        assertTrue(slots, slots.contains("55.3°C") && slots.contains("20.0°C"));
        assertEquals(android.view.View.GONE, main.findViewById(R.id.probe_item3).getVisibility());
    }

    @Test
    public void eachOfTenSlotsColoursItsOwnIcon() throws Exception {
        // Probes 2 to 9 read 32.0 to 39.0°C, so with 55.3 and 20.0 every slot text is distinct and
        // can key the map.
        for (int i = 2; i < 10; i++) {
            gateway.addProbe(i, 30.0f + i, 100, new byte[]{0x10, (byte) (i + 1)});
        }
        connect();
        // Probe i (id "10 0i+1", shown with its own temperature) gets colour i.
        Map<String, Integer> colourByTemperature = new HashMap<>();
        for (MeterDeviceInfo.Probe probe : meter().getProbes()) {
            // Example: id "10 03" gives "03", parsed in base 16 as 3, so index 2; base 16 also
            // lets a suffix such as "0A" parse, giving 9.
            int i = Integer.parseInt(probe.uuid.substring(3), 16) - 1;
            main.getProbeColorManagement().setColorProbe(probe.uuid, i);
            colourByTemperature.put(String.format("%.1f°C", probe.currWaterTemperature), i);
        }
        // A notification makes the list refresh; the wait then polls until every probe except "10
        // 01", whose index is 0, has a non-zero colour number.
        gateway.notifyTemperature(0, 55.3f);
        waitFor(() -> meter().getProbes().stream().allMatch(probe -> probe.colorNum != 0 || probe.uuid.equals("10 01")));
        int[] colours = app.getResources().getIntArray(R.array.probe_colors);
        int[][] slots = {{R.id.waterTemperature1, R.id.iconContainer1}, {R.id.waterTemperature2, R.id.iconContainer2},
                {R.id.waterTemperature3, R.id.iconContainer3}, {R.id.waterTemperature4, R.id.iconContainer4},
                {R.id.waterTemperature5, R.id.iconContainer5}, {R.id.waterTemperature6, R.id.iconContainer6},
                {R.id.waterTemperature7, R.id.iconContainer7}, {R.id.waterTemperature8, R.id.iconContainer8},
                {R.id.waterTemperature9, R.id.iconContainer9}, {R.id.waterTemperature10, R.id.iconContainer10}};
        for (int[] slot : slots) {
            // The slot's temperature text finds the index its probe was given, and that index
            // picks the expected colour.
            int colour = colours[colourByTemperature.get(text(slot[0]))];
            // The icon's tint must be that colour with its alpha set to 192.
            assertEquals(text(slot[0]), Integer.valueOf(ColorUtils.setAlphaComponent(colour, 192)),
                    tint(main.findViewById(slot[1]).getBackground()));
        }
    }
}
