/*
 * Checks MaidenheadGrid's conversions between locators and coordinates and its distance text.
 * latitudeOf and longitudeOf give the centre of the square a locator names, in either letter case,
 * or null when the locator is malformed. toLocator goes the other way, with optional extra digits.
 * formatDistance measures between two locators.
 */
package com.syririo.logger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaidenheadGridTest {

    @Test
    public void locatorGivesCentreOfItsSquare() {
        // Traced: J is field 9, giving longitude 0, and N is 13, giving latitude 40. The digit 8
        // adds 8° of latitude, and d adds 3 × 2.5′ plus half a subsquare, 1.25′, giving 48.1458.
        // For longitude, 5 adds 10° and t adds 19 × 5′ + 2.5′ = 1.625°, giving 11.625.
        assertEquals(48.1458, MaidenheadGrid.latitudeOf("JN58td"), 0.001);
        assertEquals(11.625, MaidenheadGrid.longitudeOf("jn58TD"), 0.001);
        // A four-character square is 2° by 1°, so its centre is 1° east and 0.5° north of the
        // corner.
        assertEquals(51.5, MaidenheadGrid.latitudeOf("JO91"), 0.05);
        assertEquals(19.0, MaidenheadGrid.longitudeOf("JO91"), 0.05);
        assertEquals(-22.8958, MaidenheadGrid.latitudeOf("GG87jc"), 0.001);
        assertEquals(-43.2083, MaidenheadGrid.longitudeOf("GG87jc"), 0.001);
        // X in a digit place gives null.
        assertNull(MaidenheadGrid.latitudeOf("JO9X"));
        assertNull(MaidenheadGrid.longitudeOf("ZO"));
    }

    @Test
    public void nonDigitInADigitPlaceIsNoLocator() {
        assertNull(MaidenheadGrid.latitudeOf("JN7-"));
        assertNull(MaidenheadGrid.latitudeOf("JN58td7-"));
        assertNull(MaidenheadGrid.longitudeOf("JN-8"));
        assertNull(MaidenheadGrid.longitudeOf("JN58td-7"));
    }

    @Test
    public void positionGivesLocator() throws Exception {
        assertEquals("KO02mf", MaidenheadGrid.toLocator(52.2297f, 21.0122f, false));
        // true adds two more digits to the six-character locator.
        assertEquals("KO02mf15", MaidenheadGrid.toLocator(52.2297f, 21.0122f, true));
        assertEquals("GG87jc", MaidenheadGrid.toLocator(-22.9068f, -43.1729f, false));
        assertEquals("JN58td", MaidenheadGrid.toLocator(MaidenheadGrid.latitudeOf("JN58td"),
                MaidenheadGrid.longitudeOf("JN58td"), false));
        // Latitude 90 and longitude 181 are out of range and throw.
        assertThrows(Exception.class, () -> MaidenheadGrid.toLocator(90f, 0f, false));
        assertThrows(Exception.class, () -> MaidenheadGrid.toLocator(10f, 181f, false));
    }

    @Test
    public void distanceBetweenLocators() {
        String text = MaidenheadGrid.formatDistance("JN58td", "KO02mf");    // Munich - Warsaw, ~809 km
        // All non-digits are stripped before parsing, and the value may be within 5 km of 809.
        assertEquals(text, 809, Integer.parseInt(text.replaceAll("\\D", "")), 5);
        assertNull(MaidenheadGrid.formatDistance("JN", "KO02mf"));
    }
}
