package manage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent string settings, kept in the SharedPreferences file "versioning" of the application
 * context. A key that was never set reads as null.
 */
public class Versioning {
    private static final Versioning instance = new Versioning();

    public static Versioning getInstance() {
        return instance;
    }

    public static String get(String key) {
        return instance.getValue(key);
    }

    public void setValue(String key, String value) {
        // apply writes in the background; the value reads back at once.
        preferences().edit().putString(key, value).apply();
    }

    public String getValue(String key) {
        return preferences().getString(key, null);
    }

    private SharedPreferences preferences() {
        // Utility.context must be set before any read or write.
        return Utility.context.getSharedPreferences("versioning", Context.MODE_PRIVATE);
    }
}
