/*
 * Binds a list of MainMenuItem objects to rows of the menu_list_item layout, showing each item's
 * title and showing or hiding the row image according to its flag. Rows handed back by the list
 * view are reused rather than inflated again.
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

public class MenuListAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<MainMenuItem> objects;
    LayoutInflater lInflater;

    public MenuListAdapter(Context context, ArrayList<MainMenuItem> items) {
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
        // The position doubles as the id, so ids shift if the backing list is reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.menu_list_item, parent, false);
        }

        MainMenuItem p = getMenuItem(position);
        // The item's id string is stored as the row's tag, so a click handler can tell which menu
        // entry was tapped from the view alone.
        view.setTag(p.id);

        TextView t = view.findViewById(R.id.menuTitle);
        ImageView img = view.findViewById(R.id.menuImage);
        t.setText(p.title);
        // GONE rather than INVISIBLE, so rows without an image give it no space. Both branches set
        // the visibility because a reused row may carry the other state.
        if(p.image)
            img.setVisibility(View.VISIBLE);
        else
            img.setVisibility(View.GONE);
        return view;
    }

    // пункт меню по позиции
    private MainMenuItem getMenuItem(int position) {
        return ((MainMenuItem) getItem(position));
    }

    /**
     * Plain holder; the id is read only when it is stored as the row tag.
     */
    public static class MainMenuItem{
        public String id;
        public String title;
        public boolean image;
        public MainMenuItem(String id, String title, boolean image) {
            this.id = id;
            this.title = title;
            this.image = image;
        }
    }

}
