// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

import java.io.File;
import java.net.URL;

/**
 * Fetches page files for the reader; the app implements it and reports each file to the Receiver.
 */
public abstract class AbstractDownloader {
    public interface Receiver {
        void onDownloadCompleted(File file, int index);
    }

    private Receiver receiver;

    public AbstractDownloader(Receiver r) {
        receiver = r;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public abstract boolean isEncrypt();

    public abstract byte[] decryptFile(File f);

    public abstract void startDownloadPage(URL page, int index);

    public abstract String getDownloadLabel(int index);
}
