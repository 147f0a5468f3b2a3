package com.syririo.logger.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syririo.logger.TestApp;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Starts each test as LogActivity starts the app (AppPrefs.init with the application context, then
 * LogExporter.getInstance, which opens LogDatabase) on an empty database, with the progress
 * listener LogListFragment sets, and waits for the background jobs the way that listener sees them.
 */
abstract class LogTestBase {
    Context ctx;
    LogExporter exporter;
    LogDatabase db;
    private final Set<Integer> finished = new HashSet<>();

    @Before
    public void startApp() throws Exception {
        TestApp.reset();
        ctx = RuntimeEnvironment.getApplication();
        // Each test starts on an empty log.
        ctx.deleteDatabase("loggervls.db");
        AppPrefs.init(ctx.getApplicationContext());
        // The exporter is created first; per the class comment, getInstance opens LogDatabase.
        restartExporter();
        db = LogDatabase.getInstance(ctx);
    }

    /** A new LogExporter, as after a restart of the app: it loads the saved filters. */
    void restartExporter() throws Exception {
        // The singleton is cleared so getInstance builds a new exporter that loads the saved
        // filters.
        Field f = LogExporter.class.getDeclaredField("ourInstance");
        f.setAccessible(true);
        f.set(null, null);
        exporter = LogExporter.getInstance(ctx);
        exporter.setListener(new LogExporter.ProgressListener() {
            @Override
            public void onProgress(int requestId, Integer progress) {
            }

            @Override
            public void onFinished(int requestId, String record) {
                // finished belongs to the test, not to the exporter, so ids reported before a
                // restart stay recorded.
                finished.add(requestId);
            }
        });
    }

    /** Runs the main looper until the request reports onFinished (its background part runs on a real thread). */
    void await(int requestId) throws InterruptedException {
        // The request has 20 seconds to finish; after that the assertion fails with its id.
        long end = System.currentTimeMillis() + 20000;
        while (!finished.contains(requestId)) {
            assertTrue("request " + requestId + " never finished", System.currentTimeMillis() < end);
            // The sleep gives the background thread time to run. idle then runs the queued
            // main-looper work, where onFinished is delivered.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Reads the records through the saved filters, as LogActivity does on start. */
    List<LogEntry> readAll() throws InterruptedException {
        await(exporter.startDatabaseRead());
        return exporter.records;
    }

    void setPref(int key, Object value) {
        // Booleans are stored as booleans; any other value is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(key), (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), (String) value).commit();
    }

    static Date utc(String dateTime) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // GMT makes the test times UTC whatever the machine's zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(dateTime);
    }

    /** A new entry as the editors make it (defaults from AppPrefs), one minute long. */
    static LogEntry qso(String callsign, String utcTimeOn, String band, String mode) throws ParseException {
        LogEntry entry = new LogEntry();
        entry.callsign = callsign;
        entry.band = band;
        entry.applyMode(mode);
        Date on = utc(utcTimeOn);
        entry.timeOn = LogEntry.ISO_DATE_TIME.format(on);
        // 60000 ms, so timeOff is one minute after timeOn.
        entry.timeOff = LogEntry.ISO_DATE_TIME.format(new Date(on.getTime() + 60000));
        return entry;
    }

    LogEntry save(LogEntry entry) {
        // The id is kept so a later save of this entry updates its row.
        entry.id = (int) db.addOrUpdateLog(entry);
        return entry;
    }

    static List<String> callsigns(List<LogEntry> entries) {
        List<String> result = new ArrayList<>();
        for (LogEntry entry : entries) result.add(entry.callsign);
        return result;
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
