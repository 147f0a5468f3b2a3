/*
 * Drives LogActivity's list and editor under Robolectric, with a fresh app from TestApp.reset and
 * the QSO counter preference on. The floating button opens a new EditFragment from the list and
 * saves from the editor. Each helper click is followed by TestApp.idle, so that dialogs, fragment
 * changes and popups settle before the assertions. Tests that need stored QSOs add them to
 * LogDatabase before start(). They check the results in the database, the fragment shown and the
 * laid-out list.
 */
package com.syririo.logger.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private LogActivity activity;
    private LogDatabase db;

    @Before
    public void setUp() throws Exception {
        // The reset comes before AppPrefs.init and LogDatabase.getInstance so that both start from
        // fresh state.
        TestApp.reset();
        AppPrefs.init(RuntimeEnvironment.getApplication());
        db = LogDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Turns on the counter that tests read through tvQsoCounter.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_qso_counter", true).commit();
    }

    private void start() {
        // Called after any add, so that the list built at start shows those rows.
        activity = TestApp.start();
    }

    /**
     * The id returned by addOrUpdateLog is not stored, so a caller that wants to update the row
     * sets id itself. A null timeOn keeps LogEntry's own start time.
     */
    private static LogEntry add(String call, String name, String band, String mode, String timeOn) {
        LogEntry e = new LogEntry();
        e.callsign = call;
        e.name = name;
        e.band = band;
        e.applyMode(mode);
        if (timeOn != null) e.timeOn = timeOn;
        LogDatabase.getInstance(RuntimeEnvironment.getApplication()).addOrUpdateLog(e);
        return e;
    }

    private Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The floating button; the location question is answered "no". */
    private void newQso() {
        activity.fab.performClick();
        TestApp.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be an older one already closed, so it is answered only while it is
        // showing.
        if (d != null && d.isShowing()) button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof EditFragment);
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle();
    }

    private void save() {
        activity.fab.performClick();
        TestApp.idle();
    }

    private void type(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestApp.idle();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.list);
        // Measuring and laying out makes the RecyclerView create its row views; getChildCount and
        // tapRow need them.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private void tapRow(String call) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out rows are searched. A matching row's click opens the editor.
            if (call.equals(((TextView) row.findViewById(R.id.tvCallSign)).getText().toString())) row.performClick();
        }
        TestApp.idle();
        assertTrue(shown() instanceof EditFragment);
    }

    private List<String> hints(String typed) throws InterruptedException {
        AutoCompleteTextView mode = activity.findViewById(R.id.edMode);
        mode.setText(typed);
        List<String> shown = new ArrayList<>();
        // Waits up to 100 rounds of 20 ms, until the adapter is non-empty and has at most 20
        // items, that is, until the typed text has filtered the full mode list.
        for (int i = 0; i < 100 && (shown.isEmpty() || shown.size() > 20); i++) {
            Thread.sleep(20); // the filter runs on its own thread
            TestApp.idle();
            ListAdapter a = mode.getAdapter();
            shown.clear();
            for (int p = 0; p < a.getCount(); p++) shown.add(((TextView) a.getView(p, null, null)).getText().toString().trim());
        }
        return shown;
    }

    @Test
    public void newQsoIsSavedListedAndSeedsTheNextOne() throws Exception {
        start();
        newQso();
        type(R.id.edCallSign, "DL1ABC");
        EditText freq = activity.findViewById(R.id.edFreq);
        freq.requestFocus();
        type(R.id.edFreq, "15.5"); // no band: flagged on leaving the field, band kept
        activity.findViewById(R.id.edName).requestFocus();
        // The error appears when focus moves to the name field.
        assertEquals(activity.getString(R.string.err_unknown_band), freq.getError().toString());
        assertEquals("2m", text(R.id.edBand));
        type(R.id.edFreq, "14.074");
        // 14.074 sets 20m at once, without leaving the field.
        assertEquals("20m", text(R.id.edBand));
        type(R.id.edMyLoc, "JO62QM");
        type(R.id.edLoc, "JN58TD");
        // The distance from JO62QM to JN58TD is shown rounded with ~ and km.
        assertEquals("~502km", text(R.id.tvDistance));
        assertEquals(Arrays.asList("PSK", "PSKAM10", "PSKAM31", "PSKAM50"), hints("PSKAM")); // one header
        type(R.id.edMode, "SSB");
        type(R.id.edRstS, "59");
        click(R.id.btnExpand);
        // Turns numbering on, so the sent serial starts at 1.
        click(R.id.cbNumbered);
        ((Spinner) activity.findViewById(R.id.spMyRef)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spRef)).setSelection(1);
        TestApp.idle();
        // Selecting index 1 in both spinners (CONTEST) fills in this own-info template.
        assertEquals("{rst} {nr3}", text(R.id.edMyRefInfo));
        type(R.id.edRefInfo, "57 012");
        click(R.id.btnExpand);
        // The template filled in: {rst} from RST sent 59 and {nr3} as serial 1 in three digits.
        assertEquals("59 001", text(R.id.tvEditInfoValue));
        assertEquals("57 012", text(R.id.edRefInfoForm));
        save();

        assertTrue(shown() instanceof LogListFragment);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("1", text(R.id.tvQsoCounter));
        LogEntry e = db.findLogsByCallsign("DL1ABC").get(0);
        assertEquals("20m 14.074 SSB JN58TD JO62QM", e.band + " " + e.freq + " " + e.getModeName() + " " + e.gridsquare + " " + e.myGridsquare);
        // The filled template is stored as stxString, and the received info typed in the form goes
        // to srxString.
        assertEquals("1 59 001 CONTEST 57 012 CONTEST", e.stx + " " + e.stxString + " " + e.myRef + " " + e.srxString + " " + e.ref);

        newQso();
        // The next QSO takes band, frequency and mode from the last one, and the serial moves on
        // to 2.
        assertEquals("20m 14.074 SSB 2", text(R.id.edBand) + " " + text(R.id.edFreq) + " " + text(R.id.edMode) + " " + text(R.id.edStx));
        assertEquals("{rst} {nr3}", text(R.id.edMyRefInfo));
        assertEquals(" 002", text(R.id.tvEditInfoValue)); // no default RST is set
    }

    @Test
    public void editorRulesForBandsTemplateAndEndTime() {
        start();
        newQso();
        type(R.id.edFreq, "14.35"); // upper band edge still inside
        assertEquals("20m", text(R.id.edBand));
        type(R.id.edFreq, "144."); // skipped while the decimals are typed
        assertEquals("20m", text(R.id.edBand));
        activity.findViewById(R.id.edBand).requestFocus(); // opens the band list instead
        // Lets the band popup open before its list is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ListView bands = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clicking item 5 of the popup list picks 30m.
        bands.performItemClick(bands.getChildAt(5), 5, 5);
        TestApp.idle();
        assertEquals("30m", text(R.id.edBand));
        type(R.id.edCallSign, "OK1XYZ");
        type(R.id.edRstS, "57");
        type(R.id.edMyLoc, "JO70");
        click(R.id.btnExpand);
        ((Spinner) activity.findViewById(R.id.spMyRef)).setSelection(2);
        TestApp.idle();
        // Index 2 is SOTA. Placeholders work in upper case too: RST 57, two- and one-digit serial
        // 0, and the own grid JO70.
        type(R.id.edMyRefInfo, "{RST}/{NR2}/{nr1}/{GRID}"); // numbering off: serial 0
        type(R.id.edTimeStart, "23:50");
        // The end time is before the start time, which the test expects to place the end on the
        // next day.
        type(R.id.edTimeEnd, "00:10");
        save();
        LogEntry e = db.findLogsByCallsign("OK1XYZ").get(0);
        assertEquals("SOTA 57/00/0/JO70 0", e.myRef + " " + e.myRefInfo + " " + e.stx);
        assertTrue(e.timeOn.contains("T23:50") && e.timeOff.contains("T00:10")); // past midnight: next day
        assertTrue(e.timeOn.substring(0, 10).compareTo(e.timeOff.substring(0, 10)) < 0);

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_time_off", false).commit();
        newQso(); // a hidden end time is not read: the entry's own end stays
        type(R.id.edCallSign, "OK2ABC");
        type(R.id.edTimeStart, "23:50");
        save();
        e = db.findLogsByCallsign("OK2ABC").get(0);
        // The same date shows that the hidden 00:10-style rollover did not happen.
        assertEquals(e.timeOn.substring(0, 10), e.timeOff.substring(0, 10));
    }

    @Test
    public void tappingARowEditsAfterAskingAndTheMenuDeletes() {
        add("DL1ABC", "Hans", "20m", "SSB", "2024-05-01T10:00:00+0000");
        add("OK1XYZ", "Jan", "40m", "CW", "2024-05-02T10:00:00+0000");
        start();
        tapRow("OK1XYZ");
        // The editor opens with the stored name, band and mode.
        assertEquals("Jan 40m CW", text(R.id.edName) + " " + text(R.id.edBand) + " " + text(R.id.edMode));
        type(R.id.edName, "Honza");
        save();
        // Saving a changed stored entry asks first; the positive button writes it.
        assertEquals(activity.getString(R.string.dialog_edit_exist),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof LogListFragment);
        assertEquals("Honza", db.findLogsByCallsign("OK1XYZ").get(0).name);
        // The list row shows the new name after returning.
        assertEquals("Honza", ((TextView) list().getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        tapRow("OK1XYZ");
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.idle();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof LogListFragment);
        assertTrue(db.findLogsByCallsign("OK1XYZ").isEmpty());
        // One row remains, and the counter follows.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("1", text(R.id.tvQsoCounter));
    }

    @Test
    public void unchangedSavesWithoutAskingCancelAndBackDropEditsNewDeleteOnlyCloses() {
        add("OK1XYZ", "Jan", "40m", "CW", null);
        start();
        tapRow("OK1XYZ");
        Dialog before = ShadowDialog.getLatestDialog();
        save();
        // No new dialog appeared, so an unchanged entry saves without asking.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(shown() instanceof LogListFragment);

        tapRow("OK1XYZ");
        type(R.id.edName, "Honza");
        save();
        // The negative button cancels; the later check finds the name still Jan.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof LogListFragment);

        tapRow("OK1XYZ");
        type(R.id.edName, "Honza");
        activity.onBackPressed();
        TestApp.idle();
        // The first back only warns with a toast and keeps the editor.
        assertEquals(activity.getString(R.string.msg_edit_onexit), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof EditFragment);
        activity.onBackPressed();
        TestApp.idle();
        // The second back leaves without saving.
        assertTrue(shown() instanceof LogListFragment);
        assertEquals("Jan", db.findLogsByCallsign("OK1XYZ").get(0).name);

        newQso();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.idle();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof LogListFragment);
        // Deleting a new, unsaved QSO only closes the editor and leaves the one stored row.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void earlierQsosShowCountTurnRedForDuplicateAndCopyIntoEmptyFields() {
        LogEntry first = add("DL1ABC", "Hans", "20m", "SSB", null);
        // Updates the first inserted row in place, giving it a QTH and locator to copy later.
        first.id = 1;
        first.qth = "Berlin";
        first.gridsquare = "JO62QM";
        db.addOrUpdateLog(first);
        add("DL1ABC", "Hans", "40m", "CW", null);
        add("OK1XYZ", "Jan", "40m", "CW", null);
        start();
        newQso();
        View button = activity.findViewById(R.id.btnPreviousQso);
        TextView badge = button.findViewById(R.id.tvText);
        // The name is typed before the callsign, so the copy below must keep Klaus.
        type(R.id.edName, "Klaus");
        type(R.id.edCallSign, "DL1ABC");
        assertEquals(View.VISIBLE, button.getVisibility());
        // Two earlier DL1ABC QSOs; the accent colour means neither matches band and mode yet.
        assertEquals("2", badge.getText().toString());
        assertEquals(activity.getColor(R.color.colorAccent), badge.getCurrentTextColor());
        type(R.id.edBand, "20m");
        type(R.id.edMode, "SSB");
        type(R.id.edCallSign, "DL1ABC");
        // With band and mode now matching the 20m SSB row, retyping the callsign turns the badge
        // red.
        assertEquals(activity.getColor(R.color.red), badge.getCurrentTextColor());

        button.findViewById(R.id.spinner).performClick();
        TestApp.idle();
        ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.btnCopy).performClick();
        // Copying fills only the empty fields: the name stays Klaus, while QTH and locator come
        // from row 0.
        assertEquals("Klaus Berlin JO62QM", text(R.id.edName) + " " + text(R.id.edQTH) + " " + text(R.id.edLoc));
        assertEquals(activity.getString(R.string.msg_copy_from_qso) + " Berlin JO62QM", ShadowToast.getTextOfLatestToast());

        type(R.id.edCallSign, "DL"); // too short to look up: the button stays as it was
        assertEquals(View.VISIBLE, button.getVisibility());
        type(R.id.edCallSign, "DL9ZZZ");
        // An unknown callsign hides the button.
        assertEquals(View.GONE, button.getVisibility());
        activity.onBackPressed();
        // Two backs are needed to leave, since the first only warns about the unsaved edits.
        activity.onBackPressed();
        TestApp.idle();

        tapRow("OK1XYZ"); // a stored entry does not count itself
        assertEquals(View.GONE, activity.findViewById(R.id.btnPreviousQso).getVisibility());
        for (int i = 0; i < 9; i++) add("OK1XYZ", "Jan", "40m", "CW", null);
        type(R.id.edCallSign, "OK1XYZ");
        // After nine more OK1XYZ rows, retyping the callsign shows the capped badge text >9.
        assertEquals(">9", ((TextView) activity.findViewById(R.id.btnPreviousQso).findViewById(R.id.tvText)).getText().toString());
    }
}
