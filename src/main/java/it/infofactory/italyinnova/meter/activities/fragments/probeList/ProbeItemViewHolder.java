/*
 * Caches the child views of one inflated probe row so the list adapter can fill them on each bind
 * without searching the row again; the public fields are what the adapter writes into.
 */
package it.infofactory.italyinnova.meter.activities.fragments.probeList;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.besservacuum.meter.R;

@Deprecated
public class ProbeItemViewHolder extends RecyclerView.ViewHolder {

    private final ProbeListArrayAdapter probeListAdapter;
    public LinearLayout iconContainer;
    public ImageView probeIcon;
    public TextView targetTemperature;
    public TextView waterTemperature;

    /**
     * Each view is looked up once, when the row is created, and the holder keeps the adapter that
     * created it.
     */
    public ProbeItemViewHolder(View view, ProbeListArrayAdapter adapter) {
        super(view);
        this.probeListAdapter = adapter;
        iconContainer = view.findViewById(R.id.iconContainer);
        probeIcon = view.findViewById(R.id.probe_icon);
        targetTemperature = view.findViewById(R.id.targetTemperature);
        waterTemperature = view.findViewById(R.id.waterTemperature);
    }

}
