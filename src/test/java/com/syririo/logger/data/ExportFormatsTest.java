/*
 * Checks the CSV, SOTA CSV, ADIF and Cabrillo exports of LogExporter against four QSOs that
 * logQsos saves before each test: a QSO in someone else's contest, one in our own contest without
 * a frequency, a SOTA activation with a multi-line comment, and a SOTA chase. JUnit runs the base
 * class's setup first, so logQsos writes into an empty database. Its closing readAll loads
 * exporter.records newest first. Each test then writes a file and reads it back as UTF-8 to
 * compare whole lines or fields.
 */
package com.syririo.logger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syririo.logger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExportFormatsTest extends LogTestBase {

    @Before
    public void logQsos() throws Exception {
        // The exports below are expected to show these values: OK1XYZ as the own call, in the
        // Cabrillo CALLSIGN and OPERATORS tags and in the SOTA CSV, and JO70 as MY_GRIDSQUARE and
        // GRID-LOCATOR.
        setPref(R.string.pref_key_callsign, "OK1XYZ");
        setPref(R.string.pref_key_locator, "JO70");
        // ref marks the other station's event, so this QSO carries a received exchange (srxString
        // 007) as well as the sent serial 12.
        LogEntry contest = qso("DL1AAA/P", "2023-04-16 12:00", "20m", "CW");
        contest.freq = "14.025";
        contest.stationCallsign = "OK1XYZ/P";
        contest.rstSent = "599";
        contest.rstRecv = "579";
        contest.stx = 12;
        contest.srxString = "007";
        contest.ref = "CONTEST";
        save(contest);
        LogEntry ownContest = qso("SP9ABC", "2023-04-16 10:00", "40m", "SSB"); // no frequency: band start
        ownContest.rstSent = "59";
        ownContest.rstRecv = "59";
        ownContest.stx = 1;
        ownContest.myRef = "CONTEST";
        save(ownContest);
        LogEntry activation = qso("HB9ZZZ/P", "2023-04-16 09:05", "20m", "CW");
        activation.stationCallsign = "OK1XYZ/P";
        activation.myRef = "SOTA";
        activation.myRefInfo = "OK/KR-001";
        // The comma and the newline test CSV quoting: the plain CSV expects "tnx, 73 GL" and the
        // SOTA CSV expects "tnx  73 GL".
        activation.comment = "tnx, 73\nGL";
        save(activation);
        LogEntry chase = qso("F4AAA", "2023-04-16 08:00", "2m", "FM");
        chase.ref = "SOTA";
        chase.refInfo = "F/AB-001";
        save(chase);
        readAll();
    }

    private static String[] csvFields(String line) {
        // The lookahead splits only at commas followed by an even number of quotes up to the end
        // of the line, that is, commas outside quoted fields. The limit -1 keeps trailing empty
        // fields. For example, a,"b,c", gives a, "b,c" and an empty field.
        String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        // Strips one surrounding quote from each end, so "b,c" becomes b,c.
        for (int i = 0; i < fields.length; i++) fields[i] = fields[i].replaceAll("^\"|\"$", "");
        return fields;
    }

    @Test
    public void csvHasOneColumnPerHeaderField() throws Exception {
        // The default split drops trailing empty strings, so a final CRLF adds no line. Five lines
        // means the header plus the four QSOs.
        List<String> lines = Arrays.asList(read(new File(exporter.exportCsvToFile())).split("\r\n"));
        assertEquals(LogEntry.CSV_HEADER, lines.get(0));
        assertEquals(5, lines.size());
        String[] header = csvFields(lines.get(0));
        // The line itself is the failure message, so a misaligned row shows up in the report.
        for (String line : lines) assertEquals(line, header.length, csvFields(line).length);
        Map<String, String> contest = new HashMap<>();
        Map<String, String> activation = new HashMap<>();
        for (int i = 0; i < header.length; i++) {
            contest.put(header[i], csvFields(lines.get(1))[i]);     // newest first, as the list shows them
            activation.put(header[i], csvFields(lines.get(3))[i]);
        }
        // Suffix removal is off in this test, so CALL keeps /P. OPERATOR holds stationCallsign and
        // SIG holds ref.
        assertEquals("DL1AAA/P|579|599|20m|14.025|CW|OK1XYZ/P|CONTEST|12|007|false",
                String.join("|", contest.get("CALL"), contest.get("RST_RCVD"), contest.get("RST_SENT"),
                        contest.get("BAND"), contest.get("FREQ"), contest.get("MODE"), contest.get("OPERATOR"),
                        contest.get("SIG"), contest.get("STX"), contest.get("SRX_STRING"), contest.get("SWL")));
        // Record index 2 is the same activation, because the records list has no header row.
        assertEquals(exporter.records.get(2).timeOn, activation.get("TIME_ON"));
        // The newline inside the comment becomes a space, while the comma stays inside the quoted
        // field.
        assertEquals("tnx, 73 GL|SOTA|OK/KR-001|JO70", String.join("|", activation.get("COMMENT"),
                activation.get("MY_SIG"), activation.get("MY_SIG_INFO"), activation.get("MY_GRIDSQUARE")));
    }

    @Test
    public void sotaCsvHoldsV2LinesOfSotaQsosWithoutSuffixes() throws Exception {
        setPref(R.string.pref_keys_export_remove_sign_suffix, true);
        // Only the two SOTA QSOs appear, oldest first. The chase has no own summit. Band 2m and
        // 20m appear as 144.0MHz and 14.0MHz. /P is dropped from both calls, and the comma in the
        // notes becomes a space.
        String csv = read(new File(exporter.exportSotaCsvToFile()));
        // V2,my call,my summit,dd/mm/yyyy,time,band,mode,his call[,his summit[,notes]], oldest first
        assertEquals("V2,OK1XYZ,,16/04/2023,08:00,144.0MHz,FM,F4AAA,F/AB-001\r\n"
                + "V2,OK1XYZ,OK/KR-001,16/04/2023,09:05,14.0MHz,CW,HB9ZZZ,,\"tnx  73 GL\"\r\n", csv);
    }

    @Test
    public void droppedSuffixesAreLeftOutOfTheFilesOnly() throws Exception {
        setPref(R.string.pref_keys_export_remove_sign_suffix, true);
        // CALL:6 is the length of HB9ZZZ, and the "<" after it shows that no /P follows.
        assertTrue(read(exporter.exportTempAdif(ctx)).contains("<CALL:6>HB9ZZZ<"));
        exporter.exportTempCabrillo(ctx, new ContestLog(), false);
        exporter.exportSotaCsvToFile();
        // After three exports the records still hold the full calls, in the same newest-first
        // order.
        assertEquals(List.of("DL1AAA/P", "SP9ABC", "HB9ZZZ/P", "F4AAA"), callsigns(exporter.records));
        assertEquals("OK1XYZ/P", exporter.records.get(0).stationCallsign);
    }

    @Test
    public void cabrilloHeaderComesFromSavedContestLog() throws Exception {
        // With no records, the Cabrillo file holds only its header and END-OF-LOG.
        exporter.records.clear();
        ContestLog log = new ContestLog();
        log.contest = "SPDXC";
        log.categoryOperator = "SINGLE-OP";
        log.categoryMode = "MIXED";
        db.updateCabrilloSettings(log);

        // The header is read back through getCabrilloSettings, so the saved log makes a round trip
        // through the database. Splitting with -1 keeps the empty string after the final CRLF.
        String[] lines = read(exporter.exportTempCabrillo(ctx, db.getCabrilloSettings(), false)).split("\r\n", -1);
        assertEquals("START-OF-LOG: 3.0", lines[0]);
        List<String> tags = Arrays.asList(lines);
        // CALLSIGN, GRID-LOCATOR and OPERATORS are not set on the log, and the test expects them
        // to come from the preferences.
        for (String tag : new String[]{"CALLSIGN: OK1XYZ", "CONTEST: SPDXC", "CATEGORY-OPERATOR: SINGLE-OP",
                "CATEGORY-MODE: MIXED", "GRID-LOCATOR: JO70", "OPERATORS: OK1XYZ"})
            assertTrue(tag, tags.contains(tag));
        assertEquals("END-OF-LOG:", lines[lines.length - 2]);
        assertEquals("", lines[lines.length - 1]);
    }

    @Test
    public void cabrilloWritesQsoLinesOfContestQsos() throws Exception {
        setPref(R.string.pref_keys_export_remove_sign_suffix, true);
        // a QSO saved before the log had reference columns
        db.getWritableDatabase().execSQL("UPDATE logs SET ref = NULL, myref = NULL WHERE callsign = ?", new Object[]{"F4AAA"});
        // Reloads the records so that the export sees the nulled columns.
        readAll();
        ContestLog log = new ContestLog();

        // true keeps only the two contest QSOs, oldest first. 14.025 MHz becomes 14025, and 40m
        // without a frequency becomes 7000. SSB becomes PH, and serials 1 and 12 become 001 and
        // 012.
        String text = read(exporter.exportTempCabrillo(ctx, log, true));
        // QSO: freq mo date time call-sent rst-sent exch-sent call-rcvd rst-rcvd exch-rcvd t, oldest first
        assertEquals(log.toLogText()
                + "QSO:   7000 PH 2023-04-16 1000 OK1XYZ         59 001    SP9ABC         59        0\r\n"
                + "QSO:  14025 CW 2023-04-16 1200 OK1XYZ        599 012    DL1AAA        579 007    0\r\n"
                + "END-OF-LOG:\r\n", text);

        text = read(exporter.exportTempCabrillo(ctx, log, false));
        // false writes all four QSOs. Counting the pieces split at CRLF plus "QSO: " gives 5,
        // minus 1 for the text before the first QSO line.
        assertEquals(4, text.split("\r\nQSO: ", -1).length - 1);
        // The chase row has blank RST columns, since none were set on it.
        String chase = "QSO:    144 FM 2023-04-16 0800 OK1XYZ            001    F4AAA                    0";
        assertTrue(chase, Arrays.asList(text.split("\r\n")).contains(chase));
    }
}
