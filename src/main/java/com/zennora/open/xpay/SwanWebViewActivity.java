package com.zennora.open.xpay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SwanWebViewActivity extends Activity {

    private WebView webView;

    private String payParam;
    private String payRouter;
    private String payWay;
    /**
     * From the isSilent extra; when true, a missing weixin handler or a wallet return with result
     * 0 finishes the activity instead of returning to the cashier page.
     */
    private boolean silent;
    /**
     * Updated on every page finish: false on the result page, true elsewhere. It starts false, so
     * the back key does nothing until the first page finishes.
     */
    private boolean cancelable;
    /**
     * URL whose title showed a not-found page; reloaded by an xpay_h5_reload intent.
     */
    private String lastUrl;
    /**
     * Empty string when READ_PHONE_STATE is not granted.
     */
    private String brandModel;
    /**
     * Written in onPageStarted on the UI thread and read by isLocalPage from bridge calls, which
     * WebView runs on its own thread; volatile makes the latest write visible there.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        brandModel = XPayUtil.getBrandModel(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends " xpay-sdk" to the default user agent, so every loaded page, local or remote,
        // sees it.
        webView.getSettings().setUserAgentString(userAgent + " xpay-sdk");

        // Removes any interfaces registered under these names, so page script cannot reach them.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        Intent intent = getIntent();
        payParam = intent.getStringExtra("payParam");
        payRouter = intent.getStringExtra("payRouter");
        payWay = intent.getStringExtra("payWay");
        silent = intent.getBooleanExtra("isSilent", false);

        // Page script reaches the bridge as window.xpaySdk; the bridge keeps this activity and
        // casts it back.
        webView.addJavascriptInterface(new JsJavaBridge(SwanWebViewActivity.this), "xpaySdk");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                XPayH5Log.d("onReceivedTitle: " + title + " " + view.getUrl());
                // 找不到网页
                if (title.contains("找不到网页") || title.contains("网页无法打开")
                        || title.contains("Webpage not available")) {
                    // Not-found pages are detected by their title text; the failing URL is kept
                    // for xPayReload before the local error route replaces the page.
                    lastUrl = view.getUrl();
                    view.loadUrl("file:///android_asset/xpaysdk/index.html#/xpay-error");
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Legacy String overload; the request overload below repeats the same branching.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                XPayH5Log.d("shouldOverrideUrlLoading: " + url);
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent wechatPayIntent = new Intent();
                    wechatPayIntent.setAction(Intent.ACTION_VIEW);
                    wechatPayIntent.setData(Uri.parse(url));
                    if (wechatPayIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(wechatPayIntent);
                        XPayH5.getInstance().returnPayResult(XPayH5.PAY_SHOW_WECHAT, "拉起微信");
                    } else {
                        if (silent) {
                            finish();
                            XPayH5.getInstance().returnPayResult(XPayH5.PAY_ERROR, "微信未安装");
                        } else {
                            webView.goBack();
                        }
                        Toast.makeText(SwanWebViewActivity.this, "微信未安装", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                } else if (url.startsWith("alipays://")) {
                    Intent alipayIntent = new Intent();
                    alipayIntent.setAction(Intent.ACTION_VIEW);
                    alipayIntent.setData(Uri.parse(url));
                    // PAY_SHOW_ALIPAY is reported before the resolve check; when no app handles
                    // the link, returning false lets the WebView load it itself.
                    XPayH5.getInstance().returnPayResult(XPayH5.PAY_SHOW_ALIPAY, "拉起支付宝");
                    if (alipayIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(alipayIntent);
                        return true;
                    }
                    return false;
                } else {
                    // Every other URL is loaded again here with a fixed Referer header and
                    // consumed by returning true, so the WebView never loads it without that
                    // header.
                    HashMap<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "http://payment.example");
                    webView.loadUrl(url, extraHeaders);
                    return true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same branching as the String overload, with the URL taken from the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    XPayH5Log.d("shouldOverrideUrlLoading2: " + url);
                    if (url.startsWith("weixin://wap/pay?")) {
                        Intent wechatPayIntent = new Intent();
                        wechatPayIntent.setAction(Intent.ACTION_VIEW);
                        wechatPayIntent.setData(Uri.parse(url));
                        if (wechatPayIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(wechatPayIntent);
                            XPayH5.getInstance().returnPayResult(XPayH5.PAY_SHOW_WECHAT, "拉起微信");
                        } else {
                            if (silent) {
                                finish();
                                XPayH5.getInstance().returnPayResult(XPayH5.PAY_ERROR, "微信未安装");
                            } else {
                                webView.goBack();
                            }
                            Toast.makeText(SwanWebViewActivity.this, "微信未安装", Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    } else if (url.startsWith("alipays://")) {
                        Intent alipayIntent = new Intent();
                        alipayIntent.setAction(Intent.ACTION_VIEW);
                        alipayIntent.setData(Uri.parse(url));
                        XPayH5.getInstance().returnPayResult(XPayH5.PAY_SHOW_ALIPAY, "拉起支付宝");
                        if (alipayIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(alipayIntent);
                            return true;
                        }
                        return false;
                    } else {
                        HashMap<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", "http://payment.example");
                        webView.loadUrl(url, extraHeaders);
                        return true;
                    }
                } else {
                    XPayH5Log.d("shouldOverrideUrlLoading2: won't be here!");
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                XPayH5Log.d("onPageFinished: " + url);


                // Only URLs containing xpay-result-page disable back-key cancelling; any other
                // page re-enables it.
                if (url.contains("xpay-result-page")) {
                    cancelable = false;
                } else {
                    cancelable = true;
                }
                // On these two alipay pages it injects a back button into the first am-header
                // element; its click calls closeAlipay. Any earlier xpay-sdk element is removed
                // first, so a repeated page finish leaves one button.
                if (url.contains("mclient.alipay.com/h5Continue.htm") || url.contains("mclient.alipay.com/h5/back.htm")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("javascript:");
                    sb.append("var xpay_sdk_div = document.getElementById('xpay-sdk');\n");
                    sb.append("if(xpay_sdk_div){\n");
                    sb.append("\txpay_sdk_div.remove();\n");
                    sb.append("}\n");
                    sb.append("xpay_sdk_div = document.createElement('div');\n");
                    sb.append("xpay_sdk_div.innerHTML = '<i class=\"icon icon-arrow-back\"></i><span style=\"font-size: 14px;display: inline-block;padding: 6px 0 0 26px;\">返回</span>';\n");
                    sb.append("xpay_sdk_div.id = 'xpay-sdk';\n");
                    sb.append("xpay_sdk_div.class='J-header-back am-header-reverse am-header-reverse-icon';\n");
                    sb.append("xpay_sdk_div.style = 'height: 32px;padding: 0 10px 0 0;color: #d3d3d2;top:9px;left:5px;position:absolute';\n");
                    sb.append("document.getElementsByClassName('am-header')[0].appendChild(xpay_sdk_div);\n");
                    sb.append("xpay_sdk_div.onclick=function(){window.xpaySdk.closeAlipay()};");
                    view.loadUrl(sb.toString());
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Set at page start, so isLocalPage reflects the page being loaded even before it
                // finishes.
                pageUrl = url;

                XPayH5Log.d("onPageStarted: " + url + " brand_model: " + brandModel);
                // Matches only the bare index URL, ignoring case; hash routes such as #/xpay-error
                // fail equalsIgnoreCase, so showing the error page does not restart payment.
                if (url.equalsIgnoreCase("file:///android_asset/xpaysdk/index.html") && payParam != null) {
                    // Runs 500 ms after page start on the view's thread; the page functions called
                    // below must exist by then.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl("javascript:setXPayDebug(" + XPayH5.getInstance().isTest() + ")");
                            view.loadUrl("javascript:setXPayBrandModel('" + brandModel + "')");
                            if (silent) {
                                // xPaySilent gets the JSON-quoted payParam. A first status of 0
                                // leads to xPaySilentPayWay with payRouter inserted unquoted and
                                // payWay in single quotes, and a later -1 becomes xPayCallback
                                // with PAY_ERROR. Any other first status goes straight to
                                // xPayCallback. E.g. router "2" and way "wx" give
                                // xPaySilentPayWay(2, 'wx', msg, ...), and a null router gives
                                // xPaySilentPayWay(null, ...).
                                String script = "javascript:xPaySilent(" + JSONObject.quote(payParam) + ", function(payStatus, msg){"
                                        + "if(0===payStatus){"
                                        + "xPaySilentPayWay(" + payRouter + ", '" + payWay + "', msg, "
                                        + "function(status, payMsg){ if(status===-1){javascript:xPayCallback(" + XPayH5.PAY_ERROR + ", payMsg)}})"
                                        + "}else{ javascript:xPayCallback(payStatus, msg) }"
                                        + "})";
                                XPayH5Log.d(script);
                                view.loadUrl(script);
                            } else {
                                // Cashier flow: JSONObject.quote makes payParam one escaped string
                                // literal for xPay.
                                view.loadUrl("javascript:xPay(" + JSONObject.quote(payParam) + ")");
                            }
                        }
                    }, 500);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                XPayH5Log.d("onReceivedError < M: " + failingUrl + " " + description + " " + errorCode);
            }

            // Both error overloads only log; not-found pages are handled from the title in
            // onReceivedTitle.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                XPayH5Log.d("onReceivedError > M: " + request.getUrl() + " " + error.getDescription() + " " + error.getErrorCode());

            }
        });

        // Starting load; onPageStarted then posts the pay script for this URL.
        webView.loadUrl("file:///android_asset/xpaysdk/index.html");
    }

    /**
     * Whether the page shown is one of the SDK's own: only these may report a pay result or start the wallet.
     */
    boolean isLocalPage() {
        // False until the first onPageStarted sets pageUrl.
        return pageUrl != null && pageUrl.startsWith("file:///android_asset/xpaysdk/");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its parent before it is destroyed.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeAllViews();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: on a non-cancelable page it does nothing, otherwise it
        // finishes and reports PAY_CANCEL.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cancelable) {
                this.finish();
                XPayH5.getInstance().returnPayResult(XPayH5.PAY_CANCEL, "取消支付");
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to -1 when the extra is absent, so intents from the bridge skip both branches
        // below.
        int walletResult = intent.getIntExtra("xpay_h5_show_wallet_result", -1);
        if (1 == walletResult) {
            try {
                // For result 1, the page's xPayResult gets out_trade_id from payBizData (empty
                // when payBizData is missing) and the test flag as a quoted string; invalid
                // payParam JSON only prints a stack trace.
                JSONObject jsonPayBizData = new JSONObject(payParam).optJSONObject("payBizData");
                String orderID = jsonPayBizData == null ? "" : jsonPayBizData.optString("out_trade_id");
                String script = "javascript:xPayResult(" + JSONObject.quote(orderID) + ",\"" + XPayH5.getInstance().isTest() + "\")";
                XPayH5Log.d(script);
                webView.loadUrl(script);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (walletResult == 0 && silent) {
            //如果是静默支付，从钱包返回时直接关闭页面不用回到下单页
            finish();
            XPayH5.getInstance().returnPayResult(XPayH5.PAY_CANCEL, "取消支付");
        }
        // Checked independently of the wallet result; when both extras are 1, go-on-pay wins over
        // reload.
        if (1 == intent.getIntExtra("xpay_h5_go_on_pay", 0)) {
            webView.loadUrl("file:///android_asset/xpaysdk/index.html");
        } else if (1 == intent.getIntExtra("xpay_h5_reload", 0)) {
            webView.loadUrl(lastUrl);
        }

    }
}
