/*
 * Callbacks a fragment gets when a device, keyed by address, connects, disconnects, updates or
 * reports an error.
 */
package it.infofactory.italyinnova.meter.activities;

public interface IBaseIoTFragment {

    void didConnected(String deviceAddress);
    void didDisconnected(String deviceAddress);
    void didUpdated(String deviceAddress);

    void onError(String deviceAddress, Integer errorCode, String errorMessage, Integer commandId);

}
