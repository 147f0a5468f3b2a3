package com.syririo.logger;

import android.os.Looper;

import com.syririo.logger.data.AdifCodec;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.hamqth.HamQthClient;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.robolectric.Shadows.shadowOf;

/** What each test needs as a new process would have it: the app's singletons dropped. */
public final class TestApp {
    private TestApp() {
    }

    /** Drops the singletons, which outlive a test inside Robolectric's sandbox; background tasks run at once. */
    public static void reset() throws IllegalAccessException {
        for (Class<?> c : new Class<?>[]{LogExporter.class, LogDatabase.class, AppPrefs.class,
                AdifCodec.class, DateFormatter.class, HamQthClient.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
