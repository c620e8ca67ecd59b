/*
 * Holds one server entry: config file name, country, drawable resource ids for flag and quality,
 * VIP and hidden flags, and a host and port set after construction. It implements Parcelable so
 * items can travel in Bundles and Intents. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must change together.
 */
package com.dordabex.simpleovpncon.vpndata;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dordabex.simpleovpncon.utils.CryptUtils;

public class VPNDataItem implements Parcelable {
    private String OVPNFileName = "";
    private String countryCode = "";
    private String countryName = "";
    private int    countryFlag = 0;
    private int    quality = 0;
    private boolean isVIP = false;
    private boolean isHidden = false;

    //real server host and port
    private String serverHost = "";
    private String serverPort = "";

    public VPNDataItem(String OVPNFileName, String countryCode, String countryName, int countryFlag, int qualityCode, boolean isVIP, boolean isHidden) {
        this.OVPNFileName = OVPNFileName;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryFlag = countryFlag;
        this.quality = qualityCode;
        this.isVIP = isVIP;
        this.isHidden = isHidden;
    }

    /**
     * Booleans travel as ints, where any nonzero value means true. The read order must mirror
     * writeToParcel field for field.
     */
    protected VPNDataItem(Parcel in) {
        OVPNFileName = in.readString();
        countryCode = in.readString();
        countryName = in.readString();
        countryFlag = in.readInt();
        quality = in.readInt();
        isVIP = in.readInt() != 0;
        isHidden = in.readInt() != 0;
        serverHost = in.readString();
        serverPort = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(OVPNFileName);
        dest.writeString(countryCode);
        dest.writeString(countryName);
        dest.writeInt(countryFlag);
        dest.writeInt(quality);
        dest.writeInt(isVIP ? 1 : 0);
        dest.writeInt(isHidden ? 1 : 0);
        dest.writeString(serverHost);
        dest.writeString(serverPort);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VPNDataItem> CREATOR = new Creator<VPNDataItem>() {
        @Override
        public VPNDataItem createFromParcel(Parcel in) {
            return new VPNDataItem(in);
        }

        @Override
        public VPNDataItem[] newArray(int size) {
            return new VPNDataItem[size];
        }
    };

    public String getCountryCode() {
        return countryCode;
    }

    public String getOVPNFileName() {
        return OVPNFileName;
    }

    public int getQuality() {
        return quality;
    }

    public String getCountryName() {
        // An empty code or "0" shows "Disabled". Otherwise an empty name falls back to the code,
        // so code "DE" with name "" returns "DE".
        if(!countryCode.equals("") && !countryCode.equals("0")) {
            return countryName.equals("") ? countryCode : countryName;
        }
        return "Disabled";
    }

    public int getCountryFlag() {
        return countryFlag;
    }

    public boolean isVIP()
    {
        return isVIP;
    }

    public void setVIP(boolean VIP)
    {
        isVIP = VIP;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Compare one VPNDataItem with another.
     */
    public boolean equals(VPNDataItem another){
        // This overloads rather than overrides Object.equals(Object), so collections and hashCode
        // do not use it. It ignores quality, VIP, hidden, host and port.
        return TextUtils.equals(this.OVPNFileName, another.OVPNFileName) &&
                TextUtils.equals(this.countryCode, another.countryCode) &&
                TextUtils.equals(this.countryName, another.countryName) &&
                this.countryFlag == another.countryFlag;
    }

    public String getInternalHASH(){
        // Parts are joined without separators, so "ab"+"c" and "a"+"bc" give the same source.
        // isVIP appears as "true" or "false"; hidden, quality, host and port are left out.
        String src = this.OVPNFileName + this.countryCode + this.countryName + this.countryFlag + this.isVIP;
        return CryptUtils.md5(src);
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }
}
