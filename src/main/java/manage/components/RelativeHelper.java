package manage.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import manage.Utility;

/**
 * Layout helpers that set size, rules and margins on a view's RelativeLayout.LayoutParams. Other
 * params are first turned into RelativeLayout params with the same size and margins. Sizes without
 * a px flag are in dp.
 */
public class RelativeHelper {

    public static void setSize(View v, int wDp, int hDp) {
        // For example 50 dp at density 3 gives 150 px.
        setSize(v, Utility.convertDpToPxInt(wDp), Utility.convertDpToPxInt(hDp), true);
    }

    /**
     * px is true at every caller: w and h are pixels.
     */
    public static void setSize(View v, int w, int h, boolean px) {
        RelativeLayout.LayoutParams p = params(v);
        p.width = w;
        p.height = h;
        // Set again because params() may return a new object.
        v.setLayoutParams(p);
    }

    public static RelativeLayout.LayoutParams fill() {
        // A new object each call, so views never share params.
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void center(View v) {
        rule(v, RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    }

    public static void alignLeft(View v) {
        rule(v, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    }

    public static void alignTop(View v) {
        rule(v, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    }

    public static void alignBottom(View v) {
        rule(v, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    }

    public static void centerHorizontal(View v) {
        rule(v, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    }

    /** Centres v vertically in its parent. */
    public static void centerVertical(View v) {
        rule(v, RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    }

    public static void below(View v, View anchor) {
        // The anchor gets a generated id when it has none; both views must share one
        // RelativeLayout.
        rule(v, RelativeLayout.BELOW, id(anchor));
    }

    public static void above(View v, View anchor) {
        rule(v, RelativeLayout.ABOVE, id(anchor));
    }

    public static void marginLeft(View v, int dp) {
        RelativeLayout.LayoutParams p = params(v);
        // Takes dp, unlike marginTop, which takes pixels.
        p.leftMargin = Utility.convertDpToPxInt(dp);
        v.setLayoutParams(p);
    }

    /**
     * px is true at every caller: n is pixels.
     */
    public static void marginTop(View v, int n, boolean px) {
        RelativeLayout.LayoutParams p = params(v);
        p.topMargin = n;
        v.setLayoutParams(p);
    }

    public static void marginBottom(View v, int dp) {
        marginBottom(v, Utility.convertDpToPxInt(dp), true);
    }

    /**
     * px is true at every caller: n is pixels.
     */
    public static void marginBottom(View v, int n, boolean px) {
        RelativeLayout.LayoutParams p = params(v);
        p.bottomMargin = n;
        v.setLayoutParams(p);
    }

    private static void rule(View v, int verb, int subject) {
        RelativeLayout.LayoutParams p = params(v);
        p.addRule(verb, subject);
        v.setLayoutParams(p);
    }

    private static int id(View anchor) {
        // An id is assigned only when missing, so an existing id is kept.
        if (anchor.getId() == View.NO_ID) {
            anchor.setId(Utility.getNextViewId());
        }
        return anchor.getId();
    }

    private static RelativeLayout.LayoutParams params(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            return (RelativeLayout.LayoutParams) lp;
        }
        // Size and margins survive the conversion; other layout settings do not.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        // Params that are not set yet give wrap_content in both directions.
        return lp == null ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(lp);
    }
}
