/*
 * Shows up to ten fixed probe slots for the connected meter device and keeps each slot bound to
 * one probe, matched by the UUID of the probe's service. Probes come from the BLE connection
 * manager's device info through getProbes. updateProbes then reuses a slot already assigned to
 * that UUID, takes a free one from the pool, or returns slots of probes no longer reported to the
 * pool. A Handler runnable toggles a blink phase every second while any probe's shouldBlink is
 * true, and calls updateProbes again on each tick. Swipe refresh sends a read-all-probes command,
 * and BLE update or command-success callbacks redraw the screen.
 */
package it.infofactory.italyinnova.meter.activities.fragments.probeList;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugfender.sdk.Bugfender;

import it.besservacuum.meter.R;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.italyinnova.meter.activities.MeterFragment;
import it.infofactory.italyinnova.meter.activities.fragments.InstantCookFragment;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;
import it.infofactory.italyinnova.meter.ble.ReadAllProbesCommand;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;
import it.infofactory.italyinnova.meter.model.MeterStatus;
import it.infofactory.italyinnova.meter.model.ProbeColorManagement;
import it.infofactory.italyinnova.meter.model.SignalLevelEnum;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ProbeListFragment2 extends MeterFragment {

    private static final String TAG = ProbeListFragment2.class.getCanonicalName();
    /**
     * Read from the main activity only in onCreateView, then passed to every temperature label
     * that ProbeView draws.
     */
    private boolean useCelsius = true;
    /**
     * One decimal place; with DecimalFormat's default half-even rounding, 21.46 becomes "21.5".
     */
    private DecimalFormat mFloatFormat = new DecimalFormat("0.0");

    private ImageButton mLeftMenuButton;

    private ImageButton mStopAllButton;
    private View mStopAllButtonContainer;
    private Button mSelectVacookBtn;
    private ImageView mLevelIcon;

    /**
     * Pool of free slots: addProbeView fills it in slot order, assignFreeProbeView takes from the
     * front, and freeProbeView appends to the end.
     */
    private List<ProbeView> mProbeViews = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Maps a probe service UUID string to the slot showing it. assignProbeView and freeProbeView
     * move a slot between this map and the pool, so each slot is in exactly one of them.
     */
    private HashMap<String, ProbeView> mProbeAssignements = new HashMap<>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.probe_list_fragment2, container, false);

        useCelsius = getMainActivity().useCelsius();

        mStopAllButton = view.findViewById(R.id.stop_all_button);
        mStopAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAll();
            }
        });

        mStopAllButtonContainer = view.findViewById(R.id.stop_all_button_container);

        mSwipeRefreshLayout = view.findViewById(R.id.meter_device_list_swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Bugfender.i(TAG, "onRefresh called from SwipeRefreshLayout, " + getProbes().size() + " probes");
            // The spinner is cleared at once rather than when the command completes; the redraw
            // comes later through onCommandSuccessiful or didUpdated.
            mSwipeRefreshLayout.setRefreshing(false);
            // With no manager or no device info there is nothing to read, so the refresh does
            // nothing.
            if (getBleConnectionManager() == null)
                return;
            if (getBleConnectionManager().getDeviceInfo() == null)
                return;
            MeterDeviceInfo deviceInfo = (MeterDeviceInfo) getBleConnectionManager().getDeviceInfo();
            getBleConnectionManager().execute(new ReadAllProbesCommand(deviceInfo, getBleConnectionManager()));
        });

        // Ten slots are made, so at most ten probes can be shown at once; an eleventh gets null
        // from assignFreeProbeView and is skipped.
        addProbeView(view, R.id.probe_item1, R.id.container1, R.id.probe_icon1, R.id.iconContainer1, R.id.waterTemperature1, R.id.targetTemperature1);

        addProbeView(view, R.id.probe_item2, R.id.container2, R.id.probe_icon2, R.id.iconContainer2, R.id.waterTemperature2, R.id.targetTemperature2);
        addProbeView(view, R.id.probe_item3, R.id.container3, R.id.probe_icon3, R.id.iconContainer3, R.id.waterTemperature3, R.id.targetTemperature3);
        addProbeView(view, R.id.probe_item4, R.id.container4, R.id.probe_icon4, R.id.iconContainer4, R.id.waterTemperature4, R.id.targetTemperature4);
        addProbeView(view, R.id.probe_item5, R.id.container5, R.id.probe_icon5, R.id.iconContainer5, R.id.waterTemperature5, R.id.targetTemperature5);
        addProbeView(view, R.id.probe_item6, R.id.container6, R.id.probe_icon6, R.id.iconContainer6, R.id.waterTemperature6, R.id.targetTemperature6);
        addProbeView(view, R.id.probe_item7, R.id.container7, R.id.probe_icon7, R.id.iconContainer7, R.id.waterTemperature7, R.id.targetTemperature7);
        addProbeView(view, R.id.probe_item8, R.id.container8, R.id.probe_icon8, R.id.iconContainer8, R.id.waterTemperature8, R.id.targetTemperature8);
        addProbeView(view, R.id.probe_item9, R.id.container9, R.id.probe_icon9, R.id.iconContainer9, R.id.waterTemperature9, R.id.targetTemperature9);
        addProbeView(view, R.id.probe_item10, R.id.container10, R.id.probe_icon10, R.id.iconContainer10, R.id.waterTemperature10, R.id.targetTemperature10);

        mLeftMenuButton = view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        mSelectVacookBtn = view.findViewById(R.id.select_meter_btn);
        mSelectVacookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVacookButtonPressed();
            }
        });

        mLevelIcon = view.findViewById(R.id.level_icon);
        return view;
    }

    @Override
    public String getFragmentName() {
        return getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selector button shows the selected device's name followed by " >".
        mSelectVacookBtn.setText(getSelectedVacookName() + " >");
        updateBluetoothLevel();
        // Redrawing here also restarts the blink timer if any probe still needs it.
        updateProbes();
    }

    /**
     * Blinking stops while the screen is away; onResume's updateProbes starts it again.
     */
    @Override
    public void onPause() {
        // Removing the pending tick stops the runnable from calling updateProbes while the
        // fragment is paused.
        stopBlinking();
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
        getMainActivity().gotoFragment(new ListFragment(), false);
    }


    @Override
    public void onCommandSuccessiful(String address, String action, byte[] response) {
        // Every successful command is handled as a device update, whatever its action.
        didUpdated(address);
    }

    @Override
    public void didUpdated(String address) {
        super.didUpdated(address);
        Bugfender.d(TAG, "didUpdated");
        updateBluetoothLevel();
        updateProbes();
        updateBluetoothLevel();
    }

    private void showBleScanPage() {
        getMainActivity().gotoFragment(new ListFragment(), false);
    }


    /**
     * Public wrapper around the inherited label updater, which ProbeView uses for the target
     * temperature.
     */
    public void updateProbeTemperatureLabel(Float temperature, boolean useCelsius, DecimalFormat floatFormat, TextView targetTemperature) {
        super.updateTemperatureLabel(temperature, useCelsius, floatFormat, targetTemperature);
    }

    /**
     * Returns an empty list when there is no manager or the device info is not a MeterDeviceInfo,
     * so callers just loop over nothing.
     */
    private List<MeterDeviceInfo.Probe> getProbes() {
        BleConnectionManager bleManager = getMainActivity().getBleConnectionManager();
        if (bleManager != null) {
            DeviceInfo deviceInfo = bleManager.getDeviceInfo();

            if (deviceInfo != null && deviceInfo instanceof MeterDeviceInfo) {
                MeterDeviceInfo meterDeviceInfo = (MeterDeviceInfo) deviceInfo;
                return meterDeviceInfo.getProbes();
            }
        }
        return new ArrayList<>();
    }


    private void updateBluetoothLevel() {
        BleConnectionManager bleManager = getMainActivity().getBleConnectionManager();

        if(bleManager != null) {
            DeviceInfo deviceInfo = bleManager.getDeviceInfo();

            if (deviceInfo != null && deviceInfo instanceof MeterDeviceInfo) {
                MeterDeviceInfo meterDeviceInfo = (MeterDeviceInfo) deviceInfo;
                // Maps the device RSSI to a signal level and shows that level's icon in the
                // header.
                SignalLevelEnum sle = SignalLevelEnum.createFromValue(meterDeviceInfo.getRssi().intValue());
                mLevelIcon.setImageResource(sle.getIcon());
            }
        }
    }

    /**
     * Blink phase, flipped once per tick; ProbeView.update draws blinking probes at full colour
     * only while this is true.
     */
    private boolean mBlink = false;
    private Handler mBlinkHandler = new Handler();
    /**
     * Milliseconds between phase flips, so one full on/off cycle takes two seconds.
     */
    private long BLINK_TIMEOUT = 1000;
    private Runnable mBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            mBlink = !mBlink;
            updateProbes();
            // Reposts itself, so ticks continue until removeCallbacks is called from stopBlinking
            // or startBlinking.
            mBlinkHandler.postDelayed(mBlinkRunnable, BLINK_TIMEOUT);
        }
    };

    private void startBlinking() {
        // Clears any pending tick before scheduling, so the repeated calls from each updateProbes
        // pass restart the one-second timer instead of adding more ticks.
        mBlinkHandler.removeCallbacks(mBlinkRunnable);
        mBlinkHandler.postDelayed(mBlinkRunnable, BLINK_TIMEOUT);
        // The stop-all control is visible only while blinking is active.
        mStopAllButtonContainer.setVisibility(View.VISIBLE);
    }

    private void stopBlinking() {
        mBlinkHandler.removeCallbacks(mBlinkRunnable);
        mStopAllButtonContainer.setVisibility(View.GONE);
    }

    private void stopAll() {
        for (MeterDeviceInfo.Probe probe: getProbes()) {
            // Only probes that are currently blinking are reset to WAITING with no target; other
            // probes keep their state.
            if (probe.shouldBlink()) {
                probe.status = MeterStatus.WAITING;
                probe.targetTemperature = null;
            }
        }
        clearSound();
        stopBlinking();
        // Recomputes the blink flag from the reset probes, which restarts blinking if any probe
        // still reports shouldBlink.
        updateProbes();
    }

    private void selectProbe(int index) {
        // An index at or past the current probe count is ignored.
        if (index >= getSelectedDeviceInfo().getProbes().size())
            return;
        MeterDeviceInfo.Probe probe = getSelectedDeviceInfo().getProbes().get(index);
        if (probe != null) {
            getSelectedDeviceInfo().setSelectedProbe(probe.getService().getUuid());
            getMainActivity().gotoFragment(new InstantCookFragment(), false);
        }
    }

    private void selectProbe(UUID uuid) {
        // A slot with no probe assigned carries a null UUID, so a click on it is ignored.
        if (uuid == null)
            return;
        getSelectedDeviceInfo().setSelectedProbe(uuid);
        getMainActivity().gotoFragment(new InstantCookFragment(), false);
    }


    private void updateProbes() {
        boolean blink = false;
        List<MeterDeviceInfo.Probe> probes = getProbes();
        ProbeColorManagement probeColorManagement = getMainActivity().getProbeColorManagement();
        Bugfender.d(TAG, "updating " + probes.size());
        for (MeterDeviceInfo.Probe probe : probes) {
            // Colours are fetched again on every pass, keyed by the probe's uuid field, before any
            // slot is drawn.
            probe.colorNum = probeColorManagement.getColorForProbe(probe.uuid);
            Bugfender.d(TAG, "Probe=" + probe.uuid + " color=" + probe.colorNum);
        }

        // Copy of the UUIDs currently assigned. Each probe found in this pass is removed from it,
        // so what remains belongs to probes that are no longer reported.
        Set<String> oldProbes = new HashSet<>();
        for (String uuid : mProbeAssignements.keySet())
            oldProbes.add(uuid);

        for (MeterDeviceInfo.Probe probe : probes) {
            String uuid = probe.getService().getUuid().toString();
            Bugfender.d(TAG, "setting layout for probe " + uuid);
            // OR-accumulates, so a single blinking probe is enough to keep the timer running.
            blink |= probe.shouldBlink();
            ProbeView probeView = null;
            if (mProbeAssignements.containsKey(uuid)) {
                Bugfender.d(TAG, "mProbeAssignements contains " + uuid);
                probeView = mProbeAssignements.get(uuid);
                oldProbes.remove(uuid);
            }
            else {
                Bugfender.d(TAG, "mProbeAssignements NOT contains " + uuid);
                // Returns null when all slots are in use. The probe is then neither drawn nor
                // recorded, so it is tried again on the next pass.
                probeView = assignFreeProbeView(probe);
            }
            if (probeView != null) {
                Bugfender.d(TAG, "probeView NOT NULL ");
                probeView.update(probe);
            }
        }

        // Release the views of probes that are no longer reported
        for (String uuid : oldProbes) {
            // Example: the map holds A and B, and this pass reports only B; oldProbes ends as {A},
            // so A's slot is hidden, its UUID cleared, and it goes back into the pool.
            freeProbeView(mProbeAssignements.remove(uuid));
        }

        // Blinking is started or stopped on every pass to match the probes just drawn.
        if (blink)
            startBlinking();
        else
            stopBlinking();
    }

    private void addProbeView(View rootView, int itemView, int container, int icon, int iconContainer, int water, int target) {
        // Every slot shares the same icon background drawable and starts with no UUID; the
        // constructor hides the slot until a probe is assigned to it.
        ProbeView pw = new ProbeView(
                this,
                null,
                rootView.findViewById(itemView),
                rootView.findViewById(container),
                rootView.findViewById(iconContainer),
                (ImageView) rootView.findViewById(icon),
                R.drawable.probe_item_icon_background,
                (TextView) rootView.findViewById(water),
                (TextView) rootView.findViewById(target));
        mProbeViews.add(pw);
    }

    private ProbeView assignFreeProbeView(MeterDeviceInfo.Probe probe) {
        Bugfender.d(TAG, "assignFreeProbeView for probe " + probe.getService().getUuid().toString());
        if (mProbeViews.size() == 0)
            return null;
        // Takes the first free slot; at first this is slot 1, because freed slots are appended
        // after the untouched ones.
        ProbeView pv = mProbeViews.remove(0);
        assignProbeView(pv, probe);
        return pv;
    }

    private void freeProbeView(ProbeView v) {
        // Clearing the UUID makes the slot's click listener ignore clicks until the slot is
        // reassigned.
        v.mProbeUUID = null;
        v.mItemContainer.setVisibility(View.GONE);
        mProbeViews.add(v);
    }

    private void assignProbeView(ProbeView v, MeterDeviceInfo.Probe probe) {
        // Removing the slot from the pool keeps the pool and the map disjoint even when this is
        // called without assignFreeProbeView, which has already removed it.
        mProbeViews.remove(v);
        v.mProbeUUID = probe.getService().getUuid();
        v.mItemContainer.setVisibility(View.VISIBLE);
        mProbeAssignements.put(v.mProbeUUID.toString(), v);
        Bugfender.d(TAG, "assigned new probeView for probe " + probe.getService().getUuid().toString());
    }

    /**
     * Holds one slot's views and its current probe UUID. As an inner class it reads the fragment's
     * useCelsius, mFloatFormat and mBlink when it draws.
     */
    class ProbeView {
        private ProbeListFragment2 mFragment;
        private UUID mProbeUUID;
        private View mItemContainer;
        private View mContainer;
        private View mIconContainer;
        private Integer mIconBackground;
        private TextView mWaterTemperature;
        private TextView mTargetTemperature;
        private ImageView mIconView;

        public ProbeView(ProbeListFragment2 fragment, UUID uuid, View itemContainer, View container, View iconContainer, ImageView icon, Integer iconBackground, TextView waterTemperature, TextView targetTemperature) {
            mFragment = fragment;
            mProbeUUID = uuid;
            mItemContainer = itemContainer;
            mContainer = container;
            mIconContainer = iconContainer;
            mIconBackground = iconBackground;
            mWaterTemperature = waterTemperature;
            mTargetTemperature = targetTemperature;
            mIconView = icon;
            mItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mProbeUUID is read at click time, so the listener always follows the slot's
                    // current assignment.
                    selectProbe(mProbeUUID);
                }
            });
            mItemContainer.setVisibility(View.GONE);
        }

        public void update(MeterDeviceInfo.Probe probe) {
            mFragment.updateProbeTemperatureLabel(probe.targetTemperature, useCelsius, mFloatFormat, mTargetTemperature);
            // A disconnected probe passes -100 to the label instead of its last water temperature.
            if (probe.connected)
                mFragment.updateTemperatureLabel(probe.currWaterTemperature, useCelsius, mFloatFormat, mWaterTemperature);
            else
                mFragment.updateTemperatureLabel(-100F, useCelsius, mFloatFormat, mWaterTemperature);
            if (probe.colorNum != null) {
                // Drawn with the overload that takes no alpha when the probe is connected and
                // either cooking or blinking in its on phase. Otherwise alpha is 192 if connected
                // and 128 if not, so a connected blinking probe alternates between the two looks
                // every second.
                if (((probe.shouldBlink() && mBlink) || probe.status == MeterStatus.COOKING) && probe.connected) {
                    mIconContainer.setBackground(MeterFragment.updateDrawableBackgroundColor(mFragment.getContext(),
                            mIconBackground, getColor(probe.colorNum)));
                } else {
                    mIconContainer.setBackground(MeterFragment.updateDrawableBackgroundColor(mFragment.getContext(),
                            mIconBackground, getColor(probe.colorNum), probe.connected ? 192 : 128));
                }
                // The probe's signal icon is refreshed only when it has a colour assigned.
                updateSignalLevel(probe.rssi);
            }
            mItemContainer.setVisibility(View.VISIBLE);

        }

        private void updateSignalLevel(Float rssi) {
            Bugfender.d(TAG, "probe signal level = " + rssi);
            // A null RSSI leaves the previous signal icon in place.
            if (rssi == null)
                return;
            SignalLevelEnum sle = SignalLevelEnum.createFromValue(rssi);
            mIconView.setImageResource(sle.getProbeIcon());
        }
    }
}
