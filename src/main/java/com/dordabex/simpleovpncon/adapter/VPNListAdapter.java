/*
 * Lists VPN servers as rows with a country flag, a localized country name and a marker on the
 * server equal to currentVPNItem. Names come from Java's Locale tables for the item's country
 * code, in the device's default language, with the item's own country name as the fallback.
 */
package com.dordabex.simpleovpncon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.vpndata.VPNDataItem;

import java.util.ArrayList;
import java.util.Locale;

public class VPNListAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<VPNDataItem> objects;
    LayoutInflater lInflater;
    /**
     * Matched against rows with equals, so VPNDataItem's own equality decides which row is marked.
     */
    VPNDataItem currentVPNItem = null;

    public VPNListAdapter(Context context, ArrayList<VPNDataItem> items, VPNDataItem curVPNItem) {
        ctx = context;
        objects = items;
        currentVPNItem = curVPNItem;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the item; the marker moves on screen only after notifyDataSetChanged redraws the
     * rows.
     */
    public void setCurrentVPNItem(VPNDataItem currentVPNItem) {
        this.currentVPNItem = currentVPNItem;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.vpn_list_item, parent, false);
        }

        VPNDataItem vpnDataItem = getVPNItem(position);

        ImageView iFlag = view.findViewById(R.id.vpn_flag);
        TextView tName = view.findViewById(R.id.vpn_name);
        ImageView iCurrent = view.findViewById(R.id.vpn_iscurrent);

        iFlag.setImageResource(vpnDataItem.getCountryFlag());
        String countryName = vpnDataItem.getCountryName();
        String countryCode = vpnDataItem.getCountryCode();
        // The locale has an empty language and only a country, so its display name is the country
        // name; for example, code "DE" under an English default locale gives "Germany".
        Locale country = new Locale("", countryCode);
        String displayCountry = country.getDisplayCountry();
        // An empty display country, as with an empty code, falls back to the stored country name.
        if(!TextUtils.isEmpty(displayCountry)){
            tName.setText(country.getDisplayName());
        }else{
            tName.setText(countryName);
        }

        // Both images are set so a reused row drops a stale marker.
        if(vpnDataItem.equals(currentVPNItem))
            iCurrent.setImageResource(R.drawable.ic_circle_en);
        else
            iCurrent.setImageResource(R.drawable.ic_circle_dis);

        return view;
    }

    // сервер по позиции
    private VPNDataItem getVPNItem(int position) {
        return ((VPNDataItem) getItem(position));
    }


}
