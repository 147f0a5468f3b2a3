/*
 * Shows a form of Cabrillo header fields, fills it from the settings saved in LogDatabase plus
 * three switches kept in AppPrefs, and exports the log when the host LogActivity's floating button
 * is pressed. onCreate gets the database and preferences, onCreateView binds the widgets, builds
 * the spinner adapters and fills the form, and onResume points the activity's fab at
 * sendClickListener. A click saves the form, then either shares a temporary file through a
 * chooser, or on KitKat and newer asks the system to create a document and continues in
 * onActivityResult, or on older releases goes through a storage permission check that can continue
 * in onRequestPermissionsResult. Those last two routes end in exportCabrillo, which rebuilds the
 * record from the current form and closes the fragment.
 */
package com.syririo.logger.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.syririo.logger.R;
import com.syririo.logger.activity.LogActivity;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.ContestLog;
import com.syririo.logger.data.LogDatabase;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.data.UiUtils;
import com.syririo.logger.view.ToastHelper;

import java.io.File;

/**
 * Fragment for {@link android.app.Activity} to establish Cabrillo log export parameters.
 */
public class CabrilloExportFragment extends Fragment {
    /**
     * Set in onAttach, which throws unless the host context implements this interface.
     */
    private CabrilloInteractionListener listener;

    /**
     * Taken when the fragment is constructed, which can be before AppPrefs exists; onCreate
     * initialises AppPrefs if needed and assigns this field again.
     */
    private AppPrefs settings=AppPrefs.getInstance();
    private LogDatabase logStore;
    /**
     * Assigned from the host activity in onCreateView, so the spinner adapters and the click
     * handler depend on the view having been created first.
     */
    private Context context;

    /**
     * These three switches are not part of the ContestLog record: fillFormFields reads them from
     * AppPrefs and the click handler writes them back there.
     */
    private SwitchCompat sendSwitch;
    private SwitchCompat contestOnlySwitch;
    private SwitchCompat useNumberSwitch;

    private AppCompatEditText callsignEdit;
    private AppCompatEditText contestEdit;
    private AppCompatSpinner assistedSpinner;
    private AppCompatSpinner bandSpinner;
    private AppCompatSpinner modeSpinner;
    private AppCompatSpinner operatorSpinner;
    private AppCompatSpinner powerSpinner;
    private AppCompatSpinner stationSpinner;
    private AppCompatSpinner timeSpinner;
    private AppCompatSpinner transmitterSpinner;
    private AppCompatSpinner overlaySpinner;
    private SwitchCompat certificateSwitch;
    private AppCompatEditText claimedScoreEdit;
    private AppCompatEditText clubEdit;
    private AppCompatEditText emailEdit;
    private AppCompatEditText gridEdit;
    private AppCompatEditText locationEdit;
    private AppCompatEditText nameEdit;
    private AppCompatEditText addressEdit;
    private AppCompatEditText cityEdit;
    private AppCompatEditText stateEdit;
    private AppCompatEditText postalCodeEdit;
    private AppCompatEditText countryEdit;
    private AppCompatEditText operatorsEdit;

    /**
     * Installed on the activity's fab by onResume. The record and switch states are saved before
     * any export is tried, so they persist even when the export fails or the user cancels.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContestLog log=collectCabrilloRecord();
            logStore.updateCabrilloSettings(log);
            settings.setCbrSend(sendSwitch.isChecked());
            settings.setCbrContestOnly(contestOnlySwitch.isChecked());
            settings.setUseNumber(useNumberSwitch.isChecked());
            if (sendSwitch.isChecked()) {
                // A null file means the temporary export failed, which leads to the error toast in
                // the else branch.
                File f=LogExporter.getInstance(context).exportTempCabrillo(context, log, contestOnlySwitch.isChecked());
                if (f != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_send_exported_log_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_send_exported_cabrillo_text));
                    // The file is shared as a content URI from FileProvider; the authority string
                    // must match the provider the app declares. The read-grant flag set below lets
                    // the receiving app open it.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, getString(R.string.file_provider_authority),  f));
                    intent.setType("text/cabrillo");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A null title gives the chooser its default heading.
                    Intent shareIntent = Intent.createChooser(intent, null);
                    startActivity(shareIntent);

                } else ToastHelper.makeToast(context, getString(R.string.err_create_cabrillo), Toast.LENGTH_SHORT).show();
                // The fragment is popped as soon as the chooser is started or the error is shown;
                // it does not wait for the share to finish.
                LogActivity a=((LogActivity)getActivity());
                if (a != null) getActivity().getSupportFragmentManager().popBackStack();
            } else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ACTION_CREATE_DOCUMENT is available from API 19, hence the version check.
                    // The chosen URI comes back to onActivityResult, which only acts on the same
                    // request code 18.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // The suggested document name is built by LogExporter with the .cbr extension.
                    intent.putExtra(Intent.EXTRA_TITLE, LogExporter.getInstance(context).buildFileName(".cbr"));
                    startActivityForResult(intent, 18);
                } else {
                    // Only on releases before KitKat. A true result exports straight to a file
                    // (null URI). Otherwise the export can only proceed in
                    // onRequestPermissionsResult, which handles the same request code 15.
                    if (UiUtils.checkStoragePermission(getActivity(), CabrilloExportFragment.this, 15))
                        exportCabrillo(log, null);
                }
        }
    };

    /**
     * Method to export cabrillo file
     * @param log current log object
     * @param uri uri for export
     */
    private void exportCabrillo(ContestLog log, Uri uri) {
        // The activity is needed both for its ContentResolver and to pop this fragment after the
        // export.
        LogActivity a=((LogActivity)getActivity());
        LogExporter le=LogExporter.getInstance(context);
        LogExporter.ExportResult res=null;
        // A URI is written through the activity's ContentResolver, so both the URI and the
        // activity are needed; without either, the export falls back to exportCabrilloToFile.
        if (uri != null && a != null) {
            ContentResolver resolver = a.getContentResolver();
            res = le.exportCabrilloToUri(log, contestOnlySwitch.isChecked(), uri, resolver);
        } else {
            res = le.exportCabrilloToFile(log, contestOnlySwitch.isChecked());
        }
        // A null result means the export failed. Otherwise the toast shows the record count and
        // where it was saved.
        Toast t=res!=null
                ? Toast.makeText(requireContext(), res.count+" "+getString(R.string.msg_save_on)+" "+res.path, Toast.LENGTH_SHORT)
                : ToastHelper.makeToast(requireContext(), getString(R.string.err_create_cabrillo), Toast.LENGTH_SHORT);
        t.show();
        // The fragment is closed whether or not the export succeeded.
        if (a != null) getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * method to collect Cabrillo customization parameters
     * @return pseudo-ContestLog data class filed with Cabrillo export data
     */
    private ContestLog collectCabrilloRecord() {
        // Builds a new record from the widgets on each call, so every export path reflects the
        // form as it is at that moment. A text field with a null Editable leaves the ContestLog's
        // own default in place. Only the callsign is trimmed.
        ContestLog log=new ContestLog();
        AppPrefs.getInstance().isUseNumber();
        if (callsignEdit.getText() != null) log.callsign=callsignEdit.getText().toString().trim();
        if (contestEdit.getText() != null) log.contest=contestEdit.getText().toString();
        // Spinner values are the strings from the same ContestLog category lists that back the
        // adapters in onCreateView, so the stored value always names a list entry.
        log.categoryAssisted=assistedSpinner.getSelectedItem().toString();
        log.categoryBand=bandSpinner.getSelectedItem().toString();
        log.categoryMode=modeSpinner.getSelectedItem().toString();
        log.categoryOperator=operatorSpinner.getSelectedItem().toString();
        log.categoryPower=powerSpinner.getSelectedItem().toString();
        log.categoryStation =stationSpinner.getSelectedItem().toString();
        log.categoryTime=timeSpinner.getSelectedItem().toString();
        log.categoryTransmitter=transmitterSpinner.getSelectedItem().toString();
        log.categoryOverlay=overlaySpinner.getSelectedItem().toString();
        // The certificate is stored as the text YES or NO. fillFormFields checks it the same way,
        // and it leaves the switch off for any value other than YES.
        log.certificate=certificateSwitch.isChecked() ? "YES" : "NO";
        if (claimedScoreEdit.getText() != null) log.claimedScore=claimedScoreEdit.getText().toString();
        if (clubEdit.getText() != null) log.club=clubEdit.getText().toString();
        // The creator field is composed from the app's name resource plus a fixed suffix.
        log.createdBy=getString(R.string.app_name) + " 1.3.1";
        if (emailEdit.getText() != null) log.email=emailEdit.getText().toString();
        if (gridEdit.getText() != null) log.idLocator=gridEdit.getText().toString();
        if (locationEdit.getText() != null) log.location=locationEdit.getText().toString();
        if (nameEdit.getText() != null) log.name=nameEdit.getText().toString();
        if (addressEdit.getText() != null) log.address=addressEdit.getText().toString();
        if (cityEdit.getText() != null) log.addressCity=cityEdit.getText().toString();
        if (stateEdit.getText() != null) log.addressStateProvince=stateEdit.getText().toString();
        if (postalCodeEdit.getText() != null) log.addressPostalCode=postalCodeEdit.getText().toString();
        if (countryEdit.getText() != null) log.addressCountry=countryEdit.getText().toString();
        if (operatorsEdit.getText() != null) log.operators=operatorsEdit.getText().toString();
        return log;
    }

    /**
     * Takes no arguments; all form data is loaded from storage in onCreateView.
     */
    public static CabrilloExportFragment newInstance() {
        return new CabrilloExportFragment();
    }

    /**
     * Method to fill fields on cabrillo customization screen
     * @param log Pseudo-ContestLog object filled with data to populate UI
     */
    private void fillFormFields(ContestLog log) {
        // Switch states come from AppPrefs, not from the record passed in.
        sendSwitch.setChecked(settings.isCbrSend());
        contestOnlySwitch.setChecked(settings.isCbrContestOnly());
        useNumberSwitch.setChecked(settings.isUseNumber());
        callsignEdit.setText(log.callsign);
        contestEdit.setText(log.contest);
        // Each selection is the position of the stored value in the category list that
        // onCreateView gave the matching adapter. The lists must stay identical for positions to
        // match; a value missing from a list gives indexOf -1.
        assistedSpinner.setSelection(ContestLog.ASSISTED_CATEGORIES.indexOf(log.categoryAssisted));
        bandSpinner.setSelection(ContestLog.BAND_CATEGORIES.indexOf(log.categoryBand));
        modeSpinner.setSelection(ContestLog.MODE_CATEGORIES.indexOf(log.categoryMode));
        operatorSpinner.setSelection(ContestLog.OPERATOR_CATEGORIES.indexOf(log.categoryOperator));
        powerSpinner.setSelection(ContestLog.POWER_CATEGORIES.indexOf(log.categoryPower));
        stationSpinner.setSelection(ContestLog.STATION_CATEGORIES.indexOf(log.categoryStation));
        timeSpinner.setSelection(ContestLog.TIME_CATEGORIES.indexOf(log.categoryTime));
        transmitterSpinner.setSelection(ContestLog.TRANSMITTER_CATEGORIES.indexOf(log.categoryTransmitter));
        overlaySpinner.setSelection(ContestLog.OVERLAY_CATEGORIES.indexOf(log.categoryOverlay));
        certificateSwitch.setChecked("YES".equals(log.certificate));
        claimedScoreEdit.setText(log.claimedScore);
        clubEdit.setText(log.club);
        emailEdit.setText(log.email);
        gridEdit.setText(log.idLocator);
        locationEdit.setText(log.location);
        nameEdit.setText(log.name);
        addressEdit.setText(log.address);
        cityEdit.setText(log.addressCity);
        stateEdit.setText(log.addressStateProvince);
        postalCodeEdit.setText(log.addressPostalCode);
        countryEdit.setText(log.addressCountry);
        operatorsEdit.setText(log.operators);
    }

    /**
     * Only request code 15 from the pre-KitKat branch of the click handler is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentActivity a=getActivity();
        if (a != null && requestCode==15) {
            // The current permission state is checked directly instead of reading grantResults.
            // The record is collected again because the click handler does not keep the one it
            // built.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(a, getString(R.string.err_perm_write), Toast.LENGTH_SHORT).show();
            else exportCabrillo(collectCabrilloRecord(), null);
        }
    }

    /**
     * Runs each time the fragment becomes visible, so the shared fab gets this fragment's icon and
     * action back after another screen has changed them.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogActivity a=(LogActivity)getActivity();
        if (a != null) {
            // Before Lollipop, vector drawables are loaded through VectorDrawableCompat because
            // the platform cannot inflate them natively.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                a.fab.setImageDrawable(VectorDrawableCompat.create(a.getResources(), R.drawable.ic_check_white_24dp, a.getTheme()));
            else a.fab.setImageDrawable(ContextCompat.getDrawable(a, R.drawable.ic_check_white_24dp));
            a.fab.setOnClickListener(sendClickListener);
        }
    }

    /**
     * Finishes the document-creation route from the click handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker or a result without data does nothing, so the fragment stays open. If
        // getData returns null, exportCabrillo falls back to writing a file.
        if (requestCode==18 && resultCode == Activity.RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            exportCabrillo(collectCabrilloRecord(), uri);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The host must implement CabrilloInteractionListener; any other context stops the attach with
     * a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CabrilloInteractionListener) {
            listener=(CabrilloInteractionListener)context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnCabrilloFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is fetched here because onCreateView needs it to load the saved Cabrillo
        // settings.
        logStore= LogDatabase.getInstance(getActivity());
        // AppPrefs is set up here if no instance exists yet, as when the fragment is restored
        // before the activity has set it up; the field then takes the new instance.
        if (AppPrefs.getInstance() == null) AppPrefs.init(getActivity());
        settings = AppPrefs.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is stored before the adapters below are built, because they use it.
        context = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v=inflater.inflate(R.layout.fragment_export_cabrillo, container, false);
        sendSwitch=v.findViewById(R.id.swCabrSend);
        contestOnlySwitch=v.findViewById(R.id.swCabrContestOnly);
        useNumberSwitch=v.findViewById(R.id.swCabrUseNumber);

        callsignEdit=v.findViewById(R.id.edCbrCallsign);
        contestEdit=v.findViewById(R.id.edCbrContest);
        assistedSpinner=v.findViewById(R.id.spCbrAssisted);
        bandSpinner=v.findViewById(R.id.spCbrBand);
        modeSpinner=v.findViewById(R.id.spCbrMode);
        operatorSpinner=v.findViewById(R.id.spCbrOperator);
        powerSpinner=v.findViewById(R.id.spCbrPower);
        stationSpinner=v.findViewById(R.id.spCbrStation);
        timeSpinner=v.findViewById(R.id.spCbrTime);
        transmitterSpinner=v.findViewById(R.id.spCbrTransmiter);
        overlaySpinner=v.findViewById(R.id.spCbrOverlay);
        certificateSwitch=v.findViewById(R.id.swCabrCertificate);
        claimedScoreEdit=v.findViewById(R.id.edCabrClaimedScore);
        clubEdit=v.findViewById(R.id.edCbrClub);
        emailEdit=v.findViewById(R.id.edCabrEmail);
        gridEdit=v.findViewById(R.id.edCabrGrid);
        locationEdit=v.findViewById(R.id.edCbrLocation);
        nameEdit=v.findViewById(R.id.edCbrName);
        addressEdit=v.findViewById(R.id.edCabrAddress);
        cityEdit=v.findViewById(R.id.edCabrAddrCity);
        stateEdit=v.findViewById(R.id.edCabrAddrState);
        postalCodeEdit=v.findViewById(R.id.edCabrAddrPostalCode);
        countryEdit=v.findViewById(R.id.edCabrAddrCountry);
        operatorsEdit=v.findViewById(R.id.edCabrOperators);

        // Each spinner gets an adapter over a ContestLog category list, with a separate layout for
        // the drop-down rows. fillFormFields and collectCabrilloRecord both depend on these exact
        // lists.
        ArrayAdapter<String> assistedAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.ASSISTED_CATEGORIES);
        assistedAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        assistedSpinner.setAdapter(assistedAdapter);
        ArrayAdapter<String> bandAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.BAND_CATEGORIES);
        bandAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        bandSpinner.setAdapter(bandAdapter);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.MODE_CATEGORIES);
        modeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.OPERATOR_CATEGORIES);
        operatorAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(operatorAdapter);
        ArrayAdapter<String> powerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.POWER_CATEGORIES);
        powerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        powerSpinner.setAdapter(powerAdapter);
        ArrayAdapter<String> stationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.STATION_CATEGORIES);
        stationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        stationSpinner.setAdapter(stationAdapter);
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.TIME_CATEGORIES);
        timeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);
        ArrayAdapter<String> transmitterAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.TRANSMITTER_CATEGORIES);
        transmitterAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        transmitterSpinner.setAdapter(transmitterAdapter);
        ArrayAdapter<String> overlayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ContestLog.OVERLAY_CATEGORIES);
        overlayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        overlaySpinner.setAdapter(overlayAdapter);
        // The form is filled last, after every adapter is set, so that the setSelection calls have
        // items to point to.
        fillFormFields(logStore.getCabrilloSettings());

        return v;
    }

    /**
     * Has no methods; onAttach only checks that the host activity implements it.
     */
    public interface CabrilloInteractionListener {
    }
}
