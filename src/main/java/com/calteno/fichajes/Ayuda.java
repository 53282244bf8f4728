/*
 * Shows the help pages from a fixed web address in an embedded WebView, with JavaScript and pinch
 * zoom turned on and the on-screen zoom buttons hidden.
 */
package com.calteno.fichajes;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class Ayuda extends AppCompatActivity {

    private WebView wvi1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);

        wvi1 = findViewById(R.id.web_view);
        // Once a WebViewClient is set, links followed in the page load inside this view.
        wvi1.setWebViewClient(new WebViewClient());
        wvi1.getSettings().setJavaScriptEnabled(true);
        wvi1.getSettings().setSupportZoom(true);
        wvi1.loadUrl("https://docs.example/ayuda/pub");

        wvi1.getSettings().setBuiltInZoomControls(true);
        wvi1.getSettings().setDisplayZoomControls(false);
        wvi1.getSettings().setLoadWithOverviewMode(true);
        wvi1.getSettings().setUseWideViewPort(true);
    }
}
