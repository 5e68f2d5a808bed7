/*
 * Bundles a package name, a server IP, nested cellular and Wi-Fi snapshots, a game info string and
 * a temperature into one Parcelable request. writeToParcel, the Parcel constructor and
 * readFromParcel must keep the same field order. The nested objects are written with
 * writeParcelable, which records their class, so the reads use the class loader of each bean to
 * recreate them.
 */
package com.oplus.acc.gac.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkboostInfo implements Parcelable {
    /* package name */
    private String pkgName;

    /* acc server IP */
    private String serverIp;

    /* cellular network info */
    private CellularInfo cellularNetworkInfo;
    /* wifi info */
    private WifiInfo wifiNetworkInfo;
    /* game info */
    private String gameInfo;
    /* temperature */
    private int temperature;

    public LinkboostInfo() {}

    public LinkboostInfo(Parcel in) {
        pkgName = in.readString();
        serverIp = in.readString();
        cellularNetworkInfo = in.readParcelable(CellularInfo.class.getClassLoader());
        wifiNetworkInfo = in.readParcelable(WifiInfo.class.getClassLoader());
        gameInfo = in.readString();
        temperature = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Makes the same reads as the Parcel constructor, but into an instance that already exists, so
     * a caller can refill an object it holds. Any change to the field order must be made here and
     * in the constructor alike.
     */
    public void readFromParcel(Parcel in) {
        pkgName = in.readString();
        serverIp = in.readString();
        cellularNetworkInfo = in.readParcelable(CellularInfo.class.getClassLoader());
        wifiNetworkInfo = in.readParcelable(WifiInfo.class.getClassLoader());
        gameInfo = in.readString();
        temperature = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(serverIp);
        dest.writeParcelable(cellularNetworkInfo, flags);
        dest.writeParcelable(wifiNetworkInfo, flags);
        dest.writeString(gameInfo);
        dest.writeInt(temperature);
    }

    public static final Creator<LinkboostInfo> CREATOR = new Creator<LinkboostInfo>() {
        public LinkboostInfo createFromParcel(Parcel in) {
            return new LinkboostInfo(in);
        }

        public LinkboostInfo[] newArray(int size) {
            return new LinkboostInfo[size];
        }
    };
}
