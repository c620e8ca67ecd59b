/*
 * Filters VPN server lists by country code and hidden flag, and stores whether hidden servers
 * should be shown. getUniqueCountries gives one item per country, and getRandomProxyForCountryCode
 * picks a random server among those for one country; both skip hidden items unless includeHidden
 * is true. The show-hidden flag lives in default shared preferences under SP_SHOWHIDDENVPNS and
 * reads as false until set.
 */
package com.dordabex.simpleovpncon.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.dordabex.simpleovpncon.vpndata.VPNDataItem;

import java.util.ArrayList;
import java.util.Random;

public class ProxyListUtils {
    private static boolean isListContainsCountryCode(ArrayList<VPNDataItem> list, String countryCode) {
        for (VPNDataItem aProxy : list) {
            // TextUtils.equals also treats two null codes as equal.
            if (TextUtils.equals(aProxy.getCountryCode(), countryCode))
                return true;
        }
        return false;
    }

    private static ArrayList<VPNDataItem> getProxyListForCountryCode(ArrayList<VPNDataItem> proxylist, String countryCode, boolean includeHidden) {
        ArrayList<VPNDataItem> result = new ArrayList<>();
        for (VPNDataItem aProxy : proxylist) {
            if (!aProxy.isHidden() || includeHidden) {
                if (TextUtils.equals(aProxy.getCountryCode(), countryCode))
                    result.add(aProxy);
            }
        }
        return result;
    }

    /**
     * Keeps the first eligible item for each country, in list order. For example, [DE, US, DE, FR]
     * becomes [DE, US, FR]; if the first DE were hidden and includeHidden false, the second DE
     * would stand for that country. Each check scans the result so far, so the cost grows with
     * items times countries.
     */
    public static ArrayList<VPNDataItem> getUniqueCountries(ArrayList<VPNDataItem> proxylist, boolean includeHidden) {
        ArrayList<VPNDataItem> uniqueServerList = new ArrayList<>();
        for (VPNDataItem aProxy : proxylist) {
            if ((!aProxy.isHidden() || includeHidden) && !isListContainsCountryCode(uniqueServerList, aProxy.getCountryCode())) {
                uniqueServerList.add(aProxy);
            }
        }
        return uniqueServerList;
    }

    public static VPNDataItem getRandomProxyForCountryCode(ArrayList<VPNDataItem> proxylist, String countryCode, boolean includeHidden) {
        ArrayList<VPNDataItem> countryProxyList = getProxyListForCountryCode(proxylist, countryCode, includeHidden);
        // When no server matches, nextInt(0) throws IllegalArgumentException, so the country must
        // have at least one eligible server.
        int index = new Random().nextInt(countryProxyList.size());
        return countryProxyList.get(index);
    }

    public static boolean isShowHidden(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Constants.SP_SHOWHIDDENVPNS, false);
    }

    public static void setShowHidden(@NonNull Context context, boolean hidden) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(Constants.SP_SHOWHIDDENVPNS, hidden);
        editor.apply();
    }
}
