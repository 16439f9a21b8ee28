package com.dravato.vnp2;

import android.content.Context;

import java.util.Map;

import manage.ApiUtils;
import manage.gui.UIView;

/**
 * Full-screen overlay over the main screen: the configuration's overlay web app with a close
 * button.
 */
public class OverlayView extends UIView {
    public OverlayView(Context context, Map overlay) {
        super(context);
        fitParent();
        WebAppView webAppView = new WebAppView(context);
        // Closing goes through AppViewActivity.shared, which must exist while the overlay is
        // shown.
        webAppView.showCloseButton(() -> AppViewActivity.shared.removeOverlayView());
        // overlay must hold a "webapp" name or url.
        webAppView.loadWebApp(ApiUtils.getString(overlay.get("webapp")), null);
        addView(webAppView);
    }
}
