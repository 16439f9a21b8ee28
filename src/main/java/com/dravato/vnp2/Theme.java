/*
 * Reads theme values from Configuration.shared.theme, so they reflect the last applied
 * configuration, and wraps SweetAlertDialog for the app's dialogs: error and offline messages, a
 * loader, yes/no questions and single-button alerts. The loader is kept in one static field so
 * hideLoader can close it from anywhere; dialog texts come from i18n where the code fixes them.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.graphics.Color;

import java.util.function.Consumer;

import cn.pedant.SweetAlert.SweetAlertDialog;

import manage.ApiUtils;

/**
 * The configuration's theme values and the app's dialogs.
 */
public class Theme {
    /**
     * Holds only the most recently shown loader, the one hideLoader dismisses.
     */
    private static SweetAlertDialog loader;

    public static String get(String name) {
        return ApiUtils.getString(Configuration.shared.theme.get(name));
    }

    /**
     * The theme's "#RRGGBB" value as a color, 0 when missing.
     */
    public static int color(String name) {
        String value = get(name);
        // For example "#FF0000" gives 0xFFFF0000; a value Color.parseColor cannot read throws
        // IllegalArgumentException.
        return value == null ? 0 : Color.parseColor(value);
    }

    public static void error(Activity activity, String msg) {
        new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE).setTitleText(msg).show();
    }

    public static void offline(Activity activity) {
        // With no language loaded the title is the key "offline" itself.
        error(activity, Configuration.shared.i18n("offline"));
    }

    public static void showLoader(Activity activity, String text) {
        loader = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE).setTitleText(text);
        loader.show();
    }

    public static void hideLoader() {
        if (loader != null) {
            loader.dismiss();
            // Cleared so a second hideLoader does nothing.
            loader = null;
        }
    }

    /**
     * Confirm gives true, the "action.no" button false.
     */
    public static void question(Activity activity, String title, String confirmText, Consumer<Boolean> cb) {
        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setConfirmButton(confirmText, d -> {
                    // The dialog is dismissed before the callback runs, so the callback may open
                    // another dialog.
                    d.dismissWithAnimation();
                    cb.accept(true);
                })
                .setCancelButton(Configuration.shared.i18n("action.no"), d -> {
                    d.dismissWithAnimation();
                    cb.accept(false);
                })
                .show();
    }

    public static void alert(Activity activity, String msg, String type, String buttonText, Runnable onOk) {
        // Any other type, null included, gives a plain dialog, since equals is called on the
        // literal.
        int alertType = "success".equals(type) ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.NORMAL_TYPE;
        new SweetAlertDialog(activity, alertType)
                .setTitleText(msg)
                .setConfirmButton(buttonText, d -> {
                    d.dismissWithAnimation();
                    onOk.run();
                })
                .show();
    }
}
