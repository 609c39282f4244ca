/*
 * Checks the application's energy cost: it reads -1 before any value is stored and returns 0.25
 * after setEnergyCost(0.25).
 */
package it.infofactory.italyinnova.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterApplicationTest {
    @Test
    public void energyCostIsStoredAndReadBack() {
        MeterApplication app = (MeterApplication) RuntimeEnvironment.getApplication();
        assertEquals(-1f, app.getEnergyCost(), 0f);
        app.setEnergyCost(0.25f);
        assertEquals(0.25f, app.getEnergyCost(), 0f);
    }
}
