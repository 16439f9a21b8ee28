package com.dravato.vnp2;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

import manage.ApiUtils;

/**
 * Ad banner: a WebView showing the ad's "url".
 */
public class AdvView extends WebView {
    public AdvView(Context context, Map adv) {
        super(context);
        // JavaScript is enabled before the load so the ad page runs with it.
        getSettings().setJavaScriptEnabled(true);
        loadUrl(ApiUtils.getString(adv.get("url")));
    }
}
