/*
 * Checks how LogEntry.applyMode splits a typed mode into a family (mode) and a submode, and what
 * getModeName and getNormalizedMode report. The checks start from the default a new entry takes
 * from AppPrefs.
 */
package com.syririo.logger.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeCatalogTest extends LogTestBase {

    @Test
    public void applyModeSetsFamilyAndSubmode() throws Exception {
        LogEntry entry = new LogEntry();                // AppPrefs' default mode
        assertEquals("FM|", entry.mode + "|" + entry.submode);
        entry.applyMode("USB");
        assertEquals("SSB|USB|USB", entry.mode + "|" + entry.submode + "|" + entry.getModeName());
        entry.applyMode("JT9A");
        // For JT9A, getModeName shows the family JT9 while getNormalizedMode gives the submode.
        assertEquals("JT9|JT9A|JT9|JT9A",
                entry.mode + "|" + entry.submode + "|" + entry.getModeName() + "|" + entry.getNormalizedMode());
        entry.applyMode("JT9");                         // the family it shows keeps the submode
        assertEquals("JT9|JT9A", entry.mode + "|" + entry.submode);
        entry.applyMode("CW");
        // A mode with no submode clears the one kept from JT9A.
        assertEquals("CW|", entry.mode + "|" + entry.submode);
        entry.applyMode(" lsb ");                        // as typed
        assertEquals("SSB|LSB", entry.mode + "|" + entry.submode);
    }
}
