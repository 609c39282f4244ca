/*
 * Shows the probes of the currently connected meter in a scrolling list and lets the user pull
 * down to reload them. Probe data comes from the main activity's BLE connection manager: getProbes
 * reads the device info each time it is called. That list is handed to the list adapter once at
 * creation and again on every refresh. Tapping the list or the left menu button leaves this
 * screen. It goes back to the previous fragment when one is available, and otherwise to the
 * instant-cook screen.
 */
package it.infofactory.italyinnova.meter.activities.fragments.probeList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugfender.sdk.Bugfender;

import it.besservacuum.meter.R;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.italyinnova.meter.activities.MeterFragment;
import it.infofactory.italyinnova.meter.activities.fragments.InstantCookFragment;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ProbeListFragment extends MeterFragment {
    private static final String TAG = "ProbeListFragment";
    private RecyclerView listView;

    private ImageButton mLeftMenuButton;

    private ProbeListArrayAdapter adapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.probe_list_fragment, container, false);

        listView = view.findViewById(R.id.probe_list);

        initData();

        mSwipeRefreshLayout = view.findViewById(R.id.meter_device_list_swiperefresh);

        // The listener is set before the adapter is created, but it reads the adapter field only
        // when a refresh happens, after onCreateView has finished. The reload is synchronous, so
        // the spinner is stopped straight away. getProbes is called twice here, once to log the
        // count and once to fill the list, so each call reads the device info again.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Bugfender.i(TAG, "onRefresh called from SwipeRefreshLayout, " + getProbes().size() + " probes");
            adapter.setProbes(getProbes());
            adapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        });

        // Starts with the probes known when the view is built; later changes appear only after a
        // pull-to-refresh.
        adapter = new ProbeListArrayAdapter(this.getContext(), getProbes());

        listView.setAdapter(adapter);

        // Both click handlers pass false to gotoFragment. When canGoBack() is false, a new
        // InstantCookFragment is created on each tap.
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canGoBack()) {
                    getMainActivity().gotoFragment(getBackFragment(), false);
                } else {
                    getMainActivity().gotoFragment(new InstantCookFragment(), false);
                }
            }
        });

        mLeftMenuButton = view.findViewById(R.id.left_menu_btn);
        // Same navigation as tapping the list.
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canGoBack()) {
                    getMainActivity().gotoFragment(getBackFragment(), false);
                } else {
                    getMainActivity().gotoFragment(new InstantCookFragment(), false);
                }
            }
        });

        return view;
    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void didConnected(String address) {
        super.didConnected(address);
        Bugfender.d(TAG, "didConnected device with address [" + address + "]");
    }

    @Override
    public void didDisconnected(String address) {
        super.didDisconnected(address);
    }

    /**
     * Returns a new empty list when there is no connection manager, or when its device info is
     * null or is not a MeterDeviceInfo. In those cases the adapter shows zero rows instead of
     * failing on size().
     */
    private List<MeterDeviceInfo.Probe> getProbes() {
        BleConnectionManager bleConnectionManager = getMainActivity().getBleConnectionManager();

        if (bleConnectionManager != null) {
            DeviceInfo deviceInfo = bleConnectionManager.getDeviceInfo();
            if (deviceInfo != null && deviceInfo instanceof MeterDeviceInfo)
                return ((MeterDeviceInfo)deviceInfo).getProbes();
        }
        return new ArrayList<>();
    }

    private void initData() {
    }

}
