package com.syririo.logger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModeCatalogTest extends LogTestBase {

    private static ModeCatalog.ModeEntry mode(String family, String submode) {
        return new ModeCatalog.ModeEntry(family, submode);
    }

    @Test
    public void catalogueListsEachModeOnceAfterItsFamily() {
        List<ModeCatalog.ModeEntry> modes = ModeCatalog.modeList;
        assertEquals(modes.size(), new HashSet<>(modes).size());
        // ModeAdapter finds a family header by an equal new entry
        assertEquals(mode("MFSK", "FT4"), modes.get(modes.indexOf(mode("MFSK", "")) + 1));
        assertEquals(mode("SSB", "USB"), modes.get(modes.indexOf(mode("SSB", "")) + 1));
        assertNotEquals(mode("SSB", "USB"), mode("SSB", "LSB"));
        assertNotEquals(mode("SSB", ""), mode("USB", ""));
    }

    @Test
    public void applyModeSetsFamilyAndSubmode() throws Exception {
        LogEntry entry = new LogEntry();                // AppPrefs' default mode
        assertEquals("FM|", entry.mode + "|" + entry.submode);
        entry.applyMode("USB");
        assertEquals("SSB|USB|USB", entry.mode + "|" + entry.submode + "|" + entry.getModeName());
        entry.applyMode("JT9A");
        assertEquals("JT9|JT9A|JT9|JT9A",
                entry.mode + "|" + entry.submode + "|" + entry.getModeName() + "|" + entry.getNormalizedMode());
        entry.applyMode("JT9");                         // the family it shows keeps the submode
        assertEquals("JT9|JT9A", entry.mode + "|" + entry.submode);
        entry.applyMode("CW");
        assertEquals("CW|", entry.mode + "|" + entry.submode);
    }
}
