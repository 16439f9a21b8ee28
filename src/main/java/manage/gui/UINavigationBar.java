package manage.gui;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import manage.Utility;

/**
 * Top bar of a UIViewBaseController: buttons are added by the screens, and an optional image (the
 * logo) sits in its centre.
 */
public class UINavigationBar extends UIView {
    public interface UINavigationBarActions {
    }

    /**
     * Height in px, worked out once from 60 dp when the class is first loaded.
     */
    public static int NAVIGATION_BAR_HEIGHT = Utility.convertDpToPxInt(60);

    private ImageView image;

    public UINavigationBar(Context c, UINavigationBarActions a) {
        super(c);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Shows the centred image at this size in px; the image view is created on the first call.
     */
    public void enableImage(int width, int height) {
        // Later calls reuse the same image view and only change its size.
        if (image == null) {
            image = new ImageView(getContext());
            addView(image);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(params);
    }

    /**
     * Null until enableImage has been called.
     */
    public ImageView getImage() {
        return image;
    }
}
