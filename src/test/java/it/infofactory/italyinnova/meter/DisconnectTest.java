package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;

/**
 * Ending the link, by the user on the meter list or by the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest extends AppHarness {

    @Test
    public void theConnectedRowsButtonDisconnectsAndTheListScansAgain() throws InterruptedException {
        connect();
        main.findViewById(R.id.select_meter_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen() instanceof ListFragment);
        // The list holds a single row, the connected gateway's.
        assertEquals(1, meterList().getCount());
        View button = meterRow(0).findViewById(R.id.bluetooth_connect_button);
        assertTrue("the selected gateway's row shows connected", button.isSelected());

        button.performClick();
        ShadowLooper.idleMainLooper();
        // Disconnecting clears the connection manager's device info and empties the list.
        assertNull(main.getBleConnectionManager().getDeviceInfo());
        assertEquals(0, meterList().getCount());

        // Runs main-looper work due within the next two seconds of virtual time before the scan is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The scan restarts on RxAndroidBle's queue thread: advertise until it is heard.
        waitFor(() -> gateway.advertise() > 0 && meterList().getCount() == 1);
        assertEquals(1, meterList().getCount());
        // The row is back, but its button no longer shows connected.
        assertFalse(meterRow(0).findViewById(R.id.bluetooth_connect_button).isSelected());
    }

    @Test
    public void aGatewayDroppingTheLinkSendsTheProbeListBackToTheMeterList() throws InterruptedException {
        connect();
        gateway.dropConnection();
        // The drop reaches the app off the test thread, so the test polls until the meter list
        // shows.
        waitFor(() -> screen() instanceof ListFragment);
        assertTrue(screen() instanceof ListFragment);
    }
}
