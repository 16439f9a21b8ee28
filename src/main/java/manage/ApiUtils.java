package manage;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads values parsed from JSON (String, Number, Boolean, List, Map or null) as the type the
 * caller wants. null gives null, 0, false or an empty list.
 */
public class ApiUtils {

    /**
     * A whole number gives its digits without a decimal part, so 5.0 reads as "5".
     */
    public static String getString(Object o) {
        // Only whole values drop the decimal part: 5.0 gives "5", 5.5 gives "5.5".
        if (o instanceof Number && ((Number) o).doubleValue() == Math.rint(((Number) o).doubleValue())) {
            return String.valueOf(((Number) o).longValue());
        }
        return o == null ? null : o.toString();
    }

    /**
     * A string that is not a number (e.g. an edition hash that purgeEditions sorts by) reads as 0.
     */
    public static int getInt(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            // Parsed as double first, so "3.9" gives 3, truncated toward zero.
            return (int) Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Double getDouble(Object o) {
        if (o == null) {
            return 0.0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        // A non-numeric string throws NumberFormatException here, unlike getInt.
        return Double.parseDouble(o.toString());
    }

    /**
     * True for Boolean true, the strings "true" and "1", and any number other than 0.
     */
    public static boolean getBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && (o.toString().equals("true") || o.toString().equals("1"));
    }

    public static ArrayList array(Object o) {
        // A new list, so callers may change it without touching the source; a non-list throws.
        return o == null ? new ArrayList() : new ArrayList((List) o);
    }
}
