/*
 * Shows the stored log entries in a RecyclerView and drives everything the list screen can start:
 * opening an editor, searching, filtering, importing ADIF, exporting ADIF, CSV and Cabrillo, and
 * clearing the log. The list's data lives in the shared LogExporter repository, whose records the
 * adapter holds. Every long read, write or import reports back through repositoryProgressListener,
 * which toggles the progress overlay and refreshes the adapter. Search state is spread across
 * several flags that decide whether clearing or collapsing the search reloads at once, later, or
 * not at all. onCreateView must run before the menu and export handlers, because it sets
 * repository and the progress views they use.
 */
package com.syririo.logger.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.syririo.logger.LogAdapter;
import com.syririo.logger.R;
import com.syririo.logger.activity.FilterActivity;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.activity.MapActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.data.UiUtils;
import com.syririo.logger.view.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

/**
 * A fragment showing the list of log entries.
 * <p/>
 * Activities containing this fragment may implement the {@link ListCallbacks}
 * interface to be notified of list and search events.
 */
public class LogListFragment extends BaseFragment {

    /**
     * Host activities that implement this get list and search events through listener, stored in
     * onAttach. The separate itemCallbacks instance is what the adapter calls, and only its
     * onItemSelected does any work.
     */
    public interface ListCallbacks {
        void onItemSelected(LogEntry item);

        void onEditorOpening();

        void onSearchExpanded();

        void onSearchPaused();

        void onSearchCollapsed(boolean skipReload);

        void onDataReloaded();

        void onViewReady();
    }

    /**
     * Static, so it outlives a single fragment instance. It is set when an editor opens during an
     * active search, and again on state restore. onCreateOptionsMenu writes it back into the
     * SearchView when the activity reports searchActive.
     */
    private static String previousFilter;
    /**
     * The current query that applyFilter passes to startFilteredRead. It is saved under
     * "filter_text" and set to empty whenever the search collapses.
     */
    private String filterText;
    private boolean searchExpanded;
    /**
     * Set by showItemEditor so that collapsing the search to open an editor does not reload the
     * list. It is passed to onSearchCollapsed and then reset, so it covers exactly one collapse.
     */
    private boolean skipNextReload;
    /**
     * Set before the search is collapsed for an editor. onQueryTextChange clears it after handling
     * one change, so only the next query change is deferred because of it.
     */
    private boolean queryChanging;
    /**
     * Marks that an emptied query put off its reload until the search view collapses.
     */
    private boolean pendingQueryReload;
    /**
     * Read from the "column-count" argument. 1 or less gives a vertical list; more gives a grid
     * with that many columns.
     */
    private int columnCount = 1;

    private ListCallbacks listener;
    private LogExporter repository;
    private MenuItem searchMenuItem;
    private LogAdapter adapter;
    private View progressLayout;
    private TextView progressText;
    /**
     * The request id returned by startAdifImport, or -1 before any import. onFinished compares
     * incoming ids against it to tell an import's completion apart from a plain read.
     */
    private static int pendingReloadCode = -1;

    /***
     * Receives progress and completion events from the repository and
     * updates the list and the progress views.
     */
    private LogExporter.ProgressListener repositoryProgressListener = new LogExporter.ProgressListener() {
        @Override
        public void onFinished(int requestId, String msg) {
            // An ADIF import that finishes has written new rows, so the list is re-read rather
            // than copied from repository.records. Any other request swaps the adapter's items
            // directly.
            if (requestId == pendingReloadCode) {
                // reloadItems starts a fresh database read, whose own completion arrives back here
                // through onFinished.
                reloadItems();
            } else {
                // The adapter gets the repository's current record list. notifyDataSetChanged
                // redraws every row, because the change is not tracked per item.
                adapter.setItems(repository.records);
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onDataReloaded();
                }
            }
            // The overlay is hidden on completion whichever branch ran.
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onProgress(int requestId, Integer progress) {
            // -1 database read, -2 database write, -3 ADIF import, 0 done
            switch (progress) {
                case -1: {
                    // progressLayout stays null until onCreateView has inflated the layout.
                    if (progressLayout == null)
                        return;
                    progressLayout.setVisibility(View.VISIBLE);
                    // post queues the text change on the view's message queue instead of setting
                    // it in the middle of the current call.
                    progressText.post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(getString(R.string.msg_read_from_db));
                        }
                    });
                    break;
                }
                case -2: {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressText.setText(getString(R.string.msg_write_to_db));
                    break;
                }
                case -3: {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressText.post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(getString(R.string.msg_read_from_adif));
                        }
                    });
                    break;
                }
                // Null-checked like the read case, for the same reason.
                case 0: {
                    if (progressLayout != null)
                        progressLayout.setVisibility(View.GONE);
                    break;
                }
                // Any other value, such as a positive count, blanks the text and leaves the
                // overlay's visibility as it was.
                default: {
                    progressText.setText("");
                    break;
                }
            }

        }
    };
    /**
     * The floating button passes -1, which is showItemEditor's new-entry path.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showItemEditor(-1);
        }
    };
    /**
     * Passed to LogAdapter, so tapping a row opens the editor for that entry's id. The remaining
     * callbacks are empty here.
     */
    private ListCallbacks itemCallbacks = new ListCallbacks() {
        @Override
        public void onItemSelected(LogEntry item) {
            showItemEditor(item.id);
        }

        @Override
        public void onEditorOpening() {

        }

        @Override
        public void onSearchExpanded() {

        }

        @Override
        public void onSearchPaused() {

        }

        @Override
        public void onSearchCollapsed(boolean skipReload) {

        }

        @Override
        public void onDataReloaded() {

        }

        @Override
        public void onViewReady() {

        }
    };

    /**
     * Mandatory constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogListFragment() {
    }

    /**
     * Opens the system create-document picker with a suggested name. Code 15 gets the ADIF MIME
     * type and every other code gets CSV. The same code comes back in onActivityResult, which
     * picks saveAdifFile, saveCsvFile or saveSotaCsvFile.
     */
    private void startCreateDocument(String fileName, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(requestCode == 15 ? "text/adif" : "text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Exports to a temporary file and shares it through FileProvider under the authority from
     * resources. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI. A
     * chooser with no title lists the targets. A null file only shows an error toast.
     */
    private void sendExportedAdif() {
        File file = repository.exportTempAdif(appContext);
        if (file != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_send_exported_log_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_send_exported_adif_text));
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(appContext,
                    getString(R.string.file_provider_authority), file));
            intent.setType("text/adif");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, null));
        } else {
            ToastHelper.makeToast(appContext, getString(R.string.err_create_adif), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With a picked Uri and an attached activity, it writes through the content resolver.
     * Otherwise it writes to a file the repository chooses, which is the path taken after the
     * older storage-permission route. On success the toast reads count, message, path, for example
     * "42 <msg_save_on> <path>". A null result shows the ADIF error.
     */
    private void saveAdifFile(Uri uri) {
        Toast toast;
        LogExporter.ExportResult result;
        if (uri != null && getActivity() != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            result = repository.exportAdifToUri(uri, resolver);
        } else {
            result = repository.exportAdifToFile();
        }
        if (result != null) {
            toast = Toast.makeText(getContext(), result.count
                    + " " + getString(R.string.msg_save_on) + " " + result.path, Toast.LENGTH_SHORT);
        } else {
            toast = ToastHelper.makeToast(getContext(), getString(R.string.err_create_adif), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * The count in the toast is repository.records.size(), meaning the currently loaded list, and
     * is not reported back by the export itself.
     */
    private void saveCsvFile(Uri uri) {
        Toast toast;
        String path;
        if (uri != null && getActivity() != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            path = repository.exportCsvToUri(uri, resolver);
        } else {
            path = repository.exportCsvToFile();
        }
        if (path != null) {
            toast = Toast.makeText(getContext(), repository.records.size()
                    + " " + getString(R.string.msg_save_on) + " " + path, Toast.LENGTH_SHORT);
        } else {
            toast = ToastHelper.makeToast(getContext(), getString(R.string.err_create_csv), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Same flow as saveCsvFile, but with the repository's SOTA CSV export.
     */
    private void saveSotaCsvFile(Uri uri) {
        Toast toast;
        String path;
        if (uri != null && getActivity() != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            path = repository.exportSotaCsvToUri(uri, resolver);
        } else {
            path = repository.exportSotaCsvToFile();
        }
        if (path != null) {
            toast = Toast.makeText(getContext(), repository.records.size()
                    + " " + getString(R.string.msg_save_on) + " " + path, Toast.LENGTH_SHORT);
        } else {
            toast = ToastHelper.makeToast(getContext(), getString(R.string.err_create_csv), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Starts an asynchronous read only while the fragment is added to a host. The results come
     * back through repositoryProgressListener. The cast means the host must be a LogActivity.
     */
    private void reloadItems() {
        LogActivity activity = (LogActivity) getActivity();
        if (isAdded() && activity != null) {
            repository.startDatabaseRead();
        }
    }

    /**
     * Ignored while the progress overlay is visible. An id above -1 edits that entry, and -1
     * creates one. Contest mode wins over SWL mode, and the plain editor is the fallback.
     */
    private void showItemEditor(int id) {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE)
            return;

        LogActivity activity = (LogActivity) getActivity();
        AppPrefs prefs = AppPrefs.getInstance();

        // These must be set before collapseActionView. Collapsing clears the query, which reaches
        // onQueryTextChange and onMenuItemActionCollapse, and these flags make both skip the
        // reload while the editor opens.
        queryChanging = true;
        skipNextReload = true;

        if (activity != null && activity.searchActive) {
            // Kept so the query can be put back into the SearchView when this list's menu is built
            // again.
            previousFilter = filterText;
        }
        // searchMenuItem is assigned in onCreateOptionsMenu, so the menu must already have been
        // created.
        searchMenuItem.collapseActionView();

        if (listener != null) {
            listener.onEditorOpening();
        }

        if (activity != null) {
            if (id > -1) {
                BaseEditFragment fragment;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                if (prefs.isContestMode()) {
                    fragment = ContestEditFragment.newInstance(id, "");
                } else if (prefs.isSwlMode()) {
                    fragment = EditQsoFragment.newInstance(id, "");
                } else {
                    fragment = EditFragment.newInstance(id, "");
                }
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                // 0 = not asked yet, 1 = declined, 2 = accepted
                int update_location = prefs.getUpdateLocationInt();
                // The dialog does not block, so the editor below opens straight away behind it.
                // Yes stores 2 and starts location updates, and no stores 1. A stored 2 starts
                // updates without asking, and 1 does nothing.
                if (update_location == 0) {
                    AlertDialog.Builder builder = createDialog(R.string.dialog_location, R.string.dialog_location_title);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.getInstance().setUpdateLocation(2);
                            if (getActivity() != null) {
                                ((LogActivity) getActivity()).startLocationUpdates();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.getInstance().setUpdateLocation(1);
                        }
                    });
                    builder.create().show();
                } else if (update_location == 2 && getActivity() != null) {
                    ((LogActivity) getActivity()).startLocationUpdates();
                }
                BaseEditFragment fragment;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                if (prefs.isContestMode()) {
                    fragment = new ContestEditFragment();
                } else if (prefs.isSwlMode()) {
                    fragment = new EditQsoFragment();
                } else {
                    fragment = new EditFragment();

                }
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            // Runs the queued replace immediately instead of on a later pass of the main thread.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Returns false while the overlay is visible, so no menu action starts during a long
     * operation. On KitKat and later, each file export goes through the document picker. Older
     * versions check storage permission with code 12 or 13, and either save at once or continue in
     * onRequestPermissionsResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Disable menu items while a long operation is in progress
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE)
            return false;

        if (id == R.id.action_export_adi_file) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startCreateDocument(repository.buildFileName(".adi"), 15);
            } else {
                if (UiUtils.checkStoragePermission(getActivity(), this, 12)) {
                    saveAdifFile(null);
                }
            }
            return true;
        } else if (id == R.id.action_export_adi_send) {
            sendExportedAdif();
            return true;
        } else if (id == R.id.action_import_adif) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 19);
            } else {
                startActivityForResult(
                        Intent.createChooser(
                                new Intent()
                                        .setType("*/*")
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setAction(Intent.ACTION_GET_CONTENT),
                                getString(R.string.title_get_file)),
                        123);
            }
            return true;
        } else if (id == R.id.action_export_csv_all) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startCreateDocument(repository.buildFileName(".csv"), 16);
            } else {
                if (UiUtils.checkStoragePermission(getActivity(), this, 13)) {
                    saveCsvFile(null);
                }
            }
            return true;
        } else if (id == R.id.action_export_csv_sota) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startCreateDocument(repository.buildSotaFileName(), 17);
            } else {
                if (UiUtils.checkStoragePermission(getActivity(), this, 13)) {
                    saveSotaCsvFile(null);
                }
            }
            return true;
        } else if (id == R.id.action_export_cabrillo) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, CabrilloExportFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
            }
            return true;
        } else if (id == R.id.action_delete_all) {
            // Only an OK button is set. Dismissing the dialog leaves the log untouched, while OK
            // clears the database and then re-reads the empty list.
            AlertDialog.Builder builder = createDialog(R.string.dialog_delete_all, R.string.dialog_delete_all_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    repository.clearDatabase();
                    reloadItems();
                }
            });
            builder.create().show();
            return true;
        } else if (id == R.id.action_map) {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_filter) {
            Intent intent = new Intent(getActivity(), FilterActivity.class);
            startActivityForResult(intent, 14);
            return true;
        } else if (id == R.id.action_eqsl_import_all) {
            return true;
        } else if (id == R.id.action_contest_mode) {
                AppPrefs prefs = AppPrefs.getInstance();
                boolean contest_mode = prefs.isContestMode();
                item.setChecked(!contest_mode);
                prefs.setContestMode(!contest_mode);
                return true;
        } else if (id == R.id.action_debug_generate_many_log) {
            // Adds 65000 entries on the calling thread, with callsigns X0 to X64999. Every 100
            // entries the date moves back one day: i = 250 gives diff 2, so a timeOn two days
            // before now. A single reload follows the whole loop.
            for (int i = 0; i < 65000; i++) {
                LogEntry entry = new LogEntry();
                entry.callsign = "X" + i;
                entry.name = "Test " + i;
                int diff = i / 100;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -diff);
                entry.timeOn = LogEntry.ISO_DATE_TIME.format(calendar.getTime());
                LogDatabase.getInstance(getActivity()).addOrUpdateLog(entry);
            }
            reloadItems();
            return true;
        }
        return false;
    }

    /**
     * The host is told the search is pausing before the superclass pause runs.
     */
    @Override
    public void onPause() {
        if (listener != null) listener.onSearchPaused();
        super.onPause();
    }

    /**
     * Instead of reading grantResults, it re-checks WRITE_EXTERNAL_STORAGE. Code 12 resumes the
     * ADIF save and code 13 the CSV save. A denial shows the write-permission error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = getActivity();
        if (activity != null) {
            Toast toast;
            switch (requestCode) {
                case 12: {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        saveAdifFile(null);
                    } else {
                        toast = Toast.makeText(activity, getString(R.string.err_perm_write), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                break;
                case 13: {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        saveCsvFile(null);
                    } else {
                        toast = Toast.makeText(activity, getString(R.string.err_perm_write), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * The floating button belongs to the activity, so its icon and click target are bound again on
     * every resume. Before Lollipop the vector icon is loaded through VectorDrawableCompat. A
     * pending refresh reapplies the current filter and clears the flag, the keyboard is hidden,
     * and then the repository's progress is refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogActivity activity = (LogActivity) getActivity();
        if (activity != null) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activity.fab.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_add_white_24dp, activity.getTheme()));
            } else {
                activity.fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_add_white_24dp));
            }

            activity.fab.setOnClickListener(fabClickListener);

            if (activity.pendingRefresh) {
                applyFilter();
                activity.pendingRefresh = false;
            }

            // Failures while hiding the keyboard are printed and ignored, so resume continues.
            try {
                final InputMethodManager inm =
                        (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getView();
                if (inm != null && view != null) {
                    inm.hideSoftInputFromWindow(view.getWindowToken(),
                            0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            repository.refreshProgress();
        }
        if (itemCallbacks != null) {
            itemCallbacks.onViewReady();
        }
    }

    /**
     * Saves only the search text, which onActivityCreated puts back into both filterText and
     * previousFilter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("filter_text", filterText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            filterText = savedInstanceState.getString("filter_text");
            previousFilter = filterText;
        }
    }

    /**
     * Combines the search text with the activity's date bounds into one filtered read. It does
     * nothing when detached. The filtered list arrives through onFinished.
     */
    public void applyFilter() {
        LogActivity activity = (LogActivity) getActivity();
        if (activity != null)
            repository.startFilteredRead(filterText,
                    activity.getDateFromFilter(), activity.getDateToFilter());
    }

    /**
     * For an import, it opens the picked document, shows the overlay and starts the import,
     * keeping the request id in pendingReloadCode so that completion re-reads the database. A null
     * Uri shows a read error. FileNotFoundException is only printed. Codes 15, 16 and 17 save to
     * the picked Uri, and 14 follows the filter screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 123 || requestCode == 19) && resultCode == Activity.RESULT_OK) {
            Uri file = data.getData();
            LogActivity activity = (LogActivity) getActivity();
            if (activity != null) {
                ContentResolver contentResolver = activity.getContentResolver();
                InputStream adifInputStream;
                try {
                    if (file != null) {
                        adifInputStream = contentResolver.openInputStream(file);
                        progressLayout.setVisibility(View.VISIBLE);
                        pendingReloadCode = repository.startAdifImport(adifInputStream);
                    } else
                        Toast.makeText(appContext, R.string.err_file_read, Toast.LENGTH_SHORT)
                                .show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                saveAdifFile(data.getData());
            }
        } else if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                saveCsvFile(data.getData());
            }
        } else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                saveSotaCsvFile(data.getData());
            }
        } else if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            repository.startDatabaseRead();
        }
    }

    /**
     * The host becomes listener only if it implements ListCallbacks. appContext is the attaching
     * context and is used by the share and toast helpers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListCallbacks) {
            listener = (ListCallbacks)context;
        }
        appContext = context;
    }

    /**
     * setHasOptionsMenu makes the host route menu creation and selection to this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        setHasOptionsMenu(true);
    }

    /**
     * Builds the list menu and wires the search item, the filter badge and the contest toggle. The
     * search listeners share the flag fields with showItemEditor, and that sharing decides when a
     * cleared query reloads.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogActivity activity = (LogActivity) getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.menu_list, menu);
        }
        MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                if (listener != null)
                    listener.onSearchExpanded();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Reloads only if a cleared query was deferred and the collapse is not part of
                // opening an editor. For example, clearing the text while expanded sets
                // pendingQueryReload, and a later collapse from Back then reloads once.
                if (pendingQueryReload && !skipNextReload && !queryChanging) {
                    pendingQueryReload = false;
                    reloadItems();
                }

                searchExpanded = false;
                // Cleared before the listener unticks the date bounds, whose reload would
                // otherwise keep the old query while the cleared query's reload is dropped.
                filterText = "";
                if (listener != null) {
                    listener.onSearchCollapsed(skipNextReload);
                }
                // Reset after the host has seen it, so only this collapse is exempt.
                skipNextReload = false;
                return true;
            }
        };
        //Contest mode
        MenuItem contestMode = menu.findItem(R.id.action_contest_mode);
        if (contestMode != null)
            contestMode.setChecked(AppPrefs.getInstance().isContestMode());
        //Filter item
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        // An item with its own action view does not send clicks to onOptionsItemSelected, so the
        // view forwards them. The badge shows repository.countActiveFilters(), formatted with the
        // default locale's digits.
        if (filterItem != null) {
            View actionView = filterItem.getActionView();
            // The badge that shows how many filters are active.
            TextView filterCountText = actionView.findViewById(R.id.tvActionItemCount);
            if (filterCountText != null) {
                filterCountText.setText(String.format(Locale.getDefault(), "%d", repository.countActiveFilters()));
            }
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(filterItem);
                }
            });
        }

        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setOnActionExpandListener(onActionExpandListener);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Only submitting sets a new query and filters. Returning false keeps SearchView's
            // default submit handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterText = query;
                applyFilter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                pendingQueryReload = false;
                if (newText.length() == 0) {
                    filterText = "";
                    if (searchExpanded || queryChanging) {
                        pendingQueryReload = true;
                    } else {
                        applyFilter();
                    }
                }
                queryChanging = false;
                return false;
            }
        });
        // Returning true tells SearchView the close was handled, so its default clearing and
        // iconifying are skipped.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                return true;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        // Restores a search that the activity still marks active. Setting previousFilter with
        // submit true sends a non-empty query through onQueryTextSubmit, which filters again.
        if (activity != null && activity.searchActive) {
            searchMenuItem.expandActionView();
            searchView.setQuery(previousFilter, true);
        }
    }

    /**
     * The repository is a shared instance, and this fragment becomes its progress listener
     * whenever a view is created. The adapter and RecyclerView are set up only while attached to
     * an activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogActivity activity = (LogActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // The shared repository is taken for each view, and the adapter shares its record list.
        // onFinished still resets the adapter's items explicitly.
        repository = LogExporter.getInstance(getActivity());
        repository.setListener(repositoryProgressListener);
        progressLayout = view.findViewById(R.id.itemsProgressLayout);
        progressText = view.findViewById(R.id.tvItemsProgress);

        // Set the adapter
        if (activity != null) {
            adapter = new LogAdapter(repository.records, itemCallbacks);
            Context context = view.getContext();
            RecyclerView recyclerView = view.findViewById(R.id.list);
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    /**
     * Clearing listener stops host notifications after detach, because every use checks for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
