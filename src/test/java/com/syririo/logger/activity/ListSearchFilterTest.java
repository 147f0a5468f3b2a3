/*
 * Drives the main log screen under Robolectric to check how its list is narrowed: by the toolbar
 * search with its own date row, and by the separate filter screen reached from the filter badge.
 * It also covers the delete-all, new-list and test-log menu actions. Each test writes entries
 * straight into the database, starts the activity through TestApp, and acts on menus, dialogs and
 * views. It then calls TestApp.idle so queued work runs before the list is read. The filter
 * helpers share state: openFilter stores the request intent that apply later hands back with the
 * filter screen's result, so apply must follow openFilter.
 */
package com.syririo.logger.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.edit.LogListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListSearchFilterTest {
    private LogActivity activity;
    /**
     * Intent that started the current filter screen; openFilter sets it and apply reads it,
     * passing it back as the request that the result answers.
     */
    private Intent filterRequest;

    @Before
    public void setUp() throws Exception {
        // TestApp is reset first, then AppPrefs is set up on the application, because the log
        // helper and the band list in the fourth test use it.
        TestApp.reset();
        AppPrefs.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Now minus the given number of days, keeping the time of day; 0 gives the current moment, 60
     * the same time sixty days earlier.
     */
    private static Date daysBack(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    /**
     * Stores one entry before the activity starts; time on and time off are the same instant,
     * daysBack days before now, written in LogEntry's ISO format.
     */
    private static void log(String call, String band, String mode, String ref, int daysBack) {
        LogEntry e = new LogEntry();
        e.callsign = call;
        e.band = band;
        e.mode = mode;
        e.ref = ref;
        e.timeOn = e.timeOff = LogEntry.ISO_DATE_TIME.format(daysBack(daysBack));
        LogDatabase.getInstance(RuntimeEnvironment.getApplication()).addOrUpdateLog(e);
    }

    private void start() {
        activity = TestApp.start();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Runs a toolbar action by id, then idles so that dialogs, fragment changes and list reloads
     * it queues are done before the caller checks them.
     */
    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
        TestApp.idle();
    }

    /** The calls in the list, sorted. */
    private String calls() {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> calls = new ArrayList<>();
        for (LogEntry e : LogExporter.getInstance(activity).records) calls.add(e.callsign);
        // The adapter must show exactly as many rows as the exporter holds records, so a list out
        // of step with the loaded data fails here instead of passing on the record count alone.
        assertEquals(calls.size(), list.getAdapter().getItemCount());
        Collections.sort(calls);
        // An empty list gives an empty string, which tests compare against when nothing matches.
        return String.join(",", calls);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Opens a choice list of the filter screen, ticks just the given items, confirms; returns all items. */
    private static List<String> pick(FilterActivity filter, int button, String... keep) {
        filter.findViewById(button).performClick();
        ListView list = dialog().getListView();
        List<String> items = new ArrayList<>();
        // For each row the wanted state is whether its text is in keep; only rows whose tick
        // differs are clicked, so every row ends up matching keep, whatever was ticked when the
        // dialog opened.
        for (int i = 0; i < list.getCount(); i++) {
            list.getAdapter().getView(i, null, list); // scrolled into view: shows its tick
            items.add(String.valueOf(list.getItemAtPosition(i)));
            if (list.isItemChecked(i) != Arrays.asList(keep).contains(items.get(i)))
                list.performItemClick(null, i, i);
        }
        // Confirming commits the choice; cancelling drops it instead, as the fourth test checks.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // All items in dialog order, ticked or not, so callers can check what the list offers.
        return items;
    }

    private static void pickDate(FilterActivity filter, int button, int daysBack) {
        filter.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(daysBack(daysBack));
        // Calendar.MONTH is zero-based, and so is the month that DatePickerDialog.updateDate
        // takes, so the value passes through unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Taps the filter badge and starts the screen it asks for. */
    private FilterActivity openFilter() {
        // The click goes to the badge, which is the filter item's action view, and not to the menu
        // item itself.
        menu().findItem(R.id.action_filter).getActionView().performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        filterRequest = started.intent;
        // Robolectric only records the start request, so the screen is built here from the
        // recorded intent and brought up to resumed.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, started.intent).setup().get();
        TestApp.idle();
        return filter;
    }

    private void apply(FilterActivity filter) {
        filter.findViewById(R.id.fabFilter).performClick();
        // The floating button must finish the screen; only then are its result code and data
        // forwarded to the log screen as the answer to filterRequest.
        assertTrue(filter.isFinishing());
        shadowOf(activity).receiveResult(filterRequest, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        TestApp.idle();
    }

    private String badge() {
        // The number of filters in force, read as text from the badge.
        return text(menu().findItem(R.id.action_filter).getActionView().findViewById(R.id.tvActionItemCount));
    }

    @Test
    public void searchNarrowsTheListWithItsDateRowAndClosingBringsAllBack() {
        log("SP1ABC", "20m", "SSB", "", 1);
        log("SP2XYZ", "40m", "CW", "", 2);
        log("DL1ABC", "20m", "CW", "", 60);
        start();
        MenuItem search = menu().findItem(R.id.action_search);
        search.expandActionView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_toolbar_search).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_toolbar_info).getVisibility());
        SearchView searchView = (SearchView) search.getActionView();
        // Matching ignores case: "abc" finds SP1ABC and DL1ABC but not SP2XYZ.
        searchView.setQuery("abc", true);
        TestApp.idle();
        assertEquals("DL1ABC,SP1ABC", calls());

        // the search bar's own date row: from one month back (its default date)
        activity.findViewById(R.id.tb_cb_date_from).performClick();
        TestApp.idle();
        // With the date row on, DL1ABC, logged 60 days back, falls before the one-month default
        // and drops out; SP1ABC, one day back, stays.
        assertEquals("SP1ABC", calls());
        searchView.setQuery("SP9", true);
        TestApp.idle();
        // No call holds SP9, so the list is empty while both the query and the date row still
        // apply.
        assertEquals("", calls());

        search.collapseActionView();
        TestApp.idle();
        // Closing drops the query and the date row together: all three calls come back and the
        // date box is unticked.
        assertEquals("DL1ABC,SP1ABC,SP2XYZ", calls());
        assertEquals(View.GONE, activity.findViewById(R.id.view_toolbar_search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_toolbar_info).getVisibility());
        assertFalse(((CheckBox) activity.findViewById(R.id.tb_cb_date_from)).isChecked());
    }

    @Test
    public void clearingTheQueryWhileSearchingWaitsForTheSearchToClose() {
        log("SP1ABC", "20m", "SSB", "", 1);
        log("SP2XYZ", "40m", "CW", "", 2);
        start();
        MenuItem search = menu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("XYZ", true);
        TestApp.idle();
        // Clearing the query without submitting leaves the SP2XYZ match in force; only collapsing
        // the search restores the full list.
        searchView.setQuery("", false);
        TestApp.idle();
        assertEquals("SP2XYZ", calls());
        search.collapseActionView();
        TestApp.idle();
        assertEquals("SP1ABC,SP2XYZ", calls());
    }

    @Test
    public void filterScreenNarrowsTheListCountsItsFiltersAndClearBringsAllBack() {
        log("SP1ABC", "20m", "SSB", "SOTA", 5);
        log("DL1ABC", "20m", "SSB", "SOTA", 60); // before the from date
        log("SP4NEW", "20m", "SSB", "SOTA", 1);  // after the to date
        log("OK1ZZ", "40m", "SSB", "SOTA", 6);
        log("SP2XYZ", "20m", "CW", "SOTA", 7);
        log("SP3NN", "20m", "SSB", "", 8);
        start();
        // The badge counts filters, and none are set before the filter screen is used.
        assertEquals("0", badge());
        FilterActivity filter = openFilter();
        // Each date box is ticked before its date is picked; the fourth test shows that a picked
        // date whose box is unticked counts for nothing.
        filter.findViewById(R.id.cbFilterDateFrom).performClick();
        pickDate(filter, R.id.btnFilterDateFrom, 10);
        filter.findViewById(R.id.cbFilterDateTo).performClick();
        pickDate(filter, R.id.btnFilterDateTo, 3);
        pick(filter, R.id.btnFilterBand, "20m");
        List<String> modes = pick(filter, R.id.btnFilterMode, "SSB");
        Collections.sort(modes);
        assertEquals(Arrays.asList("CW", "SSB"), modes); // the modes in the log
        pick(filter, R.id.btnFilterRef, "SOTA");
        apply(filter);
        // Only SP1ABC is 5 days back, inside the range from 10 to 3 days back, and is also on 20m,
        // SSB and SOTA; every other entry misses one condition.
        assertEquals("SP1ABC", calls());
        // Five filters are counted: from date, to date, band, mode and reference.
        assertEquals("5", badge());

        // the screen opens again with the filters in force
        filter = openFilter();
        assertTrue(((CheckBox) filter.findViewById(R.id.cbFilterDateTo)).isChecked());
        assertEquals(DateFormatter.getInstance().formatDate(daysBack(3)), text(filter.findViewById(R.id.edFilterDateTo)));
        assertEquals("20m", text(filter.findViewById(R.id.edFilterBand)));
        assertEquals("SSB", text(filter.findViewById(R.id.edFilterMode)));
        assertEquals("SOTA", text(filter.findViewById(R.id.edFilterRef)));
        // Clear empties every filter; applying that shows all six calls and sets the badge back to
        // 0.
        filter.findViewById(R.id.btnFilterClear).performClick();
        apply(filter);
        assertEquals("DL1ABC,OK1ZZ,SP1ABC,SP2XYZ,SP3NN,SP4NEW", calls());
        assertEquals("0", badge());
    }

    @Test
    public void everyItemTickedOrAnUntickedDateIsNoFilterAndTheContestReferenceKeepsItsName() {
        log("SP1ABC", "20m", "SSB", "CONTEST", 5);
        log("SP2XYZ", "40m", "CW", "SOTA", 60);
        start();
        FilterActivity filter = openFilter();
        CheckBox from = filter.findViewById(R.id.cbFilterDateFrom);
        from.performClick();
        pickDate(filter, R.id.btnFilterDateFrom, 10);
        from.performClick(); // a date, but its box ticked off again
        List<String> bands = new ArrayList<>(AppPrefs.getInstance().wavelengthLabels);
        bands.remove("2m");
        // Every band except 2m is ticked, which at this point is a real band filter.
        pick(filter, R.id.btnFilterBand, bands.toArray(new String[0]));
        bands.add("2m"); // ticked again: every band
        pick(filter, R.id.btnFilterBand, bands.toArray(new String[0]));
        // With every band ticked, the field shows the all-items text instead of a list, and the
        // band no longer counts as a filter.
        assertEquals(filter.getString(R.string.dialog_filter_all), text(filter.findViewById(R.id.edFilterBand)));
        filter.findViewById(R.id.btnFilterBand).performClick(); // 20m ticked off, then the dialog dismissed
        ListView bandList = dialog().getListView();
        int band20m = AppPrefs.getInstance().wavelengthLabels.indexOf("20m");
        bandList.getAdapter().getView(band20m, null, bandList);
        bandList.performItemClick(null, band20m, band20m);
        // Cancelling drops the unticked 20m, so the band choice stays at every band.
        dialog().cancel();
        // The reference list offers these four names; Contest matches SP1ABC, which is stored with
        // CONTEST, and SP2XYZ with SOTA is left out.
        assertEquals(Arrays.asList("None", "Contest", "SOTA", "IOTA"), pick(filter, R.id.btnFilterRef, "Contest"));
        apply(filter);
        assertEquals("SP1ABC", calls());
        // Only the reference counts: the unticked from date and the all-bands choice are not
        // filters.
        assertEquals("1", badge());
        // The reopened screen shows the name Contest, not the stored CONTEST.
        assertEquals("Contest", text(openFilter().findViewById(R.id.edFilterRef)));
    }

    @Test
    public void deleteAllAsksFirstAndNewListOpensAFreshList() {
        log("SP1ABC", "20m", "SSB", "", 1);
        log("SP2XYZ", "40m", "CW", "", 2);
        start();
        choose(R.id.action_delete_all);
        // The negative button leaves both entries in place.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertEquals("SP1ABC,SP2XYZ", calls());
        choose(R.id.action_delete_all);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("", calls());
        // The counter text follows the emptied list.
        assertEquals("0", text(activity.findViewById(R.id.tvQsoCounter)));

        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        choose(R.id.action_newlist);
        Fragment fresh = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fresh instanceof LogListFragment);
        // New list puts a fresh LogListFragment in the container as one back-stack entry; back
        // then restores the very same first fragment instance.
        assertNotSame(first, fresh);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        TestApp.idle();
        assertSame(first, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void generatingTheTestLogFillsTheList() {
        start();
        // The menu offers the test-log item in this setup.
        assertTrue(menu().findItem(R.id.action_debug_generate_many_log).isVisible());
        // One transaction around the 65000 inserts only spares their commits.
        SQLiteDatabase db = LogDatabase.getInstance(activity).getWritableDatabase();
        // The transaction is opened before the action and committed after it, so the inserts made
        // during the action fall inside it.
        db.beginTransaction();
        choose(R.id.action_debug_generate_many_log);
        db.setTransactionSuccessful();
        db.endTransaction();
        List<LogEntry> records = LogExporter.getInstance(activity).records;
        assertEquals(65000, records.size());
        assertEquals(65000, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("65000", text(activity.findViewById(R.id.tvQsoCounter)));
        // 100 entries a day, newest first: today back to 649 days ago
        DateFormatter dates = DateFormatter.getInstance();
        // Index 0 is dated today; at 100 a day, index 64999 falls on day 64999 / 100 = 649 back,
        // the last of 650 days, and its name carries the same index.
        assertEquals(dates.formatDate(new Date()), dates.formatDateString(records.get(0).timeOn));
        assertEquals(dates.formatDate(daysBack(649)), dates.formatDateString(records.get(64999).timeOn));
        assertEquals("Test 64999", records.get(64999).name);
    }
}
