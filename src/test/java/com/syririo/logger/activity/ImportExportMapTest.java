/*
 * Drives LogActivity under Robolectric through its list menu. ADIF text is served under a content
 * uri and imported through the open-document picker. Exports, sharing, the Cabrillo form and the
 * map are then checked against what landed in the list. pick answers the picker that a menu item
 * starts and idles the main looper, so each assertion sees finished work. Each test begins with
 * TestApp.reset, so one test's records and settings do not reach the next. Picked documents are
 * plain files in the app's cache dir.
 */
package com.syririo.logger.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;
import com.syririo.logger.data.MaidenheadGrid;
import com.syririo.logger.edit.CabrilloExportFragment;
import com.syririo.logger.edit.LogListFragment;
import com.syririo.logger.view.LabelOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Import, export, share, Cabrillo and the map, run from LogActivity's list menu. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportMapTest {
    // a SOTA QSO, one with a 4-character locator, one without a locator and one with a malformed one
    private static final String ADIF = "<ADIF_VER:5>3.1.4 <EOH>\n"
            + "<CALL:6>SP9ABC<QSO_DATE:8>20230415<TIME_ON:4>1200<BAND:3>20m<MODE:3>SSB<GRIDSQUARE:6>JO90aa"
            + "<OPERATOR:6>OK1XYZ<MY_SOTA_REF:9>OK/KR-001<EOR>\n"
            + "<CALL:5>G4XYZ<QSO_DATE:8>20230416<TIME_ON:4>0810<BAND:3>40m<MODE:2>CW<GRIDSQUARE:4>IO91<EOR>\n"
            + "<CALL:5>F5ABC<QSO_DATE:8>20230416<TIME_ON:4>0910<BAND:3>40m<MODE:2>CW<EOR>\n"
            + "<CALL:6>DL1AAA<QSO_DATE:8>20230416<TIME_ON:4>1010<BAND:3>80m<MODE:2>CW<GRIDSQUARE:2>ZZ<EOR>\n";

    /**
     * Reassigned in cabrilloFormKeepsValuesAndExports when the activity is rebuilt from saved
     * state; after that, shadow still belongs to the old activity and is not used again.
     */
    private LogActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        // reset has to run before start, so LogActivity builds fresh singletons instead of finding
        // those left by the previous test.
        TestApp.reset();
        activity = TestApp.start();
        shadow = shadowOf(activity);
    }

    /**
     * Counts the items of the list's adapter, that is, the records currently shown.
     */
    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /** Picks the menu item and answers the document picker it opens with the given uri (null: cancelled). */
    private Intent pick(int menuItem, Uri uri) {
        // clickMenuItem returns false when the item is not handled, and that fails the test here.
        assertTrue(shadow.clickMenuItem(menuItem));
        // The next activity started for a result is taken to be the picker; a null uri is answered
        // with RESULT_CANCELED and no data, any other uri with RESULT_OK and the uri as data.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        // Runs the work that the result posted to the main looper, so callers can assert on it
        // right away.
        TestApp.idle();
        return picker;
    }

    private void importAdif() {
        // The uri only serves as a key: the content resolver's shadow hands out the registered
        // bytes for it, so no real provider is involved.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/log.adi");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(ADIF.getBytes(StandardCharsets.UTF_8)));
        Intent picker = pick(R.id.action_import_adif, uri);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    }

    /**
     * Resolves a name in the app's cache dir, where the tests keep their picked documents.
     */
    private static File document(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void importFromPickedDocumentFillsList() {
        importAdif();
        // All four ADIF records are listed, including the two that have no usable locator.
        assertEquals(4, rows());

        // a document that cannot be opened leaves the list as it was and usable
        pick(R.id.action_import_adif, Uri.fromFile(document("gone.adi")));
        assertEquals(4, rows());
        // After that failure the progress layout is hidden again, and the next line checks that
        // the export item still responds.
        assertEquals(View.GONE, activity.findViewById(R.id.itemsProgressLayout).getVisibility());
        assertTrue(shadow.clickMenuItem(R.id.action_export_adi_file));
    }

    @Test
    public void exportsWriteToPickedDocuments() throws Exception {
        importAdif();
        Intent picker = pick(R.id.action_export_adi_file, Uri.fromFile(document("a.adi")));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).endsWith(".adi"));
        // The toast counts all 4 imported QSOs and names the path of the picked file.
        assertEquals("4 QSOs saved to " + document("a.adi").getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(read(document("a.adi")).contains("<CALL:5>G4XYZ"));

        picker = pick(R.id.action_export_csv_all, Uri.fromFile(document("a.csv")));
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).endsWith(".csv"));
        // Four records give five CRLF-separated lines, so the CSV holds one line besides the
        // records.
        assertEquals(5, read(document("a.csv")).split("\r\n").length);

        picker = pick(R.id.action_export_csv_sota, Uri.fromFile(document("sota.csv")));
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith("LogSOTA_"));
        // Only the SP9ABC record has a SOTA reference, and its row starts with V2 followed by that
        // record's OPERATOR and MY_SOTA_REF values from the ADIF.
        assertTrue(read(document("sota.csv")).startsWith("V2,OK1XYZ,OK/KR-001,"));

        // a cancelled picker writes nothing
        pick(R.id.action_export_adi_file, null);
        pick(R.id.action_export_csv_all, null);
        // The three files are a.adi, a.csv and sota.csv from the successful exports; the two
        // cancelled pickers added none.
        assertEquals(3, document("").list().length);
    }

    @Test
    public void shareAdifSendsFileProviderUri() throws Exception {
        importAdif();
        // Sharing starts a chooser with no result expected, unlike the export items, which open a
        // picker.
        assertTrue(shadow.clickMenuItem(R.id.action_export_adi_send));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.syririo.logger.fileprovider", uri.getAuthority());
        // The uri's last path segment is taken as the file name inside filesDir, where the shared
        // copy is expected.
        File file = new File(activity.getFilesDir(), uri.getLastPathSegment());
        assertTrue(read(file).contains("<CALL:6>SP9ABC"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The provider's stream reports as many bytes as that file holds, tying the uri to the
            // same file.
            assertEquals(file.length(), in.available());
        }
    }

    private CabrilloExportFragment openCabrillo() {
        assertTrue(shadow.clickMenuItem(R.id.action_export_cabrillo));
        TestApp.idle();
        // The form is looked up in fragment_container only after idling has run the pending
        // fragment transaction.
        return (CabrilloExportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cabrilloFormKeepsValuesAndExports() throws Exception {
        importAdif();
        openCabrillo();
        ((EditText) activity.findViewById(R.id.edCbrCallsign)).setText("OK1XYZ ");
        ((EditText) activity.findViewById(R.id.edCbrContest)).setText("CQ-WW-CW");
        ((Spinner) activity.findViewById(R.id.spCbrBand)).setSelection(3);
        // With the send switch in its starting state, the fab exports to a share chooser rather
        // than to a picked document.
        activity.fab.performClick();
        TestApp.idle();
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/cabrillo", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.syririo.logger.fileprovider", uri.getAuthority());
        // The callsign was typed as "OK1XYZ " with a trailing space, and the file holds "CALLSIGN:
        // OK1XYZ" followed by CRLF, so the value is trimmed on export.
        assertTrue(read(new File(activity.getFilesDir(), uri.getLastPathSegment())).contains("CALLSIGN: OK1XYZ\r\n"));
        // After sharing, the list fragment takes the form's place.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LogListFragment);

        // the next opening shows what was exported; now to a picked document
        openCabrillo();
        // On reopening, the form is filled with the exported values: the trimmed callsign, the
        // contest and band position 3.
        assertEquals("OK1XYZ", text(R.id.edCbrCallsign));
        assertEquals("CQ-WW-CW", text(R.id.edCbrContest));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spCbrBand)).getSelectedItemPosition());
        ((SwitchCompat) activity.findViewById(R.id.swCabrSend)).setChecked(false);
        activity.fab.performClick();
        // With the send switch off, the fab instead opens a create-document picker whose suggested
        // title ends in .cbr.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".cbr"));
        // cancelled: the form stays
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker leaves the form open with its values.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CabrilloExportFragment);

        activity.fab.performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(document("log.cbr"))));
        TestApp.idle();
        // The written Cabrillo file begins with its START-OF-LOG header.
        assertTrue(read(document("log.cbr")).startsWith("START-OF-LOG:"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(document("log.cbr").getPath()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LogListFragment);
        openCabrillo();
        // The switch being off is also kept across openings of the form.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.swCabrSend)).isChecked());

        // the process ends with the form open; restored, the form is made before the app's settings
        Bundle saved = new Bundle();
        // Saves the state as the system would before ending the process; reset then drops the
        // singletons, so the rebuilt activity has only the bundle to restore from.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        TestApp.reset();
        activity = Robolectric.buildActivity(LogActivity.class).setup(saved).get();
        TestApp.idle();
        // The restored form keeps the switch off and the contest name, although the app's
        // singletons were created anew.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.swCabrSend)).isChecked());
        assertEquals("CQ-WW-CW", text(R.id.edCbrContest));
    }

    @Test
    public void mapShowsOneLabelledMarkerPerLocator() {
        importAdif();
        assertTrue(shadow.clickMenuItem(R.id.action_map));
        // The intent that LogActivity started for the map is replayed into a MapActivity built by
        // Robolectric.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadow.getNextStartedActivity()).setup().get();
        MapView mapView = map.findViewById(R.id.map);

        final List<String> labels = new ArrayList<>();
        // A Canvas whose drawText only records the text, so drawing a marker reveals its label
        // without rendering anything.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        };
        List<String> markers = new ArrayList<>();
        for (Overlay overlay : mapView.getOverlays()) {
            // MapActivity adds only LabelOverlays, so each overlay is cast directly.
            LabelOverlay marker = (LabelOverlay) overlay;
            marker.draw(canvas, mapView, false);
            // The last text drawn is taken as this marker's callsign, and the expected locator
            // follows from it, because only SP9ABC and G4XYZ have valid ones.
            String call = labels.get(labels.size() - 1);
            String locator = call.equals("SP9ABC") ? "JO90aa" : "IO91";
            assertEquals(MaidenheadGrid.latitudeOf(locator), marker.getPosition().getLatitude(), 1e-6);
            assertEquals(MaidenheadGrid.longitudeOf(locator), marker.getPosition().getLongitude(), 1e-6);
            markers.add(call);
        }
        // F5ABC (no locator) and DL1AAA (malformed) get none
        markers.sort(null);
        // sort(null) uses natural string order, so the comparison does not depend on the order of
        // the overlays.
        assertEquals(List.of("G4XYZ", "SP9ABC"), markers);
    }
}
