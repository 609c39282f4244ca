package it.infofactory.italyinnova.meter.activities.fragments.probeList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.besservacuum.meter.R;
import it.infofactory.italyinnova.meter.model.MeterDeviceInfo;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Shows one row per probe, with the icon picked by the row's position and the temperatures
 * formatted to one decimal place.
 */
@Deprecated
public class ProbeListArrayAdapter extends RecyclerView.Adapter<ProbeItemViewHolder> {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private List<MeterDeviceInfo.Probe> mProbes;

    private int[] mProbeColors;
    private int[] mProbeIcons;
    private DecimalFormat mFloatFormat = new DecimalFormat("0.0");

	public ProbeListArrayAdapter(Context context, List<MeterDeviceInfo.Probe> probes) {
		mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
		mProbes = probes;
		// Both arrays are read once here, so later resource changes do not reach an existing
		// adapter.
		mProbeColors = context.getResources().getIntArray(R.array.probe_backgrounds);
		mProbeIcons = context.getResources().getIntArray(R.array.probe_icons);
	}

	/**
	 * Replaces the list only; the caller must call notifyDataSetChanged so the rows are redrawn.
	 */
	public void setProbes(List<MeterDeviceInfo.Probe> probes) {
		mProbes = probes;
	}

	@Override
	public ProbeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.probe_item, parent, false);
		return new ProbeItemViewHolder(v, this);
	}

	@Override
	public void onBindViewHolder(ProbeItemViewHolder holder, int position) {
		// A null entry still takes a row but leaves its views as they were, so a recycled row
		// keeps the previous probe's text.
		MeterDeviceInfo.Probe p = mProbes.get(position);
		if (p != null) {
			// The icon is chosen by list position, not by any field of the probe.
			holder.probeIcon.setImageResource(this.mProbeIcons[position]);
			if (p.connected) {
				if (p.targetTemperature != null)
					updateTemperatureLabel(p.targetTemperature, false, mFloatFormat, holder.targetTemperature);
				if (p.currWaterTemperature != null)
					updateTemperatureLabel(p.currWaterTemperature, false, mFloatFormat, holder.waterTemperature);
			} else {
				// A disconnected probe writes the no-value -100 into the water label, and its
				// target label is left untouched.
				updateTemperatureLabel(-100f, false, mFloatFormat, holder.waterTemperature);
			}
		}
    }

	@Override
	public int getItemCount() {
		return mProbes.size();
	}

    /**
     * The no-value range is checked on the Celsius value, before any conversion to Fahrenheit.
     */
    protected void updateTemperatureLabel(float temperature, boolean useCelsius, DecimalFormat floatFormat, TextView textView) {
        String currentScaleDes = useCelsius ? "\u00b0C" : "\u00b0F";
        // Any value in (-101, -100] °C shows "--" with no unit; all other values get one
        // decimal place and the unit, for example 21.46 shows as "21.5°F" once converted.
        if (temperature > -101f && temperature <= -100f) {
            textView.setText("--");
        } else {
            if (!useCelsius)
                temperature = MeterDeviceInfo.celsiusToFahrenheit(temperature);
            textView.setText(floatFormat.format(temperature) + currentScaleDes);
        }

    }

}
