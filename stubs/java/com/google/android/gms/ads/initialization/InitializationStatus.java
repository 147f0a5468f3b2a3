// Stand-in for the Google Mobile Ads SDK (not the real library): no network, no ads.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
