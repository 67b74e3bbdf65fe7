/*
 * Robolectric tests of the cashier SDK seen from the host's side: each test opens the screen
 * through payH5, then plays the WebView's part by calling the screen's WebViewClient,
 * WebChromeClient, key handler and JavaScript bridge directly. The tests then read back what the
 * screen loaded, started, toasted or logged, and what reached the pay callback. RecordingWebView
 * supplies the full list of loads, so the page calls can be checked in order. Results arrive as
 * "status message" strings, which is how the numeric statuses (-2, -1, 0, 10, 61, 62, 63) appear
 * in the assertions.
 */
package com.zennora.open.xpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdpopen.wallet.common.walletsdk_common.bean.WalletParams;
import com.sdpopen.wallet.common.walletsdk_common.login.ApiEntrance.WalletApi;
import com.zennora.open.xpay.example.RecordingWebView;
import com.zennora.open.xpay.wallet.WalletPayH5ResultActivity;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class XPayH5Test {

    static final String INDEX = "file:///android_asset/xpaysdk/index.html";
    static final String PAY_PARAM = "{\"payBizData\":{\"out_trade_id\":\"T1001\"}}";

    /**
     * Every result the callback receives, as "status message"; tests that open the screen more
     * than once clear it between runs.
     */
    final List<String> results = new ArrayList<>();
    String payParam = PAY_PARAM;
    Activity host;
    ActivityController<SwanWebViewActivity> controller;
    SwanWebViewActivity screen;
    WebView webView;
    RecordingWebView page;

    /**
     * XPayH5 is a singleton whose settings outlive a test, so test mode and the callback are set
     * again before each one; two tests change them, one turning test mode on and one clearing the
     * callback.
     */
    @Before
    public void setCallback() {
        XPayH5.getInstance().setTest(false);
        XPayH5.getInstance().setPayCallback((status, msg) -> results.add(status + " " + msg));
    }

    /** As a host does: payH5 from its activity; then the screen that it started. */
    void open(boolean silent, String payRouter, String payWay) {
        // A fresh host is built on every call, so a test that opens twice works with a new screen,
        // WebView and page each time.
        host = Robolectric.setupActivity(Activity.class);
        XPayH5.getInstance().payH5(host, payParam, silent, payRouter, payWay);
        // Robolectric does not launch the started activity, so the screen is built from the
        // recorded intent; setup takes it through create, start and resume.
        controller = Robolectric.buildActivity(SwanWebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
        webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        page = Shadow.extract(webView);
    }

    /** The WebView tells the screen that url has started; returns what the screen loads in the next 500 ms. */
    List<String> startPage(String url) {
        // The returned list is the recorder's own list rather than a copy, so a later startPage
        // call empties it; callers must read it first.
        page.loadedUrls.clear();
        page.getWebViewClient().onPageStarted(webView, url, null);
        // Runs the tasks posted to the main looper that fall due within 500 ms, so delayed page
        // calls are caught as well.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return page.loadedUrls;
    }

    JsJavaBridge bridge() {
        // The bridge is the object the screen registered under the JavaScript name "xpaySdk".
        return (JsJavaBridge) page.getJavascriptInterface("xpaySdk");
    }

    /** The bridge asks the screen to come back with an intent; it arrives as the screen's new intent. */
    void deliverNextIntent(Activity from) {
        // The screen is expected to bring itself back with CLEAR_TOP and SINGLE_TOP, which on a
        // device delivers the intent to the running screen's onNewIntent. Robolectric does not
        // route it, so newIntent on the controller does that step here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        controller.newIntent(intent);
    }

    /**
     * Exercises both shouldOverrideUrlLoading overloads: the String one when asRequest is false,
     * and the WebResourceRequest one when it is true.
     */
    boolean override(String url, boolean asRequest) {
        WebViewClient client = page.getWebViewClient();
        if (!asRequest) {
            return client.shouldOverrideUrlLoading(webView, url);
        }
        // Every method of this proxy answers with the parsed Uri, so only getUrl gives a
        // meaningful value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return client.shouldOverrideUrlLoading(webView, request);
    }

    /**
     * Makes an app count as installed by registering one of its activities with a VIEW filter for
     * the scheme. Intents with that scheme then resolve to the app in Robolectric's package
     * manager, which Robolectric resets between tests.
     */
    static void install(String app, String scheme) {
        ComponentName activity = new ComponentName(app, app + ".PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The string that a page call hands to function, as the page reads it. */
    static Object argument(String call, String function) throws Exception {
        assertTrue(call.startsWith("javascript:" + function + "("));
        // The offset 12 is the length of "javascript:" (11) plus "(". For xPay that is 4 + 12 =
        // 16, which skips "javascript:xPay(". nextValue then reads one quoted string, in either
        // quote style, and undoes its escapes, so the test compares the decoded text.
        return new JSONTokener(call.substring(function.length() + 12)).nextValue();
    }

    @Test
    public void payH5OpensTheCashierPageAndCallsItOnceStarted() throws Exception {
        // Both the apostrophe and the backslash escape inside the subject must survive the page
        // call, so that the argument decodes back to this exact text.
        payParam = "{\"payBizData\":{\"out_trade_id\":\"T1001\",\"subject\":\"Tom's\\ncard\"}}";
        open(false, null, null);
        assertEquals(INDEX, page.getLastLoadedUrl());
        try (InputStream in = screen.getAssets().open("xpaysdk/index.html")) {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("function xPay(payParam)"));
        }
        List<String> calls = startPage(INDEX);
        // With test mode off and no brand or model set up here, the page first gets the debug flag
        // as false and an empty brand model.
        assertEquals(Arrays.asList("javascript:setXPayDebug(false)", "javascript:setXPayBrandModel('')"), calls.subList(0, 2));
        assertEquals(payParam, argument(calls.get(2), "xPay"));
        // A start of the error page must bring no page calls at all, so the order is not handed to
        // the page again.
        assertTrue(startPage(INDEX + "#/xpay-error").isEmpty());
    }

    @Test
    public void silentPayRunsXPaySilentThenThePayWay() throws Exception {
        // The apostrophe in the order id checks that the silent call's argument still decodes back
        // exactly.
        payParam = "{\"payBizData\":{\"out_trade_id\":\"T'1001\"}}";
        open(true, "{\"wechat\":\"weixin://wap/pay?prepayid=1\"}", "wechat");
        List<String> calls = startPage(INDEX);
        String script = calls.get(2);
        assertEquals(payParam, argument(script, "xPaySilent"));
        // The pay router is written into the script as a JavaScript object literal, while the pay
        // way is quoted.
        assertTrue(script.contains("xPaySilentPayWay({\"wechat\":\"weixin://wap/pay?prepayid=1\"}, 'wechat', msg, "));
        assertTrue(script.contains("xPayCallback(" + XPayH5.PAY_ERROR + ", payMsg)"));
    }

    @Test
    public void pageCallbackClosesTheScreenOnFinalStatusesOnly() {
        open(false, null, null);
        // While the WebView is on a page other than the cashier index, callbacks from the page are
        // expected to be ignored entirely.
        startPage("https://pay.example/wechat");
        bridge().xPayCallBack(XPayH5.PAY_SUCCESS, "T1001");
        assertFalse(screen.isFinishing());
        assertTrue(results.isEmpty());

        startPage(INDEX);
        // PAY_INVALID is reported but leaves the screen open; the result string shows its value is
        // -1. PAY_ING, at 10, is final, so it both reports and closes the screen.
        bridge().xPayCallBack(XPayH5.PAY_INVALID, "缺少订单号");
        assertFalse(screen.isFinishing());
        bridge().xPayCallBack(XPayH5.PAY_ING, "T1001");
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("-1 缺少订单号", "10 T1001"), results);

        XPayH5.getInstance().setPayCallback(null);
        // With no callback set, a page result is expected to be logged under the tag XPayH5 rather
        // than to throw.
        bridge().xPayCallBack(XPayH5.PAY_SUCCESS, "T1001");
        assertTrue(ShadowLog.getLogsForTag("XPayH5").stream().anyMatch(log -> log.msg.contains("you must set pay callback")));
    }

    @Test
    public void weChatLinkStartsWeChatOrFallsBack() {
        // Each pass opens fresh screens, so the toast, goBack count and finishing checks all apply
        // to the screen just opened.
        for (boolean asRequest : new boolean[]{false, true}) {
            results.clear();
            open(false, null, null);
            // canGoBack is true here so that the fallback's single goBack can be counted.
            page.setCanGoBack(true);
            assertTrue(override("weixin://wap/pay?prepayid=1", asRequest));
            assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
            assertEquals(1, page.getGoBackInvocations());
            assertFalse(screen.isFinishing());

            // In silent mode there is no page to fall back to, so a missing app closes the screen
            // and reports -2 with the toast text.
            open(true, "{}", "wechat");
            assertTrue(override("weixin://wap/pay?prepayid=1", asRequest));
            assertTrue(screen.isFinishing());
            assertEquals(Arrays.asList("-2 微信未安装"), results);
        }
        // From here WeChat resolves, so the link starts it; the screen stays open and reports 61.
        install("com.tencent.mm", "weixin");
        for (boolean asRequest : new boolean[]{false, true}) {
            results.clear();
            open(true, "{}", "wechat");
            assertTrue(override("weixin://wap/pay?prepayid=1", asRequest));
            assertEquals("com.tencent.mm", shadowOf(screen).getNextStartedActivity().resolveActivity(screen.getPackageManager()).getPackageName());
            assertFalse(screen.isFinishing());
            assertEquals(Arrays.asList("61 拉起微信"), results);
        }
    }

    @Test
    public void alipayLinkStartsAlipayWhereInstalledAndItsPagesGetABackButton() {
        open(false, null, null);
        for (boolean asRequest : new boolean[]{false, true}) {
            // Without Alipay installed the link is not overridden, so the WebView loads it itself
            // and no activity is started.
            assertFalse(override("alipays://platformapi/startApp", asRequest));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        install("com.eg.android.AlipayGphone", "alipays");
        for (boolean asRequest : new boolean[]{false, true}) {
            assertTrue(override("alipays://platformapi/startApp", asRequest));
            assertEquals(Uri.parse("alipays://platformapi/startApp"), shadowOf(screen).getNextStartedActivity().getData());
        }
        // The count covers all four override calls made across both loops.
        assertEquals(4, results.stream().filter("63 拉起支付宝"::equals).count());

        // Finishing an Alipay continue page is expected to inject a script whose control calls
        // closeAlipay on the bridge.
        page.getWebViewClient().onPageFinished(webView, "https://mclient.alipay.com/h5Continue.htm?id=1");
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(page.getLastLoadedUrl().contains("window.xpaySdk.closeAlipay()"));
    }

    @Test
    public void otherLinksLoadWithTheReferer() {
        open(false, null, null);
        for (boolean asRequest : new boolean[]{false, true}) {
            // The id differs between passes, so the check on the last URL proves that the second
            // load really happened.
            assertTrue(override("https://pay.example/cashier?id=" + asRequest, asRequest));
            assertEquals("https://pay.example/cashier?id=" + asRequest, page.getLastLoadedUrl());
            assertEquals("http://payment.example", page.getLastAdditionalHttpHeaders().get("Referer"));
        }
    }

    @Test
    public void goOnPayAndPageErrorsBringThePagesBack() {
        open(false, null, null);
        // loadUrl goes through RecordingWebView, so the page the screen sees as current is set
        // here without any network.
        webView.loadUrl("https://pay.example/alipay");
        bridge().goOnPay();
        deliverNextIntent(screen);
        assertEquals(INDEX, page.getLastLoadedUrl());

        webView.loadUrl("https://pay.example/alipay");
        bridge().closeAlipay();
        deliverNextIntent(screen);
        assertEquals(INDEX, page.getLastLoadedUrl());

        webView.loadUrl("https://pay.example/down");
        page.getWebChromeClient().onReceivedTitle(webView, "收银台");
        assertEquals("https://pay.example/down", page.getLastLoadedUrl());
        // A title that reads as a load failure swaps in the index's error route, while an ordinary
        // title leaves the page alone.
        page.getWebChromeClient().onReceivedTitle(webView, "网页无法打开");
        assertEquals(INDEX + "#/xpay-error", page.getLastLoadedUrl());
        // xPayReload is expected to reload the failed URL, which was remembered before the error
        // route replaced it.
        bridge().xPayReload();
        deliverNextIntent(screen);
        assertEquals("https://pay.example/down", page.getLastLoadedUrl());
    }

    @Test
    public void backCancelsOnTheCashierButNotOnTheResultPage() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        open(false, null, null);
        // onPageFinished sets the URL that the back key checks; on the result page back is
        // consumed without closing the screen or reporting anything.
        page.getWebViewClient().onPageFinished(webView, INDEX + "#/xpay-result-page");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(screen.isFinishing());
        assertTrue(results.isEmpty());

        page.getWebViewClient().onPageFinished(webView, INDEX);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // On the cashier index, back closes the screen and reports cancel with status 0.
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("0 取消支付"), results);
    }

    @Test
    public void testModeAndBrandModelReachThePage() {
        XPayH5.getInstance().setTest(true);
        // The brand and model are combined as "brand_[model]", as the assertion below shows; the
        // READ_PHONE_STATE permission is marked as granted by editing the app's package info.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 9");
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.requestedPermissions = new String[]{"android.permission.READ_PHONE_STATE"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        open(false, null, null);
        List<String> calls = startPage(INDEX);
        assertEquals("javascript:setXPayDebug(true)", calls.get(0));
        assertEquals("javascript:setXPayBrandModel('Xiaomi_[MI 9]')", calls.get(1));
        // In test mode the screen is expected to log page starts under the tag XPayH5.
        assertTrue(ShadowLog.getLogsForTag("XPayH5").stream().anyMatch(log -> log.msg.startsWith("onPageStarted: ")));
    }

    /** The wallet comes back with retcode: the screen gets the result that WalletPayH5ResultActivity maps it to. */
    int walletReturns(Object retcode) {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("xpay://wallet/WalletPayH5ResultActivity"));
        // The wallet's retcode may arrive as a String or as an int extra; both forms are
        // exercised.
        if (retcode instanceof String) {
            back.putExtra("retcode", (String) retcode);
        } else {
            back.putExtra("retcode", (Integer) retcode);
        }
        WalletPayH5ResultActivity result = Robolectric.buildActivity(WalletPayH5ResultActivity.class, back).setup().get();
        assertTrue(result.isFinishing());
        // Peeked before deliverNextIntent, which consumes the same intent, so its extra can still
        // be read afterwards; -1 means the extra was absent.
        Intent toScreen = shadowOf(result).peekNextStartedActivity();
        deliverNextIntent(result);
        return toScreen.getIntExtra("xpay_h5_show_wallet_result", -1);
    }

    @Test
    public void callWalletHandsTheOrderToTheWallet() {
        open(false, null, null);
        startPage("https://pay.example/wallet");
        // A wallet call made while off the cashier index is expected to be ignored: no result and
        // no activity started.
        bridge().callWallet("{}");
        assertTrue(results.isEmpty());
        assertNull(shadowOf(screen).getNextStartedActivity());

        startPage(INDEX);
        XPayH5.getInstance().setWalletPlatform("TEST_PLATFORM");
        bridge().callWallet("{\"requestData\":{\"appId\":\"A1\",\"mchId\":\"M1\",\"nonceStr\":\"n\",\"prepayId\":\"P1\","
                + "\"signType\":\"MD5\",\"timestamp\":\"1\",\"sign\":\"s\"},\"responseData\":{\"appId\":\"A1\",\"mchId\":\"M1\"}}");
        // Puts the platform back to "WIFI_FAST" straight after the call, because the singleton
        // would otherwise carry "TEST_PLATFORM" into later tests.
        XPayH5.getInstance().setWalletPlatform("WIFI_FAST");
        assertEquals(Arrays.asList("62 拉起钱包"), results);
        WalletParams params = WalletApi.getWalletParams();
        // WalletApi keeps the params from its last init, so the test can read which platform name,
        // appId and merchant id the bridge passed on.
        assertEquals(Arrays.asList("TEST_PLATFORM", "A1", "M1"), Arrays.asList(params.platformName, params.appId, params.merchantId));
        Intent toWallet = shadowOf(screen).getNextStartedActivity();
        ResolveInfo target = screen.getPackageManager().resolveActivity(toWallet, 0);
        assertEquals(WalletPayH5ResultActivity.class.getName(), target.activityInfo.name);
        assertEquals(Uri.parse("xpay://wallet/WalletPayH5ResultActivity"), toWallet.getData());
    }

    @Test
    public void walletResultShowsThePageResultOrCancelsSilentPay() {
        payParam = "{\"payBizData\":{\"out_trade_id\":\"T'1001\"}}";
        open(false, null, null);
        // A retcode of "0" or -1 maps to 1, which makes the page show its result for the order id;
        // the id stays inside double quotes with its apostrophe kept. A retcode of -2 or "-3" maps
        // to 0.
        assertEquals(1, walletReturns("0"));
        assertEquals("javascript:xPayResult(\"T'1001\",\"false\")", page.getLastLoadedUrl());
        assertEquals(0, walletReturns(-2));
        assertFalse(screen.isFinishing());

        payParam = "{}";
        // In silent mode there is no result page, so a 0 mapping closes the screen and reports
        // cancel with status 0.
        open(true, "{}", "wallet");
        assertEquals(1, walletReturns(-1));
        assertEquals("javascript:xPayResult(\"\",\"false\")", page.getLastLoadedUrl());
        assertEquals(0, walletReturns("-3"));
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("0 取消支付"), results);
    }
}
