/*
 * Carries cellular link data across a Binder boundary as a Parcelable: score factors with their
 * type labels, an overall score, state codes, vendor and generation strings, IP addresses with
 * their states, and uplink block flags. The Parcel constructor and writeToParcel walk the same
 * nine fields in the same order. Any field that is added, removed or moved must be changed in
 * both, or every later field is read from the wrong offset.
 */
package com.oplus.acc.gac.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CellularInfo implements Parcelable {
    /* cellular network score factor type */
    private String[] networkScoreFactorType;
    /* cellular network score factor */
    private int[] networkScoreFactor;
    /* cellular network score value */
    private int networkScore;

    /* cellular network state */
    private int[] cellularNetworkState;

    /* cellular network vendor */
    private String[] cellularNetworkVendor;

    /* cellular generation type */
    private String[] cellularGeneration;

    /* IP addresses */
    private String[] ips;
    /* IP address state */
    private int[] ipState;
    /* uplink block state */
    private boolean[] uplinkBlockState;

    /**
     * Rebuilds an instance only from the stream, so the reads must match the writes in
     * writeToParcel one for one. Each array read yields a new array sized from the length written
     * ahead of it.
     */
    public CellularInfo(Parcel in) {
        networkScoreFactorType = in.createStringArray();
        networkScoreFactor = in.createIntArray();
        networkScore = in.readInt();
        cellularNetworkState = in.createIntArray();
        cellularNetworkVendor = in.createStringArray();
        cellularGeneration = in.createStringArray();
        ips = in.createStringArray();
        ipState = in.createIntArray();
        uplinkBlockState = in.createBooleanArray();
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(networkScoreFactorType);
        dest.writeIntArray(networkScoreFactor);
        dest.writeInt(networkScore);
        dest.writeIntArray(cellularNetworkState);
        dest.writeStringArray(cellularNetworkVendor);
        dest.writeStringArray(cellularGeneration);
        dest.writeStringArray(ips);
        dest.writeIntArray(ipState);
        dest.writeBooleanArray(uplinkBlockState);
    }

    public static final Creator<CellularInfo> CREATOR = new Creator() {
        public CellularInfo createFromParcel(Parcel in) {
            return new CellularInfo(in);
        }

        public CellularInfo[] newArray(int size) {
            return new CellularInfo[size];
        }
    };
}
