/*
 * Callback contract that hands a listener a probe with its old and new MeterStatus.
 */
package it.infofactory.italyinnova.meter.model;

public interface IChangeStateNotification {
    void onStateChange(MeterDeviceInfo.Probe probe, MeterStatus oldStatus, MeterStatus newStatus);
}
