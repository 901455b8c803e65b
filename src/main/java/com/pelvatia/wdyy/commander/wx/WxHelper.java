/*
 * Links the app to WeChat's pay SDK. Init must run first, because it creates and registers the
 * shared IWXAPI that Pay and handleIntent use. Pay turns the pay server's JSON order answer into a
 * PayReq and sends it to WeChat. WeChat's answer arrives later through WXPayEntryActivity, which
 * passes it through handleIntent back into onResp. onResp forwards pay results to the one listener
 * kept in a static field.
 */
package com.pelvatia.wdyy.commander.wx;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Native WeChat pay through the WeChat SDK; results come back through WXPayEntryActivity.
 */
public class WxHelper {
    static IWXAPI mApi;
    static IWxHelperListen mListener;

    public static void Init(Context context, String appId) {
        mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        mApi.registerApp(appId);
    }

    public static void SetListener(IWxHelperListen listener) {
        mListener = listener;
    }

    /** Sends the pay request that the pay server's order answer describes. */
    public static void Pay(String order_info) {
        JSONObject order = JSON.parseObject(order_info);
        PayReq req = new PayReq();
        req.appId = order.getString("appid");
        req.partnerId = order.getString("partnerid");
        req.prepayId = order.getString("prepayid");
        req.packageValue = order.getString("package");
        req.nonceStr = order.getString("noncestr");
        req.timeStamp = order.getString("timestamp");
        req.sign = order.getString("sign");
        // The order number rides in extData so that WeChat returns it in PayResp.extData, which
        // onResp hands to the listener as out_trade_no.
        req.extData = order.getString("out_trade_no");
        mApi.sendReq(req);
    }

    /** Hands an intent from WeChat to the SDK, which calls the handler back. */
    public static void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        mApi.handleIntent(intent, handler);
    }

    public static void onResp(BaseResp resp) {
        // Only pay responses reach the listener; other response types, and any response while no
        // listener is set, are dropped without notice.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && mListener != null) {
            PayResp payResp = (PayResp) resp;
            mListener.OnPay(resp.errCode, resp.errStr, payResp.extData, payResp.prepayId);
        }
    }
}
