/*
 * Drives the order-page activity under Robolectric, with a fixed device id and ads switched off
 * before each test. Each test reaches the page's JavaScript bridge and checks one path: the URL
 * loaded at start, the pay dialogs, the close button, or the delayed order query.
 * StoreInfo.adEnable is static and shared between tests, so setUp resets it every time.
 */
package com.ss.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.pelvatia.wdyy.commander.R;
import com.ss.fire.utils.StoreInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    WebViewActivity activity;
    WebView webView;
    WebViewController bridge;

    @Before
    public void setUp() {
        // The first test expects this id to be appended to mOrderUrl.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Without this reset, the true left behind by the pay-success test would make the
        // close-button test's assertFalse pass or fail depending on test order.
        StoreInfo.adEnable = false;
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.xw_wv);
        // The test expects the activity to register the bridge under the name "android". A
        // different name gives null here, and a different type fails the cast.
        bridge = (WebViewController) shadowOf(webView).getJavascriptInterface("android");
    }

    @Test
    public void loadsTheOrderPageForThisDeviceWithTheBridge() {
        assertEquals(activity.mOrderUrl + "a1b2c3", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // No phone number has been given yet, so the bridge reports an empty string.
        assertEquals("", bridge.getPhoneNum());
    }

    @Test
    public void paySuccessShowsTheResultWhoseOkClosesThePageWithAdsEnabled() {
        bridge.onPaySuccessArleady();
        assertEquals("已经订购成功过该产品！！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // This second dialog must become the latest one, so the OK button found below belongs to
        // the success dialog.
        bridge.onPaySuccess();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("订购成功！！", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so the looper is idled before
        // finishing and the ad flag are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(StoreInfo.adEnable);
    }

    @Test
    public void closeButtonClosesWithoutEnablingAds() {
        activity.findViewById(R.id.xw_close).performClick();

        assertTrue(activity.isFinishing());
        // The close path leaves the flag as setUp put it, so ads stay off.
        assertFalse(StoreInfo.adEnable);
    }

    /** Each query's route is asked of the proxy selector; the proxy given is a closed local port. */
    @Test
    public void beginOrderQueriesTwoSecondsLaterOnlyWithAPhoneNumber() throws Exception {
        BlockingQueue<URI> queries = new ArrayBlockingQueue<>(8);
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!uri.getScheme().equals("socket")) { // the proxy's own socket is asked for too
                    queries.add(uri);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // The empty number goes first. Any query it started would still be in the queue at the
            // first poll below, which makes that poll fail.
            bridge.beginOrder("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            bridge.beginOrder("13800000000");
            assertEquals("13800000000", bridge.getPhoneNum());
            // Timeline from the second call: 1.9 s have passed, so no query is expected yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
            // poll waits up to 500 ms of real time, so a request made outside the paused clock
            // still has time to reach the selector.
            assertEquals(null, queries.poll(500, TimeUnit.MILLISECONDS));
            // This brings the clock to exactly 2.0 s after beginOrder, when one query must go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("oms.flow.wostore.cn", queries.poll(10, TimeUnit.SECONDS).getHost());
            // Only one query is made per valid number.
            assertEquals(null, queries.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // The JVM-wide default selector is restored even on failure, so later tests use the
            // system routing.
            ProxySelector.setDefault(system);
        }
    }
}
