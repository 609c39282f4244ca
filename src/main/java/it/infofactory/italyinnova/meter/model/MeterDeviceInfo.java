/*
 * Keeps the app-side state of one BLE meter and its probes. serviceDiscovered creates a Probe for
 * each of the ten probe services, keyed by service UUID, and onNotificationReceived routes each
 * incoming notification to the Probe of its service, updating its temperature, probe id or signal
 * level. Most getters and setters act on the probe chosen with setSelectedProbe, and fall back to
 * DEFAULT_TEMP or UNKNOW when none is selected or registered. Status changes made through
 * setStatus are reported to the listener set with setCookEndNotification, and a temperature that
 * reaches the target moves a cooking probe to FINAL_KEEPING. A probe_num notification clears all
 * probes and asks the connection manager to rediscover services.
 */
package it.infofactory.italyinnova.meter.model;

import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.polidea.rxandroidble.RxBleDevice;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.ByteUtils;
import it.infofactory.iot.core.ble.BleConnectionManager;
import it.infofactory.iot.core.ble.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MeterDeviceInfo extends DeviceInfo {

	private static final String TAG = MeterDeviceInfo.class.getSimpleName();

	/**
	 * These bounds are public and not final, so the get...Diff methods below reflect any change
	 * made at run time; with the shown values they return 95, 59 and 71.
	 */
	public static float DEFAULT_TEMP = 55f;
	public static float MAX_HOUR_TIME = 71f;
	public static float MIN_HOUR_TIME = 0f;
	public static float MAX_MINUTE = 59f;
	public static float MIN_MINUTE = 0f;
	public static float MIM_WATER_TEMP = 0f;
	public static float MAX_WATER_TEMP = 95f;
	/**
	 * Five minutes in milliseconds (300000); Probe.checkTimeout marks a probe disconnected once
	 * this long has passed since its last temperature notification.
	 */
	public static long LAST_PROBE_TIMESTAMP_TIMEOUT = 5 * 60 * 1000;


    private CookingType cookingType;
    private String firmwareVersionMaster;
	private String firmwareVersionSlave;
	private String firmwareVersionPower;

	private boolean finalCooling = false;
	private boolean finalKeeping = false;

	/**
	 * Stays -1 until a count is set.
	 */
	private long totalCookingCounter = -1;
	public boolean isSameTemp = false;

	private boolean firmwareAlreadyChecked = false;

	private long currCookDuration = 0;
	private HashMap<UUID, Probe> mProbes = new HashMap<>();
	/**
	 * Key into mProbes; null, or a UUID with no registered probe, sends every selected-probe
	 * accessor down its fallback path.
	 */
	private UUID mSelectedProbe = null;
	private IChangeStateNotification mChangeStateNotification = null;

	private Integer rssi = 0;

	public MeterDeviceInfo(RxBleDevice device) {
		super(device);
	}

	public static float getWaterTempDiff() {
		return MAX_WATER_TEMP - MIM_WATER_TEMP;
	}

	public static float getTimeMinuteDiff() {
		return MAX_MINUTE - MIN_MINUTE;
	}

	public static float getTimeHourDiff() {
		return MAX_HOUR_TIME - MIN_HOUR_TIME;
	}
    
	public CookingType getCookingType() {
        return cookingType;
    }
	
	public void setCookingType(CookingType cookingType) {
        this.cookingType = cookingType;
    }
	
	public MeterStatus getStatus() {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			return MeterStatus.UNKNOW;
		}
		return probe.status;
	}

	/**
	 * Unlike the two-argument overload, this one does not log to Bugfender; the listener is called
	 * even when the new status equals the old one.
	 */
	public void setStatus(MeterStatus status) {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return;
		}
		MeterStatus oldStatus = probe.status;
		probe.status = status;
		// notifico all'interfaccia che lo stato è cambiato
		if (mChangeStateNotification != null) {
			mChangeStateNotification.onStateChange(probe, oldStatus, status);
		}
	}

	public void setRssi(Integer rssi) {
		this.rssi = rssi;
	}

	public Integer getRssi() {
		return this.rssi;
	}
	
	public void setStatus(Probe probe, MeterStatus status) {
        if (probe == null) {
			Log.e(TAG, "Probe " + probe + " not selected!");
			return;
		}
		MeterStatus oldStatus = probe.status;
        probe.status = status;
        Bugfender.i(TAG, "Probe " + probe.toString() + " old status=" + oldStatus + " new status=" + status);
		// notifico all'interfaccia che lo stato è cambiato
		if (mChangeStateNotification != null) {
			mChangeStateNotification.onStateChange(probe, oldStatus, status);
		}
    }

	public void setCookEndNotification(IChangeStateNotification changeStateNotification) {
		mChangeStateNotification = changeStateNotification;
	}
	
	/**
	 * Returns DEFAULT_TEMP (55) both with no selected probe and before the first temperature
	 * notification, so callers cannot tell a missing reading from a real 55.
	 */
	public float getCurrWaterTemperature() {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return DEFAULT_TEMP;
		} else {
			if (probe.currWaterTemperature == null) {
				return DEFAULT_TEMP;
			}
			return probe.currWaterTemperature;
		}
	}
	
	public void setCurrWaterTemperature(float currWaterTemperature) {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return;
		}
		probe.currWaterTemperature = currWaterTemperature;
	}
	
	public float getTargetTemperature() {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return DEFAULT_TEMP;
		} else {
			if (probe.targetTemperature == null) {
				return DEFAULT_TEMP;
			}
			return probe.targetTemperature;
		}
	}

	public void setTargetTemperature(float targetTemperature) {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return;
		}
		probe.targetTemperature = targetTemperature;
	}

	/**
	 * The target is written before the status change so the listener, called from setStatus,
	 * already sees the new target.
	 */
	public void startMonitor(float targetTemperature) {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return;
		}
		probe.targetTemperature = targetTemperature;
        setStatus(probe, MeterStatus.COOKING);
	}

	public void stopMonitor() {
		Probe probe = getSelectedProbe();
		if (probe == null) {
			Log.e(TAG, "Probe not selected!");
			return;
		}
		// The target goes back to DEFAULT_TEMP, the same value the getters report when none is
		// set.
		probe.targetTemperature = DEFAULT_TEMP;
		setStatus(probe, MeterStatus.WAITING);
	}

	public String getFirmwareVersionMaster() {
		return firmwareVersionMaster;
	}

	public void setFirmwareVersionMaster(String firmwareVersion) {
		this.firmwareVersionMaster = firmwareVersion;
	}

	public String getFirmwareVersionSlave() {
		return firmwareVersionSlave;
	}

	public void setFirmwareVersionSlave(String firmwareVersionSlave) {
		this.firmwareVersionSlave = firmwareVersionSlave;
	}

	public String getFirmwareVersionPower() {
		return firmwareVersionPower;
	}

	public void setFirmwareVersionPower(String firmwareVersionPower) {
		this.firmwareVersionPower = firmwareVersionPower;
	}
	
	public long getTotalCookingCounter() {
		return totalCookingCounter;
	}

	public void setTotalCookingCounter(long totalCookingCounter) {
		this.totalCookingCounter = totalCookingCounter;
	}
	
	@Override
	public String toString() {
		String str = " cookingType=[" + cookingType + "]" +
				" status=[" + getStatus() + "]";
		return super.toString() + str;
	}

	/**
	 * Check if a meter is in a state for which you can update the firmware
	 * @return true if the firmware can be updated
	 */
	public boolean isUpdatable () {
		Probe probe = getSelectedProbe();
		// With no probe selected the status is unknown, as getStatus reports it.
		MeterStatus status = MeterStatus.UNKNOW;
		if (probe != null) {
			status = probe.status;
		}
		// Firmware update is allowed only in WAITING, TERMINATED, CONFIGURE_WIFI, DISCLAIMER,
		// HIGH_TEMP_ALERT or INSERT_FOOD; any other status, including no selected probe, blocks
		// it.
		return (status != MeterStatus.COOKING &&
				status != MeterStatus.WARMING &&
				status != MeterStatus.COOLING &&
				status != MeterStatus.UNKNOW &&
				status != MeterStatus.FINAL_KEEPING &&
				status != MeterStatus.FINAL_COOLING &&
				status != MeterStatus.DELAYED_START);
	}
	
	/**
	 * Check if a meter is performing a cooking program
	 * @return true if it is a cooking program
	 */
	public boolean isCookingProgram () {
		if (getStatus () == MeterStatus.COOKING) {
			// A null cookingType also counts as a program here; only INSTANT_COOK is excluded.
			if (cookingType != CookingType.INSTANT_COOK)
				return true;
		}
		return false;
	}

	public boolean isCooking() {
		// Because it negates isUpdatable, this is also true with no selected probe or in WARMING,
		// COOLING or DELAYED_START, not only during COOKING.
		return !isUpdatable();
	}

	public boolean isFinalCooling() {
		return finalCooling;
	}

	public void setFinalCooling(boolean finalCooling) {
		this.finalCooling = finalCooling;
	}

	public boolean isFinalKeeping() {
		return finalKeeping;
	}

	public void setFinalKeeping(boolean finalKeeping) {

		this.finalKeeping = finalKeeping;
	}

	/**
	 * @return the firmwareAlreadyChecked
	 */
	public boolean isFirmwareAlreadyChecked() {
		return firmwareAlreadyChecked;
	}

	/**
	 * @param firmwareAlreadyChecked the firmwareAlreadyChecked to set
	 */
	public void setFirmwareAlreadyChecked(boolean firmwareAlreadyChecked) {
		this.firmwareAlreadyChecked = firmwareAlreadyChecked;
	}
	
	public long getCurrCookDuration() {
		return currCookDuration;
	}

	public void setCurrCookDuration(long currCookDuration) {
		this.currCookDuration = currCookDuration;
	}

	/**
	 * Returns the milliseconds elapsed since a fixed calendar point, divided by 200, and prints
	 * the current time to standard output on every call. Calendar months are zero-based, so the
	 * month argument 1 selects the second month.
	 */
	public static long getTimemillis() {

		System.out.println(System.currentTimeMillis() + "");
		Calendar c = Calendar.getInstance();
		c.set(2010, 1, 1, 0, 0, 0);

		return (System.currentTimeMillis() - c.getTimeInMillis()) / 200;
	}

	public boolean hasErrors() {
		return false;
	}

	public void setSelectedProbe(UUID uuid) {
		mSelectedProbe = uuid;
	}

	public UUID getSelectedProbeUUID() {
		return mSelectedProbe;
	}

	public Probe getSelectedProbe() {
		// A null selection finds nothing, since probes are only stored under discovered service
		// UUIDs.
		return mProbes.get(mSelectedProbe);
	}

	@Override
	public void onNotificationReceived(UUID serviceUuid, UUID notificationUuid, byte[] value, BleConnectionManager connectionManager) {
		// Notifications are looked up by their service UUID, the same key serviceDiscovered used,
		// so each probe service feeds its own Probe.
		Probe probe = mProbes.get(serviceUuid);
		if (probe != null) {
			Bugfender.d(TAG, "Updating probe " + serviceUuid);
			if (notificationUuid.equals(MeterGattConfiguration.monitor_temperature)) {

				Bugfender.d(TAG, "onNotificationReceived(monitor_temperature): new value=" + ByteArrayUtils.printBytesinHexStr(value) + " for service " + serviceUuid);

				// The two bytes are combined by ByteUtils and divided by 10, so a combined value
				// of 655 becomes 65.5.
				probe.currWaterTemperature = ByteUtils.getIntValue(value[0], value[1]) / 10f;
				Bugfender.d(TAG, "new temperature " + probe.currWaterTemperature);
				// This byte pair is the probe-missing marker; it decodes to -100.0, which the
				// screens show as "--", and it never ends cooking.
				if (value[0] == -4 && value[1] == 24) {
					probe.waterProbeMissing = true;
				}
				else {
					probe.waterProbeMissing = false;
				}
				// A heating probe finishes when the reading reaches or passes the target, a
				// cooling probe when it falls to or below it. In both cases only a probe in
				// COOKING moves to FINAL_KEEPING, through setStatus, so the listener is told.
				// Example: with target 60.0, a reading of 60.0 on a heating probe switches it.
				if (probe.heat) {
					if (probe.currWaterTemperature != null && probe.targetTemperature != null && probe.currWaterTemperature >= probe.targetTemperature && probe.status == MeterStatus.COOKING) {
						setStatus(probe, MeterStatus.FINAL_KEEPING);
					}
				} else {
					if (!probe.waterProbeMissing && probe.currWaterTemperature != null && probe.targetTemperature != null && probe.currWaterTemperature <= probe.targetTemperature && probe.status == MeterStatus.COOKING) {
						setStatus(probe, MeterStatus.FINAL_KEEPING);
					}
				}
				// Only temperature notifications refresh the timeout clock; probe id and level
				// notifications do not keep a probe counted as connected.
				probe.resetLastUpdateTimestamp();
			} else if (notificationUuid.equals(MeterGattConfiguration.probe_uuid)) {
				probe.uuid = ByteArrayUtils.printBytesinHexStr(value);
				Bugfender.d(TAG, "onNotificationReceived(probe_uuid): new value=" + ByteArrayUtils.printBytesinHexStr(value) + " for service " + serviceUuid);

			} else if (notificationUuid.equals(MeterGattConfiguration.level)) {
				// The signal level is the byte value from ByteUtils shifted down by a fixed 146.
				probe.rssi = ByteUtils.getIntValue(value[0]) - 146f;
				Bugfender.d(TAG, "onNotificationReceived(level): new value=" + probe.rssi + " for service " + serviceUuid);
			}
		} else if (notificationUuid.equals(MeterGattConfiguration.probe_num)) {
			Bugfender.d(TAG, "onNotificationReceived(probe_num): new value=" + ByteArrayUtils.printBytesinHexStr(value) + " for service " + serviceUuid);
			Bugfender.i(TAG, "onNotificationReceived(probe_num): reloading services");
			// Probes are cleared before the reload so services no longer offered do not survive.
			// serviceDiscovered then rebuilds the map with fresh Probe objects, which loses their
			// status and targets, and the selected UUID may no longer match any probe.
			mProbes.clear();
			connectionManager.reloadBleServices();
		} else {
			Log.e(TAG, "Invalid probe for service " + serviceUuid.toString());
		}
	}

	public Probe getProbe(UUID serviceUuid) {
		return mProbes.get(serviceUuid);
	}

	public List<Probe> getProbes() {
		ArrayList<Probe> list = new ArrayList<>(mProbes.values());
		// Sorted by the probe id string from probe_uuid notifications. Probes without one compare
		// equal to any other, and because the sort is stable they keep the map's unspecified
		// order.
		Collections.sort(list);
		return list;
	}

	@Override
	public void serviceDiscovered(BluetoothGattService service) {
		// Only the ten probe services create a Probe; the pairing service, though part of the
		// configuration, is ignored here. Discovering a service again replaces its Probe with a
		// new one in WAITING.
		if (service.getUuid().compareTo(MeterGattConfiguration.probe1) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe2) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe3) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe4) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe5) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe6) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe7) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe8) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe9) == 0 ||
				service.getUuid().compareTo(MeterGattConfiguration.probe10) == 0) {
			Bugfender.i(TAG, "Adding probe for service " + service.getUuid().toString());
			mProbes.put(service.getUuid(), new Probe(service));
			Bugfender.i(TAG, "Current registered probes " + mProbes.keySet().size());
		}
	}


	/**
	 * Holds the state of one probe. It starts in WAITING with heat true and null readings until
	 * notifications arrive; sorting uses its probe id string.
	 */
	public class Probe implements Comparable<Probe>{
		private BluetoothGattService mService = null;
		public Boolean waterProbeMissing = null;
		public Float currWaterTemperature = null;
		public Float rssi = null;
		public Boolean connected = false;

		public Float targetTemperature = null;
		public MeterStatus status = MeterStatus.WAITING;
		/**
		 * The clock starts at construction, so a new probe counts as connected for its first five
		 * minutes even before any temperature arrives.
		 */
		private long lastUpdateTimestamp = System.currentTimeMillis();
		public Integer colorNum = null;
		public  boolean heat=true;
		public String uuid = null;

		public Probe(BluetoothGattService service) {
			mService = service;
		}

		public BluetoothGattService getService() {
			return mService;
		}

		public boolean shouldBlink() {
			return (status == MeterStatus.FINAL_COOLING || status == MeterStatus.FINAL_KEEPING);
		}

		public void resetLastUpdateTimestamp() {
			Bugfender.d(TAG, "Connection timeout reset for probe " + uuid);
			lastUpdateTimestamp = System.currentTimeMillis();
		}

		public boolean isLastUpdateTimeoutExceeded() {
			// The comparison is strictly greater: exactly 300000 ms after the last update the
			// probe still counts as fresh.
			return System.currentTimeMillis() > (lastUpdateTimestamp + LAST_PROBE_TIMESTAMP_TIMEOUT);
		}

		/**
		 * Within this class connected changes only here, so it stays as it was until this is
		 * called.
		 */
		public void checkTimeout() {
			if (isLastUpdateTimeoutExceeded()) {
				Log.w(TAG, System.currentTimeMillis() + " exceeds " + (lastUpdateTimestamp + LAST_PROBE_TIMESTAMP_TIMEOUT) + " timeout");
				Log.w(TAG, "Connection timeout exceeded for probe " + uuid);
				connected = false;
			} else {
				connected = true;
			}
		}

		@Override
		public int compareTo(Probe probe) {
			if(uuid != null && probe.uuid !=null)
			return uuid.compareTo(probe.uuid);
			else return 0;
		}
	}


	private void updateProbeList() {
		mProbes.clear();
	}

	/**
	 * Sets isSameTemp to true only when every probe reads exactly zero; with no probes registered
	 * it ends true.
	 */
	private void checkSameTemp() {
		isSameTemp = false;
		Collection<Probe> probes = mProbes.values();
		for(Probe p : probes) {
			if(p.currWaterTemperature != 0) {
				return;
			}
		}
		isSameTemp = true;
	}

	/**
	 * Example: 100 °C gives 212 °F, and fahrenheitToCelsius(212) gives 100 back.
	 */
	public static float celsiusToFahrenheit(float c) {
		return (c * 1.8f) + 32f;
	}

	public static float fahrenheitToCelsius(float f) {
		return (f - 32f) / 1.8f;
	}
}
