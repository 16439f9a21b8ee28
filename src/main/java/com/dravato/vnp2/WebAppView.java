/*
 * Hosts a Web view that fills the controller's view, plus a navigation bar holding a left-aligned
 * circular button and a logo image. The constructor calls create(), which builds all of this; the
 * load methods then forward to the Web instance, and clear() discards it. showCloseButton swaps
 * the menu button for a close button that runs an action supplied by the caller. showAdv inserts
 * an ad banner and moves the Web view so the two do not overlap.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Map;

import manage.ApiUtils;
import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIViewBaseController;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;

public class WebAppView extends UIViewBaseController  {
    /**
     * create() gives it a weak back-reference to this controller, and clear() sets it to null, so
     * the load methods must not be called after clear().
     */
    private Web web;
    /**
     * Holds the last value passed to showTopBar; showCloseButton turns the bar on without changing
     * this flag.
     */
    public boolean topBarToShow = false;
    private AdvView advView;
    public PopupContentView popupContentView;
    public ButtonCircleImage buttonCircleImage;
    public WebViewActivity webViewActivity;

    public WebAppView(Context context) {
        super(context, null);
        create();
    }


    public void create() {

        web = new Web(this.getContext());
        web.setId(Utility.getNextViewId());
        // The Web instance gets only a weak reference, so by itself it does not keep this
        // controller reachable.
        web.webAppViewWeakReference = new WeakReference<WebAppView>(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        web.setLayoutParams(rlp);
        getView().addView(web);


        buttonCircleImage = new ButtonCircleImage(getContext(),"topbar.menu",50D);
        buttonCircleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the menu button only sends a "showMenu" message with no payload
                // through the shared message manager.
                MessageHandlerManager.sharedManager().sendMessage("showMenu",null,null);

            }
        });
        buttonCircleImage.disableClickEffect = true;
        buttonCircleImage.normal_color = Theme.color("color_text_primary");
        buttonCircleImage.selected_color = Theme.color("color_primary");
        // refresh() runs after both colors are assigned, so it sees the theme values set just
        // above.
        buttonCircleImage.refresh();
        getNavigationBar().addView(buttonCircleImage);
        RelativeHelper.alignLeft(buttonCircleImage);
        RelativeHelper.marginLeft(buttonCircleImage,10);
        RelativeHelper.centerVertical(buttonCircleImage);

        // The logo slot is 60% of the screen width and 45 dp high, and it is filled with the
        // "logo" resource below.
        getNavigationBar().enableImage(Utility.getScreenPercentWidth(0.6f),Utility.convertDpToPxInt(45f));

        getNavigationBar().getImage().setImageDrawable(
            Resources.shared.getImage("logo")
        );

    }

    public void clear() {
        web.clear();
        web = null;
    }

    public void loadWebApp(String webApp,Map<String, String> args)
    {
        Utility.Log("LOAD WEB APP " +webApp);
        web.initArgs = args;
        web.loadWebApp(webApp);
    }

    public void loadLocalApp(String webApp,Map<String, String> args)
    {
        web.initArgs = args;
        web.loadLocalApp(webApp);
    }

    public void loadWeb(String url)
    {
        web.loadWeb(url);
    }

    public void showTopBar(Boolean v)
    {
        topBarToShow = v;
        if(v)
        enableNavigationBar();
        else
        disableNavigationBar();

    }

    public void showCloseButton(Runnable onClose)
    {
        // Forces the navigation bar on, whatever topBarToShow currently says.
        enableNavigationBar();

        // Any exception from detaching the current button is swallowed, so the close button is
        // still installed.
        try
        {
            buttonCircleImage.removeFromSuperView();
        }
        catch(Exception e){}

        // Replaces the field, so a later call detaches this close button rather than the menu
        // button; its size is 30 against 50 for the menu button.
        buttonCircleImage = new ButtonCircleImage(getContext(),"topbar.close",30D);
        buttonCircleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClose is captured and run on each click, so a null onClose only fails when the
                // button is clicked.
                onClose.run();
            }
        });
        buttonCircleImage.selected_color = Theme.color("color_button_png");
        buttonCircleImage.normal_color = Color.WHITE;
        buttonCircleImage.refresh();
        getNavigationBar().addView(buttonCircleImage);
        RelativeHelper.alignLeft(buttonCircleImage);
        RelativeHelper.marginLeft(buttonCircleImage,10);
        RelativeHelper.centerVertical(buttonCircleImage);

        // The logo image is enabled again with the same size and drawable as in create().
        getNavigationBar().enableImage(Utility.getScreenPercentWidth(0.6f),Utility.convertDpToPxInt(45f));

        getNavigationBar().getImage().setImageDrawable(
            Resources.shared.getImage("logo")
        );


    }

    /**
     * Does nothing while offline. "height" is converted from dp to px. If "position" is "bottom"
     * (in any case) the ad is pinned to the bottom and the web view gets an equal bottom margin.
     * Otherwise the web view is placed below the ad. Each call adds another AdvView and keeps a
     * reference to only the newest one.
     */
    public void showAdv(Map adv)
    {
        if(NetworkChangeReceiver.isOnline)
        {
            advView = new AdvView(getContext(),adv);
            getView().addView(advView);

            int height = Utility.convertDpToPxInt(ApiUtils.getDouble(adv.get("height")).floatValue());

            advView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));

            if(adv.get("position") != null && ApiUtils.getString(adv.get("position")).equalsIgnoreCase("bottom")) {
                RelativeHelper.alignBottom(advView);
                // The web view gets a bottom margin equal to the ad's height, so the ad pinned at
                // the bottom does not cover it.
                RelativeHelper.marginBottom(web, height, true);
            }
            else
                RelativeHelper.below(web,advView);

        }
    }

}
