/*
 * Runs the app end to end through AppHarness: picking a probe colour on the dashboard and renaming
 * a gateway from the meter list. The colour test selects a probe and picks the sixth colour. It
 * checks that only that probe's slot icon takes it, that the other keeps the first colour, and
 * that the tints survive a pull to refresh. The rename tests open the dialog from the list row and
 * check the shown name, the stored name and the state of the save button.
 */
package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.besservacuum.meter.R;
import it.infofactory.iot.core.NameManager;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

/** Jobs 7 and 8: a probe's colour from the dashboard, a gateway's name from the meter list. */
@RunWith(RobolectricTestRunner.class)
public class ColourAndRenameTest extends AppHarness {

    @Test
    public void colourPickedRightAfterConnectingColoursThatProbesSlotAloneAndOutlastsAPull() throws Exception {
        connect();
        // The test reads the selected probe back from the model rather than assuming which probe
        // the first slot holds.
        main.findViewById(R.id.probe_item1).performClick();
        ShadowLooper.idleMainLooper();
        MeterDeviceInfo.Probe chosen = meter().getSelectedProbe();
        // Formats the reading as the slot shows it, for example 55.3f as "55.3°C", so slotIcon can
        // find the slot by its text.
        String chosenReading = String.format("%.1f°C", chosen.currWaterTemperature);
        String otherReading = chosen == probe(0) ? "20.0°C" : "55.3°C";
        main.findViewById(R.id.select_color_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_colors_dialog).getVisibility());
        main.findViewById(R.id.color_checkbox6).performClick();
        main.findViewById(R.id.left_menu_btn).performClick();
        ShadowLooper.idleMainLooper();

        int[] colours = app.getResources().getIntArray(R.array.probe_colors);
        // Slot tints carry alpha 192 over the palette colour; the probe that was not picked keeps
        // the first palette entry.
        Integer sixth = ColorUtils.setAlphaComponent(colours[5], 192);
        Integer first = ColorUtils.setAlphaComponent(colours[0], 192);
        assertEquals(sixth, tint(slotIcon(chosenReading).getBackground()));
        assertEquals(first, tint(slotIcon(otherReading).getBackground()));

        // The pull reads the gateway's temperatures with the ids: a new one shows it has landed.
        gateway.setTemperature(chosen == probe(0) ? 0 : 1, 61.0f);
        pullToRefresh();
        // slotIcon returns null until some slot shows the refreshed reading.
        waitFor(() -> slotIcon("61.0°C") != null);
        assertEquals(sixth, tint(slotIcon("61.0°C").getBackground()));
        assertEquals(first, tint(slotIcon(otherReading).getBackground()));
    }

    @Test
    public void renameShowsAndStoresTheNameByAddress() throws InterruptedException {
        AlertDialog dialog = openRename();
        // input finds the dialog's first EditText, depth first.
        input(dialog).setText("Kitchen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Kitchen", ((TextView) meterRow(0).findViewById(R.id.itemName)).getText().toString());
        // The name is stored under the gateway's address; null is the default returned when
        // nothing is stored.
        assertEquals("Kitchen", NameManager.loadName(app, GATEWAY, null));
    }

    @Test
    public void blankNameLeavesSaveDisabled() throws InterruptedException {
        AlertDialog dialog = openRename();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input(dialog).setText("x");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Spaces alone disable saving again, just like an empty field, and nothing gets stored.
        input(dialog).setText("   ");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertNull(NameManager.loadName(app, GATEWAY, null));
    }

    private AlertDialog openRename() throws InterruptedException {
        listGateway();
        meterRow(0).findViewById(R.id.rename_button).performClick();
        ShadowLooper.idleMainLooper();
        // The latest AlertDialog shown is the one the rename tap opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText input(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth first and returns the first EditText in the tree, or null if there is none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
