package com.dravato.vnp2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.artifex.mupdfdemo.PdfActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import manage.message.MessageHandlerManager;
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
        StubServer.bought.clear();
        StubServer.grantCredits = false;
        StubServer.verifyAnswer = false;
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
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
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
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppViewActivity.class, next).setup().get();
    }

    static AppViewActivity startApp() {
        return follow(launch());
    }
}
