/*
 * Returns the result of an acceleration request as a Parcelable: package and acceleration type,
 * server IP, start and end times, traffic, and delay strings for Wi-Fi, cellular and VPN. It also
 * holds an app white list and three thresholds. The Parcel constructor reads exactly what
 * writeToParcel writes, in the same order, so the two must change together.
 */
package com.oplus.acc.gac.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkboostInfoBack implements Parcelable {
    /* package name */
    private String pkgName;
    /* acc type */
    private String accType;
    /* acc server ip */
    private String accServerIp;
    /* acc start time */
    private long accStartTime;
    /* acc end time */
    private long accEndTime;
    /* acc traffic */
    private long accTraffic;
    /* acc delay on wifi */
    private String[] wifiAccDelay;
    /* acc delay on cellular network */
    private String[] cellularAccDelay;
    /* acc delay on vpn */
    private String[] vpnAccDelay;

    /* acc app white list */
    private String[] whiteList;
    /* acc threshold on wifi */
    private int wifiThreshold;
    /* acc threshold on cellular */
    private int cellularThreshold;
    /* acc threshold on temperature */
    private int temperatureThreshold;

    /**
     * Reads three longs, then four string arrays, then three ints. Swapping any pair here without
     * the matching write would shift every value that follows.
     */
    public LinkboostInfoBack(Parcel in) {
        pkgName = in.readString();
        accType = in.readString();
        accServerIp = in.readString();
        accStartTime = in.readLong();
        accEndTime = in.readLong();
        accTraffic = in.readLong();
        wifiAccDelay = in.createStringArray();
        cellularAccDelay = in.createStringArray();
        vpnAccDelay = in.createStringArray();
        whiteList = in.createStringArray();
        wifiThreshold = in.readInt();
        cellularThreshold = in.readInt();
        temperatureThreshold = in.readInt();
    }

    /**
     * Leaves every array null and every number zero. Writing such an instance still produces a
     * stream the Parcel constructor can read back, with the arrays returning as null.
     */
    public LinkboostInfoBack() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(accType);
        dest.writeString(accServerIp);
        dest.writeLong(accStartTime);
        dest.writeLong(accEndTime);
        dest.writeLong(accTraffic);
        dest.writeStringArray(wifiAccDelay);
        dest.writeStringArray(cellularAccDelay);
        dest.writeStringArray(vpnAccDelay);
        dest.writeStringArray(whiteList);
        dest.writeInt(wifiThreshold);
        dest.writeInt(cellularThreshold);
        dest.writeInt(temperatureThreshold);
    }

    /**
     * Lets Parcel rebuild single objects of this class and allocate typed arrays of it when
     * reading.
     */
    public static final Creator<LinkboostInfoBack> CREATOR = new Creator<LinkboostInfoBack>() {
        public LinkboostInfoBack createFromParcel(Parcel in) {
            return new LinkboostInfoBack(in);
        }

        public LinkboostInfoBack[] newArray(int size) {
            return new LinkboostInfoBack[size];
        }
    };
}
