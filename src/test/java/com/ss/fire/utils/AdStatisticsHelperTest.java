/*
 * Checks that AdStatisticsHelper.init hands its callback true only when the report is answered
 * with a 200. A local HttpServer records each request body and answers 200 on /ok and 500
 * elsewhere; stopping it makes the last report fail to connect.
 */
package com.ss.fire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdStatisticsHelperTest {

    @Test
    public void reportsTrueOnlyWhenTheServerTakesTheReport() throws Exception {
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The "\\A" delimiter makes the scanner return the whole body as one token.
            bodies.add(new Scanner(exchange.getRequestBody()).useDelimiter("\\A").next());
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(true, report(base + "/ok"));
            String body = bodies.take();
            assertTrue(body, body.contains("channel=official") && body.contains("version=3.00.00"));
            assertEquals(false, report(base + "/broken"));
            // With the server stopped, a request to the same /ok path cannot connect, so false
            // must come from the connection failure and not from the status.
            server.stop(0);
            assertEquals(false, report(base + "/ok"));
        } finally {
            server.stop(0);
        }
    }

    private static Boolean report(String url) throws InterruptedException {
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        AdStatisticsHelper.init(RuntimeEnvironment.getApplication(), url, "official", "3.00.00", result::add);
        // Returns null if the callback is not called within 10 s, which fails the assertEquals
        // against true or false.
        return result.poll(10, TimeUnit.SECONDS);
    }
}
