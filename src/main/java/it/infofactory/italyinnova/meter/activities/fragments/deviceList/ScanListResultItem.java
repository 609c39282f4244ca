package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

/**
 * One row of the device list: a scanned or connected device with its display name and RSSI.
 */
public class ScanListResultItem {

    private String address;
    private String name;
    private int rssi;
    private boolean connected;

    public ScanListResultItem(String address, String name, int rssi, boolean connected) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.connected = connected;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * Used after a rename so the row shows the new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isConnected() {
        return connected;
    }
}
