package manage.gui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Base view of the app's screens: a RelativeLayout whose subclasses build their content in
 * loadView.
 */
public class UIView extends RelativeLayout {

    public UIView(Context c) {
        super(c);
    }

    /**
     * Empty here; subclasses override it to build their content.
     */
    public void loadView() {
    }

    public void fitParent() {
        // The params are RelativeLayout ones, so the parent is expected to be a RelativeLayout.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The view must have a parent; with none this throws.
     */
    public void removeFromSuperView() {
        ((ViewGroup) getParent()).removeView(this);
    }
}
