/*
 * Renders subscription offers as rows with a trimmed title, a "cost / period" line and a selection
 * circle. Each SubscribeItem's period string is parsed with the project's Period class into a
 * count with a month, year or day label; if parsing throws, the raw string is shown instead.
 * Offers with a trial period get an "after" prefix on the cost line.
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
import com.dordabex.simpleovpncon.sbp.SubscribeItem;
import com.dordabex.simpleovpncon.utils.Period;

import java.util.ArrayList;

public class SubscribeListAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<SubscribeItem> objects;
    LayoutInflater lInflater;

    public SubscribeListAdapter(Context context, ArrayList<SubscribeItem> items) {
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.subscribe_list_item, parent, false);
        }

        SubscribeItem subscribeItem = getSubscribeItem(position);

        TextView tTitle = view.findViewById(R.id.siTitle);
        TextView tCostPeriod = view.findViewById(R.id.siCostPeriod);
        ImageView iCurrent = view.findViewById(R.id.si_iscurrent);

        // The raw period string is the fallback that stays in place when parsing throws.
        String periodText = subscribeItem.getPeriod();
        try {
            Period period = Period.parse(subscribeItem.getPeriod());
            // Months take priority: the year label is used only when months are zero and years are
            // positive, and the day label only when both are zero. Example: 0 months and 1 year
            // gives "1 " plus sc_year, and 0 months, 0 years and 7 days gives "7 " plus sc_days.
            periodText = period.getMonths() + " " + ctx.getString(R.string.sc_month);
            if(period.getMonths() == 0 && period.getYears() > 0){
                periodText = period.getYears() + " " + ctx.getString(R.string.sc_year);
            }
            if(period.getMonths() == 0 && period.getYears() == 0){
                periodText = period.getDays() + " " + ctx.getString(R.string.sc_days);
            }


        }catch (Period.DateTimeParseException e){
            e.printStackTrace();
        }

        String costPeriod = subscribeItem.getCost() + " / " + periodText;
        // Any non-empty trial period adds the prefix, so a cost X becomes "after X / " followed by
        // the period text. The prefix is a literal, not a string resource.
        if(!TextUtils.isEmpty(subscribeItem.getTrialPeriod())){
            costPeriod = "after " + costPeriod;
        }
        String title = subscribeItem.getTitle();
        // Cuts the title at the first "(" and trims it, so "Premium (yearly)" becomes "Premium". A
        // title that starts with "(" has index 0 and is kept whole, as is a title with no
        // parenthesis.
        if(!TextUtils.isEmpty(title) && title.indexOf("(") > 0) {
            title = title.substring(0, title.indexOf("(")).trim();
        }
        tTitle.setText(title);
        tCostPeriod.setText(costPeriod);

        // Both images are set so a reused row drops the previous item's marker.
        if(subscribeItem.isChecked())
            iCurrent.setImageResource(R.drawable.ic_circle_en);
        else
            iCurrent.setImageResource(R.drawable.ic_circle_dis);

        return view;
    }

    // подписка по позиции
    private SubscribeItem getSubscribeItem(int position) {
        return ((SubscribeItem) getItem(position));
    }
}
