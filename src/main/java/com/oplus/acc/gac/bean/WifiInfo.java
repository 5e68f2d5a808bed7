/*
 * Describes the Wi-Fi link as a Parcelable: score factors with their type labels, an overall
 * score, state codes, a dual Wi-Fi flag, the SSID, IP addresses with their states, and router
 * acceleration and SLA flags. The reads in the Parcel constructor mirror writeToParcel field for
 * field.
 */
package com.oplus.acc.gac.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiInfo implements Parcelable {
    /* wifi network score factor type */
    private String[] networkScoreFactorType;
    /* wifi network score factor */
    private int[] networkScoreFactor;
    /* wifi network score value */
    private int networkScore;

    /* wifi network state */
    private int[] wifiNetworkState;

    /* second wifi state */
    private boolean isTwoWifi;
    /* SSID of wifi */
    private String wifi_ssid;

    /* IP addresses */
    private String[] ips;
    /* IP address state */
    private int[] ipState;

    /* wifi router accelerate state */
    private boolean isRouterAccelerate;
    /* whether the wifi router supports SLA */
    private boolean isSLA;


    public WifiInfo(Parcel in) {
        networkScoreFactorType = in.createStringArray();
        networkScoreFactor = in.createIntArray();
        networkScore = in.readInt();
        wifiNetworkState = in.createIntArray();
        // Each boolean travels as one byte, written as 1 or 0. Any non-zero byte reads back as
        // true, so a stored 1 becomes true and 0 becomes false.
        isTwoWifi = in.readByte() != 0;
        wifi_ssid = in.readString();
        ips = in.createStringArray();
        ipState = in.createIntArray();
        isRouterAccelerate = in.readByte() != 0;
        isSLA = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(networkScoreFactorType);
        dest.writeIntArray(networkScoreFactor);
        dest.writeInt(networkScore);
        dest.writeIntArray(wifiNetworkState);
        dest.writeByte((byte) (isTwoWifi ? 1 : 0));
        dest.writeString(wifi_ssid);
        dest.writeStringArray(ips);
        dest.writeIntArray(ipState);
        dest.writeByte((byte) (isRouterAccelerate ? 1 : 0));
        // The SLA flag is the last byte written. A field added after it must be matched by a read
        // after isSLA in the constructor.
        dest.writeByte((byte) (isSLA ? 1 : 0));

    }

    public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
        public WifiInfo createFromParcel(Parcel in) {
            return new WifiInfo(in);
        }

        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };
}
