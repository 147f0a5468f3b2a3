// Stand-in for Google's consent library (not the real library): no network, no UI. The form
// loads at once when it offers an option, and showing it closes it again with the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!personalizedAdsOption && !nonPersonalizedAdsOption) {
                    if (listener != null) listener.onConsentFormError("No collection option selected.");
                    return;
                }
                loaded = true;
                if (listener != null) listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    if (listener != null) listener.onConsentFormError("Consent form is not ready to be displayed.");
                    return;
                }
                if (listener != null) {
                    listener.onConsentFormOpened();
                    listener.onConsentFormClosed(ConsentInformation.getInstance(context).getConsentStatus(), false);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
