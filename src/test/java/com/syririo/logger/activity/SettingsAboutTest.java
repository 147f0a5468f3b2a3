/*
 * Exercises the settings screen, the about dialog, the rate prompt and the screenshot helpers
 * through the log screen. Settings are opened from the menu and changed directly on their
 * Preference objects. They are handed back with back, which delivers a cancelled result that the
 * log screen still acts on, and tests then read the main screen, the editor or the list. The
 * default time zone is moved off UTC in setUp and restored in tearDown. Launch counters are
 * written straight into the default shared preferences, so the rate prompt is reached without
 * twenty real starts.
 */
package com.syririo.logger.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.UiUtils;
import com.syririo.logger.edit.EditFragment;
import com.syririo.logger.edit.EditQsoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before setUp changes the default, so that tearDown
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private LogActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00")); // not UTC
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void start() {
        activity = TestApp.start();
    }

    private SettingsActivity openSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result with request code 12; back later answers
        // with the settings intent itself.
        assertEquals(12, started.requestCode);
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    /** Back from settings: LogActivity applies them whatever the result. */
    private void back(SettingsActivity s) {
        shadowOf(activity).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
        TestApp.idle();
    }

    private static void set(SettingsActivity s, int key, Object value) {
        // Strings go to text preferences; anything else is cast to Boolean for a check box, so any
        // other value type fails with a ClassCastException.
        if (value instanceof String) ((EditTextPreference) s.findPreference(s.getString(key))).setText((String) value);
        else ((CheckBoxPreference) s.findPreference(s.getString(key))).setChecked((Boolean) value);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void settingsScreenHoldsEverySettingAndMainScreenFollowsItOnReturn() throws Exception {
        start();
        SettingsActivity s = openSettings();
        // Every string resource whose name starts with pref_key, including pref_keys ones, must
        // have a preference on the screen, except pref_key_update_location_int.
        for (Field f : R.string.class.getFields())
            if (f.getName().startsWith("pref_key") && !f.getName().equals("pref_key_update_location_int"))
                assertNotNull(f.getName(), s.findPreference(activity.getString(f.getInt(null))));
        // Band check boxes are keyed by their label, and all of them start ticked.
        for (String band : AppPrefs.getInstance().wavelengthLabels)
            assertTrue(band, ((CheckBoxPreference) s.findPreference(band)).isChecked());

        set(s, R.string.pref_key_show_qso_counter, true);
        back(s);
        // Once the log screen handles the result, turning the counter on in settings makes the
        // counter row visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lQsoCounter).getVisibility());
    }

    @Test
    public void editorStartsFromStationSettingsAndFollowsThemOnReturn() {
        start();
        SettingsActivity s = openSettings();
        set(s, R.string.pref_key_callsign, "SP1ABC");
        set(s, R.string.pref_key_locator, "JO82LK");
        set(s, R.string.pref_key_txpwr, "100");
        set(s, R.string.pref_key_rst_sent, "599");
        set(s, R.string.pref_key_rst_recv, "579");
        set(s, R.string.pref_key_time_off, false);
        set(s, R.string.pref_key_mode_hints, false);
        ((CheckBoxPreference) s.findPreference("20m")).setChecked(false); // bands are keyed by label
        back(s);

        // fab is a field of LogActivity; clicking it, after the location dialog is dismissed,
        // leaves an EditFragment in the container.
        activity.fab.performClick();
        TestApp.idle();
        ShadowDialog.getLatestDialog().dismiss(); // the one-time location question
        EditFragment editor = (EditFragment) shown();
        View root = editor.getView();
        // The station fields all come from settings: own call, locator, power and both reports.
        assertEquals("SP1ABC|JO82LK|100|599|579", String.join("|", text(root, R.id.edMyCall),
                text(root, R.id.edMyLoc), text(root, R.id.edTxPwr), text(root, R.id.edRstS), text(root, R.id.edRstR)));
        Spinner bands = root.findViewById(R.id.spBand);
        assertEquals(28, bands.getCount()); // the blank choice and every band but 20m
        assertEquals("17m", bands.getItemAtPosition(6));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.lTimeEnd).getVisibility()); // no time off
        AutoCompleteTextView mode = root.findViewById(R.id.edMode);
        assertNull(mode.getAdapter()); // no mode hints

        s = openSettings();
        set(s, R.string.pref_key_time_off, true);
        set(s, R.string.pref_key_mode_hints, true);
        back(s);
        // The editor is the same fragment and is not rebuilt: the time-off button and the mode
        // adapter appear on its existing views.
        assertSame(editor, shown());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnTimeEnd).getVisibility());
        assertNotNull(mode.getAdapter());
    }

    @Test
    public void listFollowsUtcDisplayAndSwlModeOpensTheSwlEditor() {
        AppPrefs.init(app);
        LogEntry qso = new LogEntry();
        qso.callsign = "DL1AAA";
        qso.timeOn = "2024-05-01T10:00:00+0000";
        LogDatabase.getInstance(app).addOrUpdateLog(qso);
        start();
        // The stored time is 10:00 UTC; in the GMT+02:00 zone set in setUp, the list shows 12:00.
        assertEquals("01.05.2024 12:00", text(R.id.tvDateTime)); // device time

        SettingsActivity s = openSettings();
        set(s, R.string.pref_key_display_utc, true);
        set(s, R.string.pref_key_swl_mode, true);
        back(s);
        // After a new start, the list shows the stored UTC time unchanged, and the add button
        // opens EditQsoFragment.
        start();
        assertEquals("01.05.2024 10:00", text(R.id.tvDateTime));
        activity.fab.performClick();
        TestApp.idle();
        assertTrue(shown() instanceof EditQsoFragment);
    }

    @Test
    public void aboutDialogOpensThePrivacyPolicy() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about text carries the version string.
        assertTrue(text(about.getWindow().getDecorView(), android.R.id.message).contains("1.3.1"));
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApp.idle();
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens a separate dialog, which is still showing.
        assertTrue(policy != about && policy.isShowing());
        TextView body = policy.findViewById(R.id.tvDialog); // HTML with two tappable links
        // Both links are URLSpans, and LinkMovementMethod makes them respond to taps.
        assertEquals(2, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The positive button closes the policy dialog.
        assertFalse(policy.isShowing());
    }

    private boolean rateShown() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_rate).isVisible();
    }

    @Test
    public void ratePromptComesAfterMoreThanTwentyStartsAndEachButtonPutsItAway() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        start();
        start();
        // Each start adds one to launchcount, so two starts from reset give 2.
        assertEquals(2, prefs.getInt("launchcount", 0)); // each start counts
        prefs.edit().putInt("launchcount", 19).commit();
        // Setting 19 and starting once more gives 20, which is not more than twenty, so the rate
        // item stays hidden.
        start(); // the 20th
        assertFalse(rateShown());
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        for (int button : buttons) {
            // Each round starts from 20 with the prompt allowed, so the next start reaches 21 and
            // shows the item.
            prefs.edit().putInt("launchcount", 20).putBoolean("ratedontshow", false).commit();
            start();
            assertTrue(rateShown());
            shadowOf(activity).clickMenuItem(R.id.action_rate);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            TestApp.idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing() || rateShown());
            Intent market = shadowOf(activity).getNextStartedActivity();
            // Only the positive button starts an intent with the market details address for the
            // app.
            assertEquals(button == buttons[0], market != null
                    && market.getDataString().equals("market://details?id=com.syririo.logger"));
            // "Later" starts the count again; the other two put the prompt away for good
            assertEquals(button == buttons[1] ? "0 false" : "21 true",
                    prefs.getInt("launchcount", -1) + " " + prefs.getBoolean("ratedontshow", false));
            // A start right after any button leaves the item hidden: a count of 0 becomes 1, and
            // the don't-show flag blocks 22.
            start();
            assertFalse(rateShown());
        }
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the pixel and lossless checks
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void laidOutScreenRendersToPngFile() throws Exception {
        // the app has no caller of these helpers: they run on its main screen
        start();
        View screen = activity.findViewById(android.R.id.content);
        Bitmap bitmap = UiUtils.viewToBitmap(screen);
        // Pixel (2, 2) is in the top-left corner, which the toolbar fills with the primary color.
        assertEquals(activity.getColor(R.color.colorPrimary), bitmap.getPixel(2, 2)); // the toolbar is drawn

        byte[] png = UiUtils.bitmapToPng(bitmap, 160, true);
        Bitmap scaled = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(160, scaled.getWidth());
        // Width 160 with scaling keeps the aspect ratio, using integer division: for example, a
        // 320 by 481 screen would give 160 by 160 * 481 / 320 = 240.
        assertEquals(160 * screen.getHeight() / screen.getWidth(), scaled.getHeight());
        File file = File.createTempFile("screen", ".png");
        UiUtils.writeBytesToFile(UiUtils.bitmapToPng(bitmap, 0, false), file);
        png = Files.readAllBytes(file.toPath());
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(bitmap)); // full size, lossless

        // failures are swallowed: a recycled bitmap gives no bytes, a missing folder no file
        bitmap.recycle();
        assertEquals(0, UiUtils.bitmapToPng(bitmap, 0, false).length);
        UiUtils.writeBytesToFile(png, new File(file.getParent(), "missing/screen.png"));
        // Writing into a missing folder throws nothing and creates neither the folder nor the
        // file.
        assertFalse(new File(file.getParent(), "missing").exists());
        try {
            UiUtils.viewToBitmap(new View(activity)); // not laid out
            // A view never measured has no size, and viewToBitmap is expected to throw
            // IllegalArgumentException before this line.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
