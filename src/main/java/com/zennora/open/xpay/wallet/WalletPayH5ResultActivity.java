/*
 * Turns a wallet payment result carried in intent extras into a status of 1 or 0 for
 * SwanWebViewActivity. Both onCreate and onNewIntent run the same handler, which finishes at once
 * when there are no extras. The activity always ends by finishing itself.
 */
package com.zennora.open.xpay.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zennora.open.xpay.SwanWebViewActivity;
import com.zennora.open.xpay.XPayH5Log;

public class WalletPayH5ResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResultIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes handleResultIntent read its extras instead of the launch
        // intent's.
        setIntent(intent);
        handleResultIntent();
    }

    private void handleResultIntent() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        String what = (String) getIntent().getExtras().get("what");//请求类型

        int retCode;//返回的错误码
        // retcode may arrive as a String, parsed so "-2" becomes -2, or as an Integer.
        Object object = getIntent().getExtras().get("retcode");
        if (object instanceof String) {
            String retCodeStr = (String) object;
            retCode = Integer.parseInt(retCodeStr);
        } else {
            retCode = (Integer) object;
        }
        String remsg = (String) getIntent().getExtras().get("retmsg");//错误信息
        String retData = (String) getIntent().getExtras().get("data");

        XPayH5Log.d("wifipay onResp   what:" + what + "; retcode:" + retCode + "; remsg:" + remsg + "; data:" + retData);

        // Codes 0, -1 and -5 give status 1; -2, -3, -4 and any other code give status 0.
        if (retCode == 0) {
            launchResultPage(1);
        } else if (-1 == retCode) {
            launchResultPage(1);
        } else if (-2 == retCode || -3 == retCode || -4 == retCode) {
            launchResultPage(0);
        } else if (-5 == retCode) {
            launchResultPage(1);
        } else {
            launchResultPage(0);
        }
    }

    private void launchResultPage(int status) {
        Intent pageIntent = new Intent(this, SwanWebViewActivity.class);
        pageIntent.putExtra("xpay_h5_show_wallet_result", status);
        // These flags let an existing SwanWebViewActivity on the stack receive the status instead
        // of stacking another copy.
        pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(pageIntent);
        // No transition animation.
        overridePendingTransition(0, 0);
        finish();
    }
}
