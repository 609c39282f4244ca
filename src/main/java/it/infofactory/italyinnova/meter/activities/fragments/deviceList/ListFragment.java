/*
 * Screen that scans for Bluetooth LE gateways, lists them, and connects, disconnects or renames
 * them. RxBleScanManager feeds addScanResult, and each new address becomes a ScanListResultItem in
 * a DeviceListSwipeArrayAdapter whose row actions call back into connect, disconnect and rename.
 * Scanning starts in onResume, stops in onPause and restarts on pull-to-refresh, while scanStarted
 * and scanStopped drive the refresh spinner. On connection, didConnected copies the scanned signal
 * strength into the device info and moves to the probe list; didDisconnected clears the list and
 * scans again.
 */
package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.scan.ScanResult;

import it.besservacuum.meter.R;
import it.infofactory.iot.core.NameManager;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.iot.core.ble.scan.IScanCallback;
import it.infofactory.iot.core.ble.scan.RxBleScanManager;
import it.infofactory.iot.core.network.ApiResponse;
import it.infofactory.iot.core.network.IApiResponseAction;
import it.infofactory.italyinnova.meter.activities.MeterFragment;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment2;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

import java.util.ArrayList;

public class ListFragment extends MeterFragment implements IApiResponseAction, IScanCallback, IConnectionActions
{
    private static final String TAG = "ListFragment";

    private RxBleScanManager mScanManager;

    private ListView listView;
    private DeviceListSwipeArrayAdapter adapter;
    private ImageButton mLeftMenuButton;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Read once in onCreateView, so setHideBackButton takes effect only if called before the view
     * is created.
     */
    private boolean hideBackButton = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.meter_list_fragment, container, false);

        listView = rootView.findViewById(R.id.meter_device_list);

        initData();

        mSwipeRefreshLayout = rootView.findViewById(R.id.meter_device_list_swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // Emptying the list before scanning drops devices not found again; startScan puts
                // the selected device back first.
                Bugfender.i(TAG, "onRefresh called from SwipeRefreshLayout");
                adapter.clear();
                adapter.notifyDataSetChanged();
                startScan();
            }
        });

        adapter = new DeviceListSwipeArrayAdapter(getContext(), this);

        listView.setAdapter(adapter);

        mLeftMenuButton = rootView.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen, except that a probe-list back target is replaced
                // by a new ProbeListFragment2, and with no back target one is opened anyway.
                if (canGoBack()) {
                    if (getBackFragment() instanceof ProbeListFragment2)
                        getMainActivity().gotoFragment(new ProbeListFragment2(), false);
                    else
                        getMainActivity().gotoFragment(getBackFragment(), false);
                } else {
                    getMainActivity().gotoFragment(new ProbeListFragment2(), false);
                }
            }
        });
        if (hideBackButton)
            mLeftMenuButton.setVisibility(View.GONE);

        // Scans are set up with ProbeGatewayFilterByName, and this fragment is the scan callback
        // that receives the results.
        mScanManager = new RxBleScanManager(getMainActivity(), this, new ProbeGatewayFilterByName());

        return  rootView;
    }


    private void initData()
    {
    }


    @Override
    public String getFragmentName() {
        return getClass().getName();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startScan();
    }

    @Override
    public void onPause()
    {
        // Stops scanning before the superclass pause, so the hidden screen gets no further scan
        // results.
        mScanManager.stopScanning();
        super.onPause();
    }

    public void setHideBackButton(boolean hideBackButton) {
        this.hideBackButton = hideBackButton;
    }

    @Override
    public void done(ApiResponse response) {

    }

    @Override
    public void didConnected(String address)
    {
        super.didConnected(address);
        Bugfender.d(TAG, "didConnected device with address [" + address + "]");
        initData();
        showActivity(false);

        // Null when the address is not in the list, in which case no RSSI is copied.
        ScanListResultItem connectedScanResult = adapter.getScanResult(address);

        DeviceInfo deviceInfo = getBleConnectionManager().getDeviceInfo();
        // Only meter device info takes the scanned RSSI.
        if (deviceInfo != null && deviceInfo instanceof MeterDeviceInfo) {
            Bugfender.d(TAG, "deviceInfo" + deviceInfo);
            Bugfender.d(TAG, "connectedScanResult" + connectedScanResult);
            MeterDeviceInfo meterDeviceInfo = (MeterDeviceInfo)deviceInfo;
            if (connectedScanResult != null)
                meterDeviceInfo.setRssi(connectedScanResult.getRssi());
        }

        getMainActivity().gotoFragment(new ProbeListFragment2(), false);
    }

    @Override
    public void didDisconnected(String address) {
        super.didDisconnected(address);
        showActivity(false);

        Bugfender.d(TAG, "didDisconnected device with address [" + address + "]");
        initData();
        // adapter is null until onCreateView has run, so a disconnect reported earlier only logs.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
            adapter.clear();
            mScanManager.scan();
        }
    }

    @Override
    public void onCommandSuccessiful(String address, String action, byte[] response)
    {
        Bugfender.d(TAG, "onCommandSuccessiful in device with address [" + address + "]");
        super.onCommandSuccessiful(address, action, response);
    }

    @Override
    public void error(ApiResponse response)
    {
        showActivity(false);
    }

    private boolean isOnline(long serialNumber, ArrayList<DeviceInfo> spectorrAlive)
    {
        for (DeviceInfo deviceInfo : spectorrAlive)
        {
            if (deviceInfo.getSerialNumber() == serialNumber)
                return true;
        }
        return false;
    }

    private void startScan()
    {
        MeterDeviceInfo selectedDeviceInfo = getSelectedDeviceInfo();


        // The selected device is listed first as connected with RSSI 0; a later scan hit for its
        // address is then skipped as a duplicate, so it keeps its connected flag.
        if (selectedDeviceInfo != null) {
            String deviceName = getDeviceName(selectedDeviceInfo.getAddress(), selectedDeviceInfo.getName());
            adapter.add(new ScanListResultItem(selectedDeviceInfo.getAddress(), deviceName, 0, true));
        }

        mScanManager.scan();
    }

    @Override
    public void addScanResult(ScanResult scanResult)
    {
        // Checking first skips the name lookup for addresses already listed; only a new address
        // triggers a list refresh.
        if (!adapter.contains(scanResult.getBleDevice().getMacAddress())) {
            String deviceName = getDeviceName(scanResult.getBleDevice().getMacAddress(), scanResult.getBleDevice().getName());
            adapter.add(new ScanListResultItem(scanResult.getBleDevice().getMacAddress(), deviceName, scanResult.getRssi(), false));
            adapter.notifyDataSetChanged();
            Bugfender.d(TAG, "device list updated");
        }
    }

    @Override
    public void onScanFailure(Throwable e)
    {
        Log.e(TAG, e.getMessage(), e);
    }

    @Override
    public void scanStopped() {
        // The spinner follows the scanner's own start and stop callbacks, not just the refresh
        // gesture.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void scanStarted() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void connect(String address, String name, boolean alreadyConnected)
    {
        // Tapping the device already connected only opens the probe list, without reconnecting.
        if (alreadyConnected) {
            getMainActivity().gotoFragment(new ProbeListFragment2(), false);
            return;
        }

        BleConnectionManager bleConnectionManager = getBleConnectionManager();
        if (bleConnectionManager != null) {
            // The scan is stopped before connecting.
            mScanManager.stopScanning();

            // A link to a different device is dropped first; the address compare ignores letter
            // case, so the same MAC in other case counts as the same device.
            if (bleConnectionManager.getDevice() != null && !bleConnectionManager.getDevice().getBluetoothDevice().getAddress().equalsIgnoreCase(address))
                bleConnectionManager.disconnect();

            bleConnectionManager.connect(address);

            // Progress stays shown until didConnected, didDisconnected or error hides it.
            showActivity(true);
        }
    }

    @Override
    public void disconnect() {
        BleConnectionManager bleConnectionManager = getBleConnectionManager();
        if (bleConnectionManager != null) {
            mScanManager.stopScanning();

            bleConnectionManager.disconnect();

            // Old entries, including the connected one, vanish at once and return only when the
            // delayed rescan finds them.
            adapter.clear();

            // Rescans after 2000 ms instead of at once, giving the disconnect time to finish; a
            // screen paused by then rescans from onResume instead.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed())
                        mScanManager.scan();
                }
            }, 2000);
        }
    }

    @Override
    public void rename(final ScanListResultItem scanResult)
    {
        Bugfender.d(TAG, "rename button clicked");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.rename_device_name_title));
        // The current name fills the subtitle's format argument.
        builder.setMessage(getString(R.string.rename_device_name_subtitle, scanResult.getName()));

        final EditText input = new EditText(getContext());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newName = input.getText().toString();
                // Blank or whitespace-only names are ignored here as well as disabled by the
                // watcher below.
                if (newName != null && newName.trim().length() != 0) {
                    Bugfender.d(TAG, "new name=" + newName);
                    // Updates the item in place and saves the name under the device address
                    // through NameManager.
                    scanResult.setName(newName);
                    NameManager.saveName(getContext(), scanResult.getAddress(), newName);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Dialog buttons exist only after show, so save is disabled here, and it starts disabled
        // because the field is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save turns on once the text holds any non-blank character, and off again when it
                // goes blank.
                boolean enabled = editable != null && editable.toString().trim().length() > 0;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
            }
        });
    }
}
