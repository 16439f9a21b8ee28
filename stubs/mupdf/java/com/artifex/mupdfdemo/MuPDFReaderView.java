// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import manage.Utility;

/**
 * A plain reader showing one page of its MuPDFPageAdapter at a time: a horizontal fling turns the
 * page, a single tap goes to the page overlay under it or else to the TapActionListener, a double
 * tap goes to the TapActionListener.
 */
public class MuPDFReaderView extends FrameLayout {
    private MuPDFPageAdapter adapter;
    private int current = 0;
    private ViewGroup page;
    private TapActionListener tapActionListener;
    private OnChangedPageListener onChangedPageListener;
    private final GestureDetector detector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }
    };

    public MuPDFReaderView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    int next = current + (velocityX < 0 ? 1 : -1);
                    if (next == adapter.getCount()) {
                        onChangedPageListener.onScrollToEnd();
                    }
                    setDisplayedViewIndex(next);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap((int) e.getRawX(), (int) e.getRawY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                tapActionListener.onDoubleTap();
                return true;
            }
        });
    }

    public void setTapActionListener(TapActionListener l) {
        tapActionListener = l;
    }

    public void setOnChangedPageListener(OnChangedPageListener l) {
        onChangedPageListener = l;
    }

    public void setAdapter(MuPDFPageAdapter a) {
        adapter = a;
        adapter.registerDataSetObserver(observer);
        showPage();
    }

    public int getCurrentIndex() {
        return current;
    }

    /**
     * Shows page i (from 0); an index outside the pages is ignored.
     */
    public void setDisplayedViewIndex(int i) {
        if (i < 0 || i >= adapter.getCount()) {
            return;
        }
        boolean changed = i != current;
        current = i;
        showPage();
        if (changed && onChangedPageListener != null) {
            onChangedPageListener.onChangedPage(i);
        }
    }

    /**
     * Every touch is consumed and goes only to the gesture detector, so there is no pinch zoom or
     * panning, unlike MuPDF's ReaderView, which scales and scrolls its pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    public void release() {
        adapter.unregisterDataSetObserver(observer);
        removeAllViews();
        page = null;
        adapter = null;
        tapActionListener = null;
        onChangedPageListener = null;
    }

    private void showPage() {
        Utility.Log("SHOW PAGE " + current);
        removeAllViews();
        page = (ViewGroup) adapter.getView(current, null, this);
        addView(page, new LayoutParams((int) MuPDFPageAdapter.pageSizes.x, (int) MuPDFPageAdapter.pageSizes.y, Gravity.CENTER));
    }

    // rx, ry: raw screen coordinates of the tap.
    private void tap(int rx, int ry) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            if (v instanceof PageOverlay && ((PageOverlay) v).contains(rx, ry)) {
                ((PageOverlay) v).onClick();
                return;
            }
        }
        tapActionListener.onSingleTap();
    }
}
