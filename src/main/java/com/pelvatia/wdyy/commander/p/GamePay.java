/*
 * Runs an in-app purchase against one backend endpoint, with all state held in static fields. Init
 * reads the API URL and WeChat app id from manifest meta-data and registers the WeChat and Alipay
 * listeners, so it must run first: every other path dereferences mActivity or mApiUrl.
 * get_goods_info fetches the goods and the enabled pay channels, then opens NTPayActivity for the
 * first item. pay posts the chosen channel and hands the server's order to a WeChat, Alipay or H5
 * launcher; a successful SDK callback triggers OrderQuery, which reports the server's order state
 * through IPayResult. Every request goes through PostData, which encrypts and signs the form and
 * decodes the reply before calling an IResponse on an OkHttp worker thread.
 */
package com.pelvatia.wdyy.commander.p;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ss.fire.utils.Encryptor;
import com.ss.fire.utils.Utils;
import com.ss.statistics.utils.LibSetting;
import com.pelvatia.wdyy.commander.alipay.AlipayHelper;
import com.pelvatia.wdyy.commander.alipay.IAlipayHelperListener;
import com.pelvatia.wdyy.commander.p.DataStruct.GoodsItem;
import com.pelvatia.wdyy.commander.wx.IWxHelperListen;
import com.pelvatia.wdyy.commander.wx.WxHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GamePay
{
    /**
     * Channel names from the last goods-config reply. NTPayActivity checks it for "wechat" and
     * "alipay" to decide which buttons to show.
     */
    static List<String> mPayChannelList = new ArrayList<>();
    /**
     * Goods from the last config reply; only entry 0 is ever shown or paid for.
     */
    static List<GoodsItem> mGoodsList  = new ArrayList<>();
    /**
     * Trade number of the order in flight, set from the server's order reply or from an H5
     * callback link. It is cleared once OrderQuery parses an answer; empty means there is nothing
     * to query.
     */
    static String mOutTradeNo = "";
    static String mApiUrl = "";
    static Activity mActivity = null;
    static String mChannel = "";

    /**
     * Receives the final outcome: code 0 with "success", or code 1 with the server's msg.
     */
    static IPayResult mIPayResult = null;

    public static void setOut_trade_no(String out_trade_no)
    {
        mOutTradeNo = out_trade_no;
    }

    public static String getOut_trade_no()
    {
        return mOutTradeNo;
    }

    /**
     * Must be called before any other method, with the activity that will host the payment screens
     * and run UI-thread work. If the package lookup fails, the error is only logged and ai is
     * still null when metaData is read below.
     */
    public static void Init(Activity activity, IPayResult payResult)
    {
        mActivity = activity;
        mIPayResult = payResult;

        ApplicationInfo ai = null;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The single URL that every PostData request goes to; the action name travels in the api
        // form field instead.
        mApiUrl = ai.metaData.getString("api_url");
        mChannel = Utils.getChannelId(activity.getApplicationContext());
        String wxAppId = ai.metaData.getString("WX_APPID");
        WxHelper.Init(activity, wxAppId);
        // Both listeners route a successful SDK result into OrderQuery, so the final result comes
        // from the server, not from the SDK code.
        WxHelper.SetListener(mWxHelperListener);
        AlipayHelper.SetListener(mAlipayHelperListener);
    }

    /**
     * Callback for the end of a purchase, fired from OrderQuery's network callback, so it runs off
     * the UI thread.
     */
    public static interface IPayResult
    {
        public void OnPayResult(int code, String msg);
    }

    /**
     * Only OnPay acts. A zero code schedules OrderQuery on the UI thread; any other code ends the
     * flow with no IPayResult call.
     */
    static IWxHelperListen mWxHelperListener = new IWxHelperListen() {
        @Override
        public void OnLoginListen(String code) {

        }

        @Override
        public void OnReturn() {

        }

        @Override
        public void OnShare(boolean success) {

        }

        @Override
        public void OnPay(int code, String errStr, String out_trade_no, String prepayId) {
           if( code==0)
           {
               mActivity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       OrderQuery();
                   }
               });
           }
        }
    };

    /**
     * Same handling as the WeChat listener: only code 0 leads to an order query.
     */
    static IAlipayHelperListener mAlipayHelperListener = new IAlipayHelperListener()
    {
        @Override
        public void OnPay(int code, String resultStatus, String memo, String result) {
            if(code==0)
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OrderQuery();
                    }
                });
            }
        }
    };

    public static List<String> getPayChannelList()
    {
        return mPayChannelList;
    }

    /**
     * order_info is the decoded data JSON from the user.pay reply. Type "h5" opens its url in
     * H5PayActivity with hide=false, so the page is shown at full size. A missing or different
     * type passes the raw string unchanged to the WeChat SDK.
     */
    static private void OnWxPay(String order_info)
    {
        if(TextUtils.isEmpty(order_info))
        {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = JSON.parseObject(order_info);
                if(jsonObject!=null)
                {
                    String type = jsonObject.getString("type");
                    // The trade number is stored before dispatch so OrderQuery can find it when
                    // the SDK or the H5 page returns.
                    setOut_trade_no(jsonObject.getString("out_trade_no"));

                    if(type!=null)
                    {
                        if(TextUtils.equals(type, "h5"))
                        {
                            String url = jsonObject.getString("url");
                            Intent intent = new Intent(mActivity, H5PayActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("hide", false);
                            mActivity.startActivity(intent);
                            return;
                        }
                    }
                }

                WxHelper.Pay(order_info);

            }
        });

    }

    public static void  OnAliPay(String order_info)
    {
        if(TextUtils.isEmpty(order_info))
        {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = JSON.parseObject(order_info);
                if(jsonObject!=null)
                {
                    String type = jsonObject.getString("type");
                    setOut_trade_no(jsonObject.getString("out_trade_no"));

                    if(type!=null)
                    {
                        if(TextUtils.equals(type, "h5"))
                        {
                            String url = jsonObject.getString("url");
                            Intent intent = new Intent(mActivity, H5PayActivity.class);
                            intent.putExtra("url", url);
                            mActivity.startActivity(intent);
                            return;
                        }else if(TextUtils.equals(type, "minipg"))
                        {
                            try {
                                String url = jsonObject.getString("url");
                                String path = jsonObject.getString("path");
                                // The query value is encoded as a whole so its own & and = stay
                                // inside one parameter. For example, pre_order=P&api=U becomes
                                // pre_order%3DP%26api%3DU.
                                String alipaysUrl ="alipays://platformapi/startapp?appId="
                                        +jsonObject.getString("appId")+
                                        "&page=" + path+"&query=" +
                                        URLEncoder.encode("pre_order="+jsonObject.getString("pre_order")+"&api="+url, "UTF-8");

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alipaysUrl));
                                mActivity.startActivity(intent);
                            } catch (UnsupportedEncodingException e) {

                            }
                            return;
                        }else if(TextUtils.equals(type, "ser"))
                        {
                            try {
                                String url = jsonObject.getString("url");
                                // redirect_uri is joined with & and left unencoded, so the server
                                // URL must already carry a query string. The combined URL is then
                                // encoded into the url parameter.
                                String payUrl =url+"&redirect_uri="+jsonObject.getString("redirect_uri");
                                String alipaysUrl ="alipays://platformapi/startapp?appId=20000067&url="
                                        + URLEncoder.encode(payUrl, "UTF-8");
                                // Adding BROWSABLE and clearing the component and selector keeps
                                // the parsed intent from naming a specific component, so it
                                // resolves the way a tapped link does.
                                Intent intent = Intent.parseUri(alipaysUrl, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                mActivity.startActivity(intent);

                            } catch (Exception e) {

                            }
                            // Both success and a caught failure end here, so payV2 is never
                            // reached for the minipg or ser types.
                            return;
                        }
                    }
                }

                AlipayHelper.payV2(order_info, mActivity);

            }
        });
    }


    /**
     * Orders goods item 0 through the given channel and does nothing until get_goods_info has
     * filled mGoodsList. The launcher is chosen by the reply's own pay_channel field, not by the
     * argument. Values other than wechat or alipay are ignored, and a missing field throws into
     * the catch.
     */
    public static void pay(String channel)
    {
        if(mGoodsList.size()<=0)
        {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("package", mActivity.getPackageName());
        params.put("os", "android");
        params.put("channel", mChannel);
        params.put("oaid", LibSetting.getOaid());
        params.put("pay_channel", channel);
        params.put("itemid", String.valueOf(mGoodsList.get(0).itemid));
        // Network failures and nonzero codes are dropped with no IPayResult call, and
        // NTPayActivity has already closed by then.
        PostData("user.pay", params, new IResponse() {
            @Override
            public void onFailure(String action, String err) {

            }

            @Override
            public void onResponse(String action, int errCode, String data, String errMsg)
            {
                if(errCode!=0)
                {
                    return;
                }

                try
                {
                   JSONObject jsonObject = JSON.parseObject(data);
                   String pay_channel = jsonObject.getString("pay_channel");
                   if(pay_channel.equalsIgnoreCase("wechat"))
                   {
                       OnWxPay(data);
                   }else if(pay_channel.equalsIgnoreCase("alipay"))
                   {
                      OnAliPay(data);
                   }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Loads the goods and pay-channel config for this package and channel, replaces both lists,
     * and then, on the UI thread, opens the pay dialog for the first item if there is one.
     */
    public static void get_goods_info()
    {
        Map<String, String> params = new HashMap<>();
        params.put("package", mActivity.getPackageName());
        params.put("os", "android");
        params.put("channel", mChannel);

        PostData("cfg.goods_pay_config", params, new IResponse() {
            @Override
            public void onFailure(String action, String err) {
                Utils.i("api="+action+",err="+err);
            }

            @Override
            public void onResponse(String action, int errCode, String data, String errMsg)
            {
                Utils.i("api="+action+",errCode="+errCode+",errMsg="+errMsg);
                if(errCode!=0)
                {
                    return;
                }

                try
                {
                    // Clearing first means a reply that throws below, such as one missing either
                    // array, leaves both lists empty rather than stale. A later pay call then
                    // returns early.
                    mGoodsList.clear();
                    mPayChannelList.clear();
                    JSONObject jsonObject = JSON.parseObject(data);
                    JSONArray goodsArray = jsonObject.getJSONArray("goods_item");
                    JSONArray payChannelArray = jsonObject.getJSONArray("pay_channel");

                    // toJavaList builds new lists that replace the cleared ones. NTPayActivity
                    // reads the channel list once, in its Init.
                    mPayChannelList = payChannelArray.toJavaList(String.class);
                    mGoodsList =  goodsArray.toJavaList(GoodsItem.class);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mGoodsList.size()>0)
                            {
                                showPayActivity(mGoodsList.get(0));

                            }
                        }
                    });

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for the state of the stored trade number. State 3 maps to OnPayResult(0,
     * "success"); any other state maps to OnPayResult(1, msg). With no trade number it returns at
     * once, so a repeated SDK callback after the number is cleared does nothing.
     */
    public static void OrderQuery()
    {
        if(TextUtils.isEmpty(getOut_trade_no()))
        {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("out_trade_no", getOut_trade_no());

        PostData("user.order_query", params, new IResponse() {
            @Override
            public void onFailure(String action, String err) {

            }

            @Override
            public void onResponse(String action, int errCode, String data, String errMsg)
            {
                if(errCode!=0)
                {
                    return;
                }

                try
                {

                    JSONObject jsonObject = JSON.parseObject(data);
                    int state = jsonObject.getIntValue("state");
                    jsonObject.getIntValue("role");

                    if(state==3)
                    {
                        //支付成功
                        if(mIPayResult!=null)
                        {
                            mIPayResult.OnPayResult(0, "success");
                        }
                    }else {
                        if(mIPayResult!=null)
                        {
                            mIPayResult.OnPayResult(1, jsonObject.getString("msg"));
                        }
                    }

                  Log.i("GamePay", "OrderQuery result:"+data);
                  // The number is cleared only after a parsed reply. A network failure or nonzero
                  // code keeps it, so a later OrderQuery can ask again.
                  setOut_trade_no("");
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Results from PostData. onResponse gets replies that carry both code and data, with data
     * always a non-null string. onFailure gets network errors, non-2xx replies, replies lacking
     * those fields, and any exception thrown while decoding or inside onResponse itself.
     */
    public static interface IResponse
    {
        public void onResponse(String action, int errCode, String data, String errMsg);
        public void onFailure(String action,  String err );
    }

    /**
     * Adds api, ts and version to the caller's map, which is modified in place. It encrypts the
     * JSON of all entries under a key and IV taken from the MD5 of ts, and sends that as edata
     * next to the plain fields. The key is the first 16 characters of the digest and the IV the
     * next 16, so the digest must be at least 32 characters long, as a hex MD5 is.
     */
    private static void PostData(String action, Map<String, String> params, IResponse callback)
    {
        FormBody.Builder builder = new FormBody.Builder();
        String ts = String.valueOf((new Date()).getTime());

        params.put("api", action);
        params.put("ts", ts);
        params.put("version", "1.0.0");


        if(!(params == null || params.isEmpty()))
        {
            // edata is serialized before it is put in the map, so it covers api, ts, version and
            // the caller's fields but not itself.
            String jsonstr = JSON.toJSONString(params);
            String md5_str = Encryptor.md5(ts);
            String edata = Encryptor.encrypt(md5_str.substring(0, 16), md5_str.substring(16, 32), jsonstr);
            params.put("edata", edata);
        }

        // Signed after edata is added, so the signature covers every field that is sent; it is
        // then added as one more form field.
        String signature = Encryptor.sign(params);

        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            String value = params.get(key);
            builder.add(key, value);
        }

        builder.add("signature",signature);

        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(mApiUrl)
                .post(builder.build())
                .build();

        // A fresh client for each call. enqueue runs the request on OkHttp's worker threads, so
        // the callbacks below run off the UI thread.
        OkHttpClient client = new OkHttpClient();
        //new call
        Call call = client.newCall(request);
        //请求加入调度
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                if( callback!=null )
                    callback.onFailure(action, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // A reply is accepted only when the HTTP status is 2xx and the JSON has both
                    // code and data. Anything else falls through to onFailure with the HTTP
                    // message.
                    if( response.isSuccessful() )
                    {
                        String content = response.body().string();
                        Log.i("WebViewActivity", "getOrderResult:" + content);
                        JSONObject jsonObject = JSON.parseObject(content);
                        if( jsonObject!=null && jsonObject.containsKey("code") && jsonObject.containsKey("data") )
                        {
                            int errCode = jsonObject.getIntValue("code");
                            // The reply's own time field, not the request's ts, seeds the
                            // decryption key. A missing time, or one that fastjson returns as
                            // something other than Integer, throws and ends in onFailure.
                            int ts = (int) jsonObject.get("time");
                            boolean isEdata = jsonObject.getBooleanValue("e");
                            String errMsg = jsonObject.getString("msg");
                            String data = "";

                            // With e true, data is decrypted with a key and IV derived from time,
                            // in the same way as the request side. Otherwise the data value is
                            // re-serialized, so an object arrives as JSON text and a plain string
                            // arrives quoted.
                            if(isEdata) {
                                String edata = jsonObject.getString("data");
                                String md5_key = Encryptor.md5(String.valueOf(ts));
                                String aes_key = md5_key.substring(0, 16);
                                String aes_iv = md5_key.substring(16, 32);
                                data = Encryptor.decrypt(aes_key, aes_iv, edata);
                            }else {
                                Object dataobj = jsonObject.get("data");
                                if(dataobj!=null) {
                                    data = JSON.toJSONString(dataobj);
                                }else
                                {
                                    data = "";
                                }
                            }
                            // A null from decrypt becomes an empty string, so onResponse never
                            // receives null.
                            if(data==null)
                            {
                                data = "";
                            }

                            if(callback!=null) {
                                callback.onResponse(action, errCode, data, errMsg);
                            }
                            return;
                        }
                    }
                    if(callback!=null) {
                        callback.onFailure(action, response.message());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    if(callback!=null) {
                        callback.onFailure(action, e.getMessage());
                    }
                } finally
                {
                    // Runs on every path, after the callbacks have returned.
                    response.close();
                }
            }
        });
    }




    /**
     * Passes the goods item to NTPayActivity as a Parcelable under goods_key; the activity reads
     * it back in onCreate.
     */
    private static void showPayActivity(GoodsItem item)
    {
        Intent intent = new Intent(mActivity, NTPayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(NTPayActivity.goods_key, item);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }


}
