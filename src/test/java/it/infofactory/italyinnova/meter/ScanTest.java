package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import it.besservacuum.meter.R;
import it.infofactory.iot.core.NameManager;
import it.infofactory.iot.core.ble.scan.RxBleScanManager;
import it.infofactory.italyinnova.meter.gateway.GatewayStandIn;

/**
 * The meter list's scan: which advertising devices it lists, once each, and by what name.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppHarness {

    /** The meter list's scan starts on RxAndroidBle's queue thread: wait until it listens. */
    @Before
    public void waitForTheScan() throws InterruptedException {
        BluetoothLeScanner scanner = app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        waitFor(() -> !shadowOf(scanner).getActiveScans().isEmpty());
    }

    private String rowName(int position) {
        return ((TextView) meterRow(position).findViewById(R.id.itemName)).getText().toString();
    }

    @Test
    public void aGatewayAdvertisingTwiceIsListedOnceByItsOwnName() {
        gateway.advertise();
        gateway.advertise();
        // Runs the posted list updates before the rows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, meterList().getCount());
        assertEquals("SuVidGW", rowName(0));
    }

    @Test
    public void aGatewayIsListedByTheNameStoredForItsAddress() {
        // The name is stored under the gateway's address and must replace the advertised name in
        // the row.
        NameManager.saveName(app, GATEWAY, "Kitchen");
        gateway.advertise();
        ShadowLooper.idleMainLooper();
        assertEquals(1, meterList().getCount());
        assertEquals("Kitchen", rowName(0));
    }

    @Test
    public void aDeviceWithAnotherNameIsNotListed() {
        GatewayStandIn other = new GatewayStandIn(app, "Other", "66:77:88:99:AA:BB", -50);
        other.advertise();
        gateway.advertise();
        ShadowLooper.idleMainLooper();
        assertEquals(1, meterList().getCount());
        assertEquals("SuVidGW", rowName(0));
    }

    @Test
    public void aScanEndsAfterTenSecondsAndIsThenNoLongerRunning() {
        // Built on the activity alone, apart from the meter list's own scan.
        RxBleScanManager scan = new RxBleScanManager(main, null, null);
        scan.scan();
        assertTrue(scan.isScanning());
        // Ten seconds of virtual main-looper time reach the scan's time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(scan.isScanning());
    }
}
