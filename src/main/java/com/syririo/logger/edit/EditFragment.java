/*
 * Provides the edit screen for a single log entry, either a stored one or a new one. onCreateView
 * loads or creates the LogEntry, copies it into the views, and only then attaches the watchers and
 * listeners. From then on, each edit sets the inherited textChanged flag and refreshes the values
 * derived from it: the band from the frequency, the distance from the two locators, the formatted
 * own-reference summary, and the previous-contacts button. buildLogItem turns the views back into
 * a LogEntry, and saveLogItem stores that entry. onResume points the activity's floating button at
 * the save listener. Results from InfoActivity (request 14) fill in empty name, QTH and locator
 * fields.
 */
package com.syririo.logger.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.syririo.logger.R;
import com.syririo.logger.activity.InfoActivity;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.hamqth.HamQthInfo;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.MapMarker;
import com.syririo.logger.data.MaidenheadGrid;
import com.syririo.logger.data.ModeCatalog;
import com.syririo.logger.view.PreviousButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Edit screen for one log entry: a entryId above zero loads that stored entry, anything else
 * starts a new one.
 */
public class EditFragment extends BaseEditFragment {
	private static final String					TAG				= EditFragment.class.getSimpleName();



	private 	EditText						callSignField;
	private 	EditText						timeStartField;
	private 	EditText						timeEndField;
	private 	EditText						rstRField;
	private 	EditText						rstSField;
	private 	EditText						nameField;
	private 	EditText						qthField;
	private 	EditText						locatorField;
	private 	EditText						freqField;
	private 	MaterialAutoCompleteTextView 	modeField;
	private 	EditText						otherField;
	private 	AppCompatCheckBox				qslRCheck;
	private 	AppCompatCheckBox				qslSCheck;
	private 	ImageButton						timeEndButton;
	private 	TextInputLayout					timeEndLayout;

	private 	TextView						ownLocView;
	private 	TextView						distanceView;
	private 	EditText						txPowerField;
	private 	TextInputEditText				myLocField;
	private 	TextInputEditText				myCallField;

	private 	ImageButton						expandButton;
	private 	ConstraintLayout				refInnerLayout;
	private 	EditText						refInfoFormField;
	private 	TextInputLayout					refInfoFormLayout;
	private 	Spinner							myRefSpinner;
	private 	TextInputLayout					myRefInfoLayout;
	private 	TextInputEditText				myRefInfoField;
	private 	Spinner							refSpinner;
	private 	TextInputLayout					refInfoLayout;
	private 	TextInputEditText				refInfoField;
	private 	AppCompatCheckBox				numberedCheck;
	private 	TextInputLayout					stxLayout;
	private 	TextInputEditText				stxField;

	private 	ConstraintLayout				editInfoLayout;
	private 	TextView						sigView;
	private 	TextView						labelView;
	private 	TextView						valueView;
	private 	TextView						nrView;
	private 	AppCompatImageButton			locMapButton;
	private 	AppCompatImageButton			signInfoButton;
	private 	PreviousButton					previousButton;
	private 	AppCompatImageButton			insPrefsButton;
	private 	AppCompatImageButton			insGpsButton;

	/**
	 * The entry being edited, which is either the one loaded by entryId or a fresh LogEntry;
	 * buildLogItem writes the form back into this same object whenever its id is above -1.
	 */
	private 	LogEntry						logItem;
	/**
	 * Runs when a row in the previous-contacts list is tapped, where the row's view tag carries
	 * the stored id of that earlier contact.
	 */
	private final View.OnClickListener prevQsoListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag must be an Integer, because the cast throws for any other type.
			Integer prevQsoId = (Integer) v.getTag();
			LogEntry prevQso = database.getLogById(prevQsoId);
			String text = "";
			// Only empty fields are filled, so anything the user has typed is never overwritten;
			// the toast then lists just the values that were copied, each one preceded by a space.
			if (nameField.getText().toString().isEmpty()) {
				nameField.setText(prevQso.name);
				text += " " + prevQso.name;
			}
			if (qthField.getText().toString().isEmpty()) {
				qthField.setText(prevQso.qth);
				text += " " + prevQso.qth;
			}
			if (locatorField.getText().toString().isEmpty()) {
				locatorField.setText(prevQso.gridsquare);
				text += " " + prevQso.gridsquare;
			}
			Toast.makeText(appContext, getString(R.string.msg_copy_from_qso) + text, Toast.LENGTH_SHORT).show();
		}
	};
	private AdapterView.OnItemSelectedListener  	prevQsoSelectListener 	= new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	/**
	 * Handles the floating save button, which onResume installs; every path through it ends by
	 * leaving the screen.
	 */
	private final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The confirmation dialog appears only for a stored entry (entryId above zero) that
			// has been edited; a new entry, or an unchanged stored one, is saved straight away.
			if (entryId > 0 && textChanged) {
				AlertDialog.Builder dialog = createDialog(R.string.dialog_edit_exist, R.string.dialog_edit_exist_title);
				dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveLogItem();
						popBackStack();
					}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel discards the edits and leaves the screen without writing anything
						// to the database.
						popBackStack();
					}
				});
				AlertDialog d = dialog.create();
				d.show();
			} else {
				saveLogItem();
				popBackStack();
			}
		}
	};

	/**
	 * The sent report feeds the {rst} and {RST} placeholders, so every change here reformats the
	 * own-reference summary shown in valueView.
	 */
	private final TextWatcher rstSWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (myRefInfoField.getText() != null) valueView.setText(formatTemplate(myRefInfoField.getText().toString()));
			textChanged = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
	};
	/**
	 * Each edit of the callsign looks up earlier contacts again; a single match is enough to show
	 * the button here, unlike the check in onResume.
	 */
	private TextWatcher callSignWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			textChanged = true;
			showPreviousQsos(s.toString(), 1);
		}
	};

	private TextWatcher locatorWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String locator = s.toString();
			String myLoc = logItem.myGridsquare;
			if (myLocField.getText() != null) {
				myLoc = myLocField.getText().toString();
			}
			// An empty own-locator field falls back to the locator stored on the entry, so the
			// distance can still be computed while that field is blank.
			if (myLoc.isEmpty()) {
				myLoc = logItem.myGridsquare;
			}
			// The map button needs more than three characters of locator; for example "AB1" hides
			// it and "AB12" shows it.
			if(locator.length() > 3) {
				locMapButton.setVisibility(View.VISIBLE);
			} else {
				locMapButton.setVisibility(View.GONE);
			}
			String distance = MaidenheadGrid.formatDistance(myLoc, locator);
			distanceView.setText(distance);
			textChanged = true;
		}
	};

	/**
	 * Unlike locatorWatcher, this watcher uses the own-locator text as it stands, with no
	 * fallback, and it also refreshes the summary because {grid} takes its value from this field.
	 */
	private TextWatcher myLocWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String locator = locatorField.getText().toString();
			String myloc = s.toString();
			distanceView.setText(MaidenheadGrid.formatDistance(myloc, locator));
			// The buttons that offer to insert an own locator show only while it is empty.
			updateLocationButtons();
			if (myRefInfoField.getText() != null) valueView.setText(formatTemplate(myRefInfoField.getText().toString()));
			textChanged = true;
		}
	};


	/**
	 * The expanded reference field is mirrored into refInfoFormField, and that is the field
	 * buildLogItem reads, so this copy is what makes an edit in the expanded view get saved.
	 */
	private final TextWatcher refInfoWatcher = new TextWatcher() {


		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// transfer to edit field
			refInfoFormField.setText(s.toString());
			textChanged = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
	};
	/**
	 * Stores the entry id and the second parameter in the fragment arguments under the keys
	 * "param1" and "param2".
	 */
	public static EditFragment newInstance(int entryId, String param2) {
		EditFragment fragment = new EditFragment();
		Bundle args = new Bundle();
		args.putInt("param1", entryId);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * freqWatcher searches this list in order and treats each marker's latitude and longitude as
	 * the inclusive lower and upper frequency bounds, in the same unit the user types into the
	 * frequency field.
	 */
	public List<MapMarker>                            bands                     = Arrays.asList(
			new MapMarker("160m" 	, 1.8f		,2.0f 	,      "1.8MHz"),
			new MapMarker("80m"		, 3.5f 		,4.0f 	, 	   "3.5MHz"),
			new MapMarker("60m"		, 5.25f 	,5.45f),
			new MapMarker("40m"		, 7f 		,7.3f 	, 	   "7.0MHz"),
			new MapMarker("30m"		, 10f 		,10.15f	, 	   "10.0MHz"),
			new MapMarker("20m" 	, 14f 		,14.35f ,      "14.0MHz"),
			new MapMarker("17m"		, 18f 		,18.168f,      "18.0MHz"),
			new MapMarker("15m"		, 21f 		,21.45f ,      "21.0MHz"),
			new MapMarker("12m"		, 24.89f 	,24.99f ,      "24.0MHz"),
			new MapMarker("11m" 	, 26.5f 	,27.999f,      "27.0MHz"),
			new MapMarker("10m" 	, 28f 		,29.7f	, 	   "28.0MHz"),
			new MapMarker("6m" 		, 50f 		,54f 	,      "50.0MHz"),
			new MapMarker("4m" 		, 70f 		,70.5f 	,      "70.0MHz"),
			new MapMarker("2m" 		, 144f 		,148.0f	,      "144.0MHz"),
			new MapMarker("1.25m" 	, 220f 		,225f	),
			new MapMarker("70cm" 	, 420f 		,450f	,      "432.0MHz"),
			new MapMarker("35cm" 	, 902f 		,928f	),
			new MapMarker("23cm" 	, 1240f 	,1300f	,      "1296.0MHz"),
			new MapMarker("13cm" 	, 2300f 	,2450f	),
			new MapMarker("9cm" 	, 3300f 	,3500f	),
			new MapMarker("6cm" 	, 5650f 	,5925f	),
			new MapMarker("3cm" 	, 10000f 	,10500f	),
			new MapMarker("1.24cm" 	, 24000f 	,24250f	),
			new MapMarker("6mm" 	, 47000f 	,47200f	),
			new MapMarker("4mm" 	, 75500f 	,81500f	),
			new MapMarker("2.5mm" 	, 122250f 	,123000f),
			new MapMarker("2mm" 	, 134000f 	,141000f),
			new MapMarker("1mm" 	, 241000f 	,250000f)
	);

	/**
	 * Derives the band from the typed frequency and writes it into bandEdit; when no band matches,
	 * bandEdit keeps whatever it held before.
	 */
	private final TextWatcher freqWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			float freq = 0;
			String freqString = freqField.getText().toString();
			// detectedBand is cleared before every lookup, so it stays null for an unknown
			// frequency, and the focus listener relies on that to flag the field.
			detectedBand = null;
			// Text ending in a dot is skipped while it is being typed; for example, "14." does no
			// lookup and leaves detectedBand null until another digit follows.
			if (freqString != null && freqString.length() > 0 && !freqString.endsWith(".")) {
				try {
					freq = Float.parseFloat(freqString);
					Log.w(TAG, "edFreqChangedListener.afterTextChanged: freq=" + freq);
					// The loop stops at the first range that contains the value, so if two ranges
					// overlap, the earlier entry in bands wins.
					for (int i = 0; i < bands.size() && detectedBand == null; i++) {
						MapMarker marker = bands.get(i);
						if (freq >= marker.latitude && freq <= marker.longitude) {
							detectedBand = marker.label;
						}
					}
				} catch (NumberFormatException ignored) {
				}
			}
			if (detectedBand != null) {
				bandEdit.setText(detectedBand);
			}
			textChanged = true;
		}
	};

	/**
	 * When the frequency field loses focus with text in it but no detected band, it is marked with
	 * an error and a warning icon.
	 */
	private final View.OnFocusChangeListener freqFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if (detectedBand == null && freqField.getText().toString() != null && freqField.getText().toString().length() > 0) {
					Drawable drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_warning_24);
					// Below Lollipop the drawable is wrapped and mutated, so it is a separate copy
					// from the shared resource instance before its bounds are set.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						drawable = DrawableCompat.wrap(drawable).mutate();
					}
					Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					// setError with an icon only draws that icon if its bounds have already been
					// set; here they are set to the drawable's intrinsic size, read back through
					// the bitmap and canvas.
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					freqField.setError(getString(R.string.err_unknown_band), drawable);
				}
			}
		}
	};

	/**
	 * Each insert button appears only while the own-locator field is empty and its source locator
	 * is longer than three characters; the preference locator drives one button and the last fix
	 * (AppPrefs.lastLocator) drives the other.
	 */
	private void updateLocationButtons() {
		if((myLocField.getText() == null || myLocField.getText().toString().isEmpty()) && AppPrefs.getInstance().getLocator().length() > 3) {
			insPrefsButton.setVisibility(View.VISIBLE);
		} else {
			insPrefsButton.setVisibility(View.GONE);
		}
		if((myLocField.getText() == null || myLocField.getText().toString().isEmpty()) && (AppPrefs.lastLocator != null && AppPrefs.lastLocator.length() > 3)) {
			insGpsButton.setVisibility(View.VISIBLE);
		} else {
			insGpsButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles between the compact reference form (refInfoFormField) and the expanded block
	 * containing the spinners, serial field and own-reference field.
	 */
	private final View.OnClickListener  toggleListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			if (refInnerLayout.getVisibility() == View.VISIBLE) {
				// The own-reference summary stays hidden when the own-reference spinner is at
				// position 0.
				if (myRefSpinner.getSelectedItemPosition() > 0) {
					editInfoLayout.setVisibility(View.VISIBLE);
				}
				refInnerLayout.setVisibility(View.GONE);
				expandButton.setImageResource(R.drawable.ic_expand_more_black_24dp);
				refInfoFormField.setVisibility(View.VISIBLE);
				refInfoFormLayout.setVisibility(View.VISIBLE);
				// Position 1 of the reference spinner is the contest entry, so the compact field's
				// hint switches to the received-group label.
				updateRefHint(refSpinner.getSelectedItemPosition() == 1);
				// The summary label follows the same position-1 rule: contest text and the
				// sent-group label for position 1, otherwise the selected item's text and the
				// own-reference label.
				if (myRefSpinner.getSelectedItemPosition() == 1) {
					sigView.setText(R.string.activations_contest);
					labelView.setText(R.string.form_group_tx);
				} else {
					sigView.setText(myRefSpinner.getSelectedItem().toString());
					labelView.setText(R.string.form_myrefinfo);
				}
				if (myRefInfoField.getText() != null) valueView.setText(formatTemplate(myRefInfoField.getText().toString()));
			} else {
				editInfoLayout.setVisibility(View.GONE);
				refInnerLayout.setVisibility(View.VISIBLE);
				refInfoFormField.setVisibility(View.INVISIBLE);
				refInfoFormLayout.setVisibility(View.INVISIBLE);
				expandButton.setImageResource(R.drawable.ic_expand_less_black_24dp);
				// refInfoField.setText fires refInfoWatcher, which copies the text back into
				// refInfoFormField and sets textChanged; saving and restoring the flag means that
				// merely opening the block never counts as an edit.
				boolean changed = textChanged; // save original status of topmost field change
				refInfoField.setText(refInfoFormField.getText().toString());
				textChanged = changed; // restore status of topmost field change
			}
		}
	};

	/**
	 * Sets the compact field's hint, using the received-group label for contests and the reference
	 * label otherwise.
	 */
	private void updateRefHint(boolean contest) {
		if (contest) {
			refInfoFormLayout.setHint(getString(R.string.form_group_rx));
		} else {
			refInfoFormLayout.setHint(getString(R.string.form_refinfo));
		}
	}

	/**
	 * Changes only the expanded field's hint; the compact field's hint is updated by
	 * toggleListener through updateRefHint.
	 */
	private AdapterView.OnItemSelectedListener  refSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			if (position == 1) {
				refInfoLayout.setHint(getString(R.string.form_group_rx));
			} else {
				refInfoLayout.setHint(getString(R.string.form_refinfo));
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Choosing position 1 (contest) seeds an empty own-reference field with the serial-number
	 * template, so the sent exchange carries a number by default; text that is already there is
	 * kept.
	 */
	private AdapterView.OnItemSelectedListener  myRefSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			if (position == 1) {
				myRefInfoLayout.setHint(getString(R.string.form_group_tx));
				if (myRefInfoField.getText() != null) {
					if (myRefInfoField.getText().toString().isEmpty()) {
						myRefInfoField.setText(R.string.template_ref_nr3);
					}
				}
			} else {
				myRefInfoLayout.setHint(getString(R.string.form_myrefinfo));
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Opens InfoActivity for the current form contents, with mode 1 when the map button was tapped
	 * and mode 2 for any other button that uses this listener.
	 */
	private final View.OnClickListener infoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int mode = 2;
			if (v.getId() == R.id.btnLocMap) mode = 1;
			final Intent intent = new Intent(getActivity(), InfoActivity.class);
			intent.putExtra("logitem", buildLogItem());
			intent.putExtra("mode", mode);
			// Request code 14 is the code onActivityResult checks before it copies callbook data
			// into the form.
			startActivityForResult(intent, 14);
		}
	};
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};
	/**
	 * The serial field is enabled only while numbering is on; buildLogItem also clears stx to 0
	 * when the box is unchecked.
	 */
	private CompoundButton.OnCheckedChangeListener numberedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			stxLayout.setEnabled(isChecked);
			stxField.setEnabled(isChecked);
			textChanged = true;
		}
	};

	/**
	 * Expands placeholders in the reference text. {rst} takes the sent report, {grid} the trimmed
	 * own locator, {nr1} the serial as a plain number, and {nr2}, {nr3} and {nr} take it through
	 * MaidenheadGrid's two- and three-digit formatters. Only all-lowercase and all-uppercase
	 * spellings are replaced. For example, with report 59 and serial 7, "{rst} {nr1}" becomes "59
	 * 7", while "{Rst}" stays as it is.
	 */
	private String formatTemplate(String refInfo) {
		String rst = rstSField.getText().toString();
		int qsoCount = 0;
		if (numberedCheck.isChecked() && (stxField.getText() != null && stxField .getText().length() > 0)) {
			// This runs from text watchers; a serial past the int range counts as 0.
			try {
				qsoCount = Integer.parseInt(stxField.getText().toString());
			} catch (NumberFormatException ignored) {
			}
		}
		// The settings locator is used only when the own-locator field has no Editable at all; an
		// empty field yields an empty {grid}.
		String myLoc = settings.getLocator();
		if (myLocField.getText() != null) myLoc = myLocField.getText().toString().trim();
		return refInfo.replace("{rst}",  rst).
				replace("{nr3}", "" + MaidenheadGrid.threeDigits (qsoCount)).
				replace("{nr2}", "" + MaidenheadGrid.twoDigits   (qsoCount)).
				replace("{nr1}", "" + qsoCount).
				replace("{nr}", "" + MaidenheadGrid.threeDigits(qsoCount)).
				replace("{grid}", myLoc).
				replace("{RST}", rst).
				replace("{NR3}", "" + MaidenheadGrid.threeDigits (qsoCount)).
				replace("{NR2}", "" + MaidenheadGrid.twoDigits   (qsoCount)).
				replace("{NR1}", "" + qsoCount).
				replace("{NR}", "" + MaidenheadGrid.threeDigits(qsoCount)).
				replace("{GRID}", myLoc)
				;
	}

	/**
	 * Shows the previous-contacts button once at least minLimit stored entries match the callsign.
	 * Callsigns of two characters or fewer are not looked up at all, and the button keeps whatever
	 * visibility it already had.
	 */
	private void showPreviousQsos(String callsign, int minLimit) {
		if (callsign.length() > 2) {
			ArrayList<LogEntry> prevQsos = (ArrayList <LogEntry>) database.findLogsByCallsign(callsign);
			if (prevQsos.size() < minLimit) { // fewer previous QSOs than required, so no need to show the button
				previousButton.setVisibility(View.GONE);
			} else {
				previousButton.setVisibility(View.VISIBLE);
				previousButton.setText(prevQsos.size() + "");
				previousButton.setColor(ContextCompat.getColor(appContext, R.color.colorAccent));
				// The button is accent-coloured by default and turns red when the database reports
				// the current form contents as a duplicate.
				if (database.isDuplicate(buildLogItem())) previousButton.setColor(ContextCompat.getColor(appContext, R.color.red));
				// Each row of the list gets prevQsoListener, so tapping a row copies that
				// contact's name, QTH and locator into any empty fields.
				LogEntryAdapter<LogEntry> adapter = new LogEntryAdapter<>(appContext, R.layout.adapter_prev_qso, prevQsos, prevQsoListener);
				previousButton.setAdapter(adapter);
				previousButton.setOnItemSelectedListener(prevQsoSelectListener);
			}
		}
	}

	/**
	 * The delete item asks for confirmation and returns true at once, while the deletion itself
	 * happens later in the dialog's OK handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				AlertDialog.Builder dialog = createDialog(R.string.dialog_delete, R.string.dialog_delete_title);
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only an entry with an id of 0 or higher is removed from the database; in
						// every case the listener is told and the screen is popped.
						if (logItem.id > -1) {
							database.deleteLog(logItem.id);
						}
						if (listener != null) listener.onEntryChanged();
						if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
					}
				});
				AlertDialog d = dialog.create();
				d.show();
				return true;
			case R.id.action_callbook:
				return true;
			default:
				return false;
		}
	}


	/**
	 * Called only after onCreateView has copied the entry into the views, so those initial setText
	 * calls do not trigger these watchers or mark the form as changed. The date and time fields
	 * get their watcher in fillFromLogItem instead.
	 */
	protected void addWatchers() {
		callSignField.addTextChangedListener(callSignWatcher);
		rstRField.addTextChangedListener(textWatcher);
		rstSField.addTextChangedListener(rstSWatcher);
		nameField.addTextChangedListener(textWatcher);
		qthField.addTextChangedListener(textWatcher);
		locatorField.addTextChangedListener(locatorWatcher);
		bandEdit.addTextChangedListener(textWatcher);
		freqField.addTextChangedListener(freqWatcher);
		freqField.setOnFocusChangeListener(freqFocusListener);
		modeField.addTextChangedListener(textWatcher);
		otherField.addTextChangedListener(textWatcher);
		qslRCheck.setOnCheckedChangeListener(checkedListener);
		qslSCheck.setOnCheckedChangeListener(checkedListener);
		numberedCheck.setOnCheckedChangeListener(numberedListener);
		myRefInfoField.addTextChangedListener(textWatcher);
		refInfoField	.addTextChangedListener(refInfoWatcher);
		refInfoFormField.addTextChangedListener(textWatcher);
		stxField.addTextChangedListener(textWatcher);
		txPowerField.addTextChangedListener(textWatcher);
		myLocField.addTextChangedListener(myLocWatcher);
		myCallField.addTextChangedListener(textWatcher);
	}

	/**
	 * Binds the views, loads the entry, and fills every field before attaching any watchers or
	 * spinner listeners. The last steps set the location buttons and the visibility of the
	 * end-time field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_edit, container, false);
		appContext = requireContext();
		callSignField = view.findViewById(R.id.edCallSign);
		dateEdit = view.findViewById(R.id.edDate);

		timeStartField = view.findViewById(R.id.edTimeStart);
		timeEndField = view.findViewById(R.id.edTimeEnd);
		timeEndLayout = view.findViewById(R.id.lTimeEnd);
		rstRField = view.findViewById(R.id.edRstR);
		rstSField = view.findViewById(R.id.edRstS);
		nameField = view.findViewById(R.id.edName);
		qthField = view.findViewById(R.id.edQTH);
		locatorField = view.findViewById(R.id.edLoc);

		bandEdit = view.findViewById(R.id.edBand);
		spinner = view.findViewById(R.id.spBand);

		freqField = view.findViewById(R.id.edFreq);

		modeField = view.findViewById(R.id.edMode);

		otherField = view.findViewById(R.id.edOther);
		qslRCheck = view.findViewById(R.id.cbQslR);
		qslSCheck = view.findViewById(R.id.cbQslS);
		dateButton = view.findViewById(R.id.btnDate);

		timeStartButton = view.findViewById(R.id.btnTimeStart);
		timeEndButton = view.findViewById(R.id.btnTimeEnd);
		ownLocView = view.findViewById(R.id.tvLocOwn);
		distanceView = view.findViewById(R.id.tvDistance);
		txPowerField = view.findViewById(R.id.edTxPwr);

		myLocField = view.findViewById(R.id.edMyLoc);
		myCallField = view.findViewById(R.id.edMyCall);

		expandButton = view.findViewById(R.id.btnExpand);
		refInnerLayout = view.findViewById(R.id.lRefInnerView);
		refInfoFormField = view.findViewById(R.id.edRefInfoForm);
		refInfoFormLayout = view.findViewById(R.id.lRefInfoForm);

		myRefSpinner = view.findViewById(R.id.spMyRef);
		myRefInfoLayout = view.findViewById(R.id.lMyRefInfo);

		myRefInfoField 	= view.findViewById(R.id.edMyRefInfo);

		refSpinner 	= view.findViewById(R.id.spRef);
		refInfoLayout	= view.findViewById(R.id.lRefInfo);
		refInfoField	= view.findViewById(R.id.edRefInfo);

		numberedCheck	= view.findViewById(R.id.cbNumbered);
		stxLayout		= view.findViewById(R.id.lStx);
		stxField		= view.findViewById(R.id.edStx);

		editInfoLayout = view.findViewById(R.id.lEditInfoViewInner);
		sigView	= view.findViewById(R.id.tvEditInfoSig);
		labelView	= view.findViewById(R.id.tvEditInfoLabel);
		valueView	= view.findViewById(R.id.tvEditInfoValue);
		nrView	= view.findViewById(R.id.tvEditInfoNr);

		locMapButton = view.findViewById(R.id.btnLocMap);
		signInfoButton = view.findViewById(R.id.btnSignInfo);
		previousButton = view.findViewById(R.id.btnPreviousQso);
		insGpsButton = view.findViewById(R.id.btnInsLocFromGps);
		insPrefsButton = view.findViewById(R.id.btnInsLocFromPrefs);

		captureCurrentTime();

		// An entryId of zero or below keeps the fresh LogEntry, so the form starts from that
		// object's field values.
		logItem = new LogEntry();
		if (entryId > 0) {
			logItem = database.getLogById(entryId);
		}
		callSignField.setText(logItem.callsign);
		rstRField.setText(logItem.rstRecv);
		rstSField.setText(logItem.rstSent);
		nameField.setText(logItem.name);
		qthField.setText(logItem.qth);
		locatorField.setText(logItem.gridsquare);
		bandEdit.setText(logItem.band);
		freqField.setText(logItem.freq);
		modeField.setText(logItem.getModeName());
		otherField.setText(logItem.comment);
		qslRCheck.setChecked(logItem.qslRcvd);
		qslSCheck.setChecked(logItem.qslSent);
		ownLocView.setText(logItem.myGridsquare);
		txPowerField.setText(logItem.txPwr);
		myCallField.setText(logItem.stationCallsign);

		myLocField.setText(logItem.myGridsquare);

		numberedCheck.setChecked(false);
		// Numbering is switched on for a stored entry that has a serial above zero, or whenever
		// the numbered preference is set; a stored entry with stx 0 is still numbered if that
		// preference is on.
		if ((logItem.id > 0 && logItem.stx > 0) || AppPrefs.getInstance().isNumbered()) {
			numberedCheck.setChecked(true);
		}
		stxLayout.setEnabled(numberedCheck.isChecked());
		stxField.setEnabled(numberedCheck.isChecked());
		// The serial is always written into stxField when it is positive, but nrView shows it only
		// while numbering is on.
		if (logItem.stx > 0) {
			stxField.setText(String.format(Locale.getDefault(), "%d", logItem.stx));
			if (numberedCheck.isChecked()) nrView.setText(String.format(Locale.getDefault(), "%d", logItem.stx));
		}

		// The activations array backs both reference spinners, so an item's index in it is also
		// its spinner position, which is how the stored ref and myRef strings are mapped back to
		// selections.
		String[] sigs = getResources().getStringArray(R.array.activations);
		if(logItem.gridsquare.length() > 3) {
			locMapButton.setVisibility(View.VISIBLE);
		} else {
			locMapButton.setVisibility(View.GONE);
		}
		// The first distance uses the stored own locator; later edits recompute it through
		// locatorWatcher and myLocWatcher.
		distanceView.setText(MaidenheadGrid.formatDistance(logItem.myGridsquare, logItem.gridsquare));

		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		timeStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(timeStartField);
			}
		});
		timeEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(timeEndField);
			}
		});
		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		timeStartField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(timeStartField);
			}
		});
		timeEndField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(timeEndField);
			}
		});
		// Focusing the band field hands focus to the mode field and opens the band spinner after
		// 100 ms, so the band is picked from a list rather than typed.
		bandEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// autopopup with available bands
					bandEdit.clearFocus();
					modeField.requestFocus();
					spinner.postDelayed(new Runnable() {
						@Override
						public void run() {
							spinnerTouched = true; // opened for the user: the choice in the list counts
							spinner.performClick();
						}
					}, 100);
				}
			}
		});
		// Mode suggestions are attached only when the mode-hints setting is on.
		updateModeAdapter(settings.isModeHints());

		expandButton.setOnClickListener(toggleListener);
		ArrayAdapter<CharSequence> myRefAdapter = ArrayAdapter.createFromResource(appContext, R.array.activations, android.R.layout.simple_spinner_item);
		myRefAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		myRefSpinner.setAdapter(myRefAdapter);
		refSpinner.setAdapter(myRefAdapter);

		// A stored ref that is not in the array gives -1, and the spinner keeps its default
		// position.
		int refIndex = Arrays.asList(sigs).indexOf(logItem.ref);
		if (refIndex > -1) refSpinner.setSelection(refIndex);

		// Contest entries keep their received exchange in srxString rather than refInfo, so the
		// field that gets loaded depends on this check.
		if (logItem.ref != null && logItem.ref.equals("CONTEST")) {
			refSpinner.setSelection(1);
			refInfoField.setText(logItem.srxString);
			refInfoFormField.setText(logItem.srxString);
			updateRefHint(true);
		} else {
			refInfoField.setText(logItem.refInfo);
			refInfoFormField.setText(logItem.refInfo);
			updateRefHint(false);
		}

		int index = Arrays.asList(sigs).indexOf(logItem.myRef);
		if (index > -1) myRefSpinner.setSelection(index);

		// Likewise, a contest own reference loads the raw sent exchange from stxString; any other
		// reference loads myRefInfo and shows the stored myRef text as the summary title.
		if (logItem.myRef != null && logItem.myRef.equals("CONTEST")) {
			myRefSpinner.setSelection(1);
			sigView.setText(R.string.activations_contest);
			labelView.setText(R.string.form_group_tx);
			myRefInfoField.setText(logItem.stxString);
		} else {
			sigView.setText(logItem.myRef);
			labelView.setText(R.string.form_myrefinfo);
			myRefInfoField.setText(logItem.myRefInfo);
		}

		if (myRefInfoField.getText() != null) valueView.setText(formatTemplate(myRefInfoField.getText().toString()));
		// The summary block is hidden while no own reference is selected (position 0).
		if (myRefSpinner.getSelectedItemPosition() == 0) {
			editInfoLayout.setVisibility(View.GONE);
		} else {
			editInfoLayout.setVisibility(View.VISIBLE);
		}

		// The watchers are attached only after all the setText calls above, so loading an entry
		// does not set textChanged.
		addWatchers();

		myRefSpinner.setOnItemSelectedListener(myRefSpinnerListener);
		refSpinner	.setOnItemSelectedListener(refSpinnerListener);

		locMapButton.setOnClickListener(infoListener);
		signInfoButton.setOnClickListener(infoListener);
		previousButton.setOnClickListener(emptyClickListener);
		// Both insert buttons write into myLocField, which fires myLocWatcher; that updates the
		// distance and summary and hides both buttons again because the field is no longer empty.
		insGpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLocField.setText(AppPrefs.lastLocator);
			}
		});
		insPrefsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLocField.setText(AppPrefs.getInstance().getLocator());
			}
		});
		updateLocationButtons();

		// The time-off preference decides whether the end-time field is shown, and buildLogItem
		// reads an end time only while it is.
		setTimeEndVisible(AppPrefs.getInstance().isTimeOff());

		return view;
	}



	/**
	 * Copies the views into a LogEntry and returns it. Fields with no view of their own, such as
	 * id and any timeOff that is not overwritten, keep their earlier values because the held entry
	 * is reused.
	 */
	protected LogEntry buildLogItem() {
		LogEntry logItem = new LogEntry();
		if(this.logItem.id > -1) logItem = this.logItem; // reuse the existing entry and its id
		logItem.swl = false;
		logItem.callsign = callSignField.getText().toString();
		logItem.name = nameField.getText().toString();
		logItem.qth = qthField.getText().toString();

		logItem.rstRecv = rstRField.getText().toString();
		logItem.rstSent = rstSField.getText().toString();

		// The start time is built from the date field together with the start-time field.
		Date start = DateFormatter.getInstance().parseDateTime(dateEdit.getText().toString(), timeStartField.getText().toString());
		logItem.timeOn = LogEntry.ISO_DATE_TIME.format(start);
		// The end time is read only while the field is shown and not blank; otherwise timeOff
		// keeps whatever the entry already held.
		if (timeEndLayout.getVisibility() == View.VISIBLE && timeEndField.getText().toString().trim().length() > 0) {
			Date end = DateFormatter.getInstance().parseDateTime(dateEdit.getText().toString(), timeEndField.getText().toString().trim());
			if (end != null) {
				// An end earlier than the start is taken to be after midnight and moved forward
				// one day; for example, a start of 23:50 and an end of 00:10 on the same date
				// stores the end as 00:10 on the following day.
				if (end.before(start)) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(end);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					end = cal.getTime();
				}
				logItem.timeOff = LogEntry.ISO_DATE_TIME.format(end);
			}
		}

		logItem.gridsquare = locatorField.getText().toString();
		logItem.comment = otherField.getText().toString();

		logItem.band = bandEdit.getText().toString();
		logItem.freq = freqField.getText().toString();
		logItem.applyMode(modeField.getText().toString());
		logItem.qslRcvd = qslRCheck.isChecked();
		logItem.qslSent = qslSCheck.isChecked();

		// The own position (latitude, longitude and altitude) is always taken from the last
		// location in AppPrefs, whatever locator is typed.
		if (myLocField.getText() != null) logItem.myGridsquare = myLocField.getText().toString();
		logItem.myLat = AppPrefs.lastLatitude;
		logItem.myLon = AppPrefs.lastLongitude;
		logItem.myAlt = AppPrefs.lastAltitude;
		logItem.txPwr = txPowerField.getText().toString();
		if (myCallField.getText() != null) logItem.stationCallsign = myCallField.getText().toString();
		// When numbering is on but the serial field is empty, or past the int range, stx keeps its
		// previous value.
		if (numberedCheck.isChecked()) {
			if (stxField.getText() != null && stxField.getText().length() > 0) {
				try {
					logItem.stx = Integer.parseInt(stxField.getText().toString());
				} catch (NumberFormatException ignored) {
				}
			}
		} else {
			logItem.stx = 0;
		}
		// Position 1 of the activations array is handled as the contest entry, stored as "CONTEST"
		// with the formatted text in stxString and myRefInfo cleared; position 0 means no reference.
		if (myRefSpinner.getSelectedItemPosition() == 1) {
			logItem.myRef = "CONTEST";
			if (myRefInfoField.getText() != null) {
				logItem.stxString = formatTemplate(myRefInfoField.getText().toString());
				logItem.myRefInfo = "";
			}
		} else {
			if (myRefInfoField.getText() != null) {
				logItem.myRefInfo = formatTemplate(myRefInfoField.getText().toString());
				logItem.stxString = "";
			}
			if (myRefSpinner.getSelectedItemPosition() == 0) {
				logItem.myRef = "";
			} else {
				logItem.myRef = myRefSpinner.getSelectedItem().toString();
			}
		}
		// The received side uses the same rule as the sent side: position 1 is stored as "CONTEST"
		// with the compact field's text in srxString. Unlike the sent side, the other text field
		// (refInfo in the contest case) is left unchanged here.
		if (refSpinner.getSelectedItemPosition() == 1) {
			logItem.ref = "CONTEST";
			logItem.srxString = refInfoFormField.getText().toString();
		} else {
			// For non-contest references the compact field's text goes to refInfo, and position 0
			// stores an empty ref.
			logItem.refInfo = refInfoFormField.getText().toString();
			if (refSpinner.getSelectedItemPosition() == 0) {
				logItem.ref = "";
			} else {
				logItem.ref = refSpinner.getSelectedItem().toString();
			}
		}
		return logItem;
	}

	/**
	 * Copies the entry's date, start time and end time into their fields each time onResume runs.
	 */
	protected void fillFromLogItem() {
		// textWatcher is detached while these fields are set, so refreshing them does not reach
		// it; re-adding it afterwards also keeps it from being attached more than once across
		// repeated onResume calls.
		dateEdit.removeTextChangedListener(textWatcher);
		timeStartField.removeTextChangedListener(textWatcher);
		timeEndField.removeTextChangedListener(textWatcher);

		dateEdit.setText(DateFormatter.getInstance().formatDateString(logItem.timeOn));
		// When timeOn or timeOff is empty, the matching time field keeps its current text.
		if (logItem.timeOn != null && logItem.timeOn.length() > 0) {
			timeStartField.setText(DateFormatter.getInstance().formatTimeString(logItem.timeOn));
		}
		if (logItem.timeOff != null && logItem.timeOff.length() > 0) {
			timeEndField.setText(DateFormatter.getInstance().formatTimeString(logItem.timeOff));
		}

		dateEdit    .addTextChangedListener(textWatcher);
		timeStartField    .addTextChangedListener(textWatcher);
		timeEndField    .addTextChangedListener(textWatcher);
	}

	/**
	 * When hidden, the end-time layout is INVISIBLE, which keeps its space, while its button is
	 * GONE. Because the layout is then not VISIBLE, buildLogItem also stops reading an end time.
	 */
	public void setTimeEndVisible(boolean timeOff) {
		if (timeOff) {
			timeEndLayout.setVisibility(View.VISIBLE);
			timeEndButton.setVisibility(View.VISIBLE);
		} else {
			timeEndLayout.setVisibility(View.INVISIBLE);
			timeEndButton.setVisibility(View.GONE);
		}

	}

	public void fillMyLocation()  {
		// Only a new entry (entryId below one) takes the new fix as its own locator, and only a
		// non-empty one; a stored entry keeps the locator it was logged from.
		if (entryId < 1 && AppPrefs.lastLocator != null && AppPrefs.lastLocator.length() > 0) {
			myLocField.setText(AppPrefs.lastLocator);
		}
	}

	/**
	 * Passing false sets a null adapter, which removes any mode suggestions from the field.
	 */
	public void updateModeAdapter(boolean showHints) {
		ModeAdapter modeAdapter = null;
		if (showHints) {
			// The adapter gets a shallow copy of the catalog list, so changes the adapter makes to
			// its list do not alter ModeCatalog.modeList.
			ArrayList<ModeCatalog.ModeEntry> modes = (ArrayList<ModeCatalog.ModeEntry>) ModeCatalog.modeList.clone();
			modeAdapter = new ModeAdapter(appContext, R.layout.simple_spinner_dropdown_item, modes);
			modeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		}
		modeField.setAdapter(modeAdapter);
	}

	/**
	 * Runs on every return to the screen: it installs the save action on the floating button,
	 * rebuilds the band spinner, refreshes date and time, and checks for earlier contacts again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogActivity activity = (LogActivity) getActivity();
		if (listener != null) listener.onDetailOpening();
		if (activity != null) {
			captureCurrentTime();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				activity.fab.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_check_white_24dp, activity.getTheme()));
			} else {
				activity.fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_white_24dp));
			}
			activity.fab.setOnClickListener(saveListener);
			// spinnerTouched is cleared before setupSpinner runs; the band-field focus handler
			// sets it to true just before it opens the spinner itself.
			spinnerTouched = false;
			setupSpinner(requireContext());
		}
		fillFromLogItem();
		// On resume the previous-contacts button needs at least two matches, while the callsign
		// watcher needs only one.
		showPreviousQsos(logItem.callsign, 2);
	}


	/**
	 * Builds the entry from the form, writes it to the database, and tells the listener that
	 * entries have changed.
	 */
	protected void saveLogItem() {
		LogEntry item = buildLogItem();
		// Only new entries (id below 1) store their band, frequency, mode, numbering and reference
		// choices in settings; editing a stored entry leaves settings untouched.
		if (item.id < 1) {
			settings.setBand(item.band);
			settings.setFreq(item.freq);
			settings.setMode(modeField.getText().toString().trim());
			settings.setNumbered(numberedCheck.isChecked());
			if (numberedCheck.isChecked()) settings.setStx(item.stx);
			settings.setMyRef(item.myRef);
			// settings receives the raw own-reference text with its placeholders, while the entry
			// itself stores the formatted result.
			if (myRefInfoField.getText() != null) settings.setMyRefInfo(myRefInfoField.getText().toString());
			// The received reference is kept in settings only when it is the contest entry;
			// otherwise an empty string is stored.
			settings.setRef(item.ref.equals("CONTEST") ? item.ref : "");
		}
		database.addOrUpdateLog(item);
		if (listener != null) listener.onEntryChanged();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (getActivity() != null) {
			getActivity().getMenuInflater().inflate(R.menu.menu_edit, menu);
		}
	}

	/**
	 * Handles the result of the InfoActivity started by infoListener with request 14, ignoring
	 * cancelled results and results without a HamQthInfo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 14) {
			if (resultCode == Activity.RESULT_OK) {
				HamQthInfo hamQthInfo = data.getParcelableExtra("hamqthinfo");
				if (hamQthInfo != null) {
					String text = "";
					// The name and QTH are filled only when their fields are blank after trimming
					// and the callbook value is not empty.
					if (nameField.getText().toString().trim().isEmpty()) {
						if (hamQthInfo.nick != null && !hamQthInfo.nick.isEmpty()) {
							nameField.setText(hamQthInfo.nick);
							text += " " + hamQthInfo.nick;
						}
					}
					if (qthField.getText().toString().trim().isEmpty()) {
						if (hamQthInfo.qth != null && !hamQthInfo.qth.isEmpty()) {
							qthField.setText(hamQthInfo.qth);
							text += " " + hamQthInfo.qth;
						}
					}
					if (hamQthInfo.grid != null && !hamQthInfo.grid.isEmpty()) {
						// The locator is replaced when it is blank or when the callbook grid
						// extends what was typed; for example, a typed "AB12" is replaced by
						// "AB12cd", but a different typed locator is kept.
						if (locatorField.getText().toString().trim().isEmpty() || hamQthInfo.grid.startsWith(locatorField.getText().toString().trim())) {
							locatorField.setText(hamQthInfo.grid);
							text += " " + hamQthInfo.grid;
						}
					}
					// The toast is shown even when nothing was copied, in which case it shows only
					// the message text.
					Toast.makeText(appContext, getString(R.string.msg_copy_from_qso) + text, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
