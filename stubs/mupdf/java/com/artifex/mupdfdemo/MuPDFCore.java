// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

import android.graphics.PointF;

/**
 * Stand-in for the renderer core: only keeps the page size in px, set by MuPDFPageAdapter.
 */
public class MuPDFCore {
    /**
     * Only a page size here; MuPDF's core opens and renders documents.
     */
    public static PointF pageSize;
}
