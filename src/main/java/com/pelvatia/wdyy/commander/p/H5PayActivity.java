/*
 * Shows a payment web page and hands non-web links over to other apps. GamePay starts it with a
 * url extra; unless hide is passed as false, the window is shrunk to one pixel so the page runs
 * out of sight. http, https and file URLs load in the WebView, and any other scheme is launched as
 * an intent. For the alipay and wechat callback links, the out_trade_no is first stored for
 * GamePay.OrderQuery; the wechat link then only closes the activity.
 */
package com.pelvatia.wdyy.commander.p;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvatia.wdyy.commander.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class H5PayActivity extends Activity
{
    private WebView mWebView;
    private Button mBtnClose;
    private RelativeLayout mLoadingView;
    private ImageView mLoadingImg;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_pay);
        mWebView = findViewById(R.id.payWebview);
        this.mBtnClose = findViewById(R.id.pay_close);
        this.mLoadingView = findViewById(R.id.payloadingView);
        this.mLoadingImg = findViewById(R.id.payloadingImg);

        // The spinner rotates from creation onward; onPageStarted and onPageFinished only toggle
        // the visibility of its container.
        Animation loadingAnim = AnimationUtils.loadAnimation(H5PayActivity.this, R.anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnim.setInterpolator(lin);
        mLoadingImg.startAnimation(loadingAnim);

        // Returning here skips all the listeners below, including the close button's.
        if(mWebView==null)
        {
            return;
        }

        mWebView.setClickable(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setGeolocationEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            // Alerts are confirmed automatically so a page dialog never blocks the flow, and
            // console messages are swallowed.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                request.cancel();
            }

            // Any SSL error cancels the load. Mixed content is also disallowed from then on,
            // because the setting stays on the WebView.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                String url = request.getUrl().toString();
                // Only non-web schemes get past this check.
                if(parseScheme(url))
                {
                    try{
                        Uri uri = Uri.parse(url);
                        // The alipay callback stores the trade number and still falls through to
                        // be launched as an intent. The wechat callback stores it and closes this
                        // screen without launching anything.
                        if(url.contains("payment.example://alipay"))
                        {
                            GamePay.setOut_trade_no(uri.getQueryParameter("out_trade_no"));
                        }else if(url.contains("payment.example://wechat"))
                        {
                            GamePay.setOut_trade_no(uri.getQueryParameter("out_trade_no"));
                            H5PayActivity.this.finish();
                            return true;
                        }

                        // Same neutralizing as in GamePay's ser path: BROWSABLE is added and the
                        // component and selector are cleared, so the intent resolves like a tapped
                        // link.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    }catch (Exception e)
                    {

                    }
                }

                // Reached for web URLs and when parsing or launching threw, for example because no
                // app handles the scheme. super returns false, so the WebView loads the URL
                // itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadingView.setVisibility(View.INVISIBLE);
            }
        });

        try {
            // Calls the setter through reflection; every failure is only logged and loading
            // continues.
            Method m = mWebView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", new Class[] {boolean.class});
            if (m != null) {
                m.invoke(mWebView.getSettings(), true);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                H5PayActivity.this.finish();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Defaults to true, so callers that omit the extra, such as GamePay's Alipay h5 path, get
        // the hidden window.
        boolean hide = intent.getBooleanExtra("hide", true);
        if(!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }

        if(hide) {
            // A 1×1 window with dimAmount 0 leaves the page running while nothing is drawn and the
            // screen behind does not darken.
            WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
            p.height = 1 ;
            p.width = 1;
            p.dimAmount = 0;
            getWindow().setAttributes(p);
        }
    }

    public boolean parseScheme(String url)
    {
        if(url.startsWith("http://"))
        {
            return false;
        }else if(url.startsWith("https://"))
        {
            return false;
        }else if(url.startsWith("file://"))
        {
            return false;
        }
        return true;
    }
}
