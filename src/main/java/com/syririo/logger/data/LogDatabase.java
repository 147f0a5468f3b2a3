/*
 * Stores a ham-radio style contact log in one app-wide SQLite database: a logs table of contacts,
 * a cabrillo table holding one row of contest header settings, and four filter tables (a date
 * range plus band, mode and event item lists). Callers get the shared helper from getInstance,
 * then read with query methods that walk a cursor into LogEntry objects or strings and write
 * through ContentValues inserts or updates keyed on _id, where an id below zero means a new row.
 * Most methods wrap their work in a transaction and close the cursor and end the transaction in
 * finally, returning an empty or default result when the query throws. Filter items written by
 * saveFilters are what getFilteredLogs later joins against, so a filter only applies after it has
 * been saved. onCreate builds the version-9 schema in one go, while onUpgrade brings older files
 * to the same schema step by step.
 */
package com.syririo.logger.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The constructor is private, so the only way to get an instance is getInstance, and all callers
 * share one helper and the database it opens.
 */
public class LogDatabase extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; changing it opens a different, empty database instead
     * of the existing one.
     */
    private static final String DATABASE_NAME = "loggervls.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the old value when this is higher; raising it needs a matching step in onUpgrade and the
     * same change in onCreate.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Set lazily by getInstance under the class lock and never cleared.
     */
    private static LogDatabase instance;
    private final static String TAG = LogDatabase.class.getSimpleName();

    /**
     * A null cursor factory makes SQLite use its default cursors.
     */
    private LogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Counts the rows of a table by name. The name is joined into the SQL text because table names
     * can't be bound as ? parameters, so only fixed internal names belong here. Returns 0 for an
     * empty table and also when the query fails. getFilteredLogs uses it to decide which filter
     * joins to add.
     */
    private int countRows(String table) {
        int tablesize = 0;
        String selectSize = "SELECT COUNT(*) FROM " + table;
        final SQLiteDatabase db = this.getReadableDatabase();
        // The transaction is begun before the try so the finally block can always end it, even
        // when the query throws.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectSize, null);
            // COUNT(*) yields exactly one row, even for an empty table, so the getCount check only
            // guards an unexpected empty cursor.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tablesize = cursor.getInt(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getFIlterTableSize: Error while trying to get data from database");
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return tablesize;
    }

    /**
     * Synchronized so two threads calling for the first time can't each build a helper. The
     * application context is kept rather than the caller's context, so the long-lived singleton
     * doesn't hold on to a shorter-lived one such as an Activity.
     */
    public static synchronized LogDatabase getInstance(Context context) {
        if (LogDatabase.instance == null) {
            LogDatabase.instance = new LogDatabase(context.getApplicationContext());
        }
        return LogDatabase.instance;
    }

    /**
     * Looks up a contact by exact start time and callsign on the database handle the caller passes
     * in, so it runs inside importLogs' transaction and sees rows saved earlier in that import.
     * Returns the first matching row or null. String.valueOf turns a null argument into the text
     * "null", which only matches rows storing that literal text.
     */
    private LogEntry findLog(String ton, String callsign, SQLiteDatabase db) {
        LogEntry result = null;
        Cursor cursor = null;
        final String FIND_LOG = "SELECT * FROM logs WHERE " + "ton" + " = ? AND " +
                "callsign" + " = ?;";
        try {
            cursor = db.rawQuery(FIND_LOG, new String[]{String.valueOf(ton), String.valueOf(callsign)});
            // A fresh cursor sits before the first row, so one moveToNext lands on the first match
            // and returns false when there is none.
            if (cursor.moveToNext()) {
                result = new LogEntry(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "getLogById: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Upgrade step for files older than version 7. ADD COLUMN leaves the new columns NULL in
     * existing rows. These names and types must match the logs table in onCreate so upgraded and
     * fresh databases agree. Any failing statement throws out of onUpgrade.
     */
    private void addColumnsV7(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "txpwr" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "eqslsent" + " INTEGER");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "myref" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "myrefinfo" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "ref" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "refinfo" + " TEXT");

        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "srx" + " INTEGER");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "srxstr" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "stx" + " INTEGER");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "stxstr" + " TEXT");

        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "submode" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "swl" + " INTEGER");

        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "myname" + " TEXT");
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "mycity" + " TEXT");
    }

    /**
     * Upgrade step for files older than version 8: adds the rxpwr column and creates the cabrillo
     * table with the same columns onCreate gives it.
     */
    private void addColumnsV8(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "logs" + " ADD COLUMN " + "rxpwr" + " TEXT");

        database.execSQL("CREATE TABLE " + "cabrillo" + " ("
                + "CALLSIGN" + " TEXT,"
                + "CONTEST" + " TEXT,"
                + "CATEGORYASSISTED" + " TEXT,"
                + "CATEGORYBAND" + " TEXT,"
                + "CATEGORYMODE" + " TEXT,"
                + "CATEGORYOPERATOR" + " TEXT,"
                + "CATEGORYPOWER" + " TEXT,"
                + "CATEGORYSTATION" + " TEXT,"
                + "CATEGORYTIME" + " TEXT,"
                + "CATEGORYTRANSMITTER" + " TEXT,"
                + "CATEGORYOVERLAY" + " TEXT,"
                + "CERTIFICATE" + " TEXT,"
                + "CLAIMEDSCORE" + " TEXT,"
                + "CLUB" + " TEXT,"
                + "CREATEDBY" + " TEXT,"
                + "EMAIL" + " TEXT,"
                + "IDLOCATOR" + " TEXT,"
                + "LOCATION" + " TEXT,"
                + "NAME" + " TEXT,"
                + "ADDRESS" + " TEXT,"
                + "ADDRESSCITY" + " TEXT,"
                + "ADDRESSSTATEPROVINCE" + " TEXT,"
                + "ADDRESSPOSTALCODE" + " TEXT,"
                + "ADDRESSCOUNTRY" + " TEXT,"
                + "OPERATORS" + " TEXT )");
    }

    /**
     * Upgrade step for files older than version 9: creates the four filter tables with the same
     * layout as onCreate. Each item table has the single column item, which getFilterTable and the
     * joins in getFilteredLogs read.
     */
    private void createFilterTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + "filterdate" + " ("
                + "datefrom" + " TEXT,"
                + "dateto" + " TEXT )");

        database.execSQL("CREATE TABLE " + "filterbands" + " ("
                + "item" + " TEXT )");

        database.execSQL("CREATE TABLE " + "filtermodes" + " ("
                + "item" + " TEXT )");

        database.execSQL("CREATE TABLE " + "filterevents" + " ("
                + "item" + " TEXT )");
    }

    /**
     * Writes one contact on the caller's database handle without a transaction of its own, so
     * importLogs can batch many calls. Returns the new row id on insert, the number of changed
     * rows on update, or -1 when the write throws. rxpwr is not among the values written, so it
     * stays NULL on insert and unchanged on update.
     */
    private long saveLog(LogEntry logEntry, SQLiteDatabase db) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("nr", logEntry.nr);
        values.put("ton", logEntry.timeOn);
        values.put("toff", logEntry.timeOff);
        values.put("callsign", logEntry.callsign);
        values.put("rstr", logEntry.rstRecv);
        values.put("rsts", logEntry.rstSent);
        values.put("band", logEntry.band);
        values.put("freq", logEntry.freq);
        values.put("mod", logEntry.mode);
        values.put("name", logEntry.name);
        values.put("qth", logEntry.qth);
        values.put("loc", logEntry.gridsquare);
        values.put("locown", logEntry.myGridsquare);
        values.put("other", logEntry.comment);
        values.put("mycall", logEntry.stationCallsign);
        // Booleans are stored as 1 or 0 in INTEGER columns.
        values.put("qslr", logEntry.qslRcvd ? 1 : 0);
        values.put("qsls", logEntry.qslSent ? 1 : 0);
        values.put("mylat", logEntry.myLat);
        values.put("mylon", logEntry.myLon);
        values.put("myalt", logEntry.myAlt);
        values.put("txpwr", logEntry.txPwr);
        values.put("eqslsent", logEntry.eqslSent ? 1 : 0);
        values.put("submode", logEntry.submode);
        values.put("myref", logEntry.myRef);
        values.put("myrefinfo", logEntry.myRefInfo);
        values.put("ref", logEntry.ref);
        values.put("refinfo", logEntry.refInfo);
        values.put("srx", logEntry.srx);
        values.put("srxstr", logEntry.srxString);
        values.put("stx", logEntry.stx);
        values.put("stxstr", logEntry.stxString);

        values.put("swl", logEntry.swl ? 1 : 0); // save as 0 or 1
        values.put("myname", logEntry.myName);
        values.put("mycity", logEntry.myCity);

        try {
            // A negative id marks an entry not yet stored, so it is inserted and SQLite assigns
            // _id. Otherwise the row with that _id is updated. For example, id -1 inserts and
            // returns the new row id; id 42 returns 1 if row 42 exists and 0 if it doesn't.
            int logId = logEntry.id;
            if (logId < 0) {
                result = db.insert("logs", null, values);
            } else {
                result = db.update("logs", values, "_id" + " = ?", new String[]{String.valueOf(logId)});
            }
        } catch (Exception e) {
            Log.e(TAG, "addLog: Error while trying to add or update db. id=" + logEntry.id);
        }

        return result;
    }

    /**
     * Removes every contact but keeps the table and the other tables.
     */
    void deleteAllLogs() {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + "logs" + " ;");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "delAllLog: Error while delete data");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The int id is joined into the SQL as quoted text; SQLite applies the INTEGER affinity of _id
     * to the quoted value, so '42' still matches row 42. A missing id deletes nothing and raises
     * no error.
     */
    public void deleteLog(int logId) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String DELETE_LOG = "DELETE FROM " + "logs" + " WHERE " +
                "_id" + "='" + logId + "' ;";
        db.beginTransaction();
        try {
            db.execSQL(DELETE_LOG);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "delLog: Error while delete data");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns all contacts whose callsign equals the argument exactly, using SQLite's default
     * case-sensitive text comparison, in no set order. The list is empty when nothing matches or
     * the query fails.
     */
    public List<LogEntry> findLogsByCallsign(String callsign) {
        Cursor cursor = null;
        List<LogEntry> logs = new ArrayList<>();
        final String FIND_CALLSIGN = "SELECT * FROM " + "logs"
                + " WHERE " + "callsign"
                + " = ?;";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(FIND_CALLSIGN, new String[]{String.valueOf(callsign)});
            if (cursor.moveToFirst()) {
                do {
                    logs.add(new LogEntry(cursor));
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "findCallsign: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return logs;
    }

    /**
     * Treats a contact as a duplicate when another row has the same callsign, band and mode and a
     * start time on the same calendar day.
     */
    public boolean isDuplicate(LogEntry logEntry) {
        boolean result = false;
        int counter = 0;

        // The day is taken from timeOn through DateFormatter and rebuilt into that day's first and
        // last minute.
        String date = DateFormatter.getInstance().formatDateString(logEntry.timeOn);

        // Window runs from 00:00 of the entry's day up to, not including, 00:00 of the next day.
        Date from = DateFormatter.getInstance().parseDateTime(date, "00:00");
        Date to = DateFormatter.getInstance().parseDateTime(date, "23:59");

        String dateFrom = LogEntry.ISO_DATE_TIME.format(from);
        // ton is a TEXT column, so the >= and < bounds below compare these formatted strings by
        // text order, not as dates.
        String dateTo = LogEntry.ISO_DATE_TIME.format(new Date(to.getTime() + DateUtils.MINUTE_IN_MILLIS));

        String csign = "callsign" + " = ?";
        String tband = "band" + " = ?";
        String tmode = "mod" + " = ?";

        String df = "ton" + " >= ?";
        String dt = "ton" + " < ?";

        // The callsign, band, mode, from and to conditions are all joined with AND; the bound
        // values follow the same order in rawQuery.
        String selectSize = "SELECT COUNT(*) FROM " + "logs" + " WHERE "
                + " ( " + csign
                + " AND " + tband
                + " AND " + tmode + " )"
                + " AND " + df
                + " AND " + dt;
        Cursor cursor = null;
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(selectSize, new String[]{String.valueOf(logEntry.callsign),
                    String.valueOf(logEntry.band), String.valueOf(logEntry.mode), dateFrom, dateTo});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    counter = cursor.getInt(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "findCallsign: Error while trying to get data from database");
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        // an already saved entry finds itself once
        int count = logEntry.id < 0 ? 0 : 1;
        // Example: a new entry (id -1) with one matching row gives counter 1 > 0, so it is a
        // duplicate. A saved entry (id 5) that only finds itself gives 1 > 1, false; a second
        // match makes 2 > 1, true.
        if (counter > count) {
            result = true;
        }
        return result;
    }

    /**
     * Returns every contact, newest first by the text order of ton; the list is empty when the
     * table is empty or the query fails.
     */
    List<LogEntry> getAllLogs() {
        final List<LogEntry> logs = new ArrayList<>();
        Cursor cursor = null;
        final String GET_ALL_LOGS = "SELECT * FROM " + "logs" +
                " " + "ORDER BY " + "ton" + " DESC ";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(GET_ALL_LOGS, null);
            if (cursor.moveToFirst()) {
                do {
                    final LogEntry logEntry = new LogEntry(cursor);
                    logs.add(logEntry);
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getAllLogs: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return logs;
    }

    /**
     * Collects the distinct values of the mod column; the HashSet drops repeats and keeps no
     * order, and a NULL mode adds a single null. The wildcard return type lets callers pass the
     * result straight to addAll.
     */
    Collection<? extends String> getAllModes() {
        final HashSet<String> modes = new HashSet<>();
        Cursor cursor = null;
        final String GET_ALL_MODES = "SELECT " + "mod"
                + " FROM " + "logs" + " ";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(GET_ALL_MODES, null);
            if (cursor.moveToFirst()) {
                do {
                    modes.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getAllMode: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return modes;
    }

    /**
     * cabrillo holds at most one row because updateCabrilloSettings deletes before it inserts. The
     * first row is read into a ContestLog, and the default ContestLog() is returned when the table
     * is empty or the read fails.
     */
    public ContestLog getCabrilloSettings() {
        Cursor cursor = null;
        ContestLog contestLog = new ContestLog();
        final String GET_SETTINGS = "SELECT * FROM " + "cabrillo" + " ;";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(GET_SETTINGS, null);
            if (cursor.moveToNext()) {
                contestLog = new ContestLog(cursor);
                Log.w(TAG, "getCabrilloSettings: date " + contestLog.callsign);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getCabrilloSettings: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return contestLog;
    }

    /**
     * Returns the saved date filter as {from, to}. Either slot stays "" when the table has no row
     * or the stored value is null or empty.
     */
    String[] getDateFilter() {
        String[] result = new String[]{"", ""};
        Cursor cursor = null;
        final String GET_DATE = "SELECT * FROM " + "filterdate" + " ;";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(GET_DATE, null);
            if (cursor.moveToNext()) {
                // If the column is missing, getColumnIndex gives -1, getString throws, and the
                // catch below leaves both defaults in place.
                String item = cursor.getString(cursor.getColumnIndex("datefrom"));
                if (item != null && !item.isEmpty()) {
                    result[0] = item;
                }
                item = cursor.getString(cursor.getColumnIndex("dateto"));
                if (item != null && !item.isEmpty()) {
                    result[1] = item;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getCabrilloSettings: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return result;
    }

    /**
     * Reads the item column of every row of the named filter table, in the order SQLite returns
     * them. The name is joined into the SQL text, so it must be one of the item tables; an empty
     * table gives an empty list.
     */
    List<String> getFilterTable(String table) {
        Cursor cursor = null;
        List<String> result = new ArrayList<>();
        final String GET_TABLE = "SELECT * FROM " + table + " ;";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(GET_TABLE, null);
            if (cursor.moveToFirst()) {
                do {
                    String item = cursor.getString(cursor.getColumnIndex("item"));
                    result.add(item);
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getFilterTable: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return result;
    }

    /**
     * Builds one SELECT from the saved filter tables plus the given text and dates, then returns
     * the matching contacts newest first. Each non-empty filter table adds an inner join, so a
     * contact passes only if its band, mode and event reference each appear in their table; an
     * empty table means no restriction on that field. df, dt and txt are optional; null or empty
     * leaves them out.
     */
    Collection<? extends LogEntry> getFilteredLogs(String df, String dt, String txt, boolean searchAllFields) {
        List<LogEntry> logs = new ArrayList<>();

        String query = "SELECT * FROM " + "logs";
        List<String> sub = new ArrayList<>();

        // Each countRows call runs its own query and transaction before the main query is built.
        if (countRows("filterbands") > 0) {
            // The join text refers to the alias A, which only exists once the base query is
            // rewritten below, so these parts are never used with the plain SELECT.
            sub.add(" JOIN " + "filterbands" + " B ON A." + "band" + "=B." + "item" + " ");
        }

        if (countRows("filtermodes") > 0) {
            sub.add(" JOIN " + "filtermodes" + " C ON A." + "mod" + "=C." + "item" + " ");
        }

        if (countRows("filterevents") > 0) {
            // Events match on either the worked station's reference or the own reference. A
            // contact whose ref and myref both appear in the table is joined twice; DISTINCT
            // below returns it once.
            sub.add(" JOIN " + "filterevents" + " D ON A." + "ref" + "=D." + "item" + " OR A." + "myref" + "=D." + "item");
        }

        // With any join the query switches to DISTINCT A.* so only the logs columns come back.
        // Joins are appended in band, mode, event order; for example, with only modes and events
        // saved the text is "SELECT DISTINCT A.* FROM logs A JOIN filtermodes C ... JOIN
        // filterevents D ...".
        if (sub.size() > 0) {
            query = "SELECT DISTINCT A.* FROM " + "logs" + " A" + sub.get(0);
        }
        if (sub.size() > 1) {
            query = query + sub.get(1);
        }
        if (sub.size() > 2) {
            query = query + sub.get(2);
        }

        // The WHERE parts use unqualified column names; they still resolve with joins present
        // because the filter tables have only the column item.
        List<String> where = new ArrayList<>();
        // bound values in the order of the WHERE parts; ?1 repeats the search text
        List<String> args = new ArrayList<>();
        // With searchAllFields false only callsign, name, qth, loc and other are searched; with
        // searchAllFields true band, mode, own call, city, name and own locator are searched as well.
        if (txt != null && !txt.isEmpty()) {
            final String textCondition;
            if (searchAllFields) {
                textCondition = " ( " + "callsign" + " LIKE ?1 OR " +
                        "name" + " LIKE ?1 OR " +
                        "qth" + " LIKE ?1 OR " +
                        "loc" + " LIKE ?1 OR " +
                        "band" + " LIKE ?1 OR " +
                        "mod" + " LIKE ?1 OR " +
                        "other" + " LIKE ?1 OR " +
                        "mycall" + " LIKE ?1 OR " +
                        "mycity" + " LIKE ?1 OR " +
                        "myname" + " LIKE ?1 OR " +
                        "locown" +
                        " LIKE ?1 )";
            } else {
                textCondition = " ( " + "callsign" + " LIKE ?1 OR " +
                        "name" + " LIKE ?1 OR " +
                        "qth" + " LIKE ?1 OR " +
                        "loc" + " LIKE ?1 OR " +
                        "other" +
                        " LIKE ?1 )";
            }
            where.add(textCondition);
            // The text is wrapped in % so it matches anywhere in a field; "DL1" becomes "%DL1%".
            // SQLite LIKE ignores case for ASCII letters, and any % or _ inside txt also acts as a
            // wildcard.
            args.add("%" + txt + "%");
        }

        // A plain ? takes the next index after the highest used so far, so after ?1 the from value
        // binds as 2 and the to value as 3; with no text the from value is 1. args is filled in
        // that same order.
        if (df != null && df.length() > 0) {
            where.add("ton" + " > ?");
            args.add(df);
        }

        if (dt != null && dt.length() > 0) {
            where.add("toff" + " < ?");
            args.add(dt);
        }

        // At most three parts exist; the first follows WHERE and the others are joined with AND.
        if (where.size() > 0) {
            query = query + " WHERE " + where.get(0);
        }
        if (where.size() > 1) {
            query = query + " AND " + where.get(1);
        }
        if (where.size() > 2) {
            query = query + " AND " + where.get(2);
        }

        // Newest contacts first, by the text order of ton.
        query = query + " ORDER BY " + "ton" + " DESC ;";

        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // The array length equals the number of distinct parameters in the query, which
            // rawQuery requires.
            cursor = db.rawQuery(query, args.toArray(new String[0]));
            if (cursor.moveToFirst()) {
                do {
                    final LogEntry logEntry = new LogEntry(cursor);
                    logs.add(logEntry);
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "getFilteredLogs: Error while trying to get data from database");
        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return logs;
    }

    /**
     * Returns the contact with this _id, or the default new LogEntry() when no row matches or the
     * query fails, so callers get an object rather than null in both cases.
     */
    public LogEntry getLogById(int id) {
        LogEntry logEntry = new LogEntry();
        Cursor cursor = null;
        final String GET_LOG = "SELECT * FROM " + "logs" + " WHERE "
                + "_id" + " ='" + id + "' ;";
        final SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.rawQuery(GET_LOG, null);
            if (cursor.moveToNext()) {
                logEntry = new LogEntry(cursor);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getLogById: Error while trying to get data from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        return logEntry;
    }

    /**
     * Replaces the single cabrillo row. The delete and insert share one transaction, so if the
     * insert throws, the delete is rolled back and the previous settings stay. Returns the new row
     * id, or -1 on failure.
     */
    public long updateCabrilloSettings(ContestLog logSettings) {
        long result = -1;
        final SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CALLSIGN", logSettings.callsign);
        values.put("CONTEST", logSettings.contest);
        values.put("CATEGORYASSISTED", logSettings.categoryAssisted);
        values.put("CATEGORYBAND", logSettings.categoryBand);
        values.put("CATEGORYMODE", logSettings.categoryMode);
        values.put("CATEGORYOPERATOR", logSettings.categoryOperator);
        values.put("CATEGORYPOWER", logSettings.categoryPower);
        values.put("CATEGORYSTATION", logSettings.categoryStation);
        values.put("CATEGORYTIME", logSettings.categoryTime);
        values.put("CATEGORYTRANSMITTER", logSettings.categoryTransmitter);
        values.put("CATEGORYOVERLAY", logSettings.categoryOverlay);
        values.put("CERTIFICATE", logSettings.certificate);
        values.put("CLAIMEDSCORE", logSettings.claimedScore);
        values.put("CLUB", logSettings.club);
        values.put("CREATEDBY", logSettings.createdBy);
        values.put("EMAIL", logSettings.email);
        values.put("IDLOCATOR", logSettings.idLocator);
        values.put("LOCATION", logSettings.location);
        values.put("NAME", logSettings.name);
        values.put("ADDRESS", logSettings.address);
        values.put("ADDRESSCITY", logSettings.addressCity);
        values.put("ADDRESSSTATEPROVINCE", logSettings.addressStateProvince);
        values.put("ADDRESSPOSTALCODE", logSettings.addressPostalCode);
        values.put("ADDRESSCOUNTRY", logSettings.addressCountry);
        values.put("OPERATORS", logSettings.operators);

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + "cabrillo" + " ;");
            result = db.insert("cabrillo", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "updateCabrilloSettings: Error while delete or insert data");
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Replaces the contents of all four filter tables inside one transaction, so readers don't see
     * a mix of old and new filters once it commits. An empty list leaves its table empty, which
     * getFilteredLogs reads as no restriction. String.valueOf stores a null date as the text
     * "null".
     */
    void saveFilters(String dateFrom, String dateTo, ArrayList<String> bands, ArrayList<String> modes, ArrayList<String> ev) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        String insertDate = "INSERT INTO " + "filterdate" + "( " + "datefrom" + ", " +
                "dateto" + " ) VALUES (?,?)";
        db.execSQL("DELETE FROM " + "filterdate" + " ;");
        db.execSQL(insertDate, new Object[]{String.valueOf(dateFrom), String.valueOf(dateTo)});

        //Bands
        db.execSQL("DELETE FROM " + "filterbands" + " ;");
        if (bands.size() > 0) {
            // Builds one multi-row insert with a (?) per item; three bands give "INSERT INTO
            // filterbands( item ) VALUES (?),(?),(?);" with the list elements bound in order.
            StringBuilder df = new StringBuilder("INSERT INTO " + "filterbands" + "( " +
                    "item" + " ) VALUES ");
            for (String item : bands) {
                df.append("(?),");
            }
            String bnd = df.toString();
            // The loop always leaves a trailing comma when the list is non-empty; it is replaced
            // by the closing semicolon.
            if (bnd.endsWith(",")) {
                bnd = bnd.substring(0, bnd.length() - 1) + ";";
            }
            db.execSQL(bnd, bands.toArray());
        }
        //Modes
        db.execSQL("DELETE FROM " + "filtermodes" + " ;");
        if (modes.size() > 0) {
            StringBuilder df = new StringBuilder("INSERT INTO " + "filtermodes" + "( " +
                    "item" + " ) VALUES ");
            for (String item : modes) {
                df.append("(?),");
            }
            String mod = df.toString();
            if (mod.endsWith(",")) {
                mod = mod.substring(0, mod.length() - 1) + ";";
            }
            db.execSQL(mod, modes.toArray());
        }
        //Events
        db.execSQL("DELETE FROM " + "filterevents" + " ;");
        if (ev.size() > 0) {
            StringBuilder df = new StringBuilder("INSERT INTO " + "filterevents" + "( " +
                    "item" + " ) VALUES ");
            for (String item : ev) {
                df.append("(?),");
            }
            String event = df.toString();
            if (event.endsWith(",")) {
                event = event.substring(0, event.length() - 1) + ";";
            }
            db.execSQL(event, ev.toArray());
        }
        // Marking the transaction successful before ending it commits all deletes and inserts
        // together.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs only when the database file does not yet exist. The tables here must include every
     * column and table the upgrade steps add, so a fresh install and an upgraded file end up with
     * the same schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "logs" + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "nr" + " INTEGER,"
                + "ton" + " TEXT,"
                + "toff" + " TEXT,"
                + "callsign" + " TEXT,"
                + "rstr" + " TEXT,"
                + "rsts" + " TEXT,"
                + "band" + " TEXT,"
                + "freq" + " TEXT,"
                + "mod" + " TEXT,"
                + "name" + " TEXT,"
                + "qth" + " TEXT,"
                + "loc" + " TEXT,"
                + "other" + " TEXT,"
                + "qslr" + " INTEGER,"
                + "qsls" + " INTEGER,"
                + "locown" + " TEXT,"
                + "mycall" + " TEXT,"
                + "mylat" + " REAL,"
                + "mylon" + " REAL,"
                + "myalt" + " REAL,"
                + "txpwr" + " TEXT,"
                + "rxpwr" + " TEXT,"
                + "eqslsent" + " INTEGER,"
                + "submode" + " TEXT,"
                + "myref" + " TEXT,"
                + "myrefinfo" + " TEXT,"
                + "ref" + " TEXT,"
                + "refinfo" + " TEXT,"
                + "srx" + " INTEGER,"
                + "srxstr" + " TEXT,"
                + "stx" + " INTEGER,"
                + "stxstr" + " TEXT,"

                + "swl" + " INTEGER,"

                + "myname" + " TEXT,"
                + "mycity" + " TEXT" + ")");

        db.execSQL("CREATE TABLE " + "cabrillo" + " ("
                + "CALLSIGN" + " TEXT,"
                + "CONTEST" + " TEXT,"
                + "CATEGORYASSISTED" + " TEXT,"
                + "CATEGORYBAND" + " TEXT,"
                + "CATEGORYMODE" + " TEXT,"
                + "CATEGORYOPERATOR" + " TEXT,"
                + "CATEGORYPOWER" + " TEXT,"
                + "CATEGORYSTATION" + " TEXT,"
                + "CATEGORYTIME" + " TEXT,"
                + "CATEGORYTRANSMITTER" + " TEXT,"
                + "CATEGORYOVERLAY" + " TEXT,"
                + "CERTIFICATE" + " TEXT,"
                + "CLAIMEDSCORE" + " TEXT,"
                + "CLUB" + " TEXT,"
                + "CREATEDBY" + " TEXT,"
                + "EMAIL" + " TEXT,"
                + "IDLOCATOR" + " TEXT,"
                + "LOCATION" + " TEXT,"
                + "NAME" + " TEXT,"
                + "ADDRESS" + " TEXT,"
                + "ADDRESSCITY" + " TEXT,"
                + "ADDRESSSTATEPROVINCE" + " TEXT,"
                + "ADDRESSPOSTALCODE" + " TEXT,"
                + "ADDRESSCOUNTRY" + " TEXT,"
                + "OPERATORS" + " TEXT" + " )");

        db.execSQL("CREATE TABLE " + "filterdate" + " ("
                + "datefrom" + " TEXT,"
                + "dateto" + " TEXT" + " )");
        db.execSQL("CREATE TABLE " + "filterbands" + " ("
                + "item" + " TEXT" + " )");
        db.execSQL("CREATE TABLE " + "filtermodes" + " ("
                + "item" + " TEXT" + " )");
        db.execSQL("CREATE TABLE " + "filterevents" + " ("
                + "item" + " TEXT" + " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 7) {
            addColumnsV7(db);
        }
        if (oldVersion < 8) {
            addColumnsV8(db);
        }
        if (oldVersion < 9) {
            createFilterTables(db);
        }
    }

    /**
     * Adds the given contacts in one transaction, skipping any whose start time and callsign
     * already exist. Because findLog and saveLog share this handle, a repeat within the same list
     * is skipped too. An entry with id 0 or above goes to saveLog's update branch instead of being
     * inserted.
     */
    void importLogs(List<LogEntry> logs) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (LogEntry logEntry : logs) {
            if (findLog(logEntry.timeOn, logEntry.callsign, db) == null) {
                saveLog(logEntry, db);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same field mapping and insert-or-update rule as saveLog, but on its own writable handle and
     * in its own transaction. Returns the new row id, the number of updated rows, or -1 when the
     * write throws.
     */
    public long addOrUpdateLog(LogEntry logEntry) {
        long result = -1;
        final SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("nr", logEntry.nr);
        values.put("ton", logEntry.timeOn);
        values.put("toff", logEntry.timeOff);
        values.put("callsign", logEntry.callsign);
        values.put("rstr", logEntry.rstRecv);
        values.put("rsts", logEntry.rstSent);
        values.put("band", logEntry.band);
        values.put("freq", logEntry.freq);
        values.put("mod", logEntry.mode);
        values.put("name", logEntry.name);
        values.put("qth", logEntry.qth);
        values.put("loc", logEntry.gridsquare);
        values.put("locown", logEntry.myGridsquare);
        values.put("other", logEntry.comment);
        values.put("mycall", logEntry.stationCallsign);
        values.put("qslr", logEntry.qslRcvd ? 1 : 0);
        values.put("qsls", logEntry.qslSent ? 1 : 0);
        values.put("mylat", logEntry.myLat);
        values.put("mylon", logEntry.myLon);
        values.put("myalt", logEntry.myAlt);
        values.put("txpwr", logEntry.txPwr);
        values.put("eqslsent", logEntry.eqslSent ? 1 : 0);
        values.put("submode", logEntry.submode);
        values.put("myref", logEntry.myRef);
        values.put("myrefinfo", logEntry.myRefInfo);
        values.put("ref", logEntry.ref);
        values.put("refinfo", logEntry.refInfo);
        values.put("srx", logEntry.srx);
        values.put("srxstr", logEntry.srxString);
        values.put("stx", logEntry.stx);
        values.put("stxstr", logEntry.stxString);

        values.put("swl", logEntry.swl ? 1 : 0); // save as 0 or 1
        values.put("myname", logEntry.myName);
        values.put("mycity", logEntry.myCity);

        db.beginTransaction();
        try {
            int logId = logEntry.id;
            if (logId < 0) {
                result = db.insert("logs", null, values);
            } else {
                result = db.update("logs", values, "_id" + " = ?", new String[]{String.valueOf(logId)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "addLog: Error while trying to add or update db. id=" + logEntry.id);
        } finally {
            db.endTransaction();
        }
        return result;
    }

}
