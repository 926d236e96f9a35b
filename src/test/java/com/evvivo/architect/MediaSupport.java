/*
 * Runs a small HTTP server on the loopback interface for tests. The constructor binds a free port,
 * sends every path to one handler and starts serving at once, so url() works right after
 * construction. The handler counts each request per path in a map that the server's threads write
 * and hits() reads from the test thread. stop() ends the server; png() builds image bytes to
 * serve.
 */
package com.evvivo.architect;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves fixed files over http on 127.0.0.1 (any other path answers 404) and counts the requests.
 */
public final class MediaSupport {

	private final HttpServer server;
	/**
	 * Keyed by the request path and counting paths with no file as well, so requests that got a
	 * 404 can be counted too.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

	public MediaSupport(final Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 uses
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Counted before the lookup, so a request for an unknown path still adds one.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			final byte[] body = files.get(path);
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public int hits(final String path) {
		final AtomicInteger count = hits.get(path);
		// A path never requested answers 0, not null.
		return count == null ? 0 : count.get();
	}

	public void stop() {
		server.stop(0);
	}

	/** A PNG of the given size. */
	public static byte[] png(final int width, final int height) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new ARGB image has every pixel zero, so the PNG is fully transparent.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}
}
