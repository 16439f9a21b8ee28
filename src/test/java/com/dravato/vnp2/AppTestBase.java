package com.dravato.vnp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.artifex.mupdfdemo.PdfActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import manage.Utility;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;
import stubserver.StubServer;

/**
 * Runs the app against the server stand-in: each test starts from a fresh install, with the
 * process-wide singletons of the previous test cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshInstall() throws Exception {
        StubServer.start();
        // The stub server's state outlives a test, so its lists and switches are put back to empty
        // and false.
        StubServer.bought.clear();
        StubServer.grantCredits = false;
        StubServer.verifyAnswer = false;
        // The message bus is a process-wide singleton with no way to stop listening, so its
        // private map is cleared by reflection to drop the previous test's receivers.
        Field listeners = MessageHandlerManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map) listeners.get(MessageHandlerManager.sharedManager())).clear();
        Configuration.shared.configuration = new HashMap();
        Configuration.shared.theme = new HashMap();
        Configuration.shared.overlay = null;
        PdfActivity.pdfActivity = null;
        PopupContentView.dismiss();
        MainActivity.stopExit = false;
    }

    /** Runs the main looper until cond holds; fails after 20 s. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Work posted to the main looper, such as API callbacks, runs only when the looper is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            // Checked after the condition, so a condition already true passes even at the
            // deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets background requests progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity and follows it to the activity it opens when the start is done. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AppViewActivity follow(MainActivity main) {
        return started(main, AppViewActivity.class);
    }

    static AppViewActivity startApp() {
        return follow(launch());
    }

    /** Builds the activity of class cls that from starts next. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // peek above left the intent queued; this takes it off, so the next call sees the
        // following one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The views of that type in the tree of v, v included, in drawing order. */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Preorder: a group comes before its children, and children keep their index order.
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /** The page's side of a screen: the "App" interface of its first Web. */
    static Web page(View v) {
        // Fails with IndexOutOfBoundsException when v holds no Web.
        return (Web) shadowOf(find(v, Web.class).get(0)).getJavascriptInterface("App");
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) Utility.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo network;

    /** Takes the device's network away or gives it back, and lets the app see it. */
    static void setOnline(boolean online) {
        // The network is saved only when going offline, so setOnline(true) must follow a
        // setOnline(false) to get it back.
        if (!online)
            network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
        // Only the shadow changes and no broadcast is sent, so isOnline is refreshed directly.
        NetworkChangeReceiver.refreshConnection(Utility.context);
        assertEquals(online, NetworkChangeReceiver.isOnline);
    }
}
