/*
 * Base fragment that turns device and command callbacks into UI changes on its host MainActivity,
 * such as dialogs and a busy indicator, and rings a repeating end-of-cooking sound on status
 * changes. Nearly every UI action goes through getMainActivity(), which is null while the fragment
 * is detached, so most helpers check it and quietly do nothing. The sound loop shares
 * currSoundCount and soundHandler: onStateChange sets the count and plays the first ding, each
 * playEndOfCooking decrements it and reposts soundRunnable, and clearSound zeroes it and drops any
 * pending post. The class also keeps a back-fragment link for navigation, plus helpers for
 * temperature labels, tinted drawables and device names.
 */
package it.infofactory.italyinnova.meter.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.bugfender.sdk.Bugfender;

import it.besservacuum.meter.R;
import it.infofactory.android.utils.FormatUtils;
import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.NameManager;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;
import it.infofactory.iot.core.ble.ICommand;
import it.infofactory.italyinnova.meter.MeterApplication;
import it.infofactory.italyinnova.meter.activities.fragments.deviceList.ListFragment;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;
import it.infofactory.italyinnova.meter.model.MeterStatus;
import it.infofactory.italyinnova.meter.wifi.command.ConnectCommand;

import java.text.DecimalFormat;

public abstract class MeterFragment extends Fragment {

    private static final String TAG = "VacookFragment";

    public abstract String getFragmentName();

    /**
     * Target of onBackPressed; while null, back only hides the keyboard and canGoBack reports
     * false.
     */
    private MeterFragment mBackFragment = null;

    private boolean isShowingErrors = false;
    private boolean isShowingInfo = false;

    /**
     * Status seen by the previous didUpdated call, so the next call can tell whether the status
     * changed; cleared on resume.
     */
    private MeterStatus lastStatus = null;

    // Ding sound every 2 sec for 5 times
    private int soundDelay = 2000; // 2 sec
    private int soundCount = 5; // 5 x
    private int currSoundCount = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so every
     * repeated ding runs on that thread.
     */
    private Handler soundHandler;

    public MeterFragment() {
        super();
        soundHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any dialog left open by the host is closed and status tracking starts over, so the first
        // update after resuming is never compared with a stale status.
        hideDialog();
        lastStatus = null;
        isShowingInfo = false;
    }

    @Deprecated
    protected void selectDevice(String deviceAddress) {
    }

    /**
     * selectDevice is an empty hook here; it only runs when both a connection manager and its
     * device info exist.
     */
    public void didConnected(String deviceAddress) {
        Bugfender.d(TAG, "default didConnected device with address [" + deviceAddress + "]");
        if (getConnectionManager() != null) {
            if (getConnectionManager().getDeviceInfo() != null) {
                selectDevice(deviceAddress);
            }
        }

    }

    public void didDisconnected(String deviceAddress) {
        Bugfender.d(TAG, "default didDisconnected device with address [" + deviceAddress + "]");
    }

    /**
     * Closes dialogs that no longer match the device state, and records the current status at the
     * end of every call, including calls that hide nothing.
     */
    @Deprecated
    public void didUpdated(String deviceAddress) {
        Bugfender.d(TAG, "default didUpdated device with address [" + deviceAddress + "]");

        BleConnectionManager bleConnectionManager = getBleConnectionManager();
        if (bleConnectionManager == null) {
            return;
        }

        // Assumes the manager's device info is a MeterDeviceInfo; any other subtype makes this
        // cast throw.
        MeterDeviceInfo deviceInfo = (MeterDeviceInfo) bleConnectionManager.getDeviceInfo();

        // device errors are not shown in a dialog here
        if (deviceInfo == null || !deviceInfo.hasErrors() || isShowingErrors) {
            // The info dialog is hidden only once the status differs from the one recorded on the
            // previous update.
            if (isShowingInfo && deviceInfo != null && deviceInfo.getStatus() != lastStatus) {
                lastStatus = null;
                isShowingInfo = false;
                hideDialog();

            }
            else if (deviceInfo != null && !deviceInfo.hasErrors() && isShowingErrors) {
                MainActivity mainActivity = getMainActivity();
                if (mainActivity != null) {
                    mainActivity.hideDialog();
                    isShowingErrors = false;
                }
            } else if (bleConnectionManager.getDeviceInfo() == null && isShowingErrors) {
                MainActivity mainActivity = getMainActivity();
                if (mainActivity != null) {
                    mainActivity.hideDialog();
                    isShowingErrors = false;
                }

            }

        }

        // Null when no device is present, so the next update with a device always counts as a
        // status change.
        lastStatus = deviceInfo != null ? deviceInfo.getStatus() : null;

    }

    /**
     * Only logs whichever of the three values are non-null; nothing is shown to the user.
     */
    public void onError(String deviceAddress, Integer errorCode, String errorMessage, Integer commandId) {
        Bugfender.d(TAG, "default onError in device with address [" + deviceAddress + "]");
        if (errorCode != null) {
            Log.w(TAG, "errorCode [" + errorCode + "]");
        }
        if (errorMessage != null) {
            Log.w(TAG, "error message [" + errorMessage + "]");
        }
        if (commandId != null) {
            Log.w(TAG, "commandId [" + commandId + "]");
        }



    }

    /**
     * Progress reaches the host only for the two command class names below, compared
     * case-insensitively; for any other action it is only logged.
     */
    public void onCommandProgress(String deviceAddress, String action, byte[] payload, int progress, int total) {
        Bugfender.d(TAG, "default onCommandProgress in device with address [" + deviceAddress + "] (" + progress + "/" + total + ") for action " + action);
        if (action != null) {
            Bugfender.i(TAG, "action [" + action + "]");
        }
        if (payload != null) {
            Bugfender.i(TAG, "response [" + ByteArrayUtils.printBytesinHexStr(payload) + "]");
        }

        if ("it.infofactory.besservacuum.vacook.wifi.command.ConnectCommand".equalsIgnoreCase(action) || "it.infofactory.besservacuum.vacook.wifi.command.SynchronizeCommand".equalsIgnoreCase(action)) {
            // Integer math, multiplied before dividing so a fraction survives, for example 3 of 8
            // gives 300 / 8 = 37; a total of 0 throws ArithmeticException.
            int perc = (progress * 100) / total;
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.updateActivityMessage(FormatUtils.format(getContext(), R.string.update_user_programs_progress, perc));
            }
        }

    }

    /**
     * Hides the busy indicator that enqueueCommand showed when it queued the command.
     */
    public void onCommandSuccessiful(String deviceAddress, String action, byte[] response) {
        Bugfender.d(TAG, "default onCommandSuccessiful in device with address [" + deviceAddress + "]");
        if (action != null) {
            Bugfender.i(TAG, "action [" + action + "]");
        }
        if (response != null) {
            Bugfender.i(TAG, "response [" + ByteArrayUtils.printBytesinHexStr(response) + "]");
        }

        // close activity
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.showActivity(false);
        }

    }

    /**
     * Hides the busy indicator just like a success does, and also disconnects when the action
     * equals ConnectCommand.FAILED.
     */
    public void onCommandFailed(String deviceAddress, String action, byte[] response) {
        Bugfender.d(TAG, "default onCommandFailed in device with address [" + deviceAddress + "]");
        if (action != null) {
            Log.w(TAG, "action [" + action + "]");
        }
        if (response != null) {
            Log.w(TAG, "response [" + ByteArrayUtils.printBytesinHexStr(response) + "]");
        }

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null ) {
            mainActivity.showActivity(false);
        }

        // disconnect
        if (ConnectCommand.FAILED.equalsIgnoreCase(action)) {
            getConnectionManager().disconnect();
        }
    }


    public void onStateChange(MeterDeviceInfo.Probe probe, MeterStatus from, MeterStatus to) {
        Bugfender.i(TAG, "onStateChange " + from  + " => " + to);

        // A change to any of these statuses stops a sound that is still repeating; a repeat of
        // the same status leaves it ringing.
        if (to != from && (to == MeterStatus.UNKNOW ||
        to == MeterStatus.COOKING ||
        to == MeterStatus.WARMING ||
        to == MeterStatus.COOLING ||
                to == MeterStatus.FINAL_KEEPING ||
                 to == MeterStatus.FINAL_COOLING
                || to == MeterStatus.DELAYED_START)) {
            clearSound();
        }


        // Both final statuses also appear in the list above, so clearSound has already cancelled
        // any earlier loop before this one restarts.
        if ( (to == MeterStatus.FINAL_COOLING||
                to == MeterStatus.FINAL_KEEPING) && to != from) { // play sounds
            // Resetting to 5 gives six dings in all: one now with the count at 5, then one more
            // after each decrement down to 0.
            currSoundCount = soundCount;
            playEndOfCooking();
        }
    }

    /**
     * getActivity() is null while the fragment is not attached, and this cast fails if the host is
     * not a MainActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Null while detached; otherwise the host's application object.
     */
    protected MeterApplication getVacookApplication() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return null;
        }

        return mainActivity.getMeterApplication();
    }

    /**
     * Unlike most helpers here, this does not check for a missing host.
     */
    protected void openDrawer() {
        getMainActivity().openDrawer();
    }

    /**
     * Reads the host's getConnectionManager(); didUpdated instead uses getBleConnectionManager()
     * below, while most other helpers here use this one.
     */
    @Deprecated
    protected BleConnectionManager getConnectionManager() {
        if (getMainActivity() != null) {
            return getMainActivity().getConnectionManager();
        }
        return null;
    }

    protected BleConnectionManager getBleConnectionManager() {
        if (getMainActivity() != null) {
            return getMainActivity().getBleConnectionManager();
        }
        return null;
    }

    /**
     * Falls back to the select-meter prompt when there is no manager or no device; otherwise
     * returns the name getDeviceName resolves.
     */
    protected String getSelectedVacookName() {

        BleConnectionManager bleConnectionManager = getConnectionManager();
        if (bleConnectionManager == null) {
            Bugfender.d(TAG, "Connection manager not initialized...");
            return getActivity().getString(R.string.dashboard_select_meter);
        }
        DeviceInfo deviceInfo = bleConnectionManager.getDeviceInfo();
        if (deviceInfo == null) {
            Bugfender.d(TAG, "no device selected");
            return getActivity().getString(R.string.dashboard_select_meter);
        }

        return getDeviceName(deviceInfo);
    }

    /**
     * The keyboard is hidden first, whether or not there is a fragment to return to.
     */
    public void onBackPressed() {
        hideKeyboard();
        if (mBackFragment != null) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.gotoFragment(mBackFragment, false);
            }
        }
    }

    public void setBackFragment(MeterFragment backFragment) {
        this.mBackFragment = backFragment;
    }

    protected boolean canGoBack() {
        return mBackFragment != null;
    }

    protected MeterFragment getBackFragment() {
        return mBackFragment;
    }

    /**
     * A null activity is only logged, and nothing is sent.
     */
    protected void enqueueCommand(ICommand command) {
        MainActivity mainActivity = getMainActivity();
        if ( mainActivity == null) {
            Log.e(TAG, "No MAIN activity ???");
            return;
        }
        // With no device, an error dialog appears and nothing is queued; otherwise the busy
        // indicator appears first and is hidden again by onCommandSuccessiful or onCommandFailed.
        if (getConnectionManager().getDeviceInfo() == null) {
            mainActivity.showDialog("ERROR", "no selected device");
        } else {
            mainActivity.showActivity(true);
            getConnectionManager().enqueue(command);
        }
    }

    /**
     * The int overloads pass resource ids; both two-argument forms show the cancel button by
     * default.
     */
    protected void showDialog(int title, int message) {
        showDialog(title, message, true);
    }
    protected void showDialog(int title, int message, boolean showCancelButton) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.showDialog(title, message, showCancelButton);
        }
    }
    protected void showDialog(String title, String message, boolean showCancelButton) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.showDialog(title, message, showCancelButton);
        }
    }
    protected void showDialog(String title, String message) {
        showDialog(title, message, true);
    }

    /**
     * Nothing happens while detached.
     */
    protected void hideDialog() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.hideDialog();
        }
    }

    protected void showDialog(String title, String message, Integer titleResourceIdPrimaryButton, DialogInterface.OnClickListener onClickListenerPrimaryButton, Integer titleResourceIdSecondaryButton, DialogInterface.OnClickListener onClickListenerSecondaryButton) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.showDialog(title, message, titleResourceIdPrimaryButton, onClickListenerPrimaryButton, titleResourceIdSecondaryButton, onClickListenerSecondaryButton);
        }
    }

    /**
     * Shows or hides the host's busy indicator, and does nothing while detached.
     */
    protected void showActivity(boolean show) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.showActivity(show);
        }
    }

    /**
     * Reports false while detached, whatever the host's state.
     */
    protected boolean isShowingDialog() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            return mainActivity.isDialogOpened();
        }
        return false;
    }

    protected boolean isShowingActivity() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            return mainActivity.isShowingActivity();
        }
        return false;
    }

    /**
     * Null when there is no manager or no selected device.
     */
    @Deprecated
    protected MeterDeviceInfo getSelectedDeviceInfo() {
        BleConnectionManager connectionManager = getConnectionManager();
        if (connectionManager != null) {
            if (connectionManager.getDeviceInfo() != null) {
                return (MeterDeviceInfo) connectionManager.getDeviceInfo();
            }
        }
        return null;
    }

    @Deprecated
    private void selectAndConnect(MeterDeviceInfo deviceInfo) { }

    /**
     * Zeroing the count stops the chain even if the ding is already playing, since
     * playEndOfCooking reposts only while the count is above zero.
     */
    public void clearSound() {
        Bugfender.d(TAG, "Clear sound");
        currSoundCount = 0;
        soundHandler.removeCallbacks(soundRunnable);
    }

    /**
     * One ding per call; the repeat is scheduled after the try, so a ding that fails to play does
     * not end the loop.
     */
    protected void playEndOfCooking() {
        try {
            Bugfender.d(TAG, "End of cooking: play sound (count=" + currSoundCount + ")");
            // Ding!
            MediaPlayer player = MediaPlayer.create(getContext(), R.raw.ding);
            // MediaPlayer.create returns null when it cannot build a player; the exception that
            // follows is caught below and only logged.
            player.setVolume(1f, 1f);
            // Each ding has its own player, released once it has played.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
            Bugfender.d(TAG, "End of cooking: played sound");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
        }

        // Trace: a count of 1 plays, drops to 0 and posts once more; that final call plays but
        // posts nothing, ending the chain.
        if (currSoundCount > 0) {

            currSoundCount--;
            soundHandler.postDelayed(soundRunnable, soundDelay);
        }
    }

    /**
     * A single shared instance, so removeCallbacks in clearSound can match and remove the pending
     * post.
     */
    private Runnable soundRunnable = new Runnable() {
        @Override
        public void run() {
            playEndOfCooking();
        }
    };

    /**
     * Null gives false; otherwise the whole string must match Android's EMAIL_ADDRESS pattern.
     */
    public static final boolean isValidEmail(String target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * A null reading shows "--" with the unit; a sentinel reading shows "--" alone.
     */
    protected void updateTemperatureLabel(Float degrees, boolean usingCelsius, DecimalFormat df, TextView outLabel) {
        String deg = usingCelsius ? "°C" : "°F";
        if (degrees == null) {
            outLabel.setText("--"+deg);
        } else {
            // Readings in (-101, -100] °C are treated as "no value" and shown as bare "--"; the
            // sentinel is tested before any conversion to Fahrenheit.
            if (degrees > -101.0f && degrees <= -100.0f) {
                // For example -100.0 and -100.5 show "--", but -101.0 and -99.9 are formatted as
                // temperatures.
                outLabel.setText("--");
            } else {
                if (!usingCelsius) {
                    // Converted only after the sentinel check, so the sentinel is always tested in
                    // Celsius.
                    degrees = MeterDeviceInfo.celsiusToFahrenheit(degrees);
                }
                outLabel.setText(df.format(degrees) + deg);
            }
        }
    }

    /**
     * The df argument is not used; only deltadf formats the value.
     */
    protected void updateTemperatureDeltaLabel(float degrees, boolean usingCelsius, DecimalFormat df, DecimalFormat deltadf, TextView outLabel) {
        String deg = usingCelsius ? "°C" : "°F";
        if (!usingCelsius) {
            // A difference scales by 1.8 with no +32 offset, so a 10 °C delta is shown as 18 °F.
            degrees *= 1.8f;
        }

        // Here the sentinel range is tested after scaling, unlike updateTemperatureLabel above.
        if (degrees > -101.0f && degrees <= -100.0f) {
            outLabel.setText("--");
        } else {
            outLabel.setText(deltadf.format(degrees) + deg);
        }
    }

    /**
     * The string resource receives the converted value and the unit symbol as two format
     * arguments.
     */
    protected void updateTemperatureLabel(int resId, float degrees, boolean usingCelsius, TextView outLabel) {
        String deg = usingCelsius ? "°C" : "°F";
        if (!usingCelsius) {
            degrees = MeterDeviceInfo.celsiusToFahrenheit(degrees);
        }
        outLabel.setText(FormatUtils.format(getContext(), resId, degrees, deg));
    }


    /**
     * Opens the device list with a visible back button and this fragment as its back target.
     */
    protected void selectVacookButtonPressed() {

        ListFragment listFragment = new ListFragment();
        listFragment.setBackFragment(this);
        listFragment.setHideBackButton(false);
        getMainActivity().gotoFragment(listFragment, true);
    }

    protected void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getActivity().getCurrentFocus();
        // Hiding the keyboard needs a window token, so without a focused view nothing is done.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected String getDeviceName(DeviceInfo deviceInfo) {
        return getDeviceName(deviceInfo.getAddress(), deviceInfo.getName());
    }

    /**
     * The address serves as the default name when the device has none; NameManager.loadName
     * receives the address and that default, and its result is returned.
     */
    protected String getDeviceName(String address, String name) {
        name = name == null ? address : name;
        name = NameManager.loadName(getContext(), address, name);
        return name;
    }

    /**
     * Returns a tinted copy of the drawable resource, for use as a view background.
     */
    public static Drawable updateDrawableBackgroundColor(Context context, int resId, @ColorInt int color) {

        Drawable someDrawable = AppCompatResources.getDrawable(context, resId);
        // Mutated so the tint stays on this copy and not on every drawable of the resource, and
        // wrapped before tinting so the tint works on older platforms through the compat drawable.
        someDrawable = DrawableCompat.wrap(someDrawable.mutate());
        DrawableCompat.setTint(someDrawable, color);
        return someDrawable;
    }

    /**
     * Replaces the color's alpha before tinting, for example alpha 128 on 0xFFFF0000 gives
     * 0x80FF0000; ColorUtils throws for alpha outside 0 to 255.
     */
    public static Drawable updateDrawableBackgroundColor(Context context, int resId, @ColorInt int color, int alpha) {
        color = ColorUtils.setAlphaComponent(color, alpha);
        return updateDrawableBackgroundColor(context, resId, color);
    }

    /**
     * All three overloads end in the last one, which returns true for every argument and shows no
     * dialog.
     */
    @Deprecated
    protected boolean checkInternetConnectivity() {
        return checkInternetConnectivity(true);
    }

    @Deprecated
    protected boolean checkInternetConnectivity(boolean showDialog) {
        return checkInternetConnectivity(showDialog, false);
    }

    @Deprecated
    protected boolean checkInternetConnectivity(boolean showDialog, boolean allowMobileInternet) {
        return true;
    }

    protected Integer getColor(int index) {

        int colors[] = getResources().getIntArray(R.array.probe_colors);

        // An index outside the probe_colors array, such as -1 or its length, gives null instead of
        // throwing.
        if (index >= 0 && index < colors.length) {
            return colors[index];
        }

        return null;
    }
}
