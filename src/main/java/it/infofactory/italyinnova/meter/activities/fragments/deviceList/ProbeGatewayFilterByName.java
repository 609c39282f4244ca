/*
 * Scan filter source that limits Bluetooth LE scans to devices advertising the name "SuVidGW",
 * returned as a one-element array.
 */
package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

import com.polidea.rxandroidble.scan.ScanFilter;

import it.infofactory.iot.core.ble.scan.IFilter;

public class ProbeGatewayFilterByName implements IFilter
{
    @Override
    public ScanFilter[] create() {
        ScanFilter[] filters = new ScanFilter[1];
        filters[0] = new ScanFilter.Builder()
                .setDeviceName("SuVidGW")
                .build();

        return filters;
    }
}
