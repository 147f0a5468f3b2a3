/*
 * Converts between ADIF text and LogEntry objects through one shared instance that is created on
 * first use. On import, the stream is wrapped in a UTF-8 reader and scanned character by
 * character, which collects tag names and length prefixes. Each value is read by its declared
 * length into an AdifFields map, and every end-of-record tag turns that map into a LogEntry.
 * Parsed entries collect in the records field, which importAdif resets before each run and returns
 * afterwards. Export works one entry at a time and builds a tagged line whose date and times are
 * rendered in GMT.
 */
package com.syririo.logger.data;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.syririo.logger.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Import and export of files in the standard ADIF format
 */
public class AdifCodec {
    private static final String TAG = "a";
    private static AdifCodec instance;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.US);
    /**
     * Collects the entries of the current import. It is reassigned rather than cleared, so a list
     * returned by an earlier import keeps its contents.
     */
    private List<LogEntry> records = new ArrayList<>();
    /**
     * Parses the stored timeOn and timeOff strings, which must end in a numeric zone offset such
     * as +0200 to match the Z pattern.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    /**
     * Each length prefix equals the length of its value: 5 for the ADIF version, 9 for the program
     * id and 5 for the program version. The %s slot takes a format argument. The <EOH> marker is
     * what the parser uses to discard header fields.
     */
    public final static String HEADER = "VLS Logger %s\n" + "<adif_ver:" + 5 + ">" + "2.2.7" + "\n" + "<programid:9>VLSLogger" + "\n" + "<programversion:" + 5 + ">" + "1.3.1" + "\n<EOH>\n";

    /**
     * Reads exactly length characters after the closing bracket, so a value may contain brackets,
     * colons or newlines without disturbing the tag scanner. The length counts chars from the
     * decoded reader, not bytes. A negative length or an early end of stream raises IOException,
     * and a length of zero stores an empty value.
     */
    private static void readFieldValue(BufferedReader reader, String fieldName, int length, AdifFields fields) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid field length");
        }
        StringBuilder valueBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int c = reader.read();
            if (c == -1) {
                throw new IOException("Unexpected end of input");
            }
            valueBuilder.appendCodePoint(c);
        }
        fields.putField(fieldName, valueBuilder.toString());
    }

    /**
     * Gets instance of the singleton.
     *
     * @return the instance
     */
    public static AdifCodec getInstance() {
        // The same object is returned on every later call, so the records list and the date
        // formats are shared by all callers.
        if (instance == null)
            instance = new AdifCodec();
        return instance;
    }

    /**
     * Reads the input stream and parse records
     *
     * @param source the input steam
     * @throws IOException in case of any failure
     */
    private void parseRecords(BufferedReader source) throws IOException {
        StringBuilder fieldNameBuilder = new StringBuilder();
        StringBuilder fieldValueLengthBuilder = new StringBuilder();
        boolean readingFieldName = false;
        boolean readingFieldValueLength = false;
        AdifFields fields = new AdifFields();
        // Example: for <CALL:5>AB1CD, CALL goes into the name builder and 5 into the length
        // builder. At the closing bracket, readFieldValue consumes AB1CD, so those characters
        // never reach this switch.
        for (int c = source.read(); c != -1;
             c = source.read()) {
            switch (c) {
                case '<':
                    readingFieldName = true;
                    break;
                case ':':
                    if (readingFieldName) {
                        readingFieldName = false;
                        readingFieldValueLength = true;
                    } else if (readingFieldValueLength) {
                        // a second colon starts the data type, which is ignored
                        readingFieldValueLength = false;
                    }
                    break;
                // Newlines are skipped so that line breaks between tags never end up in a name or
                // a length.
                case '\n':
                    break;
                case '>': {
                    // Names are matched without regard to case, so the lowercase <eor> written by
                    // toAdif is recognised when the file is read back.
                    switch (fieldNameBuilder.toString().toLowerCase()) {
                        case "eoh":
                            // Fields read before <EOH> belong to the header, so they are discarded
                            // instead of being merged into the first record.
                            fields = new AdifFields();
                            break;
                        case "eor":
                            // The collected fields become one LogEntry and a fresh map is started,
                            // so values never carry over between records. Fields after the last
                            // <eor> are dropped.
                            LogEntry record = new LogEntry(fields);
                            records.add(record);
                            fields = new AdifFields();
                            break;
                        default:
                            // The key is trimmed and upper-cased with the root locale, so matching
                            // does not depend on the device language. A tag with no length, such
                            // as <X>, gets length 0 and an empty value. A name repeated within one
                            // record keeps its last value.
                            readFieldValue(source, fieldNameBuilder.toString().trim().toUpperCase(Locale.ROOT), parseIntOrZero(fieldValueLengthBuilder.toString()), fields);
                            readingFieldValueLength = false;
                            break;
                    }
                    // Both builders are cleared after every tag so the next tag starts from empty
                    // text.
                    fieldNameBuilder.setLength(0);
                    fieldValueLengthBuilder.setLength(0);
                    break;
                }
                default:
                    char ch = (char) c;
                    if (readingFieldName) {
                        fieldNameBuilder.append(ch);
                    }
                    // Characters after the first colon build the length. A second colon turns this
                    // off, so the type letter in <FREQ:5:n> is not appended.
                    if (readingFieldValueLength) {
                        fieldValueLengthBuilder.append(ch);
                    }
                    break;
            }

        }
    }

    /**
     * Get the records from the file.
     *
     * @param inputStream the input steam
     * @throws IOException in case of any failure
     */
    private void parseStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = null;
        // StandardCharsets exists only from API 19, so older devices name the same UTF-8 charset
        // by string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } else {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        }
        parseRecords(bufferedReader);
    }

    private static int parseIntOrZero(String fieldValueLen) {
        // An empty prefix counts as zero. Text that is not a number makes Integer.parseInt throw
        // NumberFormatException, which importAdif catches along with IOException.
        return fieldValueLen.isEmpty() ? 0 : Integer.parseInt(fieldValueLen);
    }

    /**
     * Raw ADIF fields with their respective values.
     */
    static class AdifFields {
        /**
         * Keys are the upper-cased tag names produced by the parser. getFields returns this map
         * itself, not a copy.
         */
        private final Map<String, String> fields = new HashMap<>();

        Map<String, String> getFields() {
            return fields;
        }

        void putField(String name, String value) {
            fields.put(name, value);
        }
    }

    /**
     * Gets the string equivalent to the log entry for export to ADIF
     *
     * @param log the log entry
     * @return the formatted string
     */
    public String toAdif(LogEntry log) {
        // Output is rendered in GMT so that date and times are in UTC whatever the device zone.
        // For example, a timeOn ending in T14:05:00+0200 gives TIME_ON 1205.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date qsoParsedDate;
        String validDate = "";
        String validTimeOn = "";
        String validTimeOff = "";
        // A timeOn that fails to parse only prints the stack trace. Date and time stay empty,
        // which leaves QSO_DATE and TIME_ON out.
        try {
            qsoParsedDate = dateTimeFormat.parse(log.timeOn);
            if (qsoParsedDate != null) {
                validDate = dateFormat.format(qsoParsedDate);
                validTimeOn = timeFormat.format(qsoParsedDate);
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        try {
            // timeOff is optional; when it is null or empty, parsing is skipped and TIME_OFF is
            // omitted.
            if (log.timeOff != null && !log.timeOff.isEmpty()) {
                qsoParsedDate = dateTimeFormat.parse(log.timeOff);
                if (qsoParsedDate != null) {
                    validTimeOff = timeFormat.format(qsoParsedDate);
                }
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // Each field is written as <NAME:length>value, with the length taken from String.length().
        // Each tag below is appended only when its value is present.
        String result = "";
        if (validDate.length() == 8) {
            result += "<QSO_DATE:" + validDate.length() + ":d>" + validDate;
        }
        if (validTimeOn != null && validTimeOn.length() > 3) {
            result += "<TIME_ON:" + validTimeOn.length() + ">" + validTimeOn;
        }
        if (validTimeOff != null && validTimeOff.length() > 3) {
            result += "<TIME_OFF:" + validTimeOff.length() + ">" + validTimeOff;
        }
        if (log.callsign != null && log.callsign.length() > 0) {
            result += "<CALL:" + log.callsign.length() + ">" + log.callsign;
        }
        if (log.name != null && log.name.length() > 0) {
            result += "<NAME:" + log.name.length() + ">" + log.name;
        }
        if (log.qth != null && log.qth.length() > 0) {
            result += "<QTH:" + log.qth.length() + ">" + log.qth;
        }
        if (log.gridsquare != null && log.gridsquare.length() > 0) {
            result += "<GRIDSQUARE:" + log.gridsquare.length() + ">" + log.gridsquare;
        }
        if (log.rstRecv != null && log.rstRecv.length() > 0) {
            result += "<RST_RCVD:" + log.rstRecv.length() + ">" + log.rstRecv;
        }
        if (log.rstSent != null && log.rstSent.length() > 0) {
            result += "<RST_SENT:" + log.rstSent.length() + ">" + log.rstSent;
        }
        if (log.qslRcvd) {
            result += "<QSL_RCVD:1>Y";
        }
        if (log.qslSent) {
            result += "<QSL_SENT:1>Y";
        }
        if (log.band != null && log.band.length() > 0) {
            result += "<BAND:" + log.band.length() + ">" + log.band;
        }
        if (log.freq != null && log.freq.length() > 0) {
            result += "<FREQ:" + log.freq.length() + ">" + log.freq;
        }
        if (log.mode != null && log.mode.length() > 0) {
            // Modes that ADIF lists as submodes are split out. FT4 and JS8 go under MFSK, LSB and
            // USB under SSB, and PSK31 and PSK63 under PSK, each with the upper-cased name as
            // SUBMODE. For example, usb becomes <MODE:3>SSB<SUBMODE:3>USB. Any other mode is
            // written unchanged.
            if (log.mode.toUpperCase(Locale.getDefault()).equals("FT4") || log.mode.toUpperCase(Locale.getDefault()).equals("JS8")) {
                result += "<MODE:4>MFSK";
                result += "<SUBMODE:" + log.mode.length() + ">" + log.mode.toUpperCase(Locale.getDefault());
            } else if (log.mode.toUpperCase(Locale.getDefault()).equals("LSB") || log.mode.toUpperCase(Locale.getDefault()).equals("USB")) {
                result += "<MODE:3>SSB";
                result += "<SUBMODE:" + log.mode.length() + ">" + log.mode.toUpperCase(Locale.getDefault());
            } else if (log.mode.toUpperCase(Locale.getDefault()).equals("PSK31") || log.mode.toUpperCase(Locale.getDefault()).equals("PSK63")) {
                result += "<MODE:3>PSK";
                result += "<SUBMODE:" + log.mode.length() + ">" + log.mode.toUpperCase(Locale.getDefault());
            } else {
                result += "<MODE:" + log.mode.length() + ">" + log.mode;
            }
        }
        if (log.submode != null && log.submode.length() > 0)
            result += "<SUBMODE:" + log.submode.length() + ">" + log.submode;
        if (log.myGridsquare != null && log.myGridsquare.length() > 0) {
            result += "<MY_GRIDSQUARE:" + log.myGridsquare.length() + ">" + log.myGridsquare;
        }
        // log.comment is dereferenced without a null check, so it must be non-null. When only a
        // grid is set, the tag is still written as <COMMENT:0>.
        if (log.comment.length() > 0 || (log.myGridsquare != null && log.myGridsquare.length() > 0)) {
            result += "<COMMENT:" + log.comment.length() + ">" + log.comment;
        }
        if (log.stationCallsign != null && log.stationCallsign.length() > 0) {
            // The station callsign fills both OPERATOR and STATION_CALLSIGN.
            result += "<OPERATOR:" + log.stationCallsign.length() + ">" + log.stationCallsign;
            result += "<STATION_CALLSIGN:" + log.stationCallsign.length() + ">" + log.stationCallsign;
        }
        if (log.txPwr != null && log.txPwr.length() > 0)
            result += "<TX_PWR:" + log.txPwr.length() + ">" + log.txPwr;
        if (log.eqslSent) {
            result += "<EQSL_QSL_SENT:1>Y";
        }
        // SOTA and IOTA references get their own ADIF tags. Any other reference goes to the
        // generic MY_SIG and MY_SIG_INFO fields.
        if (log.myRef != null && log.myRef.equals("SOTA") && log.myRefInfo != null) {
            result += "<MY_SOTA_REF:" + log.myRefInfo.length() + ">" + log.myRefInfo;
        } else if (log.myRef != null && log.myRef.equals("IOTA") && log.myRefInfo != null) {
            result += "<MY_IOTA:" + log.myRefInfo.length() + ">" + log.myRefInfo;
        } else {
            if (log.myRef != null && log.myRef.equals("CONTEST")) {
                // In contest mode with no sent exchange, the template from preferences is filled
                // in and stored back into log.stxString. This changes the entry itself, and
                // STX_STRING is then written below. {nr} is filled the same way as {nr3}, and both
                // lower- and upper-case placeholders are replaced. String.replace throws
                // NullPointerException on a null replacement, so rstSent and myGridsquare must be
                // non-null here.
                if (log.stxString == null || log.stxString.isEmpty()) {
                    if (!AppPrefs.getInstance().getExportStxString().isEmpty()) {
                        log.stxString = AppPrefs.getInstance().getExportStxString()
                                .replace("{rst}", log.rstSent)
                                .replace("{nr3}", "" + MaidenheadGrid.threeDigits(log.stx))
                                .replace("{nr2}", "" + MaidenheadGrid.twoDigits(log.stx))
                                .replace("{nr1}", "" + log.stx)
                                .replace("{nr}", "" + MaidenheadGrid.threeDigits(log.stx))
                                .replace("{grid}", log.myGridsquare)
                                .replace("{RST}", log.rstSent)
                                .replace("{NR3}", "" + MaidenheadGrid.threeDigits(log.stx))
                                .replace("{NR2}", "" + MaidenheadGrid.twoDigits(log.stx))
                                .replace("{NR1}", "" + log.stx)
                                .replace("{NR}", "" + MaidenheadGrid.threeDigits(log.stx))
                                .replace("{GRID}", log.myGridsquare);
                    }

                }
            }
            // CONTEST only selects the exchange handling above and is not written as MY_SIG, but
            // any info it has still goes to MY_SIG_INFO.
            if (log.myRef != null && log.myRef.length() > 0 && !log.myRef.equals("CONTEST"))
                result += "<MY_SIG:" + log.myRef.length() + ">" + log.myRef;
            if (log.myRefInfo != null && log.myRefInfo.length() > 0)
                result += "<MY_SIG_INFO:" + log.myRefInfo.length() + ">" + log.myRefInfo;
        }
        // The contacted station's reference follows the same split, and CONTEST is again left out
        // of SIG.
        if (log.ref != null && log.ref.equals("SOTA") && log.refInfo != null) {
            result += "<SOTA_REF:" + log.refInfo.length() + ">" + log.refInfo;
        } else if (log.ref != null && log.ref.equals("IOTA") && log.refInfo != null) {
            result += "<IOTA:" + log.refInfo.length() + ">" + log.refInfo;
        } else {
            if (log.ref != null && log.ref.length() > 0 && !log.ref.equals("CONTEST"))
                result += "<SIG:" + log.ref.length() + ">" + log.ref;
            if (log.refInfo != null && log.refInfo.length() > 0)
                result += "<SIG_INFO:" + log.refInfo.length() + ">" + log.refInfo;
        }
        // Serial numbers are written only when positive, so 0 means none. For stx 42 the tag is
        // <STX:2>42.
        if (log.stx > 0) {
            String stx = Integer.toString(log.stx);
            result += "<STX:" + stx.length() + ">" + stx;
        }
        if (log.stxString != null && log.stxString.length() > 0)
            result += "<STX_STRING:" + log.stxString.length() + ">" + log.stxString;
        if (log.srx > 0) {
            String srx = Integer.toString(log.srx);
            result += "<SRX:" + srx.length() + ">" + srx;
        }
        if (log.srxString != null && log.srxString.length() > 0)
            result += "<SRX_STRING:" + log.srxString.length() + ">" + log.srxString;
        if (log.swl)
            result += "<SWL:1>Y";
        if (log.myName != null && log.myName.length() > 0)
            result += "<MY_NAME:" + log.myName.length() + ">" + log.myName;
        if (log.myCity != null && log.myCity.length() > 0)
            result += "<MY_CITY:" + log.myCity.length() + ">" + log.myCity;
        // Each entry ends with <eor> and a newline, so exported entries take one line each and can
        // be appended after HEADER.
        result += "<eor>\n";
        return result;
    }

    /**
     * Parse the input file and extract all log entries.
     *
     * @param context the context used to show read errors
     * @param inputStream input file
     * @return the list of extracted entries
     */
    public List<LogEntry> importAdif(Context context, InputStream inputStream) {
        // A new list is created for each import, so entries from an earlier call are not mixed in.
        records = new ArrayList<>();
        try {
            parseStream(inputStream);
        } catch (Exception e) {
            // On any failure, including a bad length prefix, the entries completed before the
            // error are still returned.
            Log.e(TAG, "importFromAdifFile: ");
            e.printStackTrace();
            // The import runs on a worker thread, so the message is shown from the main looper.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, R.string.err_file_read, Toast.LENGTH_SHORT).show());
        }
        return records;
    }

}
