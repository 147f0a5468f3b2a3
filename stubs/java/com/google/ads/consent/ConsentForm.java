// Stand-in for Google's consent library (not the real library): no network, no UI. The form
// loads at once, and showing it closes it again with the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormOpened();
                    // The form closes at once with the stored status, unlike the library, where
                    // the user chooses in the shown form.
                    listener.onConsentFormClosed(ConsentInformation.getInstance(context).getConsentStatus(), false);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        /**
         * The URL is ignored here, unlike the library.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
