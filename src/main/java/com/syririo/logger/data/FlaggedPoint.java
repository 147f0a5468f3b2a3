package com.syririo.logger.data;

/**
 * Keeps a position and adds a selection flag.
 */
public class FlaggedPoint extends d.b.f.e {
    public boolean selected = false;

    public FlaggedPoint(double latit, double longit) {
        super(latit, longit);
    }
}
