package manage;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Keeps JSON data between runs as files named &lt;name&gt;.json in the app's "cache" folder.
 */
public class CacheData {
    private static final CacheData instance = new CacheData();
    private File dir;

    public static CacheData getSharedInstance() {
        return instance;
    }

    /**
     * Must run before any load or save, as the folder is unset until then.
     */
    public void cacheDir(Context c) {
        dir = new File(c.getFilesDir(), "cache");
        dir.mkdirs();
    }

    /**
     * Maps come back as HashMap (LinkedHashMap), lists as ArrayList; a missing file or a saved
     * null gives null.
     */
    public Object getSavedJsonData(String name) {
        try {
            // A new mapper per call; a parse failure also gives null.
            return new ObjectMapper().readValue(new File(dir, name + ".json"), Object.class);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The boolean is false at every caller and changes nothing.
     */
    public void saveJsonWithData(Object data, String name, boolean unused) {
        try {
            // Overwrites the whole file; a failed write is only logged.
            new ObjectMapper().writeValue(new File(dir, name + ".json"), data);
        } catch (IOException e) {
            Utility.Log("CACHE SAVE FAILED " + name + " " + e);
        }
    }
}
