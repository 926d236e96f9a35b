package com.evvivo.architect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what reached the engine stand-in: the lines it appends to the file named by
 * ARCHITECT_ENGINE_LOG.
 */
public final class EngineLog {

	/**
	 * If ARCHITECT_ENGINE_LOG is unset, getenv returns null and new File(null) throws
	 * NullPointerException when the class is loaded.
	 */
	private static final File FILE = new File(System.getenv("ARCHITECT_ENGINE_LOG"));

	private EngineLog() {
	}

	/** The number of lines logged so far, to read only later ones with {@link #since(int)}. */
	public static int mark() throws IOException {
		return lines().size();
	}

	/** The calls logged after the mark, as "Class.method(arguments)". */
	public static List<String> since(final int mark) throws IOException {
		final List<String> lines = lines();
		for (int i = 0; i < lines.size(); i++) {
			// Every line is taken to start with "engine: "; its 8 characters are cut off
			// unchecked.
			lines.set(i, lines.get(i).substring("engine: ".length()));
		}
		// The list is read fresh from the file, so later log lines do not change it; a mark beyond
		// its size throws.
		return lines.subList(mark, lines.size());
	}

	/** The calls logged after the mark that start with the given text. */
	public static List<String> since(final int mark, final String prefix) throws IOException {
		final List<String> calls = new ArrayList<String>();
		for (final String call : since(mark)) {
			if (call.startsWith(prefix)) {
				calls.add(call);
			}
		}
		return calls;
	}

	/**
	 * Runs the main looper until a call starting with the given text has been logged after the
	 * mark, and returns it; fails after 5 s.
	 */
	public static String await(final int mark, final String start) throws Exception {
		// 250 tries with a 20 ms sleep each give the 5 s limit, plus the time spent idling and
		// reading.
		for (int i = 0; i < 250; i++) {
			final List<String> calls = since(mark, start);
			if (!calls.isEmpty()) {
				return calls.get(0);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError(start + " not in " + since(mark));
	}

	private static List<String> lines() throws IOException {
		// A missing file reads as no lines, so mark() returns 0 before the engine has logged
		// anything.
		return FILE.exists() ? Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}
}
