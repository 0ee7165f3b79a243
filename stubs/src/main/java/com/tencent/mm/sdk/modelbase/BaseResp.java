// Stand-in for the wallet app's SDK class that the merchant's app brings; only the members the SDK calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
