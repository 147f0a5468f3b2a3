package com.syririo.logger.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.syririo.logger.R;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.data.LogExporter;
import com.syririo.logger.data.MaidenheadGrid;
import com.syririo.logger.view.LabelOverlay;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * Shows the loaded records that have a valid locator as markers labelled with the callsign.
 */
public class MapActivity extends AppCompatActivity {
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = findViewById(R.id.map);
        mapView.setMultiTouchControls(true);

        ArrayList<GeoPoint> points = new ArrayList<>();
        // Uses the records held by the LogExporter singleton, i.e. the log that is loaded now.
        for (LogEntry record : LogExporter.getInstance(getApplicationContext()).records) {
            // Both are null for an empty or malformed locator, and such records are left out.
            Float latitude = MaidenheadGrid.latitudeOf(record.gridsquare);
            Float longitude = MaidenheadGrid.longitudeOf(record.gridsquare);
            if (latitude == null || longitude == null) continue;
            GeoPoint point = new GeoPoint(latitude, longitude);
            LabelOverlay marker = new LabelOverlay(mapView, record.callsign);
            marker.setPosition(point);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            mapView.getOverlays().add(marker);
            // Points are added only for markers that were placed, so the box spans exactly the
            // shown markers.
            points.add(point);
        }

        // With no valid locator, no zoom is set and the map keeps its starting view.
        if (!points.isEmpty()) {
            final BoundingBox box = BoundingBox.fromGeoPoints(points);
            // The map can only fit the box once it knows its size. The 100 px border keeps the
            // labels inside, and zoom 9 caps a single marker at about a locator square.
            mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
                @Override
                public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                    // false and null make the map jump there without animation, so no animation
                    // speed is given.
                    mapView.zoomToBoundingBox(box, false, 100, 9.0, null);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, mirroring onResume.
        mapView.onPause();
        super.onPause();
    }
}
