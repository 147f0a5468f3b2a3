// Stand-in for the Google Mobile Ads SDK (not the real library): only names the AdMob network
// for AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
