package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment2;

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
}
