/*
 * Runs station lookups against the local HamQthServer process, which is started once for the class
 * and stopped after it. The server prints its address on its first output line, and each test
 * stores that address as the HamQTH URL setting together with a user and password. InfoActivity is
 * built with a lookup intent and polled by lookUp until its text no longer starts with "Looking
 * up". The tests check the info text, the activity result passed back to the editor, session reuse
 * and renewal through AppPrefs, and the error texts.
 */
package com.syririo.logger.hamqth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;
import com.syririo.logger.activity.InfoActivity;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogEntry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Station lookup at the HamQTH stand-in (stubs/hamqth), started here as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class HamQthLookupTest {
    /**
     * One server process is shared by every test in the class and is destroyed in stopServer.
     */
    private static Process server;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        // The JDK's own java launcher runs the single source file with port 0, so the system picks
        // a free port. Error output is merged into the same stream so that a start failure also
        // shows up in the first line read.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/hamqth/HamQthServer.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The line itself is the assertion message, so a failed start shows what the server
        // printed.
        assertTrue(line, line.contains("http://127.0.0.1:"));
        address = line.substring(line.indexOf("http://127.0.0.1:"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        prefs(); // as the app's start does: new LogEntry() reads a setting
        // Every test starts with a valid user, password and this server's address;
        // errorsAreShownAndReturnNothing overwrites them.
        settings("testop", "qrv73", address);
    }

    private static void settings(String user, String password, String url) {
        Context a = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(a.getString(R.string.pref_key_hamqth_user), user)
                .putString(a.getString(R.string.pref_key_hamqth_password), password)
                .putString(a.getString(R.string.pref_key_hamqth_url), url).commit();
    }

    /** Runs InfoActivity until its text is no longer the "looking up" line (the reply has come). */
    private static InfoActivity lookUp(Intent intent) throws InterruptedException {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // The loop runs pending main-looper work and sleeps 20 ms on each pass, for at most 10
        // seconds. After the deadline the activity is returned as it is, so a lookup that never
        // ends fails in the caller's assertion instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (text(info).startsWith("Looking up") && System.currentTimeMillis() < deadline) {
            TestApp.idle();
            Thread.sleep(20);
        }
        return info;
    }

    private static InfoActivity lookUp(String callsign) throws InterruptedException {
        LogEntry entry = new LogEntry();
        entry.callsign = callsign;
        // Mode 2 is the same lookup mode the editor's info button sends, as the first test checks.
        return lookUp(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("logitem", entry).putExtra("mode", 2));
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.tvInfo)).getText().toString();
    }

    private static AppPrefs prefs() {
        return AppPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void infoButtonLooksStationUpAndFillsEmptyEditorFields() throws Exception {
        LogActivity activity = TestApp.start();
        activity.fab.performClick();
        TestApp.idle();
        ((EditText) activity.findViewById(R.id.edCallSign)).setText("OK1TST");
        ((EditText) activity.findViewById(R.id.edQTH)).setText("Praha");
        activity.findViewById(R.id.btnSignInfo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getIntExtra("mode", 0));

        InfoActivity info = lookUp(intent);
        // The reply text lists the station's fields in a fixed order, one per line.
        assertTrue(text(info), text(info).startsWith("Callsign: OK1TST\nName: Jan\nQTH: Brno\nCountry: Czech Republic"
                + "\nITU zone: 28\nCQ zone: 15\nLocator: JN89hf\n"));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // The result intent of InfoActivity is handed back to the activity as if the lookup screen
        // had returned.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        TestApp.idle();
        assertEquals("Jan", ((EditText) activity.findViewById(R.id.edName)).getText().toString());
        // Praha was typed before the lookup and stays, while the empty name and locator fields
        // take Jan and JN89hf.
        assertEquals("Praha", ((EditText) activity.findViewById(R.id.edQTH)).getText().toString());
        assertEquals("JN89hf", ((EditText) activity.findViewById(R.id.edLoc)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" Jan JN89hf"));
    }

    @Test
    public void sessionIsKeptUntilItExpires() throws Exception {
        assertTrue(text(lookUp("OK1TST")).startsWith("Callsign: OK1TST"));
        String session = prefs().getSessionId();
        // The stored session time lies in the future, so the next lookup can reuse the session.
        assertTrue(LogEntry.ISO_DATE_TIME.parse(prefs().getSessionTime()).after(new Date()));

        // a second lookup reuses the session: no new login
        assertTrue(text(lookUp("dl2tst")).startsWith("Callsign: DL2TST\nName: Uwe"));
        assertEquals(session, prefs().getSessionId());

        // an expired session is replaced by a new login
        AppPrefs.setSessionTime(LogEntry.ISO_DATE_TIME.format(new Date(System.currentTimeMillis() - 60000)));
        assertTrue(text(lookUp("G4TST/P")).startsWith("Callsign: G4TST\nName: Ann"));
        assertNotEquals(session, prefs().getSessionId());
    }

    @Test
    public void errorsAreShownAndReturnNothing() throws Exception {
        settings("", "", address);
        // With an empty user and password the settings message is shown.
        assertEquals("Set your HamQTH user and password in the settings.", text(lookUp("OK1TST")));

        settings("testop", "qrv73", address);
        InfoActivity info = lookUp("XX1XX");
        // The reply's error text is shown as it is, and the activity reports RESULT_CANCELED.
        assertEquals("Callsign not found", text(info));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());

        int closedPort;
        // The socket is closed at once, so the port it was given most likely has no listener by
        // the time of the lookup.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        settings("testop", "qrv73", "http://127.0.0.1:" + closedPort + "/xml.php");
        // The message carries the code -11 exactly as asserted here.
        assertEquals("HamQTH could not be reached (-11).", text(lookUp("OK1TST")));
    }
}
