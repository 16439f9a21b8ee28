/*
 * Robolectric tests for push messages handled by MyFirebaseMessagingService and for the store of
 * saved editions and page favourites. push feeds data pairs to a newly created service. save
 * fetches a server issue answer through API and stores it with manageEditions, and downloadPage
 * fetches an edition's first pdf through DownloadManager. The tests then read state back through
 * the shared singletons: manageEditions, managePageFavorites, Versioning, Configuration.shared and
 * the shadow NotificationManager. Most tests call startApp before touching the stores, and state
 * written in one step of a test is read by the later steps.
 */
package com.dravato.vnp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.ApiUtils;
import manage.Database;
import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;
import manage.server.API;
import stubserver.StubServer;

public class PushEditionsFavoritesTest extends AppTestBase {

    /**
     * Each call builds and creates a new service through Robolectric, so no two pushes share a
     * service instance.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments alternate key and value, so push("title", "t", "body", "b") adds two data entries.
     * An odd count throws at keyValues[i + 1].
     */
    private static void push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        for (int i = 0; i < keyValues.length; i += 2)
            b.addData(keyValues[i], keyValues[i + 1]);
        service().onMessageReceived(b.build());
    }

    /** The issue answer of the server, saved as the reader saves a readable edition. */
    private static HashMap save(String hash) {
        // Fills the "issue" url template with the hash, so each hash gets its own request and its
        // own stored url.
        String url = Configuration.shared.url("issue", Map.of("issue", hash));
        HashMap[] answer = new HashMap[1];
        // The callback stores the body in a one-element array because the lambda can only capture
        // effectively final locals. waitFor then polls until the answer has arrived.
        API.getSharedInstance().engineCall(url, (cmd, id, body) -> answer[0] = body, "init");
        waitFor(() -> answer[0] != null);
        // The first page's preview becomes the stored thumbnail, so an answer without pages fails
        // here.
        List<Map> pages = (List<Map>) answer[0].get("pages");
        manageEditions.getSharedInstance().add(hash, (String) answer[0].get("editionName"), (String) answer[0].get("label"),
                url, answer[0], (String) pages.get(0).get("preview"));
        return answer[0];
    }

    /** Downloads the first page's pdf of the edition, returns its url. */
    private static String downloadPage(HashMap edition) {
        // Returns the url rather than the local path because fileIsDownloaded, used by the tests,
        // is queried by url.
        String url = (String) ((List<Map>) edition.get("pages")).get(0).get("pdf");
        String[] path = new String[1];
        DownloadManager.getInstance().download(url, p -> path[0] = p);
        waitFor(() -> path[0] != null);
        return url;
    }

    private static List<String> hashes() {
        List<String> r = new ArrayList<>();
        // A row whose info can't be read yields a null id, which is why the purge test expects
        // null in this list.
        for (Object o : manageEditions.getSharedInstance().getEditions())
            r.add(ApiUtils.getString(((Map) o).get("id")));
        return r;
    }

    private static Notification onlyNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Fails on zero or several notifications. This is how the tests check that a second
        // message replaced the first instead of adding one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String opens(Notification n) {
        // The class of the activity that the notification's content PendingIntent would start.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void pushMessagePostsOneNotificationThatOpensTheApp() {
        // A null context stands for the app not running, and the notification then opens
        // MainActivity.
        Utility.context = null;
        push("title", "Breaking", "body", "Bridge reopens");
        Notification n = onlyNotification();
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals("Breaking", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bridge reopens", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(n));

        // The app runs: the next message replaces the first one and opens the main screen directly.
        Utility.context = RuntimeEnvironment.getApplication();
        // With a context set, the notification opens AppViewActivity. getActions returns null
        // because the message carried no link_url.
        push("title", "Second", "body", "Later");
        n = onlyNotification();
        assertEquals("Second", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AppViewActivity.class.getName(), opens(n));
        assertNull(MyFirebaseMessagingService.getActions(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void storedLinkOpensOnceAtTheNextResume() {
        MainActivity main = launch();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Builds the AppViewActivity from the intent MainActivity started, so it runs as it would
        // after launch.
        ActivityController<AppViewActivity> ctl = Robolectric.buildActivity(AppViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppViewActivity app = ctl.get();
        assertNull(shadowOf(app).getNextStartedActivity());

        String page = Configuration.shared.url("webapp", Map.of("name", "page"));
        // The link is only stored by the push. It is opened by the next pause/resume cycle, as a
        // WebViewActivity with the url extra.
        push("title", "t", "body", "b", "link_url", page);
        ctl.pause().resume();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(page, opened.getStringExtra("url"));

        // A second resume starts nothing, so the stored link is consumed on first use.
        ctl.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        // link_type "browser" makes the next resume fire ACTION_VIEW with the link as data instead
        // of the in-app web view.
        push("title", "t", "body", "b", "link_url", "https://example.com/x", "link_type", "browser");
        ctl.pause().resume();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/x", opened.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenIsSentByTheNextMainScreen() {
        startApp();
        // onNewToken only stores the token under push_token. The stub server receives it after the
        // next startApp.
        service().onNewToken("token-i6");
        assertEquals("token-i6", Versioning.get("push_token"));
        startApp();
        waitFor(() -> StubServer.pushTokens.contains("token-i6"));
    }

    @Test
    public void savedEditionsAreKeptOncePerHashAndRemovedWithTheirCorrelates() {
        startApp();
        manageEditions editions = manageEditions.getSharedInstance();
        HashMap e1 = save("e1");
        // Saving the same hash again leaves a single row, so two saves of e1 and one of e2 give a
        // count of 2.
        save("e1");
        HashMap e2 = save("e2");
        assertEquals(2, editions.getEditions().size());
        HashMap row = editions.getEdition("e1");
        assertEquals("10", ApiUtils.getString(((Map) row.get("info")).get("title_id")));
        assertEquals("Daily News", row.get("edition_name"));
        assertNull(editions.getEdition("e9"));
        // Both first pages are downloaded so the removals below can be checked against files on
        // disk.
        String page1 = downloadPage(e1), page2 = downloadPage(e2);

        // Without the cascade only the edition itself goes.
        Configuration.shared.configuration.put("titles_deletions_cascade", false);
        editions.remove("e2");
        assertEquals(List.of("e1"), hashes());
        assertFalse(DownloadManager.getInstance().fileIsDownloaded(page2));
        assertTrue(DownloadManager.getInstance().fileIsDownloaded(page1));

        // With it, e2 (title 11 under title 10, same publication) goes with e1; a favourite of
        // another edition stays.
        Configuration.shared.configuration.put("titles_deletions_cascade", true);
        managePageFavorites.getSharedInstance().add("e5", 1, "n", "t", "img", "link");
        managePageFavorites.getSharedInstance().add("e1", 2, "n", "t", "img", "link");
        // e2 is saved again (its page file is already gone) so that the cascade has a correlated
        // edition to remove with e1.
        save("e2");
        editions.remove("e1");
        assertTrue(hashes().isEmpty());
        assertFalse(DownloadManager.getInstance().fileIsDownloaded(page1));
        assertTrue(managePageFavorites.getSharedInstance().exists("e5", 1));
        // The cascade also drops e1's favourite, while the favourite of e5 survives.
        assertFalse(managePageFavorites.getSharedInstance().editionHasFavorites("e1"));

        // clean deletes every file and row.
        page2 = downloadPage(save("e2"));
        save("e3");
        // clean also removes a row whose info can't be parsed.
        insertUnreadableRow();
        editions.clean();
        // Copied into an effectively final local for the lambda.
        String file2 = page2;
        // Polls instead of asserting at once, so clean is allowed to finish after it returns.
        waitFor(() -> hashes().isEmpty() && !DownloadManager.getInstance().fileIsDownloaded(file2));
    }

    private static void insertUnreadableRow() {
        // Stores Base64 of text that is not valid JSON as info, with a fixed old added time so it
        // sorts as the oldest row.
        String bad = Base64.encodeToString("{broken".getBytes(), Base64.NO_WRAP);
        Database.getInstance().mysql_query("INSERT INTO editions (hash, info, added) VALUES ('bad', '" + bad + "', '2000-01-01 00:00:00')");
    }

    /** Rows are ordered by their added time, kept to the second. */
    private static void nextSecond() throws InterruptedException {
        // Waits a whole second so that consecutive saves get distinct added values and a definite
        // order.
        Thread.sleep(1000);
    }

    @Test
    public void purgeKeepsTheNewestAndTheEditionsWithFavourites() throws Exception {
        startApp();
        manageEditions editions = manageEditions.getSharedInstance();
        assertEquals("30", Versioning.get("limitSavedEditions"));
        // Clearing the stored value makes getLimitSavedEditions fall back to 30.
        Versioning.getInstance().setValue("limitSavedEditions", null);
        assertEquals(30, editions.getLimitSavedEditions());
        // An old row whose info can't be read stays (it has no hash to remove).
        insertUnreadableRow();
        // The unreadable row's info is read as an empty map rather than failing.
        assertTrue(((Map) editions.getEdition("bad").get("info")).isEmpty());
        save("e3");
        nextSecond();
        save("e4");
        nextSecond();
        save("e5");
        // The favourite on e3, the oldest valid save, is what keeps it through the purge.
        managePageFavorites.getSharedInstance().add("e3", 1, "n", "t", "img", "link");

        // The main screen purges with the limit in force when it opens.
        MainActivity main = launch();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The limit is changed after launch and before follow, to check which limit the purge
        // uses.
        Versioning.getInstance().setValue("limitSavedEditions", "1");
        follow(main);
        // With a limit of 1 the purge keeps the newest save, e5. It also keeps e3 for its
        // favourite and the unreadable row, and lists them newest first with the unreadable row
        // last.
        assertEquals(Arrays.asList("e5", "e3", null), hashes());

        // Setting a limit of 0 purges at once: e5 goes, while e3 and the unreadable row stay.
        editions.setLimitSavedEditions(0);
        assertEquals(Arrays.asList("e3", null), hashes());
    }

    @Test
    public void pageFavouritesAreKeptOncePerPage() throws Exception {
        startApp();
        managePageFavorites favorites = managePageFavorites.getSharedInstance();
        favorites.add("e1", 1, "Daily News", "Monday", "p1.png", "link1");
        // The repeated add of page 1 of e1 is ignored, so three favourites remain.
        favorites.add("e1", 1, "Daily News", "Monday", "p1.png", "link1");
        favorites.add("e1", 2, "Daily News", "Monday", "p2.png", "link1");
        // The pause makes e2's favourite the newest, and getFavorites lists it first.
        nextSecond();
        favorites.add("e2", 3, "Daily News", "Monday", "p3.png", "link2");
        assertTrue(favorites.exists("e1", 2));
        assertFalse(favorites.exists("e2", 1));
        assertTrue(favorites.editionHasFavorites("e2"));
        assertFalse(favorites.editionHasFavorites("e3"));

        ArrayList<HashMap> all = favorites.getFavorites();
        assertEquals(3, all.size());
        assertEquals("e2", all.get(0).get("edition"));
        // Page numbers come back from the list as strings.
        assertEquals("3", all.get(0).get("page"));
        // getFavorite reads one row by id, with keys named differently from the list: hash and
        // image instead of edition.
        HashMap newest = favorites.getFavorite((String) all.get(0).get("id"));
        assertEquals("e2", newest.get("hash"));
        assertEquals("p3.png", newest.get("image"));
        // An unknown id gives an empty map, not null.
        assertTrue(favorites.getFavorite("99").isEmpty());

        favorites.remove("e1", 2);
        // Removal works both by edition and page and by row id.
        favorites.remove((String) all.get(0).get("id"));
        assertFalse(favorites.exists("e1", 2));
        assertFalse(favorites.editionHasFavorites("e2"));
        assertTrue(favorites.exists("e1", 1));
        favorites.clean();
        assertTrue(favorites.getFavorites().isEmpty());
    }
}
