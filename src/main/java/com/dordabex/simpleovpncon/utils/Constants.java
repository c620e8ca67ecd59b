/*
 * Holds shared preference keys, request codes and fixed values used across the app. In this code,
 * RC_SOURCES_PUSH names the default-preference entry whose JSON BckgNotifyWorker parses into
 * notification schedules. SP_SHOWHIDDENVPNS names the boolean that ProxyListUtils reads and
 * writes.
 */
package com.dordabex.simpleovpncon.utils;

import com.dordabex.simpleovpncon.R;

public class Constants {
    public static final String EXTRA_VPN_CURRENT = "extra:vpn_current";
    public static final String EXTRA_VPN_LIST = "extra:vpn_list";

    public static final String IE_NEWSERVER = "newserver_3d";
    public static final String RC_VPN_LIST = "RC_VPN_LIST";
    public static final String RC_VPN_LIST_NEW = "RC_VPN_LIST_NEW";
    public static final String RC_TRIAL_PERIOD = "RC_TRIAL_PERIOD";
    public static final String RC_SHOWSPLASHAD = "RC_SHOWSPLASHAD";
    public static final String RC_SHOWBACKAD = "RC_SHOWBACKAD";
    public static final String RC_SHOW_INTRO = "RC_SHOW_INTRO";

    public static final String RC_PAYWALL_T = "RC_PAYWALL_T";
    public static final String RC_PAYWALL_TEXT = "RC_PAYWALL_TEXT";
    public static final String RC_PAYWALL_BTNANIM = "RC_PAYWALL_BTNANIM";

    public  final static String RC_SIDS_CONFIG = "RC_SIDS_CONFIG";
    /**
     * Resource id of a bundled raw file, fixed at build time.
     */
    public static final int CURRENT_SIDS = R.raw.sids;

    public static final String RC_SOURCES_PUSH = "RC_SOURCES_PUSH";

    public static final String SP_SHOWHIDDENVPNS = "SP_SHOWHIDDENVPNS";

    public  static final String SP_SHOWDISAD = "show_disconnect_ad";

    public static final String  IC_SERVICE_ENABLE = "IC_SERVICE_ENABLE";

    public static final String KEY_SHOW_DISCOUNT = "KEY_SHOW_DISCOUNT";

    public static final String KEY_PREM_SHOWMAIN = "KEY_PREM_SHOWMAIN";

    public static final int RATING_RUN_COUNT = 2;

    public static final int RQ_CHOOSE_VPN = 101;

    /**
     * One day in milliseconds: 1000*60*60*24 = 86,400,000, worked out in int arithmetic, which
     * holds it without overflow before it widens to long.
     */
    public static final long MAX_PROFILE_LIFETIME = 1000 * 60 * 60 * 24;
    public  static final String VPN_DATA_LINK = "https://data-host.example/vpndata/";
    public  static final String VPN_DATA_SCRIPT = "gvpn_ex.php?getvpndata=1";

    public static final String SID_SUFF_TRIALPERIOD = "_trialperiod";
    public static final String SID_SUFF_COST = "_cost";
    public static final String SID_SUFF_PERIOD = "_period";
    public static final String SID_SUFF_TITLE = "_title";

    public static final String VIEW_NAME_HEADER_LOGO = "tr_btnImageLogo";
    public static final String VIEW_NAME_HEADER_BTNBACK = "tr_btnMenu";

}
