/*
 * Drives MeterDeviceInfo as the BLE layer would, feeding raw notification bytes for probe1 and
 * checking the decoded temperature, the signal level and the status changes around a target
 * temperature. The probe helper runs first in each test: it registers probe1's service, selects it
 * and records each status change as "from>to" in changes. Temperatures are two bytes, high byte
 * first, read as signed tenths of a degree.
 */
package it.infofactory.italyinnova.meter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterRulesTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with a fresh meter and
     * an empty change list.
     */
    final MeterDeviceInfo meter = new MeterDeviceInfo(null);
    final List<String> changes = new ArrayList<>();

    MeterDeviceInfo.Probe probe() {
        meter.serviceDiscovered(new BluetoothGattService(MeterGattConfiguration.probe1, 0));
        meter.setSelectedProbe(MeterGattConfiguration.probe1);
        meter.setCookEndNotification((p, from, to) -> changes.add(from + ">" + to));
        return meter.getSelectedProbe();
    }

    void temperature(int high, int low) {
        meter.onNotificationReceived(MeterGattConfiguration.probe1, MeterGattConfiguration.monitor_temperature,
                new byte[]{(byte) high, (byte) low}, null);
    }

    @Test
    public void probeNotificationsAreDecoded() {
        MeterDeviceInfo.Probe probe = probe();
        // 0x0229 is 553 tenths, so 55.3.
        temperature(0x02, 0x29);
        assertEquals(55.3f, meter.getCurrWaterTemperature(), 0.0001f);
        assertFalse(probe.waterProbeMissing);
        temperature(0xFC, 0x18); // the "no probe" marker, shown as "--"
        assertEquals(-100.0f, meter.getCurrWaterTemperature(), 0.0001f);
        assertTrue(probe.waterProbeMissing);
        // 0xFF9C read as signed 16 bits is -100 tenths, so -10.0, with the sign kept.
        temperature(0xFF, 0x9C);
        assertEquals(-10.0f, meter.getCurrWaterTemperature(), 0.0001f);
        meter.onNotificationReceived(MeterGattConfiguration.probe1, MeterGattConfiguration.level, new byte[]{100}, null);
        // The level byte 100 is expected to give -46, which lies in the MEDIUM band that
        // signalLevelBounds fixes (-45 down to -79).
        assertEquals(-46f, probe.rssi, 0f);
        assertEquals(SignalLevelEnum.MEDIUM, SignalLevelEnum.createFromValue(probe.rssi));
    }

    @Test
    public void signalLevelBounds() {
        assertEquals(SignalLevelEnum.GOOD, SignalLevelEnum.createFromValue(-44));
        assertEquals(SignalLevelEnum.MEDIUM, SignalLevelEnum.createFromValue(-45));
        assertEquals(SignalLevelEnum.MEDIUM, SignalLevelEnum.createFromValue(-79));
        assertEquals(SignalLevelEnum.LOW, SignalLevelEnum.createFromValue(-80));
    }

    @Test
    public void reachingTheTargetWhileCookingEndsInFinalKeeping() {
        MeterDeviceInfo.Probe probe = probe();
        meter.startMonitor(60f);
        temperature(0x02, 0x57); // 59.9
        assertEquals(MeterStatus.COOKING, meter.getStatus());
        temperature(0x02, 0x58); // 60.0
        assertEquals(MeterStatus.FINAL_KEEPING, meter.getStatus());
        // Not while waiting.
        meter.stopMonitor();
        meter.setTargetTemperature(50f);
        // 60.0 passes the new target of 50, yet with monitoring stopped the status stays WAITING
        // and no change is recorded.
        temperature(0x02, 0x58);
        assertEquals(MeterStatus.WAITING, meter.getStatus());
        // Cooling: done once it drops to the target, negative values included.
        probe.heat = false;
        meter.startMonitor(-10f);
        temperature(0xFF, 0x9D); // -9.9
        assertEquals(MeterStatus.COOKING, meter.getStatus());
        temperature(0xFF, 0x9C); // -10.0
        assertEquals(MeterStatus.FINAL_KEEPING, meter.getStatus());
        assertEquals("[WAITING>COOKING, COOKING>FINAL_KEEPING, FINAL_KEEPING>WAITING, WAITING>COOKING, "
                + "COOKING>FINAL_KEEPING]", changes.toString());
    }
}
