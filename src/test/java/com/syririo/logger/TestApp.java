package com.syririo.logger;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AdifCodec;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.edit.LogListFragment;
import com.syririo.logger.hamqth.HamQthClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** What each test needs as a new process would have it: the app's singletons dropped. */
public final class TestApp {
    private TestApp() {
    }

    /** Drops the singletons, which outlive a test inside Robolectric's sandbox; background tasks run at once. */
    public static void reset() throws IllegalAccessException {
        // Clears each class's static fields of its own type, so the next getInstance builds a new
        // one.
        for (Class<?> c : new Class<?>[]{LogExporter.class, LogDatabase.class, AppPrefs.class,
                AdifCodec.class, DateFormatter.class, HamQthClient.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields of the class's own type are cleared. Other statics are reset below
                // by name.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // and the other statics a new process starts with
        ReflectionHelpers.setStaticField(LogListFragment.class, "pendingReloadCode", -1);
        ReflectionHelpers.setStaticField(LogListFragment.class, "previousFilter", null);
        AppPrefs.lastLocator = "";
        // Zero is the starting value of these fields.
        AppPrefs.lastLatitude = AppPrefs.lastLongitude = AppPrefs.lastAltitude = 0;
        // FileProvider keeps the files dir of the first test that shares; each test has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // AsyncTask work then runs at once in the calling thread, so it has finished when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts LogActivity as the launcher does and runs what it posted. */
    public static LogActivity start() {
        // setup runs create, start, resume and makes the window visible.
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task queued on the main looper, including those posted while running.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
