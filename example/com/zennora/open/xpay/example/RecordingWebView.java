/*
 * Robolectric shadow for WebView that records every URL passed to loadUrl, so that a run can read
 * all the page's "javascript:" calls in order.
 */
package com.zennora.open.xpay.example;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView keeps only the last URL it loaded: this one keeps them all, the page calls among them.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The URL is added before the call reaches ShadowWebView, so the shadow's own last-URL and
        // header tracking still update.
        loadedUrls.add(url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}
