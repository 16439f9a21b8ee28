/*
 * Tests the paywall in the PDF reader and the purchase paths of Payment and of a page's Web
 * interface. StubServer flags choose whether credits are granted and whether verification passes.
 * Helpers find TextViews by their translated text and count shown dialogs. They also wait for a
 * SweetAlertDialog by title among those shown after a given count, so a dialog left from an
 * earlier step is not matched.
 */
package com.dravato.vnp2;

import static cn.pedant.SweetAlert.SweetAlertDialog.BUTTON_CANCEL;
import static cn.pedant.SweetAlert.SweetAlertDialog.BUTTON_CONFIRM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.artifex.mupdfdemo.PdfActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import manage.ApiUtils;
import manage.Utility;
import manage.message.MessageHandlerManager;
import stubserver.StubServer;

/** Paywall and purchases: the reader's pay bar, Payment and the Web's purchase, billing answering unpaid. */
public class PaymentTest extends AppTestBase {

    /**
     * Matches the whole text against the i18n string for the key. A null root or no match gives
     * null, which tests use to assert that a bar is absent.
     */
    static TextView text(View root, String key) {
        String s = Configuration.shared.i18n(key);
        return root == null ? null : find(root, TextView.class).stream().filter(t -> s.equals(t.getText().toString())).findFirst().orElse(null);
    }

    /** Opens the edition from the start tab's page and waits for the reader's bottom bar. */
    static PdfActivity open(AppViewActivity app, String hash, String barKey) {
        page(app.webAppView.getView()).openEdition(hash, -1);
        // The reader is started from Utility.mainActivity rather than from app, so that activity's
        // started intents are the ones read.
        PdfActivity reader = started(Utility.mainActivity, PdfActivity.class);
        // The reader is taken as ready once the bar text for barKey appears in its pdfManager
        // view.
        waitFor(() -> text(reader.pdfManager, barKey) != null);
        return reader;
    }

    static int shown() {
        // A count taken before an action marks where that action's dialogs start in this list.
        return ShadowDialog.getShownDialogs().size();
    }

    /** Waits for a dialog titled with key's text, shown after the first `after` dialogs. */
    static SweetAlertDialog waitDialog(int after, String key) {
        String title = Configuration.shared.i18n(key);
        // A one-slot array lets the lambda store the match, since captured locals must be
        // effectively final.
        SweetAlertDialog[] found = new SweetAlertDialog[1];
        waitFor(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            // Starts at index after and stops at the first title match, so an earlier dialog with
            // the same title is skipped.
            for (int i = after; i < all.size() && found[0] == null; i++)
                if (title.equals(((SweetAlertDialog) all.get(i)).getTitleText()))
                    found[0] = (SweetAlertDialog) all.get(i);
            return found[0] != null;
        });
        return found[0];
    }

    static void click(SweetAlertDialog d, int button) {
        d.getButton(button).performClick();
        // A condition that is already true just runs the main looper once, letting the click's
        // posted work finish.
        waitFor(() -> true);
    }

    /** Taps the buy bar and checks the question. */
    static SweetAlertDialog ask(PdfActivity reader, String confirmKey) {
        int before = shown();
        text(reader.pdfManager, "reader.buy_message").performClick();
        SweetAlertDialog question = waitDialog(before, "reader.buy_message");
        // The confirm button's label tells which offer the reader makes, either a shop link or a
        // credits purchase.
        assertEquals(Configuration.shared.i18n(confirmKey), question.getButton(BUTTON_CONFIRM).getText().toString());
        return question;
    }

    @Test
    public void payBarShowsForAWorkstationOnly() {
        AppViewActivity app = startApp();
        PdfActivity e5 = open(app, "e5", "reader.workstation_message");
        int before = shown();
        // Tapping the workstation bar shows no dialog.
        text(e5.pdfManager, "reader.workstation_message").performClick();
        waitFor(() -> true);
        assertEquals(before, shown());
        assertNull(text(e5.pdfManager, "reader.buy_message"));
        ((View) ReaderTest.get(e5.pdfManager, "button_pages")).performClick();  // no carousel here

        PdfActivity e3 = open(app, "e3", "reader.buy_message");
        assertFalse(e3.pdfManager.canRead());
        assertNull(text(e3.pdfManager, "reader.workstation_message"));
    }

    @Test
    public void buyAsksThenOpensTheShopLinkOrTellsOffline() {
        AppViewActivity app = startApp();
        PdfActivity reader = open(app, "e3", "reader.buy_message");
        SweetAlertDialog question = ask(reader, "reader.buy_question");
        int before = shown();
        click(question, BUTTON_CANCEL);
        assertEquals(before, shown());
        assertNull(shadowOf(reader).peekNextStartedActivity());

        // Confirming opens WebViewActivity on the shop webapp, with the product and edition
        // appended as query parameters.
        click(ask(reader, "reader.buy_question"), BUTTON_CONFIRM);
        WebViewActivity shop = started(reader, WebViewActivity.class);
        assertEquals(Configuration.shared.url("webapp", Map.of("name", "shop")) + "?product=p1&edition=e3",
                shadowOf(page(shop.getWindow().getDecorView())).getLastLoadedUrl());

        // When offline, the same confirm shows the offline dialog and starts no screen.
        setOnline(false);
        before = shown();
        click(ask(reader, "reader.buy_question"), BUTTON_CONFIRM);
        waitDialog(before, "offline");
        assertNull(shadowOf(reader).peekNextStartedActivity());
    }

    @Test
    public void creditsUnpaidShowErrorGrantedCloseAndReopenReadable() {
        AppViewActivity app = startApp();
        PdfActivity reader = open(app, "e4", "reader.buy_message");
        // The menu switches to archive first, so a successful purchase can be seen moving the tab
        // back to home.
        page(app.menu.getView()).sendMessage("changeTab", "{\"id\":\"archive\"}");
        waitFor(() -> "archive".equals(app.currentTab));

        int before = shown();
        // With grantCredits false, the credits purchase fails and the reader stays open.
        click(ask(reader, "reader.buy_with_credits"), BUTTON_CONFIRM);
        waitDialog(before, "purchase.error.general");
        assertFalse(reader.isFinishing());

        StubServer.grantCredits = true;
        before = shown();
        click(ask(reader, "reader.buy_with_credits"), BUTTON_CONFIRM);
        // Confirming the success dialog finishes this reader, and a new reader for the edition is
        // started from the main activity and can read.
        click(waitDialog(before, "reader.buy_with_credits_success"), BUTTON_CONFIRM);
        assertTrue(reader.isFinishing());
        assertEquals("home", app.currentTab);
        PdfActivity again = started(Utility.mainActivity, PdfActivity.class);
        waitFor(() -> again.pdfManager.canRead());
        assertNull(text(again.pdfManager, "reader.buy_message"));
    }

    @Test
    public void playPurchaseFromAPageFailsWithoutBilling() {
        AppViewActivity app = startApp();
        Web page = page(app.webAppView.getView());
        List<Object> sent = new ArrayList<>();
        MessageHandlerManager.sharedManager().listenToMessage("ProductBuyed", (s, m, p) -> sent.add(p));
        List<Boolean> results = new ArrayList<>();

        // p1 is known to /order: the billing flow is asked for and answers unavailable. The page's
        // purchase is only posted, so it runs while that order is still open, whatever its speed.
        page.purchase("p1", "e3", "10");
        Payment.shared.purchaseEditionId(app, results::add, "p1", "e3", "10");
        // Searching from 0 checks every dialog of this test, since none were shown before.
        waitDialog(0, "purchase.error.already");
        waitFor(() -> !results.isEmpty());
        // The Payment callback gets false exactly once.
        assertEquals(List.of(false), results);
        waitDialog(0, "purchase.error.webservice");

        // p2 gets an order without androidProductId.
        int before = shown();
        page.purchase("p2", "e4", "");
        waitDialog(before, "purchase.error.webservice");

        setOnline(false);
        before = shown();
        page.purchase("p1", "e3", "");
        waitDialog(before, "offline");
        // None of these paths sent ProductBuyed.
        assertEquals(List.of(), sent);
    }

    @Test
    public void pendingPaymentsPersistAndVerifyAsksTheServer() {
        AppViewActivity app = startApp();
        // A fresh install starts with no pending payments.
        assertEquals(List.of(), Payment.getPendingPayments());
        // A Play purchase delivered twice is kept twice; removing its id removes both.
        Payment.addPendingPayment("GPA.1", "order-1", "token-1");
        Payment.addPendingPayment("GPA.1", "order-1", "token-1");
        Payment.addPendingPayment("GPA.2", "order-2", "token-2");
        // The id is removed in lower case and still matches, and the lookup of gpa.2 below also
        // finds GPA.2, so ids match regardless of case.
        Payment.removePendingPayment("gpa.1");
        // The checks come after another MainActivity launch, so the list must outlast it.
        launch();
        assertNull(Payment.getPendingPaymentById("GPA.1"));
        assertEquals(1, Payment.getPendingPayments().size());
        assertEquals("token-2", ApiUtils.getString(Payment.getPendingPaymentById("gpa.2").get("receipt")));

        List<Boolean> results = new ArrayList<>();
        // With verifyAnswer false the first check fails and with true the second passes, so
        // results reads false then true.
        Payment.shared.verify(app, "order-2", "token-2", results::add);
        waitFor(() -> results.size() == 1);
        StubServer.verifyAnswer = true;
        Payment.shared.verify(app, "order-2", "token-2", results::add);
        waitFor(() -> results.size() == 2);
        assertEquals(List.of(false, true), results);
    }
}
