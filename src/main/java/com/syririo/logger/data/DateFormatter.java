/*
 * Turns stored ISO timestamps into display date and time strings, and parses user-entered date and
 * time strings back into Date objects. Each method first sets its shared SimpleDateFormat to GMT
 * or to the device zone, according to AppPrefs.getInstance().isDisplayUtc(), and then formats or
 * parses, so AppPrefs must be initialised before any call. Parse failures are printed. The format
 * methods then return "" and the parse methods return null.
 */
package com.syririo.logger.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    private static DateFormatter instance;
    /**
     * The patterns use the default locale current at construction. The same three formatters are
     * reused on every call, which is why each method resets the zone first.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy-HH:mm", Locale.getDefault());

    public static DateFormatter getInstance() {
        if (instance == null) {
            instance = new DateFormatter();
        }
        return instance;
    }

    public String formatDateString(String dateStr) {
        String result = "";
        Date date;
        try {
            // Only the output formatter's zone is switched here, so the displayed day follows the
            // UTC setting; how the input is read depends on LogEntry.ISO_DATE_TIME.
            date = LogEntry.ISO_DATE_TIME.parse(dateStr);
            if (AppPrefs.getInstance().isDisplayUtc()) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            } else {
                dateFormat.setTimeZone(TimeZone.getDefault());
            }
            if (date != null) {
                result = dateFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String formatDate(Date date) {
        if (AppPrefs.getInstance().isDisplayUtc()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        return dateFormat.format(date);
    }

    public String formatTimeString(String dateStr) {
        String result = "";
        Date date;
        try {
            date = LogEntry.ISO_DATE_TIME.parse(dateStr);
            if (AppPrefs.getInstance().isDisplayUtc()) {
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            } else {
                timeFormat.setTimeZone(TimeZone.getDefault());
            }
            if (date != null) {
                result = timeFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Date parseDate(String dateStr) {
        Date date = null;
        if (AppPrefs.getInstance().isDisplayUtc()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        try {
            // Reads the text in the chosen zone, so the same "dd.MM.yyyy" string gives a different
            // instant with the UTC setting on than with it off.
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public Date parseDateTime(String dateStr, String timeStr) {
        Date date = null;
        // Joins the parts with a hyphen to match the "dd.MM.yyyy-HH:mm" pattern, so dateStr must
        // look like "dd.MM.yyyy" and timeStr like "HH:mm".
        String dateTimeStr = dateStr + "-" + timeStr;
        if (AppPrefs.getInstance().isDisplayUtc()) {
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            dateTimeFormat.setTimeZone(TimeZone.getDefault());
        }
        try {
            date = dateTimeFormat.parse(dateTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
