/*
 * Declares the GATT layout the app expects from the meter: ten probe services and a pairing
 * service that share one UUID suffix, plus the characteristics read from each probe. The static
 * block fills the service set, the notification set and a name table before any instance exists.
 * The constructor hands the same set instances both to the base configuration and to a
 * ServicesDiscoveryMonitor, so both work from the same services and notifications. MeterDeviceInfo
 * compares incoming UUIDs against these constants to route data.
 */
package it.infofactory.italyinnova.meter.model;

import it.infofactory.iot.core.ble.IGattConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MeterGattConfiguration extends IGattConfiguration {

    public static final UUID probe1 = UUID.fromString("00002360-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe2 = UUID.fromString("00002361-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe3 = UUID.fromString("00002362-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe4 = UUID.fromString("00002363-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe5 = UUID.fromString("00002364-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe6 = UUID.fromString("00002365-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe7 = UUID.fromString("00002366-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe8 = UUID.fromString("00002367-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe9 = UUID.fromString("00002368-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID probe10 = UUID.fromString("00002369-2a91-e0bc-2394-c1247e0485d0");
    public static final UUID pairing = UUID.fromString("00002f00-2a91-e0bc-2394-c1247e0485d0");

    /**
     * Characteristic UUIDs; MeterDeviceInfo dispatches each notification by comparing it against
     * these.
     */
    public static final UUID monitor_temperature = UUID.fromString("00004FB0-2A91-E0BC-2394-C1247E0485D0");
    public static final UUID level = UUID.fromString("00004FB7-2A91-E0BC-2394-C1247E0485D0");
    public static final UUID probe_uuid = UUID.fromString("00004FB6-2A91-E0BC-2394-C1247E0485D0");
    public static final UUID probe_num = UUID.fromString("00003402-2A91-E0BC-2394-C1247E0485D0");

    private static final Set<UUID> notifications = new HashSet<>();
    private static final Set<UUID> services = new HashSet<>();
    private static final Map<UUID, String> characteristcNames = new HashMap<>();

    static {
        // Only monitor_temperature and probe_num go into the notification set; level and
        // probe_uuid are absent from it.
        notifications.add(monitor_temperature);
        notifications.add(probe_num);

        characteristcNames.put(monitor_temperature, "monitor_temperature");
        characteristcNames.put(level, "level");
        // probe_uuid gets no entry in the name table.
        characteristcNames.put(probe_num, "nom of probes");

        services.add(probe1);
        services.add(probe2);
        services.add(probe3);
        services.add(probe4);
        services.add(probe5);
        services.add(probe6);
        services.add(probe7);
        services.add(probe8);
        services.add(probe9);
        services.add(probe10);
        services.add(pairing);
    }

    /**
     * Maps a zero-based index to the first five probe services only: 0 gives probe1 and 4 gives
     * probe5, while 5 or any other value gives null even though probe6 to probe10 exist.
     */
    public static UUID getServiceForProbe(int probeIndex) {
        switch (probeIndex) {
            case 0:
                return probe1;
            case 1:
                return probe2;
            case 2:
                return probe3;
            case 3:
                return probe4;
            case 4:
                return probe5;
        }
        return null;
    }

    public MeterGattConfiguration() {
        super(services, notifications, characteristcNames, new ServicesDiscoveryMonitor(services, notifications));
    }

    @Override
    public boolean isSerialAck(UUID from, byte[] value) {
        return false;
    }
}
