/*
 * Row actions the device-list adapters forward to their owner: connect, disconnect and rename.
 */
package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

public interface IConnectionActions
{
    void connect(String address, String name, boolean alreadyConnected);

    void disconnect();

    void rename(ScanListResultItem scanResult);
}
