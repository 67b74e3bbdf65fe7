/*
 * Connects the payment page's script to native code: the exposed methods either re-deliver an
 * intent to the hosting activity, forward a pay status to the XPayH5 callback, or start a wallet
 * payment. The wallet path runs pay, which parses the JSON payParam into requestDataJson and a
 * reflectively built pre-order object in mRespone. It then initialises the wallet API from that
 * object's app and merchant ids and hands both objects to a PayTool startPay. Every reflective
 * step catches and prints its own exceptions, so a failed step does not stop the steps after it;
 * they run on whatever state is left.
 */
package com.zennora.open.xpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class JsJavaBridge {

    /**
     * Host activity; the bridge methods cast it to SwanWebViewActivity, so the bridge must be
     * constructed with one.
     */
    private Activity activity;
    /**
     * Set by resolveParms from the "requestData" object and read by toPrePayActivity; it keeps the
     * last successfully parsed value.
     */
    private JSONObject requestDataJson;
    /**
     * Pre-order object built by resolveParms, read back by init(Context) and passed unchanged to
     * startPay.
     */
    private Object mRespone;

    public JsJavaBridge(Activity context) {
        activity = context;
    }

    /**
     * Re-delivers an intent to the running SwanWebViewActivity: CLEAR_TOP with SINGLE_TOP sends it
     * to onNewIntent of the existing instance, where the go-on-pay extra reloads the local cashier
     * page; the 0,0 transition suppresses the animation.
     */
    @JavascriptInterface
    public void goOnPay() {
        Intent intent = new Intent(activity, SwanWebViewActivity.class);
        intent.putExtra("xpay_h5_go_on_pay", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @JavascriptInterface
    public void xPayCallBack(int payStatus, String msg) {
        XPayH5Log.d("xPayCallBack: " + payStatus + " msg: " + msg);
        // Reports from pages outside the SDK's asset folder are ignored; the check uses the URL of
        // the last page that started loading.
        if (!((SwanWebViewActivity) activity).isLocalPage()) {
            return;
        }
        // Final statuses close the page, but every status that passes the page check reaches the
        // callback; e.g. 10 (PAY_ING) finishes the activity, while 62 (PAY_SHOW_WALLET) leaves it
        // open.
        if (payStatus == XPayH5.PAY_SUCCESS
                || payStatus == XPayH5.PAY_ERROR
                || payStatus == XPayH5.PAY_CANCEL
                || payStatus == XPayH5.PAY_ING) {
            activity.finish();
        }
        XPayH5.getInstance().returnPayResult(payStatus, msg);
    }

    /**
     * Builds the same intent as goOnPay; it is wired as the onclick of the back button that
     * SwanWebViewActivity injects into the two alipay pages, so tapping it returns to the cashier
     * page.
     */
    @JavascriptInterface
    public void closeAlipay() {
        Intent intent = new Intent(activity, SwanWebViewActivity.class);
        intent.putExtra("xpay_h5_go_on_pay", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @JavascriptInterface
    public void callWallet(String payParam) {
        if (!((SwanWebViewActivity) activity).isLocalPage()) {
            return;
        }
        // PAY_SHOW_WALLET is reported before pay runs, so the callback sees it even if the later
        // reflective steps fail.
        XPayH5.getInstance().returnPayResult(XPayH5.PAY_SHOW_WALLET, "拉起钱包");
        pay(payParam, activity);
    }

    /**
     * onNewIntent reloads lastUrl, the page whose title caused the switch to the error route.
     */
    @JavascriptInterface
    public void xPayReload() {
        Intent intent = new Intent(activity, SwanWebViewActivity.class);
        intent.putExtra("xpay_h5_reload", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Order matters: init reads the app and merchant ids from mRespone, and toPrePayActivity needs
     * both mRespone and requestDataJson, so resolveParms must run first.
     */
    public void pay(String payParam, Activity context) {
        resolveParms(payParam, context);
        init(context);
        toPrePayActivity(context);
    }

    private void init(Context context) {
        try {
            // Reads appId and mchId back through the pre-order getters; if mRespone is null the
            // invoke throws and the wallet API is not initialised.
            Class preOrderResponeClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone");
            Method method = preOrderResponeClass.getMethod("getAppId");
            String appId = (String)method.invoke(mRespone);
            method = preOrderResponeClass.getMethod("getMchId");
            String merchantId = (String)method.invoke(mRespone);
            init(context, appId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the public fields of a new WalletParams (platform name from XPayH5, environmentBranch
     * 0, the two ids) and passes it with the context to WalletApi.init on a fresh instance.
     */
    public void init(Context context, String appId, String merchantId) {
        try {
            Class WalletParamsClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.WalletParams");
            Object mWalletParams = WalletParamsClass.newInstance();
            Field field = WalletParamsClass.getField("platformName");
            field.set(mWalletParams, XPayH5.getInstance().getWalletPlatform());
            field = WalletParamsClass.getField("environmentBranch");
            field.setInt(mWalletParams, 0);
            field = WalletParamsClass.getField("appId");
            field.set(mWalletParams, appId);
            field = WalletParamsClass.getField("merchantId");
            field.set(mWalletParams, merchantId);
            Class WalletApiClass = Class.forName("com.sdpopen.wallet.common.walletsdk_common.login.ApiEntrance.WalletApi");
            Constructor<?> mWalletApiConstructor = WalletApiClass.getDeclaredConstructor();
            mWalletApiConstructor.setAccessible(true);
            Object mWalletApiObj = WalletApiClass.newInstance();
            Method initMethod = WalletApiClass.getMethod("init", Context.class, WalletParamsClass);
            initMethod.invoke(mWalletApiObj, context, mWalletParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void resolveParms(String payParam, Activity context) {
        try {
            // Expects "requestData" and "responseData" objects; a missing key or bad JSON throws
            // here, before mRespone is replaced, and only the stack trace is printed.
            JSONObject downJson = new JSONObject(payParam);
            requestDataJson = downJson.getJSONObject("requestData");
            JSONObject respondDataJson = downJson.getJSONObject("responseData");
            Class preOrderResponeClass = Class.forName(
                    "com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone");
            mRespone = preOrderResponeClass.newInstance();
            Method method;
            // Each setter runs only when its key is present and not JSON null, so other fields
            // keep the object's defaults; e.g. {"appId":"a","mchId":null} sets only appId.
            if (!respondDataJson.isNull("appId")) {
                method = preOrderResponeClass.getMethod("setAppId", String.class);
                method.invoke(mRespone, respondDataJson.getString("appId"));
            }

            if (!respondDataJson.isNull("mchId")) {
                method = preOrderResponeClass.getMethod("setMchId", String.class);
                method.invoke(mRespone, respondDataJson.getString("mchId"));
            }

            if (!respondDataJson.isNull("prepayId")) {
                method = preOrderResponeClass.getMethod("setPrepayId", String.class);
                method.invoke(mRespone, respondDataJson.getString("prepayId"));
            }

            if (!respondDataJson.isNull("tradeType")) {
                method = preOrderResponeClass.getMethod("setTradeType", String.class);
                method.invoke(mRespone, respondDataJson.getString("tradeType"));
            }

            if (!respondDataJson.isNull("sign")) {
                method = preOrderResponeClass.getMethod("setSign", String.class);
                method.invoke(mRespone, respondDataJson.getString("sign"));
            }

            if (!respondDataJson.isNull("signType")) {
                method = preOrderResponeClass.getMethod("setSignType", String.class);
                method.invoke(mRespone, respondDataJson.getString("signType"));
            }

            if (!respondDataJson.isNull("nonceStr")) {
                method = preOrderResponeClass.getMethod("setNonceStr", String.class);
                method.invoke(mRespone, respondDataJson.getString("nonceStr"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toPrePayActivity(Activity context) {
        Object mCashierRequest = getCashierParms(requestDataJson, context);
        Class payToolClass = null;
        Object payTool;
        // Tries three PayTool class names in order and keeps the first that loads; if none loads,
        // payToolClass stays null, getMethod below throws into the catch and no payment starts.
        try {
            payToolClass = Class.forName(
                    "com.sdpopen.wallet.common.walletsdk_common.utils.PayTool");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            try {
                payToolClass = Class.forName(
                        "com.sdpopen.wallet.pay.wallet.utils.PayTool");
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();

                try {
                    payToolClass = Class.forName(
                            "callwifi.PayTool");
                } catch (ClassNotFoundException impossible) {
                    impossible.printStackTrace();
                }
            }
        }
        try {
            Method getInstanceMethod = payToolClass.getMethod("getInstance");
            payTool = getInstanceMethod.invoke(null);

            // startPay is matched by its exact parameter types: Context, PreOrderRespone and
            // CashierRequest.
            Method startPayMethod = payToolClass.getMethod("startPay", Context.class,
                    Class.forName("com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone"),
                    Class.forName("com.sdpopen.wallet.common.walletsdk_common.common.CashierRequest"));
            startPayMethod.invoke(payTool, context, mRespone, mCashierRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike resolveParms, every key is required: getString throws for a missing one, so any
     * absent field, or a null requestDataJson, makes this return null.
     */
    private Object getCashierParms(JSONObject requestDataJson, Activity context) {
        try {
            Class cashierParmClass = Class.forName(
                    "com.sdpopen.wallet.common.walletsdk_common.common.CashierRequest");
            Object mCashierRequest = cashierParmClass.newInstance();
            if (requestDataJson == null)
                return null;

            // getDeclaredMethod finds only methods declared on CashierRequest itself, not
            // inherited ones.
            Method method = cashierParmClass.getDeclaredMethod("setAppId", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("appId"));

            method = cashierParmClass.getDeclaredMethod("setMchId", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("mchId"));

            method = cashierParmClass.getDeclaredMethod("setNonceStr", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("nonceStr"));

            method = cashierParmClass.getDeclaredMethod("setPrepayId", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("prepayId"));

            method = cashierParmClass.getDeclaredMethod("setSignType", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("signType"));

            method = cashierParmClass.getDeclaredMethod("setTimestamp", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("timestamp"));

            method = cashierParmClass.getDeclaredMethod("setSign", String.class);
            method.invoke(mCashierRequest, requestDataJson.getString("sign"));

            method = cashierParmClass.getDeclaredMethod("setmPackage", String.class);
            method.invoke(mCashierRequest, context.getPackageName());

            method = cashierParmClass.getDeclaredMethod("setScheme", String.class);
            method.invoke(mCashierRequest, "xpay://wallet/WalletPayH5ResultActivity");

            return mCashierRequest;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
