/*
 * Static file helpers. One copies the content of a URL into a file, reading local URLs through
 * SoundManager and others through a URLConnection. One deletes a file or a whole directory tree,
 * and one turns a string into a hex MD5 digest, falling back to its hash code.
 */
package unnamed;

import android.content.Context;

import com.evvivo.architect.SoundManager;
import com.evvivo.tools.image.ImageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 
 * Utils for class File handling.
 * 
 */
public class FileUtils {

	FileUtils() {
	}
	
	/**
	 * The whole stream is first read into memory one byte at a time; the target file is created
	 * only after the read has finished. I/O errors reach the caller.
	 */
	public static void downloadToFile(URL url, File file, Context context) throws IOException {		
		InputStream is = null;

		if (ImageUtil.isLocalFile(url)) {
			is = SoundManager.getLocalFilestream(context, url.toString());
		} else {
			URLConnection ucon = url.openConnection();
			is = ucon.getInputStream();
		}
		BufferedInputStream bis = new BufferedInputStream(is);

		// The value 50 is only the starting capacity; the buffer grows as bytes are appended.
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}

		FileOutputStream fos = new FileOutputStream(file);
		fos.write(baf.toByteArray());
		fos.flush();
		fos.close();
		bis.close();
		is.close();
		bis = null;
		is = null;
		baf = null;
	}
	
	public static void deleteRecursively(File file) {
		// listFiles can return null, for example when the directory cannot be read; its contents
		// are then left.
		final File[] children = file.listFiles();
		if(file.isDirectory() && children != null){
			for(File childFile:children){
				deleteRecursively(childFile);
			}
		}
		// Runs after the children are gone, because File.delete removes only empty directories.
		file.delete();
	}

	public static String md5Hash(String toHash) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(toHash.getBytes(), 0, toHash.length());
			// The signum 1 makes the digest read as positive. Leading zero nibbles are dropped, so
			// the result can be shorter than 32 hex digits.
			return new BigInteger(1,md.digest()).toString(16);
		} catch (Exception e) {
			// If MD5 is unavailable, the decimal String hash code is returned instead.
			return String.valueOf(toHash.hashCode());
		}
	}
}
