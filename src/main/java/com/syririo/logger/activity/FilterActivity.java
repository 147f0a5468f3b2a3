/*
 * Lets the user edit the log filters kept by the LogExporter singleton: a date range, bands, modes
 * and activation references. onCreate copies the current filters into local lists and fields,
 * builds the widgets from them, and keeps mode choice off until startLoadingModes reports through
 * resultCallback. Band, mode and reference fields share one multi-choice dialog that writes into
 * those lists, where an empty list means all. Apply turns the dates into ISO strings, maps
 * reference keys to labels, passes all of it to setFilters and finishes with RESULT_OK; no other
 * path writes to the repository.
 */
package com.syririo.logger.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syririo.logger.R;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.data.MaidenheadGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FilterActivity extends AppCompatActivity {
    public FloatingActionButton applyButton;
    /**
     * Filled from R.array.activations in onCreate and paired with activationLabels index by index.
     */
    private ArrayList<String> activationKeys = new ArrayList<>();
    private ArrayList<String> activationLabels = new ArrayList<>();
    //stores user selection
    private ArrayList<String> bands = new ArrayList<>();
    /**
     * Holds activation keys, not labels; toLabels converts them when the filter is applied.
     */
    private ArrayList<String> refs = new ArrayList<>();
    /**
     * An empty list means no mode filter; bands and refs follow the same rule.
     */
    private ArrayList<String> modes = new ArrayList<>();
    private LogExporter logRepository;
    private AppCompatEditText dateFromEdit;
    private AppCompatEditText dateToEdit;
    private AppCompatCheckBox dateFromCheck;
    private AppCompatCheckBox dateToCheck;
    private AppCompatImageButton dateFromButton;
    private AppCompatImageButton dateToButton;
    private AppCompatEditText bandEdit;
    private AppCompatImageButton bandButton;
    private AppCompatEditText modeEdit;
    private AppCompatImageButton modeButton;
    private AppCompatEditText refEdit;
    private AppCompatImageButton refButton;
    private AppCompatButton clearButton;
    private Context activityContext;
    /**
     * Copied from the repository in onCreate and used only to preset the date widgets; the query
     * strings are read back from the widgets.
     */
    private String dateFrom = "";
    private String dateTo = "";
    private View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //apply filter and finish activity

            logRepository.setFilters(getDateFromQuery(), getDateToQuery(), bands, modes,toLabels(refs));
            Intent intent = new Intent();
            intent.putExtra("foruselater", "");
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    private View.OnClickListener bandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Band items are the wavelength labels from AppPrefs, so a saved band shows as checked
            // only if it equals one of those strings.
            showMultiChoiceDialog(AppPrefs.getInstance(activityContext).wavelengthLabels.toArray(new String[0]), bands, R.string.title_dialog_filter_band, bandEdit);
        }
    };
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Items come from loggedModes, which the loading started in onCreate fills; the mode
            // controls stay disabled until it ends.
            showMultiChoiceDialog(logRepository.loggedModes.toArray(new String[0]), modes, R.string.title_dialog_filter_modes, modeEdit);
        }
    };
    private View.OnClickListener refClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Offers the activation keys themselves, so refs keeps holding keys.
            showMultiChoiceDialog(getResources().getStringArray(R.array.activations), refs, R.string.title_dialog_filter_ref, refEdit);
        }
    };
    private LogExporter.ResultCallback resultCallback = new LogExporter.ResultCallback() {
        @Override
        public void onResult(int requestId, ArrayList<String> result) {
            // Called when startLoadingModes finishes; enables mode choice only then, since its
            // items come from the loaded data.
            modeEdit.setEnabled(true);
            modeButton.setEnabled(true);
        }
    };
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resets only this screen; the repository keeps its filters until apply. Unchecking
            // the date boxes also disables their fields through the check listeners.
            dateFrom = "";
            dateTo = "";
            bands.clear();
            modes.clear();
            refs.clear();
            modeEdit.setText(R.string.dialog_filter_all);
            bandEdit.setText(R.string.dialog_filter_all);
            refEdit.setText(R.string.dialog_filter_all);
            dateFromCheck.setChecked(false);
            dateToCheck.setChecked(false);
        }
    };

    private void setFilterEnabled(EditText edit, ImageButton button, boolean enable) {
        setFieldEnabled(edit, button, enable);
    }

    private void setFieldEnabled(EditText edit, ImageButton button, boolean enable) {
        edit.setEnabled(enable);
        button.setEnabled(enable);
    }

    /**
     * Maps each stored label to the key at the same index. A label that is not found falls back to
     * index 0, so it becomes the first key, the same as the empty label written into slot 0.
     */
    private Collection<? extends String> toRefKeys(ArrayList<String> eventFilterList) {
        ArrayList<String> keys = new ArrayList<>();
        for (String label : eventFilterList) {
            int index = activationLabels.indexOf(label);
            if (index < 0) {
                index = 0;
            }
            keys.add(activationKeys.get(index));
        }
        return keys;
    }

    /**
     * Reverse of toRefKeys. Each key must be in activationKeys, because a key that is not found
     * gives index -1.
     */
    private ArrayList<String> toLabels(ArrayList<String> refs) {
        ArrayList<String> labels = new ArrayList<>();
        for (String key : refs) {
            int index = activationKeys.indexOf(key);
            labels.add(activationLabels.get(index));
        }
        return labels;
    }

    /**
     * Must run after the lists are filled in onCreate, so showSelection shows the restored
     * choices.
     */
    private void initListFilters() {
        bandEdit = findViewById(R.id.edFilterBand);
        bandButton = findViewById(R.id.btnFilterBand);
        modeEdit = findViewById(R.id.edFilterMode);
        modeButton = findViewById(R.id.btnFilterMode);
        refEdit = findViewById(R.id.edFilterRef);
        refButton = findViewById(R.id.btnFilterRef);
        bandEdit.setOnClickListener(bandClickListener);
        bandButton.setOnClickListener(bandClickListener);
        showSelection(bandEdit, bands);
        modeEdit.setOnClickListener(modeClickListener);
        modeButton.setOnClickListener(modeClickListener);
        showSelection(modeEdit, modes);
        refEdit.setOnClickListener(refClickListener);
        refButton.setOnClickListener(refClickListener);
        showSelection(refEdit, refs);

    }

    /**
     * Presets the dialog from the field's current text, so the field must hold a date that
     * DateFormatter can parse; the chosen date is written back as day.month.year.
     */
    private void showDatePicker(View view) {
        Calendar c = Calendar.getInstance();

        // The zone follows the UTC display setting, so the year, month and day read below are in
        // the zone the app displays.
        c.setTimeZone(AppPrefs.getInstance().isDisplayUtc() ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        Date date = DateFormatter.getInstance().parseDate(((EditText) view).getText().toString());
        c.setTime(date);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth,
                                  int selectedDay) {
                ((EditText) view).setText(String.format(Locale.getDefault(), "%s.%s.%d", MaidenheadGrid.twoDigits(selectedDay), MaidenheadGrid.twoDigits(selectedMonth + 1), selectedYear));

            }
        }, year, month, day).show();
    }

    /**
     * Shows the "all" text for an empty list, otherwise the list's toString without brackets, e.g.
     * [20m, 40m] becomes "20m, 40m".
     */
    private void showSelection(AppCompatEditText edit, ArrayList<String> selection) {
        if (selection.size() == 0) {
            edit.setText(R.string.dialog_filter_all);
        } else {
            edit.setText(
                    selection.toString().
                            replace("[", "")
                            .replace("]", ""));
        }

    }

    private void initDateFilters() {
        dateFromButton = findViewById(R.id.btnFilterDateFrom);
        dateToButton = findViewById(R.id.btnFilterDateTo);
        dateFromEdit = findViewById(R.id.edFilterDateFrom);
        dateToEdit = findViewById(R.id.edFilterDateTo);
        dateFromCheck = findViewById(R.id.cbFilterDateFrom);
        dateToCheck = findViewById(R.id.cbFilterDateTo);
        // Uses the boxes' current state; the setChecked calls below change it through the
        // listeners if needed.
        setFieldEnabled(dateFromEdit, dateFromButton, dateFromCheck.isChecked());
        setFieldEnabled(dateToEdit, dateToButton, dateToCheck.isChecked());
        dateFromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(dateFromEdit);
            }
        });
        dateToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(dateToEdit);
            }
        });
        dateFromEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(dateFromEdit);
            }
        });
        dateToEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(dateToEdit);
            }
        });
        // Attached before the boxes are set from the saved dates, so each setChecked that changes
        // a box also enables or disables its field and button.
        dateFromCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                setFilterEnabled(dateFromEdit, dateFromButton, b);

            }
        });
        dateToCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                setFilterEnabled(dateToEdit, dateToButton, b);

            }
        });
        //init date filter page with current values from repository
        String text;
        // With no saved end date the box stays unchecked and the field shows today, so checking it
        // starts from a date that parses.
        if ((dateTo == null) || (dateTo.isEmpty())) {
            dateToCheck.setChecked(false);
            text = DateFormatter.getInstance().formatDate(new Date());
        } else {
            dateToCheck.setChecked(true);
            text = DateFormatter.getInstance().formatDateString(dateTo);
        }
        dateToEdit.setText(text);

        // With no saved start date the box stays unchecked and the field is preset to one month
        // back.
        if ((dateFrom == null) || (dateFrom.isEmpty())) {
            dateFromCheck.setChecked(false);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            text = DateFormatter.getInstance().formatDate(calendar.getTime());
        } else {
            dateFromCheck.setChecked(true);
            text = DateFormatter.getInstance().formatDateString(dateFrom);
        }
        dateFromEdit.setText(text);
    }

    /**
     * Changes the caller's list (bands, modes or refs) in place when OK is pressed, and shows the
     * result in edit.
     */
    private void showMultiChoiceDialog(final String[] items, final ArrayList<String> selection, int title, final AppCompatEditText edit) {

        boolean[] checked = new boolean[items.length];
        // The boxes change a copy, which OK stores in the selection; a dismissed dialog keeps it.
        final ArrayList<String> chosen = new ArrayList<>(selection);
        // An empty selection means "all", so every item starts checked and the copy is filled
        // to match.
        if (selection.size() == 0) {
            for (int i = 0; i < items.length; i++) {

                chosen.add(items[i]);
                checked[i] = true;
            }
        } else {
            for (int i = 0; i < items.length; i++) {
                checked[i] = selection.contains(items[i]);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                String selected = items[which];
                if (isChecked) {
                    // Items are appended in click order, so the shown order can differ from the
                    // dialog's order.
                    chosen.add(selected);
                } else {
                    chosen.remove(selected);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selection.clear();
                selection.addAll(chosen);
                // Picking every item is stored as an empty list, the same as no filter: with 3 of
                // 3 modes checked, modes ends up empty and the field shows the "all" text.
                if (selection.size() >= items.length) {
                    selection.clear();
                    edit.setText(R.string.dialog_filter_all);
                } else {
                    edit.setText(selection.toString().replace("[", "").replace("]", ""));
                }
            }

        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setTitle(R.string.title_activity_filter);
        activityContext = this;
        logRepository = LogExporter.getInstance(getApplicationContext());
        logRepository.setResultCallback(resultCallback);
        applyButton = findViewById(R.id.fabFilter);
        clearButton = findViewById(R.id.btnFilterClear);
        applyButton.setOnClickListener(applyListener);
        clearButton.setOnClickListener(clearListener);
        // Both lists start as copies of the same array; only the first two labels are then
        // replaced, so every other entry is the same in both.
        activationKeys = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.activations)));
        activationLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.activations)));
        activationLabels.set(0, "");
        activationLabels.set(1, "CONTEST");
        dateFrom = logRepository.filterDateFrom;
        dateTo = logRepository.filterDateTo;
        bands.addAll(logRepository.filterBands);
        modes.addAll(logRepository.filterModes);
        // The repository stores labels; they are turned into keys here to match the dialog items.
        refs.addAll(toRefKeys(logRepository.filterEvents));
        // Must follow the copies above, because both init methods read dateFrom, dateTo and the
        // lists.
        initDateFilters();
        initListFilters();
        // Turned back on by resultCallback once the modes have loaded.
        modeEdit.setEnabled(false);
        modeButton.setEnabled(false);
        logRepository.startLoadingModes();
    }


    @Override
    protected void onDestroy() {
        // Clears the callback so the long-lived repository does not call into a destroyed
        // activity.
        logRepository.setResultCallback(null);
        super.onDestroy();
    }

    /**
     * Returns an empty string when the box is unchecked; otherwise the field's date at 00:00:01 in
     * ISO_DATE_TIME form.
     */
    public String getDateFromQuery() {
        String result = "";
        if (dateFromCheck.isChecked()) {
            Editable c = dateFromEdit.getText();
            if (null != c) {
                Date d = DateFormatter.getInstance().parseDateTime(c.toString(), "00:00:01");
                result = LogEntry.ISO_DATE_TIME.format(d);
            }
        }
        return result;
    }

    /**
     * Uses 23:59:59 so the whole end day falls within the range.
     */
    public String getDateToQuery() {
        String result = "";
        if (dateToCheck.isChecked()) {
            Editable c = dateToEdit.getText();
            if (null != c) {
                Date d = DateFormatter.getInstance().parseDateTime(c.toString(), "23:59:59");
                result = LogEntry.ISO_DATE_TIME.format(d);
            }
        }
        return result;
    }
}
