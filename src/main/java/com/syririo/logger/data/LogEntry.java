/*
 * Holds one contact record as public fields and converts it between forms. A new entry is filled
 * from AppPrefs and the current clock. An ADIF record from AdifCodec.AdifFields is mapped key by
 * key, a database row is read from a Cursor by column name, and a Parcel carries the entry through
 * writeToParcel and the Parcel constructor. Times are kept as strings in the ISO_DATE_TIME
 * pattern, and toCabrilloLine and toSotaLine parse timeOn back with that same pattern, so anything
 * that writes timeOn or timeOff must use it. Output is produced as a CSV row matching CSV_HEADER,
 * a Cabrillo line via ContestLog, a SOTA line or a pipe-separated string.
 */
package com.syririo.logger.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LogEntry implements Parcelable {
    private static final String TAG = LogEntry.class.getSimpleName();

    /**
     * One static formatter is shared by every instance. Its pattern ends in a numeric zone offset
     * such as +0100. Formatting uses the formatter's own zone, which is never set here, and
     * parsing takes the zone from the offset in the string.
     */
    @SuppressLint("ConstantLocale")
    public final static SimpleDateFormat ISO_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    /**
     * Column order must stay in step with toCsv: 31 columns, NR first and SWL last, with OPERATOR
     * holding stationCallsign and MY_SIG/SIG holding myRef/ref.
     */
    public static String CSV_HEADER = "\"NR\",\"TIME_ON\",\"TIME_OFF\",\"CALL\",\"RST_RCVD\",\"RST_SENT\",\"BAND\",\"FREQ\",\"MODE\",\"SUBMODE\",\"NAME\",\"QTH\",\"GRIDSQUARE\",\"QSL_RCVD\",\"QSL_SENT\",\"EQSL_QSL_SENT\",\"COMMENT\",\"MY_GRIDSQUARE\",\"OPERATOR\",\"TX_PWR\",\"MY_SIG\",\"MY_SIG_INFO\",\"SIG\",\"SIG_INFO\",\"SRX\",\"SRX_STRING\",\"STX\",\"STX_STRING\",\"MY_NAME\",\"MY_CITY\",\"SWL\"";

    /**
     * Maps a band label to a frequency string ending in "MHz"; keys match exactly and
     * case-sensitively, so "20M" is not found and bandToFrequency returns it unchanged.
     */
    private static Hashtable<String, String> BAND_FREQUENCIES = new Hashtable<String, String>() {{
        put("160m", "1.8MHz");
        put("80m", "3.5MHz");
        put("40m", "7.0MHz");
        put("30m", "10.0MHz");
        put("20m", "14.0MHz");
        put("17m", "18.0MHz");
        put("15m", "21.0MHz");
        put("12m", "24.0MHz");
        put("11m", "27.0MHz");
        put("10m", "28.0MHz");
        put("6m", "50.0MHz");
        put("4m", "70.0MHz");
        put("2m", "144.0MHz");
        put("70cm", "432.0MHz");
        put("23cm", "1296.0MHz");
    }};

    /**
     * Stays -1 unless the Cursor or Parcel constructor sets it.
     */
    public int id = -1;
    public String timeOn = "";
    public String timeOff = "";
    public String callsign = "";
    public String rstRecv = "";
    public String rstSent = "";
    public String band = "";
    public String freq = "";
    public String mode = "";
    public String submode = "";
    public String name = "";
    public String qth = "";
    public String gridsquare = "";
    public String myGridsquare = "";
    /**
     * Package-private; written first by toCsv and toString and set only by the Cursor and Parcel
     * constructors, so other entries report 0.
     */
    int nr = 0;
    public String comment = "";
    public boolean qslRcvd = false;
    public boolean qslSent = false;
    public String stationCallsign = "";
    /**
     * These three keep -1 unless read from a Cursor or Parcel; the default and ADIF constructors
     * never set them.
     */
    public double myLat = -1;
    public double myLon = -1;
    public double myAlt = -1;
    public String txPwr = "";
    public boolean eqslSent = false;
    public String myRef = "";
    public String myRefInfo = "";
    public String ref = "";
    public String refInfo = "";

    public int srx = 0;
    public String srxString = "";
    public int stx = 0;
    public String stxString = "";

    public String myCity = "";
    public String myName = "";

    public boolean swl = false;

    /**
     * Used only by toSotaLine: day/month/four-digit year and 24-hour hours:minutes.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Builds a fresh entry from stored preferences. initTimes runs first so the times exist before
     * anything else. applyMode runs while mode and submode are still empty, so its early-return
     * comparison sees the empty-field mode name.
     */
    public LogEntry() {
        initTimes();
        freq = AppPrefs.getInstance().getFreq();
        applyMode(AppPrefs.getInstance().getMode());
        band = AppPrefs.getInstance().getBand();
        stationCallsign = AppPrefs.getInstance().getCallsign();
        txPwr = AppPrefs.getInstance().getTxPower();
        // The stored value plus one, e.g. a stored 41 gives 42; nothing here writes the new number
        // back.
        stx = AppPrefs.getInstance().getStx()+1;
        myRef = AppPrefs.getInstance().getMyRef();
        myRefInfo = AppPrefs.getInstance().getMyRefInfo();
        // Filled from the same getMyRefInfo preference as myRefInfo.
        stxString = AppPrefs.getInstance().getMyRefInfo();
        ref = AppPrefs.getInstance().getRef();
        rstSent = AppPrefs.getInstance().getRstSent();
        rstRecv = AppPrefs.getInstance().getRstRecv();

        // A non-empty AppPrefs.lastLocator takes priority over the stored locator.
        if (AppPrefs.lastLocator != null && AppPrefs.lastLocator.length() > 0)
            myGridsquare = AppPrefs.lastLocator;
        else
            myGridsquare = AppPrefs.getInstance().getLocator();
    }

    /**
     * Maps an ADIF record without calling the default constructor, so unmapped fields keep their
     * initializer values rather than preferences. Each handled key is removed from the map
     * getFields returns. GUEST_OP, STATION_CALLSIGN and OPERATOR are read but not removed.
     */
    LogEntry(AdifCodec.AdifFields data) {
        Map<String, String> fields = data.getFields();

        // Date and time from ADIF are parsed as GMT with no offset in the pattern, then re-emitted
        // through ISO_DATE_TIME.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Fallback date string used when QSO_DATE is absent.
        String strDate = "1974-01-01";

        // A YYYYMMDD value longer than 6 characters is rearranged to YYYY-MM-DD. Anything shorter
        // is used as-is; a parse failure below then leaves timeOn at its empty default.
        if (fields.containsKey("QSO_DATE")) {
            String d = fields.get("QSO_DATE");
            strDate = d;
            if (d != null && d.length() > 6) {
                String dd = d.substring(6, 8);
                String mm = d.substring(4, 6);
                String yy = d.substring(0, 4);
                strDate = yy + "-" + mm + "-" + dd;
            }
            fields.remove("QSO_DATE");
        }

        String strTimeOn = null;
        Date timeOnDate = null;
        // HHMM gives "hh:mm:00" and HHMMSS gives "hh:mm:ss", e.g. "1407" becomes "14:07:00" and
        // "140730" becomes "14:07:30". Three characters or fewer, or a null value, fall back to
        // midnight.
        if (fields.containsKey("TIME_ON")) {
            String d = fields.get("TIME_ON");
            strTimeOn = "00:00:00";
            if (d != null && d.length() > 3) {
                String hh = d.substring(0, 2);
                String mm = d.substring(2, 4);
                strTimeOn = hh + ":" + mm;
                if (d.length() > 5) {
                    String ss = d.substring(4, 6);
                    strTimeOn += ":" + ss;
                } else {
                    strTimeOn += ":00";
                }
            }
            fields.remove("TIME_ON");

            String strDateTimeOn = strDate + "T" + strTimeOn;

            try {
                // On failure the stack trace is printed and timeOnDate stays null. timeOn then
                // stays "", and TIME_OFF below has no start to compare against.
                timeOnDate = sdf.parse(strDateTimeOn);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (timeOnDate != null)
                timeOn = ISO_DATE_TIME.format(timeOnDate);
        }

        // TIME_OFF reuses the QSO_DATE date, so an end time earlier than the start is taken to
        // cross midnight.
        Date timeOffDate = null;
        if (fields.containsKey("TIME_OFF")) {
            String d = fields.get("TIME_OFF");
            String strTimeOff = "00:00:00";
            if (d != null && d.length() > 3) {
                String hh = d.substring(0, 2);
                String mm = d.substring(2, 4);
                String ss;
                strTimeOff = hh + ":" + mm;
                if (d.length() > 5) {
                    ss = d.substring(4, 6);
                    strTimeOff += ":" + ss;
                } else {
                    strTimeOff += ":00";
                }
            }
            fields.remove("TIME_OFF");

            String strDateTimeOff = strDate + "T" + strTimeOff;

            try {
                timeOffDate = sdf.parse(strDateTimeOff);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (timeOffDate != null) {
                // E.g. on 23:50 and off 00:10 on the same date puts off before on, so one calendar
                // day is added and off becomes 00:10 on the next day.
                if (timeOnDate != null && timeOffDate.before(timeOnDate)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timeOffDate);
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    timeOffDate = cal.getTime();
                }

                timeOff = ISO_DATE_TIME.format(timeOffDate);
            }
        }

        if (fields.containsKey("CALL")) {
            callsign = fields.get("CALL");
            fields.remove("CALL");
        }

        if (fields.containsKey("RST_RCVD")) {
            rstRecv = fields.get("RST_RCVD");
            fields.remove("RST_RCVD");
        }

        if (fields.containsKey("RST_SENT")) {
            rstSent = fields.get("RST_SENT");
            fields.remove("RST_SENT");
        }

        if (fields.containsKey("BAND")) {
            band = fields.get("BAND");
            fields.remove("BAND");
        }

        // Minus signs are stripped, so "-14.074" becomes "14.074". A value that empties out, such
        // as "-", leaves freq as "".
        if (fields.containsKey("FREQ")) {
            String f = fields.get("FREQ");
            if (f != null) {
                String fnc = f.replace("-", "");
                if (fnc.length() > 0)
                    freq = fnc;
            }
            fields.remove("FREQ");
        }

        if (fields.containsKey("MODE")) {
            mode = fields.get("MODE");
            fields.remove("MODE");
        }

        if (fields.containsKey("SUBMODE")) {
            submode = fields.get("SUBMODE");
            fields.remove("SUBMODE");
        }

        if (fields.containsKey("NAME")) {
            name = fields.get("NAME");
            fields.remove("NAME");
        }

        if (fields.containsKey("QTH")) {
            qth = fields.get("QTH");
            fields.remove("QTH");
        }

        if (fields.containsKey("GRIDSQUARE")) {
            gridsquare = fields.get("GRIDSQUARE");
            fields.remove("GRIDSQUARE");
        }

        // Without MY_GRIDSQUARE, the stored locator is used only when isImportGrid is on and the
        // trimmed locator has at least 2 characters.
        if (fields.containsKey("MY_GRIDSQUARE")) {
            myGridsquare = fields.get("MY_GRIDSQUARE");
            fields.remove("MY_GRIDSQUARE");
        } else {
            if (AppPrefs.getInstance().isImportGrid()) {
                String loc = AppPrefs.getInstance().getLocator().trim();
                if (loc.length() > 1)
                    myGridsquare = loc;
            }
        }

        // Appends rather than assigns, and runs before the STX/SRX handling, whose parse failures
        // append their own notes after this text.
        if (fields.containsKey("COMMENT")) {
            comment += fields.get("COMMENT");
            fields.remove("COMMENT");
        }
        // Case-insensitive: any value containing "Y" or "y" sets the flag, and "N" or a missing
        // key leaves it false. QSL_SENT, EQSL_QSL_SENT and SWL use the same test.
        if (fields.containsKey("QSL_RCVD")) {
            String rcvd = fields.get("QSL_RCVD");
            if (rcvd != null && rcvd.toUpperCase().contains("Y"))
                qslRcvd = true;
            fields.remove("QSL_RCVD");
        }
        if (fields.containsKey("QSL_SENT")) {
            String sent = fields.get("QSL_SENT");
            if (sent != null && sent.toUpperCase().contains("Y"))
                qslSent = true;
            fields.remove("QSL_SENT");
        }
        // The last matching key wins, so OPERATOR beats STATION_CALLSIGN, which beats GUEST_OP. If
        // all are absent or empty, the stored callsign is used only when isImportSign is on and it
        // is non-empty.
        String op = "";
        if (fields.containsKey("GUEST_OP"))
            op = fields.get("GUEST_OP");
        if (fields.containsKey("STATION_CALLSIGN"))
            op = fields.get("STATION_CALLSIGN");
        if (fields.containsKey("OPERATOR"))
            op = fields.get("OPERATOR");

        if (op != null && op.length() > 0)
            stationCallsign = op;
        else
            if (AppPrefs.getInstance().isImportSign()) {
                op = AppPrefs.getInstance().getCallsign();
                if (op.length() > 0)
                    stationCallsign = op;
            }

        if (fields.containsKey("TX_PWR")) {
            txPwr = fields.get("TX_PWR");
            fields.remove("TX_PWR");
        }

        if (fields.containsKey("EQSL_QSL_SENT")) {
            String sent = fields.get("EQSL_QSL_SENT");
            if (sent != null && sent.toUpperCase().contains("Y"))
                eqslSent = true;
            fields.remove("EQSL_QSL_SENT");
        }

        // --------------- CONTEST fields--------------------------------

        if (fields.containsKey("STX")) {
            // A non-numeric STX leaves stx at 0 and is kept in the comment, e.g. "A12" appends "
            // stx: A12 ". Any non-empty value marks myRef as CONTEST, which later SOTA, IOTA or
            // MY_SIG keys overwrite.
            String stxValue = fields.get("STX");
            if (stxValue != null && stxValue.length() > 0) {
                try {
                    stx = Integer.parseInt(stxValue);
                } catch (NumberFormatException e) {
                    comment += " stx: " + stxValue + " ";
                    Log.e(TAG, "LogItem: stx NumberFormatException " + e.getMessage());
                }
                myRef = "CONTEST";
            }
            fields.remove("STX");
        }
        if (fields.containsKey("STX_STRING")) {
            stxString = fields.get("STX_STRING");
            fields.remove("STX_STRING");
        }
        if (fields.containsKey("SRX")) {
            // Mirrors STX: bad numbers go to the comment as " srx: ... ", and a non-empty value
            // marks ref as CONTEST until a later key replaces it.
            String srxValue = fields.get("SRX");
            if (srxValue != null && srxValue.length() > 0) {
                try {
                    srx = Integer.parseInt(srxValue);
                } catch (NumberFormatException e) {
                    comment += " srx: " + srxValue + " ";
                    Log.e(TAG, "LogItem: srx NumberFormatException " + e.getMessage());
                }
                ref = "CONTEST";
            }
            fields.remove("SRX");
        }
        if (fields.containsKey("SRX_STRING")) {
            srxString = fields.get("SRX_STRING");
            fields.remove("SRX_STRING");
        }

        // --------------- sotarefs fields--------------------------------

        if (fields.containsKey("MY_SOTA_REF")) {
            // The order decides conflicts: SOTA keys are applied, then IOTA, then MY_SIG/SIG and
            // their INFO keys, so the last one present sets the kind and info.
            myRefInfo = fields.get("MY_SOTA_REF");
            myRef = "SOTA";
            fields.remove("MY_SOTA_REF");
        }
        if (fields.containsKey("SOTA_REF")) {
            refInfo = fields.get("SOTA_REF");
            ref = "SOTA";
            fields.remove("SOTA_REF");
        }

        // --------------- iotarefs fields--------------------------------

        if (fields.containsKey("MY_IOTA")) {
            myRefInfo = fields.get("MY_IOTA");
            myRef = "IOTA";
            fields.remove("MY_IOTA");
        }
        if (fields.containsKey("IOTA")) {
            refInfo = fields.get("IOTA");
            ref = "IOTA";
            fields.remove("IOTA");
        }

        // MY_SIG replaces only the kind and MY_SIG_INFO replaces only the info. A record with
        // MY_IOTA and MY_SIG but no MY_SIG_INFO therefore keeps the IOTA reference under the
        // MY_SIG kind.
        if (fields.containsKey("MY_SIG")) {
            myRef = fields.get("MY_SIG");
            fields.remove("MY_SIG");
        }
        if (fields.containsKey("MY_SIG_INFO")) {
            myRefInfo = fields.get("MY_SIG_INFO");
            fields.remove("MY_SIG_INFO");
        }
        if (fields.containsKey("SIG")) {
            ref = fields.get("SIG");
            fields.remove("SIG");
        }
        if (fields.containsKey("SIG_INFO")) {
            refInfo = fields.get("SIG_INFO");
            fields.remove("SIG_INFO");
        }

        // CONTEST is a fallback used only when no key above set a kind but an exchange string
        // exists.
        if (ref.isEmpty() && !srxString.isEmpty())
            ref = "CONTEST";
        if (myRef.isEmpty() && !stxString.isEmpty())
            myRef = "CONTEST";

        if (fields.containsKey("SWL")) {
            String swlFlag = fields.get("SWL");
            if (swlFlag != null && swlFlag.toUpperCase().contains("Y"))
                swl = true;
            fields.remove("SWL");
        }

        if (fields.containsKey("MY_NAME")) {
            myName = fields.get("MY_NAME");
            fields.remove("MY_NAME");
        }

        if (fields.containsKey("MY_CITY")) {
            myCity = fields.get("MY_CITY");
            fields.remove("MY_CITY");
        }
    }

    /**
     * Reads the row the cursor currently points at, looking each column up by name, so the query
     * must include every named column. Integer flag columns count as true when greater than 0.
     */
    LogEntry(Cursor cursor) {

        id = cursor.getInt(cursor.getColumnIndex("_id"));
        nr = cursor.getInt(cursor.getColumnIndex("nr"));
        timeOn = cursor.getString(cursor.getColumnIndex("ton"));
        timeOff = cursor.getString(cursor.getColumnIndex("toff"));
        callsign = cursor.getString(cursor.getColumnIndex("callsign"));
        rstRecv = cursor.getString(cursor.getColumnIndex("rstr"));
        rstSent = cursor.getString(cursor.getColumnIndex("rsts"));
        band = cursor.getString(cursor.getColumnIndex("band"));
        freq = cursor.getString(cursor.getColumnIndex("freq"));
        mode = cursor.getString(cursor.getColumnIndex("mod"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        qth = cursor.getString(cursor.getColumnIndex("qth"));
        gridsquare = cursor.getString(cursor.getColumnIndex("loc"));
        myGridsquare = cursor.getString(cursor.getColumnIndex("locown"));
        stationCallsign = cursor.getString(cursor.getColumnIndex("mycall"));
        comment = cursor.getString(cursor.getColumnIndex("other"));
        if (cursor.getInt(cursor.getColumnIndex("qslr")) > 0)
            qslRcvd = true;
        if (cursor.getInt(cursor.getColumnIndex("qsls")) > 0)
            qslSent = true;
        myLat = cursor.getDouble(cursor.getColumnIndex("mylat"));
        myLon = cursor.getDouble(cursor.getColumnIndex("mylon"));
        myAlt = cursor.getDouble(cursor.getColumnIndex("myalt"));
        txPwr = cursor.getString(cursor.getColumnIndex("txpwr"));
        if (cursor.getInt(cursor.getColumnIndex("eqslsent")) > 0)
            eqslSent = true;

        submode = cursor.getString(cursor.getColumnIndex("submode"));
        myRef = cursor.getString(cursor.getColumnIndex("myref"));
        myRefInfo = cursor.getString(cursor.getColumnIndex("myrefinfo"));
        ref = cursor.getString(cursor.getColumnIndex("ref"));
        refInfo = cursor.getString(cursor.getColumnIndex("refinfo"));

        srx = cursor.getInt(cursor.getColumnIndex("srx"));
        srxString = cursor.getString(cursor.getColumnIndex("srxstr"));
        stx = cursor.getInt(cursor.getColumnIndex("stx"));
        stxString = cursor.getString(cursor.getColumnIndex("stxstr"));

        if (cursor.getInt(cursor.getColumnIndex("swl")) > 0)
            swl = true;

        myName = cursor.getString(cursor.getColumnIndex("myname"));
        myCity = cursor.getString(cursor.getColumnIndex("mycity"));
    }

    /**
     * Returns the mapped string or the input unchanged, e.g. "20m" gives "14.0MHz" and an unlisted
     * "2200m" gives "2200m".
     */
    private String bandToFrequency(String band) {
        if (BAND_FREQUENCIES.containsKey(band)) {
            return BAND_FREQUENCIES.get(band);
        }

        return band;
    }

    /**
     * The Calendar zone follows isDisplayUtc before both times are formatted with ISO_DATE_TIME.
     * timeOff is one minute after timeOn, and Calendar.add rolls hours and days, so a 23:59 start
     * ends at 00:00 the next day.
     */
    private void initTimes() {
        final Calendar cal = Calendar.getInstance();
        if (AppPrefs.getInstance().isDisplayUtc())
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            cal.setTimeZone(TimeZone.getDefault());
        timeOn = ISO_DATE_TIME.format(cal.getTime());
        cal.add(Calendar.MINUTE, 1);
        timeOff = ISO_DATE_TIME.format(cal.getTime());
    }

    /**
     * Both mode getters pass mode and submode to ModeCatalog and return its result unchanged.
     */
    public String getModeName() {
        return ModeCatalog.resolveMode(mode, submode);
    }

    public String getNormalizedMode() {
        return ModeCatalog.normalizeMode(mode, submode);
    }

    /**
     * No file descriptors are written to the Parcel, so the flag word is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Booleans travel as bytes where any non-zero
     * byte means true. Adding a field means changing both methods at the same position.
     */
    protected LogEntry(Parcel in) {
        id = in.readInt();
        nr = in.readInt();
        timeOn = in.readString();
        timeOff = in.readString();
        callsign = in.readString();
        rstRecv = in.readString();
        rstSent = in.readString();
        band = in.readString();
        freq = in.readString();
        mode = in.readString();
        name = in.readString();
        qth = in.readString();
        gridsquare = in.readString();
        myGridsquare = in.readString();
        comment = in.readString();
        qslRcvd = in.readByte() != 0;
        qslSent = in.readByte() != 0;
        stationCallsign = in.readString();
        myLat = in.readDouble();
        myLon = in.readDouble();
        myAlt = in.readDouble();
        txPwr = in.readString();
        eqslSent = in.readByte() != 0;

        submode = in.readString();
        myRef = in.readString();
        myRefInfo = in.readString();
        ref = in.readString();
        refInfo = in.readString();

        srx = in.readInt();
        srxString = in.readString();
        stx = in.readInt();
        stxString = in.readString();

        swl = in.readByte() != 0;
        myCity = in.readString();
        myName = in.readString();
    }

    /**
     * Splits value into a family and submode through ModeCatalog. If there is no submode and the
     * trimmed, uppercased value already equals getModeName(), both fields are left as they are.
     * Otherwise mode and submode are overwritten together.
     */
    public void applyMode(String value) {
        ModeCatalog.ModeEntry entry = new ModeCatalog().parseModeEntry(value);
        if (entry.submode.isEmpty() && value.toUpperCase().trim().equals(getModeName())) {
            return;
        }
        mode = entry.family;
        submode = entry.submode;
    }

    /**
     * Parses timeOn back to a Date for ContestLog.formatQso. A parse failure prints the stack
     * trace and passes a null date.
     */
    public String toCabrilloLine() {
        Date dt = null;

        try {
            dt = ISO_DATE_TIME.parse(timeOn);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // E.g. freq "14.074" has 6 characters and is kept, while "7.05" with band "40m" is
        // replaced by "7.0". An unlisted band passes through as its label.
        String f = freq;
        // Frequencies shorter than 5 characters are replaced by the band start with "MHz"
        // removed, e.g. "20m" gives "14.0" and "80m" gives "3.5".
        if (f == null ||f.length() < 5)
            f = bandToFrequency(band).replace("MHz","");

        // The sent serial goes through MaidenheadGrid.threeDigits; the received side passes only
        // srxString, not srx.
        return ContestLog.formatQso(f,
                mode,
                dt,
                stationCallsign,
                rstSent,
                MaidenheadGrid.threeDigits(stx),
                stxString,
                callsign,
                rstRecv,
                srxString);
    }

    /**
     * Only nr is unquoted. Booleans print as true or false, and newlines in the comment become
     * spaces so one entry stays on one line. Column order matches CSV_HEADER.
     */
    public String toCsv() {
        return nr + ",\"" + timeOn + "\",\"" + timeOff + "\",\"" + callsign + "\",\"" + rstRecv + "\",\"" + rstSent + "\",\"" +
                band + "\",\"" + freq + "\",\"" + mode + "\",\"" + submode + "\",\"" + name + "\",\"" + qth + "\",\"" +
                gridsquare + "\",\"" + qslRcvd + "\",\"" + qslSent + "\",\"" + eqslSent + "\",\"" + comment.replace("\n", " ") + "\",\"" +
                myGridsquare + "\",\"" + stationCallsign + "\",\"" + txPwr + "\",\"" +
                myRef + "\",\"" + myRefInfo + "\",\"" + ref + "\",\"" + refInfo + "\",\"" +
                srx + "\",\"" + srxString + "\",\"" +
                stx + "\",\"" + stxString + "\"," +
                "\"" + myName+"\",\""+myCity+"\",\""+swl+"\"";
    }

    /**
     * Builds a comma-separated line that starts with "V2", then station callsign, own reference
     * info, GMT date and time, band frequency, mode and callsign. After that come optional refInfo
     * and comment fields.
     */
    public String toSotaLine() {

        // Formats are per instance, so setting GMT here affects only this entry's SOTA output.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String strDate = "";
        String strTime = "";

        // If timeOn does not parse, the date and time columns stay empty but the line is still
        // produced.
        try {
            Date timeData = ISO_DATE_TIME.parse(timeOn);
            if (timeData != null) {
                strDate = dateFormat.format(timeData);
                strTime = timeFormat.format(timeData);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Uses the band table rather than freq, e.g. band "20m" writes "14.0MHz".
        String f = bandToFrequency(band);
        String line = "V2" + "," + stationCallsign.trim() + "," + myRefInfo.trim() + "," + strDate.trim() + "," + strTime.trim()
                + "," + f.trim() + "," + mode.trim() + "," + callsign.trim();
        String refPart = "";
        String comm;
        if (refInfo != null && !refInfo.isEmpty())
            refPart = "," + refInfo;
        // Commas become spaces so the quoted comment cannot split into extra columns. E.g. comment
        // "a,b" with refInfo "X" ends the line with ",X,\"a b\"", and with no refInfo it ends with
        // ",,\"a b\"".
        comm = comment.replace("\n", " ");
        comm = comm.replace(",", " ");
        if (comm.length() > 0) {
            comm = ",\"" + comm + "\"";
            // Without reference info, an empty summit field keeps the comment in the notes column.
            if (refPart.length() == 0)
                comm = "," + comm;
        }

        line = line + refPart + comm;
        return line;

    }

    /**
     * A pipe-separated subset for display or logging; submode, reference and contest fields are
     * left out.
     */
    @Override
    public String toString() {
        return nr + "|" + timeOn + "|" + timeOff + "|" + callsign + "|" + rstRecv + "|" + rstSent + "|" +
                band + "|" + freq + "|" + mode + "|" + name + "|" + qth + "|" +
                gridsquare + "|" + qslRcvd + "|" + qslSent + "|" + comment.replace("\n", " ") + "|" + myGridsquare;
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them, with booleans as 1 or 0
     * bytes; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(nr);
        out.writeString(timeOn);
        out.writeString(timeOff);
        out.writeString(callsign);
        out.writeString(rstRecv);
        out.writeString(rstSent);
        out.writeString(band);
        out.writeString(freq);
        out.writeString(mode);
        out.writeString(name);
        out.writeString(qth);
        out.writeString(gridsquare);
        out.writeString(myGridsquare);
        out.writeString(comment);
        out.writeByte((byte) (qslRcvd ? 1 : 0));
        out.writeByte((byte) (qslSent ? 1 : 0));
        out.writeString(stationCallsign);
        out.writeDouble(myLat);
        out.writeDouble(myLon);
        out.writeDouble(myAlt);
        out.writeString(txPwr);
        out.writeByte((byte) (eqslSent ? 1 : 0));

        out.writeString(submode);
        out.writeString(myRef);
        out.writeString(myRefInfo);
        out.writeString(ref);
        out.writeString(refInfo);
        out.writeInt(srx);
        out.writeString(srxString);
        out.writeInt(stx);
        out.writeString(stxString);

        out.writeByte((byte) (swl ? 1 : 0));
        out.writeString(myCity);
        out.writeString(myName);

    }

    /**
     * Parcelable requires CREATOR to rebuild entries through the Parcel constructor. newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<LogEntry> CREATOR
            = new Parcelable.Creator<LogEntry>() {
        @Override
        public LogEntry createFromParcel(Parcel in) {
            return new LogEntry(in);
        }

        @Override
        public LogEntry[] newArray(int size) {
            return new LogEntry[size];
        }
    };
}
