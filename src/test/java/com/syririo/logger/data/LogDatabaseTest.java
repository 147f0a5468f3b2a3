/*
 * Checks LogDatabase and the filtered reads of LogExporter on the six QSOs from logQsos. The tests
 * cover saved filters surviving a new exporter, free-text search, the duplicate check, lookup by
 * callsign, update and delete. Each read goes through await, which runs the background job until
 * its onFinished arrives. The rows it returns sit in exporter.records, newest first.
 */
package com.syririo.logger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syririo.logger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest extends LogTestBase {

    /** Each QSO but SP3CCC misses exactly one criterion of the full filter below. */
    private List<LogEntry> logQsos() throws Exception {
        // SSB fails the CW mode filter, band's 40m fails 20m, event's CONTEST fails SOTA/IOTA,
        // late is after 15.04 and early is before 11.04. The qth and comment exist for the search
        // test.
        LogEntry mode = qso("SP1AAA", "2023-04-13 10:00", "20m", "SSB");
        mode.myRef = "SOTA";
        mode.qth = "Gdansk";
        LogEntry band = qso("SP2BBB", "2023-04-12 10:00", "40m", "CW");
        band.ref = "IOTA";
        LogEntry match = qso("SP3CCC", "2023-04-12 12:00", "20m", "CW");
        match.myRef = "SOTA";
        LogEntry event = qso("SP4DDD", "2023-04-14 10:00", "20m", "CW");
        event.ref = "CONTEST";
        event.comment = "gdansk club";
        LogEntry late = qso("SP5EEE", "2023-04-20 10:00", "20m", "CW");
        late.myRef = "SOTA";
        LogEntry early = qso("SP6FFF", "2023-04-10 10:00", "20m", "CW");
        early.myRef = "SOTA";
        List<LogEntry> all = Arrays.asList(mode, band, match, event, late, early);
        for (LogEntry entry : all) save(entry);
        return all;
    }

    /** Date bounds as LogActivity and FilterActivity build them from dd.MM.yyyy fields. */
    private static String from(String day) {
        // A day bound runs from 00:00:01 to 23:59:59 of that day.
        return LogEntry.ISO_DATE_TIME.format(DateFormatter.getInstance().parseDateTime(day, "00:00:01"));
    }

    private static String to(String day) {
        return LogEntry.ISO_DATE_TIME.format(DateFormatter.getInstance().parseDateTime(day, "23:59:59"));
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void savedFiltersSelectRowsAfterRestart() throws Exception {
        logQsos();
        // The arguments are the date from, date to, bands, modes and references, which are the
        // five filters counted below.
        exporter.setFilters(from("11.04.2023"), to("15.04.2023"), list("20m"), list("CW"), list("SOTA", "IOTA"));
        restartExporter();
        assertEquals(5, exporter.countActiveFilters());      // all five loaded back
        // SP3CCC matches on its myRef SOTA, which shows that own references count for the
        // reference filter.
        assertEquals(List.of("SP3CCC"), callsigns(readAll()));

        // empty lists and bounds do not restrict
        exporter.setFilters("", "", list(), list(), list("SOTA"));
        // SP1AAA, SP3CCC, SP5EEE and SP6FFF have myRef SOTA. SP2BBB (IOTA) and SP4DDD (CONTEST)
        // drop out.
        assertEquals(List.of("SP5EEE", "SP1AAA", "SP3CCC", "SP6FFF"), callsigns(readAll()));
    }

    @Test
    public void searchTextSelectsRows() throws Exception {
        logQsos();
        await(exporter.startFilteredRead("gdansk", "", ""));      // comment, qth; any case
        // SP4DDD on the 14th matches by its comment and SP1AAA on the 13th by its qth.
        assertEquals(List.of("SP4DDD", "SP1AAA"), callsigns(exporter.records));
        // "SP" matches every call, and the bounds keep 12 to 13 April: SP1AAA, then SP3CCC at
        // 12:00, then SP2BBB at 10:00.
        await(exporter.startFilteredRead("SP", from("12.04.2023"), to("13.04.2023")));
        assertEquals(List.of("SP1AAA", "SP3CCC", "SP2BBB"), callsigns(exporter.records));
        // Only SP2BBB is on 40m, but without SWL mode the band is not searched.
        await(exporter.startFilteredRead("40m", "", ""));
        assertEquals(List.of(), callsigns(exporter.records));
        setPref(R.string.pref_key_swl_mode, true);                // SWL mode also searches band, mode, ...
        await(exporter.startFilteredRead("40m", "", ""));
        assertEquals(List.of("SP2BBB"), callsigns(exporter.records));
    }

    @Test
    public void duplicateCheckAndCallsignLookup() throws Exception {
        // Index 1 is the saved SP2BBB on 40m CW, with its id set by save.
        LogEntry logged = logQsos().get(1);
        LogEntry again = qso("SP2BBB", "2023-04-12 18:30", "40m", "CW");
        // Same call, band and mode later on the same day counts as a duplicate.
        assertTrue(db.isDuplicate(again));
        assertFalse(db.isDuplicate(logged));                      // a saved entry does not count itself
        // The next day with the same band and mode is not a duplicate.
        assertFalse(db.isDuplicate(qso("SP2BBB", "2023-04-13 08:00", "40m", "CW")));
        again.band = "20m";
        assertFalse(db.isDuplicate(again));
        save(again);

        assertEquals(List.of("SP2BBB", "SP2BBB"), callsigns(db.findLogsByCallsign("SP2BBB")));
        logged.name = "Basia";
        assertEquals(1, db.addOrUpdateLog(logged));                // an edit updates the row in place
        // Only the name changed; band and ref kept their stored values.
        assertEquals("Basia|40m|IOTA", String.join("|", db.getLogById(logged.id).name,
                db.getLogById(logged.id).band, db.getLogById(logged.id).ref));
        db.deleteLog(again.id);
        assertEquals(1, db.findLogsByCallsign("SP2BBB").size());
        // Six rows from logQsos plus again, minus the deleted again, leaves six.
        assertEquals(6, readAll().size());
    }
}
