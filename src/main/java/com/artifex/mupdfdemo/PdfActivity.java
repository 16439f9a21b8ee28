/*
 * Runs a full-screen reader that hosts a PdfManager view for one edition, identified by a URL-like
 * hash. The static pdfActivity points at the live reader, and overlays and open() use it to reach
 * that reader. The static NEW_PAGE carries a one-shot page request, which onCreate and onRestart
 * read through getNewPage. open() either starts a new reader, replacing one that shows another
 * edition, or moves the live reader to a page. release() tears down the manager; finish, back and
 * destroy all call it. doPayments runs the buy flow, either a link purchase or credits.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dravato.vnp2.AppViewActivity;
import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.Payment;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.PopupContentView;
import com.dravato.vnp2.Theme;

import java.util.HashMap;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;

public class PdfActivity extends Activity {
    private static final int START_BILLING_ACTIVITY = 100;
    private static final int START_OUTLINE_ACTIVITY = 101;

    private static int NEW_PAGE = -1;
    public static PdfActivity pdfActivity = null;

    /**
     * Reading the request resets it to -1, so a requested page is applied only once.
     */
    public static int getNewPage() {
        int tmp = NEW_PAGE;
        NEW_PAGE = -1;
        return tmp;
    }

    public String test() {
        return "test";
    }

    public static void clearPage() {
        NEW_PAGE = -1;
    }

    public static void setNewPage(int p) {
        NEW_PAGE = p;
    }

    public PdfManager pdfManager;
    public boolean forceOpen = false;
    private int topOffset = 0;

    public PdfActivity() {
        Log.d("DRAWER", "CREATE NEW PDF ACTIVITY");
        // Clears any stale page request when a new instance is built.
        PdfActivity.clearPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before anything else so that overlays and open() can reach this reader.
        pdfActivity = this;

        Utility.Log("on Create " + getIntent().getStringExtra("url"));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Lets the content draw into the cutout area on short edges; on Q and later the manager is
        // then given the cutout's top inset.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        pdfManager = new PdfManager(this);
        pdfManager.pdfActivity = this;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            DisplayCutout displayCutout = getWindowManager().getDefaultDisplay().getCutout();
            if (displayCutout != null && displayCutout.getBoundingRects().size() > 0) {
                pdfManager.topOffset = displayCutout.getSafeInsetTop();
            }
        }

        // The page is chosen in this order: a pending static request, then the intent's "page"
        // extra, then -1.
        int page = PdfActivity.getNewPage();
        if (page == -1) {
            page = getIntent().getIntExtra("page", -1);
        }
        String url = getIntent().getStringExtra("url");
        HashMap<String, String> vars = new HashMap<>();
        vars.put("issue", url);
        pdfManager.hash = url;

        // The issue opens only if its file is already downloaded or the device is online;
        // otherwise the reader closes and the offline notice appears on the app view activity.
        if (DownloadManager.getInstance().fileIsDownloaded(Configuration.shared.url("issue", vars)) || NetworkChangeReceiver.isOnline) {

            setContentView(pdfManager);

            pdfManager.setFitsSystemWindows(false);
            pdfManager.setPadding(0, 0, 0, 0);

            pdfManager.startWithUrl(Configuration.shared.url("issue", vars), page);
        } else {

            finish();
            Theme.offline(AppViewActivity.shared);
        }
    }

    public void setCurrentPageForNextOpening() {
        // Stored per edition under "openingPage-" plus the hash as a string, and read back through
        // ApiUtils.getInt.
        Versioning.getInstance().setValue("openingPage-" + pdfManager.hash, pdfManager.pdfReader.getCurrentIndex() + "");
    }

    public Integer getCurrentPageForNextOpening() {
        return ApiUtils.getInt(Versioning.getInstance().getValue("openingPage-" + pdfManager.hash));
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("DRAWER", "on Configuration changed");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Applies a page request made while the reader was in the background, but only when a
        // reader view exists.
        int p = PdfActivity.getNewPage();

        if (pdfManager.pdfReader != null && p != -1) {
            pdfManager.pdfReader.setDisplayedViewIndex(p);
        }

        Log.d("DRAWER", "on Restart.. " + p);
    }

    @Override
    protected void onResume() {
        Log.d("DRAWER", "on Resume..");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    public void doPayments(String edition) {
        Utility.Log("EDITION " + edition);

        // Nothing is offered when the edition is already readable or when workstation() is false.
        if (pdfManager.canRead()) {
            return;
        }

        if (!pdfManager.workstation()) {
            return;
        }

        String buyWith = Configuration.shared.i18n("reader.buy_question");
        if (pdfManager.canUseCredit())
            buyWith = Configuration.shared.i18n("reader.buy_with_credits");

        Theme.question(this, Configuration.shared.i18n("reader.buy_message"), buyWith, (bought) -> {
            if (bought) {
                if (NetworkChangeReceiver.isOnline) {
                    // canUseCredit() is checked again when the answer comes in. Without credits,
                    // forceOpen is set and a link purchase is started.
                    if (!pdfManager.canUseCredit()) {
                        pdfActivity.forceOpen = true;

                        Utility.Log("BUYING " + pdfManager.productToBuy());

                        Payment.shared.purchaseEditionLink(this, pdfManager.productToBuy(),  edition, "");
                    } else {
                        // Use credits
                        Theme.showLoader(pdfActivity, null);

                        // While credits are spent a loader is shown. On success the user confirms
                        // an alert, then the reader closes and "ProductBuyed" is broadcast with
                        // the edition.
                        Payment.shared.credits(this, edition, (success) -> {
                            Theme.hideLoader();

                            if (success) {
                                Theme.alert(this, Configuration.shared.i18n("reader.buy_with_credits_success"), "success", Configuration.shared.i18n("action.ok"), () -> {
                                    finish();

                                    MessageHandlerManager.sharedManager().sendMessage("ProductBuyed", edition, null);
                                });
                            } else {
                                Theme.error(this, Configuration.shared.i18n("purchase.error.general"));
                            }
                        });
                    }
                } else {
                    Theme.offline(this);
                }
            }
        });
    }

    /**
     * Can run several times per lifecycle (back, finish, destroy); the null check on pdfManager
     * makes later calls harmless. The static is cleared only while it is this reader, so an old
     * reader destroyed after the next one's onCreate leaves the live one in place.
     */
    public void release() {
        Utility.Log("RELEASE ME?");
        PopupContentView.dismiss();
        if (pdfManager != null) {
            pdfManager.release();
        }

        pdfManager = null;
        if (pdfActivity == this)
            pdfActivity = null;
    }

    @Override
    protected void onDestroy() {
        Log.d("DRAWER", "Reload?");

        release();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful billing result closes the reader.
        if (requestCode == START_BILLING_ACTIVITY && resultCode == RESULT_OK) {
            finish();
        }

        // Request code 0 restarts the reader with its original intent: this instance finishes and
        // a new one starts.
        if (requestCode == 0) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

    }

    public static void open(
            final String url,
            final Integer page) {

        PdfActivity.open(url, page, false);
    }

    public static void open(
            final String url,
            final Integer page,
            final Boolean force) {


        // Any open popup is closed before the reader changes.
        PopupContentView.dismiss();

        Utility.Log("Opening new edition " + url);

        // Another edition, matched by hash case-insensitively, or force replaces the live reader.
        // tmp is kept because release() clears the static field before finish() runs.
        if (pdfActivity != null && (!pdfActivity.pdfManager.hash.equalsIgnoreCase(url) || force)) {
            Activity tmp = pdfActivity;
            pdfActivity.release();
            tmp.finish();
        }

        // With no live reader, a new one is started from the main activity with url and page.
        // Otherwise the live reader just moves to the page.
        if (pdfActivity == null) {
            Intent intent = new Intent(Utility.mainActivity, PdfActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("page", page);

            Utility.mainActivity.startActivity(intent);
        } else {
            pdfActivity.pdfManager.pdfReader.setDisplayedViewIndex(page);
        }

    }

    @Override
    public void finish() {
        // Releasing before super.finish() means every finish path tears down the manager.
        release();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Controllo se sono aperti panel e chiudo

        Utility.Log("BACK PRESSED");

        // Back first closes an open popup and leaves the reader open; only a back press with no
        // popup releases and leaves the reader.
        if (PopupContentView.isShowing()) {
            PopupContentView.backForDismiss();
        } else {
            Utility.Log("RELEASE..");

            release();
            super.onBackPressed();

        }
    }
}
