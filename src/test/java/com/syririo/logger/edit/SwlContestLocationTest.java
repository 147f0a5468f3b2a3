/*
 * Drives the logging activity under Robolectric through SWL entries, the locator map, contest
 * serials and GPS locators, and checks both the saved LogEntry records and what the screens show.
 * Each test begins from TestApp.reset, may write preferences, and then starts the activity with
 * start(). Helpers such as newQso, type and save act on the views and run the main looper through
 * TestApp.idle after each click. The floating button both opens a new entry and saves the open
 * one, so newQso and save are the same click. The tests expect the location dialog only on the
 * first new entry. Records are read from the LogExporter instance, and list rows are laid out by
 * hand before they are read.
 */
package com.syririo.logger.edit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;
import com.syririo.logger.activity.InfoActivity;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.view.LabelOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwlContestLocationTest {
    /**
     * Robolectric's application context, used here for default preferences, string resources and
     * the location service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LogActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private void start() {
        activity = TestApp.start();
    }

    private void setPref(int key, boolean value) {
        // commit() writes synchronously, so the setting is stored before the next line runs; the
        // key is the string resource's text, not the resource id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private Fragment shown() {
        // The fragment in fragment_container is the screen now shown, which tests check with
        // instanceof to see which editor or list opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The floating button; the first new QSO asks about location updates, answered with the given button. */
    private void newQso(int locationAnswer) {
        activity.fab.performClick();
        TestApp.idle();
        // An answer of 0 means no dialog is expected; any other value clicks that button on the
        // latest dialog, so a dialog must then be showing or the cast and click fail.
        if (locationAnswer != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(locationAnswer).performClick();
            TestApp.idle();
        }
    }

    private void save() {
        activity.fab.performClick();
        TestApp.idle();
    }

    private List<LogEntry> records() {
        return LogExporter.getInstance(app).records;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.list);
        // Without a measure and a layout at a fixed 1080x1920 size the RecyclerView has no child
        // views, and getChildAt counts only laid-out children, so a position maps to a record only
        // while every row fits on screen.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void swlEditorLogsBothStationsAndTheRowShowsBothCalls() {
        // The SWL setting is written before start(), so it is already in place when the activity
        // is created.
        setPref(R.string.pref_key_swl_mode, true);
        start();
        newQso(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof EditQsoFragment);
        type(R.id.edCallSignLeft, "SP9ABC");
        type(R.id.edCallSign, "DL1XYZ");
        type(R.id.edName, "Hans");
        type(R.id.edLoc, "JO62");
        // an end before the start: the contact ran past midnight
        type(R.id.edTimeStart, "23:50");
        type(R.id.edTimeEnd, "00:10");
        save();
        // Only the first new entry of the run asks about location, so no answer is given here.
        newQso(0);
        type(R.id.edCallSignLeft, "OK1AA");
        type(R.id.edCallSign, "HA5BB");
        save();

        assertTrue(shown() instanceof LogListFragment);
        assertEquals("2", text(R.id.tvQsoCounter));
        // The order of records is not relied on; the entry logged with DL1XYZ is picked whichever
        // index it has.
        LogEntry first = records().get(records().get(0).callsign.equals("DL1XYZ") ? 0 : 1);
        assertTrue(first.swl);
        assertEquals("SP9ABC", first.stationCallsign);
        // Characters 11 to 15 of the stored time are its hours and minutes, so "00:10" stays the
        // end time while timeOff still sorts after timeOn.
        assertTrue(first.timeOff.compareTo(first.timeOn) > 0);
        assertEquals("00:10", first.timeOff.substring(11, 16));
        int at = records().indexOf(first);
        // In the SWL row the left station goes into tvCallSign and the heard one into
        // tvCallSignRight, and the name typed as Hans is not shown.
        assertEquals("SP9ABC", ((TextView) row(at).findViewById(R.id.tvCallSign)).getText().toString());
        assertEquals("DL1XYZ", ((TextView) row(at).findViewById(R.id.tvCallSignRight)).getText().toString());
        assertEquals("", ((TextView) row(at).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void mapButtonShowsTheLocatorOnAMapAndTellsWhenThereIsNone() {
        start();
        newQso(DialogInterface.BUTTON_NEGATIVE);
        type(R.id.edCallSign, "DL1XYZ");
        type(R.id.edLoc, "JO62");
        assertEquals(View.VISIBLE, view(R.id.btnLocMap).getVisibility());
        view(R.id.btnLocMap).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Mode 1 is the map request; the lookup test expects mode 2 from the info button.
        assertEquals(1, intent.getIntExtra("mode", 0));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        MapView map = info.findViewById(R.id.map);
        assertEquals(View.VISIBLE, map.getVisibility());
        Marker marker = (Marker) map.getOverlays().get(0);
        assertTrue(marker instanceof LabelOverlay);
        // JO62 spans 12..14 E, 52..53 N
        assertEquals(13.0, marker.getPosition().getLongitude(), 1.0);
        assertEquals(52.5, marker.getPosition().getLatitude(), 0.5);

        // the SWL editor's left station without a locator
        activity.getSupportFragmentManager().popBackStack();
        TestApp.idle();
        setPref(R.string.pref_key_swl_mode, true);
        newQso(0);
        type(R.id.edCallSignLeft, "SP9ABC");
        type(R.id.edLocLeft, "");
        view(R.id.btnLocMapLeft).performClick();
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The swlleft extra marks that the map was asked for the left station; with an empty
        // locator the map is hidden and the error names that station's call.
        assertTrue(intent.getBooleanExtra("swlleft", false));
        info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.map).getVisibility());
        assertEquals(app.getString(R.string.err_no_locator, "SP9ABC"),
                ((TextView) info.findViewById(R.id.tvInfo)).getText().toString());
    }

    private void contestQso(String call, String serial, String exchange) {
        // The first contest entry is also the first new entry of the test, so only then is the
        // location question answered.
        newQso(records().isEmpty() ? DialogInterface.BUTTON_NEGATIVE : 0);
        assertTrue(shown() instanceof ContestEditFragment);
        type(R.id.edCallSign, call);
        if (serial != null) {
            // The first click opens the expanded form. Index 1 of both reference spinners is
            // stored as CONTEST, as the tests below check. The idle lets the selection handlers
            // run before the serial and exchange are typed, and the second click folds the form
            // back to check that the short field got the exchange.
            view(R.id.btnExpand).performClick();
            ((Spinner) view(R.id.spMyRef)).setSelection(1);
            ((Spinner) view(R.id.spRef)).setSelection(1);
            TestApp.idle();
            type(R.id.edStx, serial);
            type(R.id.edRefInfo, exchange);
            view(R.id.btnExpand).performClick();
            assertEquals(exchange, text(R.id.edRefInfoForm));
        }
        save();
    }

    @Test
    public void contestEditorSavesSerialAndExchangeAndTheSerialCountsOn() {
        start();
        // The menu item switches contest mode on; the second click later in this class switches it
        // off again.
        shadowOf(activity).clickMenuItem(R.id.action_contest_mode);
        contestQso("OK1AB", "7", "59 012");
        newQso(0);
        // After serial 7 was saved, the next new entry proposes 8 both in the field and in the
        // info line.
        assertEquals("8", text(R.id.edStx));
        assertEquals("8", text(R.id.tvEditInfoValue));
        type(R.id.edCallSign, "OK2CD");
        save();

        assertEquals(2, records().size());
        for (LogEntry e : records()) {
            assertEquals("CONTEST", e.myRef);
            // OK1AB carries the typed serial 7 and OK2CD the proposed 8.
            assertEquals(e.callsign.equals("OK1AB") ? 7 : 8, e.stx);
        }
        LogEntry first = records().get(records().get(0).callsign.equals("OK1AB") ? 0 : 1);
        assertEquals("CONTEST", first.ref);
        assertEquals("59 012", first.srxString);
        // opened again, the contest editor shows the exchange
        row(records().indexOf(first)).performClick();
        TestApp.idle();
        assertEquals("59 012", text(R.id.edRefInfoForm));
        assertEquals(1, ((Spinner) view(R.id.spRef)).getSelectedItemPosition());
    }

    @Test
    public void onlyNewContestEntriesMoveTheSerialAndTheToggleSwitchesBack() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_contest_mode);
        contestQso("OK1AB", "41", "59 001");
        row(0).performClick();
        TestApp.idle();
        type(R.id.edStx, "90");
        save();
        // Editing a saved entry changes its own serial to 90, but the stored counter stays at the
        // 41 used when the entry was first logged.
        assertEquals(90, records().get(0).stx);
        assertEquals(41, AppPrefs.getInstance().getStx());
        row(0).performClick();
        TestApp.idle();
        type(R.id.edStx, "99999999999"); // past the int range: the serial stays
        save();
        assertEquals(90, records().get(0).stx);

        // Clicking the menu item a second time ends contest mode, so a new entry opens the plain
        // EditFragment.
        shadowOf(activity).clickMenuItem(R.id.action_contest_mode);
        newQso(0);
        assertTrue(shown() instanceof EditFragment);
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private ShadowLocationManager gps(Location lastKnown) {
        ShadowLocationManager shadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The GPS provider is enabled and given a last known fix, which the activity can read as
        // soon as it asks.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        return shadow;
    }

    @Test
    public void aFixShowsTheLocatorAndAnOpenNewEntryTakesIt() {
        // Fine location is granted before the activity starts, so answering the dialog with yes
        // can read the fix at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager shadow = gps(fix(50.06, 19.94));
        start();
        newQso(DialogInterface.BUTTON_POSITIVE);
        // Maidenhead for 50.06 N 19.94 E: 199.94/20 gives J and 140.06/10 gives O; the remainders
        // 19.94/2 and 0.06 give 9 and 0; then 1.94*12=23.28 gives x and 0.06*24=1.44 gives b, so
        // the locator is JO90xb.
        assertEquals("JO90xb", text(R.id.tvToolbarLoc));
        assertEquals("JO90xb", text(R.id.tvCollapseLoc));
        assertTrue(shown() instanceof EditFragment);
        assertEquals("JO90xb", text(R.id.edMyLoc));

        // A new fix at 52.23 N 21.01 E works out the same way to KO02mf, and both the toolbar and
        // the open new entry follow it.
        shadow.simulateLocation(fix(52.23, 21.01));
        TestApp.idle();
        assertEquals("KO02mf", text(R.id.tvToolbarLoc));
        assertEquals("KO02mf", text(R.id.edMyLoc));
    }

    @Test
    public void locationAsksForPermissionKeepsStoredLocatorsAndFollowsTheLengthSetting() {
        gps(fix(50.06, 19.94));
        start();
        // Without permission the menu item only asks for it, and the toolbar keeps the unknown
        // label.
        shadowOf(activity).clickMenuItem(R.id.action_my_locaon);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(app.getString(R.string.label_unknown), text(R.id.tvToolbarLoc));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission is granted first, then the callback is invoked by hand with request
        // code 1 and empty arrays; after that the toolbar shows the locator.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("JO90xb", text(R.id.tvToolbarLoc));

        // a stored entry keeps the locator it was logged from
        newQso(DialogInterface.BUTTON_NEGATIVE);
        save();
        row(0).performClick();
        TestApp.idle();
        // The stored entry's locator is typed over; a later fix updates the toolbar but not this
        // field.
        type(R.id.edMyLoc, "JO91aa");
        gps(fix(52.23, 21.01));
        shadowOf(activity).clickMenuItem(R.id.action_my_locaon);
        assertEquals("KO02mf", text(R.id.tvToolbarLoc));
        assertEquals("JO91aa", text(R.id.edMyLoc));

        setPref(R.string.pref_key_long_gridsquare, true);
        // Returning RESULT_OK from settings applies the long locator setting, which adds two more
        // characters after the six-character KO02mf.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals(8, text(R.id.tvToolbarLoc).length());
        assertTrue(text(R.id.tvToolbarLoc).startsWith("KO02mf"));
    }
}
