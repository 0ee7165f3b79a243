// Stand-in for the pay-gateway SDK that the merchant's app brings: hands the request to the wallet app
// with a weixin:// link carrying the app id and token, and pays nothing.
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        Uri uri = new Uri.Builder().scheme("weixin").authority("app").appendPath(msg.getAppId()).appendPath("pay")
                .appendQueryParameter("tokenId", msg.getTokenId())
                .appendQueryParameter("tradeType", msg.getTradeType())
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
