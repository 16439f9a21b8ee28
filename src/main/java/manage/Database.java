package manage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database "vnp2.db": saved editions and favourite pages.
 */
public class Database extends SQLiteOpenHelper {
    private static Database instance;
    private final Context context;

    private Database(Context c) {
        // Schema version 1; raising it calls onUpgrade, which changes nothing.
        super(c, "vnp2.db", null, 1);
        context = c;
    }

    /**
     * One instance per application context: a second call with the same context keeps it.
     */
    public static void createInstance(Context c) {
        // Compared by reference, so a different Context object replaces the instance.
        if (instance == null || instance.context != c) {
            instance = new Database(c);
        }
    }

    public static Database getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE editions (id INTEGER PRIMARY KEY AUTOINCREMENT, hash, info, edition_name, edition_title, edition_link, image, added DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE edition_page_favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, hash, page, edition_link, image, edition_name, edition_title, added DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A SELECT returns its cursor; any other statement runs at once and returns null.
     */
    public Cursor mysql_query(String sql) {
        // Leading whitespace and letter case are ignored when spotting SELECT.
        if (sql.trim().toUpperCase().startsWith("SELECT")) {
            // The caller must close the cursor.
            return getWritableDatabase().rawQuery(sql, null);
        }
        getWritableDatabase().execSQL(sql);
        return null;
    }
}
