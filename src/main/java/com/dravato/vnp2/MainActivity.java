/*
 * Sets up the app at start-up: it goes fullscreen, keeps phones in portrait and initializes
 * app-wide pieces, namely icon fonts, cookies for web views and java.net, the image loader, the
 * database, the download manager, the cache directory, payments and the REST client's looper,
 * before showing an Updater view. loadAll then refreshes a logged-in user's data and starts the
 * updater, at most once per instance because of the started flag. ConnectionResumed messages call
 * loadAll again, and STOP_EXIT sets the static stopExit flag that makes the back key send
 * KEY_BACK_PRESS instead of taking its default action. On tablets, orientation changes are stored
 * in a static field and broadcast as orientationChange.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.CookieHandler;
import java.util.HashMap;

import manage.CacheData;
import manage.Database;
import manage.UserData;
import manage.Utility;
import manage.WebkitCookieManagerProxy;
import manage.connection.ClientRest;
import manage.downloadmanager.DownloadManager;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;
import manage.network.NetworkChangeReceiver;
import manage.server.API;

public class MainActivity extends Activity implements API.APIInterface, MessageReceiver {
    Updater  updaterView;
    RelativeLayout view;
    /**
     * Kept apart from AppViewActivity.orientation; each class stores and compares its own value,
     * which starts at 0, ORIENTATION_UNDEFINED.
     */
    public static int orientation;
    /**
     * Static, so the value is shared by all instances; in this class only a STOP_EXIT message
     * changes it.
     */
    public static boolean stopExit = false;

    /**
     * Set by the first loadAll call, after which later calls do nothing.
     */
    boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote debugging of web content is on only when BuildConfig.DEBUG is true.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        Utility.Log("START APP");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Phones are locked to portrait before any content is set; tablets may rotate.
        if (!Utility.isTablet(this)) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Iconify.with(new FontAwesomeModule());
        NetworkChangeReceiver.refreshConnection(this);
        MessageHandlerManager.sharedManager().listenToMessage("STOP_EXIT",this);

        CookieManager.getInstance().setAcceptCookie(true);
        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy();

        Utility.mainActivity = this;
        Utility.context = getApplicationContext();
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // WeakMemoryCache holds memory-cached images through weak references, so the garbage
        // collector can reclaim them; disk caching still applies through the default options.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .build();

        // ImageLoader must be initialized with this configuration before any image is loaded
        // through it.
        ImageLoader.getInstance().init(config);
        Database.createInstance(getApplicationContext());
        DownloadManager.createInstance(getApplicationContext());
        CacheData.getSharedInstance().cacheDir(this); //Inizialize cachedir of the application
        Payment.shared.setup(getApplicationContext());

        CookieManager webCookieManager = CookieManager.getInstance();
        webCookieManager.setAcceptCookie(true);
        // Becomes the default cookie handler for java.net connections, kept apart from the webkit
        // CookieManager used by web views.
        java.net.CookieManager systemCookieManager = new java.net.CookieManager();
        CookieHandler.setDefault(systemCookieManager);
        ClientRest.getInstance().setLooper(this.getMainLooper());

        Database.createInstance(getApplicationContext());
        DownloadManager.createInstance(getApplicationContext());

        view = new RelativeLayout(this);
        setContentView(view);
        // The updater fills the root view and loads its own view before loadAll asks it for
        // updates.
        updaterView = new Updater(this);
        view.addView(updaterView);
        updaterView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updaterView.loadView();
        this.loadAll();



        OrientationEventListener mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            // With THRESHOLD at 0, only readings of exactly 90 count as landscape and exactly 0 or
            // 360 as portrait; every other angle is ignored.
            int THRESHOLD = 0;
            private boolean isLandscape(int orientation) {

                return orientation >= (90 - THRESHOLD) && orientation <= (90 + THRESHOLD);
            }

            private boolean isPortrait(int orientation) {
                return ((orientation >= (360 - THRESHOLD) && orientation <= 360) || (orientation >= 0 && orientation <= (0 + THRESHOLD)));
            }

            @Override
            public void onOrientationChanged(int orientation) {
                // The early returns mean a message goes out only when the stored orientation
                // changes, e.g. readings 0, 0, 90 send portrait once and then landscape once.
                if (isLandscape(orientation)) {
                    if (MainActivity.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) return;
                    MainActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    Utility.Log("Orientation Refresh Landscape");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", MainActivity.orientation, this);
                } else if (isPortrait(orientation)) {
                    if ( MainActivity.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) return;
                    MainActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                    Utility.Log("Orientation Refresh Portrait");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", MainActivity.orientation, this);
                }


            }
        };


        // Registered after the first loadAll, so a ConnectionResumed message reaches a loadAll
        // whose started flag is already set.
        MessageHandlerManager.sharedManager().listenToMessage("ConnectionPaused",this);
        MessageHandlerManager.sharedManager().listenToMessage("ConnectionResumed",this);
        MessageHandlerManager.sharedManager().listenToMessage("finishLoading",this);
        Utility.Log("Create Application");

    }

    @Override
    public void messageReceived(Object sender, String message, Object param) {

        if (message.equals("ConnectionResumed")) {
          this.loadAll();
        }else if(message.equals("ConnectionPaused")){
        }else if(message.equals("finishLoading")){
        }else if(message.equals("STOP_EXIT")){
            if((boolean)param){
                stopExit = true;
            }else{
                stopExit = false;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utility.Log("Mainactivity ON new intent");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && stopExit) {
            MessageHandlerManager.sharedManager().sendMessage("KEY_BACK_PRESS",null,this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.Log("Orientation Scroll onConfiguration Changed");
        if (!Utility.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // A configuration that matches the stored orientation sends nothing. When the
            // orientation is undefined, a display with width >= height is treated as landscape.
            if (newConfig.orientation == MainActivity.orientation) return;
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_UNDEFINED) {
                Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display.getWidth() == display.getHeight()) {
                    Utility.Log("Orientation It's Square????");
                }
                if (display.getWidth() >= display.getHeight()) {
                    Utility.Log("Orientation It's force landscape");
                    MainActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", MainActivity.orientation, this);
                } else {
                    Utility.Log("Orientation It's force portrait");
                    MainActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", MainActivity.orientation, this);
                }
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                MainActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                Utility.Log("Orientation Landscape");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", MainActivity.orientation, this);
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                MainActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                Utility.Log("Orientation Portrait");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", MainActivity.orientation, this);
            }
        }
    }

    /**
     * Only the first call does any work. A logged-in user's data is requested: a non-null result
     * is saved, a null one logs the user out. loadUpdates is called outside that callback, right
     * after the request is made.
     */
    public void loadAll ( ) {

        if(!started) {
            started = true;
            Utility.Log("Start updates...");
            if (UserData.isLogged()) {
                UserData.update(data -> {
                    if (data != null)
                        UserData.save(data);
                    else UserData.logout();
                });
            }

            this.updaterView.loadUpdates();
        }
    }

    @Override
    public void apiCallBack(String command, String cmd_id, HashMap body) {
        HashMap info = (HashMap)body.get("versioning");
        Utility.Log("Resources " + info.get("resources").toString());
    }

}
