/*
 * Extends the osmdroid GeoPoint coordinate with a public selection flag that starts false.
 */
package com.syririo.logger.data;

import org.osmdroid.util.GeoPoint;

public class FlaggedPoint extends GeoPoint {
    public boolean selected = false;

    public FlaggedPoint(double latit, double longit) {
        super(latit, longit);
    }
}
