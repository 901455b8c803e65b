/*
 * Sets up a WebView for the order page and loads it with the device's ANDROID_ID appended to the
 * activity's order URL. The page's JavaScript sees this object as "android", so each call the page
 * makes becomes an OnStatusChanged event carrying the method's name. Load progress goes to the
 * same listener through OnProgress.
 */
package com.ss.fire;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets up the order page's WebView, loads it for this device and passes the page's calls on.
 */
public class WebViewController {

    public interface IWebViewStatusListener {
        /** The page called the bridge method of this name. */
        void OnStatusChanged(String methodName);

        void OnProgress(int progress);
    }

    private final IWebViewStatusListener mListener;
    /**
     * Written by the bridge method on WebView's JavaScript thread and read from other threads,
     * hence volatile.
     */
    private volatile String mPhoneNum = "";

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public WebViewController(WebViewActivity activity, WebView webView, IWebViewStatusListener listener) {
        mListener = listener;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mListener.OnProgress(newProgress);
            }
        });
        // Page script reaches the @JavascriptInterface methods below as android.beginOrder(...)
        // and so on.
        webView.addJavascriptInterface(this, "android");
        String identity = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id is appended as it is, with no separator added, so mOrderUrl must already end with
        // whatever should precede the id.
        webView.loadUrl(activity.mOrderUrl + identity);
    }

    /** The phone number that the page gave with "beginOrder"; empty before. */
    public String getPhoneNum() {
        return mPhoneNum;
    }

    @JavascriptInterface
    public void beginOrder(String phoneNum) {
        // A null from the page is stored as an empty string, so getPhoneNum never returns null.
        mPhoneNum = phoneNum == null ? "" : phoneNum;
        mListener.OnStatusChanged("beginOrder");
    }

    @JavascriptInterface
    public void onPaySuccess() {
        mListener.OnStatusChanged("onPaySuccess");
    }

    @JavascriptInterface
    public void onPaySuccessArleady() {
        mListener.OnStatusChanged("onPaySuccessArleady");
    }
}
