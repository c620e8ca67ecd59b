/*
 * Builds the paywall's plan list by filtering the configured ids from PurchaseUtils.getSIDs and
 * filling each item from preference keys made of the id plus a suffix. getSubscribeItemsDiscount
 * picks an id set from the discount level and hands it to getSubscribeItemsForIDs.
 */
package com.dordabex.simpleovpncon.sbp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dordabex.simpleovpncon.sbp.sidsp.SIDParser;
import com.dordabex.simpleovpncon.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SubscribeItems {

    /**
     * One item for each configured SID that is in ids, in the configuration's order.
     */
    public static ArrayList<SubscribeItem> getSubscribeItemsForIDs(Context context, Set<String> ids) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<SubscribeItem> items = new ArrayList<>();
        for (SIDParser.SIDItem sidItem : PurchaseUtils.getSIDs(context)) {
            String sid = sidItem.getSid();
            // An id in ids that is not configured yields no item, so the result can be shorter
            // than ids, or empty.
            if (ids.contains(sid)) {
                items.add(new SubscribeItem(sid,
                        sp.getString(sid + Constants.SID_SUFF_TITLE, ""),
                        sp.getString(sid + Constants.SID_SUFF_COST, ""),
                        sp.getString(sid + Constants.SID_SUFF_PERIOD, ""),
                        sp.getString(sid + Constants.SID_SUFF_TRIALPERIOD, "")));
            }
        }
        return items;
    }

    /**
     * The plans of the discount that PurchaseUtils.getPurchaseCL offers.
     */
    public static ArrayList<SubscribeItem> getSubscribeItemsDiscount(Context context) {
        // Level 2 selects the 80 % pair, and any other level, 0 included, selects the other pair.
        // With level 0 this still returns plans, so callers decide whether a discount applies.
        Set<String> ids = PurchaseUtils.getPurchaseCL(context) == 2
                ? new HashSet<>(Arrays.asList("80discm", "80discy"))
                : new HashSet<>(Arrays.asList("discount_month", "tryme_d_vip12m"));
        return getSubscribeItemsForIDs(context, ids);
    }
}
