package manage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * Static helpers shared by the whole app: logging, the current activity and application context,
 * view ids, screen sizes and dp to px conversion.
 */
public class Utility {
    public static Activity mainActivity;
    public static Context context;

    public static void Log(String s) {
        android.util.Log.d("vnp2", s);
    }

    public static boolean isTablet(Context c) {
        // Large and extra-large screen layouts count as tablets.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getNextViewId() {
        return View.generateViewId();
    }

    public static int getScreenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context c) {
        return c.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenPercentWidth(float f) {
        // f is a fraction of the system display, e.g. 0.5 of 1080 px gives 540.
        return (int) (android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels * f);
    }

    public static int getScreenPercentHeight(float f) {
        return (int) (android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels * f);
    }

    /**
     * A dp value in pixels: dp times the display density.
     */
    public static float convertDpToPx(float dp) {
        return dp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    public static int convertDpToPxInt(float dp) {
        // Truncates: 1.5 dp at density 2.75 gives 4.125, so 4 px.
        return (int) convertDpToPx(dp);
    }
}
