/*
 * Supplies the ScanFilter array a BLE scan is limited to.
 */
package it.infofactory.iot.core.ble.scan;

import com.polidea.rxandroidble.scan.ScanFilter;

/**
 *
 * IFilter interface.
 *
 */
public interface IFilter {
    ScanFilter[] create();
}
