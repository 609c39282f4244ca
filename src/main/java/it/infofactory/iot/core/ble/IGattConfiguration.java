package it.infofactory.iot.core.ble;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Gatt Configuration Abstract Class
 *
 */
public abstract class IGattConfiguration {
    /**
     * mNotifications - contains uuids to set up notifications<br/>
     * mCharacteristcNames - human-readable names for characteristics<br/>
     * mServices - contains uuids for services
     */
    private Set<UUID> m_notifications = new HashSet<>();
    /**
     * Each instance keeps its own sets, so one configuration never sees another's.
     */
    private Set<UUID> m_services = new HashSet<>();
    private Map<UUID, String> m_characteristcNames = new HashMap<>();
    private IServicesDiscoveryMonitor m_serviceDiscoveryMonitor = null;

    /**
     * Creates the gatt connection with enabled notifications and common characteristics names.
     *
     * @param enabledNotifications - uuids that required notifications to be enabled for
     * @param commonCharacteristicNames - non-standardized human-readable names for characteristics
     * @param serviceDiscoveryMonitor - interface for getting notified about service and characteristic discovery events.
     */
    public IGattConfiguration(Set<UUID> enabledNotifications, Map<UUID, String> commonCharacteristicNames, IServicesDiscoveryMonitor serviceDiscoveryMonitor) {
        // Only this constructor and the four-argument one set the discovery monitor; the other two
        // leave it null.
        m_notifications = enabledNotifications;
        m_characteristcNames = commonCharacteristicNames;
        m_serviceDiscoveryMonitor = serviceDiscoveryMonitor;
    }

    /**
     * Creates the gatt connection with required uuids for services, enabled notifications and common characteristics names.
     *
     * @param requiredServices - uuids for required services
     * @param enabledNotifications - uuids that required notifications to be enabled for
     * @param commonCharacteristicNames - non-standardized human-readable names for characteristics
     * @param serviceDiscoveryMonitor - interface for getting notified about service and characteristic discovery events.
     */
    public IGattConfiguration(Set<UUID> requiredServices, Set<UUID> enabledNotifications, Map<UUID, String> commonCharacteristicNames, IServicesDiscoveryMonitor serviceDiscoveryMonitor) {
        // The sets and map are stored by reference, so later changes by the caller are seen here.
        m_services = requiredServices;
        m_notifications = enabledNotifications;
        m_characteristcNames = commonCharacteristicNames;
        m_serviceDiscoveryMonitor = serviceDiscoveryMonitor;
    }

    /**
     * Creates the gatt connection with enabled notifications and common characteristics names.
     *
     * @param enabledNotifications - uuids that required notifications to be enabled for
     * @param commonCharacteristicNames - non-standardized human-readable names for characteristics
     */
    public IGattConfiguration(Set<UUID> enabledNotifications, Map<UUID, String> commonCharacteristicNames) {
        // m_services is not assigned here; it keeps the empty initial set, so serviceValid returns
        // false for everything.
        m_notifications = enabledNotifications;
        m_characteristcNames = commonCharacteristicNames;
    }

    /**
     * Creates the gatt connection with required uuids for services, enabled notifications and common characteristics names.
     *
     * @param requiredServices - uuids for required services
     * @param enabledNotifications - uuids that required notifications to be enabled for
     * @param commonCharacteristicNames - non-standardized human-readable names for characteristics
     */
    public IGattConfiguration(Set<UUID> requiredServices, Set<UUID> enabledNotifications, Map<UUID, String> commonCharacteristicNames) {
        m_services = requiredServices;
        m_notifications = enabledNotifications;
        m_characteristcNames = commonCharacteristicNames;
    }

    /**
     * Checks if service with given UUID is enabled.
     *
     * @param serviceUuid - service's uuid to check
     * @return true if enabled, false - otherwise
     */
    public boolean serviceValid(UUID serviceUuid) {
        // A null set passed to a constructor makes this throw NullPointerException.
        return m_services.contains(serviceUuid);
    }

    /**
     * Checks if notification with given UUID is enabled.
     *
     * @param notificationUUID - notification's uuid to check
     * @return true if enabled, false - otherwise
     */
    public boolean notificationEnabled(UUID notificationUUID) {
        return m_notifications.contains(notificationUUID);
    }

    /**
     * Gets human readable name for given uuid.
     *
     * @param uuid - uuid
     * @return human readable name if found {@see m_characteristcNames} or uuid.toString()
     */
    public String getCharacteristicName(UUID uuid) {
        // A missing entry or a null-mapped name falls back to the UUID text, e.g.
        // "842e0a14-...-4c697481d33c".
        if (m_characteristcNames.get(uuid) != null) {
            return m_characteristcNames.get(uuid);
        }
        return uuid.toString();
    }

    /**
     * Checks if serial number was read.
     *
     * @param uuid - uuid
     * @param serial - serial
     * @return true if read, false otherwise
     */
    public abstract boolean isSerialAck(UUID uuid, byte[] serial);

    public IServicesDiscoveryMonitor getServiceDiscoveryMonitor() {
        return m_serviceDiscoveryMonitor;
    }
}
