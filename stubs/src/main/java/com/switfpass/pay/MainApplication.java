// Stand-in for the pay-gateway SDK that the merchant's app brings; only the members the SDK calls.
package com.switfpass.pay;

public class MainApplication {
    /** trade type of a wallet-app payment */
    public static final String WX_APP_TYPE = "wx.app";
}
