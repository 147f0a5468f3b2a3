// Stand-in for Google's consent library (not the real library): no network, no UI.
package com.google.ads.consent;

/**
 * Only EEA here; the real enum also has DISABLED and NOT_EEA.
 */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA
}
