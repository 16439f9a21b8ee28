/*
 * Builds a white, full-size view holding a vertical list inside a scroll view, and fills the list
 * with one tappable title row per article map. A tap builds the article's web page through
 * getArticleController and shows it as a popup through the reader's pdfManager, storing the
 * returned popup on the article view. edition_id is read when a row is tapped, not when rows are
 * built, so it must be set before the user taps.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.artifex.mupdfdemo.PdfActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.components.Style;
import manage.gui.UIView;

/**
 * List of the articles of the reader's current page; a tap opens the article page in a popup.
 */
public class ArticlesView extends UIView {
    public String edition_id;
    public PopupContentView popupContentView;
    private final LinearLayout list;

    public ArticlesView(Context context) {
        super(context);
        fitParent();
        setBackgroundColor(Color.WHITE);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(RelativeHelper.fill());
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        addView(scrollView);
    }

    /**
     * Rows are appended, so a second call adds to the rows already shown.
     */
    public void setArticles(ArrayList<Map> articles) {
        for (Map article : articles) {
            TextView row = Style.label(getContext(), ApiUtils.getString(article.get("title")), Theme.color("color_text_primary"), 18);
            // 15 dp all round, converted with the display density (for example 30 px at density
            // 2).
            int padding = Utility.convertDpToPxInt(15);
            row.setPadding(padding, padding, padding, padding);
            // Read once per article so each row's listener keeps its own id.
            String id = ApiUtils.getString(article.get("id"));
            row.setOnClickListener(v -> {
                WebAppView articleView = getArticleController(getContext(), edition_id, id);
                // Needs PdfActivity.pdfActivity set, i.e. the reader screen open.
                articleView.popupContentView = PdfActivity.pdfActivity.pdfManager.showPopup(articleView);
            });
            list.addView(row);
        }
    }

    /**
     * The server's article page of that edition, with a close button back to the previous popup.
     */
    public static WebAppView getArticleController(Context context, String hash, String articleId) {
        WebAppView view = new WebAppView(context);
        // Closing removes only the newest popup, returning to the one below.
        view.showCloseButton(PopupContentView::backForDismiss);
        HashMap<String, String> args = new HashMap<>();
        args.put("issue", hash);
        args.put("article", articleId);
        view.loadWebApp("article", args);
        return view;
    }
}
