/*
 * Carries one merchant order from the caller to the pay screens; being Parcelable, it can travel
 * inside an Intent extra and be rebuilt on the other side. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them, and CREATOR is the entry point Android uses to
 * rebuild the object.
 */
package com.evtatra.paylib.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商户订单
 */
public class OrderBean implements Parcelable {
    /** 支付方式(0-微信，1-支付宝) */
    private int payType;
    /** 支付类型id，如 alipay_wap */
    private String payTypeId;
    /** 商户订单号 */
    private String mchTradeNo;
    /** 商品描述 */
    private String tradeContent;
    /** 附加数据 */
    private String tradeAttach;
    /** 支付金额(分) */
    private int tradeMoney;
    /** 商户回调地址 */
    private String notifyUrl;
    /** 支付完成跳转地址 */
    private String redirectUrl;

    /**
     * Leaves every field at its default, 0 or null; callers fill it through the setters before
     * handing it on.
     */
    public OrderBean() {
    }

    /**
     * Reads two ints and six strings in the same sequence writeToParcel writes them; adding,
     * removing or reordering a field on one side only would shift every later value into the wrong
     * field.
     */
    protected OrderBean(Parcel in) {
        payType = in.readInt();
        payTypeId = in.readString();
        mchTradeNo = in.readString();
        tradeContent = in.readString();
        tradeAttach = in.readString();
        tradeMoney = in.readInt();
        notifyUrl = in.readString();
        redirectUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(payType);
        dest.writeString(payTypeId);
        dest.writeString(mchTradeNo);
        dest.writeString(tradeContent);
        dest.writeString(tradeAttach);
        dest.writeInt(tradeMoney);
        dest.writeString(notifyUrl);
        dest.writeString(redirectUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name when unparcelling; newArray only allocates,
     * leaving every slot null.
     */
    public static final Creator<OrderBean> CREATOR = new Creator<OrderBean>() {
        @Override
        public OrderBean createFromParcel(Parcel in) {
            return new OrderBean(in);
        }

        @Override
        public OrderBean[] newArray(int size) {
            return new OrderBean[size];
        }
    };

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getPayTypeId() {
        return payTypeId;
    }

    public void setPayTypeId(String payTypeId) {
        this.payTypeId = payTypeId;
    }

    public String getMchTradeNo() {
        return mchTradeNo;
    }

    public void setMchTradeNo(String mchTradeNo) {
        this.mchTradeNo = mchTradeNo;
    }

    public String getTradeContent() {
        return tradeContent;
    }

    public void setTradeContent(String tradeContent) {
        this.tradeContent = tradeContent;
    }

    public String getTradeAttach() {
        return tradeAttach;
    }

    public void setTradeAttach(String tradeAttach) {
        this.tradeAttach = tradeAttach;
    }

    public int getTradeMoney() {
        return tradeMoney;
    }

    /**
     * Stored as given; zero or negative amounts are not rejected here.
     */
    public void setTradeMoney(int tradeMoney) {
        this.tradeMoney = tradeMoney;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
