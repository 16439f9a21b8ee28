/*
 * Drives a PDF edition reader view. startWithUrl asks the API for the edition data, and
 * apiCallBack splits its page list into parallel per-page lists. It may fetch articles and
 * enrichments first, then builds the MuPDF reader and its control buttons on the UI thread. The
 * lists pdfPages, previews, shareLinks and multimediaUrl share one index per page, and the button
 * handlers and checkPagesData read them through the reader's current index, with landscape spreads
 * handled case by case. load must run after the lists are filled and before create, because create
 * and checkPagesData use pdfReader; release drops the reader, adapter, downloader and static page
 * data.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.artifex.mupdfdemo.AbstractDownloader;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.OnChangedPageListener;
import com.artifex.mupdfdemo.PdfActivity;
import com.artifex.mupdfdemo.TapActionListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.components.RelativeHelper;
import manage.downloadmanager.DownloadManager;
import manage.gui.UIView;
import manage.network.NetworkChangeReceiver;
import manage.server.API;

/**
 * The type Pdf manager.
 */
public class PdfManager extends UIView implements API.APIInterface, TapActionListener {

    /**
     * Edition data from the "init" response. workstation, canRead, hasArticles, productToBuy and
     * canUseCredit all read their flags from it, and release sets it back to null.
     */
    public HashMap response;

    private ButtonCircleImage button_close;
    private ButtonCircleImage button_summary;
    private ButtonCircleImage button_multimedia;
    private ButtonCircleImage button_article;
    private ButtonCircleImage button_favorite;
    private ButtonCircleImage button_pages;
    private ButtonCircleImage button_share;

    /**
     * Horizontal bar pinned to the top and driven by refreshProgress; it exists only after create
     * has run.
     */
    private DoubleProgress progressBar;
    /**
     * Raw page maps from the init response. The lists below are filled from it in the same order,
     * so index i in each list refers to the same page.
     */
    private ArrayList<Map> pages;
    private ArrayList<Map> summary;
    private ArrayList<Boolean> multimediasPresence;
    /**
     * One entry per page: the page's multimedia URL, or null when its hasMultimedia flag is false;
     * null is what hides the multimedia button.
     */
    private ArrayList<String> multimediaUrl;
    private ArrayList<String> pdfPages;
    private ArrayList<String> previews;
    private ArrayList<String> shareLinks;
    /**
     * Edition identifier used as the key for favorites, the saved edition, the article request and
     * the summary web app; nothing in this class assigns it.
     */
    public String hash;
    private String shareImageURL;
    private String shareIssueURL;
    private String editionName;
    private String label;
    /**
     * When non-null after init, the reader is built only after a second request to this URL
     * answers.
     */
    private String enrichmentURL;
    private ProgressBar pBar;
    private RelativeLayout top;
    private RelativeLayout bottom;
    private TextView bottom_pay;
    public PdfActivity pdfActivity;
    public MuPDFReaderView pdfReader;
    public MuPDFPageAdapter pdfAdapter;
    /**
     * Created in load; until then loadedPdfPath drops finished downloads.
     */
    AbstractDownloader downloader;
    private PdfCarousel pdfCarousel;
    /**
     * Static, so every instance shares it. When built from the init pages it is keyed by the
     * 1-based page number as a string ("1", "2", ...), and load passes it to the adapter.
     */
    private static LinkedHashMap<String, ArrayList> mediaContent;
    private LinearLayout bottomView;
    /**
     * Extra offset added to the close button's top margin after the conversion, so it must be set
     * before load, which reads it once through create.
     */
    public int topOffset = 0;
    public PdfManager(Context context) {
        super(context);
    }

    private ArrayList<Map> articles = new ArrayList<>();
    /**
     * -1 opens the reader at the adapter's last page; any other value is the page index to open.
     */
    private int startPage = -1;
    private int downloadedPages;
    /**
     * Built with this instance at construction, so it exists before startWithUrl; release sets it
     * to null, which the delayed download in load checks for.
     */
    private PdfDownloader pdfDownloader = new PdfDownloader(this);

    /**
     * Builds the control overlay once the reader exists: the close button, a centred row of six
     * round buttons, then either a grey message strip or the page carousel, and finally the
     * progress bar. It reads pdfReader, response and previews, so it runs only at the end of load.
     */
    private void create(){
        setBackgroundColor(Theme.color("reader_background"));

        // Button size in dp, 45 on phones and 70 on tablets; the same value sets the row's height
        // and each button's width and height.
        Double icon_size = 45.0;
        if(Utility.isTablet(getContext())){
            icon_size = 70.0;
        }

        button_close = new ButtonCircleImage(getContext(),"topbar.close",icon_size);
        button_favorite = new ButtonCircleImage(getContext(),"reader.heart",icon_size);
        button_article = new ButtonCircleImage(getContext(),"reader.light_edition",icon_size);
        button_summary = new ButtonCircleImage(getContext(),"reader.summary",icon_size);
        button_multimedia = new ButtonCircleImage(getContext(),"reader.multimedia",icon_size);
        button_pages = new ButtonCircleImage(getContext(),"reader.article",icon_size);
        button_share = new ButtonCircleImage(getContext(),"reader.share",icon_size);

        addView(button_close);
        RelativeHelper.alignTop(button_close);
        RelativeHelper.alignLeft(button_close);
        RelativeHelper.marginLeft(button_close,Utility.isTablet(getContext())?25:10);
        // The 25 or 10 value goes through convertDpToPxInt, and topOffset is added afterwards
        // without conversion.
        RelativeHelper.marginTop(button_close,Utility.convertDpToPxInt(Utility.isTablet(getContext())?25.0F:10.0F) + topOffset,true);
        button_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pdfActivity.finish();
            }
        });

        // Row holding the action buttons with 5-unit spacers between them; it wraps its content
        // width and is centred above the bottom edge.
        bottomView = new LinearLayout(getContext());
        bottomView.setId(Utility.getNextViewId());
        bottomView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.setOrientation(LinearLayout.HORIZONTAL);
        addView(bottomView);
        RelativeHelper.alignBottom(bottomView);
        RelativeHelper.centerHorizontal(bottomView);
        RelativeHelper.marginBottom(bottomView,Utility.isTablet(getContext())?50:15);

        button_summary.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(icon_size.intValue()),Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.addView(button_summary);
        // showSummary does nothing for an empty summary, and checkPagesData hides this button in
        // that case anyway.
        button_summary.setOnClickListener(c->{
            showSummary();
        });

        bottomView.addView(getSpace(5));

        button_article.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(icon_size.intValue()),Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.addView(button_article);
        button_article.setOnClickListener(c->{
            // Run through post, so the popup is added on a later pass of the view's message queue
            // rather than inside the click handler.
            post(()->openCurrentArticles());
        });

        bottomView.addView(getSpace(5));

        button_multimedia.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(icon_size.intValue()),Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.addView(button_multimedia);
        button_multimedia.setOnClickListener(c->{
            post(()->openCurrentMultimedia());
        });

        bottomView.addView(getSpace(5));

        button_pages.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(icon_size.intValue()),Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.addView(button_pages);
        // Toggles the page carousel, scrolling it to the reader's current index before showing it.
        // Without a carousel, which happens for editions that are not readable, the button does
        // nothing.
        button_pages.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pdfCarousel == null)
                    return;
                if(pdfCarousel.getVisibility() == View.VISIBLE){
                    //dismiss
                    button_pages.setSelected(false);
                    pdfCarousel.setVisibility(View.GONE);
                }else{
                    //show
                    button_pages.setSelected(true);
                    pdfCarousel.showIndex(pdfReader.getCurrentIndex());
                    pdfCarousel.setVisibility(View.VISIBLE);
                }
            }
        });

        bottomView.addView(getSpace(5));

        button_favorite.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(icon_size.intValue()),Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.addView(button_favorite);
        button_favorite.setOnClickListener(c->{
            // In portrait the current index is the page itself. In landscape index 0 maps to page
            // 0 alone and index 3 to pages 5 and 6 (3 × 2 − 1 = 5); the spread counts as a
            // favorite if either page is stored.
            int currentPage = pdfReader.getCurrentIndex();
            // In landscape the spread's pages are the ones added below, 2i-1 and 2i.
            int firstPage = currentPage;
            if(pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                firstPage = Math.max(currentPage * 2 - 1, 0);
            boolean exists = managePageFavorites.getSharedInstance().exists(hash,firstPage);
            if(!exists && currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                exists = managePageFavorites.getSharedInstance().exists(hash,firstPage + 1);
            // When neither page is stored, each page is added with its preview image and the
            // edition URL. Otherwise both are removed, so one tap clears a spread that was only
            // partly stored.
            if(!exists){
                button_favorite.setSelected(true);
                if(pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
                    // Recomputes the same value as firstPage, with the -1 from index 0 raised to
                    // 0.
                    currentPage = pdfReader.getCurrentIndex() * 2 - 1;
                    if(currentPage == -1)
                        currentPage = 0;
                    managePageFavorites.getSharedInstance().add(hash,currentPage,editionName,label,previews.get(currentPage),pdf_url);
                    // The second page is stored only when it exists, so an odd-length edition
                    // ending on a single page does not read past the previews list; the cover
                    // (page 0) stands alone.
                    if(currentPage != 0 && currentPage+1 < pdfPages.size())
                        managePageFavorites.getSharedInstance().add(hash,currentPage+1,editionName,label,previews.get(currentPage+1),pdf_url);
                }else{
                    currentPage = pdfReader.getCurrentIndex();
                    // In portrait previews is read at the reader index, which therefore has to lie
                    // within the previews list.
                    managePageFavorites.getSharedInstance().add(hash,currentPage,editionName,label,previews.get(currentPage),pdf_url);
                }
            }else{
                button_favorite.setSelected(false);
                // Removal uses the same page numbers as adding.
                managePageFavorites.getSharedInstance().remove(hash,firstPage);
                if(currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                    managePageFavorites.getSharedInstance().remove(hash,firstPage+1);
            }
        });

        bottomView.addView(getSpace(5));

        button_share.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(icon_size.intValue()),Utility.convertDpToPxInt(icon_size.intValue())));
        bottomView.addView(button_share);
        button_share.setOnClickListener(c->{
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The link comes from shareLinks at the reader's current index, and the system chooser
            // is started from the static activity reference.
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLinks.get(pdfReader.getCurrentIndex()));
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, null);
            PdfActivity.pdfActivity.startActivity(shareIntent);
        });

        // Grey 60-dp strip along the bottom edge that holds the message text; on the readable
        // branch it is removed and set to null.
        bottom = new RelativeLayout(getContext());
        bottom.setId(Utility.getNextViewId());
        RelativeLayout.LayoutParams b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,(int)Utility.convertDpToPx(60.0F));
        b.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom.setLayoutParams(b);
        bottom.setBackgroundColor(Color.GRAY);
        addView(bottom);

        // Three cases. Without workstation status the strip shows the workstation message and
        // ignores taps. With it, an edition that is not readable shows the buy message, whose tap
        // starts payment for hash. A readable one gets the carousel instead of the strip.
        if(!workstation()){
            bottom_pay = new TextView(getContext());
            bottom_pay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // Horizontal padding is 3% of the screen width on each side; a 1080-wide screen gives
            // 32 (1080 × 0.03 = 32.4, cut to 32 by the int cast).
            bottom_pay.setPadding((int)(Utility.getScreenWidth(getContext()) * 0.03),0,(int)(Utility.getScreenWidth(getContext()) * 0.03),0);
            bottom_pay.setText(Configuration.shared.i18n("reader.workstation_message",null));
            bottom_pay.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            bottom_pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            bottom_pay.setBackgroundColor(Color.GRAY);
            bottom_pay.setGravity(Gravity.CENTER);
            bottom.addView(bottom_pay);
        }else if(!(Boolean)response.get("isReadable")){
            bottom_pay = new TextView(getContext());
            bottom_pay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            bottom_pay.setPadding((int)(Utility.getScreenWidth(getContext()) * 0.03),0,(int)(Utility.getScreenWidth(getContext()) * 0.03),0);
            bottom_pay.setText(Configuration.shared.i18n("reader.buy_message",null));
            bottom_pay.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            bottom_pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pdfActivity.doPayments(hash);
                }
            });
            bottom_pay.setBackgroundColor(Color.GRAY);
            bottom_pay.setGravity(Gravity.CENTER);
            bottom.addView(bottom_pay);
        }else{
            // Thumbnail size strings passed to PdfCarousel: 100 by 140 on phones, 200 by 240 on
            // tablets.
            String w = "100";
            String h = "140";
            if(Utility.isTablet(getContext())){
                w = "200";
                h = "240";
            }
            // The carousel exists only on this readable branch, so every use of pdfCarousel must
            // tolerate null.
            pdfCarousel = new PdfCarousel(getContext(),previews,w,h);
            pdfCarousel.setId(Utility.getNextViewId());
            RelativeLayout.LayoutParams b2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) pdfCarousel.getThumbHeight());
            pdfCarousel.setLayoutParams(b2);
            RelativeHelper.above(pdfCarousel,bottomView);
            RelativeHelper.marginBottom(pdfCarousel,5);
            // The carousel is given the reader created in load and starts hidden until the pages
            // button shows it.
            pdfCarousel.pdfReaderView = pdfReader;
            pdfCarousel.setVisibility(View.GONE);
            addView(pdfCarousel);

            bottom.setVisibility(View.GONE);
            removeView(bottom);
            bottom = null;
        }

        // Sets the initial button visibility and favorite state for the page the reader opened at;
        // the page-change listener repeats this on every change.
        checkPagesData(pdfReader.getCurrentIndex());

        // Added last, so the bar is the topmost child and is drawn over the reader and buttons.
        addProgressBar();
    }

    /**
     * Get space space.
     *
     * @param size the size
     * @return the space
     */
    public Space getSpace(int size){
        // The spacer's width goes through the dp conversion, and its height fills the row.
        Space v = new Space(getContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPxInt(size), ViewGroup.LayoutParams.FILL_PARENT));
        return v;
    }

    /**
     * Opens the local "summary" web app in a popup, passing hash as the edition parameter; with a
     * null or empty summary it does nothing.
     */
    private void showSummary(){
        if(summary != null && summary.size() > 0){

            WebAppView webApp = new WebAppView(getContext());
            webApp.setLayoutParams(RelativeHelper.fill());

            HashMap<String,String> params = new HashMap<>();
            params.put("edition", hash);

            webApp.loadLocalApp("summary", params);

            webApp.popupContentView = showPopup(webApp);
        }
    }

    /**
     * Show popup popup content view.
     *
     * @param v the v
     * @return the popup content view
     */
    public PopupContentView showPopup(View v) {
        // Adds a new popup as the topmost child and places v inside it; the caller gets the popup
        // back so it can keep a reference to it.
        PopupContentView popup = new PopupContentView(getContext());
        addView(popup);
        popup.addContent(v);
        return popup;
    }

    /**
     * Gets label.
     *
     * @return the label
     */
    public String getLabel(){
        return label;
    }

    /**
     * Loaded pdf path.
     *
     * @param index the index
     * @param path  the path
     */
    public void loadedPdfPath(int index, String path){
        // Hands a downloaded page file to the download receiver through post, so the receiver runs
        // on the UI thread; index is the page position. Calls that arrive before load, while
        // downloader is still null, are dropped.
        if(downloader != null)
            post(new Runnable() {
                @Override
                public void run() {
                    downloader.getReceiver().onDownloadCompleted(new File(path), index);
                }
            });
    }

    /**
     * Edition URL from startWithUrl, stored with each favorite and with the saved edition.
     */
    String pdf_url;

    /**
     * Start with url.
     *
     * @param url  the url
     * @param page the page
     */
    public void startWithUrl(String url, int page){
        // Entry point: shows the spinner, records the URL and start page, and requests the edition
        // data under the id "init", whose answer arrives in apiCallBack. Passing -1 as page opens
        // at the last page read.
        showLoading();
        pdf_url = url;
        startPage = page;
        API.getSharedInstance().engineCall(pdf_url,this,"init");
    }

    private void addProgressBar() {
        // Created at 20 out of 100 but hidden; refreshProgress shows it while values below 95
        // arrive.
        progressBar = new DoubleProgress(getContext(), null, android.R.attr.progressBarStyleHorizontal);

        progressBar.setMax(100);
        progressBar.setProgress(20);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(p);
        addView(progressBar);
        progressBar.setVisibility(GONE);
    }

    /**
     * Load.
     *
     * @param pages the pages
     */
    public void load(ArrayList<URL> pages){
        // Builds the reader for the given page URLs: it replaces the spinner, creates the adapter
        // and a downloader that fetches each page through pdfDownloader, opens at startPage or the
        // last page read, starts the bulk download 300 ms later and finishes with create. It must
        // run on the UI thread, which preparePagesForReader ensures by posting it.
        removeLoading();

        pdfReader = new MuPDFReaderView(getContext());
        pdfReader.setTapActionListener(this);
        pdfReader.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        pdfAdapter = new MuPDFPageAdapter(getContext(), pages,hash);
        pdfAdapter.setPdfActivity(pdfActivity);
        pdfAdapter.BACKGROUND_COLOR = Theme.color("reader_pdf_background");



        // This downloader reports files as unencrypted, returns no decrypted bytes, and passes
        // each page request to pdfDownloader with the index as a string.
        downloader = new AbstractDownloader(pdfAdapter) {
            @Override
            public boolean isEncrypt() {
                return false;
            }

            @Override
            public byte[] decryptFile(File file) {
                return null;
            }

            @Override
            public void startDownloadPage(URL page, int index) {
                pdfDownloader.downloadPage(page.toString(), String.valueOf(index));
            }

            @Override
            public String getDownloadLabel(int index) {
                // The label format comes from the "pdf_download_label" value and receives the
                // 1-based page number, so index 0 is shown as 1.
                return String.format(Versioning.getInstance().getValue("pdf_download_label"), index + 1);
            }
        };


        // mediaContent is null before init and after release; the adapter then gets no media
        // contents.
        if(mediaContent != null)
            pdfAdapter.setMediaContents(mediaContent);

        pdfAdapter.setDownloader(downloader);

        pdfReader.setAdapter(pdfAdapter);

        if(startPage == -1)
            pdfReader.setDisplayedViewIndex(pdfAdapter.getLastPage());
        else
            pdfReader.setDisplayedViewIndex(startPage);

        addView(pdfReader);
        pdfReader.setBackgroundColor(Theme.color("reader_background"));

        /*Download PDF*/
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pdfDownloader != null)
                    pdfDownloader.downloadPages(pdfPages);
            }
        }, 300);

        DownloadManager.getInstance().activePause(false);

        pdfReader.setOnChangedPageListener(new OnChangedPageListener() {
            @Override
            public void onChangedPage(int newPage) {
                // Each page change records the page for the next opening and refreshes the button
                // states for the new page.
                pdfActivity.setCurrentPageForNextOpening();
                checkPagesData(newPage);
            }

            @Override
            public void onScrollToEnd() {

            }
        });

        // create runs last because it uses pdfReader for the carousel and checkPagesData, and its
        // controls must be added after the reader view so they sit above it.
        create();
    }

    /**
     * Collects the articles for reader index p as page number p+1, plus p+2 in landscape except at
     * index 0, and shows them in an ArticlesView popup; landscape index 2 gathers pages 3 and 4.
     * An empty list still opens the popup.
     */
    private void openCurrentArticles(){
        int p = pdfReader.getCurrentIndex();

        ArrayList<Map> a = new ArrayList<>();
        ArrayList<Map> tmp = getArticles(p + 1);
        if(tmp != null)
            a.addAll(tmp);

        if(p != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            tmp = getArticles(p + 2);
            if (tmp != null)
                a.addAll(tmp);
        }

        ArticlesView av = new ArticlesView(getContext());
        av.edition_id = hash;
        av.setArticles(a);

        Utility.Log("ARTICLES " + a);

        PopupContentView popup = new PopupContentView(getContext());
        addView(popup);
        popup.addContent(av);
        av.popupContentView = popup;
    }

    /**
     * In landscape past index 0, a URL at index p gets "&pag=" and p+1 appended, so index 3 gives
     * "...&pag=4"; if p has no URL the entry at p+1 is used instead. With no URL at all nothing
     * opens.
     */
    private void openCurrentMultimedia(){
        String url = null;
        int p = pdfReader.getCurrentIndex();
        url = multimediaUrl.get(p);
        if(p != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            if(url != null)
                url = url + "&pag=" + (p + 1);
            else
                url = multimediaUrl.get(p + 1);
        }

        if(url != null) {
            WebAppView webApp = new WebAppView(getContext());
            webApp.setLayoutParams(RelativeHelper.fill());
            // The web app's close button calls PopupContentView's static dismiss.
            webApp.showCloseButton(()->PopupContentView.dismiss());
            webApp.loadWebApp(url,null);

            Utility.Log("OPENING " + url);

            PopupContentView popup = new PopupContentView(getContext());
            addView(popup);
            popup.addContent(webApp);
            webApp.popupContentView  = popup;
        }
    }

    /**
     * Sets the summary, multimedia and article button visibility and the favorite selection. The
     * summary button depends only on the edition, article lookups use newPage, and the multimedia
     * and favorite checks read the reader's current index.
     */
    private void checkPagesData(int newPage){
        Utility.Log("CHECK CURRENT PAGE " + newPage + " - " + (summary != null ? summary.size() : 0));

        /*SUMMARY*/
        if(summary != null && summary.size() > 0)
            button_summary.setVisibility(View.VISIBLE);
        else
            button_summary.setVisibility(View.GONE);

        /*MULTIMEDIA*/
        int p = pdfReader.getCurrentIndex();
        // A non-null entry at p, or in landscape past index 0 at p+1, means that page has
        // multimedia and the button is shown.
        boolean hasMultimedia = multimediaUrl.get(p) != null;
        if(!hasMultimedia && p != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
            hasMultimedia = multimediaUrl.get(p+1) != null;
        if(hasMultimedia)
            button_multimedia.setVisibility(View.VISIBLE);
        else
            button_multimedia.setVisibility(View.GONE);
        /*ARTICLES*/

        if(getArticles(newPage + 1) != null){
            button_article.setVisibility(View.VISIBLE);
        }else if(p != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            if(getArticles(newPage + 2) != null){
                button_article.setVisibility(View.VISIBLE);
            }else
                button_article.setVisibility(View.GONE);
        }else
            button_article.setVisibility(View.GONE);

        /*FAVORITE*/
        // In landscape view p shows pages 2p-1 and 2p, as the favorite button stores them.
        int firstPage = p;
        if(pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
            firstPage = Math.max(p * 2 - 1, 0);
        boolean exists = managePageFavorites.getSharedInstance().exists(hash,firstPage);
        if(!exists && p != 0 && pdfActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
            exists = managePageFavorites.getSharedInstance().exists(hash,firstPage + 1);

        // The selected state follows the same two-page lookup the favorite button uses, so it
        // matches what a tap would add or remove.
        button_favorite.setSelected(exists);
    }

    /**
     * Refresh progress.
     *
     * @param progress the progress
     */
    public void refreshProgress(int progress){
        // Updates the bar on the UI thread: values from 95 up hide it and lower ones show it, so
        // 94 shows it and 95 hides it. Before create there is no bar and the value is ignored.
        Utility.Log("REFRESHING " + progress);
        pdfActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressBar != null){
                    progressBar.setProgress(progress);
                    if (progress >= 100 - 5) {
                        progressBar.setVisibility(View.GONE);
                    } else
                        progressBar.setVisibility(View.VISIBLE);
                }
            }
        });}

    /**
     * Gets pdf url array.
     *
     * @return the pdf url array
     */
    public ArrayList<String> getPdfUrlArray(){
        // Returns the field itself, which is null until the init response has been handled.
        return pdfPages;
    }

    /**
     * Gets article.
     *
     * @param id_article the id article
     * @return the article
     */
    public static Map getArticle(int id_article){
        // Searches the articles of the manager held by the static activity reference and returns
        // the first whose id matches id_article, or null when none does.
        ArrayList<Map> articles = PdfActivity.pdfActivity.pdfManager.articles;
        for(Map a : articles){
            if(ApiUtils.getInt(a.get("id")) == id_article)
                return a;
        }
        return null;
    }


    /**
     * Gets articles.
     *
     * @param page the page
     * @return the articles
     */
    public ArrayList<Map> getArticles(int page){
        // Returns the page's articles, or null when the page has none, so callers that test for
        // null show the article button only for a page with articles.
        if(articles.size() > 0) {
            ArrayList<Map> list = new ArrayList<>();
            // The page numbers compared here are 1-based, since every caller passes the reader
            // index plus one or two.
            for (Map a : articles) {
                if (ApiUtils.getInt(a.get("page")) == page)
                    list.add(a);
            }
            return list.isEmpty() ? null : list;
        }
        return null;
    }

    /**
     * Refresh articles.
     *
     * @param d the d
     */
    public void refreshArticles(Runnable d) {
        // Fetches the article list only when online, readable and flagged as having articles.
        // Otherwise d runs at once; after a fetch it runs from the request's callback, under the
        // request id "articles-" plus the edition id.
        if(NetworkChangeReceiver.isOnline && canRead() && hasArticles()) {
            HashMap<String, String> params = new HashMap<>();
            Utility.Log("EDITION ID " + response.get("id"));
            params.put("issue", hash);

            String url = Configuration.shared.url("article", params);

            API.getSharedInstance().engineCall(url, (cmd, id, response) -> {

                // The callback's response parameter shadows the field; this assigns the article
                // list from the article response, empty when there is no answer or no list.
                articles = ApiUtils.array(response != null ? response.get("articles") : null);

                Utility.Log("ARTICLES " + articles);

                d.run();
            }, "articles-" + editionId());
        }else
            d.run();
    }

    /**
     * Edition id string.
     *
     * @return the string
     */
    public String editionId(){return hash;}

    /**
     * Workstation boolean.
     *
     * @return the boolean
     */
    public boolean workstation(){
        // True only when the response has the workstationStatus key with a value ApiUtils reads as
        // true; a null response gives false, as in canRead and hasArticles.
        return response != null && response.containsKey("workstationStatus") && ApiUtils.getBoolean(response.get("workstationStatus"));
    }

    /**
     * Can read boolean.
     *
     * @return the boolean
     */
    public boolean canRead(){
        return response != null && response.containsKey("isReadable") && ApiUtils.getBoolean(response.get("isReadable"));
    }

    /**
     * Has articles boolean.
     *
     * @return the boolean
     */
    public boolean hasArticles(){
        return response != null && response.containsKey("hasArticles") && ApiUtils.getBoolean(response.get("hasArticles"));
    }

    /**
     * Api call back.
     *
     * @param cmd      the cmd
     * @param _id      the id
     * @param response the response
     */
    @Override
    public void apiCallBack(String cmd, String _id, HashMap response) {
        Utility.Log("SERVER RESPONSE " + response);
        if(_id.equalsIgnoreCase("init")) {
            if(response != null && response.get("pages") != null) {
                this.response = response;

                refreshArticles(() -> {
                    // This runs only after the articles are refreshed, so they are in place before
                    // the page loop and the reader build; it reads the method's response
                    // parameter.
                    pages = (ArrayList<Map>) response.get("pages");
                    summary = (ArrayList<Map>) response.get("summary");
                    pdfPages = new ArrayList<>();
                    previews = new ArrayList<>();
                    shareLinks = new ArrayList<>();
                    multimediasPresence = new ArrayList<>();
                    multimediaUrl = new ArrayList<>();
                    mediaContent = new LinkedHashMap<>();
                    // Keys start at "1", so list index i maps to key i+1; the third page's
                    // enrichments go under "3".
                    int index = 1;
                    for (Map d : pages) {
                        pdfPages.add(ApiUtils.getString(d.get("pdf")));
                        previews.add(ApiUtils.getString(d.get("preview")));
                        shareLinks.add(ApiUtils.getString(d.get("shareLink")));
                        multimediasPresence.add(ApiUtils.getBoolean(d.get("hasMultimedia")));
                        if (ApiUtils.getBoolean(d.get("hasMultimedia")))
                            multimediaUrl.add(ApiUtils.getString(d.get("urlMultimedia")));
                        else
                            multimediaUrl.add(null);

                        mediaContent.put("" + index, ApiUtils.array(d.get("enrichments")));
                        index++;
                    }
                    Utility.Log("PDF PAGES " + pdfPages);
                    shareImageURL = (String) response.get("shareImageURL");
                    shareIssueURL = (String) response.get("shareIssueURL");
                    enrichmentURL = (String) response.get("enrichmentURL");
                    label = (String) response.get("label");
                    editionName = "";
                    if (response.containsKey("editionName"))
                        editionName = (String) response.get("editionName");

                    Utility.Log("OPENING " + hash + " - " + label + " - " + editionName);

                    // A readable edition is saved with its first preview as cover, which needs at
                    // least one page; any other edition gets empty media content.
                    if (response.containsKey("isReadable") && (Boolean) response.get("isReadable"))
                        manageEditions.getSharedInstance().add(hash, editionName, label, pdf_url, response, previews.get(0));
                    else
                        mediaContent = new LinkedHashMap<>();

                    // With enrichments the reader is built once, when they arrive.
                    if (enrichmentURL != null)
                        API.getSharedInstance().engineCall(enrichmentURL, this, "enrichment");
                    else
                        preparePagesForReader();
                });
            }else{
                // The dialog is posted to the UI thread, and confirming it closes the reader
                // activity.
                post(()->{
                    SweetAlertDialog d = new SweetAlertDialog(getContext()).setTitleText(Configuration.shared.i18n("reader.not_available"));
                    d.setCancelable(true);
                    d.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    d.setConfirmButton(Configuration.shared.i18n("action.ok"), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            pdfActivity.finish();
                        }
                    });
                    d.show();

                });
            }
        }else if (_id.equals("enrichment")) { //get multimedia page
            // An enrichment response replaces all media content and builds the reader; without
            // an answer the pages' own enrichments stay.
            if (response != null && response.get("pages") != null)
                mediaContent = (LinkedHashMap<String, ArrayList>) response.get("pages");
            Utility.Log("Loading Media ------->>> " + mediaContent.keySet().size());
            preparePagesForReader();
        }
    }

    private void showLoading(){
        // Large spinner centred vertically across the full width; load removes it through
        // removeLoading.
        pBar  = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams p_bar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        p_bar.addRule(RelativeLayout.CENTER_VERTICAL);
        pBar.setLayoutParams(p_bar);
        addView(pBar);
    }

    private void removeLoading(){
        if(pBar != null){
            removeView(pBar);
            pBar = null;
        }
    }

    private void preparePagesForReader(){
        // Converts each pdfPages string to a URL, printing and skipping any that do not parse,
        // then posts load so the reader is built on the UI thread.
        ArrayList<URL> urls = new ArrayList<>();
        for(String s : pdfPages){
            try {
                urls.add(new URL(s));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        post(new Runnable() {
            @Override
            public void run() {
                load(urls);
            }
        });
    }

    /**
     * Hiding also deselects the pages button and hides the carousel, so the next show starts with
     * the carousel closed.
     */
    private void showAccessory(boolean b) {
        if(b) {
            button_close.setVisibility(VISIBLE);
            bottomView.setVisibility(VISIBLE);
        } else {
            button_close.setVisibility(GONE);
            bottomView.setVisibility(GONE);
            button_pages.setSelected(false);
            if(pdfCarousel != null)
                pdfCarousel.setVisibility(GONE);
        }
    }

    // The controls are shown when the reader opens.
    boolean tapIn = true;
    @Override
    public void onSingleTap() {
        // Toggles the controls: starting from shown, the first tap hides them and the next shows
        // them.
        tapIn = !tapIn;
        if(!tapIn) {
            showAccessory(false);
        } else {
            showAccessory(true);
        }
    }

    @Override
    public void onDoubleTap() {
        // Always hides the controls and sets tapIn to false, so the next single tap shows them
        // again.
        tapIn = false;
        showAccessory(false);
    }

    /**
     * Product to buy string.
     *
     * @return the string
     */
    public String productToBuy() {
        // Reads the id from the response's "shop" map; both the response and that map must be
        // present.
        return ApiUtils.getString(((Map)response.get("shop")).get("id"));
    }

    /**
     * Can use credit boolean.
     *
     * @return the boolean
     */
    public Boolean canUseCredit() {
        return ApiUtils.getBoolean(response.get("hasCredits"));
    }

    /**
     * Release.
     */
    public void release(){
        // After this, pdfActivity, pdfReader and response are null, so the button handlers,
        // checkPagesData and refreshProgress, which use them, must not run again. Static page
        // sizes and media content are cleared for all instances.
        mediaContent = null;
        MuPDFPageAdapter.pageSizes= null;
        MuPDFCore.pageSize = null;
        response = null;
        if(pdfDownloader!=null)
            pdfDownloader.release();
        pdfDownloader=null;
        pdfActivity=null;
        if(pdfReader!=null)
            pdfReader.release();
        pdfReader=null;
        if(pdfAdapter!=null)
            pdfAdapter.release();
        pdfAdapter=null;
        API.getSharedInstance().removeRequest(this);
        Utility.Log("Release PdfManager");
    }
}
