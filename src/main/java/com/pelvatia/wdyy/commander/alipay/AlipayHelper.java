package com.pelvatia.wdyy.commander.alipay;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Native Alipay pay through the Alipay SDK.
 */
public class AlipayHelper {
    static IAlipayHelperListener mListener;

    public static void SetListener(IAlipayHelperListener listener) {
        mListener = listener;
    }

    /** Pays the order string of the pay server's answer; PayTask blocks, so it runs on its own thread. */
    public static void payV2(String order_info, final Activity activity) {
        final String orderString = JSON.parseObject(order_info).getString("order_string");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderString, true);
                String status = result.get("resultStatus");
                if (mListener != null) {
                    mListener.OnPay("9000".equals(status) ? 0 : 1, status, result.get("memo"), result.get("result"));
                }
            }
        }).start();
    }
}
