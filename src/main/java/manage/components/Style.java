/*
 * Builds a TextView showing the given text in the given colour, with the size read as sp by
 * setTextSize.
 */
package manage.components;

import android.content.Context;
import android.widget.TextView;

/**
 * Factory of the app's plain styled views.
 */
public class Style {

    public static TextView label(Context c, String text, int color, int sizeSp) {
        TextView label = new TextView(c);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(sizeSp);
        return label;
    }
}
