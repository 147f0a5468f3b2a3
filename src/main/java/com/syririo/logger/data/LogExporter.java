package com.syririo.logger.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class LogExporter {

    private static final String TAG = "e";
    private static LogExporter ourInstance;
    private Context context;
    private LogDatabase database;
    private ProgressListener listener;
    private ResultCallback resultCallback;
    private int progress;
    private int requestCounter = 0;
    private long importStart, readAdifEnd, writeDbStart, writeDbEnd, readDbStart, readDbEnd;

    public ArrayList<LogEntry> records = new ArrayList<>();
    public ArrayList<String> loggedModes = new ArrayList<>();
    public String filterDateFrom = "";
    public String filterDateTo = "";
    public ArrayList<String> filterBands = new ArrayList<>();
    public ArrayList<String> filterModes = new ArrayList<>();
    public ArrayList<String> filterEvents = new ArrayList<>();

    /**
     * Filters saved in the database are loaded once, when the singleton is first created.
     */
    private LogExporter(Context context) {
        this.context = context;
        database = LogDatabase.getInstance(context);
        // getDateFilter returns the date-from filter at index 0 and the date-to filter at index 1.
        String[] filters = database.getDateFilter();
        filterDateFrom = filters[0];
        filterDateTo = filters[1];
        filterBands.clear();
        filterModes.clear();
        filterEvents.clear();
        filterBands.addAll(database.getFilterTable("filterbands"));
        filterModes.addAll(database.getFilterTable("filtermodes"));
        filterEvents.addAll(database.getFilterTable("filterevents"));
    }

    public static LogExporter getInstance(Context context) {
        // The first caller's context is kept for the life of the process; later contexts are
        // ignored.
        if (ourInstance == null) {
            ourInstance = new LogExporter(context);
        }
        return ourInstance;
    }

    /**
     * Delete all logged records from database
     */
    public synchronized void clearDatabase() {
        database.deleteAllLogs();
    }

    public void refreshProgress() {
        if (listener != null)
            listener.onProgress(-1, progress);
    }

    /**
     * Read the list of logged modes from database in background
     */
    public synchronized int startLoadingModes() {
        // The counter grows on every call, even when no task starts, so each caller gets a
        // distinct id; a nonzero progress means a read or import is still running and the request
        // is dropped.
        requestCounter++;
        // Only a zero progress starts the mode read; this task never sets progress itself, but
        // its onPostExecute resets it to 0.
        if (progress == 0)
            startTask(requestCounter, 5, new TaskParams());
        return requestCounter;
    }

    /**
     * Read records matching the saved filters from database in background
     */
    public synchronized int startDatabaseRead() {
        requestCounter++;
        // Task 6 reads with the saved filterDateFrom and filterDateTo, not with TaskParams, so the
        // empty params here are only placeholders for the shared argument list.
        if (progress == 0)
            startTask(requestCounter, 6, new TaskParams());
        return requestCounter;
    }

    /**
     * Read filtered records from database in background
     */
    public synchronized int startFilteredRead(String filter, String dateFrom, String dateTo) {
        requestCounter++;
        if (progress == 0)
            startTask(requestCounter, 2, new TaskParams(filter, dateFrom, dateTo));
        return requestCounter;
    }

    /**
     * Import Adif stream into database in background
     */
    public synchronized int startAdifImport(InputStream inputStream) {
        requestCounter++;
        // Import does not check progress, so it can run beside a read; both tasks reset progress
        // to 0 when they finish.
        startTask(requestCounter, 4, inputStream);
        return requestCounter;
    }

    /**
     * Start background task for the given request type:
     * 1, 2, 6 - read records from database, 4 - import Adif, 5 - read modes
     */
    private synchronized void startTask(int requestId, int taskId, Object params) {
        switch (taskId) {
            case 1:
            case 2:
            case 6:
                TaskParams taskParams = (TaskParams) params;
                // Progress is set to -1 before the task starts so that further read requests are
                // skipped until onPostExecute resets it to 0.
                progress = -1;
                if (listener != null)
                    listener.onProgress(requestId, -1);
                // Ids are passed as strings because every task parses params[0] and params[1] with
                // Integer.parseInt.
                new ReadDbTask().execute(requestId + "", taskId + "", taskParams.filter, taskParams.dateFrom, taskParams.dateTo);
                break;
            case 4:
                // The context goes in as params[1] and the stream as params[2], matching the casts
                // in ImportAdifTask.
                new ImportAdifTask().execute(requestId + "", context, params);
                break;
            case 5:
                // Only the request id and task id are passed, so ReadModesTask receives two
                // params.
                new ReadModesTask().execute(requestId + "", taskId + "");
                break;
        }
    }

    /**
     * Set interface to update progress
     *
     * @param listener implementation of interface
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Set interface to callback with result when process finished
     *
     * @param resultCallback implementation of interface
     */
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Set filters
     *
     * @param dateFrom filter of the earliest date
     * @param dateTo filter of the latest date
     * @param bands       filter of bands
     * @param modes       filter of modes
     * @param events      filter of events
     */
    public void setFilters(String dateFrom, String dateTo, ArrayList<String> bands, ArrayList<String> modes, ArrayList<String> events) {
        this.filterDateFrom = dateFrom;
        this.filterDateTo = dateTo;
        // The lists are kept by reference, so changes the caller makes later also change these
        // filters.
        this.filterBands = bands;
        this.filterModes = modes;
        this.filterEvents = events;

        //Write to database
        database.saveFilters(dateFrom, dateTo, bands, modes, events);
    }

    /**
     * Export all records to Adif file in external storage
     */
    public ExportResult exportAdifToFile() {
        String folder = Environment.getExternalStorageDirectory().toString() + "/";
        String fileName = buildFileName(".adi");

        File file = new File(folder + fileName);
        File dir = file.getParentFile(); //get the directory
        // Files are written to the root of external storage, and the folder is created if it is
        // missing.
        if (dir != null && !dir.exists()) dir.mkdirs(); //create if no exist

        try {
            // A null descriptor makes writeAdif write to the file.
            int numLog = writeAdif(null, file);
            return new ExportResult(numLog, folder + fileName);

        } catch (IOException e) {
            Log.e(TAG, "exportToAdif: error to save adif");
            e.printStackTrace();
            // On failure null is returned, so callers must check for it.
            return null;
        }
    }

    /**
     * Export all loged records  to given Uri as Adif content.
     *
     * @param uri             uri of file
     * @param contentResolver current content resolver
     */
    public ExportResult exportAdifToUri(Uri uri, ContentResolver contentResolver) {
        try {
            // Mode "w" opens the target for writing only.
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
            int numLog = writeAdif(pfd.getFileDescriptor(), null);
            pfd.close();
            // The path comes from the Uri and may not be a real file system path.
            return new ExportResult(numLog, uri.getPath());

        } catch (FileNotFoundException e) {
            Log.e(TAG, "exportToAdif: error to save adif. File not found.");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "exportToAdif: error to save adif");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Write all looged records to File
     */
    private int writeAdif(FileDescriptor descriptor, File file) throws IOException {
        FileWriter writer;
        int numLog = 0;

        if (descriptor != null) {
            writer = new FileWriter(descriptor);
        } else {
            if (file != null)
                writer = new FileWriter(file);
            else throw new IOException("writeAdifToFile: missing file in arguments");
        }

        // The ADIF header is filled with the version string "1.3.1".
        writer.write(String.format(AdifCodec.HEADER, "1.3.1")
        );

        //Write filtered logs to adif
        if (AppPrefs.getInstance().isRemoveSignSuffix()) {
            // Records are written from last to first, so the list order is reversed in the output.
            for (int i = records.size() - 1; i > -1; i--) {
                LogEntry record = records.get(i);
                String callsign = record.callsign, stationCallsign = record.stationCallsign;
                String[] sign1 = record.callsign.split("/");
                // Only the part before the first "/" is kept, for example "SP1ABC/P" becomes
                // "SP1ABC"; the record gets its calls back once it is written.
                record.callsign = sign1[0];
                String[] sign2 = record.stationCallsign.split("/");
                record.stationCallsign = sign2[0];
                writer.write(AdifCodec.getInstance().toAdif(record));
                record.callsign = callsign;
                record.stationCallsign = stationCallsign;
                numLog++;
            }
        } else {
            for (int i = records.size() - 1; i > -1; i--) {
                writer.write(AdifCodec.getInstance().toAdif(records.get(i)));
                numLog++;
            }
        }
        writer.close();
        return numLog;
    }

    /**
     * Save all looged records to Cabrillo file
     */
    public ExportResult exportCabrilloToFile(ContestLog contestLog, boolean onlyContestType) {
        String folder = Environment.getExternalStorageDirectory().toString() + "/";
        String fileName = buildFileName(".cbr");

        File file = new File(folder + fileName);
        File dir = file.getParentFile(); //get the directory
        if (dir != null && !dir.exists()) dir.mkdirs(); //create if no exist

        try {
            int numRecords = writeCabrillo(null, file, contestLog, onlyContestType);
            return new ExportResult(numRecords, folder + fileName);
        } catch (IOException e) {
            Log.e(TAG, "exportToFile: error to save cabrillo");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Export all loged records  to given Uri as Cabrillo content.
     *
     * @param uri             uri of file
     * @param contentResolver current content resolver
     */
    public ExportResult exportCabrilloToUri(ContestLog contestLog, boolean onlyContestType, Uri uri, ContentResolver contentResolver) {
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
            int numRecords = writeCabrillo(pfd.getFileDescriptor(), null, contestLog, onlyContestType);
            pfd.close();
            return new ExportResult(numRecords, uri.getPath());

        } catch (FileNotFoundException e) {
            Log.e(TAG, "exportToCabrillo: error to save cabrillo. File not found.");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "exportToCabrillo: error to save cabrillo");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Write all looged records to Cabrillo content
     */
    private int writeCabrillo(FileDescriptor descriptor, File file, ContestLog contestLog, boolean onlyContestType) throws IOException {
        FileWriter writer;
        int numRecords = 0;

        if (descriptor != null) {
            writer = new FileWriter(descriptor);
        } else {
            if (file != null)
                writer = new FileWriter(file);
            else throw new IOException("writeAdifToFile: missing file in arguments");
        }

        //Write cabrillo header
        writer.write(contestLog.toLogText());

        //Write the contess logs as Cabrillo records
        if (AppPrefs.getInstance().isRemoveSignSuffix()) {
            for (int i = records.size() - 1; i > -1; i--) {
                LogEntry record = records.get(i);
                // When onlyContestType is set, a record is kept if either ref or myRef
                // equals "CONTEST"; rows saved before these columns existed hold null.
                if (onlyContestType && "CONTEST".equals(record.ref) == false
                        && "CONTEST".equals(record.myRef) == false) continue;
                String callsign = record.callsign, stationCallsign = record.stationCallsign;
                String[] sign1 = record.callsign.split("/");
                record.callsign = sign1[0];
                String[] sign2 = record.stationCallsign.split("/");
                record.stationCallsign = sign2[0];
                writer.write(record.toCabrilloLine() + "\r\n");
                record.callsign = callsign;
                record.stationCallsign = stationCallsign;
                numRecords++;
            }
        } else {
            for (int i = records.size() - 1; i > -1; i--) {
                LogEntry record = records.get(i);
                if (onlyContestType && "CONTEST".equals(record.ref) == false
                        && "CONTEST".equals(record.myRef) == false) continue;
                writer.write(record.toCabrilloLine() + "\r\n");
                numRecords++;
            }
        }

        //Write last line cabrillo record
        writer.write("END-OF-LOG:" + "\r\n");

        writer.close();
        return numRecords;
    }

    /**
     * Delete old .adi files from app files dir and export all records to a new Adif file there
     */
    public File exportTempAdif(Context context) {

        //clear old .adi files from files dir
        File tempDir = context.getFilesDir();
        // Every file in the app files dir whose name contains ".adi" is deleted before the new
        // export, so only one temporary ADIF file remains.
        if (tempDir.exists() == true && tempDir.isDirectory() == true) {
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        String fileName = f.getName();
                        if (fileName.contains(".adi")) f.delete();
                    }
                }
            }
        }

        //wybierz nazwe pliku
        String fileName = buildFileName(".adi");

        try {
            File file = new File(tempDir, fileName);
            // The written count is dropped here; only the file is returned for sharing.
            writeAdif(null, file);

            return file;

        } catch (IOException e) {
            Log.e(TAG, "exportToTempAdif: error to save adif");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delete old .cbr files from app files dir and export records to a new Cabrillo file there
     */
    public File exportTempCabrillo(Context context, ContestLog contestLog, boolean onlyContestType) {

        //clear old .cbr files from files dir
        File tempDir = context.getFilesDir();
        // Every file whose name contains ".cbr" is deleted before the new Cabrillo export is
        // written.
        if (tempDir.exists() == true && tempDir.isDirectory() == true) {
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        String fileName = f.getName();
                        if (fileName.contains(".cbr")) f.delete();
                    }
                }
            }
        }

        //wybierz nazwe pliku
        String fileName = buildFileName(".cbr");

        try {
            File file = new File(tempDir, fileName);
            writeCabrillo(null, file, contestLog, onlyContestType);

            return file;

        } catch (IOException e) {
            Log.e(TAG, "onOptionsItemSelected: error to save adif");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Export all records to given csv file.
     */
    public String exportCsvToFile() {
        String folder = Environment.getExternalStorageDirectory().toString() + "/";
        String fileName = buildFileName(".csv");
        File file = new File(folder + fileName);
        File dir = file.getParentFile(); //get the directory
        if (dir != null && !dir.exists()) dir.mkdirs(); //create if no exist

        try {
            FileWriter writer = new FileWriter(file);
            writer.write(LogEntry.CSV_HEADER + "\r\n");

            //Iterate over each LogEntry object in the records ArrayList
            for (int i = 0; i < records.size(); i++)
                writer.write(records.get(i).toCsv() + "\r\n");

            writer.close();
            return folder + fileName;
        } catch (Exception e) {
            Log.e(TAG, "exportToCsv: error to save csv");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Export all records to given Uri as csv.
     */
    public String exportCsvToUri(Uri uri, ContentResolver contentResolver) {
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
            FileWriter writer = new FileWriter(pfd.getFileDescriptor());
            writer.write(LogEntry.CSV_HEADER + "\r\n");

            //Iterate over each LogEntry object in the records ArrayList
            for (int i = 0; i < records.size(); i++)
                writer.write(records.get(i).toCsv() + "\r\n");

            writer.close();
            pfd.close();
            return uri.getPath();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "exportToCsv: error to save csv. File not found.");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "exportToCsv: error to save csv");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prepare filename, exmple Log_CALL_YYMMDDHHMMSS.adi
     *
     * @param fileExtension ".adi"
     */
    public String buildFileName(String fileExtension) {
        // The name uses the default locale and the current time to the second, so two exports
        // within one second get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String callsign = getStationCallsign();
        // Without a usable station callsign the prefix "LoggerVLS_" is used, for example
        // LoggerVLS_240105143000.adi.
        String fileName = callsign.length() > 0 ? "Log_" + callsign + "_"
                : "LoggerVLS_";
        String suffix = sdf.format(new Date());
        return fileName + suffix + fileExtension;
    }

    public String getStationCallsign() {
        String callsign = "";
        // A callsign of three characters or fewer counts as unset and gives an empty string.
        if (AppPrefs.getInstance().getCallsign() != null && AppPrefs.getInstance().getCallsign().length() > 3) {
            callsign = AppPrefs.getInstance().getCallsign();
            String[] sign1 = callsign.split("/");
            // The suffix after "/" is dropped, and spaces and backslashes are removed so the value
            // can go in a file name.
            callsign = sign1[0].replace(" ", "").replace("\\", "");
        }
        return callsign;
    }

    /**
     * Exptracts params to run task in background
     */
    private static class TaskParams {
        private final String dateTo;
        private final String dateFrom;
        private final String filter;

        TaskParams() {
            dateFrom = "";
            dateTo = "";
            filter = "";
        }

        TaskParams(String filter, String dateFrom, String dateTo) {
            this.filter = filter;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
        }
    }

    /**
     * Background thread to read the list of logged modes from database
     */
    private class ReadModesTask extends AsyncTask<Object, Integer, Integer> {

        /**
         * Read the list of logged modes from db
         *
         * @param params Object[2]: String request-id, String task
         */
        @Override
        protected Integer doInBackground(Object... params) {
            int requestId = Integer.parseInt((String) params[0]);

            // The shared loggedModes list is cleared and refilled off the main thread; the same list
            // object is handed to the callback.
            loggedModes.clear();
            loggedModes.addAll(database.getAllModes());
            return requestId;
        }

        /**
         * Job done
         */
        @Override
        protected void onPostExecute(Integer requestId) {
            super.onPostExecute(requestId);
            progress = 0;
            if (resultCallback != null)
                resultCallback.onResult(requestId, loggedModes);
        }
    }

    /**
     * Background thread to read records from database
     */
    private class ReadDbTask extends AsyncTask<Object, Integer, Integer> {

        /**
         * Read records from db log and add them to the records
         *
         * @param params Object[5]: String request-id, String task, String filter, String dateFrom, String dateTo
         */
        @Override
        protected Integer doInBackground(Object... params) {
            String filter = "";
            String dateFrom = "";
            String dateTo = "";

            //Estract params of task
            int requestId = Integer.parseInt((String) params[0]);
            int taskToDo = Integer.parseInt((String) params[1]);
            if (params.length > 4) {
                filter = (String) params[2];
                dateFrom = (String) params[3];
                dateTo = (String) params[4];
            }

            //Read start
            readDbStart = System.nanoTime();
            // Records are cleared before the switch, so a task id with no matching case leaves the
            // list empty.
            records.clear();

            switch (taskToDo) {
                case 1:
                    records.addAll(database.getAllLogs());
                    break;

                case 6:
                    // Case 6 ignores the passed dateFrom and dateTo and uses the fields loaded
                    // from the database or set by setFilters.
                    records.addAll(database.getFilteredLogs(filterDateFrom, filterDateTo, null, false));
                    break;

                case 2:
                    records.addAll(database.getFilteredLogs(dateFrom, dateTo, filter, AppPrefs.getInstance().isSwlMode()));
                    break;
            }

            return requestId;
        }

        /**
         * Job done
         */
        @Override
        protected void onPostExecute(Integer requestId) {
            super.onPostExecute(requestId);
            readDbEnd = System.nanoTime();
            progress = 0;
            if (listener != null)
                listener.onFinished(requestId, "");

            // Nanosecond differences are divided by 1000000 to give milliseconds; for example
            // 2500000000 ns is logged as 2500.
            Log.w(TAG, "onPostExecute: Time readDb  = " + (readDbEnd - readDbStart) / 1000000);
            // importStart is set only by an import, so this total is meaningful only after an
            // import has run; otherwise it counts from 0.
            Log.w(TAG, "onPostExecute: Time calosc  = " + (readDbEnd - importStart) / 1000000);
        }
    }

    /**
     * Background thread to import logs from adif file and save to database
     */
    private class ImportAdifTask extends AsyncTask<Object, Integer, Integer> {

        /**
         * Read Adif stream and write the entries to db log
         *
         * @param params Object[3]: String request-id, Context context, InputStream file
         */
        @Override
        protected Integer doInBackground(Object... params) {
            //Estract params of task
            int requestId = Integer.parseInt((String) params[0]);
            Context context = (Context) params[1];
            InputStream file = (InputStream) params[2];

            //Read Adif file as list of entries
            importStart = System.nanoTime();
            // -3 reports the ADIF parsing phase and -2 the database write phase; ReadDbTask uses
            // -1, and 0 means idle.
            publishProgress(-3);
            List<LogEntry> list = AdifCodec.getInstance().importAdif(context, file);

            //Write readed logs to database log table
            readAdifEnd = System.nanoTime();
            publishProgress(-2);
            writeDbStart = System.nanoTime();
            database.importLogs(list);
            writeDbEnd = System.nanoTime();

            return requestId;
        }

        /**
         * Job done
         */
        @Override
        protected void onPostExecute(Integer requestId) {
            super.onPostExecute(requestId);
            progress = 0;
            if (listener != null)
                listener.onFinished(requestId, "");

            Log.w(TAG, "onPostExecute: Time readAdif= " + (readAdifEnd - importStart) / 1000000);
            Log.w(TAG, "onPostExecute: Time writeDb = " + (writeDbEnd - writeDbStart) / 1000000);
            Log.w(TAG, "onPostExecute: Time import  = " + (writeDbEnd - importStart) / 1000000);
        }

        /**
         * Update progress dependent of progress value
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (listener != null && values.length > 0) {
                progress = values[0];
                // Progress is reported with the latest requestCounter, not the import's own id, so
                // a request made later takes over the reported id.
                listener.onProgress(requestCounter, progress);
            }
        }
    }

    /**
     * Listener to observe if background process is finished.
     */
    public interface ProgressListener {
        void onProgress(int requestId, Integer progress);

        void onFinished(int requestId, String record);
    }

    /**
     * Listener to observe if requested action is finished.
     */
    public interface ResultCallback {
        void onResult(int requestId, ArrayList<String> result);
    }

    /**
     * Gruping results
     */
    public static class ExportResult {
        public String path;
        public int count;

        ExportResult(int count, String path) {
            this.count = count;
            this.path = path;
        }
    }

    /**
     * Export SOTA records to csv file in external storage
     */
    public String exportSotaCsvToFile() {
        String folder = Environment.getExternalStorageDirectory().toString() + "/";
        String fileName = buildSotaFileName();
        File file = new File(folder + fileName);
        File dir = file.getParentFile(); //get the directory
        if (dir != null && !dir.exists()) dir.mkdirs(); //create if no exist

        try {
            FileWriter writer = new FileWriter(file);

            if (AppPrefs.getInstance().isRemoveSignSuffix()) {
                for (int i = records.size() - 1; i > -1; i--) {
                    LogEntry record = records.get(i);
                    // A record is exported only when myRef or ref equals "SOTA"; null
                    // values are skipped without error.
                    if ((record.myRef == null || !record.myRef.equals("SOTA"))
                            && (record.ref == null || !record.ref.equals("SOTA")))
                        continue;
                    String callsign = record.callsign, stationCallsign = record.stationCallsign;
                    String[] sign1 = record.callsign.split("/");
                    record.callsign = sign1[0];
                    String[] sign2 = record.stationCallsign.split("/");
                    record.stationCallsign = sign2[0];
                    writer.write(record.toSotaLine() + "\r\n");
                    record.callsign = callsign;
                    record.stationCallsign = stationCallsign;
                }
            } else {

                //Iterate over each LogEntry object in the records ArrayList
                for (int i = records.size() - 1; i > -1; i--) {
                    LogEntry record = records.get(i);
                    if ((record.myRef == null || !record.myRef.equals("SOTA"))
                            && (record.ref == null || !record.ref.equals("SOTA")))
                        continue;

                    writer.write(record.toSotaLine() + "\r\n");
                }
            }

            writer.close();
            return folder + fileName;
        } catch (Exception e) {
            Log.e(TAG, "exportToCsvSota: error to save csv");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Export SOTA records to given Uri as csv.
     */
    public String exportSotaCsvToUri(Uri uri, ContentResolver contentResolver) {
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
            FileWriter writer = new FileWriter(pfd.getFileDescriptor());

            if (AppPrefs.getInstance().isRemoveSignSuffix()) {
                for (int i = records.size() - 1; i > -1; i--) {
                    LogEntry record = records.get(i);
                    if ((record.myRef == null || !record.myRef.equals("SOTA"))
                            && (record.ref == null || !record.ref.equals("SOTA")))
                        continue;
                    String callsign = record.callsign, stationCallsign = record.stationCallsign;
                    String[] sign1 = record.callsign.split("/");
                    record.callsign = sign1[0];
                    String[] sign2 = record.stationCallsign.split("/");
                    record.stationCallsign = sign2[0];
                    writer.write(record.toSotaLine() + "\r\n");
                    record.callsign = callsign;
                    record.stationCallsign = stationCallsign;
                }
            } else {
                for (int i = records.size() - 1; i > -1; i--) {
                    LogEntry record = records.get(i);
                    if ((record.myRef == null || !record.myRef.equals("SOTA"))
                            && (record.ref == null || !record.ref.equals("SOTA")))
                        continue;
                    writer.write(record.toSotaLine() + "\r\n");
                }
            }

            writer.close();
            pfd.close();
            return uri.getPath();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "exportToCsvSota: error to save csv. File not found.");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "exportToCsvSota: error to save csv");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prepare SOTA filename, exmple LogSOTA_CALL_YYMMDDHHMMSS.csv
     */
    public String buildSotaFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String callsign = getStationCallsign();
        // The callsign is used even when empty, giving names like LogSOTA__240105143000.csv.
        String fileName = "LogSOTA_" + callsign + "_";
        String suffix = sdf.format(new Date());
        return fileName + suffix + ".csv";
    }

    public int countActiveFilters() {
        int filterCount = 0;
        // Each non-empty filter counts once, whatever its size, so the result is from 0 to 5.
        if (filterDateFrom.length() > 0) filterCount++;
        if (filterDateTo.length() > 0) filterCount++;
        if (filterBands.size() > 0) filterCount++;
        if (filterModes.size() > 0) filterCount++;
        if (filterEvents.size() > 0) filterCount++;
        return filterCount;
    }
}
