/*
 * Singleton holding the remote setup, loaded in a fixed order: getAppRoutingInfo stores the
 * configuration url, loadConfiguration fetches the map from it (or the saved overload restores the
 * last saved copy) and apply spreads it into theme, overlay, Versioning and Resources. url,
 * getTab, getController and getMenu read that applied map, and loadLanguage needs its "urls" to
 * find the language file. i18n reads the language map, falling back until loadLanguage succeeds.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import manage.ApiUtils;
import manage.CacheData;
import manage.Resources;
import manage.Utility;
import manage.Versioning;
import manage.server.API;

/**
 * The app's remote configuration: routing, the configuration map (theme, tabs, menu, urls,
 * resources, versioning), the language strings and the tab screens built from them.
 */
public class Configuration {
    public static final Configuration shared = new Configuration();

    /**
     * Replaced as a whole by each apply.
     */
    public HashMap configuration = new HashMap();
    public Map theme = new HashMap();
    public Map overlay;
    private String configurationUrl;
    /**
     * Empty until loadLanguage succeeds, so i18n then returns defaults or keys.
     */
    private Map language = new HashMap();

    public String get(String key) {
        return ApiUtils.getString(configuration.get(key));
    }

    public void getAppRoutingInfo(Consumer<Boolean> cb) {
        // The callback gets true only when a body arrived; a failed call leaves configurationUrl
        // as it was.
        API.getSharedInstance().engineCall(Utility.context.getString(R.string.routing_url), (command, id, body) -> {
            if (body != null)
                configurationUrl = ApiUtils.getString(body.get("configuration"));
            cb.accept(body != null);
        }, "routing");
    }

    public void loadConfiguration(Consumer<HashMap> cb) {
        // configurationUrl must already be set by getAppRoutingInfo.
        API.getSharedInstance().engineCall(configurationUrl, (command, id, body) -> {
            if (body != null) {
                apply(body);
                // Saved only after apply, so the saved overload can later restore this exact map
                // without network.
                CacheData.getSharedInstance().saveJsonWithData(body, "configuration", false);
            }
            cb.accept(body);
        }, "configuration");
    }

    /**
     * Applies the configuration saved by the last load, without network.
     */
    public void loadConfiguration(Consumer<HashMap> cb, boolean saved) {
        // The boolean only selects this overload; its value is not read.
        HashMap data = (HashMap) CacheData.getSharedInstance().getSavedJsonData("configuration");
        if (data != null)
            apply(data);
        cb.accept(data);
    }

    private void apply(HashMap data) {
        configuration = data;
        // theme and overlay become null when the map lacks them.
        theme = (Map) data.get("theme");
        overlay = (Map) data.get("overlay");
        Map<String, Object> versioning = (Map<String, Object>) data.get("versioning");
        // The map must contain "versioning"; each entry is stored as a string setting.
        for (Map.Entry<String, Object> e : versioning.entrySet())
            Versioning.getInstance().setValue(e.getKey(), ApiUtils.getString(e.getValue()));
        // Replaces the image list that loadResources later downloads.
        Resources.shared.setImages((Map<String, String>) data.get("resources"));
    }

    public void loadLanguage(Consumer<HashMap> cb) {
        API.getSharedInstance().engineCall(url("language"), (command, id, body) -> {
            if (body != null)
                language = body;
            cb.accept(body);
        }, "language");
    }

    public void loadResources(Consumer<Boolean> cb) {
        // The callback always gets true, even when images were skipped as failed.
        Resources.shared.download(() -> cb.accept(true));
    }

    public String url(String name) {
        return ApiUtils.getString(((Map) configuration.get("urls")).get(name));
    }

    /**
     * The named url with each "{key}" replaced by the URL-encoded value of args.
     */
    public String url(String name, Map<String, String> args) {
        String url = url(name);
        for (Map.Entry<String, String> e : args.entrySet())
            url = url.replace("{" + e.getKey() + "}", Uri.encode(e.getValue()));
        return url;
    }

    public String i18n(String key) {
        return i18n(key, null);
    }

    /**
     * The language string of key, else def, else the key itself.
     */
    public String i18n(String key, String def) {
        String value = ApiUtils.getString(language.get(key));
        if (value != null)
            return value;
        // With no language loaded and no default, i18n("offline") returns "offline".
        return def != null ? def : key;
    }

    public Map getTab(String id) {
        for (Object o : ApiUtils.array(configuration.get("tabs"))) {
            Map tab = (Map) o;
            // The first tab with a matching id wins; later duplicates are never reached.
            if (ApiUtils.getString(tab.get("id")).equals(id))
                return tab;
        }
        return null;
    }

    public WebAppView getController(Context context, String id) {
        Map tab = getTab(id);
        WebAppView view = new WebAppView(context);
        // getBoolean counts true, "true", "1" and any nonzero number as showing the top bar.
        view.showTopBar(ApiUtils.getBoolean(tab.get("topbar")));
        if (tab.get("adv") != null)
            view.showAdv((Map) tab.get("adv"));
        // Tab screens load with no extra query args.
        view.loadWebApp(ApiUtils.getString(tab.get("webapp")), null);
        return view;
    }

    public WebAppView getMenu(Context context) {
        WebAppView view = new WebAppView(context);
        view.loadWebApp(ApiUtils.getString(((Map) configuration.get("menu")).get("webapp")), null);
        return view;
    }
}
