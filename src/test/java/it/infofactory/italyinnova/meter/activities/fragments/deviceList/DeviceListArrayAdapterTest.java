/*
 * Checks that the device-list adapter keeps one row per device address. A later scan result for an
 * address already listed is not added, a row whose name is null shows its address, and clearing
 * the adapter lets the address be added again.
 */
package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.besservacuum.meter.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceListArrayAdapterTest {
    @Test
    public void oneRowPerAddressShowingNameOrAddress() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        DeviceListArrayAdapter adapter = new DeviceListArrayAdapter(context, null);
        adapter.add(new ScanListResultItem("AA:AA", "SuVidGW", -50, false));
        // This result has the same address with a new name and signal. The test expects the first
        // entry to stay, so the count is two and row 0 still shows SuVidGW.
        adapter.add(new ScanListResultItem("AA:AA", "Renamed", -40, false));
        adapter.add(new ScanListResultItem("BB:BB", null, -60, false));
        assertEquals(2, adapter.getCount());
        FrameLayout parent = new FrameLayout(context);
        assertEquals("SuVidGW", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.itemName)).getText().toString());
        assertEquals("BB:BB", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.itemName)).getText().toString());
        // After clear the same address may come back.
        adapter.clear();
        adapter.add(new ScanListResultItem("AA:AA", "Renamed", -40, false));
        assertEquals(1, adapter.getCount());
        assertEquals("Renamed", adapter.getItem(0).getName());
    }
}
