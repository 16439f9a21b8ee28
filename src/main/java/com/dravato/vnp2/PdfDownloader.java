package com.dravato.vnp2;

import java.util.ArrayList;
import java.util.HashSet;

import manage.Utility;
import manage.downloadmanager.DownloadManager;

/**
 * Downloads the edition's page PDFs through DownloadManager (each url once at a time) and hands
 * every saved page and the download progress to the PdfManager.
 */
public class PdfDownloader {
    private PdfManager manager;
    private final HashSet<String> downloading = new HashSet<>();
    private final HashSet<String> loaded = new HashSet<>();

    public PdfDownloader(PdfManager manager) {
        this.manager = manager;
    }

    public void downloadPages(ArrayList<String> urls) {
        // The index passed is the url's position in the list, as a string.
        for (int i = 0; i < urls.size(); i++)
            downloadPage(urls.get(i), String.valueOf(i));
    }

    /**
     * A page already saved is handed over at once; otherwise it is downloaded unless it is being
     * downloaded already.
     */
    public synchronized void downloadPage(String url, String index) {
        DownloadManager dm = DownloadManager.getInstance();
        if (dm.fileIsDownloaded(url))
            loaded(url, index, dm.filePath(url));
        else if (downloading.add(url))
            dm.download(url, path -> loaded(url, index, path));
    }

    private synchronized void loaded(String url, String index, String path) {
        downloading.remove(url);
        // After release, or for a failed download, the page is dropped and the url can be
        // requested again.
        if (manager == null || path == null)
            return;
        Utility.Log("PAGE " + index + " -> " + path);
        loaded.add(url);
        manager.loadedPdfPath(Integer.parseInt(index), path);
        // Percent of distinct saved urls, in integer division: 3 of 12 pages gives 25.
        manager.refreshProgress(loaded.size() * 100 / manager.getPdfUrlArray().size());
    }

    /**
     * Nothing reaches the manager after this.
     */
    public synchronized void release() {
        manager = null;
    }
}
