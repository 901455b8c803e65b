package com.pelvatia.wdyy.commander.alipay;

public interface IAlipayHelperListener {
    /** @param code 0 when Alipay reports the payment done (status 9000) */
    void OnPay(int code, String resultStatus, String memo, String result);
}
