/*
 * Shows ProblemItem entries as rows of the vpn_list_item layout, with the flag image hidden, the
 * title in the name field and an enabled or disabled circle for the checked flag. The adapter only
 * reads each item's checked field; nothing here changes it or triggers a redraw.
 */
package com.dordabex.simpleovpncon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordabex.simpleovpncon.R;

import java.util.ArrayList;

public class ProblemsListAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<ProblemItem> objects;
    LayoutInflater lInflater;


    public ProblemsListAdapter(Context context, ArrayList<ProblemItem> items) {
        ctx = context;
        objects = items;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position serves as the id, so ids follow list order.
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

        ProblemItem p = getProblemItem(position);

        ImageView iFlag = view.findViewById(R.id.vpn_flag);
        TextView tName = view.findViewById(R.id.vpn_name);
        ImageView iCurrent = view.findViewById(R.id.vpn_iscurrent);
        // The flag is hidden because problem rows have none. It is set on every call because a
        // reused row passes through here each time.
        iFlag.setVisibility(View.GONE);
        tName.setText(p.title);

        // Both images are set so a reused row never keeps the previous item's marker.
        if(p.checked)
            iCurrent.setImageResource(R.drawable.ic_circle_en);
        else
            iCurrent.setImageResource(R.drawable.ic_circle_dis);

        return view;
    }

    // проблема по позиции
    private ProblemItem getProblemItem(int position) {
        return ((ProblemItem) getItem(position));
    }


    /**
     * checked is public and mutable, and a row shows whatever value it holds when getView runs.
     */
    public static class ProblemItem{
        public String title;
        public boolean checked;
        public ProblemItem(String title, boolean checked) {
            this.title = title;
            this.checked = checked;
        }
    }

}
