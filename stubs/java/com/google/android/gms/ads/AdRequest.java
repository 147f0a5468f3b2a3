// Stand-in for the Google Mobile Ads SDK (not the real library): no network, no ads.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        /**
         * The extras bundle is dropped here; the real builder attaches it to the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
