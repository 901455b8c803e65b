/*
 * Tests the payment flow end to end under Robolectric. Before each test, a fresh PayServer starts,
 * the game's MainActivity opens, GamePay is pointed at the server and its order number is cleared.
 * Each test then clicks through NTPayActivity and H5PayActivity, or calls GamePay directly. Server
 * answers arrive on OkHttp threads, so await keeps idling the main looper until a condition yields
 * a value. WeChat answers are built as the SDK's own messages, and Alipay answers come from
 * PayTask.payV2 rewritten at runtime with Byte Buddy.
 */
package com.pelvatia.wdyy.commander.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fire.unitybridge.MainActivity;
import com.pelvatia.wdyy.commander.alipay.AlipayHelper;
import com.pelvatia.wdyy.commander.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.pelvatia.wdyy.commander.R;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.matcher.ElementMatchers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.Map;
import java.util.concurrent.Callable;

import payserver.PayServer;

/** The pay jobs, from the game's stand-in through GamePay and the pay screens, against the pay-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GamePayTest {
    PayServer server;
    MainActivity game;

    @Before
    public void setUp() throws Exception {
        // The server's own url() is handed to GamePay, so every request made in a test reaches
        // this server.
        server = new PayServer(0);
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        GamePay.mApiUrl = server.url();
        // GamePay keeps the order number in static state, so it is reset here; otherwise one
        // test's order would carry into the next.
        GamePay.setOut_trade_no("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as GamePay's answers arrive from OkHttp's threads. */
    static <T> T await(Callable<T> value) throws Exception {
        // Polls every 20 ms for up to 10 s. Each round idles the main looper first, so callbacks
        // posted from other threads run before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // null and Boolean.FALSE both mean "not yet", so a Callable<Boolean> can be awaited as
            // well as one that yields an object.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }

    Intent nextStarted() throws Exception {
        return await(() -> shadowOf(game).getNextStartedActivity());
    }

    /** The game stand-in's views: 0 the pay result, 1 the buy button, 2 the order page button. */
    View gameView(int index) {
        return ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    String payResult() throws Exception {
        TextView result = (TextView) gameView(0);
        // Only text starting with "Pay result" counts, so the view's earlier text does not end the
        // wait.
        return await(() -> result.getText().toString().startsWith("Pay result") ? result.getText().toString() : null);
    }

    /**
     * Clicks the buy button, waits for the started intent, checks that it targets NTPayActivity
     * and builds that screen from it.
     */
    NTPayActivity openGoods() throws Exception {
        gameView(1).performClick();
        Intent intent = nextStarted();
        assertEquals(NTPayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NTPayActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Also fails when the client's signature or AES keying is wrong: the server then refuses the request. */
    @Test
    public void goodsScreenShowsTheServersFirstItem() throws Exception {
        NTPayActivity pay = openGoods();

        assertEquals("新手礼包", text(pay, R.id.payTitle));
        assertEquals("60钻石与加速道具", text(pay, R.id.payDesc));
        assertEquals("6", text(pay, R.id.money));
        assertEquals("￥30", text(pay, R.id.showmoney));
        assertTrue((((TextView) pay.findViewById(R.id.showmoney)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.newUser).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.btnWxPay).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.btnAliPay).getVisibility());
    }

    @Test
    public void payScreenSwitchesChannelsClosesAndOpensTheAgreement() throws Exception {
        NTPayActivity pay = openGoods();
        ImageView wx = pay.findViewById(R.id.bg_xuanze_wx);
        ImageView ali = pay.findViewById(R.id.bg_xuanze_ali);

        // Choosing a channel swaps the two check images: the chosen one shows bg_xuanze1 and the
        // other shows bg_xuanze2, while mCurPayChannel follows the choice.
        pay.findViewById(R.id.btnAliPay).performClick();
        assertEquals(R.drawable.bg_xuanze1, shadowOf(ali.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_xuanze2, shadowOf(wx.getDrawable()).getCreatedFromResId());
        assertEquals("alipay", pay.mCurPayChannel);
        pay.findViewById(R.id.btnWxPay).performClick();
        assertEquals(R.drawable.bg_xuanze1, shadowOf(wx.getDrawable()).getCreatedFromResId());
        assertEquals("wechat", pay.mCurPayChannel);

        pay.findViewById(R.id.agreement).performClick();
        Intent browser = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://agreement.example/permission/user.html", browser.getDataString());

        // A tap on the background image leaves the screen open, but a tap on the root around it
        // closes the screen. payClose is checked on a new screen built from the same intent,
        // because the first one is already finishing.
        pay.findViewById(R.id.bg_beijingtu).performClick();
        assertFalse(pay.isFinishing());
        pay.findViewById(R.id.payRoot).performClick();
        assertTrue(pay.isFinishing());
        NTPayActivity again = Robolectric.buildActivity(NTPayActivity.class, pay.getIntent()).setup().get();
        again.findViewById(R.id.payClose).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aChannelTheServerDoesNotOfferIsHidden() throws Exception {
        NTPayActivity pay = openGoods();
        // The channel list is replaced before a second screen is built. This shows that
        // NTPayActivity reads GamePay.mPayChannelList when it starts, hiding WeChat and
        // preselecting the only channel left.
        GamePay.mPayChannelList = new ArrayList<>(Collections.singletonList("alipay"));
        NTPayActivity aliOnly = Robolectric.buildActivity(NTPayActivity.class, pay.getIntent()).setup().get();

        assertEquals(View.GONE, aliOnly.findViewById(R.id.btnWxPay).getVisibility());
        assertEquals(View.VISIBLE, aliOnly.findViewById(R.id.btnAliPay).getVisibility());
        assertEquals("alipay", aliOnly.mCurPayChannel);
    }

    @Test
    public void payButtonPaysWithTheChosenChannelThroughAnH5Page() throws Exception {
        NTPayActivity pay = openGoods();
        // The pay button closes the goods screen and, with the server's default answer, leads to
        // an H5PayActivity whose url ends with the channel and the new order number.
        pay.findViewById(R.id.btn_zhifu).performClick();
        assertTrue(pay.isFinishing());

        Intent wechat = nextStarted();
        assertEquals(H5PayActivity.class.getName(), wechat.getComponent().getClassName());
        assertFalse(wechat.getBooleanExtra("hide", true));
        String order = GamePay.getOut_trade_no();
        assertTrue(wechat.getStringExtra("url").endsWith("channel=wechat&out_trade_no=" + order));
        H5PayActivity page = Robolectric.buildActivity(H5PayActivity.class, wechat).setup().get();
        assertEquals(wechat.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.payWebview)).getLastLoadedUrl());
        // The WeChat page keeps a normal window size, while the alipay page below gets a 1 by 1
        // window.
        assertTrue(page.getWindow().getAttributes().width != 1);

        GamePay.pay("alipay");
        Intent alipay = nextStarted();
        assertTrue(alipay.getStringExtra("url").contains("channel=alipay"));
        H5PayActivity hidden = Robolectric.buildActivity(H5PayActivity.class, alipay).setup().get();
        assertEquals(1, hidden.getWindow().getAttributes().width);
        assertEquals(1, hidden.getWindow().getAttributes().height);
    }

    /**
     * Passes a URL to the page's WebViewClient as a main-frame GET with a user gesture. The result
     * is true when the page handles the URL itself instead of letting the WebView load it.
     */
    static boolean follow(H5PayActivity page, String url) {
        WebView webView = page.findViewById(R.id.payWebview);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void h5PageOpensOtherAppsKeepsTheOrderAndClosesOnWechatsReturn() {
        GamePay.setOut_trade_no("T1");
        H5PayActivity page = Robolectric.buildActivity(H5PayActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1/h5")).setup().get();

        // Ordinary https links load in the WebView. weixin and alipays links are handed to other
        // apps as view intents and leave the order number as it was.
        assertFalse(follow(page, "https://pay.example/next"));
        assertTrue(follow(page, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals("T1", GamePay.getOut_trade_no());
        assertTrue(follow(page, "alipays://platformapi/startApp?return_url=https://pay.example/back"));
        assertEquals("alipays", shadowOf(page).getNextStartedActivity().getScheme());
        // payment.example return links carry out_trade_no, which replaces GamePay's order number.
        // The alipay return leaves the page open; only the wechat return below closes it.
        assertTrue(follow(page, "payment.example://alipay?out_trade_no=T2"));
        assertEquals("T2", GamePay.getOut_trade_no());
        assertFalse(page.isFinishing());

        assertTrue(follow(page, "payment.example://wechat?out_trade_no=T3"));
        assertEquals("T3", GamePay.getOut_trade_no());
        assertTrue(page.isFinishing());

        WebView webView = page.findViewById(R.id.payWebview);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler(), null);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        H5PayActivity other = Robolectric.buildActivity(H5PayActivity.class, new Intent()).setup().get();
        other.findViewById(R.id.pay_close).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void orderQueryReportsUnpaidThenPaidAndClearsTheOrder() throws Exception {
        openGoods();
        GamePay.pay("wechat");
        // GamePay.pay sets the order number only once the server answers, so the test waits until
        // it is non-empty.
        String order = await(() -> GamePay.getOut_trade_no().isEmpty() ? null : GamePay.getOut_trade_no());

        GamePay.OrderQuery();
        // An unpaid order reports code 1, and the query clears the stored order number.
        assertEquals("Pay result: 1 unpaid", payResult());
        assertEquals("", GamePay.getOut_trade_no());

        ((TextView) gameView(0)).setText("");
        // The order number is put back because the first query cleared it, and markPaid makes the
        // server report the order as paid. The result text was emptied just above, so payResult
        // waits for this query's answer.
        GamePay.setOut_trade_no(order);
        server.markPaid(order);
        GamePay.OrderQuery();
        assertEquals("Pay result: 0 success", payResult());
        assertEquals("", GamePay.getOut_trade_no());
    }

    /** Installs a WeChat that takes pay requests, and answers as WeChat does: from its own package, with its token. */
    void payResultFromWeChat(int errCode, String order) {
        // Builds the message WeChat sends back: a PayResp with the given code and the order number
        // in extData, addressed to WXPayEntryActivity in the app's package.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = new Bundle();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = order;
        resp.toBundle(args.bundle);
        // The SDK takes the sender from getPackageName, so this wrapper makes the message appear
        // to come from WeChat's package.
        MMessageActV2.send(new ContextWrapper(game) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The token extra is added to the started intent, and building WXPayEntryActivity from it
        // runs WxHelper.onResp.
        Intent result = shadowOf(game).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXPayEntryActivity.class, result).setup();
    }

    @Test
    public void nativeWeChatPaySendsThePayReqAndItsResultLeadsToTheOrderQuery() throws Exception {
        // Registers a WeChat package with the pay-entry meta-data, so the SDK treats WeChat as
        // installed and able to take the pay request.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(game.getPackageManager()).installPackage(weChat);
        // With this server setting, GamePay.pay takes the native route and sends a PayReq to
        // WeChat instead of opening an H5 page.
        server.setType("wechat", "");
        openGoods();

        GamePay.pay("wechat");
        Intent toWeChat = nextStarted();
        PayReq req = new PayReq();
        req.fromBundle(toWeChat.getExtras());
        String order = GamePay.getOut_trade_no();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("wx0000000000000000", req.appId);
        // The server builds the prepay id as "wx" followed by the order number, and the order
        // number also comes back in extData.
        assertEquals("wx" + order, req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals(order, req.extData);
        assertTrue(req.partnerId != null && req.nonceStr != null && req.timeStamp != null && req.sign != null);

        // A cancel (-2) must not end the order: after half a second the order number is still kept
        // and the game's text is unchanged.
        payResultFromWeChat(-2, order);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(order, GamePay.getOut_trade_no());
        assertEquals("Game stand-in", ((TextView) gameView(0)).getText().toString());

        server.markPaid(order);
        // A success (0) for an order the server already has as paid leads to a result with code 0.
        payResultFromWeChat(0, order);
        assertEquals("Pay result: 0 success", payResult());
    }

    /** Stands in for Alipay's answer: PayTask.payV2 is rewritten to return {resultStatus: status}. */
    public static class AlipayAnswer {
        public static String status;
        public static String orderString;

        /**
         * The enter advice returns a non-null map, so skipOn skips payV2's real body; the exit
         * advice then returns that map in its place.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static Map<String, String> enter(@Advice.Argument(0) String order) {
            orderString = order;
            return Collections.singletonMap("resultStatus", status);
        }

        @Advice.OnMethodExit
        static void exit(@Advice.Enter Map<String, String> answer, @Advice.Return(readOnly = false) Map<String, String> result) {
            result = answer;
        }
    }

    @Test
    public void nativeAlipayResultsReachOnPayWithTheirCodes() throws Exception {
        // The agent redefines PayTask in place; the finally block resets it so later tests use
        // PayTask's own code even when an assertion fails.
        ByteBuddyAgent.install();
        new ByteBuddy().redefine(PayTask.class).visit(Advice.to(AlipayAnswer.class).on(ElementMatchers.named("payV2")))
                .make().load(PayTask.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
        try {
            payNativeAlipay();
        } finally {
            ClassReloadingStrategy.fromInstalledAgent().reset(PayTask.class);
        }
    }

    void payNativeAlipay() throws Exception {
        server.setType("alipay", "");
        openGoods();
        AlipayAnswer.status = "9000";
        GamePay.pay("alipay");
        // Even with status 9000 the game shows "1 unpaid", because the server has not marked the
        // order as paid.
        assertEquals("Pay result: 1 unpaid", payResult());
        assertTrue(AlipayAnswer.orderString.endsWith("&total_amount=6"));

        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        // Calls AlipayHelper directly with a listener of its own. Any status other than 9000, here
        // 6001, gives code 1.
        AlipayHelper.SetListener((code, status, memo, result) -> results.add(code + " " + status));
        AlipayAnswer.status = "6001";
        AlipayHelper.payV2("{\"order_string\":\"o\"}", game);
        // The listener runs on PayTask's own thread, so its result is handed over through a queue
        // and polled.
        assertEquals("1 6001", await(results::poll));
    }

    @Test
    public void alipayMiniProgramAndServiceAnswersStartAlipaysIntents() throws Exception {
        openGoods();
        // The minipg answer makes GamePay open Alipay's mini program, with the order number and
        // the API address URL-encoded in its query.
        server.setType("alipay", "minipg");
        GamePay.pay("alipay");
        Intent mini = nextStarted();
        String order = GamePay.getOut_trade_no();
        assertEquals(Intent.ACTION_VIEW, mini.getAction());
        assertEquals("alipays://platformapi/startapp?appId=2021000000000000&page=pages/pay/index&query="
                + URLEncoder.encode("pre_order=" + order + "&api=" + server.url(), "UTF-8"), mini.getDataString());

        // The ser answer instead opens the H5 page inside Alipay, with a redirect back to
        // payment.example that carries the order number.
        server.setType("alipay", "ser");
        GamePay.pay("alipay");
        Intent ser = nextStarted();
        order = GamePay.getOut_trade_no();
        String page = server.url().replace("/api", "/h5?channel=alipay&out_trade_no=" + order);
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(
                page + "&redirect_uri=payment.example://alipay?out_trade_no=" + order, "UTF-8"), ser.getDataString());
        assertTrue(ser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
