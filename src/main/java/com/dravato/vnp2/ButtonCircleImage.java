/*
 * Draws a square view holding an icon inset 5dp on each side over an oval background, whose look
 * follows a selected flag. Selected shows a white icon on a disc of the theme's color_button_png;
 * unselected swaps the two, tinting the icon with that theme color on a white disc. Unless
 * disableClickEffect is set, a press previews the opposite look and a release or cancel restores
 * the stored one.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIView;

public class ButtonCircleImage extends UIView {

    int normal_color = Theme.color("color_button_png");
    int selected_color = Color.WHITE;
    boolean selected = false;
    ImageView current_icon;
    double backgroundAlpha = 0.9;
    boolean disableClickEffect = false;

    public ButtonCircleImage(Context context, String image_icon) {
        // Defaults the size to 45, which start passes to RelativeHelper.setSize as an int for both
        // width and height.
        this(context, image_icon, 45.0);
    }

    public ButtonCircleImage(Context context, String image_icon, Double size) {
        super(context);
        this.current_icon = new ImageView(context);
        this.addView(this.current_icon);
        // A null image from Resources makes start skip the icon and the initial background.
        Drawable imageCurrentIcon = Resources.shared.getImage(image_icon);
        this.start(imageCurrentIcon, size);

    }

    public void start(Drawable icon, Double size) {
        RelativeHelper.setSize(this, size.intValue(), size.intValue());

        this.current_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.current_icon.setLayoutParams(RelativeHelper.fill());
        ((RelativeLayout.LayoutParams) this.current_icon.getLayoutParams()).setMargins((int)Utility.convertDpToPx(5f), (int)Utility.convertDpToPx(5f), (int)Utility.convertDpToPx(5f), (int)Utility.convertDpToPx(5f));

        // With a null icon neither drawable nor background is applied, so the circle appears only
        // after setSelected or refresh is called.
        if (icon != null) {
            this.current_icon.setImageDrawable(icon);
            this.setSelected(false);
        }
    }

    public GradientDrawable drawCircle(int color) {

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        shape.setColor(color);
        return shape;
    }


    /**
     * Redraws from the stored flag, for example after the color fields change.
     */
    public  void refresh() {
        this.drawStatus(this.selected);
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag is stored before drawing, so a later touch release restores this new state.
        this.selected = selected;
        this.drawStatus(selected);
    }

    private void drawStatus(boolean selected) {

        if (selected) {

            this.current_icon.setColorFilter(this.selected_color);
            this.setBackground(drawCircle(this.normal_color));
        } else {
            this.current_icon.setColorFilter(this.normal_color);
            this.setBackground(drawCircle(this.selected_color));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Pressing shows the opposite state and releasing or cancelling restores the stored one;
        // the stored selected value does not change here.
        if (!this.disableClickEffect) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.drawStatus(!selected);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.drawStatus(selected);
            }
        }
        return super.onTouchEvent(event);

    }
}
