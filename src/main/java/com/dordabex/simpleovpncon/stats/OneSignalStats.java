package com.dordabex.simpleovpncon.stats;

import android.content.Context;

import com.onesignal.OneSignal;
import com.dordabex.simpleovpncon.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags the OneSignal user with the user type, language and connection count. Each call does
 * nothing before init, since a notification can open a screen before the app's start has run.
 */
public class OneSignalStats {

    private static volatile boolean isInit = false;

    public static void init(Context context) {
        OneSignal.initWithContext(context, context.getString(R.string.onesignal_app_id));
        isInit = true;
    }

    public static void setUserType(boolean isPurchased) {
        if (!isInit) return;
        OneSignal.getUser().addTag("user_type", isPurchased ? "vip" : "free");
    }

    public static void initUser(Context context, boolean isPurchased, String language, int connections) {
        if (!isInit) return;
        Map<String, String> tags = new HashMap<>();
        tags.put("user_type", isPurchased ? "vip" : "free");
        tags.put("language", language);
        tags.put("connections", String.valueOf(connections));
        OneSignal.getUser().addTags(tags);
    }

    public static void setUserConnectionsCount(int count) {
        if (!isInit) return;
        OneSignal.getUser().addTag("connections", String.valueOf(count));
    }
}
