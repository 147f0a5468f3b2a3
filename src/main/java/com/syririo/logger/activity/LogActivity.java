/*
 * Runs the logbook's main screen: a collapsing app bar that shows UTC time and the operator's grid
 * locator, a fragment container holding the log list or editor, an optional date-range filter, and
 * a banner ad. onCreate wires things in order: consent lookup, preferences, views, the app-bar
 * listener, the first data read, the initial list fragment, the location provider, a minute-tick
 * clock receiver, and finally the ad and date fields. Fragments call back through the interfaces
 * the class implements; those callbacks switch the info and search toolbars, detach or reattach
 * the ad, and refresh the QSO counter. A location fix flows from the permission check through
 * updateLocation into static AppPrefs fields and any open EditFragment.
 */
package com.syririo.logger.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syririo.logger.R;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.data.MaidenheadGrid;
import com.syririo.logger.data.UiUtils;
import com.syririo.logger.edit.CabrilloExportFragment;
import com.syririo.logger.edit.EditCallbacks;
import com.syririo.logger.edit.EditFragment;
import com.syririo.logger.edit.LogListFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the callback target for its fragments. The fields declared after onCreate (toolbar
 * views, scrim values, flags) are shared by onCreate, the app-bar listener and the fragment
 * callbacks.
 */
public class LogActivity extends AppCompatActivity implements EditCallbacks,
                                              LogListFragment.ListCallbacks,
                                              CabrilloExportFragment.CabrilloInteractionListener
{
    private static final String TAG = LogActivity.class.getSimpleName();
    private Resources resources;
    private AppPrefs settings;
    private LocationManager locationManager;
    private TextView tvMyLat, tvMyLon, tvMyAlt;
    private TextView qsoCounter;
    private ConstraintLayout qsoCounterLayout;
    private String bestProvider;
    /**
     * Public, and assigned in onCreate, so it is null before onCreate runs.
     */
    public FloatingActionButton fab;
    private EditText edDateFrom, edDateTo;
    private AppCompatCheckBox cbDateFrom, cbDateTo;
    private MenuItem rateMenuItem;
    /**
     * Holds the activity itself, so anonymous listeners can pass a Context without their own this
     * getting in the way.
     */
    private Context context = this;
    /**
     * Formats the clock as 24-hour hours and minutes. onCreate switches its time zone to GMT
     * before first use, so both clock views show UTC.
     */
    private final SimpleDateFormat utcFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private BroadcastReceiver timeTickReceiver;
    private FrameLayout adContainer;
    private AdView adView;
    private ImageButton btnDateFrom, btnDateTo;
    private ConsentForm consentForm;

    /**
     * Reads the preference on every call, so it picks up changes made in SettingsActivity. It is
     * called from initDateFields and after returning from settings.
     */
    private void updateQsoCounterVisibility()
    {
        qsoCounterLayout.setVisibility(AppPrefs.getInstance().isShowQsoCounter() ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the filter row's two date fields, their picker buttons and their checkboxes, then
     * fills in defaults. It must run after setContentView, because every view here is looked up by
     * id.
     */
    private void initDateFields()
    {
        btnDateFrom = findViewById(R.id.btnDateFrom);
        btnDateTo = findViewById(R.id.btnDateTo);
        edDateFrom = findViewById(R.id.tb_ed_date_from);
        edDateTo = findViewById(R.id.tb_ed_date_to);
        cbDateFrom = findViewById(R.id.tb_cb_date_from);
        cbDateTo = findViewById(R.id.tb_cb_date_to);
        // Matches each field's enabled state to its checkbox before the listeners are attached, so
        // this initial sync triggers no re-filter.
        setDateFieldEnabled(edDateFrom, btnDateFrom, cbDateFrom.isChecked());
        setDateFieldEnabled(edDateTo, btnDateTo, cbDateTo.isChecked());

        btnDateFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(edDateFrom);
            }
        });

        btnDateTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(edDateTo);
            }
        });

        edDateFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(edDateFrom);
            }
        });

        edDateTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(edDateTo);
            }
        });

        // Default range runs from one month ago to today. Calendar.add clamps the day, so on the
        // 31st of March the 'from' date becomes the last day of February.
        edDateTo.setText(DateFormatter.getInstance().formatDate(new Date()));
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        edDateFrom.setText(DateFormatter.getInstance().formatDate(cal.getTime()));

        // Ticking or unticking a box enables or disables its field and button, then re-filters the
        // list at once.
        cbDateFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onDateToggled(edDateFrom, btnDateFrom, isChecked);
            }
        });

        cbDateTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onDateToggled(edDateTo, btnDateTo, isChecked);
            }
        });

        updateQsoCounterVisibility();
    }

    /**
     * Opening search swaps the info toolbar for the search toolbar and takes the ad out of its
     * container.
     */
    @Override
    public void onSearchExpanded()
    {
        hideInfoToolbar();
        removeAdViews();
    }

    @Override
    public void onDetailOpening()
    {
        removeAdViews();
    }

    /**
     * Shows how many records the LogExporter singleton currently holds. onCreate also calls this
     * when records are already loaded.
     */
    @Override
    public void onDataReloaded()
    {
        qsoCounter.setText(String.format("%s", LogExporter.getInstance(context).records.size()));
    }

    /**
     * Pausing search needs no action here.
     */
    @Override
    public void onSearchPaused()
    {
    }

    /**
     * Puts the ad back once the fragment's view exists; attachAdView guards against adding it
     * twice.
     */
    @Override
    public void onViewReady()
    {
        attachAdView();
    }

    /**
     * Each of the three buttons hides the rate menu item for this session. Rate opens the store
     * page through a market URI and stops future prompts. Later resets the launch count to 0, so
     * with the check in onCreateOptionsMenu needing more than 20, the prompt returns after 21 more
     * launches. Never stops prompts.
     */
    private void showRateDialog()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.title_dialog_rate));
        dialog.setMessage(getString(R.string.rate_text));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_rate_ok),
                (dialogInterface, which) -> {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(goToMarket);
                    settings.setRateDontShow(true);
                    if (rateMenuItem != null) rateMenuItem.setVisible(false);
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_rate_later),
                (dialogInterface, which) -> {
                    settings.setLaunchCount(0);
                    if (rateMenuItem != null) rateMenuItem.setVisible(false);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_rate_never),
                (dialogInterface, which) -> {
                    settings.setRateDontShow(true);
                    if (rateMenuItem != null) rateMenuItem.setVisible(false);
        });
        dialog.show();
    }

    /**
     * Sets searchActive as well as swapping the toolbars. onSaveInstanceState keeps the flag, and
     * onCreate uses it to skip the database read.
     */
    private void hideInfoToolbar()
    {
        findViewById(R.id.view_toolbar_info).setVisibility(View.INVISIBLE);
        findViewById(R.id.view_toolbar_search).setVisibility(View.VISIBLE);
        searchActive = true;
    }

    /**
     * Only raises the public pendingRefresh flag; no reload happens here.
     */
    @Override
    public void onEntryChanged()
    {
        pendingRefresh = true;
    }

    /**
     * Selecting a list entry needs no action from the activity.
     */
    @Override
    public void onItemSelected(LogEntry entry)
    {
    }

    /**
     * A null location, such as a missing last-known fix, is ignored and the previous values stay
     * on screen. Coordinates are narrowed to float, and altitude is rounded to whole metres, so
     * 123.6 shows as 124 m.
     */
    private void updateLocation(Location location)
    {
        if (location == null) return;
        float lon = (float) location.getLongitude();
        float lat = (float) location.getLatitude();
        tvMyLon.setText(String.format("%s %s", resources.getString(R.string.label_lon), lon));
        tvMyLat.setText(String.format("%s %s", resources.getString(R.string.label_lat), lat));
        tvMyAlt.setText(String.format(Locale.getDefault(), "%s %d m", resources.getString(R.string.label_alt), Math.round(location.getAltitude())));
        // The static cache lets onActivityResult rebuild the locator later without a new fix. If
        // locator conversion throws, both locator views show the unknown label instead, while the
        // coordinates already written stay cached.
        try {
            AppPrefs.lastLatitude = lat;
            AppPrefs.lastLongitude = lon;
            AppPrefs.lastAltitude = Math.round(location.getAltitude());
            AppPrefs.lastLocator = MaidenheadGrid.toLocator(lat, lon, AppPrefs.getInstance().isLongGridsquare());
            tvToolbarLoc.setText(AppPrefs.lastLocator);
            tvCollapseLoc.setText(AppPrefs.lastLocator);
        } catch (Exception e) {
            e.printStackTrace();
            tvToolbarLoc.setText(resources.getString(R.string.label_unknown));
            tvCollapseLoc.setText(resources.getString(R.string.label_unknown));
        }

        // An open editor copies the new position into its own fields.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof EditFragment) {
            EditFragment editFragment = (EditFragment) fragment;
            editFragment.fillMyLocation();
        }
    }

    /**
     * Opening the editor removes the ad from the layout.
     */
    @Override
    public void onEditorOpening()
    {
        removeAdViews();
    }

    /**
     * The rate item is promoted to the action bar only after more than 20 launches while prompts
     * are still enabled. Otherwise rateMenuItem stays null, which is why the rate dialog buttons
     * null-check it.
     */
    @SuppressLint("AlwaysShowAction")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (!settings.isRateDontShow() && settings.getLaunchCount() > 20) {
            rateMenuItem = menu.findItem(R.id.action_rate);
            rateMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            rateMenuItem.setVisible(true);
        }
        return true;
    }

    /**
     * Releases the tick receiver registered in onCreate and any location updates still pending,
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        unregisterReceiver(timeTickReceiver);
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled item returns true; unmatched items go to the superclass.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }
        if (id == R.id.action_settings) {
            // Request code 12 is matched in onActivityResult, which re-applies the settings that
            // affect this screen.
            startActivityForResult(new Intent(this, SettingsActivity.class), 12);
            return true;
        }
        if (id == R.id.action_about) {
            UiUtils.createAboutDialog(this).show();
            return true;
        }
        if (id == R.id.action_rate) {
            showRateDialog();
            return true;
        }
        // Returning false lets FragmentActivity pass the event on to the fragments' own menu
        // handlers.
        if (id == R.id.action_delete) {
            return false;
        }
        // Replaces the current screen with a new list and pushes a back-stack entry. Executing
        // pending transactions makes the new fragment current before this method returns.
        if (id == R.id.action_newlist) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, new LogListFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            return true;
        }
        // Has no return of its own, so after starting updates it falls through to the superclass
        // result.
        if (id == R.id.action_my_locaon) {
            startLocationUpdates();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the locator from the cached coordinates after settings close, since the
     * long-grid-square option may have changed. If either cached coordinate is exactly 0 the
     * rebuild is skipped. Counter visibility, and an open editor's end-time field and mode hints,
     * are refreshed from the same preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (AppPrefs.lastLatitude != 0.0f && AppPrefs.lastLongitude != 0.0f)
                try {
                    AppPrefs.lastLocator = MaidenheadGrid.toLocator(AppPrefs.lastLatitude, AppPrefs.lastLongitude, AppPrefs.getInstance().isLongGridsquare());
                    tvToolbarLoc.setText(AppPrefs.lastLocator);
                    tvCollapseLoc.setText(AppPrefs.lastLocator);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            updateQsoCounterVisibility();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof EditFragment) {
                EditFragment editFragment = (EditFragment) fragment;
                editFragment.setTimeEndVisible(AppPrefs.getInstance().isTimeOff());
                editFragment.updateModeAdapter(AppPrefs.getInstance().isModeHints());
            }
        }
    }

    /**
     * Override device's 'Back' button to leave the screen correctly
     */
    @Override
    public void onBackPressed()
    {
        // An open editor runs its own exit routine in place of the default back handling. Any
        // other fragment gets the default behaviour.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof EditFragment) {
            ((EditFragment) fragment).exitScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order of these steps matters. Preferences and views must exist before the app-bar
     * values, the data read, the location setup and initDateFields use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored this early because the data-read decision below depends on it.
        if (savedInstanceState != null) {
            searchActive = savedInstanceState.getBoolean("search_active");
        }

        setContentView(R.layout.activity_log);

        // The completion listener is empty; ads are requested further down regardless of its
        // result.
        MobileAds.initialize(this, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus status)
            {
            }
        });

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        ConsentInformation consentInfo = ConsentInformation.getInstance(context);
        ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // Fetches the consent status for the publisher id. An UNKNOWN result loads and shows the
        // consent form, a failure is only logged, and any other status leaves things unchanged.
        String[] publisherIds = {getString(R.string.admob_publisher_id)};
        consentInfo.requestConsentInfoUpdate(
                publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus status)
                    {
                        if (status == ConsentStatus.UNKNOWN) {
                            try {
                                showConsentForm(context);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String err_str)
                    {
                        Log.e(TAG, "onFailedToUpdateConsentInfo: " + err_str);
                    }
                }
        );

        // AppPrefs must be initialised before getInstance is used. Every creation of the activity,
        // including after a rotation, counts as a launch toward the rate prompt.
        resources = getResources();
        AppPrefs.init(getApplicationContext());
        settings = AppPrefs.getInstance();
        settings.setLaunchCount(settings.getLaunchCount() + 1);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Clears the default title so only the custom title layouts in the toolbar show.
            getSupportActionBar().setTitle(null);
        }
        tvMyLat = findViewById(R.id.tvMyLat);
        tvMyLon = findViewById(R.id.tvMyLon);
        tvMyAlt = findViewById(R.id.tvMyAlt);
        qsoCounter = findViewById(R.id.tvQsoCounter);
        qsoCounterLayout = findViewById(R.id.lQsoCounter);

        final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        collapsingToolbar = findViewById(R.id.toolbar_layout);

        tvToolbarUtcLabel = findViewById(R.id.tvToolbarUtcLabel);
        tvToolbarLocLabel = findViewById(R.id.tvToolbarLocLabel);
        tvToolbarUtc = findViewById(R.id.tvToolbarUtc);
        tvCollapseUtc = findViewById(R.id.tvCollapseUtc);
        tvToolbarLoc = findViewById(R.id.tvToolbarLoc);
        tvCollapseLoc = findViewById(R.id.tvCollapseLoc);
        toolbarTitleLayout = findViewById(R.id.lToolbarTitle);
        collapseTitleLayout = findViewById(R.id.lCollapseTitle);

        // Keeps the layout's original scrim trigger and duration. The app-bar listener swaps in a
        // trigger at 60% of it and a duration a quarter as long when nearly collapsed, then
        // restores these. For example, a 200 px trigger and 600 ms give 120 px and 150 ms.
        scrimVisibleHeight = collapsingToolbar.getScrimVisibleHeightTrigger();
        collapsedScrimTrigger = (int) (0.6 * scrimVisibleHeight);
        scrimDuration = collapsingToolbar.getScrimAnimationDuration();
        scrimDurationShort = scrimDuration / 4;

        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);

        // Records that are already loaded, or an active search's results, are reused and only the
        // counter is refreshed. Otherwise a database read is started.
        if (searchActive || !LogExporter.getInstance(this).records.isEmpty())
            onDataReloaded();
        else
            LogExporter.getInstance(this).startDatabaseRead();

        // Adds the list only on first creation; after recreation the fragment manager restores the
        // fragment it already holds.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, new LogListFragment());
            transaction.commit();
        }
        fab = findViewById(R.id.fab);

        // With empty criteria and enabledOnly true, getBestProvider returns null when no provider
        // is enabled. GPS is then chosen if the device has it at all, so a provider name exists
        // for later requests.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null && locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) >= 0)
            bestProvider = LocationManager.GPS_PROVIDER;

        // Shows the time at once; the receiver below refreshes it on every minute tick. The system
        // delivers ACTION_TIME_TICK only to receivers registered in code.
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String text = utcFormat.format(new Date());
        tvCollapseUtc.setText(text);
        tvToolbarUtc.setText(text);

        timeTickReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Checks the action even though the filter admits only time ticks; a null action
                // is skipped.
                if (action != null && 0 == action.compareTo(Intent.ACTION_TIME_TICK)) {
                    String text = utcFormat.format(new Date());
                    tvCollapseUtc.setText(text);
                    tvToolbarUtc.setText(text);
                }
            }
        };
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Whenever the back stack changes and the list is on top again, the ad is put back. The
        // editor and detail screens remove it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged()
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof LogListFragment) attachAdView();
            }
        });

        ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        Bundle extras = new Bundle();
        // Without a known consent status, or with non-personalized consent, "npa"=1 asks for
        // non-personalized ads only.
        if (consentInfo.getConsentStatus() == null || ConsentStatus.UNKNOWN.equals(consentInfo.getConsentStatus()) || (consentInfo.getConsentStatus() != null && consentInfo.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED))) {
            extras.putString("npa", "1");
        }

        // A single AdView is created and loaded here. removeAdViews only detaches it from the
        // container, and attachAdView re-adds this same instance.
        adContainer = findViewById(R.id.lAds);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admob_unit_id));
        adContainer.addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
        // Runs last because it reads preferences and looks up filter views that must already be in
        // place.
        initDateFields();
    }

    // Fades in the compact toolbar title and scales the expanded title while the app bar collapses
    private final AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener()
    {
        // lastOffset skips repeated offsets. The three state ints record the last branch taken, so
        // visibility and scrim setters run only on transitions. They start at 0, which matches no
        // branch, so the first callback applies everything.
        int lastOffset = -1;
        int titleState;
        int collapseState;
        int scrimState;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
        {
            if (lastOffset == verticalOffset) return;
            lastOffset = verticalOffset;
            // Fraction collapsed runs from 0 when fully expanded to 1 when fully collapsed. For
            // example, an offset of -150 with a scroll range of 300 gives 0.5.
            float alpha = 1.0f * Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

            // The compact title appears only in the last 20% of the collapse and fades from 0 to 1
            // across it. At alpha 0.9, (0.9 - 0.8) * 5 = 0.5.
            if (alpha > 0.8f) {
                if (titleState != 1) {
                    toolbarTitleLayout.setVisibility(View.VISIBLE);
                }
                titleState = 1;
                float titleAlpha = (alpha - 0.8f) * 5f;
                tvToolbarLoc.setAlpha(titleAlpha);
                tvToolbarUtc.setAlpha(titleAlpha);
                tvToolbarLocLabel.setAlpha(titleAlpha);
                tvToolbarUtcLabel.setAlpha(titleAlpha);

            } else {
                if (titleState != 2) {
                    toolbarTitleLayout.setVisibility(View.GONE);
                }
                titleState = 2;
            }

            // A trigger of 0 read in onCreate is re-read here, together with the durations, on the
            // next offset change.
            if (scrimVisibleHeight == 0) {
                scrimVisibleHeight = collapsingToolbar.getScrimVisibleHeightTrigger();
                collapsedScrimTrigger = (int) (0.6 * scrimVisibleHeight);
                scrimDuration = collapsingToolbar.getScrimAnimationDuration();
                scrimDurationShort = scrimDuration / 4;
            }

            // Above 93% collapsed, the large title is hidden and the shorter trigger and faster
            // scrim animation apply.
            if (alpha > 0.93d) {
                if (collapseState != 1) {
                    collapseTitleLayout.setVisibility(View.GONE);
                    collapsingToolbar.setScrimVisibleHeightTrigger(collapsedScrimTrigger);
                    collapsingToolbar.setScrimAnimationDuration(scrimDurationShort);
                }
                collapseState = 1;
            } else {
                if (collapseState != 2) {
                    collapseTitleLayout.setVisibility(View.VISIBLE);
                }
                collapseState = 2;
            }

            // Below 20% collapsed, the original trigger and duration come back. Between 20% and
            // 93%, whichever values were set last stay in effect.
            if (alpha < 0.2d) {
                if (scrimState != 3) {
                    collapsingToolbar.setScrimVisibleHeightTrigger(scrimVisibleHeight);
                    collapsingToolbar.setScrimAnimationDuration(scrimDuration);
                }
                scrimState = 3;
            } else {
                scrimState = 4;
            }
            // Scales around the bottom-left corner, so the large title grows up and to the right.
            // It is 1.5x when expanded and 1.0x when collapsed; at alpha 0.5 the scale is 1.25.
            collapseTitleLayout.setPivotX(0f);
            collapseTitleLayout.setPivotY(collapseTitleLayout.getHeight());
            float scale = 1f + 0.5f * (1f - alpha);
            collapseTitleLayout.setScaleX(scale);
            collapseTitleLayout.setScaleY(scale);
        }
    };

    private FrameLayout collapseTitleLayout;
    private ConstraintLayout toolbarTitleLayout;
    private long scrimDuration;
    private long scrimDurationShort;
    int scrimVisibleHeight;
    int collapsedScrimTrigger;
    TextView tvToolbarUtcLabel;
    TextView tvToolbarLocLabel;
    TextView tvCollapseUtc;
    TextView tvToolbarUtc;
    TextView tvCollapseLoc;
    TextView tvToolbarLoc;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Set by onEntryChanged; public so that other classes can read it.
     */
    public boolean pendingRefresh;
    /**
     * True while the search toolbar is shown. It is saved across recreation and read in onCreate
     * to decide whether to read the database.
     */
    public boolean searchActive;
    /**
     * Unregisters itself on the first fix before updating the screen, so each registration
     * delivers one update despite the one-minute interval.
     */
    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            locationManager.removeUpdates(this);
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    /**
     * Request code 1 comes from startLocationUpdates. The code proceeds only if fine or coarse
     * permission is now held and a provider was chosen. It then tries the GPS last-known fix, then
     * the network fix, then the best provider, and registers for one update.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case 1:
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }
            if (bestProvider != null) {
                Location loc = null;

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    //noinspection MissingPermission
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    //noinspection MissingPermission
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                //noinspection MissingPermission
                updateLocation((loc == null) ? locationManager.getLastKnownLocation(bestProvider) : loc);
                locationManager.requestLocationUpdates(bestProvider, DateUtils.MINUTE_IN_MILLIS, 0, locationListener);
            }
        }
    }

    /**
     * Without either permission, this asks for both and returns; the work continues in
     * onRequestPermissionsResult. Otherwise the cached fix is tried from GPS and then from the
     * network, each only if that provider is enabled, and a failure is logged rather than thrown.
     */
    public void startLocationUpdates()
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        Location loc = null;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            try {
                //noinspection MissingPermission
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                Log.e(TAG, "updateLocation: " + e.getMessage());
            }
        if (loc == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            try {
                //noinspection MissingPermission
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Log.e(TAG, "updateLocation: " + e.getMessage());
            }
        // With no best provider, neither the display update nor the request happens, even if a
        // cached fix was found above.
        if (bestProvider != null) {
            //noinspection MissingPermission
            updateLocation((loc == null) ? locationManager.getLastKnownLocation(bestProvider) : loc);
            locationManager.requestLocationUpdates(bestProvider, DateUtils.MINUTE_IN_MILLIS, 0, locationListener);
        }
    }

    /**
     * Shared by both checkboxes: it toggles the field and button, then re-applies the list filter.
     */
    private void onDateToggled(EditText editText, ImageButton button, boolean isChecked)
    {
        setDateFieldEnabled(editText, button, isChecked);
        refreshSearchFragment();
    }

    private void setDateFieldEnabled(EditText editText, ImageButton button, boolean isChecked)
    {
        editText.setEnabled(isChecked);
        button.setEnabled(isChecked);
    }

    /**
     * If the privacy URL fails to parse, the builder gets null. The form is shown only once
     * onConsentFormLoaded fires; consentForm is assigned before load() so that callback can reach
     * it. Both personalized and non-personalized options are offered.
     */
    private void showConsentForm(Context context)
    {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
            {
            }

            @Override
            public void onConsentFormLoaded()
            {
                consentForm.show();
            }

            @Override
            public void onConsentFormError(String errorDescription)
            {
                // Consent form not loaded.
                Log.e(TAG, "onConsentFormError: ");
            }

            @Override
            public void onConsentFormOpened()
            {
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Re-filters only when the list is the current fragment; with the editor open, nothing
     * happens.
     */
    private void refreshSearchFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof LogListFragment) {
            ((LogListFragment) fragment).applyFilter();
        }
    }

    /**
     * An empty string means no lower bound. Otherwise the field's date is combined with 00:00:01
     * and formatted with LogEntry.ISO_DATE_TIME. getDateToFilter uses 23:59:59, so both end days
     * are covered.
     */
    public String getDateFromFilter()
    {
        return cbDateFrom.isChecked() ? LogEntry.ISO_DATE_TIME.format(DateFormatter.getInstance().parseDateTime(edDateFrom.getText().toString(), "00:00:01")) : "";
    }

    public String getDateToFilter()
    {
        return cbDateTo.isChecked() ? LogEntry.ISO_DATE_TIME.format(DateFormatter.getInstance().parseDateTime(edDateTo.getText().toString(), "23:59:59")) : "";
    }

    /**
     * An empty query only brings back the info toolbar. A non-empty query clears the date filters,
     * closes search and puts the ad back.
     */
    @Override
    public void onSearchCollapsed(boolean isQueryEmpty)
    {
        if (isQueryEmpty) {
            showInfoToolbar();
        } else {
            closeSearchToolbar();
            attachAdView();
        }
    }

    /**
     * Unticking a box that was ticked fires its listener, which disables the field and re-filters
     * the list.
     */
    private void closeSearchToolbar()
    {
        if (cbDateFrom != null) cbDateFrom.setChecked(false);
        if (cbDateTo != null) cbDateTo.setChecked(false);
        findViewById(R.id.view_toolbar_search).setVisibility(View.GONE);
        findViewById(R.id.view_toolbar_info).setVisibility(View.VISIBLE);
        searchActive = false;
    }

    /**
     * Swaps the toolbars back without touching searchActive or the checkboxes.
     */
    private void showInfoToolbar()
    {
        findViewById(R.id.view_toolbar_search).setVisibility(View.GONE);
        findViewById(R.id.view_toolbar_info).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the picker on the date already in the field, read in UTC or local time according to
     * the display preference. Picker months are zero-based, so month 2 is written back as 3, in
     * day.month.year order, and the list is then re-filtered.
     */
    private void showDatePicker(View v)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone((AppPrefs.getInstance().isDisplayUtc() ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault()));
        calendar.setTime(DateFormatter.getInstance().parseDate(((EditText) v).getText().toString()));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        final EditText dateField = (EditText) v;
        DatePickerDialog picker = new DatePickerDialog(LogActivity.this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                dateField.setText(String.format(Locale.getDefault(), "%s.%s.%d", MaidenheadGrid.twoDigits(day), MaidenheadGrid.twoDigits(month + 1), year));
                refreshSearchFragment();
            }
        }, year, month, day);
        picker.show();
    }

    /**
     * Re-adds the single AdView only while the container is empty, so repeated calls never add it
     * twice.
     */
    public void attachAdView()
    {
        if (adContainer != null && adView != null) {
            if (adContainer.getChildCount() < 1) {
                adContainer.addView(adView);
            }
        }
    }

    /**
     * Saves the search flag that onCreate and onRestoreInstanceState read back under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("search_active", searchActive);
        super.onSaveInstanceState(outState);
    }

    /**
     * Detaches the ad without destroying it, so attachAdView can add the same view again.
     */
    public void removeAdViews()
    {
        if (adContainer != null) adContainer.removeAllViews();
    }

    /**
     * Reads the same key as onCreate, after the views have been restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            searchActive = savedInstanceState.getBoolean("search_active");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
