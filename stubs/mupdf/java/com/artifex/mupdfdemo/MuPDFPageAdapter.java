// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import manage.Utility;

/**
 * Page views for MuPDFReaderView: a page shows its download label until its file arrives, then a
 * plain white page; the page's overlays (media contents) lie on top. A page is as big as the screen.
 */
public class MuPDFPageAdapter extends BaseAdapter implements AbstractDownloader.Receiver {
    public static PointF pageSizes;
    public int BACKGROUND_COLOR;
    private Context context;
    private ArrayList<URL> pages;
    private PdfActivity pdfActivity;
    private LinkedHashMap<String, ArrayList> mediaContents;
    private AbstractDownloader downloader;
    private HashMap<Integer, File> files = new HashMap<>();
    private HashSet<Integer> asked = new HashSet<>();

    public MuPDFPageAdapter(Context c, ArrayList<URL> pages, String hash) {
        this.context = c;
        this.pages = pages;
        pageSizes = new PointF(Utility.getScreenWidth(c), Utility.getScreenHeight(c));
        MuPDFCore.pageSize = pageSizes;
    }

    public void setPdfActivity(PdfActivity pdfActivity) {
        this.pdfActivity = pdfActivity;
    }

    public void setMediaContents(LinkedHashMap<String, ArrayList> m) {
        mediaContents = m;
    }

    public void setDownloader(AbstractDownloader d) {
        downloader = d;
    }

    public int getLastPage() {
        return pdfActivity.getCurrentPageForNextOpening();
    }

    @Override
    public void onDownloadCompleted(File file, int index) {
        Utility.Log("PAGE " + index + " READY " + file);
        files.put(index, file);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<PageOverlay> overlays = new ArrayList<>();
        FrameLayout page = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                for (PageOverlay o : overlays) {
                    o.scale(1f);
                }
            }
        };

        // A page whose file has arrived is only painted white and the file is never drawn, whereas
        // MuPDF renders the PDF page into the view.
        if (files.get(position) != null) {
            page.setBackgroundColor(Color.WHITE);
        } else {
            page.setBackgroundColor(BACKGROUND_COLOR);
            TextView label = new TextView(context);
            label.setText(downloader.getDownloadLabel(position));
            label.setTextColor(Color.GRAY);
            label.setGravity(Gravity.CENTER);
            page.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (asked.add(position)) {
                downloader.startDownloadPage(pages.get(position), position);
            }
        }

        ArrayList media = mediaContents != null ? mediaContents.get("" + (position + 1)) : null;
        if (media != null) {
            for (Object data : media) {
                PageOverlay overlay = PageOverlay.getCanvas(context, pdfActivity, (HashMap) data);
                overlay.rescale(pageSizes.x, pageSizes.y);
                LinkInfo r = overlay.getLinkInfo();
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams((int) (r.right - r.left), (int) (r.bottom - r.top));
                p.leftMargin = (int) r.left;
                p.topMargin = (int) r.top;
                page.addView(overlay, p);
                overlays.add(overlay);
            }
        }
        return page;
    }

    public void release() {
        pdfActivity = null;
        downloader = null;
        mediaContents = null;
    }
}
