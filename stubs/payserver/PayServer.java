/*
 * Serves two paths on 127.0.0.1. For /api, it parses the URL-encoded form into a key-sorted map
 * and checks the signature as an md5 of the other fields joined as key=value with "&". It then
 * decrypts edata with AES seeded by the ts field and requires the result to equal the plain
 * fields. It builds the answer and encrypts it seeded by the reply's time in seconds. Codes 1001,
 * 1002 and 1003 mean bad signature, bad edata, and unknown api or order, each with empty data. The
 * types and orders maps are shared by request threads and setType/markPaid. markPaid only flips an
 * order that user.pay already created, because replace ignores unknown numbers. /h5 returns a page
 * whose link carries the channel and order number.
 */
package payserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's pay server, on this machine. It answers cfg.goods_pay_config (goods and pay
 * channels from goods.json beside it), user.pay (a new order for the asked channel, of the type that
 * goods.json or {@link #setType} gives) and user.order_query (unpaid until {@link #markPaid}). It
 * checks each request's signature and edata and encrypts each answer's data. No money moves: an order
 * is paid only when a caller of {@link #markPaid} says so.
 */
public class PayServer {
    private final HttpServer server;
    private final JSONObject config;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    public PayServer(int port) throws IOException {
        try (InputStream in = PayServer.class.getResourceAsStream("goods.json")) {
            config = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, Object> type : config.getJSONObject("pay_type").entrySet()) {
            types.put(type.getKey(), (String) type.getValue());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::api);
        server.createContext("/h5", this::h5);
        server.start();
    }

    /** The address for the manifest's api_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** The way ("h5", "minipg", "ser" or "" for native) that user.pay answers for a channel. */
    public void setType(String channel, String type) {
        types.put(channel, type);
    }

    public void markPaid(String outTradeNo) {
        orders.replace(outTradeNo, true);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject data;
        int code = 0;
        String msg = "ok";
        String signature = form.remove("signature");
        JSONObject edata = decrypt(form.get("ts"), form.get("edata"));
        Map<String, String> plain = new TreeMap<>(form);
        plain.remove("edata");
        if (signature == null || !signature.equals(md5(join(form)))) {
            code = 1001;
            msg = "bad signature";
            data = null;
        } else if (edata == null || !plain.equals(new TreeMap<>(edata))) {
            code = 1002;
            msg = "bad edata";
            data = null;
        } else {
            data = answer(form, exchange);
            if (data == null) {
                code = 1003;
                msg = "unknown api or order";
            }
        }
        long time = System.currentTimeMillis() / 1000;
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("time", time);
        reply.put("e", data != null);
        reply.put("data", data == null ? "" : aes(Cipher.ENCRYPT_MODE, String.valueOf(time), data.toJSONString()));
        send(exchange, "application/json", reply.toJSONString());
    }

    private JSONObject answer(Map<String, String> form, HttpExchange exchange) {
        String api = form.get("api");
        JSONObject data = new JSONObject();
        if ("cfg.goods_pay_config".equals(api)) {
            data.put("goods_item", config.getJSONArray("goods_item"));
            data.put("pay_channel", config.getJSONArray("pay_channel"));
        } else if ("user.pay".equals(api)) {
            String channel = form.get("pay_channel");
            String type = types.getOrDefault(channel, "");
            String no = "T" + System.currentTimeMillis() + "-" + count.incrementAndGet();
            orders.put(no, false);
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            String page = base + "/h5?channel=" + channel + "&out_trade_no=" + no;
            data.put("pay_channel", channel);
            data.put("type", type);
            data.put("out_trade_no", no);
            if ("h5".equals(type) || "ser".equals(type)) {
                data.put("url", page);
                data.put("redirect_uri", "payment.example://alipay?out_trade_no=" + no);
            } else if ("minipg".equals(type)) {
                data.put("url", base + "/api");
                data.put("path", "pages/pay/index");
                data.put("appId", config.getString("alipay_appid"));
                data.put("pre_order", no);
            } else if ("wechat".equals(channel)) {
                data.put("appid", config.getString("wx_appid"));
                data.put("partnerid", "1900000109");
                data.put("prepayid", "wx" + no);
                data.put("package", "Sign=WXPay");
                data.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                data.put("sign", md5(join(new TreeMap<>(data))));
            } else {
                data.put("order_string", "app_id=" + config.getString("alipay_appid") + "&out_trade_no=" + no
                        + "&total_amount=" + config.getJSONArray("goods_item").getJSONObject(0).getString("money"));
            }
        } else if ("user.order_query".equals(api) && orders.containsKey(form.get("out_trade_no"))) {
            boolean paid = orders.get(form.get("out_trade_no"));
            data.put("state", paid ? 3 : 1);
            data.put("msg", paid ? "paid" : "unpaid");
        } else {
            return null;
        }
        return data;
    }

    /** The pay page: its link hands the order back to the app, as a pay provider's page does when done. */
    private void h5(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String channel = query.replaceAll(".*channel=([a-z]*).*", "$1");
        send(exchange, "text/html; charset=utf-8", "<html><body><a href=\"payment.example://" + channel + "?"
                + query.replaceAll(".*(out_trade_no=[^&]*).*", "$1") + "\">pay</a></body></html>");
    }

    private JSONObject decrypt(String ts, String edata) {
        try {
            return JSON.parseObject(aes(Cipher.DECRYPT_MODE, ts, edata));
        } catch (Exception e) {
            return null;
        }
    }

    /** AES-CBC keyed by md5(seed): the key is its first 16 hex characters, the iv the next 16. */
    private static String aes(int mode, String seed, String text) {
        try {
            String md5 = md5(seed);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(md5.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(md5.substring(16, 32).getBytes(StandardCharsets.UTF_8)));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String join(Map<String, ?> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : sorted.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
