/*
 * Edit screen for one log entry that can carry a contest exchange. onCreateView loads a stored
 * entry when entryId is positive and otherwise starts from a new LogEntry, then fills the fields,
 * applies both spinner selections and attaches the listeners. onResume turns the activity's
 * floating button into a check mark that saves. The save path reads every field through
 * buildQsoItem, writes the result to the database, notifies the listener and pops the back stack.
 * Reference info is typed into an inner panel field and mirrored into a form field, and
 * buildQsoItem reads only the form field; the expand button switches between that panel and a
 * one-line summary of the own reference.
 */
package com.syririo.logger.edit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.syririo.logger.R;
import com.syririo.logger.activity.InfoActivity;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.view.PreviousButton;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ContestEditFragment extends BaseEditFragment {
    private static final String TAG = ContestEditFragment.class.getSimpleName();
    private ImageButton expandButton;
    /**
     * Container of the expanded reference panel; its visibility is what expandClickListener tests
     * to decide whether to collapse or expand.
     */
    private ConstraintLayout refInnerLayout;
    /**
     * Form-side reference field and the one buildQsoItem reads; it receives a copy of whatever is
     * typed into refInfoEdit.
     */
    private EditText refInfoFormEdit;
    private TextInputLayout refInfoFormLayout;
    private TextInputLayout refInfoLayout;

    private Spinner myRefSpinner;
    private EditText myRefInfoEdit;
    private TextInputLayout myRefInfoLayout;
    private TextInputLayout stxLayout;
    private TextInputEditText stxEdit;
    private Spinner refSpinner;
    private EditText refInfoEdit;
    /**
     * Summary row built from sigText, labelText and valueText; it is shown only while an own
     * reference other than position 0 is selected.
     */
    private ConstraintLayout editInfoInnerLayout;
    private TextView sigText;
    private TextView labelText;
    private TextView valueText;
    private AppCompatImageButton signButton;
    private PreviousButton previousButton;
    /**
     * Entry being edited. buildQsoItem writes into this same object when its id is above -1 rather
     * than creating a new one.
     */
    private LogEntry qsoItem;
    private EditText callSignEdit;
    private EditText timeStartEdit;
    private EditText rstREdit;
    private EditText rstSEdit;
    private EditText freqEdit;
    private EditText modeEdit;


    public ContestEditFragment() {
        // Required empty public constructor
    }

    /**
     * Stores entryId under the key "param1" and param2 under "param2" in the fragment arguments.
     */
    public static ContestEditFragment newInstance(int entryId, String param2) {
        ContestEditFragment fragment = new ContestEditFragment();
        Bundle args = new Bundle();
        args.putInt("param1", entryId);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the entry to save from the current field values and, while id is below 1, also saves
     * band, frequency, mode, sent serial and own reference as defaults in AppPrefs. For example,
     * with id 0 and band "20m" typed, setBand("20m") is called.
     */
    protected LogEntry buildQsoItem() {
        LogEntry item = new LogEntry();
        // An already stored entry is updated in place
        if (qsoItem.id > -1) {
            item = qsoItem;
        }
        item.swl = false;
        item.callsign = callSignEdit.getText().toString();
        item.rstRecv = rstREdit.getText().toString();
        item.rstSent = rstSEdit.getText().toString();
        // Date and time are parsed from the two separate fields and stored as one ISO date-time
        // string.
        Date date = DateFormatter.getInstance().parseDateTime(dateEdit.getText().toString(), timeStartEdit.getText().toString());
        item.timeOn = LogEntry.ISO_DATE_TIME.format(date);
        item.band = bandEdit.getText().toString();
        if (item.id < 1) {
            AppPrefs.getInstance().setBand(item.band);
        }
        item.freq = freqEdit.getText().toString();
        if (item.id < 1) {
            AppPrefs.getInstance().setFreq(item.freq);
        }
        item.applyMode(modeEdit.getText().toString());
        if (item.id < 1) {
            // The mode default is stored trimmed, while applyMode receives the untrimmed text.
            AppPrefs.getInstance().setMode(modeEdit.getText().toString().trim());
        }
        // The own position comes from the last values held in AppPrefs, not from any field on this
        // screen.
        item.myLat = AppPrefs.lastLatitude;
        item.myLon = AppPrefs.lastLongitude;
        item.myAlt = AppPrefs.lastAltitude;
        // Position 1 of the activations array is treated as the contest choice and is stored as
        // the literal "CONTEST".
        if (myRefSpinner.getSelectedItemPosition() == 1) {
            // An empty serial, or one past the int range, leaves stx at its previous value.
            if (stxEdit.getText()!=null && stxEdit.getText().length()>0) {
                try {
                    item.stx = Integer.parseInt(stxEdit.getText().toString());
                } catch (NumberFormatException ignored) {
                }
                if (item.id < 1) {
                    // If parsing failed, the default saved here is the stx value the entry already
                    // had.
                    AppPrefs.getInstance().setStx(item.stx);
                }
            }
            item.myRef = "CONTEST";
        } else {
            item.myRefInfo = myRefInfoEdit.getText().toString();
            // Position 0 means no own reference and is stored as an empty string.
            item.myRef = myRefSpinner.getSelectedItemPosition() == 0? "": myRefSpinner.getSelectedItem().toString();
        }
        if (item.id < 1) {
            AppPrefs.getInstance().setMyRef(item.myRef);
        }
        // The received side follows the same position-1 rule; in contest mode the form text goes
        // to srxString and refInfo is left untouched.
        if (refSpinner.getSelectedItemPosition() == 1) {
            item.ref = "CONTEST";
            // The received exchange, kept as the standard editor keeps it
            item.srxString = refInfoFormEdit.getText().toString();
        } else {
            item.refInfo = refInfoFormEdit.getText().toString();
            // At position 0, ref is not assigned, so the entry keeps whatever ref it already had.
            if (refSpinner.getSelectedItemPosition() != 0) {
                item.ref = refSpinner.getSelectedItem().toString();
            }
        }
        return item;
    }


    /**
     * Called from onCreateView after the fields are filled, so the initial setText calls on
     * refInfoEdit do not reach this watcher or set textChanged.
     */
    protected void onFormReady() {
        // What is typed in the panel's field goes on to the form field, which buildQsoItem reads
        refInfoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit overwrites the form field with the full panel text and marks the form
                // as changed.
                refInfoFormEdit.setText(s.toString());
                textChanged = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final LogActivity activity = (LogActivity) getActivity();
        // The listener is told a detail view is opening before the floating button is reassigned.
        if (listener != null)
            listener.onDetailOpening();
        if (activity != null) {
            // Before API 21 vector drawables are not supported natively, so the support library's
            // VectorDrawableCompat inflates the icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activity.fab.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_check_white_24dp, activity.getTheme()));
            } else {
                activity.fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_white_24dp));
            }
            activity.fab.setOnClickListener(saveClickListener);
            spinnerTouched = false;
            setupSpinner(requireContext());
        }
    }

    /**
     * The save order matters: the entry is written, then the listener is told it changed, then the
     * fragment leaves the back stack.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            database.addOrUpdateLog(buildQsoItem());
            if (listener != null)
                listener.onEntryChanged();
            popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_contest, container, false);
        appContext = requireContext();
        callSignEdit = view.findViewById(R.id.edCallSign);
        dateEdit = view.findViewById(R.id.edDate);
        timeStartEdit = view.findViewById(R.id.edTimeStart);
        rstREdit = view.findViewById(R.id.edRstR);
        rstSEdit = view.findViewById(R.id.edRstS);
        bandEdit = view.findViewById(R.id.edBand);
        spinner = view.findViewById(R.id.spBand);
        freqEdit = view.findViewById(R.id.edFreq);
        modeEdit = view.findViewById(R.id.edMode);
        dateButton = view.findViewById(R.id.btnDate);
        timeStartButton = view.findViewById(R.id.btnTimeStart);
        expandButton = view.findViewById(R.id.btnExpand);
        refInnerLayout = view.findViewById(R.id.lRefInnerView);
        refInfoFormEdit = view.findViewById(R.id.edRefInfoForm);
        refInfoFormLayout = view.findViewById(R.id.lRefInfoForm);
        refInfoLayout = view.findViewById(R.id.lRefInfo);
        myRefInfoLayout = view.findViewById(R.id.lMyRefInfo);
        myRefSpinner = view.findViewById(R.id.spMyRef);
        myRefInfoEdit = view.findViewById(R.id.edMyRefInfo);
        stxLayout = view.findViewById(R.id.lStx);
        stxEdit = view.findViewById(R.id.edStx);
        refSpinner = view.findViewById(R.id.spRef);
        refInfoEdit = view.findViewById(R.id.edRefInfo);
        editInfoInnerLayout = view.findViewById(R.id.lEditInfoViewInner);
        sigText = view.findViewById(R.id.tvEditInfoSig);
        labelText = view.findViewById(R.id.tvEditInfoLabel);
        valueText = view.findViewById(R.id.tvEditInfoValue);
        signButton = view.findViewById(R.id.btnSignInfo);
        previousButton = view.findViewById(R.id.btnPreviousQso);

        // Uses the base class's helper before any field is filled from the entry.
        captureCurrentTime();
        qsoItem = new LogEntry();
        // Only a positive entryId loads a stored entry; otherwise the form is filled from a
        // fresh LogEntry.
        if (entryId > 0) {
            qsoItem = database.getLogById(entryId);
        }
        callSignEdit.setText(qsoItem.callsign);
        dateEdit.setText(DateFormatter.getInstance().formatDateString(qsoItem.timeOn));
        timeStartEdit.setText(DateFormatter.getInstance().formatTimeString(qsoItem.timeOn));
        rstREdit.setText(qsoItem.rstRecv);
        rstSEdit.setText(qsoItem.rstSent);
        bandEdit.setText(qsoItem.band);
        freqEdit.setText(qsoItem.freq);
        modeEdit.setText(qsoItem.getModeName());
        refInfoEdit.setText(qsoItem.refInfo);
        refInfoFormEdit.setText(qsoItem.refInfo);
        myRefInfoEdit.setText(qsoItem.myRefInfo);
        // A serial of 0 or less leaves the serial field empty instead of showing "0".
        if (qsoItem.stx > 0) {
            stxEdit.setText(String.format(Locale.getDefault(), "%d", qsoItem.stx));
        }
        // Read once here to look up the index of the stored reference strings.
        String[] activations = getResources().getStringArray(R.array.activations);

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

        // Attaches the mirroring watcher only after the reference fields have their loaded values.
        onFormReady();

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

        bandEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the band field gives focus to the mode field and opens the band spinner
                // 100 ms later through postDelayed, so the band is picked from the list rather
                // than typed.
                if (hasFocus) {
                    bandEdit.clearFocus();
                    modeEdit.requestFocus();
                    spinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spinner.performClick();
                        }
                    }, 100);
                }
            }
        });

        expandButton.setOnClickListener(expandClickListener);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(appContext, R.array.activations,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // Both spinners share one adapter built from the activations array, so their positions
        // mean the same thing.
        myRefSpinner.setAdapter(adapter);
        refSpinner.setAdapter(adapter);
        // A ref not found in the array (indexOf returns -1) leaves the spinner at its initial
        // selection.
        int index = Arrays.asList(activations).indexOf(qsoItem.ref);
        if (index > -1) {
            refSpinner.setSelection(index);
        }
        if (qsoItem.ref != null && qsoItem.ref.equals("CONTEST")) {
            refSpinner.setSelection(1);
            // This runs after the watcher is attached, so it also copies the exchange into the
            // form field and sets textChanged.
            refInfoEdit.setText(qsoItem.srxString);
            refInfoFormEdit.setText(qsoItem.srxString);
        }
        index = Arrays.asList(activations).indexOf(qsoItem.myRef);
        if (index > -1) {
            myRefSpinner.setSelection(index);
        }
        // The summary shows the sent serial in contest mode and the own reference info otherwise.
        if (qsoItem.myRef != null && qsoItem.myRef.equals("CONTEST")) {
            myRefSpinner.setSelection(1);
            sigText.setText(R.string.activations_contest);
            labelText.setText(R.string.form_sent_serial);
            valueText.setText(String.format(Locale.getDefault(), "%d", qsoItem.stx));
        } else {
            sigText.setText(qsoItem.myRef);
            labelText.setText(R.string.form_myrefinfo);
            valueText.setText(qsoItem.myRefInfo);
        }

        // The summary row is hidden when no own reference is selected, matching what
        // expandClickListener restores on collapse.
        if (myRefSpinner.getSelectedItemPosition() == 0) {
            editInfoInnerLayout.setVisibility(View.GONE);
        } else {
            editInfoInnerLayout.setVisibility(View.VISIBLE);
        }
        // The spinner listeners are attached only after the loaded selections have been applied.
        myRefSpinner.setOnItemSelectedListener(myRefSpinnerListener);
        refSpinner.setOnItemSelectedListener(refSpinnerListener);
        signButton.setOnClickListener(infoClickListener);
        previousButton.setOnClickListener(previousQsoClickListener);
        return view;
    }

    private View.OnClickListener previousQsoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Opens InfoActivity with an entry built from the current, unsaved fields. The mode extra is 2
     * unless the clicked view is btnLocMap, which gives 1. Request code 14 is used for the result.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int mode = 2;
            if (v.getId() == R.id.btnLocMap) {
                mode = 1;
                Log.d(TAG, "onClick: btnLocMap");
            }
            Intent i = new Intent(getActivity(), InfoActivity.class);
            i.putExtra("logitem", buildQsoItem());
            i.putExtra("mode", mode);
            startActivityForResult(i, 14);
        }
    };

    /**
     * In contest mode the own-reference info is made INVISIBLE, so it keeps its layout space,
     * while the serial field appears; otherwise the serial field is GONE and takes no space.
     */
    private AdapterView.OnItemSelectedListener myRefSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (position == 1) {
                myRefInfoLayout.setVisibility(View.INVISIBLE);
                myRefInfoEdit.setVisibility(View.INVISIBLE);
                stxLayout.setVisibility(View.VISIBLE);
                stxEdit.setVisibility(View.VISIBLE);
            } else {
                myRefInfoLayout.setVisibility(View.VISIBLE);
                myRefInfoEdit.setVisibility(View.VISIBLE);
                stxLayout.setVisibility(View.GONE);
                stxEdit.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Only the hint changes. The same form field holds either the received exchange or the
     * reference info, depending on position 1.
     */
    private AdapterView.OnItemSelectedListener refSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (position == 1) {
                refInfoLayout.setHint(getString(R.string.form_group_rx));
            } else {
                refInfoLayout.setHint(getString(R.string.form_refinfo));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collapsing hides the reference panel, brings back the form field and refreshes the
            // summary from the current field values, not from the stored entry. Expanding hides
            // the summary and copies the form-side reference info into the inner field.
            if (refInnerLayout.getVisibility() == View.VISIBLE) {
                if (myRefSpinner.getSelectedItemPosition() > 0) {
                    editInfoInnerLayout.setVisibility(View.VISIBLE);
                }
                refInnerLayout.setVisibility(View.GONE);
                refInfoFormEdit.setVisibility(View.VISIBLE);
                refInfoFormLayout.setVisibility(View.VISIBLE);
                expandButton.setImageResource(R.drawable.ic_expand_more_black_24dp);
                if (myRefSpinner.getSelectedItemPosition() == 1) {
                    sigText.setText(R.string.activations_contest);
                    labelText.setText(R.string.form_sent_serial);
                    // Shows the serial exactly as typed, while the loaded summary formats
                    // qsoItem.stx as a number.
                    valueText.setText(stxEdit.getText());
                } else {
                    sigText.setText(myRefSpinner.getSelectedItem().toString());
                    labelText.setText(R.string.form_myrefinfo);
                    valueText.setText(myRefInfoEdit.getText().toString());
                }
            } else {
                editInfoInnerLayout.setVisibility(View.GONE);
                refInnerLayout.setVisibility(View.VISIBLE);
                refInfoFormEdit.setVisibility(View.INVISIBLE);
                refInfoFormLayout.setVisibility(View.INVISIBLE);
                expandButton.setImageResource(R.drawable.ic_expand_less_black_24dp);
                // Keep the textChanged flag as it was before setText
                boolean changed = textChanged;
                refInfoEdit.setText(refInfoFormEdit.getText().toString());
                textChanged = changed;
            }
        }
    };


}
