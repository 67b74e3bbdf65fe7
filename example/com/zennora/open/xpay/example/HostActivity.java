/*
 * Sets a pay callback that records each result as a "status message" string, turns test mode on,
 * then passes the order JSON to payH5, which starts the cashier screen from this activity.
 */
package com.zennora.open.xpay.example;

import android.app.Activity;
import android.os.Bundle;

import com.zennora.open.xpay.XPayH5;

import java.util.ArrayList;
import java.util.List;

/**
 * Example host app: sets a pay callback, turns test mode on and opens the SDK's cashier.
 */
public class HostActivity extends Activity {

    /**
     * Holds the order data under payBizData and maps each pay way to its URL under payRouter.
     */
    static final String PAY_PARAM = "{\"payBizData\":{\"out_trade_id\":\"XP20261216001\",\"subject\":\"会员月卡\",\"total_fee\":\"1.00\"},"
            + "\"payRouter\":{\"wechat\":\"https://pay.example/wechat\",\"alipay\":\"https://pay.example/alipay\"}}";

    /**
     * Filled by the callback in the order the results arrive; ExampleRun reads it after driving
     * the page.
     */
    final List<String> payResults = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XPayH5.getInstance().setPayCallback(new XPayH5.Callback() {
            @Override
            public void onPayResult(int payStatus, String msg) {
                payResults.add(payStatus + " " + msg);
            }
        });
        XPayH5.getInstance().setTest(true);
        XPayH5.getInstance().payH5(this, PAY_PARAM);
    }
}
