package manage.server;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.network.NetworkChangeReceiver;

/**
 * GETs JSON objects from the server. Each answer is kept through DownloadManager under its URL,
 * so the saved answer serves when offline or when the request fails.
 */
public class API {
    private static final API instance = new API();
    /** One entry per call still waiting for its callback. */
    private final List<APIInterface> pending = Collections.synchronizedList(new ArrayList<>());

    public interface APIInterface {
        void apiCallBack(String command, String cmd_id, HashMap body);
    }

    public static API getSharedInstance() {
        return instance;
    }

    /**
     * Calls back apiCallBack(url, id, map) on the main thread; the map is null when there is no
     * answer, new or saved, that is a JSON object.
     */
    public void engineCall(String url, APIInterface receiver, String id) {
        // Registered before anything starts, so removeRequest can cancel the call at any point
        // before its callback.
        pending.add(receiver);
        DownloadManager dm = DownloadManager.getInstance();
        // The saved answer is used directly only when offline; online, or with nothing saved, the
        // server is asked.
        if (!NetworkChangeReceiver.isOnline && dm.fileIsDownloaded(url)) {
            answer(url, receiver, id);
        } else {
            // Success has replaced the saved file; failure has left the old one, if any.
            dm.download(url, path -> answer(url, receiver, id));
        }
    }

    /**
     * Callbacks of calls that receiver made and that have not answered yet are dropped.
     */
    public void removeRequest(APIInterface receiver) {
        // Removes every entry of this receiver, one per outstanding call.
        pending.removeAll(Collections.singleton(receiver));
    }

    private void answer(String url, APIInterface receiver, String id) {
        HashMap body = null;
        try {
            // A missing file, bad JSON or JSON that is not an object all throw an IOException here
            // and leave body null.
            body = new ObjectMapper().readValue(new File(DownloadManager.getInstance().filePath(url)), HashMap.class);
        } catch (IOException e) {
            Utility.Log("API NO ANSWER " + url + " " + e);
        }
        HashMap result = body;
        // Parsing runs on the calling thread; only the callback is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // remove takes one entry, so each answered call uses up one registration; a receiver
            // removed meanwhile gets nothing.
            if (pending.remove(receiver)) {
                receiver.apiCallBack(url, id, result);
            }
        });
    }
}
