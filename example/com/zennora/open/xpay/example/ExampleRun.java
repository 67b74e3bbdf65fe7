/*
 * Boots HostActivity under Robolectric, then builds the cashier screen it asked for from the
 * recorded intent, since Robolectric records started activities but never launches them. It then
 * drives the screen's WebViewClient and key handling by hand and prints four things in order: the
 * started screen, the first URL loaded, the page calls made once the page starts, and the results
 * that reached the host's callback.
 */
package com.zennora.open.xpay.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zennora.open.xpay.SwanWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs the example host under Robolectric, which stands in for the device, and prints what the SDK did.
 * Robolectric's WebView runs no JavaScript: the page's part (it starts, the payer picks Alipay) is played here by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ExampleRun {

    @Test
    public void run() {
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        // Robolectric only records the intent that the host's onCreate started, so the next line
        // reads it back to build the screen.
        Intent started = shadowOf(host).getNextStartedActivity();
        System.out.println("screen started: " + started.getComponent().getClassName());

        SwanWebViewActivity screen = Robolectric.buildActivity(SwanWebViewActivity.class, started).setup().get();
        // The screen's WebView is taken to be the first child of the content view, which is where
        // the screen places it.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        RecordingWebView page = Shadow.extract(webView);
        String url = page.getLastLoadedUrl();
        System.out.println("page loaded: " + url);

        // Clears the recorded loads so that only the page calls made after the page starts are
        // printed.
        page.loadedUrls.clear();
        page.getWebViewClient().onPageStarted(webView, url, null);
        page.getWebViewClient().onPageFinished(webView, url);
        // Page calls can be posted to the main looper, so this runs whatever falls due within 500
        // ms before the list is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        for (String call : page.loadedUrls) {
            System.out.println("page call: " + call);
        }

        page.getWebViewClient().shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=20000067");
        // Back is pressed while the page reported as finished is the cashier URL itself, the case
        // where the tests expect a cancel result to reach the callback.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (String result : host.payResults) {
            System.out.println("pay result: " + result);
        }
    }
}
