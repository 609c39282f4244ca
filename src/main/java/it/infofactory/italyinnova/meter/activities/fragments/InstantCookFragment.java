/*
 * Runs the instant-cook screen for the selected BLE meter, where the user sets a target
 * temperature on a rotary knob, picks the probe's colour and heat or cool mode, and starts or
 * stops monitoring with one button. Knob events write the shared target, kept in Celsius and
 * clamped to the current mode's range, and the play/stop button passes that target to
 * startMonitor. Device callbacks (didUpdated, and onCommandSuccessiful after a state read) refresh
 * the water reading, the status label and the button icon, and compare the status with lastStatus
 * to spot changes. onCreateView must run first, because onResume and every callback write to the
 * views it looks up.
 */
package it.infofactory.italyinnova.meter.activities.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.bugfender.sdk.Bugfender;

import it.besservacuum.meter.R;
import it.infofactory.android.utils.RoundKnobButton;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.italyinnova.meter.MeterApplication;
import it.infofactory.italyinnova.meter.activities.MeterFragment;
import it.infofactory.italyinnova.meter.activities.fragments.probeList.ProbeListFragment2;
import it.infofactory.italyinnova.meter.ble.ReadLevelCommand;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;
import it.infofactory.italyinnova.meter.model.MeterStatus;

import java.text.DecimalFormat;

public class InstantCookFragment extends MeterFragment {

    private static final String TAG = "InstantCookFragment";

    private RoundKnobButton temperatureKnob;
    private RelativeLayout mTemperatureMainContainer;
    private RelativeLayout mTemperatureKnobContainer;
    private TextView mTemperatureKnobLabel;
    private TextView mTemperatureKnobValue;
    private TextView mWaterTemperatureValue;
    private AppCompatImageButton mSelectProbeColorButton;
    private SwitchCompat mProbeModeSwitch;
    private ImageButton mDashboardInstantCookBtn;
    private Button mSelectVacookBtn;
    private ImageButton mLeftMenuButton;
    private View mSelectColorsDialog;
    /**
     * Always stored in Celsius, even when the display is in Fahrenheit. Rotating the knob sets
     * whole degrees and tapping it adds tenths through mTempDecimals. onResume reloads it from the
     * device and startMonitor receives it.
     */
    private float mTargetTemperature = MeterDeviceInfo.DEFAULT_TEMP;
    private int mTimeMinutes = 0;
    private int mTimeHours = 0;

    /**
     * Bounds in whole degrees Celsius. The screen starts with the heating pair, and updateMode
     * swaps in the cooling pair when the probe-mode switch is turned off.
     */
    private static int COOLING_MIN = -40;
    private static int COOLING_MAX = 43;
    private static int HEATING_MIN = 0;
    private static int HEATING_MAX = 98;

    DecimalFormat mIntegerFormat = new DecimalFormat("00");
    /**
     * Shared by the knob label and the water label, so both show one decimal, for example 56.3.
     */
    DecimalFormat mFloatFormat = new DecimalFormat("0.0");


    /**
     * The status seen at the last device update, used to detect a change. onResume sets it to
     * UNKNOW and then to the selected device's current status.
     */
    private MeterStatus lastStatus = MeterStatus.WAITING;

    private ImageView mColorCheckbox1;
    private ImageView mColorCheckbox2;
    private ImageView mColorCheckbox3;
    private ImageView mColorCheckbox4;
    private ImageView mColorCheckbox5;
    private ImageView mColorCheckbox6;
    private ImageView mColorCheckbox7;
    private ImageView mColorCheckbox8;
    private ImageView mColorCheckbox9;
    private ImageView mColorCheckbox10;

    /**
     * True while the device is in final cooling or final keeping. It is recomputed on every
     * didUpdated.
     */
    private boolean mTerminated = false;

    /**
     * Tenths digit from 0 to 9 that knob taps add to the target. Any rotation resets it to 0.
     */
    private int mTempDecimals = 0;

    /**
     * Read from the main activity in onCreateView and again in onResume. It selects the knob's
     * dial image, the unit the labels use and whether tenths and floors are applied on the
     * Fahrenheit scale.
     */
    private boolean useCelsius = true;

    /**
     * The live range that rotation maps onto and clamps to. It starts at the heating bounds and
     * only updateMode changes it.
     */
    private int mMinTemperature = HEATING_MIN;
    private int mMaxTemperature = HEATING_MAX;

    /**
     * Inflates the layout, finds every view, builds the temperature knob and wires all listeners.
     * Ends by colouring the buttons and the knob rotor after the selected probe.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instant_cook_fragment, container, false);
        // Must be read before the knob is built, because the dial drawable passed to the knob
        // depends on it.
        useCelsius = getMainActivity().useCelsius();
        mWaterTemperatureValue = view.findViewById(R.id.instant_cook_water_temp_value);
        mSelectVacookBtn = view.findViewById(R.id.select_meter_btn);
        mLeftMenuButton = view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().gotoFragment(new ProbeListFragment2(), false);
            }
        });

        mDashboardInstantCookBtn = view.findViewById(R.id.dashboard_instant_cook_btn);
        mDashboardInstantCookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MainActivity", "Click");
                instantCookButtonPressed();
            }
        });

        mSelectProbeColorButton     = view.findViewById(R.id.select_color_button);
        mProbeModeSwitch            = view.findViewById(R.id.probe_mode_switch);

        // The ten swatches map, in order, to colour numbers 0 to 9. Each click hands its number to
        // selectProbeColor.
        mColorCheckbox1 = view.findViewById(R.id.color_checkbox1);
        mColorCheckbox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(0);
            }
        });

        mColorCheckbox2 = view.findViewById(R.id.color_checkbox2);
        mColorCheckbox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(1);
            }
        });

        mColorCheckbox3 = view.findViewById(R.id.color_checkbox3);
        mColorCheckbox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(2);
            }
        });

        mColorCheckbox4 = view.findViewById(R.id.color_checkbox4);
        mColorCheckbox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(3);
            }
        });

        mColorCheckbox5 = view.findViewById(R.id.color_checkbox5);
        mColorCheckbox5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(4);
            }
        });

        mColorCheckbox6 = view.findViewById(R.id.color_checkbox6);
        mColorCheckbox6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(5);
            }
        });

        mColorCheckbox7 = view.findViewById(R.id.color_checkbox7);
        mColorCheckbox7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(6);
            }
        });

        mColorCheckbox8 = view.findViewById(R.id.color_checkbox8);
        mColorCheckbox8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(7);
            }
        });

        mColorCheckbox9 = view.findViewById(R.id.color_checkbox9);
        mColorCheckbox9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(8);
            }
        });

        mColorCheckbox10 = view.findViewById(R.id.color_checkbox10);
        mColorCheckbox10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProbeColor(9);
            }
        });


        mSelectColorsDialog = view.findViewById(R.id.select_colors_dialog);
        mSelectProbeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectColorDialog();
            }
        });

        // Starts hidden so the first tap on the colour button takes the GONE branch of
        // toggleSelectColorDialog and fades the dialog in.
        mSelectColorsDialog.setVisibility(View.GONE);

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        // TEMPERATURE KNOB

        mTemperatureMainContainer = view.findViewById(R.id.temperature_knob_block);
        // Rotating knob container (external circle)
        mTemperatureKnobContainer = view.findViewById(R.id.knob_example);

        // Knob dimension
        int knobsize = 450;
        // The base size is 450, raised to 500 when getDisplaySize reports 4.9 or more. The size
        // passes through the application's Scale for both width and height.
        if (MeterApplication.getDisplaySize(getActivity()) >= 4.9) knobsize = 500;

        Log.d(TAG, "[-SIZE-] Knob size " + knobsize);
        Bugfender.d(TAG, "[-SIZE-] Knob size " + knobsize);

        // Knob creation (rotating knob)
        if (useCelsius) {
            // The Celsius and Fahrenheit dials use different images. The rotor image given here is
            // replaced by updateKnobColor at the end of onCreateView whenever a selected probe has
            // a colour.
            temperatureKnob = new RoundKnobButton(getActivity(), R.drawable.celsius, R.drawable.color2, R.drawable.color3, getVacookApplication().Scale(knobsize), getVacookApplication().Scale(knobsize), false);
        } else {
            temperatureKnob = new RoundKnobButton(getActivity(), R.drawable.fahrenheit, R.drawable.color3, R.drawable.color3, getVacookApplication().Scale(knobsize), getVacookApplication().Scale(knobsize), false);
        }

        mTemperatureKnobContainer.addView(temperatureKnob);

        // Listener of the knob
        temperatureKnob.SetListener(new RoundKnobButton.RoundKnobButtonListener() {
            // A tap steps the tenths. Example: from 56.0, taps give 56.1, 56.2 and so on up to
            // 56.9, and the next tap pushes mTempDecimals to 10, which wraps to 0 and gives 56.0.
            // At 95 or above the tenths always reset to 0, so no tenths can be added there.
            public void onStateChange(boolean newstate) {
                Bugfender.d(TAG, "temperatureKnob.onStateChange newstate" + newstate);
                BleConnectionManager bleConnectionManager = getBleConnectionManager();
                if (bleConnectionManager != null) {
                    DeviceInfo deviceInfo = bleConnectionManager.getDeviceInfo();
                    // While the device reports cooking, taps, and rotation below, leave the target
                    // unchanged.
                    if (deviceInfo != null && ((MeterDeviceInfo)deviceInfo).isCooking()) return;
                }

                mTempDecimals++;
                if (mTempDecimals > 9 || mTargetTemperature >= 95) mTempDecimals = 0;

                // The floor drops the old tenths before the new step is added, below zero too.
                // Without it the tenths would pile up across taps.
                if (useCelsius)
                    mTargetTemperature = (float) Math.floor(mTargetTemperature) + ((float)mTempDecimals / 10);
                else {
                    // In Fahrenheit the tenths step on the Fahrenheit reading: the Celsius target
                    // is converted, floored and given the new tenths, then converted back. For
                    // example, 140.x °F becomes 140.1 °F and is stored as its Celsius equivalent.
                    float tempFah = (float) Math.floor(MeterDeviceInfo.celsiusToFahrenheit(mTargetTemperature)) + ((float)mTempDecimals / 10);
                    mTargetTemperature = MeterDeviceInfo.fahrenheitToCelsius(tempFah);
                }

                updateKnobTempLabel(mTargetTemperature);
            }

            // Maps the knob percentage onto the current range with getCalculatedTemperature, drops
            // any tapped tenths and clamps the result. In heating mode, 50% gives floor(98 / 100 ×
            // 50 + 0) = 49.
            public void onRotate(float percentage) {
                BleConnectionManager bleConnectionManager = getBleConnectionManager();
                if (bleConnectionManager != null) {
                    DeviceInfo deviceInfo = bleConnectionManager.getDeviceInfo();
                    if (deviceInfo != null && ((MeterDeviceInfo)deviceInfo).isCooking()) return;
                }

                mTargetTemperature = getCalculatedTemperature(percentage);

                Log.d(TAG, "[onRotate] percentage " + percentage);
                mTargetTemperature = (float)Math.floor(mTargetTemperature);

                Log.d(TAG, "[onRotate] temperature " + mTargetTemperature + " min="+mMinTemperature+" max="+mMaxTemperature);

                mTempDecimals = 0;

                // Values at or beyond either bound are pinned to it. Reaching the minimum also
                // puts the rotor back at angle 0.
                if (mTargetTemperature >= mMaxTemperature) {
                    Log.d(TAG, "[onRotate] mTargetTemperature >= mMaxTemperature ");
                    mTargetTemperature = mMaxTemperature;
                }
                else if (mTargetTemperature <= mMinTemperature) {
                    Log.d(TAG, "[onRotate] mTargetTemperature <= mMinTemperature ");
                    mTargetTemperature = mMinTemperature;
                    temperatureKnob.setRotorPosAngle(0);
                }

                // In Fahrenheit the target is floored to a whole Fahrenheit degree, so the stored
                // Celsius value can be fractional. For example, 49 °C is 120.2 °F, which floors to
                // 120 °F, about 48.9 °C.
                if (!useCelsius) {
                    float tempFah = (float)Math.floor(MeterDeviceInfo.celsiusToFahrenheit(mTargetTemperature));
                    mTargetTemperature = MeterDeviceInfo.fahrenheitToCelsius(tempFah);
                }

                boolean setRotor = false;
                Float rotorAngle = null;
                // Only the default temperature and 0 snap the rotor, to the fixed angles 210 and
                // 180. For any other value setRotor stays false and the rotor stays where the
                // finger left it.
                if (mTargetTemperature == MeterDeviceInfo.DEFAULT_TEMP) {
                    setRotor = true;
                    rotorAngle = 210.0f;
                } else if (mTargetTemperature == 0.0f) {
                    setRotor = true;
                    rotorAngle = 180.0f;
                }

                setTargetTemperatureDisplayed(mTargetTemperature, setRotor, true, rotorAngle);
            }

            // Called after a size change. The labels are refreshed, and the rotor moves only when
            // the target equals the default temperature or 0, because a null angle leaves it where
            // it is.
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                Float rotorAngle = null;
                if (mTargetTemperature == MeterDeviceInfo.DEFAULT_TEMP) {
                    rotorAngle = 210.0f;
                } else if (mTargetTemperature == 0.0f) {
                    rotorAngle = 180.0f;
                }
                setTargetTemperatureDisplayed(mTargetTemperature, true, true, rotorAngle);
            }

        });

        // Label value and text
        mTemperatureKnobValue = view.findViewById(R.id.knob_data_temperature_value);
        mTemperatureKnobLabel = view.findViewById(R.id.knob_data_temperature_label);
        //////////////////////////////////////////////////////////////////////
        mSelectVacookBtn = view.findViewById(R.id.select_meter_btn);
        mSelectVacookBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectVacookButtonPressed();
            }
        });
        // Tints the colour button and the play button with the selected probe's colour before the
        // switch is set up.
        setSelectProbeModeButtonBackground();
        // The switch is checked before its listener is attached, so creating the view does not
        // call updateMode, and the range stays at the heating defaults.
        mProbeModeSwitch.setChecked(true);
        mProbeModeSwitch.setEnabled(true);
        mProbeModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch changes the probe's heat flag and the range only when a probe is
                // selected. Otherwise the switch flips but mode and range stay as they were.
                Bugfender.d(TAG, "PROBE mode " + isChecked);
                BleConnectionManager bleConnectionManager = getBleConnectionManager();
                if (bleConnectionManager != null) {
                    DeviceInfo deviceInfo = bleConnectionManager.getDeviceInfo();
                    if (deviceInfo != null && ((MeterDeviceInfo) deviceInfo).getSelectedProbe() != null) {
                        ((MeterDeviceInfo) deviceInfo).getSelectedProbe().heat = isChecked;
                        updateMode(isChecked);
                    }
                }
            }
        });
        // Marks the current colour swatch and tints the knob rotor. With no selected probe, no
        // swatch is marked.
        updateSelectColorButtons();
        return view;
    }





    /**
     * Shows the target temperature and optionally realigns the rotor
     */
    private void setTargetTemperatureDisplayed(float temperature, boolean setRotor, boolean labelTemp, Float rotorAngle) {
        // Realigns the rotor only when setRotor is true and a fixed angle is given. onResume
        // passes false so the rotor is left alone when only the labels need refreshing.
        updateDashboardTempWater(temperature);

        if (labelTemp) updateKnobTempLabel(temperature);

        // Realign rotor
        if (setRotor) {
            if (rotorAngle == null) {
                temperature = temperature + 3;

                // Angle derived from the temperature; it is not applied to the rotor
                float percentage = (temperature - mMinTemperature) * 360.0f / 100;
                percentage = percentage - 10;
                int sign = Integer.signum((int) percentage);

            } else {
                // Callers pass 210 for the default temperature and 180 for 0 (see onRotate,
                // onSizeChanged and updateMode).
                temperatureKnob.setRotorPosAngle(rotorAngle);
            }
        }

    }

    /**
     * The same button stops or starts, depending on the device status. A running status, with
     * UNKNOW counted as running, stops the monitor and unlocks the knob and mode switch. Any other
     * status, except Wi-Fi configuration and the disclaimer, starts monitoring at
     * mTargetTemperature and locks both controls. A device that reports errors is left untouched.
     */
    private void instantCookButtonPressed() {
        clearSound();
        // A missing manager and missing device info both produce the same "meter not selected"
        // dialog and no command.
        if (getBleConnectionManager() == null) {
            Log.e(TAG, "No device selected: unable to send command");
            getMainActivity().showDialog(getString(R.string.default_warning_title), getString(R.string.meter_not_selected));
            return;
        }
        MeterDeviceInfo deviceInfo = (MeterDeviceInfo)getBleConnectionManager().getDeviceInfo();
        if (deviceInfo == null) {
            Log.e(TAG, "No device selected: unable to send command");
            getMainActivity().showDialog(getString(R.string.default_warning_title), getString(R.string.meter_not_selected));
            return;
        }

            if (!deviceInfo.hasErrors()) {
                // Manage normal flow
                if (deviceInfo.getStatus() == MeterStatus.UNKNOW ||
                        deviceInfo.getStatus() == MeterStatus.COOKING ||
                        deviceInfo.getStatus() == MeterStatus.WARMING ||
                        deviceInfo.getStatus() == MeterStatus.COOLING ||
                        deviceInfo.getStatus() == MeterStatus.FINAL_KEEPING ||
                        deviceInfo.getStatus() == MeterStatus.FINAL_COOLING ||
                        deviceInfo.getStatus() == MeterStatus.DELAYED_START) {
                    // didUpdated is called at once after stopping or starting, so the icon and
                    // labels change without waiting for the next device report.
                    deviceInfo.stopMonitor();
                    didUpdated(deviceInfo.getAddress());

                    temperatureKnob.setEnabled(true);
                    mProbeModeSwitch.setEnabled(true);

                } else if (deviceInfo.getStatus() != MeterStatus.CONFIGURE_WIFI &&
                        deviceInfo.getStatus() != MeterStatus.DISCLAIMER) {
                    // Start Monitor from dashboard
                    deviceInfo.startMonitor(mTargetTemperature);
                    didUpdated(deviceInfo.getAddress());

                    temperatureKnob.setEnabled(false);
                    mProbeModeSwitch.setEnabled(false);
                }
            }

    }

    /**
     * Reloads the target from the selected device, so the knob shows the device's own target after
     * the user returns. Then it refreshes the labels and syncs the whole screen through
     * didUpdated.
     */
    public void onResume() {
        super.onResume();
        Bugfender.d(TAG, "onResume event");
        mSelectVacookBtn.setText(getSelectedVacookName() + " >");
        // With no device, the status stays UNKNOW. With a device, it takes the current status, so
        // the didUpdated call below sees no change and only queues the level read.
        lastStatus = MeterStatus.UNKNOW;
        if (getSelectedDeviceInfo() != null) {
            MeterDeviceInfo deviceInfo = getSelectedDeviceInfo();
            if (deviceInfo != null) {
                lastStatus = deviceInfo.getStatus();
                mTargetTemperature = deviceInfo.getTargetTemperature();

            }
        }
        useCelsius = getMainActivity().useCelsius();
        // Labels only: setRotor is false here, so the rotor keeps its position.
        setTargetTemperatureDisplayed(mTargetTemperature, false, false, null);
        updateDashboardTempWater(mTargetTemperature);
        updateKnobTempLabel(mTargetTemperature);

        // Shows 0.0 as a placeholder, which the device's reading replaces below when a device is
        // selected.
        updateCurrWaterTemperature(0.0f);

        getConnectionManager();

        hideKeyboard();

        MeterDeviceInfo deviceInfo = getSelectedDeviceInfo();
        if (deviceInfo != null) {
            updateCurrWaterTemperature(deviceInfo.getCurrWaterTemperature());
            didUpdated(deviceInfo.getAddress());
        }

    }

    /**
     * Once connected, the selector button shows the device's name followed by " >".
     */
    @Override
    public void didConnected(String address) {
        super.didConnected(address);
        Bugfender.d(TAG,"didConnected device with address [" + address + "]");
        DeviceInfo deviceInfo = getConnectionManager().getDeviceInfo();
        if (deviceInfo != null) {
            mSelectVacookBtn.setText(deviceInfo.getName() + " >");
        }
    }

    /**
     * Resets the screen to its idle look: the selector prompt, the play image, the water label and
     * the target in the knob label. Then it shows a disconnection dialog.
     */
    @Override
    public void didDisconnected(String address) {
        super.didDisconnected(address);
        Bugfender.d(TAG,"didDisconnected device with address [" + address + "]");
        mSelectVacookBtn.setText(getResources().getString(R.string.dashboard_select_meter));
        mDashboardInstantCookBtn.setImageResource(R.drawable.play);
        updateDashboardTempWater(mTargetTemperature);

        mTemperatureKnobLabel.setText(getString(R.string.dashboard_water_label));
        updateKnobTempLabel(mTargetTemperature);

        getMainActivity().showDialog("Warning", "Probe disconnected");
    }

    /**
     * The central refresh, reached from the device callbacks, from onResume and after the
     * play/stop button. It needs the manager to hold a MeterDeviceInfo, because the cast result is
     * used at once. It updates the water reading, the status label and the button icon, handles
     * status changes and queues a level read.
     */
    @Override
    public void didUpdated(String address) {
        super.didUpdated(address);
        Bugfender.d(TAG,"didUpdated with addreess " + address);
        if (getBleConnectionManager() == null) return;
        MeterDeviceInfo deviceInfo = (MeterDeviceInfo)getBleConnectionManager().getDeviceInfo();
        deviceInfo.isUpdatable();

        updateCurrWaterTemperature(deviceInfo.getCurrWaterTemperature());
        updateDashboardTempWater(mTargetTemperature);

        // Each active status has its own upper-cased label. The two final phases also turn spaces
        // into line breaks so the label wraps, the cooking text is used as written, and every
        // other status shows the water label.
        if (deviceInfo.getStatus() == MeterStatus.WARMING) {
            mTemperatureKnobLabel.setText(getString(R.string.event_warming).toUpperCase());
        } else if (deviceInfo.getStatus() == MeterStatus.COOKING) {
            mTemperatureKnobLabel.setText(getString(R.string.cooking));
        } else if (deviceInfo.getStatus() == MeterStatus.COOLING) {
            mTemperatureKnobLabel.setText(getString(R.string.event_cooling).toUpperCase());
        }else if (deviceInfo.getStatus() == MeterStatus.DELAYED_START) {
            mTemperatureKnobLabel.setText(getString(R.string.phase_details_dialog_delay_title).toUpperCase());
        } else if (deviceInfo.getStatus() == MeterStatus.FINAL_COOLING) {
            mTemperatureKnobLabel.setText(getString(R.string.event_final_cooling).toUpperCase().replace(" ", "\n"));
        } else if (deviceInfo.getStatus() == MeterStatus.FINAL_KEEPING) {
            mTemperatureKnobLabel.setText(getString(R.string.event_final_keeping).toUpperCase().replace(" ", "\n"));
        } else {
            mTemperatureKnobLabel.setText(getString(R.string.dashboard_water_label));
        }



        // Any difference from lastStatus calls showActivity(false). Entering WAITING also clears
        // the device's firmware-checked flag.
        if (lastStatus != deviceInfo.getStatus()) {
            showActivity(false);

            if (deviceInfo.getStatus() == MeterStatus.WAITING) {
                deviceInfo.setFirmwareAlreadyChecked(false);
            }
        }

        updateKnobTempLabel(mTargetTemperature);

        mTerminated = deviceInfo.isFinalCooling() || deviceInfo.isFinalKeeping();

        // SI DEVE POTER CAMBIARE DA PLAY A STOP INDIPENDENTEMENTE DALL'UPDATABLE
        if(deviceInfo.getStatus() == MeterStatus.COOKING || deviceInfo.getStatus() == MeterStatus.WARMING || deviceInfo.getStatus() == MeterStatus.COOLING || deviceInfo.getStatus() == MeterStatus.DELAYED_START || deviceInfo.getStatus() == MeterStatus.FINAL_KEEPING || deviceInfo.getStatus() == MeterStatus.FINAL_COOLING) {
            mDashboardInstantCookBtn.setImageResource(R.drawable.ic_baseline_stop_circle_24);
        } else {
            mDashboardInstantCookBtn.setImageResource(R.drawable.ic_baseline_play_circle_24);
        }

        if (deviceInfo != null && !deviceInfo.isUpdatable()) {
            updateDashboardTempWater(deviceInfo.getTargetTemperature());
        }

        // lastStatus advances only here and never while it is UNKNOW, so a status change seen
        // after an UNKNOW status repeats the check above on each update.
        if (lastStatus != deviceInfo.getStatus() && lastStatus != MeterStatus.UNKNOW) {
            if(deviceInfo != null && !deviceInfo.isUpdatable()) {
                // When the device is not updatable, the stop icon overrides the choice made above.
                mDashboardInstantCookBtn.setImageResource(R.drawable.ic_baseline_stop_circle_24);
            }else{
                if(deviceInfo.getStatus() == MeterStatus.UNKNOW) {
                    mDashboardInstantCookBtn.setImageResource(R.drawable.ic_baseline_stop_circle_24);
                }
                updateDashboardTempWater(deviceInfo.getTargetTemperature());
            }
            lastStatus = deviceInfo.getStatus();
            if (getBleConnectionManager() != null) {
                // A ReadLevelCommand with argument 1 is queued on every update, in both branches.
                getBleConnectionManager().execute(new ReadLevelCommand(1, getBleConnectionManager()));
            }
        }else{
            if (getBleConnectionManager() != null) {
                getBleConnectionManager().execute(new ReadLevelCommand(1, getBleConnectionManager()));
            }
        }
    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    /**
     * Only a successful state read, matched case-insensitively by name, triggers a screen refresh.
     * Other command results go only to the base class.
     */
    @Override
    public void onCommandSuccessiful(String address, String cmdName, byte[] data) {
        super.onCommandSuccessiful(address, cmdName, data);
        if ("meter.ReadStateCommand.SUCCESS".equalsIgnoreCase(cmdName)) {
            didUpdated(address);
        }
    }

    private void updateDashboardTempWater(float temperature) {
        if (getBleConnectionManager() == null) return;
        DeviceInfo deviceInfo = getBleConnectionManager().getDeviceInfo();
        if (deviceInfo instanceof MeterDeviceInfo) {
            MeterDeviceInfo meterDeviceInfo = (MeterDeviceInfo)deviceInfo;
            if (meterDeviceInfo.getStatus() == MeterStatus.WAITING && meterDeviceInfo.getCurrWaterTemperature() > -101) {
                meterDeviceInfo.getCurrWaterTemperature();
            }
        }
    }

    /**
     * Readings above 400 show "--". Anything else is formatted by the base class with one decimal
     * in the chosen unit.
     */
    private void updateCurrWaterTemperature(float temperature) {
        if (temperature > 400) {
            mWaterTemperatureValue.setText("--");
        }else {
            super.updateTemperatureLabel(temperature, useCelsius, mFloatFormat, mWaterTemperatureValue);
        }
    }

    /**
     * Writes the target into the knob's centre label, in the unit chosen by useCelsius.
     */
    private void updateKnobTempLabel(float temperature) {
        super.updateTemperatureLabel(temperature, useCelsius, mFloatFormat, mTemperatureKnobValue);
    }


    /**
     * Uses the selected probe's colour, or the default meter colour when no device or probe is
     * selected. SRC_IN keeps each icon's shape and replaces its colours with the tint.
     */
    public void setSelectProbeModeButtonBackground(){
        Integer color = getResources().getColor(R.color.default_meter_color);
        MeterDeviceInfo info = getSelectedDeviceInfo();
        if (info != null) {
            MeterDeviceInfo.Probe p = info.getSelectedProbe();
            if (p != null) color = getColor(p.colorNum);
        }
        mSelectProbeColorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mDashboardInstantCookBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    /**
     * With no selected probe, colorNum stays -1, so no swatch is marked and updateKnobColor
     * matches no case, which leaves the rotor image as it was.
     */
    private void updateSelectColorButtons() {
        MeterDeviceInfo info = getSelectedDeviceInfo();
        int colorNum = -1;
        if (info != null) {
            MeterDeviceInfo.Probe p = info.getSelectedProbe();
            if (p != null)
                colorNum = p.colorNum;

        }
        createRadioImage(mColorCheckbox1, 0, colorNum == 0);
        createRadioImage(mColorCheckbox2, 1, colorNum == 1);
        createRadioImage(mColorCheckbox3, 2, colorNum == 2);
        createRadioImage(mColorCheckbox4, 3, colorNum == 3);
        createRadioImage(mColorCheckbox5, 4, colorNum == 4);
        createRadioImage(mColorCheckbox6, 5, colorNum == 5);
        createRadioImage(mColorCheckbox7, 6, colorNum == 6);
        createRadioImage(mColorCheckbox8, 7, colorNum == 7);
        createRadioImage(mColorCheckbox9, 8, colorNum == 8);
        createRadioImage(mColorCheckbox10, 9, colorNum == 9);

        updateKnobColor(colorNum);
    }

    /**
     * Each swatch's background is the radio drawable tinted with that swatch's colour. Only the
     * active one shows the check mark, and the rest have their image cleared.
     */
    private void createRadioImage(ImageView imageView, int colorNum, boolean isActive){
        imageView.setBackground(updateDrawableBackgroundColor(getContext(), R.drawable.radio_probe_image, getColor(colorNum)));
        if(isActive) imageView.setImageResource(R.drawable.check_box_color_selected);
        else imageView.setImageDrawable(null);
    }

    /**
     * The current visibility decides the direction. Fade-in makes the dialog visible at once,
     * while fade-out hides it only in onAnimationEnd so the fade stays visible. Without a context
     * (the fragment is detached) nothing happens.
     */
    private void toggleSelectColorDialog() {
        final Context context = getContext();
        if (context == null) return;

        if (mSelectColorsDialog.getVisibility() == View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            mSelectColorsDialog.startAnimation(anim);
            mSelectColorsDialog.setVisibility(View.VISIBLE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSelectColorsDialog.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mSelectColorsDialog.startAnimation(anim);
        }
    }

    /**
     * Stores the colour on the probe and saves it for the probe's uuid through the colour
     * management. Then it retints the buttons, closes the dialog the click came from and refreshes
     * the swatches. With no probe, nothing is stored, but the dialog still toggles.
     */
    private void selectProbeColor(int colorNum) {
        MeterDeviceInfo info = getSelectedDeviceInfo();
        if (info != null) {
            MeterDeviceInfo.Probe p = info.getSelectedProbe();
            if (p != null) {
                p.colorNum = colorNum;
                getMainActivity().getProbeColorManagement().setColorProbe(p.uuid, colorNum);
            }
        }
        setSelectProbeModeButtonBackground();
        toggleSelectColorDialog();
        updateSelectColorButtons();
    }

    /**
     * Colour numbers 0 to 9 pick the rotor images color1 to color10. Any other value leaves the
     * rotor unchanged.
     */
    private void updateKnobColor(int colorNum) {
        switch (colorNum) {
            case 0:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color1, true);
                break;
            case 1:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color2, true);
                break;
            case 2:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color3, true);
                break;
            case 3:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color4, true);
                break;
            case 4:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color5, true);
                break;
            case 5:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color6, true);
                break;
            case 6:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color7, true);
                break;
            case 7:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color8, true);
                break;
            case 8:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color9, true);
                break;
            case 9:
                temperatureKnob.setRotorImage(getContext(), R.drawable.color10, true);
                break;

        }
    }


    /**
     * Linear map of percent 0–100 onto the current range, floored. In cooling mode the span is 83,
     * so 50% gives 41.5 − 40 = 1.5, which becomes 1, and 10% gives 8.3 − 40 = −31.7, which becomes
     * −32, since floor rounds toward minus infinity.
     */
    private int getCalculatedTemperature(float percentage) {
        return (int)Math.floor((mMaxTemperature-mMinTemperature) / 100.0f * percentage + mMinTemperature);
    }

    /*
     * Update some class values based on the mode.
     * bool isHeating:  indicates whether the current fragment works as meter for Cold or Heat.
     */
    private void updateMode(boolean isHeating) {
        // Switching mode always resets the target, to the default temperature for heating or 0 for
        // cooling, and snaps the rotor to the matching fixed angle, so a target from the other
        // mode's range is not carried over.
        if (isHeating) {
            mMaxTemperature = HEATING_MAX;
            mMinTemperature = HEATING_MIN;
            mTargetTemperature = MeterDeviceInfo.DEFAULT_TEMP;
            setTargetTemperatureDisplayed(mTargetTemperature, true, true, 210.0f);

        } else {
            mMaxTemperature = COOLING_MAX;
            mMinTemperature = COOLING_MIN;
            mTargetTemperature = 0.0f;
            setTargetTemperatureDisplayed(mTargetTemperature, true, true, 180.0f);
        }
    }

}
