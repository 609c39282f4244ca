package it.infofactory.iot.core.ble.scan;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import it.infofactory.italyinnova.meter.MeterApplication;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Rx Ble scan manager
 * <p>
 * It's using RXAndroidBle to scan devices using the {@see RxBleClient rxBleClient} that is
 * created in {@see MeterApplication} and bound to Application context. After scan react to scan
 * result using delegate {@see IScanCallback} which contains methods to do stuff with scan results.
 * <p>
 * You can pass {@code null} to 'delegate' so  not to react to any scan result.
 * <p>
 * You can pass {@code null} to 'filter' so not to limit scan results to a given set of parameters.
 */
public class RxBleScanManager {

    private static final String TAG = "if.BLE.scan";
    private final Activity mActivity;
    private final IScanCallback mCallback;
    private Subscription scanSubscription = null;
    /**
     * Scans stop automatically after this many milliseconds, here ten seconds.
     */
    private long mScanTimeout = 10000;
    private IFilter mFilter;

    /**
     * Created without a Looper argument, so the instance must be built on a thread with a Looper,
     * usually the main thread.
     */
    Handler mStopScanHandler = new Handler();
    Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            Bugfender.d(TAG, "stopping scan");
            stopScanning();
        }
    };

    public RxBleScanManager(Activity activity, IScanCallback delegate, IFilter filter) {
        mActivity = activity;
        mCallback = delegate;

        // A null filter becomes a match-everything filter, so the scan is never limited.
        if (filter == null) {
            mFilter = new ShowAllFilter();
        } else {
            mFilter = filter;
        }
    }

    /**
     * - stops scan if not stopped
     * - starts scan with ScanSettings and filter
     */
    public void scan() {

        // Stop scanning if still running
        stopScanning();

        Bugfender.d(TAG, "starting scan");

        try {
            // Requires the Activity's Application to be MeterApplication.
            final RxBleClient rxBleClient = MeterApplication.getRxBleClient(mActivity);
            scanSubscription = rxBleClient.scanBleDevices(
                    new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build(),
                    mFilter.create()
                    // add other filters if required.
            )
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(this::clearScanSubscription)
                    .subscribe(
                            this::addScanResult,
                            this::onScanFailure
                    );
            // Schedules the automatic stop; stopScanning removes it so an old timer cannot end a
            // newer scan.
            mStopScanHandler.postDelayed(mStopScanRunnable, mScanTimeout);

            if (mCallback != null) {
                this.mCallback.scanStarted();
            }

        } catch (Exception e) {
            // Failures while starting are only logged; scanStarted is then not called.
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    public boolean isScanning() {
        // clearScanSubscription resets scanSubscription to null whenever a scan ends.
        return scanSubscription != null;
    }

    public void stopScanning() {
        mStopScanHandler.removeCallbacks(mStopScanRunnable);
        if (isScanning()) {
            Bugfender.i(TAG, "Stopping scan");
            scanSubscription.unsubscribe();
        } else {
            Log.w(TAG, "Scan is not running, IGNORED");
        }
    }

    /**
     * Only use it inside this class.
     */
    private void clearScanSubscription() {
        scanSubscription = null;
        if (mCallback != null) {
            mCallback.scanStopped();
        } else {
            Log.w(TAG, "clearScanSubscription: NULL callback");
        }
    }

    /**
     * Pass result to delegate
     *
     * @param scanResult - result
     */
    private void addScanResult(ScanResult scanResult) {
        // Logs before the null MAC check, so results lacking an address are still logged but never
        // forwarded.
        Bugfender.i(TAG, "addScanResult " + scanResult.getScanRecord().getDeviceName() + " "
                + scanResult.getBleDevice().getMacAddress());
        if (scanResult.getBleDevice().getMacAddress() == null) {
            return;
        }
        if (mCallback != null) {
            this.mCallback.addScanResult(scanResult);
        } else {
            Log.w(TAG, "addScanResult: NULL callback");
        }
    }

    /**
     * Pass failure to delegate, or log it if there is no delegate.
     *
     * @param throwable - throwable
     */
    private void onScanFailure(Throwable throwable) {
        if (mCallback != null) {
            this.mCallback.onScanFailure(throwable);
        } else {
            Log.w(TAG, "onScanFailure: NULL callback");
            Log.e(TAG, "onScanFailure - " + throwable.getLocalizedMessage(), throwable);
        }
    }
}
