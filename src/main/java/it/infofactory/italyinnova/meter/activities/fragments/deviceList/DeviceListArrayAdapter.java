/*
 * List adapter that shows scan results as rows and routes row taps to an IConnectionActions. add
 * skips any item whose address is already in mScanResultsMacs, and clear empties the list and that
 * set together, so each address appears once between clears. getView shows the name, or the
 * address when the name is null. It wires the row, its label and its connect button to connect,
 * and the button to disconnect instead when the item is already connected.
 */
package it.infofactory.italyinnova.meter.activities.fragments.deviceList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.besservacuum.meter.R;

import java.util.HashSet;
import java.util.Set;

public class DeviceListArrayAdapter extends ArrayAdapter<ScanListResultItem>
{
    /**
     * Addresses currently listed, kept in step with the items by add and clear so duplicate checks
     * need no pass over the list.
     */
    private Set<String> mScanResultsMacs = new HashSet<>();

    private Context mContext;
    private IConnectionActions mActions = null;

    public DeviceListArrayAdapter(Context context, IConnectionActions actions) {
        // -1 stands in the resource id because getView inflates its own layout and never uses the
        // default one.
        super(context, -1);

        mContext = context;
        mActions = actions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Reuses a recycled row when the list supplies one; only when none is given is a new row
        // inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.meter_list_item, null);
        }

        // Final so the listeners below capture this row's item; they are reattached on every bind,
        // so a recycled row never acts on the item it showed before.
        final ScanListResultItem scanResult = getItem(position);

        TextView textView = convertView.findViewById(R.id.itemName);
        if (scanResult.getName() == null)
            textView.setText(scanResult.getAddress());
        else
            textView.setText(scanResult.getName());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("textView.setOnClickListener");
                if (mActions != null)
                    mActions.connect(scanResult.getAddress(), scanResult.getName(), scanResult.isConnected());
            }
        });

        LinearLayout linearLayout = convertView.findViewById(R.id.singleItem);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("item.setOnClickListener");
                if (mActions != null)
                    mActions.connect(scanResult.getAddress(), scanResult.getName(), scanResult.isConnected());
            }
        });

        ImageButton imageButton = convertView.findViewById(R.id.bluetooth_connect_button);
        // Selected state reflects whether this item is connected.
        imageButton.setSelected(scanResult.isConnected());
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A connected item's button disconnects; any other item's button requests a
                // connection.
                if (scanResult.isConnected()) {
                    if (mActions != null)
                        mActions.disconnect();
                } else {
                    if (mActions != null)
                        mActions.connect(scanResult.getAddress(), scanResult.getName(), scanResult.isConnected());
                }
            }
        });

        return convertView;
    }

    @Override
    public void add(ScanListResultItem scanResult)
    {
        // Duplicates by address are silently dropped, so a device seen twice keeps its first
        // entry, name and connected flag.
        if (!mScanResultsMacs.contains(scanResult.getAddress())) {
            super.add(scanResult);
            mScanResultsMacs.add(scanResult.getAddress());
        }
    }

    @Override
    public void clear() {
        super.clear();
        mScanResultsMacs.clear();
    }

    /**
     * Answers from the address set, so it matches the list only while items go in and out through
     * this class's add and clear.
     */
    public boolean contains(String mac)
    {
        return mScanResultsMacs.contains(mac);
    }
}
