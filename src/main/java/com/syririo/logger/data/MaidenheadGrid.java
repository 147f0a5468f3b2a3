/*
 * Converts between Maidenhead grid locators and degrees of latitude and longitude, and measures
 * the distance between two locators. latitudeOf and longitudeOf decode a locator of up to eight
 * characters to the centre of the smallest cell it names. distanceBetween passes both results to
 * Android Location objects, and formatDistance rounds that distance to kilometres. toLocator goes
 * the other way, peeling off each level from the shifted coordinates with successive modulo steps.
 */
package com.syririo.logger.data;

import android.location.Location;

import java.util.Locale;

public class MaidenheadGrid {

    /**
     * Returns metres from Location.distanceTo, or null when either locator fails to decode.
     */
    public static Float distanceBetween(String myLocator, String dstLocator) {
        Float distance = null;
        Float myLat = latitudeOf(myLocator);
        Float myLon = longitudeOf(myLocator);
        Float dstLat = latitudeOf(dstLocator);
        Float dstLon = longitudeOf(dstLocator);

        if (myLat != null && myLon != null && dstLat != null && dstLon != null) {
            Location a = new Location("my");
            a.setLatitude(myLat);
            a.setLongitude(myLon);

            Location b = new Location("dst");
            b.setLatitude(dstLat);
            b.setLongitude(dstLon);

            distance = a.distanceTo(b);
        }
        return distance;
    }

    /**
     * Returns formatted string with distance in km between two locators
     *
     * @param myLocator  my locator
     * @param dstLocator other QTH locator
     * @return string with distance in kilometers
     */
    public static String formatDistance(String myLocator, String dstLocator) {
        // Needs at least four characters on both sides, so a bare two-letter field is never
        // measured; e.g. 1234567 m prints as "~1235km" in the default locale.
        if (myLocator.length() > 3 && dstLocator.length() > 3) {
            Float distance = distanceBetween(myLocator, dstLocator);
            if (distance != null) {
                return String.format(Locale.getDefault(), "~%.0fkm", (distance / 1000));
            }
        }
        return null;
    }

    public static Float latitudeOf(String locator) {
        float latitude;
        String loc = locator.toUpperCase().trim();
        // The second character is the latitude field, 10° tall: 'N' gives (78-65)*10-90 = 40, its
        // southern edge; a letter outside A–R, or a locator under two characters, yields null.
        if (loc.length() > 1 && loc.charAt(1) <= 'R' && loc.charAt(1) >= 'A') {// latitude
            latitude = (loc.charAt(1) - 65) * 10 - 90;
        } else
            return null;
        // The defaults centre the result within any level that is missing: 5° is half a field,
        // about 0.5° is half a square and about 0.0208° is half a subsquare. So "JN97" gives
        // 40+7+0.499998+0.02083325 ≈ 47.52.
        float minutes = 5;
        float sec1 = 0.499998f;
        float sec2 = 0.02083325f;
        // Square digits are read only with at least four characters, subsquare letters with six
        // and extended digits with eight; a bad character at any level that is read returns null
        // rather than a partial value.
        if (loc.length() > 3) {
            if (loc.charAt(3) <= '9' && loc.charAt(3) >= '0') {
                minutes = (Character.getNumericValue(loc.charAt(3)));
            } else return null;
            if (loc.length() > 5) {
                if (loc.charAt(5) <= 'X' && loc.charAt(5) >= 'A') {
                    sec1 = (loc.charAt(5) - 65) * 0.0416665f;
                } else return null;
                if (loc.length() > 7) {
                    if (loc.charAt(7) <= '9' && loc.charAt(7) >= '0') {
                        sec2 = (Character.getNumericValue(loc.charAt(7))) * 0.004166f;
                    } else return null;
                }
            }
        }
        return latitude + minutes + sec1 + sec2;
    }

    public static Float longitudeOf(String locator) {
        float longitude;
        String loc = locator.toUpperCase().trim();
        if (loc.length() > 1 && loc.charAt(0) <= 'R' && loc.charAt(0) >= 'A') {// longitude
            // The first character is the longitude field, 20° wide: 'J' gives 9*20-180 = 0.
            longitude = (loc.charAt(0) - 65) * 20 - 180;
        } else
            return null;
        // Longitude cells are twice as wide as latitude cells, so every default doubles; "JN97"
        // gives 0+18+1+0.0417 ≈ 19.04.
        float minutes = 10;
        float sec1 = 1f;
        float sec2 = 0.0416666666f;
        if (loc.length() > 3) {
            if (loc.charAt(2) <= '9' && loc.charAt(2) >= '0') {
                minutes = (Character.getNumericValue(loc.charAt(2)) * 2);
            } else return null;
            if (loc.length() > 5) {
                if (loc.charAt(4) <= 'X' && loc.charAt(4) >= 'A') {
                    sec1 = (loc.charAt(4) - 65) * 0.083333336f;
                } else return null;
                if (loc.length() > 7) {
                    if (loc.charAt(6) <= '9' && loc.charAt(6) >= '0') {
                        sec2 = (Character.getNumericValue(loc.charAt(6))) * 0.008333f;
                    } else return null;
                }
            }
        }
        return longitude + minutes + sec1 + sec2;
    }

    public static String twoDigits(int num) {
        String result = "" + num;
        if (num < 10) {
            result = "0" + num;
        }
        return result;
    }

    /**
     * Both checks can apply: 7 becomes "007" and 42 becomes "042".
     */
    public static String threeDigits(int num) {
        String result = "" + num;
        if (num < 10) {
            result = "0" + result;
        }
        if (num < 100) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * converts latitude, longitude to Maidenhead locator
     *
     * @param latitude  az fok helyett tizedes tort
     * @param longitude az fok helyett tizedes tort
     * @param highest   real precision
     * @return locator
     */
    public static String toLocator(float latitude, float longitude, boolean highest) throws Exception {
        final char[] dig2 = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'};
        String asub = new String(dig2).toLowerCase();
        StringBuilder locator = new StringBuilder();

        // Exactly ±90° is rejected because the shifted latitude 180 would index field letter 'S',
        // which is beyond the A–R range.
        if (Float.isNaN(latitude))
            throw new Exception("lat is NaN");
        if (Float.isNaN(longitude))
            throw new Exception("lon is NaN");
        if (Math.abs(latitude) == 90)
            throw new Exception("grid squares invalid at N/S poles");
        if (Math.abs(latitude) > 90)
            throw new Exception("invalid latitude: " + latitude);
        if (Math.abs(longitude) > 180)
            throw new Exception("invalid longitude: " + longitude);

        // Shifting to non-negative ranges lets the truncating casts pick each cell. For 47.5,
        // 19.04: 199.04/20 → 9 'J' and 137.5/10 → 13 'N'; the remainders give digits 9 and 7; then
        // 1.04/0.0833 → 12 and 0.5/0.0417 → 12, both 'm', giving "JN97mm".
        longitude = (longitude + 180f) % 360f;
        latitude = latitude + 90f;

        // Longitude exactly +180 is the meridian of -180, so it wraps to 0 and field letter 'A'.
        char Alon = dig2[(int) (longitude / 20f)];
        char Alat = dig2[(int) (latitude / 10f)];

        longitude = longitude % 20;
        latitude = latitude % 10;
        String Nlon = "" + (int) (longitude / 2f);
        String Nlat = "" + (int) latitude;

        longitude = longitude % 2;
        latitude = latitude % 1;
        char Blon = asub.charAt((int) (longitude / 0.083333336f));
        char Blat = asub.charAt((int) (latitude / 0.0416665f));

        longitude = longitude % 0.083333336f;
        latitude = latitude % 0.0416665f;
        String Mlon = "";
        String Mlat = "";

        // Extended digits are appended only when highest is true; otherwise Mlon and Mlat stay
        // empty and the locator has six characters.
        if (highest) {
            Mlon = "" + (int) (longitude / 0.008333f);
            Mlat = "" + (int) (latitude / 0.004166f);
        }

        locator.append(Alon);
        locator.append(Alat);
        locator.append(Nlon);
        locator.append(Nlat);
        locator.append(Blon);
        locator.append(Blat);
        locator.append(Mlon);
        locator.append(Mlat);

        return locator.toString();
    }

}
