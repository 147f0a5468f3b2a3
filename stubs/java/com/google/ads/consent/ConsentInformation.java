// Stand-in for Google's consent library (not the real library): no network, no UI. The status
// is kept in memory and stays UNKNOWN.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Ignored here; the real library applies it only on test devices.
     */
    public void setDebugGeography(DebugGeography debugGeography) {
    }

    /**
     * Reports the stored status on the main looper; nothing is asked of a server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
