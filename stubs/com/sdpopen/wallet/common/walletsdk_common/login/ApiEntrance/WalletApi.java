// Stand-in for the wallet SDK's entrance (the wallet SDK is not served by a registry):
// init keeps the params it is given. On the class path of the tests and the example only.
package com.sdpopen.wallet.common.walletsdk_common.login.ApiEntrance;

import android.content.Context;

import com.sdpopen.wallet.common.walletsdk_common.bean.WalletParams;

public class WalletApi {

    private static WalletParams walletParams;

    public void init(Context context, WalletParams params) {
        walletParams = params;
    }

    public static WalletParams getWalletParams() {
        return walletParams;
    }
}
