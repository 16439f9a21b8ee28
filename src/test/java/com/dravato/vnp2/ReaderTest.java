/*
 * Robolectric tests of the PDF reader, PdfActivity with its PdfManager, opened through the web app
 * view's openEdition. Each test starts the app, opens an edition, then drives the reader with
 * clicks, page indices or synthetic touch events and checks views, popups, started intents and the
 * favourites and editions stores. The helpers read PdfManager's private fields by reflection,
 * locate popups and overlays in the view tree, and advance the main looper after each touch so
 * posted work runs. Tests depend on the stub data: e1 has 4 pages and 6 articles, and e2 has 3
 * pages with one article.
 */
package com.dravato.vnp2;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.artifex.mupdfdemo.Canvas.PageOverlay;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.PdfActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;

public class ReaderTest extends AppTestBase {

    @Test
    public void openLoadsDownloadsSavesAndRemembersTheEdition() {
        AppViewActivity app = startApp();
        PdfActivity reader = open(app, "e1", 1);
        PdfManager pm = reader.pdfManager;
        // Opening e1 at page 1 loads its 6 articles and 4 pages and shows index 1.
        assertEquals(6, ((List) get(pm, "articles")).size());
        assertEquals(4, pm.pdfAdapter.getCount());
        assertEquals(1, pm.pdfReader.getCurrentIndex());

        ProgressBar bar = get(pm, "progressBar");
        // Advances the looper so the page downloads start before the progress is polled.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);  // the page downloads start
        waitFor(() -> bar.getProgress() == 100);
        assertEquals(View.GONE, bar.getVisibility());
        // The bar's threshold is 95: a progress of 94 shows it again and 95 hides it.
        pm.refreshProgress(94);
        assertEquals(View.VISIBLE, bar.getVisibility());
        pm.refreshProgress(95);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(pm.getPdfUrlArray().stream().allMatch(DownloadManager.getInstance()::fileIsDownloaded));
        // Once the pages are downloaded the shown page loses its child label.
        waitFor(() -> shownPage(pm).getChildCount() == 0);  // the label went
        assertNotNull(manageEditions.getSharedInstance().getEdition("e1"));

        // A swipe in direction -1 moves to index 2, and the reader remembers it under
        // openingPage-e1.
        swipe(pm.pdfReader, -1);
        assertEquals(2, pm.pdfReader.getCurrentIndex());
        assertEquals("2", Versioning.getInstance().getValue("openingPage-e1"));

        // The same edition only turns the page; another replaces the reader.
        page(app.webAppView).openEdition("e1", 3);
        waitFor(() -> pm.pdfReader.getCurrentIndex() == 3);
        // Turning the page of the open edition starts no new activity.
        assertNull(shadowOf(Utility.mainActivity).peekNextStartedActivity());
        PdfActivity other = open(app, "e2", 0);
        assertTrue(reader.isFinishing());
        // Destroying the old reader only after the new one exists checks that the old reader's
        // destruction leaves PdfActivity.pdfActivity on the new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(reader);  // after the new one
        assertEquals(other, PdfActivity.pdfActivity);
        assertEquals("e2", other.pdfManager.hash);
        assertEquals(3, other.pdfManager.pdfAdapter.getCount());

        // Without a page, the remembered one.
        PdfActivity again = open(app, "e1", -1);
        // Page -1 reopens at index 3, the page last set by openEdition("e1", 3).
        assertEquals(3, again.pdfManager.pdfReader.getCurrentIndex());
    }

    @Test
    public void offlineOpensSavedEditionsOnlyAndAnIssueWithoutPagesIsNotAvailable() {
        AppViewActivity app = startApp();
        open(app, "e1", 0).onBackPressed();  // closed at once, before its page downloads start
        setOnline(false);

        // The saved e1 opens offline with all 4 pages and the 3 overlays of the shown page.
        PdfActivity saved = open(app, "e1", 0);
        assertEquals(4, saved.pdfManager.pdfAdapter.getCount());
        assertEquals(3, count(shownPage(saved.pdfManager), PageOverlay.class));
        saved.onBackPressed();

        page(app.webAppView).openEdition("e2", 0);
        // e2 was never saved, so offline its reader finishes at once and shows the offline dialog.
        PdfActivity unsaved = started(Utility.mainActivity, PdfActivity.class);
        assertTrue(unsaved.isFinishing());
        assertEquals(Configuration.shared.i18n("offline"), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());

        setOnline(true);
        // An unknown hash gives the not-available dialog, and confirming it finishes the reader.
        page(app.webAppView).openEdition("none", 0);
        PdfActivity missing = started(Utility.mainActivity, PdfActivity.class);
        String notAvailable = Configuration.shared.i18n("reader.not_available");
        waitFor(() -> notAvailable.equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        SweetAlertDialog d = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertTrue(missing.isFinishing());

        // An article request that fails leaves the edition without articles.
        Map urls = (Map) Configuration.shared.configuration.get("urls");
        // Appending a suffix to the article url template makes the article request fail.
        urls.put("article", urls.get("article") + "-missing");
        PdfManager pm = open(app, "e1", 0).pdfManager;
        assertEquals(0, ((List) get(pm, "articles")).size());
        assertEquals(View.GONE, ((View) get(pm, "button_article")).getVisibility());
    }

    @Test
    public void popupsOpenFromTheToolsAndBackClosesThemThenTheReader() {
        AppViewActivity app = startApp();
        PdfActivity reader = open(app, "e1", 0);
        PdfManager pm = reader.pdfManager;

        // Summary: the local page lists the saved edition's summary and opens its pages.
        ((View) get(pm, "button_summary")).performClick();
        // The summary button opens a popup whose web view loads the local summary page for the
        // edition.
        Web summary = lastWeb(pm);
        assertEquals("file:///android_asset/summary.html?edition=e1", shadowOf(summary).getLastLoadedUrl());
        assertTrue(summary.getEdition("e1").contains("\"title\":\"City\""));
        // Opening the current edition from the summary turns the page and closes the popup.
        summary.openEdition("e1", 1);
        waitFor(() -> pm.pdfReader.getCurrentIndex() == 1);
        assertFalse(PopupContentView.isShowing());

        // Multimedia of page 2, closed by its close button.
        ((View) get(pm, "button_multimedia")).performClick();
        waitFor(PopupContentView::isShowing);
        // The multimedia popup loads the webapp template with its name filled as "multimedia".
        assertTrue(shadowOf(lastWeb(pm)).getLastLoadedUrl().startsWith(Configuration.shared.url("webapp").replace("{name}", "multimedia")));
        ((WebAppView) lastPopup(pm).getChildAt(0)).buttonCircleImage.performClick();
        assertFalse(PopupContentView.isShowing());

        // Articles of page 2: a row opens the article page; back closes one popup at a time.
        ((View) get(pm, "button_article")).performClick();
        waitFor(PopupContentView::isShowing);
        List<TextView> rows = find(lastPopup(pm), TextView.class);
        assertEquals("Market square gets a fountain", rows.get(0).getText().toString());
        rows.get(0).performClick();
        // The article page for the first row is article 3, which the stub data places on the
        // current page.
        assertTrue(shadowOf(lastWeb(pm)).getLastLoadedUrl().endsWith("/webapp/article?issue=e1&article=3"));
        // The first back closes only the article page, the second closes the list, and the third
        // finishes the reader.
        reader.onBackPressed();
        assertTrue(PopupContentView.isShowing());
        reader.onBackPressed();
        assertFalse(PopupContentView.isShowing());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theLastPageOfAnEditionWithFewerArticlesThanPagesListsItsArticles() {
        AppViewActivity app = startApp();
        // Index 2 is e2's third page, the only one holding an article.
        PdfManager pm = open(app, "e2", 2).pdfManager;  // 3 pages, one article, on page 3
        View button = get(pm, "button_article");
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        waitFor(PopupContentView::isShowing);
        List<TextView> rows = find(lastPopup(pm), TextView.class);
        assertEquals("Harbour festival this weekend", rows.get(0).getText().toString());
        PopupContentView.dismiss();
        // Moving to page 0, which has no articles, hides the button without a click.
        pm.pdfReader.setDisplayedViewIndex(0);  // a page without articles
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void inLandscapeTheHeartKeepsTheSpreadsPages() {
        AppViewActivity app = startApp();
        // In landscape, index 0 shows page 0, index 1 the spread of pages 1 and 2, and index 2
        // page 3.
        RuntimeEnvironment.setQualifiers("+land");
        PdfManager pm = open(app, "e1", 0).pdfManager;  // views: page 0, pages 1-2, page 3
        ButtonCircleImage favorite = get(pm, "button_favorite");
        managePageFavorites favorites = managePageFavorites.getSharedInstance();
        favorite.performClick();
        assertTrue(favorites.exists("e1", 0));
        assertFalse(favorites.exists("e1", 1));
        pm.pdfReader.setDisplayedViewIndex(1);
        assertFalse(favorite.isSelected());
        favorite.performClick();
        // A favourite on a spread saves both of its pages.
        assertTrue(favorites.exists("e1", 1) && favorites.exists("e1", 2));
        pm.pdfReader.setDisplayedViewIndex(2);
        assertFalse(favorite.isSelected());
        favorite.performClick();
        favorite.performClick();
        // Two clicks add and then remove page 3, and page 2 of the previous spread is left
        // untouched.
        assertFalse(favorites.exists("e1", 3));
        assertTrue(favorites.exists("e1", 2));
    }

    @Test
    public void controlsFollowThePage() {
        AppViewActivity app = startApp();
        PdfActivity reader = open(app, "e1", 0);
        PdfManager pm = reader.pdfManager;
        ButtonCircleImage favorite = get(pm, "button_favorite");

        // Carousel: a thumbnail per page; a tap shows that page.
        ((View) get(pm, "button_pages")).performClick();
        PdfCarousel carousel = get(pm, "pdfCarousel");
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // The carousel's first child is a strip with one thumbnail per page, 4 for e1.
        ViewGroup strip = (ViewGroup) carousel.getChildAt(0);
        assertEquals(4, strip.getChildCount());
        strip.getChildAt(3).performClick();
        assertEquals(3, pm.pdfReader.getCurrentIndex());

        // Favourite of page 4, and the button follows the page.
        favorite.performClick();
        assertTrue(managePageFavorites.getSharedInstance().exists("e1", 3));
        pm.pdfReader.setDisplayedViewIndex(2);
        assertFalse(favorite.isSelected());
        pm.pdfReader.setDisplayedViewIndex(3);
        assertTrue(favorite.isSelected());
        favorite.performClick();
        assertFalse(managePageFavorites.getSharedInstance().exists("e1", 3));
        assertFalse(favorite.isSelected());

        // Share: a chooser with the page's share link.
        ((View) get(pm, "button_share")).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share link uses a 1-based page number, so index 3 becomes /4.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/e1/4"));

        // Taps: a double tap hides the controls, single taps toggle them.
        View close = get(pm, "button_close");
        // The double tap hides both the close button and the carousel. After that each single tap
        // flips the controls.
        tap(pm.pdfReader, 5, 5, 2);
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.GONE, carousel.getVisibility());
        tap(pm.pdfReader, 5, 5, 1);
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(pm.pdfReader, 5, 5, 1);
        assertEquals(View.GONE, close.getVisibility());

        close.performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void overlaysOfThePageActByTheirType() {
        AppViewActivity app = startApp();
        PdfActivity reader = open(app, "e1", 0);
        PdfManager pm = reader.pdfManager;
        // The enrichment join: the edition's enrichmentURL is requested and its pages are the overlays.
        assertTrue(DownloadManager.getInstance().fileIsDownloaded(enrichmentURL("e1")));
        // Each page arriving redraws the shown page: wait for all of them.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        waitFor(() -> ((ProgressBar) get(pm, "progressBar")).getProgress() == 100);
        // The manager holds exactly one reader view, so the redraws reuse it rather than adding
        // views.
        assertEquals(1, count(pm, MuPDFReaderView.class));
        List<PageOverlay> overlays = find(shownPage(pm), PageOverlay.class);
        assertEquals(3, overlays.size());

        tapOn(pm, overlays.get(2));  // article 1
        assertTrue(shadowOf(lastWeb(pm)).getLastLoadedUrl().endsWith("/webapp/article?issue=e1&article=1"));
        reader.onBackPressed();

        tapOn(pm, overlays.get(0));  // link
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/webapp/page?issue=e1&page=3"));

        // The jumppage overlay finishes this reader and opens e2 at index 2 in a new one.
        tapOn(pm, overlays.get(1));  // jumppage to e2, page 2
        PdfActivity e2 = started(Utility.mainActivity, PdfActivity.class);
        assertTrue(reader.isFinishing());
        assertEquals("e2", e2.pdfManager.hash);
        waitFor(() -> e2.pdfManager.pdfReader != null);
        assertEquals(2, e2.pdfManager.pdfReader.getCurrentIndex());
    }

    // ---- helpers ----

    static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String enrichmentURL(String hash) {
        // Reads the url from the saved row's info, so the edition must already be saved.
        return (String) ((Map) manageEditions.getSharedInstance().getEdition(hash).get("info")).get("enrichmentURL");
    }

    /**
     * Counts direct children only; nested views are not searched.
     */
    static int count(ViewGroup g, Class<?> type) {
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++)
            n += type.isInstance(g.getChildAt(i)) ? 1 : 0;
        return n;
    }

    /**
     * The reader is started from the main activity, and its pdfReader is set up later, so this
     * waits until it exists before returning.
     */
    static PdfActivity open(AppViewActivity app, String hash, int page) {
        page(app.webAppView).openEdition(hash, page);
        PdfActivity reader = started(Utility.mainActivity, PdfActivity.class);
        waitFor(() -> reader.pdfManager.pdfReader != null);
        return reader;
    }

    static ViewGroup shownPage(PdfManager pm) {
        // Child 0 of the reader view is taken as the displayed page.
        return (ViewGroup) pm.pdfReader.getChildAt(0);
    }

    static PopupContentView lastPopup(PdfManager pm) {
        List<PopupContentView> popups = find(pm, PopupContentView.class);
        // The last popup find returns is treated as the topmost one.
        return popups.get(popups.size() - 1);
    }

    static Web lastWeb(PdfManager pm) {
        List<Web> webs = find(lastPopup(pm), Web.class);
        return webs.get(0);
    }

    static void touch(View v, int action, float x, float y, long down) {
        // The event time is now and the down time is shared with the rest of the gesture. The 50
        // ms idle runs work the touch posted.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        ShadowLooper.idleMainLooper(50, MILLISECONDS);
    }

    static void tap(View v, float x, float y, int times) {
        for (int i = 0; i < times; i++) {
            long down = SystemClock.uptimeMillis();
            touch(v, MotionEvent.ACTION_DOWN, x, y, down);
            touch(v, MotionEvent.ACTION_UP, x, y, down);
        }
        // The 400 ms idle after the taps lets delayed tap handling on the looper run, so the
        // result of a single or double tap is settled before the caller asserts.
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
    }

    static void tapOn(PdfManager pm, View overlay) {
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        // Taps the reader at the overlay's centre on screen: an overlay at (100, 200) sized 50 by
        // 40 is tapped at (125, 220).
        tap(pm.pdfReader, at[0] + overlay.getWidth() / 2f, at[1] + overlay.getHeight() / 2f, 1);
    }

    /** dir -1: to the next page. */
    static void swipe(View v, int dir) {
        // For direction -1 the finger moves from the centre to 80, 160 and 240 px left within 30
        // ms, then lifts 300 px left at 40 ms, which gives a fast horizontal fling.
        long down = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, x = v.getWidth() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y, down);
        for (int i = 1; i <= 3; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dir * 80 * i, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dir * 300, y, 0));
        ShadowLooper.idleMainLooper(50, MILLISECONDS);
    }
}
