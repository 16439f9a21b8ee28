/*
 * Drives AppViewActivity through its pages' messages and its own buttons, checking tabs, the left
 * drawer, the overlay, back handling, the push token upload, notifications, connectivity and
 * orientation. Helpers read the URL that a screen's first Web last loaded, build webapp URLs from
 * Configuration, and record MessageHandlerManager messages into a list. Page messages and requests
 * finish later, so each test polls the main looper through waitFor before it asserts.
 */
package com.dravato.vnp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import manage.Utility;
import manage.Versioning;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;
import stubserver.StubServer;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

public class MainScreenTest extends AppTestBase {

    /**
     * The URL last passed to the first Web under the view, as its Robolectric shadow recorded it.
     */
    static String loaded(WebAppView v) {
        return shadowOf(find(v, Web.class).get(0)).getLastLoadedUrl();
    }

    /**
     * Builds the expected webapp URL for a page name from the loaded Configuration.
     */
    static String webapp(String name) {
        return Configuration.shared.url("webapp", Collections.singletonMap("name", name));
    }

    /**
     * Each message's parameter is recorded in arrival order, or its name when the parameter is
     * null. The receivers stay registered until the next test's freshInstall clears all listeners.
     */
    static List<Object> record(String... names) {
        List<Object> got = new ArrayList<>();
        for (String name : names)
            MessageHandlerManager.sharedManager().listenToMessage(name, (s, m, p) -> got.add(p == null ? m : p));
        return got;
    }

    static RelativeLayout.LayoutParams params(View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    /** Runs the drawer's slide (Robolectric draws no frames) and tells whether the menu is open. */
    static boolean menuOpen(AppViewActivity app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        app.drawerLayout.computeScroll();
        // isDrawerOpen reports the state after this one step, so callers poll it through waitFor
        // until the slide ends.
        return app.drawerLayout.isDrawerOpen(app.leftMenuView);
    }

    @Test
    public void tabsFollowTheirSettingsAndTheTabMessages() {
        AppViewActivity app = startApp();
        assertEquals(Configuration.shared.get("start_tab"), app.currentTab);
        WebAppView home = app.webAppView;
        assertEquals(webapp("home"), loaded(home));
        assertEquals(View.VISIBLE, home.getNavigationBar().getVisibility());
        // On the home tab the menu button sits inside the navigation bar.
        assertSame(home.getNavigationBar(), home.buttonCircleImage.getParent());
        assertNotNull(home.getNavigationBar().getImage().getDrawable());
        AdvView bottom = find(home, AdvView.class).get(0);
        // The bottom advert loads the url of the home tab's adv setting.
        assertEquals(((Map) Configuration.shared.getTab("home").get("adv")).get("url"), shadowOf(bottom).getLastLoadedUrl());
        assertEquals(RelativeLayout.TRUE, params(bottom).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // The Web's bottom margin equals the advert's height, so the page ends where the advert
        // begins.
        assertEquals(params(bottom).height, params(find(home, Web.class).get(0)).bottomMargin);

        // The menu is opened first so that the tab change can later be seen closing it.
        page(home).sendMessage("showMenu", "null");
        waitFor(() -> menuOpen(app));
        page(home).sendMessage("changeTab", "{\"id\":\"archive\"}");
        waitFor(() -> "archive".equals(app.currentTab));
        WebAppView archive = app.webAppView;
        assertEquals(webapp("archive"), loaded(archive));
        // The archive tab hides its navigation bar and puts its advert above the page instead of
        // below it.
        assertEquals(View.GONE, archive.getNavigationBar().getVisibility());
        AdvView top = find(archive, AdvView.class).get(0);
        assertEquals(top.getId(), params(find(archive, Web.class).get(0)).getRule(RelativeLayout.BELOW));
        waitFor(() -> !menuOpen(app));
        // The previous tab's view has been taken out of the layout.
        assertNull(home.getParent());

        // An unknown tab id keeps the same WebAppView instance.
        page(archive).sendMessage("changeTab", "{\"id\":\"nope\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(archive, app.webAppView);

        // When offline, changeMainTab returns to home, and the new view has no advert.
        setOnline(false);
        page(archive).sendMessage("changeMainTab", "{}");
        waitFor(() -> "home".equals(app.currentTab));
        assertTrue(find(app.webAppView, AdvView.class).isEmpty());
    }

    @Test
    public void theMenuButtonOpensTheDrawerAndHideMenuClosesIt() {
        AppViewActivity app = startApp();
        // The menu page lives inside the left drawer's view.
        assertSame(app.leftMenuView, app.menu.getParent());
        assertEquals(webapp("menu"), loaded(app.menu));
        app.webAppView.buttonCircleImage.performClick();
        waitFor(() -> menuOpen(app));
        page(app.menu).sendMessage("hideMenu", "null");
        waitFor(() -> !menuOpen(app));
    }

    @Test
    public void theOverlayCoversTheContentOnceUntilItsCloseButton() {
        AppViewActivity app = startApp();
        // load runs a second time after the start; finding a single OverlayView checks that the
        // overlay is not stacked twice.
        app.load();
        List<OverlayView> overlays = find(app.contentView, OverlayView.class);
        assertEquals(1, overlays.size());
        WebAppView overlay = find(overlays.get(0), WebAppView.class).get(0);
        assertEquals(webapp("overlay"), loaded(overlay));
        overlay.buttonCircleImage.performClick();
        // The close button removes the overlay at once, with no looper run needed.
        assertTrue(find(app.contentView, OverlayView.class).isEmpty());
    }

    @Test
    public void backClosesTheOverlayThenGoesToTheStartTabThenLeaves() {
        AppViewActivity app = startApp();
        // The first back press only removes the overlay shown at start.
        app.onBackPressed();
        assertTrue(find(app.contentView, OverlayView.class).isEmpty());
        page(app.webAppView).sendMessage("changeTab", "{\"id\":\"archive\"}");
        waitFor(() -> "archive".equals(app.currentTab));
        app.onBackPressed();
        // From another tab, back returns to home without finishing; from home, back finishes the
        // activity.
        assertEquals("home", app.currentTab);
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void stopExitFromAPageSetsMainActivityStopExit() {
        Web page = page(startApp().webAppView);
        // The page sends STOP_EXIT with the text true or false, and the flag is set later, so the
        // test waits for it.
        page.sendMessage("STOP_EXIT", "true");
        waitFor(() -> MainActivity.stopExit);
        page.sendMessage("STOP_EXIT", "false");
        waitFor(() -> !MainActivity.stopExit);
    }

    @Test
    public void theStoredPushTokenIsSentWhenTheMainScreenOpensOnline() {
        // The nanoTime suffixes keep the tokens unique, so a token left in StubServer.pushTokens
        // by an earlier test cannot match.
        String online = "online-" + System.nanoTime(), offline = "offline-" + System.nanoTime(), again = "again-" + System.nanoTime();
        MainActivity main = launch();
        // The token is stored only after MainActivity has started, so the upload seen here comes
        // from opening AppViewActivity.
        Versioning.getInstance().setValue("push_token", online);
        follow(main);
        waitFor(() -> StubServer.pushTokens.contains(online));

        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Versioning.getInstance().setValue("push_token", offline);
        Robolectric.buildActivity(AppViewActivity.class).setup();
        // The network is restored before the third screen is built, so the third token does go
        // out.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        Versioning.getInstance().setValue("push_token", again);
        Robolectric.buildActivity(AppViewActivity.class).setup();
        // Requests run one after another: had the offline token gone out, it would be in before this one.
        waitFor(() -> StubServer.pushTokens.contains(again));
        assertFalse(StubServer.pushTokens.contains(offline));
    }

    @Test
    public void aLocaleNotificationOpensTheWebPageScreenWhoseCloseButtonFinishesIt() {
        startApp();
        String url = webapp("page");
        Utility.context.getSharedPreferences("application", 0).edit().putString("LINK_TYPE", "locale").putString("LINK_URL", url).commit();
        AppViewActivity app = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebAppView view = find(screen.getWindow().getDecorView(), WebAppView.class).get(0);
        assertEquals(url, loaded(view));
        view.buttonCircleImage.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aConnectivityBroadcastUpdatesIsOnlineAndSendsTheChange() {
        AppViewActivity app = startApp();
        List<Object> got = record("ConnectionPaused", "ConnectionResumed");
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // The shadowed network change reaches isOnline only through this broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !NetworkChangeReceiver.isOnline && got.size() == 1);
        // A second broadcast while the network is still gone changes nothing, so no second Paused
        // message is recorded.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> NetworkChangeReceiver.isOnline);
        assertEquals(Arrays.asList("ConnectionPaused", "ConnectionResumed"), got);
    }

    static ActivityController<AppViewActivity> startController() {
        MainActivity main = launch();
        // Waits for MainActivity to ask for AppViewActivity, then builds it from that same intent
        // but keeps the controller, so tests can drive configuration changes.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(AppViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void phonesStayPortraitOnAConfigurationChange() {
        ActivityController<AppViewActivity> c = startController();
        AppViewActivity app = c.get();
        List<Object> got = record("orientationChange");
        // Changing the qualifiers alters the configuration, and configurationChange then delivers
        // it to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // The same instance shows that the activity handled the change itself and was not
        // recreated.
        assertSame(app, c.get());
        // On a phone the app asks for portrait and sends no orientationChange message.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        assertTrue(got.isEmpty());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletsSendOrientationChangeOncePerChange() {
        ActivityController<AppViewActivity> c = startController();
        // The static last orientation is reset, so the first landscape change counts whatever an
        // earlier test left in it.
        AppViewActivity.orientation = 0;
        List<Object> got = record("orientationChange");
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // A repeated landscape change sends nothing, so only two messages are expected.
        c.configurationChange();
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(Arrays.asList(ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT), got);
    }
}
