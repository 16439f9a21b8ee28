/*
 * A plain ProgressBar subclass that only passes its constructor arguments on to ProgressBar.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The reader's download progress bar.
 */
public class DoubleProgress extends ProgressBar {
    public DoubleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
