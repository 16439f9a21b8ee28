package com.dravato.vnp2;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import manage.Utility;

/**
 * Horizontal strip of the page previews in the reader; a tap on a thumbnail shows that page.
 */
public class PdfCarousel extends HorizontalScrollView {
    public MuPDFReaderView pdfReaderView;
    private final int thumbWidth;
    private final int thumbHeight;
    private int indexToShow = -1;

    /**
     * w and h are the thumbnail size in dp.
     */
    public PdfCarousel(Context context, ArrayList<String> previews, String w, String h) {
        super(context);
        // w and h are parsed as floats, e.g. "100" at density 2 gives 200 px.
        thumbWidth = Utility.convertDpToPxInt(Float.parseFloat(w));
        thumbHeight = Utility.convertDpToPxInt(Float.parseFloat(h));
        LinearLayout strip = new LinearLayout(context);
        addView(strip);
        for (int i = 0; i < previews.size(); i++) {
            ImageView thumb = new ImageView(context);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, thumbHeight));
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Copied so each listener keeps its own page index.
            int index = i;
            // pdfReaderView must be set before the first tap.
            thumb.setOnClickListener(v -> pdfReaderView.setDisplayedViewIndex(index));
            strip.addView(thumb);
            ImageLoader.getInstance().displayImage(previews.get(i), thumb);
        }
    }

    public float getThumbHeight() {
        return thumbHeight;
    }

    /**
     * Scrolls to thumbnail index at the next layout (the strip may not be laid out yet).
     */
    public void showIndex(int index) {
        indexToShow = index;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (indexToShow != -1) {
            // Thumbnails sit side by side without gaps, so index 3 with 200 px thumbs scrolls to x
            // = 600.
            scrollTo(indexToShow * thumbWidth, 0);
            // Reset so later layouts do not scroll back over the user's scrolling.
            indexToShow = -1;
        }
    }
}
