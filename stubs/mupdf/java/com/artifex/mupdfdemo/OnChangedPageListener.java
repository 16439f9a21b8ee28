// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

/**
 * Told by MuPDFReaderView when the shown page changes, and when a swipe goes past the last page.
 */
public interface OnChangedPageListener {
    void onChangedPage(int newPage);

    void onScrollToEnd();
}
