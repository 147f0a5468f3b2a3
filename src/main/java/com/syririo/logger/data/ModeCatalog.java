/*
 * Catalogues radio modes as pairs of family and submode, and converts between a single mode name
 * and such a pair. Per-family LinkedHashSets of upper-case submode names feed a static initializer
 * that fills the shared modeList, where each family is followed by its submodes. resolveMode and
 * normalizeMode collapse a mode and a submode into one string, and parseModeEntry maps one name
 * back to a pair by searching the sets. Static field initializers and the static block run in
 * textual order, so the sets must stay declared above the block that reads them.
 */
package com.syririo.logger.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

public class ModeCatalog {

    /**
     * Public, static and mutable, so every caller sees the same list. It is filled by the static
     * block below, and nothing in this class removes entries from it.
     */
    public static ArrayList<com.syririo.logger.data.ModeCatalog.ModeEntry> modeList = new ArrayList<>();
    private static final LinkedHashSet<String> ssbModes = new LinkedHashSet<>(Arrays.asList(
            "USB", "LSB"
    ));
    /**
     * MFSK16 is listed twice. The set keeps one copy at its first position, third after FT4 and
     * JS8, so the MFSK part of modeList has one MFSK16 entry.
     */
    private static final LinkedHashSet<String> mfskModes = new LinkedHashSet<>(Arrays.asList(
        "FT4",
            "JS8",
        "MFSK16",
        "FSQCALL",
        "FST4",
        "MFSK4",
        "MFSK8",
        "MFSK11",
        "MFSK16",
        "MFSK22",
        "MFSK31",
        "MFSK32",
        "MFSK64",
        "MFSK128"
    ));
    private static final LinkedHashSet<String> pskModes = new LinkedHashSet<>(Arrays.asList(
        "FSK31",
        "PSK10",
        "PSK31",
        "PSK63",
        "PSK63F",
        "PSK125",
        "PSK250",
        "PSK500",
        "PSK1000",
        "PSKAM10",
        "PSKAM31",
        "PSKAM50",
        "PSKFEC31",
        "QPSK31",
        "QPSK63",
        "QPSK125",
        "QPSK250",
        "QPSK500",
        "SIM31"
    ));
    private static final LinkedHashSet<String> hellModes = new LinkedHashSet<>(Arrays.asList(
            "FMHELL", "FSKHELL", "HELL80", "HFSK", "PSKHELL"
    ));
    private static final LinkedHashSet<String> iscatModes = new LinkedHashSet<>(Arrays.asList(
            "ISCAT-A", "ISCAT-B"
    ));
    private static final LinkedHashSet<String> jt4Modes = new LinkedHashSet<>(Arrays.asList(
            "JT4A", "JT4B", "JT4C", "JT4D", "JT4E", "JT4F", "JT4G"
    ));
    private static final LinkedHashSet<String> jt9Modes = new LinkedHashSet<>(Arrays.asList(
            "JT9-1", "JT9-2", "JT9-5", "JT9-10", "JT9-30", "JT9A", "JT9B", "JT9C", "JT9D",
            "JT9E", "JT9E FAST", "JT9F", "JT9F FAST", "JT9G", "JT9G FAST", "JT9H", "JT9H FAST"
    ));
    private static final LinkedHashSet<String> jt65Modes = new LinkedHashSet<>(Arrays.asList(
            "JT65A", "JT65B", "JT65B2", "JT65C", "JT65C2"
    ));
    private static final LinkedHashSet<String> oliviaModes = new LinkedHashSet<>(Arrays.asList(
            "OLIVIA 4/125", "OLIVIA 4/250", "OLIVIA 8/250", "OLIVIA 8/500", "OLIVIA 16/500",
            "OLIVIA 16/1000", "OLIVIA 32/1000"
    ));
    private static final LinkedHashSet<String> chipModes = new LinkedHashSet<>(Arrays.asList(
            "CHIP64", "CHIP128"
    ));
    private static final LinkedHashSet<String> dominoModes = new LinkedHashSet<>(Arrays.asList(
            "DOMINOEX", "DOMINOF"
    ));
    private static final LinkedHashSet<String> operaModes = new LinkedHashSet<>(Arrays.asList(
            "OPERA-BEACON", "OPERA-QSO"
    ));
    private static final LinkedHashSet<String> pacModes = new LinkedHashSet<>(Arrays.asList(
            "PAC2", "PAC3", "PAC4"
    ));
    private static final LinkedHashSet<String> qra64Modes = new LinkedHashSet<>(Arrays.asList(
            "QRA64A", "QRA64B", "QRA64C", "QRA64D", "QRA64E"
    ));
    private static final LinkedHashSet<String> rosModes = new LinkedHashSet<>(Arrays.asList(
            "ROS-EME", "ROS-HF", "ROS-MF"
    ));
    private static final LinkedHashSet<String> torModes = new LinkedHashSet<>(Arrays.asList(
            "AMTORFEC", "GTOR"
    ));

    /**
     * A pair of family and submode; a bare family uses "" as its submode. Both fields are public
     * and non-final, and equals and hashCode read them, so changing an entry held in a hash-based
     * collection leaves it under the wrong hash.
     */
    public static class ModeEntry {
        public String family = "";
        public String submode = "";

        public ModeEntry() {
        }

        public ModeEntry(String family, String submode) {
            this.family = family;
            this.submode = submode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ModeEntry)) return false;
            ModeEntry other = (ModeEntry) o;
            // Both fields take part, so CW with "" and CW with "PCW" are different entries.
            return family.equals(other.family) && submode.equals(other.submode);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal entries always have
            // equal hashes.
            return 31 * family.hashCode() + submode.hashCode();
        }
    }

    /**
     * Returns submode in place of mode only when the upper-cased, trimmed submode is a known MFSK,
     * SSB or PSK submode. Otherwise it returns the trimmed mode, or "" when mode is null. A null
     * submode never matches, because contains(null) is false on these sets.
     */
    public static String resolveMode(String mode, String submode) {
        if (mode == null) {
            mode = "";
        } else {
            mode = mode.trim();
        }
        if (submode != null) {
            submode = submode.toUpperCase(Locale.getDefault()).trim();
        }
        // For example, mode "SSB" with submode " usb" returns "USB". Mode "FT8" with submode
        // "jt65a" returns "FT8", because JT65A is in none of these three sets.
        if (mfskModes.contains(submode) || ssbModes.contains(submode) || pskModes.contains(submode)) {
            mode = submode;
        }
        return mode;
    }

    /**
     * Any non-empty submode wins over mode after upper-casing and trimming. A whitespace-only
     * submode therefore yields "". The submode input is checked for emptiness before trimming.
     */
    public static String normalizeMode(String mode, String submode) {
        if (mode == null) {
            mode = "";
        } else {
            mode = mode.trim();
        }
        if (submode != null  && !submode.isEmpty()) {
            // For example, mode "MFSK" with submode "ft4" returns "FT4", and mode " FM " with a
            // null submode returns "FM".
            mode = submode.toUpperCase(Locale.getDefault()).trim();
        }
        return mode;
    }

    static {
        // The size check means the block adds nothing if modeList already holds entries. The calls
        // below add families in the order written, which is the order callers see.
        if (modeList.size() == 0) {
            modeList.addAll(toModeEntries(Arrays.asList("AM", "ARDOP", "ATV", "C4FM")));
            modeList.addAll(buildModeEntries("CHIP", chipModes));
            modeList.addAll(toModeEntries(Arrays.asList("CLO", "CONTESTI")));
            // Families without a submode set are added entry by entry: the bare family first, then
            // its single submode, such as PCW.
            modeList.add(new ModeEntry("CW", ""));
            modeList.add(new ModeEntry("CW", "PCW"));
            modeList.add(new ModeEntry("DIGITALVOICE",""));
            modeList.addAll(buildModeEntries("DOMINO", dominoModes));
            modeList.addAll(toModeEntries(Arrays.asList("DSTAR", "FAX", "FM", "FSK441", "FT8")));
            modeList.addAll(buildModeEntries("HELL", hellModes));
            modeList.addAll(buildModeEntries("ISCAT", iscatModes));
            modeList.addAll(buildModeEntries("JT4", jt4Modes));
            modeList.add(new ModeEntry("JT6M", ""));
            modeList.addAll(buildModeEntries("JT9", jt9Modes));
            modeList.add(new ModeEntry("JT44", ""));
            modeList.addAll(buildModeEntries("JT65", jt65Modes));
            modeList.addAll(buildModeEntries("MFSK", mfskModes));
            modeList.addAll(toModeEntries(Arrays.asList("MSK144", "MT63")));
            modeList.addAll(buildModeEntries("OLIVIA", oliviaModes));
            modeList.addAll(buildModeEntries("OPERA", operaModes));
            modeList.addAll(buildModeEntries("PAC", pacModes));
            modeList.add(new ModeEntry("PAX", ""));
            modeList.add(new ModeEntry("PAX", "PAX2"));
            modeList.add(new ModeEntry("PKT", ""));
            modeList.addAll(buildModeEntries("PSK", pskModes));
            modeList.addAll(toModeEntries(Arrays.asList("PSK2K","Q15")));
            modeList.addAll(buildModeEntries("QRA64", qra64Modes));
            modeList.addAll(buildModeEntries("ROS", rosModes));
            modeList.add(new ModeEntry("RTTY", ""));
            modeList.add(new ModeEntry("RTTY", "ASCI"));
            modeList.add(new ModeEntry("RTTYM", ""));
            modeList.addAll(buildModeEntries("SSB", ssbModes));
            modeList.addAll(toModeEntries(Arrays.asList("SSTV","T10","THOR")));
            modeList.add(new ModeEntry("THRB", ""));
            modeList.add(new ModeEntry("THRB", "THRBX"));
            modeList.addAll(buildModeEntries("TOR", torModes));
            modeList.addAll(toModeEntries(Arrays.asList("V4", "VOI", "WINMOR", "WSPR")));
        }
    }

    /**
     * Returns the bare family first and then one entry per submode in set order. For example,
     * "CHIP" with chipModes gives CHIP/"", then CHIP/CHIP64, then CHIP/CHIP128.
     */
    private static ArrayList<ModeEntry> buildModeEntries(String family, LinkedHashSet<String> submodes) {
        ArrayList<ModeEntry> entries = new ArrayList<>();
        entries.add(new ModeEntry(family, ""));
        for (String submode : submodes) {
            entries.add(new ModeEntry(family, submode));
        }
        return entries;
    }

    /**
     * Each name becomes its own family with an empty submode, for modes that have no submodes.
     */
    private static ArrayList<ModeEntry> toModeEntries(Collection<String> names) {
        ArrayList<ModeEntry> entries = new ArrayList<>();
        for (String name : names) {
            entries.add(new ModeEntry(name,""));
        }
        return entries;
    }

    /**
     * This is an instance method that reads only static sets, so callers need a ModeCatalog
     * object. The sets are tested in a fixed order and the first one holding the name sets the
     * family; a name found in none of them becomes the family itself with an empty submode. For
     * example, "psk31" gives PSK/PSK31, " ft8 " gives FT8/"", and null gives an empty family and
     * an empty submode.
     */
    public ModeEntry parseModeEntry(String modeIn) {
        String m = modeIn != null ? modeIn.toUpperCase().trim() : "";
        // The sets hold upper-case names, so they are looked up with the normalised value.
        modeIn = m;
        ModeEntry modeEntry = new ModeEntry();
        modeEntry.family = m;
        modeEntry.submode = "";
        if (mfskModes.contains(modeIn)) {
            modeEntry.family = "MFSK";
            modeEntry.submode = modeIn;
        } else if (pskModes.contains(modeIn)) {
            modeEntry.family = "PSK";
            modeEntry.submode = modeIn;
        } else if (ssbModes.contains(modeIn)) {
            modeEntry.family = "SSB";
            modeEntry.submode = modeIn;
        } else if (hellModes.contains(modeIn)) {
            modeEntry.family = "HELL";
            modeEntry.submode = modeIn;
        } else if (iscatModes.contains(modeIn)) {
            modeEntry.family = "ISCAT";
            modeEntry.submode = modeIn;
        } else if (dominoModes.contains(modeIn)) {
            modeEntry.family = "DOMINO";
            modeEntry.submode = modeIn;
        } else if (chipModes.contains(modeIn)) {
            modeEntry.family = "CHIP";
            modeEntry.submode = modeIn;
        } else if (jt4Modes.contains(modeIn)) {
            modeEntry.family = "JT4";
            modeEntry.submode = modeIn;
        } else if (jt9Modes.contains(modeIn)) {
            modeEntry.family = "JT9";
            modeEntry.submode = modeIn;
        } else if (jt65Modes.contains(modeIn)) {
            modeEntry.family = "JT65";
            modeEntry.submode = modeIn;
        } else if (oliviaModes.contains(modeIn)) {
            modeEntry.family = "OLIVIA";
            modeEntry.submode = modeIn;
        } else if (operaModes.contains(modeIn)) {
            modeEntry.family = "OPERA";
            modeEntry.submode = modeIn;
        } else if (pacModes.contains(modeIn)) {
            modeEntry.family = "PAC";
            modeEntry.submode = modeIn;
        } else if (qra64Modes.contains(modeIn)) {
            modeEntry.family = "QRA64";
            modeEntry.submode = modeIn;
        } else if (rosModes.contains(modeIn)) {
            modeEntry.family = "ROS";
            modeEntry.submode = modeIn;
        } else if (torModes.contains(modeIn)) {
            modeEntry.family = "TOR";
            modeEntry.submode = modeIn;
        }
        return modeEntry;
    }
}
