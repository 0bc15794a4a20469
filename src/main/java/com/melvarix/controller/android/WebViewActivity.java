/*
 * Shows a full-screen WebView that loads the URL from the URL_EXTRA intent extra and uses
 * TITLE_EXTRA as the screen title. A missing or empty URL leaves the page blank, and a missing
 * title keeps the default one.
 */
package com.melvarix.controller.android;

import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends DaggerActivity  {

    public static final String URL_EXTRA = "com.melvarix.url";
    public static final String TITLE_EXTRA = "com.melvarix.title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView myWebView = new WebView(this);
        String url = getIntent().getStringExtra(URL_EXTRA);
        if (url != null && !url.isEmpty())
            myWebView.loadUrl(url);
        String title = getIntent().getStringExtra(TITLE_EXTRA);
        if (title != null)
            setTitle(title);
        setContentView(myWebView);
    }
}
