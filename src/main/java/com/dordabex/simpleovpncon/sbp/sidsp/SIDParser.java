/*
 * getConfigJSON returns the raw text and parse turns it into a list of id items;
 * PurchaseUtils.getSIDs chains the two. A non-empty remote value in preferences wins over the
 * bundled resource. Neither step throws: an unreadable resource yields the bytes read so far,
 * possibly "", and text that does not parse yields an empty list, so callers then see no
 * configured ids.
 */
package com.dordabex.simpleovpncon.sbp.sidsp;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.dordabex.simpleovpncon.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the subscription ids the app sells: the remote config value when one is stored, else the
 * JSON of a raw resource, e.g. {"sids":[{"sid":"premiumw"},{"sid":"premiumy"}]}.
 */
public class SIDParser {

    /**
     * Gson fills the private field by reflection from the "sid" key. An entry without that key
     * leaves sid null.
     */
    public static class SIDItem {
        private String sid;

        public String getSid() {
            return sid;
        }
    }

    public static class SIDConfig {
        /**
         * When the JSON has "sids": null, Gson overwrites this default with null, and parse then
         * rejects the config.
         */
        private List<SIDItem> sids = new ArrayList<>();

        public List<SIDItem> getSids() {
            return sids;
        }
    }

    public String getConfigJSON(Context context, int resId) {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.RC_SIDS_CONFIG, "");
        // Both null and "" fall through to the resource.
        if (!TextUtils.isEmpty(json)) {
            return json;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // toString decodes the bytes with the platform default charset, which is UTF-8 on Android.
        return outputStream.toString();
    }

    /**
     * A text that does not parse gives an empty list.
     */
    public SIDConfig parse(String json) {
        try {
            Gson gson = new GsonBuilder().create();
            SIDConfig config = gson.fromJson(json, SIDConfig.class);
            // fromJson returns null for empty input, so an empty config text ends here as an empty
            // SIDConfig.
            if (config != null && config.sids != null) {
                return config;
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return new SIDConfig();
    }
}
