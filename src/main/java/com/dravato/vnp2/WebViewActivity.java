package com.dravato.vnp2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the "url" extra in a web screen with a close button.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebAppView webAppView = new WebAppView(this);
        webAppView.showCloseButton(this::finish);
        // loadWeb skips initArgs, so the extra is loaded unchanged.
        webAppView.loadWeb(getIntent().getStringExtra("url"));
        setContentView(webAppView);
    }
}
