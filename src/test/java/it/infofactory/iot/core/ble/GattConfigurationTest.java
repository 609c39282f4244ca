/*
 * Checks that two configurations built by the same helper keep separate service sets, notification
 * sets and name maps, so a lookup on one never sees the other's UUIDs.
 */
package it.infofactory.iot.core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

public class GattConfigurationTest {

    /**
     * Builds a configuration with one service, one notification UUID and a name for that
     * notification. The fourth constructor argument is null, and every serial ack check returns
     * false.
     */
    static IGattConfiguration configuration(UUID service, UUID notification, String name) {
        return new IGattConfiguration(Collections.singleton(service), Collections.singleton(notification),
                Collections.singletonMap(notification, name), null) {
            public boolean isSerialAck(UUID uuid, byte[] serial) { return false; }
        };
    }

    @Test
    public void eachConfigurationKeepsItsOwnServicesNotificationsAndNames() {
        UUID service1 = UUID.randomUUID(), notification1 = UUID.randomUUID();
        UUID service2 = UUID.randomUUID(), notification2 = UUID.randomUUID();
        IGattConfiguration first = configuration(service1, notification1, "first");
        IGattConfiguration second = configuration(service2, notification2, "second");

        assertTrue(first.serviceValid(service1));
        assertFalse(first.serviceValid(service2));
        assertTrue(first.notificationEnabled(notification1));
        assertFalse(first.notificationEnabled(notification2));
        assertEquals("first", first.getCharacteristicName(notification1));
        // notification2 has no name in first, so the expected name falls back to the UUID's own
        // string form.
        assertEquals(notification2.toString(), first.getCharacteristicName(notification2));
        assertTrue(second.serviceValid(service2));
    }
}
