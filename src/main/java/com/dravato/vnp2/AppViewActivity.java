/*
 * Hosts the main screen as a drawer layout: a full-size content area that shows one web-app tab at
 * a time, and a left drawer 80% of the screen wide that holds a menu view, with an optional
 * overlay laid over the content. onCreate builds the views, registers a connectivity receiver that
 * onDestroy unregisters, subscribes to named messages on the shared MessageHandlerManager and
 * calls load, which shows the configured start tab, the menu and the overlay. Later messages open
 * or close the drawer, switch tabs, and on a purchase return to the start tab and open a document.
 * Orientation is kept in a static field and each change is broadcast as an orientationChange
 * message.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.artifex.mupdfdemo.PdfActivity;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.gui.UIView;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;
import manage.network.NetworkChangeReceiver;

import org.apache.commons.lang3.StringUtils;

/**
 * Messages arrive through messageReceived only for the names registered in onCreate.
 */
public class AppViewActivity extends Activity  implements MessageReceiver {
    DrawerLayout drawerLayout;
    NavigationView navigationViewLeft;
    UIView leftMenuView;
    UIView contentView;
    /**
     * Assigned in onCreate, so it points at the most recently created instance; nothing in this
     * class resets it.
     */
    public static AppViewActivity shared;
    /**
     * Id of the tab shown in contentView; loadAppTab sets it only for ids the configuration knows,
     * and onBackPressed compares it with start_tab.
     */
    String currentTab = null;
    /**
     * loadAppTab detaches and clears this view before adding the next one, so at most one tab view
     * sits in contentView at a time.
     */
    WebAppView webAppView;
    WebAppView menu;
    UIView currentContent;
    private ActionBarDrawerToggle drawerToggle;
    private OverlayView overlayView;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Last orientation this class broadcast, as a Configuration ORIENTATION_ constant; it starts
     * at 0, which is ORIENTATION_UNDEFINED, so the first landscape or portrait reading is always
     * sent.
     */
    public static int orientation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppViewActivity.shared = this;

        // Runs before the isOnline check further down in this method.
        NetworkChangeReceiver.refreshConnection(this);

        // Registered for the connectivity change broadcast; onDestroy unregisters the same
        // receiver.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, filter);

        Window window = getWindow();
        // setStatusBarColor only takes effect while the translucent status flag is cleared and the
        // window draws system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Theme.color("color_status_bar"));

        this.drawerLayout = new DrawerLayout(this);
        drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setContentView(drawerLayout);


        // Added first and without gravity, so DrawerLayout treats it as the main content rather
        // than a drawer.
        contentView = new UIView(this);
        contentView.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.addView(contentView);

        // Utility.getScreenPercentWidth(0.8f) makes the drawer 80% of the screen width; the LEFT
        // gravity is what makes DrawerLayout slide leftMenuView in as a drawer.
        DrawerLayout.LayoutParams dl = new DrawerLayout.LayoutParams(Utility.getScreenPercentWidth(0.8f), ViewGroup.LayoutParams.MATCH_PARENT);
        dl.gravity = Gravity.LEFT;

        leftMenuView = new UIView(this);


        leftMenuView.setLayoutParams(dl);
        drawerLayout.addView(leftMenuView);


        // ActionBarDrawerToggle will take care of opening and closing of drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

       manageEditions.getSharedInstance().purgeEditions();

        MessageHandlerManager.sharedManager().listenToMessage("orientationChange", this);


        // showMenu and hideMenu drive the drawer; changeTab, changeMainTab and ProductBuyed swap
        // the tab shown, as handled in messageReceived.
        MessageHandlerManager.sharedManager().listenToMessage("showMenu", this);
        MessageHandlerManager.sharedManager().listenToMessage("hideMenu", this);
        MessageHandlerManager.sharedManager().listenToMessage("changeTab", this);
        MessageHandlerManager.sharedManager().listenToMessage("changeMainTab", this);
        MessageHandlerManager.sharedManager().listenToMessage("ProductBuyed", this);


        // Called after the registrations above, so the start tab, the menu and any overlay exist
        // before the listener below is built.
        this.load();
        OrientationEventListener mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            // With THRESHOLD at 0, isLandscape matches only a reading of exactly 90 degrees and
            // isPortrait only 0 or 360; any other angle, such as 45 or 270, changes nothing.
            int THRESHOLD = 0;

            private boolean isLandscape(int orientation) {
                return orientation >= (90 - THRESHOLD) && orientation <= (90 + THRESHOLD);
            }

            private boolean isPortrait(int orientation) {
                return ((orientation >= (360 - THRESHOLD) && orientation <= 360) || (orientation >= 0 && orientation <= (0 + THRESHOLD)));
            }

            @Override
            public void onOrientationChanged(int orientation) {
                // Each branch returns early when the stored orientation already matches, so a
                // message goes out only on a switch: readings 90, 90, 0 send landscape once, then
                // portrait once.
                if (isLandscape(orientation)) {
                    if (AppViewActivity.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) return;
                    AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    Utility.Log("Orientation Refresh Landscape");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
                } else if (isPortrait(orientation)) {
                    if (AppViewActivity.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) return;
                    AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                    Utility.Log("Orientation Refresh Portrait");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
                }
            }
        };





        // The push token is posted to the configured push URL only when online and a non-blank
        // token is stored; result, code and error are not read.
        if (NetworkChangeReceiver.isOnline) {
            if (StringUtils.isNotBlank(Versioning.get("push_token"))) {
                HashMap<String, String> send = new HashMap<String, String>();
                send.put("token", Versioning.get("push_token"));
                ClientRest.request(Configuration.shared.url("push"), send, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
                    @Override
                    public void ready(String result, Integer code, String error) {

                    }
                });

            }
        }

        Utility.Log("App view activity open");

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.Log("App view on resume");

        // Checked on every resume. A type of locale, in any case, opens the link inside
        // WebViewActivity with nativeApp set; browser hands the link to the system through
        // ACTION_VIEW; any other type, or a null map, does nothing.
        Map<String, String> notification_action = MyFirebaseMessagingService.getActions(this);
        if (notification_action != null) {
            if ("locale".equalsIgnoreCase(notification_action.get("type"))) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(AppViewActivity.this, WebViewActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("url", ApiUtils.getString(notification_action.get("link")));
                        i.putExtra("nativeApp", true);
                        startActivity(i);
                    }
                });
            } else if ("browser".equalsIgnoreCase(notification_action.get("type"))) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ApiUtils.getString(notification_action.get("link"))));
                this.startActivity(i);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utility.Log("App view on restart");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utility.Log("App View on new intent");
    }

    /**
     * The overlay is added only when the configuration has one and none is attached yet, so
     * calling load again does not stack overlays.
     */
    public void load() {


        this.loadAppTab(ApiUtils.getString(Configuration.shared.get("start_tab")));
        this.loadMenu();
        Utility.Log("OVERLAY VIEW");
        Utility.Log(Configuration.shared.overlay + "");
        if (Configuration.shared.overlay != null && overlayView == null) {
            overlayView = new OverlayView(this, Configuration.shared.overlay);
            // Added to contentView after the start tab's view, so it is drawn above it.
            contentView.addView(overlayView);
        }
    }

    /**
     * Does nothing when no overlay is attached; clearing the field lets load add a new overlay
     * later and makes onBackPressed fall through to its tab handling.
     */
    public void removeOverlayView() {
        if (overlayView != null) {
            overlayView.removeFromSuperView();
            overlayView = null;
        }
    }

    /**
     * An unknown id only logs and leaves both currentTab and the shown view unchanged; otherwise
     * the old view is removed and cleared before the controller for idtab is added to fill
     * contentView.
     */
    public void loadAppTab(String idtab) {
        if (Configuration.shared.getTab(idtab) != null) {
            currentTab = idtab;
            if (webAppView != null) {
                webAppView.removeFromSuperView();
                webAppView.clear();
                webAppView = null;
            }
            webAppView = Configuration.shared.getController(this, idtab);
            contentView.addView(webAppView);
            webAppView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } else {
            Utility.Log("TAB DOESN'T EXISTS " + idtab);
        }
    }

    /**
     * The old menu is detached but, unlike a tab view, not cleared; the new menu from the
     * configuration fills leftMenuView.
     */
    public void loadMenu() {
        if (menu != null) {
            menu.removeFromSuperView();
            menu = null;
        }

        menu = Configuration.shared.getMenu(this);
        this.leftMenuView.addView(menu);
        menu.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void messageReceived(Object sender, String message, Object param) {

        if (message.equals("showMenu")) {
            this.drawerLayout.openDrawer(Gravity.START);
        }
        if (message.equals("hideMenu")) {
            this.drawerLayout.closeDrawers();

        }
        if (message != null) {
            if (message.equals("changeTab")) {
                this.runOnUiThread(() -> {
                    // A param that is not a Map is ignored: the tab stays and the drawer is left
                    // as it is.
                    if (param instanceof Map) {
                        String id = ApiUtils.getString(((Map<String, Object>) param).get("id"));
                        loadAppTab(id);
                        drawerLayout.closeDrawers();
                    }
                });
            } else if (message.equals("changeMainTab")) {
                this.runOnUiThread(() -> {
                    if (param instanceof Map) {
                        loadAppTab(Configuration.shared.get("start_tab"));
                        drawerLayout.closeDrawers();
                    }
                });

            }else if (message.equals("ProductBuyed")) {
                this.runOnUiThread(()-> {
                    loadAppTab(Configuration.shared.get("start_tab"));
                    drawerLayout.closeDrawers();
                    if(param!=null){
                        PdfActivity.open((String)param,0);
                    }
                });
            }
        }

    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.Log("Orientation Scroll onConfiguration Changed");
        if (!Utility.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (newConfig.orientation == AppViewActivity.orientation) return;
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_UNDEFINED) {
                Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display.getWidth() == display.getHeight()) {
                    Utility.Log("Orientation It's Square????");
                }
                // When the orientation is undefined, a display with width >= height (including
                // square) is treated as landscape and anything else as portrait.
                if (display.getWidth() >= display.getHeight()) {
                    Utility.Log("Orientation It's force landscape");
                    AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
                } else {
                    Utility.Log("Orientation It's force portrait");
                    AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
                }
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                Utility.Log("Orientation Landscape");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                Utility.Log("Orientation Portrait");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Utility.Log(" CURRENT TAB " + currentTab + " - " +Configuration.shared.get("start_tab"));
        if (overlayView != null) {
            this.removeOverlayView();
        } else {
            if (currentTab.equalsIgnoreCase(ApiUtils.getString(Configuration.shared.get("start_tab")))) {
                super.onBackPressed();
            } else {
                this.loadAppTab(ApiUtils.getString(Configuration.shared.get("start_tab")));
            }
        }

    }
}
