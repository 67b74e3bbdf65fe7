/*
 * Formats the device brand and model for the payment page, giving them out only when the calling
 * package holds READ_PHONE_STATE.
 */
package com.zennora.open.xpay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class XPayUtil {

  /**
   * Returns brand and model of the device, or an empty string when READ_PHONE_STATE is not granted.
   */
  public static String getBrandModel(Context context) {
        if (PackageManager.PERMISSION_GRANTED
                == context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName())) {
            // E.g. brand "B" and model "M" give "B_[M]".
            return Build.BRAND + "_[" + Build.MODEL + "]";
        } else {
            return "";
        }

	}
}
