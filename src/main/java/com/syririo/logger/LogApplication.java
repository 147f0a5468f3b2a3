/*
 * Sets up the process when the app starts: it enables vector drawables from resources, installs
 * multidex support and loads osmdroid's configuration from the default shared preferences.
 */
package com.syririo.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import org.osmdroid.config.Configuration;

public class LogApplication extends MultiDexApplication {

    static {
        // A static block runs when the class loads, before any of its instance code.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set up the library behind the base application class
        MultiDex.install(this);

        // load application settings
        Context applicationContext = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Fills osmdroid's shared Configuration singleton from the preferences read just above.
        Configuration.getInstance().load(applicationContext, sharedPreferences);
    }
}
