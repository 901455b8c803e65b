/*
 * Hosts a WebView through WebViewController and reacts to the status names the page reports back.
 * A "beginOrder" status starts polling an order-query endpoint for the phone number the controller
 * holds. The two payment-success names show a result dialog instead. The activity ends through
 * enableAdAndFinish, either when a poll returns a status of "1" or when the user confirms that
 * dialog. Polling runs on mHandler through mRunnable, which re-posts itself after one second until
 * the status is "1" or mCount passes 5. onDestroy removes any run that is still pending.
 */
package com.ss.fire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ss.fire.utils.StoreInfo;
import com.pelvatia.wdyy.commander.R;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewActivity extends Activity {
    WebViewController mWebViewController;

    public final String mOrderUrl = "https://oms.flow.wostore.cn/web/qudao/new/wuji.html?identityID=";
    /**
     * The phone number is appended right after the final "=" to build each query URL.
     */
    public final String mOrderQueryUrl = "https://oms.flow.wostore.cn/server/query/order/relation?pid=YOUR_PID&userCode=" ;

    /**
     * Passed to WebViewController in onCreate; method names are matched ignoring case, and any
     * other name is ignored.
     */
    WebViewController.IWebViewStatusListener mListener = new WebViewController.IWebViewStatusListener() {
        @Override
        public void OnStatusChanged(String methodName) {
            if ("beginOrder".equalsIgnoreCase(methodName)) {
                // The first query runs 2 seconds after the page reports the order began; each
                // further "beginOrder" posts another run.
                mHandler.postDelayed(mRunnable, 2000);
            }
            else if ("onPaySuccess".equalsIgnoreCase(methodName)) {
                showResultDialog("订购成功！！");
            }
            else if ("onPaySuccessArleady".equalsIgnoreCase(methodName)) {
                showResultDialog("已经订购成功过该产品！！");
            }
        }

        @Override
        public void OnProgress(int progress) {

        }
    };

    /**
     * Goes through runOnUiThread so callers on any thread can show it; the dialog's single button
     * enables ads and closes the activity.
     */
    private  void  showResultDialog(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(WebViewActivity.this)
                        .setTitle("订购结果")
                        .setMessage(content)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                enableAdAndFinish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shared end path for a confirmed dialog and for a poll that returned status "1".
     */
    private void enableAdAndFinish() {
        StoreInfo.SetAdEnable();
        finish();
    }

    /**
     * Counts every call to getOrderResult, including those that return early on an empty phone
     * number, and is never reset.
     */
    private int mCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.xw_wv);
        mWebViewController = new WebViewController(this,webView,mListener);

        ImageView closeButton = findViewById(R.id.xw_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending poll so mRunnable does not fire after the activity is gone; a request
        // already enqueued still completes.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, the
     * main thread, so mRunnable runs there.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            getOrderResult();
        }
    };

    /**
     * Each call counts one attempt and enqueues an asynchronous GET; the callback then decides
     * whether to finish, re-post mRunnable, or stop.
     */
    private void getOrderResult() {
        mCount++;

        String phoneNum = mWebViewController.getPhoneNum();
        // Returns without a query or a re-post, so an empty phone number ends polling.
        if (phoneNum.isEmpty()) {
            return;
        }

        String url = mOrderQueryUrl + mWebViewController.getPhoneNum();

        // FORCE_NETWORK makes every poll reach the server instead of reusing a cached answer.
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(url)
                .build();

        OkHttpClient client = new OkHttpClient();

        Call call = client.newCall(request);
        // enqueue delivers these callbacks on an OkHttp background thread, not on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged, and no further poll is scheduled.
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        String strResult = response.body().string();
                        Log.i("WebViewActivity", "getOrderResult:" + strResult);
                        JSONObject objResult = JSON.parseObject(strResult);
                        // A body that is not JSON throws and is caught below; a body without
                        // "status" ends polling silently.
                        if (objResult != null && objResult.containsKey("status")) {
                            if (objResult.getString("status").equalsIgnoreCase("1")) {
                                enableAdAndFinish();
                            }
                            else {
                                // poll again, at most a few times
                                if (mCount > 5 || isFinishing()) {
                                    return;
                                }
                                // For a first order, mCount is 1 to 5 on polls one to five, so
                                // these polls re-post. The sixth poll sees 6 and stops, giving at
                                // most six queries, 1 second apart after the initial 2-second
                                // wait.
                                mHandler.postDelayed(mRunnable, 1000);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the response even when reading or parsing the
                    // body throws.
                    response.close();
                }
            }
        });
    }
}
