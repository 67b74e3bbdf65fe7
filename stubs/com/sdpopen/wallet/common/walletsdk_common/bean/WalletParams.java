// Stand-in for the wallet SDK's init parameters (the wallet SDK is not served by a registry):
// only the fields that JsJavaBridge sets. On the class path of the tests and the example only.
package com.sdpopen.wallet.common.walletsdk_common.bean;

public class WalletParams {

    public String platformName;
    public int environmentBranch;
    public String appId;
    public String merchantId;
}
