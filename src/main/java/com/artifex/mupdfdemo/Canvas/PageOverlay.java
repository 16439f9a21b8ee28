/*
 * Shows one tappable hotspot over a PDF page, built from a map that gives the hotspot's position
 * and size as percentages of the page, plus its type, action and payload. The constructor turns
 * the rectangle into a LinkInfo and adds a centred icon whose image and tint depend on the type.
 * scale() then places the icon inside the hotspot for the current page size and zoom. onClick()
 * acts on the action: it opens a web view, jumps to a page, or shows an article popup. contains()
 * hit-tests screen coordinates against the view's bounds.
 */
package com.artifex.mupdfdemo.Canvas;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.PdfActivity;
import com.dravato.vnp2.ArticlesView;
import com.dravato.vnp2.Theme;
import com.dravato.vnp2.WebAppView;
import com.dravato.vnp2.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;

import org.apache.commons.lang3.StringUtils;

public class PageOverlay extends RelativeLayout {
    /**
     * Set by the first rescale() call, so the LinkInfo rectangle is scaled at most once.
     */
    private boolean scaled = false;
    private ImageView icon;
    private String type = "";
    private String action = "";
    private int icon_x = 0;
    private int icon_y = 0;
    protected PdfActivity pdfActivity;
    protected HashMap data;
    protected LinkInfo linkInfo;

    public PageOverlay(Context context, PdfActivity parent, HashMap data) {
        super(context);

        this.pdfActivity = parent;
        this.data = data;

        this.linkInfo = parseRect(data);
        this.type = ApiUtils.getString(data.get("type"));

        // A missing type falls back to "article", so setIcon() can still reach its last branch
        // when the action is also "article".
        if (this.type == null) {
            this.type = "article";
        }

        this.action = ApiUtils.getString(data.get("action"));

        // The icon has to exist before setIcon(), which sizes it, adds it as a child and centres
        // it.
        this.icon = new ImageView(getContext());
        setIcon();
    }

    public static PageOverlay getCanvas(Context context, PdfActivity parent, HashMap data) {
        return new PageOverlay(context, parent, data);
    }

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    protected HashMap getData() {
        return this.data;
    }

    public void setIcon() {
        int icon_size = 30;

        RelativeHelper.setSize(icon, icon_size, icon_size);
        Drawable icon_image = null;
        int color = 0;

        // Types are compared case-insensitively; a type with no matching branch leaves the image
        // null and the colour 0, so no background is drawn.
        if (type.equalsIgnoreCase("link")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_link");
            color = Theme.color("reader_overlay_link_color");
        } else if (type.equalsIgnoreCase("foto")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_photo");
            color = Theme.color("reader_overlay_photo_color");
        } else if (type.equalsIgnoreCase("video")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_video");
            color = Theme.color("reader_overlay_video_color");
        } else if (type.equalsIgnoreCase("jumppage")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_goto");
            color = Theme.color("reader_overlay_goto_color");
        } else if (type.equalsIgnoreCase("news")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_article");
            color = Theme.color("reader_overlay_news_color");
        } else if (type.equalsIgnoreCase("file")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_file");
            color = Theme.color("reader_overlay_file_color");
        } else if ((type.equalsIgnoreCase("") || type.equalsIgnoreCase("article")) && action.equalsIgnoreCase("article")) {
            icon_image = Resources.shared.getImage("reader.overlay.overlay_file");
            color = Theme.color("reader_overlay_article_color");
        }

        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(icon_image);
        addView(icon);

        RelativeHelper.center(icon);

        // The theme alpha is a percentage: "50" gives 50 / 100 * 255 = 127.5, which
        // ApiUtils.getInt turns into an integer near 127. With no theme value the default is 180
        // out of 255.
        if (color != 0) {
            setBackgroundColor(color);

            if (StringUtils.isNotBlank(Theme.get("reader_overlay_alpha"))) {
                getBackground().setAlpha(ApiUtils.getInt(ApiUtils.getDouble(Theme.get("reader_overlay_alpha")) / 100 * 255));
            } else {
                getBackground().setAlpha(180);
            }
        }
    }

    public void scale(float scale) {
        // Sizes are in pixels at the given zoom. The hotspot's width and height are percentages of
        // MuPDFPageAdapter.pageSizes.
        int icon_size = (int)(Utility.convertDpToPx(30.0F) * scale);
        int containerSizeWidth = (int)((MuPDFPageAdapter.pageSizes.x * ApiUtils.getDouble(data.get("width")) / 100) * scale);
        int containerSizeHeight = (int)((MuPDFPageAdapter.pageSizes.y * ApiUtils.getDouble(data.get("height")) / 100) * scale);

        if (this.data.get("iconPosition") != null) {
            Map iconPosition = (Map)this.data.get("iconPosition");
            // The icon starts half its size to the left so the percentage places its centre. For
            // example, with a 90px icon, a 200px container and x = 50, xPos = -45 + 100 = 55. With
            // x = 100 the extra half-size shift gives 110, so the icon's right edge sits at 200.
            // With x = 0 the value -45 is clamped to 0.
            int xPos = -(int)(icon_size / 2.0);

            if (ApiUtils.getInt(iconPosition.get("x")) != 0) {
                double x = (ApiUtils.getInt(iconPosition.get("x")) / 100.0);
                xPos += (int)(containerSizeWidth * x);

                if (x == 1.0) {
                    xPos -= icon_size / 2;
                }
            }

            if (xPos < 0) {
                xPos = 0;
            }

            // The same centring, end-edge shift and clamp are applied to the vertical position.
            int yPos = -(int)(icon_size / 2.0);
            if (ApiUtils.getInt(iconPosition.get("y")) != 0) {
                double y = (ApiUtils.getInt(iconPosition.get("y")) / 100.0);
                yPos += (int)(containerSizeHeight * y);

                if (y == 1.0) {
                    yPos -= icon_size / 2;
                }
            }

            if (yPos < 0) {
                yPos = 0;
            }

            this.icon_x = xPos;
            this.icon_y = yPos;
        } else {
            this.icon_x = 0;
            this.icon_y = 0;
        }

        // layout() positions the icon directly in this view's coordinates.
        icon.layout(this.icon_x, this.icon_y, this.icon_x + icon_size, this.icon_y + icon_size);
    }

    public void onClick() {
        if (this.action.equalsIgnoreCase("web")) {
            // Uses the static live reader rather than the pdfActivity field. The "data" entry must
            // be a Map holding the url.
            Intent intent = new Intent(PdfActivity.pdfActivity, WebViewActivity.class);
            intent.putExtra("url", ApiUtils.getString(((Map)this.data.get("data")).get("url")));

            PdfActivity.pdfActivity.startActivity(intent);
        } else if (this.action.equalsIgnoreCase("jumppage")) {
            // PdfActivity.open either starts a reader for another edition id or just changes the
            // page in the reader already showing it.
            PdfActivity.open(ApiUtils.getString(((Map)this.data.get("data")).get("id")), ApiUtils.getInt(((Map)this.data.get("data")).get("page")));
        } else if (this.action.equalsIgnoreCase("article")) {
            Utility.Log("CLICK ON " + this.action + " - " + this.data);
            // The article is looked up by the current reader's edition hash and this overlay's id.
            // The popup handle is stored back on the article view.
            String hash = PdfActivity.pdfActivity.pdfManager.hash;
            WebAppView articleView = ArticlesView.getArticleController(this.getContext(), hash, ApiUtils.getString(this.data.get("id")));
            articleView.popupContentView = PdfActivity.pdfActivity.pdfManager.showPopup(articleView);
        }
    }

    public boolean isScaled() {
        return this.scaled;
    }


    /**
     * Values are percentages turned into fractions, passed as x, y, x + width, y + height. For
     * example x=10, y=20, width=30, height=40 gives 0.1, 0.2, 0.4, 0.6. A missing key throws
     * NullPointerException and a non-numeric value throws NumberFormatException.
     */
    public LinkInfo parseRect(Object data) {
        if (data instanceof Map) {
            Map values = (Map)data;
            return new LinkInfo(
                    Float.parseFloat(values.get("x").toString()) / 100,
                    Float.parseFloat(values.get("y").toString()) / 100,
                    (Float.parseFloat(values.get("width").toString()) + Float.parseFloat(values.get("x").toString())) / 100,
                    (Float.parseFloat(values.get("height").toString()) + Float.parseFloat(values.get("y").toString())) / 100
            );
        } else {
            return null;
        }
    }

    public void rescale(float xScale, float yScale) {
        if (!this.scaled) {
            this.scaled = true;
            this.linkInfo.scale(xScale, yScale);
        }
    }

    /**
     * Uses on-screen coordinates, inclusive on all four edges, so callers must pass raw screen
     * positions, not view-local ones.
     */
    public boolean contains(int rx, int ry) {
        int[] pos = new int[2];
        getLocationOnScreen(pos);

        int minX = pos[0];
        int minY = pos[1];
        int maxX = minX + this.getWidth();
        int maxY = minY + this.getHeight();

        return (rx >= minX && rx <= maxX && ry >= minY && ry <= maxY);
    }

    /**
     * Detaches the icon and drops the reader reference so the overlay no longer holds the
     * activity.
     */
    public void release() {
        removeAllViews();
        pdfActivity = null;
    }
}
