package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.architect.ArchitectWebView;
import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.tools.activities.MediaPlayerActivity;
import com.evvivo.tools.image.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * utility methods for the architect script, text rendering, cache directories and files.
 */
public class EvvivoUtils {

	private static final String architectJsName = "architect.js";

	private static final String sdkCacheName = "evvivo-sdk";
	private static final String sdkCoreCacheName = "evvivo-sdk-core";
	private static SoftReference<Bitmap> textBitmapCache = new SoftReference<Bitmap>(null);

	/**
	 * name used for the POI list images.
	 */
	public static final String poisListImagesName = "PoisListImages";

	/**
	 * Package-private constructor; all members are static.
	 */
	EvvivoUtils() {
	}

	/**
	 * check if running on big endian or little endian mode. this is just helpful for using JNI and allocating some direct ByteBuffer.
	 * 
	 * @return NativeOrder as Boolean.
	 */
	public static boolean isBigEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}


	/**
	 * Reads an asset line by line, normalising line endings to "\n"; on an IOException returns
	 * whatever was read so far, possibly an empty string.
	 */
	public static String readAssetAsString(String assetName, Context context) {
		final StringBuffer stringBuffer = new StringBuffer();

		InputStream inputStream = null;
		try {
			inputStream = context.getResources().getAssets().open(assetName);
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = bufferedReader.readLine();
			while (line != null) {
				stringBuffer.append(line).append("\n");
				line = bufferedReader.readLine();
			}
		} catch (IOException e) {

		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {

			}
		}

		return stringBuffer.toString();
	}

	/**
	 * read the architect.js script. It is read from the resource /architect.js of the context's class, or from the file /architect.js
	 * if that resource is missing.
	 * 
	 * @param context
	 *            the current context
	 * @return null if the script is not readable
	 */
	public static String readArchitectScript(Context context) {

		try {
			// Tries the classpath resource first; the file fallback uses an absolute path at the
			// filesystem root.
			final InputStream inputStream = context.getClass().getResourceAsStream("/" + architectJsName);
			final BufferedReader bufferedReader;
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			} else {
				bufferedReader = new BufferedReader(new FileReader(new File("/" + architectJsName)));
			}

			// Any failure, including a missing file, leads to the null return below.
			return readAllLines(bufferedReader);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * open the architect.js script
	 * 
	 * @param context
	 *            the current context
	 * @return an input stream to further read the architect.js script.
	 */
	public static InputStream openArchitectScript(Context context) {
		// May return null if the resource is absent; the caller must close the stream.
		return context.getClass().getResourceAsStream("/" + architectJsName);
	}

	/**
	 * read out a file stored in a passed buffered reader.
	 * 
	 * @param bufferedReader
	 *            the buffered reader
	 * @return a string representation of a file content
	 * @throws IOException
	 *             if the reader is misconfigured or fails on reading its file
	 */
	private static String readAllLines(BufferedReader bufferedReader) throws IOException {
		final StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line).append("\n");
		}
		// Closes the reader only on success; an exception from readLine leaves it open.
		bufferedReader.close();
		return stringBuilder.toString();
	}

	/**
	 * find the architectjs placeholder tag in given document, which is <script type='text/javascript' src='architect://architect.js' /> and replace it with inline
	 * JS code of the architect.js script
	 * 
	 * @param doc
	 *            document to find placeholder and to replace it with inline JS code
	 * @param context
	 *            the current context used to read the script
	 * @return true if inlined JS code could be injected, false otherwise
	 */
	public static boolean injectArchitectScript(Document doc, Context context) {
		boolean injected = false;
		final Elements scriptElements = doc.getElementsByTag("script");
		String script = null;
		for (final Element element : scriptElements) {
			final String src = element.attributes().get("src");
			// Only the first matching placeholder is replaced; any later ones stay.
			if ((src != null) && (src.equals("architect://architect.js"))) {
				script = readArchitectScript(context);
				final Tag tag = Tag.valueOf("script");
				// If the script cannot be read, script is null, yet injected is still reported as
				// true.
				final Element newElement = new Element(tag, "").attr("type", "text/javascript").appendChild(new DataNode(script, ""));
				element.replaceWith(newElement);
				injected = true;
				break;
			}
		}
		return injected;
	}
	
	/**
	 * renders the text into a cached 256x256 bitmap and copies its pixels to the buffer
	 * 
	 * @return the text height shifted left by 16 plus the text width, or 0 if no font is given
	 */
	static public int renderTextToBuffer(final String text, final StyleOptionsFont font, final ByteBuffer buffer) {
		
		if(font == null) {
			return 0;
		}

		final Paint textPaint = new Paint();
		textPaint.setColor(font.getFontColor());
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(100);
		
		switch(font.getFontStyle()) {
		case 1:
			 textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));			
			 break;			
		case 2:
			 textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			 textPaint.setTextSkewX(-0.25f);
			 break;
		default:
			 break;			
		}

		// find appropriate text size
		int textSize = (int)Math.min(60, 25600  / textPaint.measureText(text));
		textPaint.setTextSize(textSize);
		int textWidth = (int) textPaint.measureText(text);
		// Truncation can still overshoot 256, so shrink one step at a time; stops at size 0 for
		// text that never fits.
		while ((textSize > 0) && (textWidth > 256)) {
			textSize--;
			textPaint.setTextSize(textSize);
			textWidth = (int) textPaint.measureText(text);
		}

		// create the canvas
		final int textHeight = (int)Math.ceil(-textPaint.ascent()) + (int)Math.ceil(textPaint.descent());

		final Paint backgroundPaint = new Paint();
		backgroundPaint.setColor(font.getBackgroundColor());
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		
		// The cached bitmap is shared, so clearing, drawing and copying must happen under one
		// lock.
		synchronized (EvvivoUtils.class) {
			Bitmap canvasBitmap = textBitmapCache.get();
			final Canvas canvas;
			if (canvasBitmap != null) {
				canvas = new Canvas(canvasBitmap);
				// A reused bitmap still holds the previous text; clear it before drawing.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			} else {
				canvasBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(canvasBitmap);
				// Soft reference lets the 256x256 ARGB bitmap be reclaimed under memory pressure,
				// and it is recreated on the next call.
				textBitmapCache = new SoftReference<Bitmap>(canvasBitmap);
			}
			// No density scaling, so text pixels map one to one onto buffer bytes.
			canvas.setDensity(Bitmap.DENSITY_NONE);
			canvas.drawRect(canvas.getClipBounds(), backgroundPaint);

			// Baseline at the rounded-up ascent puts the top of the glyphs at row 0.
			canvas.drawText(text, 0, (int)Math.ceil(-textPaint.ascent()), textPaint);
			// Buffer must hold at least 256*256*4 bytes, or the copy throws.
			canvasBitmap.copyPixelsToBuffer(buffer);
		}
		
		// Packs height into the upper 16 bits and width into the lower; e.g. height 70, width 200
		// gives 4587720.
		return (textHeight << 16) + textWidth;
	}

	/**
	 * plays a video on the activity's UI thread.
	 * 
	 * @param activity
	 *            the activity that starts the media player
	 * @param videoObject
	 *            the related videoObject
	 * @param playTimes
	 *            how often the video is played
	 */
	public static void playVideo(final Activity activity, final VideoObject videoObject, final int playTimes) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final Intent video = new Intent(activity, MediaPlayerActivity.class);
				video.putExtra("mediaId", videoObject.getCurrentPosition());
				video.putExtra("mediaUri", videoObject.getSource());
				video.putExtra("mediatype", "video");
				video.putExtra("mediaPlayTimes", playTimes);
				activity.startActivity(video);				
			}
		});
	}

	/**
	 * get the cache directory of this app.
	 * 
	 * @param context
	 *            the current application related context
	 * @return folder representing the cached directory of this specific app
	 */
	static File cacheDirectory(final Context context) {
		return context.getCacheDir();

	}

	/**
	 * read out where SDK-core cache files are placed. In this case the evvivo-sdk-core folder in the cache directory
	 * 
	 * @param context
	 *            current app/activity/service context
	 * @return the sdk-core cache directory, or the caches-dir if path cannot be ensured
	 */
	public static File getCoreCacheDirectory(final Context context) {
		try {
			final File target = new File(cacheDirectory(context), sdkCoreCacheName);
			if (!target.exists()) {
				target.mkdirs(); // ensure
			}
			return target;
		} catch (final Exception e) {
			return context.getCacheDir();
		}
	}

	/**
	 * read out where SDK non-basic cache files are placed. In this case the evvivo-sdk folder in the cache directory
	 * 
	 * @param context
	 *            current app/activity/service context
	 * @return the sdk cache directory, or the caches-dir if path cannot be ensured
	 */
	public static File getSdkCacheDirectory(final Context context) {
		try {
			final File target = new File(cacheDirectory(context), sdkCacheName);
			if (!target.exists()) {
				target.mkdirs(); // ensure
			}
			return target;
		} catch (final Exception e) {
			return context.getCacheDir();
		}
	}

	/**
	 * unzips an archive to disk (in the cache directory of the app), deletes the archive and delivers the path to an xml file of the archive.
	 * 
	 * @param archivePath
	 *            the path to the archive, must be local
	 * @param context
	 *            the calling context or activity
	 * @return null if unzipping failed, otherwise the path to the xml file (null if there is none)
	 */
	public static String unzipArchive(final String archivePath, final Context context) {
		try {
			String xmlPath = null;
			// The timestamp suffix gives each extraction its own folder, so repeated unzips of one
			// archive do not collide.
			final File destination = new File(getSdkCacheDirectory(context), FileUtils.md5Hash(archivePath + "_" + System.currentTimeMillis()));
			if(!destination.exists()){
				destination.mkdir();
			}
			final String destinationPath = destination.getAbsolutePath();
			final ZipFile zipFile = new ZipFile(archivePath);
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final InputStream input = zipFile.getInputStream(entry);
				final String entryName = entry.getName();
				final File localFile = new File(destination, entryName);
				// Hidden entries, such as names starting with a dot, and folder entries are skipped
				// and their stream is left open; the folders of each file are made before it is
				// written.
				if(localFile.isHidden() || entry.isDirectory()) {
					continue;
				}
				// skip entries that would be written outside the destination directory
				if (!localFile.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
					input.close();
					continue;
				}
				final File parent = localFile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				// When several .xml entries exist, the last one in archive order wins.
				if(localFile.getAbsolutePath().endsWith(".xml")) {
					xmlPath = localFile.getAbsolutePath();
				}
				final File file = new File(destinationPath,entryName);
				final FileOutputStream fout = new FileOutputStream(file);
				int bytesRead = 0;
				final byte buffer[] = new byte[1024];
				while ((bytesRead = input.read(buffer)) != -1) {
					fout.write(buffer, 0, bytesRead);
				}
				input.close();
				fout.close();
			}
			zipFile.close();
			// delete loaded file
			new File(archivePath).delete();
			return xmlPath;

		} catch (final IOException e) {
			Log.e("EvvivoSDK", "Error while unzipping, " + e.getMessage());
		}
		return null;
	}

	/**
	 * download a file into the sdk cache directory. Files below /android_asset/ are copied from the assets.
	 * 
	 * @param currentFrame
	 *            not used
	 * @param uri
	 *            the URI that should be downloaded
	 * @param listener
	 *            not used
	 * @param context
	 *            the activity context, having access to local assets
	 * @return the path of the stored file, or null if loading failed
	 */
	public static String downloadToCache(final long currentFrame, final String uri, final ArchitectWebView.AsyncFileLoaderListener listener, final Activity context) {

		final URL url;
		try {
			url = new URL(uri);
		} catch (final MalformedURLException e1) {
			return null;
		}

		URLConnection conn = null;
		try {
			final InputStream in;
			// Asset URLs are read through the AssetManager, which expects the path relative to the
			// assets root.
			if (url.toString().contains("/android_asset/") && ImageUtil.isLocalFile(url)) {
				String local = url.toString();
				if (local.contains("/android_asset/")) {
					local = local.substring(local.indexOf("/android_asset/") + "/android_asset/".length());
				}
				in = context.getAssets().open(local);
			} else {
				conn = url.openConnection();
				// Only the connect phase is bounded at 10 s; reads have no timeout.
				conn.setConnectTimeout(10000);
				conn.setUseCaches(false);
				in = conn.getInputStream();
			}

			// Timestamped name keeps repeated downloads of the same URL apart.
			final File destination = new File(getSdkCacheDirectory(context), FileUtils.md5Hash(url.getFile() + "_" + System.currentTimeMillis()));
			final FileOutputStream fout = new FileOutputStream(destination);
			int bytesRead = 0;
			final byte buffer[] = new byte[1024];
			while ((bytesRead = in.read(buffer)) != -1) {
				fout.write(buffer, 0, bytesRead);
			}
			fout.close();
			in.close();

			return destination.getPath();

		} catch (final IOException e) {
			Log.e("EvvivoSDK", "Error while trying to load tracker file, " + e.getMessage());
			return null;
		} finally {
			// Only HTTP connections are disconnected; asset reads leave conn null.
			if (conn != null && conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
	}

	/**
	 * check if the natural orientation of the display of the passed {@link Context} is landscape, i.e. whether the current rotation
	 * disagrees with width exceeding height
	 * 
	 * @param context
	 *            the context that should be examined
	 * @return true if the display's natural orientation is landscape, otherwise false
	 */
	public static boolean isLandscapeDisplay(final Context context) {

		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics screen = new DisplayMetrics();

		final int rotation = display.getRotation();
		display.getMetrics(screen);
		// Rotated 90 or 270 while wider than tall means the natural orientation is portrait; the
		// XOR is true when exactly one of the two holds.
		final boolean isLandscapeDisplay = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		final boolean didWidthExceedHeight = screen.widthPixels > screen.heightPixels;
		return isLandscapeDisplay ^ didWidthExceedHeight;

	}

}
