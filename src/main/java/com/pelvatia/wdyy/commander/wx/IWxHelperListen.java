package com.pelvatia.wdyy.commander.wx;

public interface IWxHelperListen {
    void OnLoginListen(String code);

    void OnReturn();

    void OnShare(boolean success);

    /** @param code 0 when WeChat reports the payment done */
    void OnPay(int code, String errStr, String out_trade_no, String prepayId);
}
