/*
 * Three tests run the app against the stub server. The first launches MainActivity twice: it
 * checks the bundled splash, that update progress reaches 100, and that the app switches to
 * AppViewActivity on the "home" tab; it then checks that a second launch starts with a saved
 * splash and a #1E3A8A background. The second test plants a session cookie and a stale saved user,
 * expects the server's name to replace it, then drops the cookies and expects a logout. The third
 * calls ClientRest and API directly, and its callbacks write into one-element arrays that waitFor
 * polls, since Java lambdas cannot assign to local variables.
 */
package com.dravato.vnp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.CookieManager;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.CacheData;
import manage.UserData;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.server.API;
import stubserver.StubServer;

public class StartTest extends AppTestBase {

    @Test
    public void startRunsTheUpdatesThenOpensTheStartTab() {
        MainActivity main = launch();
        assertEquals(R.drawable.startlogo, shadowOf(main.updaterView.splash_main.getDrawable()).getCreatedFromResId());

        AppViewActivity app = follow(main);
        assertEquals(100, main.updaterView.progress.getProgress());
        assertTrue(main.isFinishing());
        assertEquals("home", app.currentTab);

        // The second start shows the saved configuration's splash before any request.
        MainActivity second = launch();
        assertEquals(Color.parseColor("#1E3A8A"), ((ColorDrawable) second.updaterView.getBackground()).getColor());
        // This only checks that the splash is no longer the bundled startlogo; it does not compare
        // it with any particular image.
        assertNotEquals(R.drawable.startlogo, shadowOf(second.updaterView.splash_main.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startRefreshesTheSavedUserAndLogsOutWhenTheServerRefuses() {
        startApp();
        // The stub server picks the user from the "session" cookie value, so this cookie decides
        // which user the refresh returns.
        CookieManager.getInstance().setCookie(Configuration.shared.url("user"), "session=reader");
        UserData.save(new HashMap(Map.of("name", "stale")));
        launch();
        waitFor(() -> "Anna Reader".equals(((Map) CacheData.getSharedInstance().getSavedJsonData("user")).get("name")));

        // With no session cookie, the user request gets a 401, and the app is expected to treat
        // that as a refusal and log out.
        CookieManager.getInstance().removeAllCookies(null);
        launch();
        waitFor(() -> !UserData.isLogged());
    }

    @Test
    public void requestsSendJsonAndCookiesAndDeliverErrorStatusesWithTheirBody() throws Exception {
        startApp();
        // Slot 1 receives the status code; waitFor keeps polling until the callback has set it.
        Object[] post = new Object[3];
        ClientRest.request(Configuration.shared.url("push"), new HashMap<>(Map.of("token", "t-1")), NSURLConnection.RequestType.POST, (r, c, e) -> post[1] = c);
        waitFor(() -> post[1] != null);
        assertEquals(200, post[1]);
        assertTrue(StubServer.pushTokens.contains("t-1"));

        Object[] refused = new Object[3];
        ClientRest.request(Configuration.shared.url("user"), null, NSURLConnection.RequestType.GET, (r, c, e) -> {
            refused[0] = r;
            refused[1] = c;
        });
        waitFor(() -> refused[1] != null);
        assertEquals(401, refused[1]);
        assertTrue(((String) refused[0]).contains("not logged"));

        CookieManager.getInstance().setCookie(Configuration.shared.url("user"), "session=subscriber");
        String[] user = new String[1];
        ClientRest.request(Configuration.shared.url("user"), null, NSURLConnection.RequestType.GET, (r, c, e) -> user[0] = r);
        waitFor(() -> user[0] != null);
        assertTrue(user[0].contains("Sam Subscriber"));

        HashMap[] issue = new HashMap[1];
        API.getSharedInstance().engineCall(Configuration.shared.url("issue", Map.of("issue", "e1")), (c, id, body) -> issue[0] = body, "init");
        waitFor(() -> issue[0] != null);
        String share = (String) ((Map) ((List) issue[0].get("pages")).get(0)).get("shareLink");
        // The share link answers with a redirect, and getFinalURL should end at the web app page
        // for edition e1, page 1.
        assertTrue(NSURLConnection.getFinalURL(share).endsWith("/webapp/page?issue=e1&page=1"));
    }
}
