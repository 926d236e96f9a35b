package com.evvivo.architect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves fixed files over http on 127.0.0.1 (any other path answers 404) and counts the requests;
 * waits for calls to reach the engine stand-in.
 */
public final class MediaSupport {

	private final HttpServer server;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

	public MediaSupport(final Map<String, byte[]> files) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			final byte[] body = files.get(path);
			if (body == null) {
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
		return count == null ? 0 : count.get();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs the main looper until the engine stand-in has logged a call starting with the given text
	 * since the mark, and returns that call; fails after 5 s.
	 */
	public static String await(final int mark, final String call) throws Exception {
		for (int i = 0; i < 250; i++) {
			for (final String logged : EngineLog.since(mark)) {
				if (logged.startsWith(call)) {
					return logged;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError(call + " not in " + EngineLog.since(mark));
	}

	/** The calls logged since the mark that start with the given text. */
	public static List<String> calls(final int mark, final String prefix) throws IOException {
		final List<String> calls = new ArrayList<String>();
		for (final String logged : EngineLog.since(mark)) {
			if (logged.startsWith(prefix)) {
				calls.add(logged);
			}
		}
		return calls;
	}

	/** A PNG of the given size. */
	public static byte[] png(final int width, final int height) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}
}
