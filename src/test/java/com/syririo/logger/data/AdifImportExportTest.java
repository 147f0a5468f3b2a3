/*
 * Round-trips ADIF logs through the exporter: it imports from text, reads the database back,
 * exports ADIF and Cabrillo, and reimports. The exporter, ctx and the stream, await, readAll,
 * read, utc and setPref helpers come from LogTestBase. The sample holds three records with
 * mixed-case tags and a text header before EOH. readAll returns them newest first, so index 0 is
 * the contest QSO and index 2 the SOTA one. The default zone is moved to Asia/Kolkata around every
 * test and put back after it.
 */
package com.syririo.logger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syririo.logger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AdifImportExportTest extends LogTestBase {
    // a SOTA QSO past midnight, an IOTA SWL report and a contest QSO
    private static final String ADIF = "exported by another logger\n"
            + "<ADIF_VER:5>3.1.4 <EOH>\n"
            + "<CALL:6>SP9ABC<QSO_DATE:8>20230415<TIME_ON:6>235500<TIME_OFF:4>0002<BAND:3>20m<FREQ:6>14.285\n"
            + "<MODE:3>SSB<SUBMODE:3>USB<RST_SENT:2>59<RST_RCVD:2>57<OPERATOR:8>OK1XYZ/P<MY_SOTA_REF:9>OK/KR-001\n"
            + "<SOTA_REF:9>SP/BZ-001<COMMENT:5>hello<EOR>\n"
            + "<CALL:5>G4XYZ<QSO_DATE:8>20230416<TIME_ON:4>0810<BAND:3>40m<MODE:2>CW<STATION_CALLSIGN:6>OK1XYZ\n"
            + "<MY_IOTA:6>EU-001<IOTA:6>EU-005<SWL:1>Y<EOR>\n"
            + "<call:6>DL1AAA<qso_date:8>20230416<time_on:4>1200<band:3>80m<mode:2>CW<operator:6>OK1XYZ\n"
            + "<stx:2>12<srx:1>7<srx_string:3>007<eor>\n";

    /**
     * Zone in force before the test, which restoreZone puts back.
     */
    private TimeZone deviceZone;

    @Before
    public void awayFromUtc() {
        // a device zone other than UTC, so that every ADIF time must be converted
        deviceZone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+05:30, so stored times differ from the ADIF times by a part of an
        // hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    private static String describe(LogEntry e) {
        // Joins the imported fields in a fixed order, turning the numbers and the SWL flag into
        // text; times are left out here and added by snapshot.
        return String.join("|", e.callsign, e.band, e.freq, e.mode, e.submode, e.rstSent, e.rstRecv,
                e.stationCallsign, e.comment, e.myRef, e.myRefInfo, e.ref, e.refInfo,
                e.stx + "", e.stxString, e.srx + "", e.srxString, e.swl + "");
    }

    private static List<String> snapshot(List<LogEntry> entries) {
        List<String> result = new ArrayList<>();
        // Adds the on and off times so that a reimport must match them too.
        for (LogEntry e : entries) result.add(e.timeOn + "|" + e.timeOff + "|" + describe(e));
        return result;
    }

    @Test
    public void importLandsInDatabaseOnceAndReadsBack() throws Exception {
        await(exporter.startAdifImport(stream(ADIF)));
        List<LogEntry> logs = readAll();

        List<String> read = new ArrayList<>();
        for (LogEntry e : logs) read.add(describe(e));
        // Newest first: DL1AAA at 12:00 on the 16th, G4XYZ at 08:10, then SP9ABC on the 15th; STX
        // and SRX become numbers, SRX_STRING keeps 007, and the contest record, which has no
        // reference tags, gets CONTEST for both.
        assertEquals(List.of(
                "DL1AAA|80m||CW||||OK1XYZ||CONTEST||CONTEST||12||7|007|false",
                "G4XYZ|40m||CW||||OK1XYZ||IOTA|EU-001|IOTA|EU-005|0||0||true",
                "SP9ABC|20m|14.285|SSB|USB|59|57|OK1XYZ/P|hello|SOTA|OK/KR-001|SOTA|SP/BZ-001|0||0||false"), read);
        // ADIF times are UTC; an off time before the on time belongs to the next day
        LogEntry sota = logs.get(2);
        assertEquals(utc("2023-04-15 23:55"), LogEntry.ISO_DATE_TIME.parse(sota.timeOn));
        // TIME_OFF 0002 is earlier than TIME_ON 235500, so it lands on 16 April, seven minutes
        // after the start.
        assertEquals(utc("2023-04-16 00:02"), LogEntry.ISO_DATE_TIME.parse(sota.timeOff));
        assertEquals(utc("2023-04-16 08:10"), LogEntry.ISO_DATE_TIME.parse(logs.get(1).timeOn));

        // Importing the same text again adds nothing: there are still three entries.
        await(exporter.startAdifImport(stream(ADIF)));
        assertEquals(3, readAll().size());
    }

    @Test
    public void importFillsOwnStationAndExportFollowsItsOptions() throws Exception {
        setPref(R.string.pref_key_callsign, "SP1ABC/P");
        setPref(R.string.pref_key_locator, " JO82LK "); // spaces typed by mistake: import trims them
        // With both import options on, a record that lacks an own grid or operator is filled from
        // these settings.
        setPref(R.string.pref_key_import_grid, true);
        setPref(R.string.pref_key_import_sign, true);
        setPref(R.string.pref_keys_export_remove_sign_suffix, true);
        setPref(R.string.pref_key_export_stx_string, "{rst} {nr3}");
        await(exporter.startAdifImport(stream("<EOH>\n<CALL:8>DL1AAA/P<QSO_DATE:8>20230416<TIME_ON:4>1200"
                + "<BAND:3>20m<MODE:2>CW<RST_SENT:3>599<STX:2>12<MY_SIG:7>CONTEST<EOR>\n<CALL:5>G4XYZ<QSO_DATE:8>20230416"
                + "<TIME_ON:4>1300<BAND:3>40m<MODE:2>CW<OPERATOR:8>OK1XYZ/M<MY_GRIDSQUARE:4>JO70<EOR>\n")));
        String imported = "";
        for (LogEntry e : readAll()) imported += e.callsign + " " + e.stationCallsign + " " + e.myGridsquare + ";";
        // G4XYZ keeps its own operator and grid; DL1AAA, which has neither, gets SP1ABC/P and the
        // locator with its spaces trimmed.
        assertEquals("G4XYZ OK1XYZ/M JO70;DL1AAA/P SP1ABC/P JO82LK;", imported);

        String adif = read(exporter.exportTempAdif(ctx));
        // With suffix removal on, no slash is left anywhere: DL1AAA/P becomes DL1AAA, SP1ABC/P
        // becomes SP1ABC, and OK1XYZ/M becomes OK1XYZ.
        assertTrue(adif, adif.contains("<CALL:6>DL1AAA") && adif.contains("SP1ABC<") && !adif.contains("/"));
        // The template fills {rst} with 599 and {nr3} with serial 12 padded to three digits,
        // giving 599 012, which is seven characters.
        assertTrue(adif, adif.contains("OK1XYZ<") && adif.contains("<STX_STRING:7>599 012"));
    }

    @Test
    public void malformedTagOnTheImportThreadKeepsEarlierRecordsAndTellsOnTheMainThread() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor(); // a worker thread, as in the app
        // Robolectric's paused AsyncTask then runs the background work on this executor instead of
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        // The length in <CALL:x> is not a number; the three complete records before it stay
        // stored, and the error text is shown as a toast.
        await(exporter.startAdifImport(stream(ADIF + "<CALL:x>")));
        assertEquals(ctx.getString(R.string.err_file_read), ShadowToast.getTextOfLatestToast());
        assertEquals(3, readAll().size());
        // The executor is shut down so that its thread does not outlive the test.
        worker.shutdown();
    }

    @Test
    public void deviceLanguageAndDigitsLeaveTheFileFormatsAlone() throws Exception {
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR-u-nu-arab")); // capital of i is İ; Arabic-Indic digits
        try {
            await(exporter.startAdifImport(stream(ADIF)));
            // Index 0 is the DL1AAA contest record, the newest.
            LogEntry contest = readAll().get(0);
            assertEquals(utc("2023-04-16 12:00"), LogEntry.ISO_DATE_TIME.parse(contest.timeOn));
            assertEquals("007", contest.srxString);
            String adif = read(exporter.exportTempAdif(ctx));
            // The dates, the times and the :d type mark stay in ASCII digits under this locale.
            assertTrue(adif, adif.contains("<QSO_DATE:8:d>20230416<TIME_ON:4>1200<"));
            String cabrillo = read(exporter.exportTempCabrillo(ctx, new ContestLog(), true));
            assertTrue(cabrillo, cabrillo.contains("QSO:   3500 CW 2023-04-16 1200 ")); // 80m, no frequency
        } finally {
            // The device locale is restored even when an assertion fails, so later tests are not
            // affected.
            Locale.setDefault(device);
        }
    }

    @Test
    public void exportedAdifReimportsToSameEntries() throws Exception {
        await(exporter.startAdifImport(stream(ADIF)));
        List<String> before = snapshot(readAll());

        File file = exporter.exportTempAdif(ctx);
        String adif = read(file);
        // Export writes date and times before CALL, with times in UTC as four digits.
        assertTrue(adif, adif.contains("<QSO_DATE:8:d>20230415<TIME_ON:4>2355<TIME_OFF:4>0002<CALL:6>SP9ABC"));

        // The database is emptied so that the reimport alone must rebuild every field.
        exporter.clearDatabase();
        assertEquals(0, readAll().size());
        await(exporter.startAdifImport(new FileInputStream(file)));
        // Times and all described fields match, so export followed by import loses nothing for
        // these records.
        assertEquals(before, snapshot(readAll()));
    }
}
