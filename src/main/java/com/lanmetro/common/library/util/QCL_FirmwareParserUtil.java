package com.lanmetro.common.library.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares dotted version numbers (NAS firmware like "4.3.6" or "5.0.1.2194 build 20220322", app
 * versions like "5.2"). compare(base, other) is 1 when other is newer, 0 when equal, -1 when
 * older, -2 when either has no version number.
 */
public class QCL_FirmwareParserUtil {
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    private static ArrayList<Integer> parse(String version) {
        ArrayList<Integer> parts = new ArrayList<>();
        if (version == null) {
            return parts;
        }
        Matcher matcher = VERSION.matcher(version);
        if (matcher.find()) {
            for (String part : matcher.group().split("\\.")) {
                try {
                    parts.add(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    parts.add(Integer.MAX_VALUE);
                }
            }
        }
        return parts;
    }

    private static int compare(String base, String other) {
        ArrayList<Integer> a = parse(base);
        ArrayList<Integer> b = parse(other);
        if (a.isEmpty() || b.isEmpty()) {
            return -2;
        }
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int x = i < a.size() ? a.get(i) : 0;
            int y = i < b.size() ? b.get(i) : 0;
            if (y != x) {
                return y > x ? 1 : -1;
            }
        }
        return 0;
    }

    public static int compareNASFWversion(String baseVersion, String otherVersion) {
        return compare(baseVersion, otherVersion);
    }

    public static int compareAPPversion(String baseVersion, String otherVersion) {
        return compare(baseVersion, otherVersion);
    }

    /** Whether the firmware is at least the required version. */
    public static boolean validNASFWversion(String requiredVersion, String firmwareVersion) {
        return compare(requiredVersion, firmwareVersion) >= 0;
    }
}
