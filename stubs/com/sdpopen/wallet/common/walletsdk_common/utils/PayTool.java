// Stand-in for the wallet SDK's pay tool (the wallet SDK is a payment service, not served by a registry).
// startPay does what the wallet does at its end: it opens the request's scheme in the request's package with
// the wallet's answer. It answers unpaid (retcode -2, cancelled). On the class path of the tests and the example only.
package com.sdpopen.wallet.common.walletsdk_common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sdpopen.wallet.common.walletsdk_common.bean.PreOrderRespone;
import com.sdpopen.wallet.common.walletsdk_common.common.CashierRequest;

public class PayTool {

    private static final PayTool instance = new PayTool();

    public static PayTool getInstance() {
        return instance;
    }

    public void startPay(Context context, PreOrderRespone respone, CashierRequest request) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getScheme()));
        intent.setPackage(request.getmPackage());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("what", "pay");
        intent.putExtra("retcode", "-2");
        intent.putExtra("retmsg", "用户取消支付");
        intent.putExtra("data", request.getPrepayId());
        context.startActivity(intent);
    }
}
