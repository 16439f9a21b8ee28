package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.artifex.mupdfdemo.PdfActivity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import manage.Utility;
import manage.message.MessageHandlerManager;

/**
 * WebView of the app's web pages. Its JavaScript interface "App" is the only way the pages reach
 * the app; the interface methods run their work on the main thread.
 */
public class Web extends WebView {
    private static final ObjectMapper mapper = new ObjectMapper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WeakReference<WebAppView> webAppViewWeakReference;
    public Map<String, String> initArgs;

    public Web(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        // Every @JavascriptInterface method of this class can be called by any page this view
        // loads.
        addJavascriptInterface(this, "App");
    }

    /**
     * An absolute http(s) url as it is, else the server's web app of that name.
     */
    public void loadWebApp(String nameOrUrl) {
        String url = nameOrUrl.startsWith("http://") || nameOrUrl.startsWith("https://") ? nameOrUrl
                : Configuration.shared.url("webapp", Collections.singletonMap("name", nameOrUrl));
        // initArgs must be set before loading to reach the page.
        loadUrl(withArgs(url));
    }

    public void loadLocalApp(String name) {
        loadUrl(withArgs("file:///android_asset/" + name + ".html"));
    }

    public void loadWeb(String url) {
        // Loaded as given, without initArgs.
        loadUrl(url);
    }

    public void clear() {
        destroy();
    }

    private String withArgs(String url) {
        if (initArgs == null)
            return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : initArgs.entrySet())
            builder.appendQueryParameter(e.getKey(), e.getValue());
        return builder.build().toString();
    }

    /**
     * Sends the message with jsonParam parsed (a map, a boolean, or null when it is no JSON).
     */
    @JavascriptInterface
    public void sendMessage(String name, String jsonParam) {
        Utility.Log("WEB MESSAGE " + name + " " + jsonParam);
        // Parsed on the calling bridge thread; only the dispatch moves to the main thread.
        Object param = parse(jsonParam);
        mainHandler.post(() -> MessageHandlerManager.sharedManager().sendMessage(name, param, this));
    }

    private static Object parse(String json) {
        try {
            // Malformed or null input gives null instead of an exception reaching the page.
            return mapper.readValue(json, Object.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the edition at page (0-based); -1 opens the remembered page.
     */
    @JavascriptInterface
    public void openEdition(String hash, int page) {
        mainHandler.post(() -> PdfActivity.open(hash, page));
    }

    /**
     * JSON of the stored edition, "null" when it is not stored.
     */
    @JavascriptInterface
    public String getEdition(String hash) {
        try {
            // Runs on the bridge thread, not the main thread, and answers the page synchronously.
            return mapper.writeValueAsString(manageEditions.getSharedInstance().getEdition(hash));
        } catch (Exception e) {
            return "null";
        }
    }

    @JavascriptInterface
    public void purchase(String productId, String editionId, String titleId) {
        // The view's context must be an Activity.
        mainHandler.post(() -> Payment.shared.purchaseEditionId((Activity) getContext(), ok -> {
            // Only a successful purchase is announced, as "ProductBuyed" with the edition id.
            if (ok)
                MessageHandlerManager.sharedManager().sendMessage("ProductBuyed", editionId, this);
        }, productId, editionId, titleId));
    }
}
