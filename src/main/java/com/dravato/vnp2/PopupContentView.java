package com.dravato.vnp2;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import manage.gui.UIView;

/**
 * Full-size layer shown over the reader; open popups are kept in a list so they can be closed
 * all at once or one at a time (back).
 */
public class PopupContentView extends UIView {
    private static final ArrayList<PopupContentView> popups = new ArrayList<>();

    public PopupContentView(Context context) {
        super(context);
        fitParent();
        // Taps on the popup must not reach the reader below.
        setClickable(true);
        // Registered on creation, even before it is shown.
        popups.add(this);
    }

    public void addContent(View v) {
        addView(v);
    }

    public static void dismiss() {
        // Removed in creation order; the list is cleared afterwards.
        for (PopupContentView popup : popups)
            popup.removeFromSuperView();
        popups.clear();
    }

    public static boolean isShowing() {
        return !popups.isEmpty();
    }

    /**
     * Closes the newest popup.
     */
    public static void backForDismiss() {
        // Needs at least one open popup.
        popups.remove(popups.size() - 1).removeFromSuperView();
    }
}
