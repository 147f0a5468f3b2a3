/*
 * Shared base for the log-entry edit screens: it tracks whether anything was changed, guards
 * leaving the screen, copies band spinner choices into the band field, and fills date and time
 * fields from picker dialogs. A single textChanged flag is set by textWatcher and checkedListener
 * when they are attached to inputs. That flag survives recreation through onSaveInstanceState and
 * onActivityCreated, and confirmExit reads it whenever exitScreen runs. Both pickers call
 * captureCurrentTime first, so they open at the current clock time in UTC or local time as the
 * preferences choose.
 */
package com.syririo.logger.edit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentActivity;

import com.syririo.logger.R;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.MaidenheadGrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
abstract class BaseEditFragment extends BaseFragment {
    EditText bandEdit, dateEdit;
    ImageButton dateButton;
    AppCompatImageButton timeStartButton;
    LogDatabase database;
    AppPrefs settings = AppPrefs.getInstance();
    // id passed in the "param1" argument
    int entryId = -1;
    AppCompatSpinner spinner;
    EditCallbacks listener;
    // set when the user touches the spinner, so only user selections are applied
    boolean spinnerTouched = false;
    String detectedBand = null;
    /**
     * Set once any watched field or checkbox changes and never cleared in this class, so it only
     * gates the exit warning.
     */
    boolean textChanged = false;
    /**
     * Stays true for three seconds after the warning; during that window a second exit request is
     * let through.
     */
    private boolean exitWarningShown = false;
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            textChanged = true;
        }
    };
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            textChanged = true;
        }
    };
    private int pickerHour, pickerMinute, pickerYear, pickerMonth, pickerDay;


    /**
     * Use this method to check if text was changed and show warning only once
     *
     * @return true if the screen may be left
     */
    private boolean confirmExit() {
        // With unsaved changes, the first exit request only shows a toast and returns false. A
        // second request within three seconds returns true because exitWarningShown is still set.
        // When the timer finishes, the flag resets, so a later attempt warns again.
        if (!exitWarningShown && textChanged) {
            Toast.makeText(getActivity(), getString(R.string.msg_edit_onexit), Toast.LENGTH_SHORT).show();
            exitWarningShown = true;
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    exitWarningShown = false;
                }
            }.start();
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The "text_changed" key must match the one read back in onActivityCreated.
        outState.putBoolean("text_changed", textChanged);
        super.onSaveInstanceState(outState);
    }

    void setupSpinner(Context ctx) {
        final ArrayList<String> bands = AppPrefs.getInstance(getContext()).getActiveBands();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.empty_spinner_item, bands);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Returning false leaves the touch to the spinner so it still opens; the flag only marks
        // that the next selection came from the user.
        spinner.setOnTouchListener(new View.OnTouchListener() {// detects user selection
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouched = true;
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                String val = bands.get(position);
                // A selection with no preceding touch, such as the initial one after setAdapter,
                // does not overwrite bandEdit. The flag is cleared after every selection, so each
                // touch applies at most one selection.
                if (spinnerTouched) {
                    bandEdit.setText(val);
                }
                spinnerTouched = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                spinnerTouched = false;
            }
        });
    }

    public void exitScreen() {
        if (confirmExit()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    void showDatePicker() {
        FragmentActivity activity = getActivity();
        captureCurrentTime();
        if (activity != null) {
            DatePickerDialog dateDialog =
                    new DatePickerDialog(activity,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month,
                                                      int dayOfMonth) {
                                    // Calendar months are 0-based, so month index 2 is written as
                                    // "03"; the field gets day.month.year with a two-digit day and
                                    // month.
                                    dateEdit.setText(String.format(Locale.getDefault(), "%s.%s.%d",
                                            MaidenheadGrid.twoDigits(dayOfMonth),
                                            MaidenheadGrid.twoDigits(month + 1), year));
                                }
                            },
                            pickerYear, pickerMonth, pickerDay);
            dateDialog.show();
        }
    }

    // shows a time picker that writes the chosen time into the given EditText
    void showTimePicker(final View view) {
        // view must be an EditText because onTimeSet casts it; the dialog runs in 24-hour mode and
        // writes, e.g., hour 9 and minute 5 as "09:05".
        captureCurrentTime();
        TimePickerDialog timeDialog =
                new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker picker, int hourOfDay, int minutes) {
                                ((EditText) view).setText(String.format("%s:%s",
                                        MaidenheadGrid.twoDigits(hourOfDay),
                                        MaidenheadGrid.twoDigits(minutes)));
                            }
                        }, pickerHour,
                        pickerMinute, true);
        timeDialog.show();
    }

    void popBackStack() {
        // Assumes the host is a LogActivity, because the cast fails otherwise; a detached fragment
        // simply does nothing.
        LogActivity logActivity = (LogActivity) getActivity();
        if (logActivity != null) {
            logActivity.getSupportFragmentManager().popBackStack();
        }
    }

    // saves current time to be used for time / date picker
    void captureCurrentTime() {
        Calendar c = Calendar.getInstance();
        TimeZone zone;
        // With UTC display enabled, the picker values are taken in GMT; otherwise they are taken
        // in the device's default zone.
        if (AppPrefs.getInstance().isDisplayUtc()) {
            zone = TimeZone.getTimeZone("GMT");
        } else {
            zone = TimeZone.getDefault();
        }
        c.setTimeZone(zone);
        pickerHour = c.get(Calendar.HOUR_OF_DAY);
        pickerMinute = c.get(Calendar.MINUTE);
        pickerYear = c.get(Calendar.YEAR);
        pickerMonth = c.get(Calendar.MONTH);
        pickerDay = c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            textChanged = savedInstanceState.getBoolean("text_changed");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host does not implement EditCallbacks; appContext is the
        // field declared in BaseFragment.
        if (context instanceof EditCallbacks) {
            listener = (EditCallbacks) context;
        }
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing "param1" key yields 0 from Bundle.getInt, while having no arguments at all
            // keeps the -1 default.
            entryId = getArguments().getInt("param1");
            getArguments().getString("param2");
        }
        setHasOptionsMenu(true);
        database = LogDatabase.getInstance(getActivity());
        // settings is fetched again after init, which replaces the instance obtained when the
        // fragment was constructed.
        AppPrefs.init(getActivity());
        settings = AppPrefs.getInstance();
    }

    // drops the callback reference
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
