// Stand-in for the Google Mobile Ads SDK (not the real library): no network, no ads.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;

public class AdRequest {
    private final HashMap<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static class Builder {
        private final HashMap<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
