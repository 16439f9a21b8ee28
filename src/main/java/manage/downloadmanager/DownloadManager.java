package manage.downloadmanager;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import manage.Utility;
import manage.connection.NSURLConnection;
import manage.connection.NSURLConnectionReceiver;

/**
 * Downloads URLs into the app's "downloads" folder, one file per URL named by the URL-encoded URL,
 * so a file name starts with the encoded form of any prefix of its URL.
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final Context context;
    private final File dir;

    public interface Listener {
        /** The saved file's path, or null when the download failed. */
        void downloaded(String path);
    }

    private DownloadManager(Context c) {
        context = c;
        // mkdirs is harmless when the folder exists; if it cannot be made, createTempFile in
        // download throws and the listener gets null.
        dir = new File(c.getFilesDir(), "downloads");
        dir.mkdirs();
    }

    /**
     * One instance per application context: a second call with the same context keeps it.
     */
    public static void createInstance(Context c) {
        // Compared by identity: another Context object, even of the same app, replaces the
        // instance.
        if (instance == null || instance.context != c) {
            instance = new DownloadManager(c);
        }
    }

    /**
     * Null until createInstance has been called.
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    public boolean fileIsDownloaded(String url) {
        return new File(dir, fileName(url)).exists();
    }

    public String filePath(String url) {
        return new File(dir, fileName(url)).getAbsolutePath();
    }

    public void deleteFileStartWithUrl(String url) {
        String prefix = fileName(url);
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                f.delete();
            }
        }
    }

    /**
     * Downloads are never held back, so there is nothing to resume (callers only pass false).
     */
    public void activePause(boolean pause) {
    }

    /**
     * GETs the URL and replaces its file only once the whole body is written; on failure the old
     * file stays. The listener is called on the request's background thread.
     */
    public void download(String url, Listener l) {
        new NSURLConnection(url, new NSURLConnectionReceiver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(byte[] data) {
                try {
                    // The temporary file is made in the same folder, so the rename stays within
                    // one file system and a half-written body never has the final name.
                    File tmp = File.createTempFile("download", ".tmp", dir);
                    FileUtils.writeByteArrayToFile(tmp, data);
                    File file = new File(dir, fileName(url));
                    tmp.renameTo(file);
                    l.downloaded(file.getAbsolutePath());
                } catch (IOException e) {
                    Utility.Log("DOWNLOAD NOT SAVED " + url + " " + e);
                    l.downloaded(null);
                }
            }

            @Override
            public void onFailure(int code, String body) {
                Utility.Log("DOWNLOAD FAILED " + code + " " + url);
                l.downloaded(null);
            }

            @Override
            public void onFinish() {
            }
        }, NSURLConnection.RequestType.GET, null, true);
    }

    private static String fileName(String url) {
        try {
            // UTF-8 is a charset every Java platform must support, so this exception cannot
            // happen.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
