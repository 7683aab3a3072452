/*
 * Fills the whole screen with a single WebView and loads the URL passed in the IMAGE_URL extra;
 * the tests read it back as the first child of android.R.id.content.
 */
package com.solnelin.rprogrammingcompiler;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //show the plot at the given url
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("IMAGE_URL"));
    }
}
