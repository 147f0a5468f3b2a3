package com.syririo.logger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syririo.logger.R;
import com.syririo.logger.data.AppPrefs;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.MaidenheadGrid;
import com.syririo.logger.hamqth.HamQthClient;
import com.syririo.logger.hamqth.HamQthInfo;
import com.syririo.logger.hamqth.HamQthXmlParser;
import com.syririo.logger.hamqth.Session;
import com.syririo.logger.view.LabelOverlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Shows one station of the entry in "logitem": mode 1 puts its locator on a map, mode 2 looks the
 * callsign up at HamQTH and returns the found HamQthInfo as "hamqthinfo" with RESULT_OK. With
 * "swlleft" the left station of an SWL entry is shown instead of the worked one.
 */
public class InfoActivity extends AppCompatActivity {
    /**
     * Log tag, also used for the parse errors of the HamQTH reply.
     */
    private static final String TAG = InfoActivity.class.getSimpleName();
    private MapView mapView;
    private TextView infoText;
    private HamQthClient hamQthClient;
    private String callsign;
    /**
     * Id of the HamQTH request this screen waits for; replies to other requests of the shared
     * client are ignored.
     */
    private int requestId;

    /**
     * Only one listener is set on the shared client at a time, and onDestroy clears it.
     */
    private HamQthClient.ResultListener resultListener = new HamQthClient.ResultListener() {
        @Override
        public void onResult(int id, String result) {
            if (id != requestId) return;
            List items;
            try {
                items = new HamQthXmlParser().parse(result);
            } catch (IOException | XmlPullParserException e) {
                Log.e(TAG, "onResult: " + e.getMessage());
                showError(getString(R.string.err_hamqth_reply));
                return;
            }
            // One reply may hold several items, and they are handled in order. A login reply gives
            // a Session and a lookup reply gives a HamQthInfo.
            for (Object item : items) {
                if (item instanceof Session) {
                    Session session = (Session) item;
                    // A login reply holds the new session, a failed login or lookup holds the
                    // error, e.g. a wrong password or a callsign not found.
                    if (session.error != null) {
                        showError(session.error);
                    } else if (session.sessionId != null) {
                        AppPrefs.setSessionId(session.sessionId);
                        AppPrefs.setSessionTime(session.expiresAt);
                        // The login reply starts the lookup, and requestId moves to the lookup, so
                        // any later reply to the login is dropped.
                        requestId = hamQthClient.lookupCallsign(callsign, session.sessionId);
                    }
                } else if (item instanceof HamQthInfo) {
                    showInfo((HamQthInfo) item);
                }
            }
        }

        @Override
        public void onError(int id, String result) {
            // Without user or password login reports "-1" at once, before it returns its id.
            if ("-1".equals(result)) {
                showError(getString(R.string.err_hamqth_no_user));
                return;
            }
            // A redirect is followed by the client, which reports the result under the same id.
            if (id != requestId || "301".equals(result) || "302".equals(result)) return;
            showError(getString(R.string.err_hamqth_http, result));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        mapView = findViewById(R.id.map);
        infoText = findViewById(R.id.tvInfo);

        Intent intent = getIntent();
        // "logitem" must be present. Without it, the field reads below throw.
        LogEntry entry = intent.getParcelableExtra("logitem");
        boolean swlLeft = intent.getBooleanExtra("swlleft", false);
        callsign = swlLeft ? entry.stationCallsign : entry.callsign;
        String locator = swlLeft ? entry.myGridsquare : entry.gridsquare;

        // "mode" defaults to 1, which shows the map. Any other value starts a lookup.
        if (intent.getIntExtra("mode", 1) == 1) {
            showMap(locator);
        } else {
            lookUp();
        }
    }

    /**
     * Both coordinates are null for an empty or malformed locator. Then only the error text shows
     * and the map stays hidden.
     */
    private void showMap(String locator) {
        Float latitude = MaidenheadGrid.latitudeOf(locator);
        Float longitude = MaidenheadGrid.longitudeOf(locator);
        if (latitude == null || longitude == null) {
            showError(getString(R.string.err_no_locator, callsign));
            return;
        }
        findViewById(R.id.svInfo).setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        mapView.setMultiTouchControls(true);
        GeoPoint point = new GeoPoint(latitude, longitude);
        LabelOverlay marker = new LabelOverlay(mapView, callsign);
        marker.setPosition(point);
        // The pin's foot sits on the point, so the label stands above the locator's position.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(marker);
        if (AppPrefs.getInstance(getApplicationContext()).isInfoCompass()) {
            CompassOverlay compassOverlay = new CompassOverlay(this, mapView);
            compassOverlay.enableCompass();
            mapView.getOverlays().add(compassOverlay);
        }
        // Zoom 9 shows about one locator square around the single marker.
        mapView.getController().setZoom(9.0);
        mapView.getController().setCenter(point);
    }

    /**
     * Logs in first unless AppPrefs holds a session that has not expired yet; the lookup then
     * follows from the login reply in resultListener.
     */
    private void lookUp() {
        infoText.setText(getString(R.string.msg_hamqth_lookup, callsign));
        AppPrefs settings = AppPrefs.getInstance(getApplicationContext());
        hamQthClient = HamQthClient.getInstance();
        hamQthClient.setListener(resultListener);
        String sessionId = settings.getSessionId();
        // An empty id means no login has been stored yet. A stored id is used only while its
        // expiry lies in the future.
        if (!sessionId.isEmpty() && isSessionLive(settings.getSessionTime())) {
            requestId = hamQthClient.lookupCallsign(callsign, sessionId);
        } else {
            requestId = hamQthClient.login();
        }
    }

    /**
     * The expiry is kept in LogEntry.ISO_DATE_TIME form. A value that cannot be parsed counts as
     * expired, so it leads to a new login.
     */
    private boolean isSessionLive(String expiresAt) {
        try {
            return LogEntry.ISO_DATE_TIME.parse(expiresAt).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The labels array must follow the order of values and be at least as long. Null and empty
     * values are left out. Each HamQthInfo that arrives replaces the result, so the last one is
     * returned.
     */
    private void showInfo(HamQthInfo info) {
        String[] labels = getResources().getStringArray(R.array.hamqth_info_labels);
        String[] values = {info.callsign, info.nick, info.qth, info.country, info.itu, info.cq,
                info.grid, info.email, info.web, info.adrName, info.adrCity, info.adrStreet1,
                info.adrZip, info.adrCountry, info.qsl, info.qslDirect, info.eqsl, info.lotw};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        infoText.setText(text.toString().trim());
        Intent result = new Intent();
        result.putExtra("hamqthinfo", info);
        setResult(RESULT_OK, result);
    }

    private void showError(String message) {
        infoText.setText(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The osmdroid map view is told of resume and pause along with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The client is shared, so a reply arriving after this screen is gone must not reach it.
        if (hamQthClient != null) hamQthClient.setListener(null);
        super.onDestroy();
    }
}
