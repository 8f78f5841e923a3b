// Plain stand-in for the UnionPay payment SDK, not the vendor's code: billing that always answers unpaid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {

	/** Opens the payment screen payActivity for order tn; an Activity gets the result (request code 10). */
	public static void startPayByJAR(Context context, Class<?> payActivity, String spId, String sysProvider, String tn, String mode) {
		Intent intent = new Intent(context, payActivity).putExtra("tn", tn).putExtra("mode", mode);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 10);
		} else {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
