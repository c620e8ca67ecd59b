/*
 * Turns a JSON server list into VPNDataItem objects on a background thread and hands them to the
 * registered listener once the task completes. The list is passed in through setFbVPNList before
 * execute. doInBackground joins the entries of the "list" array into lines. parseVPNs splits each
 * line on commas, resolves flag and quality drawables through the context, and then stores the raw
 * text in shared preferences with a timestamp. setContext must be called before execute, because
 * parsing and preference access both use the context. An unset list or any failure yields null,
 * and then the listener is not called.
 */
package com.dordabex.simpleovpncon.vpndata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNDataFetcher extends AsyncTask<String, Integer, ArrayList<VPNDataItem>>
{
    private static final String TAG = "VPNDataFetcher";

    private final String VPN_ITEM_DELIMETER = "\n";
    private final String VPN_ITEM_DELIMETER_W = "\r\n";
    private final String VPN_FIELD_DELIMETER = ",";

    public static final String REMOTE_ADDR_LINK = "{server_addr}";
    public static final String REMOTE_PORT_LINK = "{server_port}";

    //prefs constants
    public static final String PREF_NAME = "SRV_VPN_LIST";

    public static final String VPN_ASSET = "bdva.txt";

    public static final String KEY_VPN_LIST = "srv_list";
    public static final String KEY_LAST_MOD = "srv_last_mod";
    public static final String KEY_NEED_UPD = "srv_need_upd";
    public static final String KEY_LAST_CFGDOWNLOAD = "srv_last_cfgdownload";
    /**
     * May stay null, in which case onPostExecute drops the result.
     */
    private VPNDataListFetcherResponse delegate = null;
    private Context context;

    private String fbVPNList = "";

    public void setFbVPNList(String list){
        this.fbVPNList = list;
    }

    @Override
    protected ArrayList<VPNDataItem> doInBackground(String... args)
    {
        Log.d(TAG, "VPNDataFetcher.doInBackground");

        //parse fb list if set
        if(!TextUtils.isEmpty(fbVPNList)){
            // Catching Exception also covers runtime errors, such as a line with too few fields.
            // Any malformed entry therefore discards the whole list and returns null.
            try {
                return parseFBVPNs(fbVPNList);
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<VPNDataItem> VPNs)
    {
        if (VPNs != null && this.delegate != null)
        {
            this.delegate.onFetchVPNs(VPNs);
        }
    }

    private ArrayList<VPNDataItem> parseFBVPNs(String strFBVPNs) throws JSONException, FBEmptyVPNList {
        StringBuilder vpnList = new StringBuilder();
        // Expects an object of the form {"list": ["line", ...]}. A missing or non-array "list"
        // throws JSONException.
        JSONObject json = new JSONObject(strFBVPNs);
        JSONArray jsonArr = json.getJSONArray("list");
        for (int i=0; i<jsonArr.length(); i++){
            String item = jsonArr.getString(i);
            vpnList.append(item).append("\n");
        }

        // An empty array, or one holding only blank strings, trims to empty and raises
        // FBEmptyVPNList.
        String trimmedList = vpnList.toString().trim();
        if(!TextUtils.isEmpty(trimmedList)) {
            return parseVPNs(trimmedList, true);
        }
        else{
            throw new FBEmptyVPNList();
        }
    }

    private ArrayList<VPNDataItem> parseVPNs(String strVPNs, boolean needSaved)
    {
        ArrayList<VPNDataItem> VPNs = new ArrayList<>();
        // Each piece is trimmed below, so a trailing carriage return left by CRLF text does not
        // reach the fields.
        String[] arrOVPNs = strVPNs.split(VPN_ITEM_DELIMETER);
        if(arrOVPNs.length == 1) {
            arrOVPNs = strVPNs.split(VPN_ITEM_DELIMETER_W);
        }

        for (String strOVPN : arrOVPNs)
        {
            strOVPN = strOVPN.trim();
            if (!TextUtils.isEmpty(strOVPN))
            {
                String serverHost = "";
                String serverPort = "";

                // Fields are file name, country code, country name, VIP flag, an optional hidden
                // flag, then host and port. Host and port are read only when at least seven fields
                // exist. For example, "a,US,United States,1" gives VIP true, hidden false, and an
                // empty host and port.
                String[] fields = strOVPN.split(VPN_FIELD_DELIMETER);

                String OVPNFileName = fields[0].trim();
                String countryCode = fields[1].trim();
                String countryName = fields[2].trim();
                boolean isVIP = TextUtils.equals(fields[3].trim(), "1");
                boolean isHidden = TextUtils.equals((fields.length > 4) ? fields[4].trim() : "" , "1");
                if(fields.length > 6){
                    serverHost = fields[5].trim();
                    serverPort = fields[6].trim();
                }

                Resources resources = this.context.getResources();
                // For example, code "US" looks up "flag_us". If no such drawable exists,
                // getIdentifier returns 0.
                String strFlag = "flag_" + countryCode.toLowerCase(Locale.ROOT);
                int drawableFlag = resources.getIdentifier(strFlag, "drawable", this.context.getPackageName());
                // Every item gets the same quality drawable, whatever the line contains.
                int drawableQuality = resources.getIdentifier("ic_quality_4", "drawable", this.context.getPackageName());

                VPNDataItem vpnDataItem = new VPNDataItem(
                        OVPNFileName,
                        countryCode,
                        countryName,
                        drawableFlag,
                        drawableQuality,
                        isVIP,
                        isHidden);
                vpnDataItem.setServerHost(serverHost);
                vpnDataItem.setServerPort(serverPort);
                VPNs.add(vpnDataItem);
            }
        }
        if(needSaved) {
            // This runs only after every line has parsed, and it saves the full joined text, blank
            // lines included.
            saveVPNsContentToPrefs(strVPNs);
        }
        return VPNs;
    }

    /**
     * Save VPN list content in prefs
     */
    protected void saveVPNsContentToPrefs(String vpnList) {
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_VPN_LIST, vpnList);
        edit.putLong(KEY_LAST_MOD, System.currentTimeMillis());
        // The update flag is set to true on every save.
        edit.putBoolean(KEY_NEED_UPD, true);
        edit.apply();
    }

    protected String getVPNsContentFromPrefs(){
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return prefs.getString(KEY_VPN_LIST, "");
    }

    /**
     * Returns true when no list is stored, or when the stored one is at least 86,400,000 ms (24 h)
     * old. A missing timestamp defaults to 0, which makes the difference huge and the result true.
     */
    protected boolean needToDownloadList(){
        boolean result = false;
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);

        //check list content
        String vpnList = prefs.getString(KEY_VPN_LIST, "");
        if(TextUtils.isEmpty(vpnList)){
            return true;
        }

        long lastListDownloadTimestamp = prefs.getLong(KEY_LAST_MOD, 0);

        long diff = System.currentTimeMillis() - lastListDownloadTimestamp;

        if (diff >= (24 * 60 * 60 * 1000))
        {
            //if timestamp of saved VPN list is more 24-hr => need to check update
            result = true;
        }

        return result;
    }

    public void setOnFetchVPNs(VPNDataListFetcherResponse listener)
    {
        this.delegate = listener;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Thrown by parseFBVPNs when the joined list has no non-blank content.
     */
    class FBEmptyVPNList extends Exception {

    }
}
