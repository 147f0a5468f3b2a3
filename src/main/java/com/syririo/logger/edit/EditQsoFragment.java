/*
 * Edits one log entry, always flagged as SWL, with fields for the heard station and "Left" fields
 * that hold the own station's callsign, name, city and locator. onCreateView loads the stored
 * entry for a positive entryId, or a new empty one, fills the fields and wires the date and time
 * pickers, the band spinner and the info and map buttons. onResume turns the activity's floating
 * button into a save button and refills the date and time fields. On save, buildLogItem copies
 * every field into an entry, saveEntry writes it through database.addOrUpdateLog, and the listener
 * is told that the log changed.
 */
package com.syririo.logger.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.syririo.logger.R;
import com.syririo.logger.activity.InfoActivity;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;

import java.util.Calendar;
import java.util.Date;

public class EditQsoFragment extends BaseEditFragment {

    /**
     * Heard-station fields, whose values go to callsign, name, qth and gridsquare in buildLogItem.
     */
    private EditText nameEdit;
    private EditText qthEdit;
    private EditText locEdit;
    private EditText freqEdit;
    private EditText modeEdit;
    private EditText otherEdit;
    private EditText callSignEdit;
    private EditText timeStartEdit;
    private EditText timeEndEdit;
    private EditText rstReceivedEdit;
    private EditText rstSentEdit;
    /**
     * The Left fields hold the own station's data and are stored as myName, myCity, myGridsquare
     * and stationCallsign.
     */
    private EditText nameLeftEdit;
    private EditText qthLeftEdit;
    private EditText locLeftEdit;
    private EditText callSignLeftEdit;
    private AppCompatCheckBox qslReceivedBox;
    private AppCompatCheckBox qslSentBox;
    private ImageButton timeEndButton;
    private AppCompatImageButton locMapButton;
    private AppCompatImageButton locMapLeftButton;
    private AppCompatImageButton signInfoButton;
    private AppCompatImageButton signInfoLeftButton;

    /**
     * Holds the entry loaded in onCreateView, or a new LogEntry when entryId is zero or less.
     * buildLogItem writes into this same object when its id is above -1.
     */
    private LogEntry logItem;

    /**
     * entryId is the id of the entry to edit; a value of zero or less opens an empty entry.
     */
    static EditQsoFragment newInstance(int entryId, String param2) {
        // The id is stored under "param1" and the second value under "param2" in the fragment's
        // arguments.
        EditQsoFragment fragment = new EditQsoFragment();
        Bundle args = new Bundle();
        args.putInt("param1", entryId);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Delete asks first. Nothing is removed until the user confirms with OK.
            AlertDialog.Builder builder = createDialog(R.string.dialog_delete, R.string.dialog_delete_title);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The database delete runs only for an id above -1. The listener is notified
                    // and the editor closes in either case.
                    if (logItem.id > -1) {
                        database.deleteLog(logItem.id);
                    }

                    if (listener != null) {
                        listener.onEntryChanged();
                    }

                    // The fragment may no longer be attached when OK is tapped, so the back stack
                    // is popped only when an activity is still there.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.getSupportFragmentManager().popBackStack();
                    }
                }
            });

            builder.create().show();

            // Returning true marks the delete item as handled here.
            return true;
        }

        if (item.getItemId() == R.id.action_callbook) {
            return true;
        }

        // Any other menu item is left for the activity or other fragments to handle.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity is cast to LogActivity so that its shared fab can be changed.
        final LogActivity activity = (LogActivity) getActivity();

        if (listener != null)
            listener.onDetailOpening();

        if (activity != null) {
            captureCurrentTime();

            // Before Lollipop, vector drawables have to be loaded through VectorDrawableCompat.
            // Later versions can use ContextCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activity.fab.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_check_white_24dp, activity.getTheme()));
            } else {
                activity.fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_white_24dp));
            }

            // The floating button now saves this entry, through the dialog in saveClickListener
            // when that is needed.
            activity.fab.setOnClickListener(saveClickListener);

            // spinnerTouched is reset on each resume before the band spinner is set up again.
            spinnerTouched = false;

            setupSpinner(requireContext());
        }

        // Runs even when no activity is attached, so the date and time fields are filled on every
        // resume.
        fillDateTime();
    }

    protected LogEntry buildLogItem() {
        LogEntry result = new LogEntry();

        // For an id above -1 the loaded entry itself is changed, not a copy. New values then
        // replace its fields in place.
        if (logItem.id > -1)
            result = logItem;

        // Every entry built here is flagged as SWL, including the temporary copy that is passed
        // to the info screen.
        result.swl = true;

        result.callsign = callSignEdit.getText().toString();
        result.name = nameEdit.getText().toString();
        result.qth = qthEdit.getText().toString();
        result.rstRecv = rstReceivedEdit.getText().toString();
        result.rstSent = rstSentEdit.getText().toString();

        // Start and end are both parsed against the single date field. Only the times differ.
        Date dateStart = DateFormatter.getInstance().parseDateTime(dateEdit.getText().toString(),
                timeStartEdit.getText().toString());

        Date dateEnd = DateFormatter.getInstance().parseDateTime(dateEdit.getText().toString(),
                timeEndEdit.getText().toString());

        // An end time earlier than the start is taken as past midnight. For example, date 2nd,
        // start 23:50 and end 00:10 parse to the 2nd at 00:10, which is before the start, so the
        // end moves to the 3rd at 00:10.
        if (dateEnd.before(dateStart))
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateEnd);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            dateEnd = cal.getTime();
        }

        // Both times are stored as strings in LogEntry.ISO_DATE_TIME format.
        result.timeOn = LogEntry.ISO_DATE_TIME.format(dateStart);
        result.timeOff = LogEntry.ISO_DATE_TIME.format(dateEnd);
        result.gridsquare = locEdit.getText().toString();
        result.comment = otherEdit.getText().toString();
        result.band = bandEdit.getText().toString();
        result.freq = freqEdit.getText().toString();
        // The mode is set through applyMode from the raw text. onCreateView shows it back through
        // getModeName.
        result.applyMode(modeEdit.getText().toString());

        result.qslRcvd = qslReceivedBox.isChecked();
        result.qslSent = qslSentBox.isChecked();

        // The own position always comes from the last values in AppPrefs, so it replaces any
        // position the loaded entry had.
        result.myLat = AppPrefs.lastLatitude;
        result.myLon = AppPrefs.lastLongitude;
        result.myAlt = AppPrefs.lastAltitude;

        result.stationCallsign = callSignLeftEdit.getText().toString();
        result.myName = nameLeftEdit.getText().toString();
        result.myCity = qthLeftEdit.getText().toString();
        result.myGridsquare = locLeftEdit.getText().toString();

        return result;
    }

    /**
     * Called once from onCreateView after the fields are filled, so loading the entry does not
     * count as a change. The date and time fields are left out because fillDateTime handles their
     * watchers.
     */
    protected void attachTextWatchers() {
        callSignEdit.addTextChangedListener(textWatcher);
        rstReceivedEdit.addTextChangedListener(textWatcher);
        rstSentEdit.addTextChangedListener(textWatcher);
        nameEdit.addTextChangedListener(textWatcher);
        qthEdit.addTextChangedListener(textWatcher);
        locEdit.addTextChangedListener(textWatcher);
        bandEdit.addTextChangedListener(textWatcher);
        freqEdit.addTextChangedListener(textWatcher);
        modeEdit.addTextChangedListener(textWatcher);
        otherEdit.addTextChangedListener(textWatcher);

        // Ticking a QSL box counts as a change in the same way that typing does.
        qslReceivedBox.setOnCheckedChangeListener(checkedListener);
        qslSentBox.setOnCheckedChangeListener(checkedListener);

        nameLeftEdit.addTextChangedListener(textWatcher);
        qthLeftEdit.addTextChangedListener(textWatcher);
        locLeftEdit.addTextChangedListener(textWatcher);
        callSignLeftEdit.addTextChangedListener(textWatcher);
    }

    protected void fillDateTime() {
        // The watchers come off first so that filling the fields in code does not set textChanged.
        dateEdit.removeTextChangedListener(textWatcher);
        timeStartEdit.removeTextChangedListener(textWatcher);
        timeEndEdit.removeTextChangedListener(textWatcher);

        dateEdit.setText(DateFormatter.getInstance().formatDateString(logItem.timeOn));
        timeStartEdit.setText(DateFormatter.getInstance().formatTimeString(logItem.timeOn));

        // The end time is written only when the entry has a non-empty timeOff. Otherwise the field
        // keeps its current text.
        if (logItem.timeOff != null
                && logItem.timeOff.length() > 0)
            timeEndEdit.setText(DateFormatter.getInstance().formatTimeString(logItem.timeOff));

        // The watchers are attached after the fields are filled, so loading the entry does not
        // count as a user change. onResume calls this method each time; the watchers removed
        // above are attached once again.
        dateEdit.addTextChangedListener(textWatcher);
        timeStartEdit.addTextChangedListener(textWatcher);
        timeEndEdit.addTextChangedListener(textWatcher);
    }

    protected void saveEntry() {
        // The entry is built from the fields at the moment of saving, so edits made after the
        // dialog opened are included.
        final LogEntry appendedItem = buildLogItem();

        // Only when the built entry's id is below 1 do its band, frequency and mode become the
        // stored defaults in AppPrefs.
        if (appendedItem.id < 1) {
            AppPrefs.getInstance().setBand(appendedItem.band);
            AppPrefs.getInstance().setFreq(appendedItem.freq);
            // The mode default is read straight from the field and trimmed. The entry itself gets
            // the untrimmed text through applyMode.
            AppPrefs.getInstance().setMode(modeEdit.getText().toString().trim());
        }

        // One call covers both inserting a new entry and updating an existing one.
        database.addOrUpdateLog(appendedItem);

        if (listener != null)
            listener.onEntryChanged();
    }

    /**
     * Installed on the activity's floating button in onResume.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An existing entry (entryId above zero) with unsaved edits asks the user before
            // overwriting it. Cancel leaves the editor without saving anything. New entries and
            // unchanged entries are saved at once.
            if (entryId > 0 && textChanged) {
                AlertDialog.Builder builder = createDialog(R.string.dialog_edit_exist,
                        R.string.dialog_edit_exist_title);

                // Save writes the entry, notifies the listener through saveEntry, and then closes
                // the editor.
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveEntry();
                        popBackStack();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        popBackStack();
                    }
                });

                builder.create().show();
            } else {
                saveEntry();
                popBackStack();
            }

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only while an activity is attached, using the activity's own menu
        // inflater.
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_swl, container, false);

        callSignLeftEdit =  view.findViewById(R.id.edCallSignLeft);
        callSignEdit = view.findViewById(R.id.edCallSign);
        dateEdit = view.findViewById(R.id.edDate);
        timeStartEdit = view.findViewById(R.id.edTimeStart);
        timeEndEdit = view.findViewById(R.id.edTimeEnd);
        rstReceivedEdit = view.findViewById(R.id.edRstR);
        rstSentEdit = view.findViewById(R.id.edRstS);
        nameLeftEdit = view.findViewById(R.id.edNameLeft);
        nameEdit = view.findViewById(R.id.edName);
        qthLeftEdit = view.findViewById(R.id.edQTHLeft);
        qthEdit = view.findViewById(R.id.edQTH);
        locLeftEdit = view.findViewById(R.id.edLocLeft);
        locEdit = view.findViewById(R.id.edLoc);
        bandEdit = view.findViewById(R.id.edBand);
        spinner = view.findViewById(R.id.spBand);
        freqEdit = view.findViewById(R.id.edFreq);
        modeEdit = view.findViewById(R.id.edMode);
        otherEdit = view.findViewById(R.id.edOther);
        qslReceivedBox = view.findViewById(R.id.cbQslR);
        qslSentBox = view.findViewById(R.id.cbQslS);
        dateButton = view.findViewById(R.id.btnDate);
        timeStartButton = view.findViewById(R.id.btnTimeStart);
        timeEndButton = view.findViewById(R.id.btnTimeEnd);
        locMapLeftButton = view.findViewById(R.id.btnLocMapLeft);
        locMapButton = view.findViewById(R.id.btnLocMap);
        signInfoLeftButton = view.findViewById(R.id.btnSignInfoLeft);
        signInfoButton = view.findViewById(R.id.btnSignInfo);

        // The current time is captured before the entry is loaded and the fields are filled.
        captureCurrentTime();

        // A entryId of zero or less means a new, empty entry. Any positive value loads the
        // stored entry with that id.
        logItem = new LogEntry();
        if (entryId > 0) {
            // The stored entry replaces the empty one only for a positive id.
            logItem = database.getLogById(entryId);
        }

        // Each field is filled from the entry before the watchers are attached.
        callSignEdit.setText(logItem.callsign);
        rstReceivedEdit.setText(logItem.rstRecv);
        rstSentEdit.setText(logItem.rstSent);
        nameEdit.setText(logItem.name);
        qthEdit.setText(logItem.qth);
        locEdit.setText(logItem.gridsquare);
        bandEdit.setText(logItem.band);
        freqEdit.setText(logItem.freq);
        modeEdit.setText(logItem.getModeName());
        otherEdit.setText(logItem.comment);
        qslReceivedBox.setChecked(logItem.qslRcvd);
        qslSentBox.setChecked(logItem.qslSent);
        callSignLeftEdit.setText(logItem.stationCallsign);
        locLeftEdit.setText(logItem.myGridsquare);
        qthLeftEdit.setText(logItem.myCity);
        nameLeftEdit.setText(logItem.myName);

        // The date and time fields can be filled from the buttons and also by tapping the fields
        // themselves, which open the same pickers.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        timeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(timeStartEdit);
            }
        });

        timeEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(timeEndEdit);
            }
        });

        // Attached after all setText calls above, so the initial values do not mark the entry as
        // changed.
        attachTextWatchers();

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        timeStartEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(timeStartEdit);
            }
        });

        timeEndEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(timeEndEdit);
            }
        });

        // Focusing the band field moves focus on and opens the band spinner instead
        bandEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus moves straight on to the mode field, so the band field is never edited by
                // typing.
                if (hasFocus) {
                    bandEdit.clearFocus();
                    modeEdit.requestFocus();

                    // The click is posted with a 100 ms delay so that the focus change is handled
                    // before the spinner's dropdown opens.
                    spinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spinner.performClick();
                        }
                    }, 100);
                }
            }
        });

        // All four info and map buttons share one listener, which tells them apart by view id.
        signInfoLeftButton.setOnClickListener(infoClickListener);
        signInfoButton.setOnClickListener(infoClickListener);

        locMapLeftButton.setOnClickListener(infoClickListener);
        locMapButton.setOnClickListener(infoClickListener);

        return view;
    }

    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The map buttons give mode 1 and the sign info buttons give mode 2. The Left variants
            // also set swlLeft, so btnLocMapLeft sends mode 1 with swlLeft true.
            boolean swlLeft = false;
            int mode = 1;
            if (v.getId() == R.id.btnLocMap) {
                mode = 1;
            } else if (v.getId() == R.id.btnLocMapLeft) {
                mode = 1;
                swlLeft = true;
            } else {
                mode = 2;
                if (v.getId() == R.id.btnSignInfoLeft) {
                    swlLeft = true;
                }
            }

            Intent intent = new Intent(getActivity(), InfoActivity.class);
            // The entry is built from the current field contents, so the info screen sees unsaved
            // edits. This also sets the SWL flag on the loaded entry, whether or not it is later
            // saved.
            intent.putExtra("logitem", buildLogItem());
            // The mode and swlLeft values travel as extras next to the built entry.
            intent.putExtra("mode", mode);
            intent.putExtra("swlleft", swlLeft);
            // InfoActivity is started for a result under request code 14.
            startActivityForResult(intent, 14);
        }
    };

}
