package it.infofactory.iot.core.wifi;

import java.util.Date;

/**
 * A Wi-Fi device: its IP address, port and the time of its last valid message.
 */
public class DeviceInfo {
    private String mAddress;
    private int mPort;
    private Date mTimestamp = new Date();

    public DeviceInfo(String address, int port) {
        mAddress = address;
        mPort = port;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public String toString() {
        return "address=[" + mAddress + "] port=[" + mPort + "] timestamp=[" + mTimestamp + "]";
    }
}
