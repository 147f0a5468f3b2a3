/*
 * Holds a labelled point for a map: the label comes from the call argument, and latitude and
 * longitude are kept as nullable Float objects.
 */
package com.syririo.logger.data;

/**
 * Class to represent a log record marker.
 */
public class MapMarker {
    public String label;
    public Float latitude;
    public Float longitude;

    public MapMarker(String call, Float latitude, Float longitude) {
        this.label = call;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapMarker(String call, Float latitude, Float longitude, String sig) {
        this.label = call;
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
