/*
 * Receives scan start and stop events, each scan result, and scan failures.
 */
package it.infofactory.iot.core.ble.scan;

import com.polidea.rxandroidble.scan.ScanResult;

/**
 *
 * IScanCallback interface.
 *
 */
public interface IScanCallback {

    void onScanFailure(Throwable throwable);
    
    void addScanResult(ScanResult result);

    void scanStarted();

    void scanStopped();
}
