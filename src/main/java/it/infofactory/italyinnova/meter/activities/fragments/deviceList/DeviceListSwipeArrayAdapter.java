/*
 * Swipeable variant of the scan-result adapter that also offers a rename action per row. Besides
 * the list, it keeps an address set for duplicate checks and an address-to-item map for
 * getScanResult; both are filled only in add and emptied in clear. getView binds each row's name
 * and wires the label, row and connect button to connect or disconnect, and the rename button to
 * rename. getSwipeLayoutResourceId names the swipe container inside the row layout.
 */
package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import it.besservacuum.meter.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceListSwipeArrayAdapter extends ArraySwipeAdapter<ScanListResultItem>
{
    private Set<String> mScanResultsMacs = new HashSet<>();
    /**
     * Holds the same items as the list, keyed by address; it stays consistent only when items are
     * added and removed through add and clear.
     */
    private Map<String, ScanListResultItem> mScanResults = new HashMap<>();

    private Context mContext;
    private IConnectionActions mActions = null;

    public DeviceListSwipeArrayAdapter(Context context, IConnectionActions actions) {
        // -1 as the resource id: getView inflates its own row layout.
        super(context, -1);

        mContext = context;
        mActions = actions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.meter_list_group_swipable, null);
        }

        // Captured by the listeners below, which are rebound on every call so a recycled row acts
        // on its current item.
        final ScanListResultItem scanResult = getItem(position);

        TextView textView = convertView.findViewById(R.id.itemName);
        // Unlike the plain adapter there is no address fallback here, so a null name shows an
        // empty label.
        textView.setText(scanResult.getName());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActions != null)
                    mActions.connect(scanResult.getAddress(), scanResult.getName(), scanResult.isConnected());
            }
        });

        LinearLayout linearLayout = convertView.findViewById(R.id.singleItem);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActions != null)
                    mActions.connect(scanResult.getAddress(), scanResult.getName(), scanResult.isConnected());
            }
        });

        ImageButton imageButton = convertView.findViewById(R.id.bluetooth_connect_button);
        imageButton.setSelected(scanResult.isConnected());
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A connected item's button disconnects; any other item's button requests a
                // connection, passing false as the connected flag.
                if (scanResult.isConnected()) {
                    if (mActions != null)
                        mActions.disconnect();
                } else {
                    if (mActions != null)
                        mActions.connect(scanResult.getAddress(), scanResult.getName(), scanResult.isConnected());
                }
            }
        });

        ImageButton renameButton = convertView.findViewById(R.id.rename_button);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the item object, not just its address, so the handler can change the
                // shown name in place.
                if (mActions != null)
                    mActions.rename(scanResult);
            }
        });

        return convertView;
    }

    @Override
    public void add(ScanListResultItem scanResult)
    {
        // First entry per address wins; later results for the same address, even with a new signal
        // strength, are ignored.
        if (!mScanResultsMacs.contains(scanResult.getAddress())) {
            super.add(scanResult);
            mScanResultsMacs.add(scanResult.getAddress());
            mScanResults.put(scanResult.getAddress(), scanResult);
        }
    }

    @Override
    public void clear() {
        super.clear();
        mScanResultsMacs.clear();
        mScanResults.clear();
    }

    public boolean contains(String mac)
    {
        return mScanResultsMacs.contains(mac);
    }

    /**
     * Returns null for an address not added since the last clear.
     */
    public ScanListResultItem getScanResult(String address)
    {
        return mScanResults.get(address);
    }

    @Override
    public int getSwipeLayoutResourceId(int position)
    {
        // Same id for every position, since all rows use one layout.
        return R.id.swipe_item;
    }
}
