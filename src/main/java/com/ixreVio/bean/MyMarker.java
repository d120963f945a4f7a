package com.ixreVio.bean;

/**
 * What a map marker's info window shows: the country label and its user counts.
 */
public class MyMarker {

    private String mLabel;
    private String mActive;
    private String mTotal;

    public MyMarker(String label, String active, String total) {
        this.mLabel = label;
        this.mActive = active;
        this.mTotal = total;
    }

    public String getmLabel() {
        return mLabel;
    }

    public String getActive() {
        return mActive;
    }

    public String getTotal() {
        return mTotal;
    }
}
