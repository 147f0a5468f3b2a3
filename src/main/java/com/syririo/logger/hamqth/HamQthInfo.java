/*
 * Holds one HamQTH station record as eighteen plain strings and carries it across Android
 * components as a Parcelable, for example in the "hamqthinfo" extra that InfoActivity returns. A
 * Parcel stores no field names, so writeToParcel and the Parcel constructor must handle the fields
 * in the same order. A new field has to go in at the same place in both, or every field after it
 * is read into the wrong member. The field order also matches the values array that
 * InfoActivity.showInfo pairs with its label array.
 */
package com.syririo.logger.hamqth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One station found by a HamQTH search, as HamQthXmlParser reads it from the reply.
 */
public class HamQthInfo implements Parcelable {
    /**
     * Every field starts as an empty string, so a field that is never set stays empty rather than
     * null.
     */
    public String callsign = "";
    public String nick = "";
    public String qth = "";
    public String country = "";
    public String itu = "";
    public String cq = "";
    public String grid = "";
    public String email = "";
    public String web = "";
    public String adrName = "";
    public String adrCity = "";
    public String adrStreet1 = "";
    public String adrZip = "";
    public String adrCountry = "";
    public String qsl = "";
    public String qslDirect = "";
    public String eqsl = "";
    public String lotw = "";

    public HamQthInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected HamQthInfo(Parcel in) {
        // A null written by writeToParcel comes back as null here, not as the empty default, so
        // readers still need a null check, as InfoActivity.showInfo has.
        callsign = in.readString();
        nick = in.readString();
        qth = in.readString();
        country = in.readString();
        itu = in.readString();
        cq = in.readString();
        grid = in.readString();
        email = in.readString();
        web = in.readString();
        adrName = in.readString();
        adrCity = in.readString();
        adrStreet1 = in.readString();
        adrZip = in.readString();
        adrCountry = in.readString();
        qsl = in.readString();
        qslDirect = in.readString();
        eqsl = in.readString();
        lotw = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callsign);
        out.writeString(nick);
        out.writeString(qth);
        out.writeString(country);
        out.writeString(itu);
        out.writeString(cq);
        out.writeString(grid);
        out.writeString(email);
        out.writeString(web);
        out.writeString(adrName);
        out.writeString(adrCity);
        out.writeString(adrStreet1);
        out.writeString(adrZip);
        out.writeString(adrCountry);
        out.writeString(qsl);
        out.writeString(qslDirect);
        out.writeString(eqsl);
        out.writeString(lotw);
    }

    /**
     * Android looks up this static field by name to rebuild instances, for example when an Intent
     * extra holding one is read back.
     */
    public static final Parcelable.Creator<HamQthInfo> CREATOR
            = new Parcelable.Creator<HamQthInfo>() {
        @Override
        public HamQthInfo createFromParcel(Parcel in) {
            return new HamQthInfo(in);
        }

        @Override
        public HamQthInfo[] newArray(int size) {
            // Returns an array of the given size filled with nulls, as the Parcelable contract
            // expects.
            return new HamQthInfo[size];
        }
    };
}
