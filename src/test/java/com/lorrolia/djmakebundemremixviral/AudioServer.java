/*
 * Serves a fixed 20000-byte body over the loopback interface on a port the system picks. Each
 * request's handler first records its Accept header and picks a content type from the path. It
 * then answers 404 with no body, or writes the first 1000 bytes, flushes, and writes the rest. For
 * "slow" paths it waits on the release latch between those two writes. close() opens that latch
 * before stopping the server, so held responses can finish.
 */
package com.lorrolia.djmakebundemremixviral;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server for the tests' downloads. Paths starting with "missing" answer 404,
 * "page" serves text/html, "slow" holds back all but the first kilobyte until release; any other
 * path serves AUDIO as audio/mpeg.
 */
final class AudioServer implements AutoCloseable {
    /**
     * Static, so every server instance serves the same array. Each constructor refills it with
     * (byte) i, so the pattern repeats every 256 bytes: index 256 holds 0 again.
     */
    static final byte[] AUDIO = new byte[20000];
    /**
     * One count only, so a single countDown in close() frees every slow response waiting on it.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of each request in arrival order, or null when a request sends none. Handler
     * threads add to it while the test thread reads it.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    AudioServer() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 has the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/slow.mp3" becomes "slow.mp3" before the prefix checks.
            String name = exchange.getRequestURI().getPath().substring(1);
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (name.startsWith("missing")) {
                // Length -1 sends the status with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared even for slow paths, so a client reading fewer bytes
                // sees a short body.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 1000);
                    // The flush pushes the first kilobyte out before any wait, so a client can see
                    // the download start.
                    out.flush();
                    if (name.startsWith("slow")) {
                        // The wait gives up after 10 seconds and its result is ignored, so the
                        // rest of the body is written either way.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (InterruptedException | IOException e) {
                    // The client went away
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Counting down before stop(0) lets any handler held in await write its remaining bytes
        // instead of sitting out the full timeout.
        release.countDown();
        server.stop(0);
    }
}
