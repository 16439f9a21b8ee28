/*
 * Builds a screen container in which a navigation bar sits at the top, a hidden notification label
 * sits below it, and a content view fills the space under the label. Callers put their content
 * into getView(). They show the bar with enableNavigationBar and the label with showTopAlert and
 * hideTopAlert. Both the bar and the label start hidden.
 */
package manage.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import manage.Utility;
import manage.components.JYViewController;
import manage.components.RelativeHelper;
import manage.components.Style;

public class UIViewBaseController extends UIView {
    private JYViewController controller;

    public UINavigationBar navigationBar;
    public ScrollView scrollView;
    public UIView view;
    public TextView notificationView;

    /**
     * The action handler is passed straight to the navigation bar.
     */
    public UIViewBaseController(Context context, UINavigationBar.UINavigationBarActions action) {
        super(context);

        this.fitParent();

        scrollView = new ScrollView(getContext());

        view = new UIView(getContext());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        navigationBar = new UINavigationBar(getContext(), action);
        // The id lets RelativeLayout rules such as the notification's "below" refer to this view.
        navigationBar.setId(Utility.getNextViewId());
        // Full screen width at the fixed navigation bar height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utility.getScreenWidth(getContext()), UINavigationBar.NAVIGATION_BAR_HEIGHT);
        navigationBar.setLayoutParams(params);
        this.addView(navigationBar);

        notificationView = Style.label(getContext(), "", Color.WHITE, 15);
        // Needs its own id so the content view's BELOW rule can point at it.
        notificationView.setId(Utility.getNextViewId());
        notificationView.setVisibility(View.GONE);

        // 10 dp padding on every side, converted to pixels.
        notificationView.setPadding(Utility.convertDpToPxInt(10.0F), Utility.convertDpToPxInt(10.0F), Utility.convertDpToPxInt(10.0F), Utility.convertDpToPxInt(10.0F));
        notificationView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(notificationView);

        // Align notification below navigation bar
        RelativeHelper.below(notificationView, navigationBar);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content view fills the parent under the notification label.
        params.addRule(RelativeLayout.BELOW, notificationView.getId());

        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This call replaces the params set on the previous line, so only the BELOW rule and the
        // MATCH_PARENT sizes take effect.
        view.setLayoutParams(params);
        this.addView(view);

        // Both start hidden, so the content view begins at the top until one of them is shown.
        navigationBar.setVisibility(View.GONE);
        notificationView.setVisibility(View.GONE);

    }
    
    /**
     * Shows the text in the label below the navigation bar, which pushes the content view down.
     */
    public void showTopAlert(String text) {
        notificationView.setText(text);
        notificationView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Clears the text as well as hiding the label, so a later show always needs new text.
     */
    public void hideTopAlert() {
        notificationView.setText("");
        notificationView.setVisibility(View.GONE);
    }
    
    public UIView getView() {
        return view;
    }

    /**
     * Only changes visibility; the bar's layout is set up in the constructor.
     */
    public void enableNavigationBar () {
        Utility.Log("ENABLE NAVIGATION BAR..");
        navigationBar.setVisibility(View.VISIBLE);
    }

    public void disableNavigationBar () {
    }

    public UINavigationBar getNavigationBar() {
        return navigationBar;
    }

}
