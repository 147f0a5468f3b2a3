// Stand-in for the Google Mobile Ads SDK (not the real library): an empty view, no network, no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Nothing is fetched, so the view stays empty.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
