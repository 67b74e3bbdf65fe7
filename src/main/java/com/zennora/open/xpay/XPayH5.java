/*
 * Public entry point: its single instance starts SwanWebViewActivity with the pay parameters as
 * intent extras. It holds the one result callback that the activity and JsJavaBridge report to
 * through returnPayResult. It also keeps shared settings read elsewhere: the wallet platform name
 * used for the wallet parameters, and the test flag, which also switches debug logging.
 */
package com.zennora.open.xpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Singleton xpay h5, for open API.
 */
public class XPayH5 {

    // 落地支付结果 enum
    public static final int PAY_SUCCESS = 1;
    public static final int PAY_ING = 10;
    public static final int PAY_CLIENT_SUCCESS = 3;
    public static final int PAY_LIFE_CYCLE = 2;
    public static final int PAY_CANCEL = 0;
    public static final int PAY_INVALID = -1;
    public static final int PAY_ERROR = -2;
    /**
     * 61 to 63 are reported when an external app or the wallet is being opened, through the same
     * callback as the final results.
     */
    public static final int PAY_SHOW_WECHAT = 61;
    public static final int PAY_SHOW_WALLET = 62;
    public static final int PAY_SHOW_ALIPAY = 63;
    public static final int PAY_JSON_ERROR = -3;
    /**
     * Read by JsJavaBridge.init on every wallet payment, so a change applies to the next one.
     */
    private String walletPlatform = "WIFI_FAST";

    public String getWalletPlatform() {
        return walletPlatform;
    }

    public void setWalletPlatform(String walletPlatform) {
        this.walletPlatform = walletPlatform;
    }

    /**
     * Singleton
     */
    private static final XPayH5 ourInstance = new XPayH5();

    public static XPayH5 getInstance() {
        return ourInstance;
    }

    private XPayH5() {

        XPayH5Log.d("xpay version:" + getVersion());
    }

    /**
     * Pay H5 entrance
     *
     * @param activity   activity
     * @param payParam   payParam
     * @param isSilent   true 拉起该activity后直接执行微信或支付宝支付，旨在伪静默；  false 显示xpay-h5支付收银台
     * @param payRouter  pay router passed to the page
     * @param payWay     pay way passed to the page
     */
    public void payH5(Activity activity, String payParam, boolean isSilent, String payRouter, String payWay) {
        Intent intent = new Intent(activity, SwanWebViewActivity.class);
        intent.putExtra("payParam", payParam);
        intent.putExtra("isSilent", isSilent);
        intent.putExtra("payRouter", payRouter);
        intent.putExtra("payWay", payWay);
        activity.startActivity(intent);
    }

    /**
     * Pay H5 entrance
     *
     * @param activity activity
     * @param payParam payParam
     */
    public void payH5(Activity activity, String payParam) {
        // Visible cashier, with null router and way.
        payH5(activity, payParam, false, null, null);
    }

    private Callback payCallback;

    /**
     * Without a callback the result is dropped after an error log. The callback runs on the
     * reporting thread: the WebView's script thread for bridge calls, the UI thread otherwise.
     */
    void returnPayResult(int payStatus, String msg) {
        if (null == payCallback) {
            XPayH5Log.e("To get pay result you must set pay callback, use XPayH5.getInstance().setPayCallback(callback) !!!");
        }
        if (payCallback != null) {
            XPayH5Log.i("Pay end payStatus:" + payStatus + "; msg:" + msg);
            payCallback.onPayResult(payStatus, msg);
        }
    }

    /**
     * Pay callback interface
     */
    public interface Callback {
        /**
         * @param payStatus {@link XPayH5#PAY_SUCCESS} or {@link XPayH5#PAY_CANCEL}
         *                  or {@link XPayH5#PAY_INVALID} or {@link XPayH5#PAY_ERROR}
         * @param msg       your additional message
         */
        void onPayResult(int payStatus, String msg);
    }

    /**
     * Pay callback setter
     *
     * @param callback your implements callback interface
     */
    public void setPayCallback(Callback callback) {
        // Only one callback is kept; a new one replaces the old, and null turns reporting off.
        this.payCallback = callback;
    }

    public static String getVersion() {
        return "0.8.2";
    }

    private boolean isTest = false;

    public boolean isTest() {
        return isTest;
    }

    /**
     * Also toggles XPayH5Log debug output; the page receives the same flag through setXPayDebug
     * and xPayResult.
     */
    public void setTest(boolean test) {
        isTest = test;
        XPayH5Log.enablePrintDebug = isTest;
    }
}
