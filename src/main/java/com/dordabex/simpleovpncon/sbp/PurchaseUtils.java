package com.dordabex.simpleovpncon.sbp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dordabex.simpleovpncon.sbp.sidsp.SIDParser;
import com.dordabex.simpleovpncon.utils.Constants;
import com.dordabex.simpleovpncon.utils.CryptUtils;

import java.util.List;

/**
 * Answers whether the user has paid, from the flags that BPManager and SubscribeActivity store.
 */
public class PurchaseUtils {

    /**
     * The discount is offered once this much time has passed since "paywalltimer".
     */
    private static final long DISCOUNT_DELAY = 2 * 24 * 60 * 60 * 1000L;

    public static List<SIDParser.SIDItem> getSIDs(Context context) {
        SIDParser sidParser = new SIDParser();
        return sidParser.parse(sidParser.getConfigJSON(context, Constants.CURRENT_SIDS)).getSids();
    }

    /**
     * True when a configured SID is flagged under its salted MD5 key in the default preferences.
     */
    public static boolean isAlreadyPurchasedSP(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        for (SIDParser.SIDItem sidItem : getSIDs(context)) {
            if (sp.getBoolean(CryptUtils.salt_md5(sidItem.getSid(), CryptUtils.DEFAULT_SALT), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The discount offered: 0 for none, 1 for the 50 % offer, 2 for the 80 % offer when the remote
     * value RC_PAYWALL_T is 2. No discount before two days have passed since "paywalltimer".
     */
    public static long getPurchaseCL(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        if (now - sp.getLong("paywalltimer", now) < DISCOUNT_DELAY) {
            return 0;
        }
        return sp.getLong(Constants.RC_PAYWALL_T, 0) == 2 ? 2 : 1;
    }

    /**
     * The SIDs are subscriptions, bought with subscribe().
     */
    public static boolean isSubscription() {
        return true;
    }
}
