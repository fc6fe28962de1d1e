/*
 * Holds a plain record of four ints, a label and a flag that Android can pass between components
 * in a Parcel. writeToParcel writes the fields in a fixed order. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.mobile.android.grptalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableRecord implements Parcelable {

    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public String label;
    public boolean enabled;

    public ParcelableRecord() {

    }
    /**
     * Android looks up this static CREATOR field by name to rebuild objects from a Parcel.
     * newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<ParcelableRecord> CREATOR =
            new Parcelable.Creator<ParcelableRecord>() {
                @Override
                public ParcelableRecord createFromParcel(Parcel in) {
                    return new ParcelableRecord(in);
                }

                @Override
                public ParcelableRecord[] newArray(int size) {
                    return new ParcelableRecord[size];
                }
            };

    public ParcelableRecord(Parcel in) {
        readFromParcel(in);
    }

    // Read order must match the write order in writeToParcel
    private void readFromParcel(Parcel parcel) {
        valueD = parcel.readInt();
        valueA = parcel.readInt();
        valueB = parcel.readInt();
        label = parcel.readString();
        valueC = parcel.readInt();
        // The flag travels as an int: true is written as 1, and any nonzero int reads back as
        // true.
        enabled = parcel.readInt() != 0;
    }


    @Override
    public int describeContents() {
        // 0 means the record holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(valueD);
        dest.writeInt(valueA);
        dest.writeInt(valueB);
        dest.writeString(label);
        dest.writeInt(valueC);
        dest.writeInt(enabled ? 1 : 0);
    }

}
