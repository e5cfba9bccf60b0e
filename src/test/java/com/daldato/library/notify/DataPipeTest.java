/*
 * Starts a local HTTP server that answers only the query cate=guide, points ServiceCore's data
 * host at it, and checks both ways DataPipe gets data. Registering a category leads to a fetch
 * whose result reaches the listener and stays readable through getData. A direct fetch for an
 * unknown category gets null and stores nothing.
 */
package com.daldato.library.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.daldato.dxservice.core.ServiceCore;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data pipe: a registered category's data is fetched from the data service, handed over and kept. */
@RunWith(RobolectricTestRunner.class)
public class DataPipeTest {

    @Test
    public void registeredCategoryReceivesAndKeepsItsData() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, which is read back
        // later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/data", exchange -> {
            boolean known = exchange.getRequestURI().getQuery().equals("cate=guide");
            byte[] body = "{\"scene\":1}".getBytes(StandardCharsets.UTF_8);
            // A 404 is sent with length -1, which in HttpServer means no response body.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceCore.setHosts(Collections.singletonMap("data",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/data"));
            ServiceCore.init(app, false);

            final String[] arrived = new String[2];
            final CountDownLatch latch = new CountDownLatch(1);
            DataPipe.register("guide", (cateId, data) -> {
                arrived[0] = cateId;
                arrived[1] = data;
                latch.countDown();
            });
            // The data arrives asynchronously, and the latch waits up to 10 seconds; on a timeout
            // the asserts below fail on the still empty array.
            latch.await(10, TimeUnit.SECONDS);
            assertEquals("guide", arrived[0]);
            assertEquals("{\"scene\":1}", arrived[1]);
            assertEquals("{\"scene\":1}", DataPipe.getData("guide"));

            // A category that the service doesn't know keeps no data.
            assertNull(DataPipe.fetch("other"));
            assertNull(DataPipe.getData("other"));
        } finally {
            server.stop(0);
        }
    }
}
