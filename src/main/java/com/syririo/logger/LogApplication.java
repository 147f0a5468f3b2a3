package com.syririo.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

public class LogApplication extends b.n.b_2 {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set up the library behind the base application class
        b.n.a_2.l(this);

        // load application settings
        Context applicationContext = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Settings are read from the default shared preferences of the application context, not an
        // activity.
        d.b.b.a_2.a().A(applicationContext, sharedPreferences);
    }
}
