package com.evvivo.architect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads what reached the engine stand-in: the lines it appends to the file named by
 * ARCHITECT_ENGINE_LOG.
 */
public final class EngineLog {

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
			lines.set(i, lines.get(i).substring("engine: ".length()));
		}
		return lines.subList(mark, lines.size());
	}

	private static List<String> lines() throws IOException {
		return FILE.exists() ? Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<String>();
	}
}
