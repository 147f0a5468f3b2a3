/*
 * Holds the header data of one contest log and builds text lines in the Cabrillo 3.0 layout. A
 * ContestLog is filled either from app preferences or from the current row of a database cursor.
 * Its public string fields are then set directly, and toLogText writes them out as "TAG: value"
 * header lines. formatQso is static and does not use any instance: it turns one contact into a QSO
 * line through the private frequency, mode and padding helpers. The category lists hold the
 * choices for each header field, but nothing in this class checks the fields against them.
 */
package com.syririo.logger.data;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContestLog {
    /**
     * Entry 0 is NOT_SELECTED rather than a contest name, so any position-based choice in this
     * list has to allow for that first entry.
     */
    public static final List<String> CONTESTS = Arrays.asList(
            "NOT_SELECTED",
            "AP-SPRINT",
            "ARRL-10",
            "ARRL-10-GHZ",
            "ARRL-160",
            "ARRL-222",
            "ARRL-DX-CW",
            "ARRL-DX-SSB",
            "ARRL-EME",
            "ARRL-RR-PH",
            "ARRL-RR-DIG",
            "ARRL-RR-CW",
            "ARRL-SCR",
            "ARRL-SS-CW",
            "ARRL-SS-SSB",
            "ARRL-UHF-AUG",
            "ARRL-VHF-JAN",
            "ARRL-VHF-JUN",
            "ARRL-VHF-SEP",
            "ARRL-RTTY",
            "BARTG-RTTY",
            "CQ-160-CW",
            "CQ-160-SSB",
            "CQ-WPX-CW",
            "CQ-WPX-RTTY",
            "CQ-WPX-SSB",
            "CQ-VHF",
            "CQ-WW-CW",
            "CQ-WW-RTTY",
            "CQ-WW-SSB",
            "DARC-WAEDC-CW",
            "DARC-WAEDC-RTTY",
            "DARC-WAEDC-SSB",
            "DL-DX-RTTY",
            "DRCG-WW-RTTY",
            "FCG-FQP",
            "IARU-HF",
            "JIDX-CW",
            "JIDX-SSB",
            "MN-QSO-PARTY",
            "NAQP-CW",
            "NAQP-SSB",
            "NAQP-RTTY",
            "NA-SPRINT-CW",
            "NA-SPRINT-SSB",
            "NA-SPRINT-RTTY",
            "NCCC-CQP",
            "NEQP",
            "OCEANIA-DX-CW",
            "OCEANIA-DX-SSB",
            "RDXC",
            "RSGB-IOTA",
            "SAC-CW",
            "SAC-SSB",
            "SPDXC",
            "SPDXC-RTTY",
            "STEW-PERRY",
            "TARA-RTTY",
            "WAG",
            "WW-DIGI"
    );
    public static final List<String> ASSISTED_CATEGORIES = Arrays.asList(
            "NON-ASSISTED",
            "ASSISTED"
    );
    /**
     * The last entry carries a note in brackets as part of its text, so if it is used as written,
     * that note also ends up in CATEGORY-BAND.
     */
    public static final List<String> BAND_CATEGORIES = Arrays.asList(
            "ALL",
            "160M",
            "80M",
            "40M",
            "20M",
            "15M",
            "10M",
            "6M",
            "4M",
            "2M",
            "222",
            "432",
            "902",
            "1.2G",
            "2.3G",
            "3.4G",
            "5.7G",
            "10G",
            "24G",
            "47G",
            "75G",
            "123G",
            "134G",
            "241G",
            "Light",
            "VHF-3-BAND",
            "VHF-FM-ONLY (ARRL VHF Contests only)"
    );
    public static final List<String> MODE_CATEGORIES = Arrays.asList(
            "CW",
            "DIGI",
            "FM",
            "RTTY",
            "SSB",
            "MIXED"
    );
    public static final List<String> OPERATOR_CATEGORIES = Arrays.asList(
            "SINGLE-OP",
            "MULTI-OP",
            "CHECKLOG"
    );
    public static final List<String> POWER_CATEGORIES = Arrays.asList(
            "HIGH",
            "LOW",
            "QRP"
    );
    public static final List<String> STATION_CATEGORIES = Arrays.asList(
            "FIXED",
            "MOBILE",
            "PORTABLE",
            "ROVER",
            "ROVER-LIMITED",
            "ROVER-UNLIMITED",
            "EXPEDITION",
            "HQ",
            "SCHOOL"
    );
    public static final List<String> TIME_CATEGORIES = Arrays.asList(
            "6-HOURS",
            "12-HOURS",
            "24-HOURS"
    );
    public static final List<String> TRANSMITTER_CATEGORIES = Arrays.asList(
            "ONE",
            "TWO",
            "LIMITED",
            "UNLIMITED",
            "SWL"
    );
    public static final List<String> OVERLAY_CATEGORIES = Arrays.asList(
            "CLASSIC",
            "ROOKIE",
            "TB-WIRES",
            "NOVICE-TECH",
            "OVER-50"
    );

    /**
     * Both formatters are static and shared by all calls, and formatQso sets them to GMT before
     * each use. HHmm gives four digits with no separator, so 09:05 UTC becomes "0905".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmm", Locale.US);

    /**
     * Every field starts empty, so a new log prints its unset tags with no value.
     */
    public String callsign = "";
    public String contest = "";
    public String categoryAssisted = "";
    public String categoryBand = "";
    public String categoryMode = "";
    public String categoryOperator = "";
    public String categoryPower = "";
    public String categoryStation = "";
    public String categoryTime = "";
    public String categoryTransmitter = "";
    public String categoryOverlay = "";
    public String certificate = "";
    public String claimedScore = "";
    public String club = "";
    public String createdBy = "";
    public String email = "";
    public String idLocator = "";
    public String location = "";
    public String name = "";
    public String address = "";
    public String addressCity = "";
    public String addressStateProvince = "";
    public String addressPostalCode = "";
    public String addressCountry = "";
    public String operators = "";

    /**
     * Takes the callsign and locator from the AppPrefs singleton and starts the operator list as
     * that single callsign. All other fields stay empty.
     */
    public ContestLog(){
        this.callsign = AppPrefs.getInstance().getCallsign();
        this.idLocator = AppPrefs.getInstance().getLocator();
        this.operators = this.callsign;
    }

    /**
     * Reads only the row the cursor is on and does not move the cursor, so the caller must place
     * it on a row first. getColumnIndex returns -1 for a column name the query did not select, so
     * each listed column must be present.
     */
    public ContestLog(Cursor data){
        this.callsign = data.getString(data.getColumnIndex("CALLSIGN"));
        this.contest = data.getString(data.getColumnIndex("CONTEST"));
        this.categoryAssisted = data.getString(data.getColumnIndex("CATEGORYASSISTED"));
        this.categoryBand = data.getString(data.getColumnIndex("CATEGORYBAND"));
        this.categoryMode = data.getString(data.getColumnIndex("CATEGORYMODE"));
        this.categoryOperator = data.getString(data.getColumnIndex("CATEGORYOPERATOR"));
        this.categoryPower = data.getString(data.getColumnIndex("CATEGORYPOWER"));
        this.categoryStation = data.getString(data.getColumnIndex("CATEGORYSTATION"));
        this.categoryTime = data.getString(data.getColumnIndex("CATEGORYTIME"));
        this.categoryTransmitter = data.getString(data.getColumnIndex("CATEGORYTRANSMITTER"));
        this.categoryOverlay = data.getString(data.getColumnIndex("CATEGORYOVERLAY"));
        this.certificate = data.getString(data.getColumnIndex("CERTIFICATE"));
        this.claimedScore = data.getString(data.getColumnIndex("CLAIMEDSCORE"));
        this.club = data.getString(data.getColumnIndex("CLUB"));
        this.createdBy = data.getString(data.getColumnIndex("CREATEDBY"));
        this.email = data.getString(data.getColumnIndex("EMAIL"));
        this.idLocator = data.getString(data.getColumnIndex("IDLOCATOR"));
        this.location = data.getString(data.getColumnIndex("LOCATION"));
        this.name = data.getString(data.getColumnIndex("NAME"));
        this.address = data.getString(data.getColumnIndex("ADDRESS"));
        this.addressCity = data.getString(data.getColumnIndex("ADDRESSCITY"));
        this.addressStateProvince = data.getString(data.getColumnIndex("ADDRESSSTATEPROVINCE"));
        this.addressPostalCode = data.getString(data.getColumnIndex("ADDRESSPOSTALCODE"));
        this.addressCountry = data.getString(data.getColumnIndex("ADDRESSCOUNTRY"));
        this.operators = data.getString(data.getColumnIndex("OPERATORS"));
    }

    /**
     * Only appends and never truncates, so a string already n or more characters long comes back
     * unchanged. For example, "K1ABC" with n=13 gets 8 spaces added.
     */
    private static String padRight(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while(sb.length() < n){
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Appends zeros on the right until there are at least three characters, which keeps the value
     * of a fraction: "5" becomes "500" and "25" becomes "250".
     */
    private static String padZeros(String s) {
        StringBuilder sb = new StringBuilder(s);
        while(sb.length() < 3){
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * Inserts spaces at the front to right-align the value, for example "59" with n=3 becomes "
     * 59". Longer input is left as it is.
     */
    static String padLeft(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while(sb.length() < n){
            sb.insert(0, " ");
        }
        return sb.toString();
    }

    private static String formatFrequency(String frequency) {
        // Both '.' and ',' count as the decimal separator, so a value written with a decimal comma
        // splits the same way.
        String fStr = frequency.replace(".", ",");
        String[] f = fStr.split(",");
        String kHz = f[0];
        String Hz = "000";
        if(f.length > 1){
            // Makes the fraction exactly three digits: "5" becomes "500" and "12345" becomes
            // "123".
            Hz = padZeros(f[1]).substring(0, 3);
        }

        // An integer part shorter than three digits gets the three fraction digits appended:
        // "7.074" becomes "7074" and "50" becomes "50000". An integer part of three or more digits
        // drops the fraction, so "14025.5" stays "14025".
        if(kHz.length() < 3){
            kHz = kHz + Hz;
        }
        // Right-aligns the result in at least five columns, so "7074" becomes " 7074". Empty input
        // gives "000" and then "  000".
        return padLeft(kHz, 5);
    }

    /**
     * Checks substrings in a fixed order and the first match wins. "CW-R" gives CW, "USB" gives PH
     * and "NFM" gives FM. Anything with no match, including an empty string or "FT8", falls
     * through to DG.
     */
    private static String toModeCode(String mode) {
        String modeUpper = mode.toUpperCase();

        if(modeUpper.contains("CW")) {
            return "CW";
        } else if(modeUpper.contains("RTTY")) {
            return  "RY";
        } else if (modeUpper.contains("USB") | modeUpper.contains("LSB") | modeUpper.contains("SSB")){
            return "PH";
        } else if (modeUpper.contains("FM")){
            return "FM";
        } else {
            return "DG";
        }
    }

    /**
     * Builds one "QSO:" line in a fixed column order: frequency, mode, UTC date, UTC time, sent
     * callsign, sent RST, sent exchange, received callsign, received RST, received exchange, then
     * a final 0. All string arguments must be non-null.
     */
    public static String formatQso(String frequency, String mode, Date date, String sentCallsign, String sentRst, String sentSerial, String sentExchange, String receivedCallsign, String receivedRst, String receivedExchange) {
        String usedSentExchange = sentExchange.trim();

        // A sent exchange that is blank after trimming falls back to the sent serial. If both are
        // empty, the sent exchange column is just six spaces.
        if(usedSentExchange.isEmpty() && !sentSerial.isEmpty()){
            usedSentExchange = sentSerial;
        }

        // The prefix ends in two spaces, and the frequency column follows. For a frequency of
        // "7.074" and mode "FT8", the line starts "QSO:   7074 DG ".
        String qso = "QSO:  ";

        qso += formatFrequency(frequency) + " ";
        qso += toModeCode(mode) + " ";
        // Both formats are set to GMT on every call, so date and time come out in UTC whatever the
        // device time zone is.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        qso += DATE_FORMAT.format(date) + " ";
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        qso += TIME_FORMAT.format(date) + " ";
        // Spaces are removed from the callsigns so that each one stays a single column. The
        // width of 13 is a minimum only.
        qso += padRight(sentCallsign.replace(" ", ""), 13) + " ";
        qso += padLeft(sentRst.trim(), 3) + " ";
        // Trimming here also covers the fallback serial, which was not trimmed when it was copied
        // in.
        qso += padRight(usedSentExchange.trim(), 6) + " ";
        qso += padRight(receivedCallsign.replace(" ", ""), 13) + " ";
        qso += padLeft(receivedRst.trim(), 3) + " ";
        qso += padRight(receivedExchange.trim(), 6) + " ";
        // The last column is always the constant 0 and does not depend on any argument.
        qso += "0";

        return qso;
    }

    /**
     * Returns only the header block, with each line ending in CRLF. No QSO lines and no closing
     * tag are written here. idLocator goes out under the GRID-LOCATOR tag. String concatenation
     * writes a null field as the text "null".
     */
    public String toLogText(){
        String text = "START-OF-LOG: 3.0" + "\r\n";
        text += "CALLSIGN: " + this.callsign + "\r\n";
        text += "CONTEST: " + this.contest + "\r\n";
        text += "CATEGORY-ASSISTED: " + this.categoryAssisted + "\r\n";
        text += "CATEGORY-BAND: " + this.categoryBand + "\r\n";
        text += "CATEGORY-MODE: " + this.categoryMode + "\r\n";
        text += "CATEGORY-OPERATOR: " + this.categoryOperator + "\r\n";
        text += "CATEGORY-POWER: " + this.categoryPower + "\r\n";
        text += "CATEGORY-STATION: " + this.categoryStation + "\r\n";
        text += "CATEGORY-TIME: " + this.categoryTime + "\r\n";
        text += "CATEGORY-TRANSMITTER: " + this.categoryTransmitter + "\r\n";
        text += "CATEGORY-OVERLAY: " + this.categoryOverlay + "\r\n";
        text += "CERTIFICATE: " + this.certificate + "\r\n";
        text += "CLAIMED-SCORE: " + this.claimedScore + "\r\n";
        text += "CLUB: " + this.club + "\r\n";
        text += "CREATED-BY: " + this.createdBy + "\r\n";
        text += "EMAIL: " + this.email + "\r\n";
        text += "GRID-LOCATOR: " + this.idLocator + "\r\n";
        text += "LOCATION: " + this.location + "\r\n";
        text += "NAME: " + this.name + "\r\n";
        text += "ADDRESS: " + this.address + "\r\n";
        text += "ADDRESS-CITY: " + this.addressCity + "\r\n";
        text += "ADDRESS-STATE-PROVINCE: " + this.addressStateProvince + "\r\n";
        text += "ADDRESS-POSTALCODE: " + this.addressPostalCode + "\r\n";
        text += "ADDRESS-COUNTRY: " + this.addressCountry + "\r\n";
        text += "OPERATORS: " + this.operators + "\r\n";

        return text;
    }
}
