package com.evvivo.tools;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of resource streams.
 */
public class HashCodeUtil {

	private HashCodeUtil() {
	}

	/**
	 * Reads the stream to its end, closes it and returns its MD5 digest as 32 lowercase hex digits.
	 */
	public static String getMD5Checksum(final InputStream inputStream) throws IOException, NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("MD5");
		final byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = inputStream.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
		} finally {
			// Closed even when a read fails, so the caller must not reuse the stream.
			inputStream.close();
		}
		final StringBuilder hex = new StringBuilder();
		for (final byte b : md.digest()) {
			// %02x keeps the leading zero, so byte 0x0a becomes "0a" rather than "a".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
