/*
 * Shows the VPN entries in a ListView through VPNListAdapter, with the current item highlighted,
 * and reports taps to an optional listener. onCreateView builds the adapter from the fields as
 * they are at that moment, so setData and the listener should be set before the view is created. A
 * later setData replaces the fields but not the adapter that already exists.
 */
package com.dordabex.simpleovpncon.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.adapter.VPNListAdapter;
import com.dordabex.simpleovpncon.vpndata.VPNDataItem;

import java.util.ArrayList;

public class VPNListFragment  extends Fragment {

    /**
     * Callback receiving the entry the user tapped.
     */
    public interface VPNListFragmentListener {
        void OnVPNSelected(VPNDataItem item);
    }

    /**
     * Starts empty so the view can be created even if setData is never called.
     */
    protected ArrayList<VPNDataItem> vpnList = new ArrayList<VPNDataItem>();
    /**
     * Default current item with empty strings, zeros and false flags, kept until setData supplies
     * a real one.
     */
    protected VPNDataItem currentVPNItem = new VPNDataItem("", "", "", 0, 0, false, false);
    /**
     * While null, taps only update the highlighted row.
     */
    protected VPNListFragmentListener delegate= null;

    public VPNListFragment() {
        super();
    }

    /**
     * Stores the given references as they are, so later changes to the caller's list show up in
     * this fragment.
     */
    public void setData(ArrayList<VPNDataItem> vpnList, VPNDataItem currentVPNItem) {
        this.vpnList = vpnList;
        this.currentVPNItem = currentVPNItem;
    }

    public void setVPNListFragmentListener(VPNListFragmentListener listener) {
        delegate = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vpn_list_layout, container, false);

        VPNListAdapter adapter = new VPNListAdapter(getContext(), vpnList, currentVPNItem);

        ListView listView = view.findViewById(R.id.vpn_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes vpnList directly because the adapter was built from that same
                // list. The adapter is updated and redrawn before the delegate is notified.
                VPNDataItem item = vpnList.get(position);
                currentVPNItem = item;
                adapter.setCurrentVPNItem(item);
                adapter.notifyDataSetChanged();

                if (delegate != null) {
                    delegate.OnVPNSelected(item);
                }
            }
        });


        return view;
    }
}
