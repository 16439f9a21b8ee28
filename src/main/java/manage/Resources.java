package manage;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import manage.downloadmanager.DownloadManager;

/**
 * The images listed in the configuration (name to URL), downloaded through DownloadManager and
 * read back as Drawables.
 */
public class Resources {
    public static final Resources shared = new Resources();

    /** Gets the download progress in percent, on the main thread. */
    public Consumer<Number> updateCallback;

    private Map<String, String> images = new HashMap<>();

    public void setImages(Map<String, String> images) {
        // Replaced, not merged; names from an earlier configuration are dropped.
        this.images = images;
    }

    public boolean existsImage(String name) {
        String url = images.get(name);
        return url != null && DownloadManager.getInstance().fileIsDownloaded(url);
    }

    /**
     * null when the name is unknown or its file is missing.
     */
    public Drawable getImage(String name) {
        String url = images.get(name);
        return url == null ? null : Drawable.createFromPath(DownloadManager.getInstance().filePath(url));
    }

    /**
     * Downloads, one after the other, every image whose file is missing, then runs done on the
     * main thread. A failed image is skipped.
     */
    public void download(Runnable done) {
        ArrayList<String> urls = new ArrayList<>();
        for (String url : images.values()) {
            if (!DownloadManager.getInstance().fileIsDownloaded(url)) {
                urls.add(url);
            }
        }
        if (urls.isEmpty()) {
            // updateCallback must be set before download; with nothing to fetch 100 is reported at
            // once and done still follows.
            onMain(() -> updateCallback.accept(100));
        }
        downloadFrom(urls, 0, done);
    }

    private void downloadFrom(ArrayList<String> urls, int index, Runnable done) {
        if (index == urls.size()) {
            onMain(done);
            return;
        }
        DownloadManager.getInstance().download(urls.get(index), path -> {
            // Percent of this run's images, e.g. the 2nd of 4 gives 50; it is reported even when
            // that image failed.
            onMain(() -> updateCallback.accept((index + 1) * 100 / urls.size()));
            downloadFrom(urls, index + 1, done);
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
