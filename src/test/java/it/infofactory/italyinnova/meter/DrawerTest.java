/*
 * Opens the side drawer with the menu button, picks a drawer entry by position, and checks the
 * fragment shown and that the drawer closed, once for each of two entries. settle advances virtual
 * time and runs the drawer's scroll step after each open and each pick, so isDrawerOpen reads the
 * state at the end of the slide.
 */
package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment2;

/**
 * The side drawer: the probe list's menu button opens it, and each entry shows its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppHarness {

    /**
     * Lets the drawer's slide run its course: Robolectric draws no frames, so the frame's
     * computeScroll is called once the animation's time has passed.
     */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // idle() afterwards runs anything the scroll step posted to the main looper.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuButtonOpensTheDrawerAndEachEntryShowsItsScreenAndClosesIt() throws InterruptedException {
        connect();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView entries = main.findViewById(R.id.drawer_list);
        // Indexed by drawer position: entry 0 must show the meter list, entry 1 the probe list.
        Class<?>[] screens = {ListFragment.class, ProbeListFragment2.class};
        // Entry 1 goes first, so both presses of the menu button come while the probe list is
        // showing: after connect and after entry 1 shows it again.
        for (int position : new int[]{1, 0}) {
            main.findViewById(R.id.left_menu_btn).performClick();
            settle(drawer);
            assertTrue("drawer open before entry " + position, drawer.isDrawerOpen(GravityCompat.START));

            Fragment before = screen();
            // Passes no view and uses the position as the item id.
            entries.performItemClick(null, position, position);
            settle(drawer);
            assertTrue(screens[position].isInstance(screen()));
            // A new fragment instance is required even when entry 1 shows the class that was
            // already on screen.
            assertNotSame(before, screen());
            assertFalse("drawer closed after entry " + position, drawer.isDrawerOpen(GravityCompat.START));
        }
    }
}
