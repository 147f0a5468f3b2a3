/*
 * Map marker that also draws a text label near its point, outlined in white with a black shadow;
 * the overridden draw sends every frame through drawLabel.
 */
package com.syririo.logger.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class LabelOverlay extends Marker {
    private String label;
    private Paint paint;

    public LabelOverlay(MapView mapView, String label) {
        super(mapView);
        this.label = label;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShadowLayer(5.0f, 5.0f, 5.0f, Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void drawLabel(Canvas c, MapView mV) {
        // The marker draws first, which updates mPositionPixels to the point's screen position for
        // this frame.
        super.draw(c, mV, false);

        //get the screen position (pixels) of the GeoPoint
        float x = mPositionPixels.x;
        float y = mPositionPixels.y;

        //draw the label text
        c.drawText(label, x - 60, y - 40, paint);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        drawLabel(canvas, mapView);
    }


}
