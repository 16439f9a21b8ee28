// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

/**
 * Gets the taps on MuPDFReaderView that no page overlay takes.
 */
public interface TapActionListener {
    void onSingleTap();

    void onDoubleTap();
}
