// Stand-in for the Google Mobile Ads SDK (not the real library): an empty view, no network, no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Nothing is fetched, so the view stays empty.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
