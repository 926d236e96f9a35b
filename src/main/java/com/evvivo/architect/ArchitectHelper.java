/*
 * Collects static helpers for the architect view. It loads images into ARGB_8888 bitmaps capped at
 * the interface's maximum side and reports them with byte-order flags. It inlines the bundled
 * architect.js into a parsed HTML document and renders text labels into a shared 256x256 bitmap
 * that is copied into a caller's buffer. It also downloads or unzips files into a cache folder.
 * Image loads and the video player start on the activity's UI thread, and results go back through
 * ImageResourceInterface or as returned paths. The only shared state is the soft-referenced
 * drawing bitmap, which is guarded by a lock on the class.
 */
package com.evvivo.architect;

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
import android.view.View;
import android.view.WindowManager;

import com.evvivo.tools.activities.MediaPlayerActivity;
import com.evvivo.tools.image.AsyncImageLoader;
import com.evvivo.tools.image.ImageIdentifier;
import com.evvivo.tools.image.ImageLoadedListener;
import com.evvivo.tools.image.ImageLoadingStrategy;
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
import java.net.URLEncoder;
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

import unnamed.FileUtils;

class ArchitectHelper {

	/**
	 * Every request made by loadImage passes this same loading id to AsyncImageLoader.
	 */
	public static final String	IMAGE_LOADING_ID					= "PoisListImages";
	private static final String	ASSETS_FILENAME_ARCHITECT_JS		= "architect.js";
	private static final String	ARCHITECT_TMP_FOLDER_NAME			= "evvivo-sdk";
	/**
	 * Holds the reusable label canvas softly, so the system may reclaim it;
	 * createTextBitmapAsByteArray then allocates a new one.
	 */
	private static SoftReference<Bitmap>	drawSurface					= new SoftReference<Bitmap>(null);

	/**
	 * Starts an asynchronous load of urlSpec on the UI thread and reports the outcome for id
	 * through imageInterface. If imageLoadedListener is given, it receives the raw results instead
	 * and none of the checks below run. The activity must be non-null, since runOnUiThread is
	 * called on it.
	 */
	public static void loadImage(final long id, String urlSpec, final ImageResourceInterface imageInterface, final ImageLoadedListener imageLoadedListener, final Activity activity, final View view) {

		URL url = null;

		try {
			url = new URL(urlSpec);
		} catch (MalformedURLException e) {
			Log.e("EvvivoSDK", "provided image not available. Is url valid? " + e.getMessage());
			imageInterface.errorLoadingImage(id, "Malformed URL");
		}

		final URL myUrl = url;

		// Default listener: rejects null or non-ARGB_8888 images, shrinks oversized ones, and
		// fires no interface callback once the activity is finishing.
		final ImageLoadedListener loadingListener = new ImageLoadedListener() {

			@Override
			public void timeOut(ImageIdentifier identifier, Object loadingId) {
				imageInterface.errorLoadingImage(id, "Timeout during image loading");
			}

			@Override
			public void imageLoaded(ImageIdentifier identifier, Object loadingId, Bitmap image) {
				if (image == null) {

					if (activity != null && !activity.isFinishing()) {
						imageInterface.errorLoadingImage(id, "Error, image could not be loaded");
					} else {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
					}

					return;
				}

				Bitmap.Config bmpConfig = image.getConfig();
				// getConfig can return null for some bitmaps, and that case is reported as an
				// error just like any other config.
				if (bmpConfig == null || bmpConfig.compareTo(Bitmap.Config.ARGB_8888) != 0) {
					if (activity != null && !activity.isFinishing()) {
						imageInterface.errorLoadingImage(id, "Error, image is not in ARGB_8888 format");
					} else {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
					}

					return;
				}

				int originalWidth = image.getWidth();
				int originalHeight = image.getHeight();
				final int originalMaxSideLength = Math.max(originalWidth, originalHeight);

				final int maxSize = imageInterface.getMaxImgSize();

				// The aspect ratio is kept, and integer division truncates. For example, 2000x1000
				// with a maxSize of 512 gives a height of 1000*512/2000 = 256 and a width of
				// 2000*512/2000 = 512.
				if (originalMaxSideLength > maxSize) {

					int newHeight = ((originalHeight * maxSize) / originalMaxSideLength);
					int newWidth = ((originalWidth * maxSize) / originalMaxSideLength);

					// The scaled bitmap is copied into an immutable bitmap with the original
					// ARGB_8888 config.
					image = Bitmap.createScaledBitmap(image, newWidth, newHeight, true).copy(bmpConfig, false);
				}

				if (activity != null && !activity.isFinishing()) {
					boolean byteOrder = getEndian();
					boolean premultiplied = true;
					// Only a bitmap that finishedLoadingImage accepts is kept in
					// imageInterface.bitmaps, and it is added at most once.
					if (imageInterface.finishedLoadingImage(id, image, byteOrder, premultiplied, originalWidth, originalHeight) == true) {
						if (!imageInterface.bitmaps.contains(image)) {
							imageInterface.bitmaps.add(image);
						}
					}
				} else {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.finishedLoadingImage()'");
				}
			}

			@Override
			public void failure(Exception e, ImageIdentifier identifier, Object loadingId) {

				if (activity != null && !activity.isFinishing()) {
					imageInterface.errorLoadingImage(id, "Error, image could not be loaded");
				} else {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
				}
			}
		};

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (imageLoadedListener == null) {
					AsyncImageLoader.loadImage(myUrl, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, IMAGE_LOADING_ID, loadingListener, activity);
				} else {
					AsyncImageLoader.loadImage(myUrl, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, IMAGE_LOADING_ID, imageLoadedListener, activity);
				}

			}
		});

	}

	/**
	 * Returns true when the platform's native byte order is big-endian and false when it is
	 * little-endian.
	 */
	public static boolean getEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Reads the asset line by line and appends "\n" after every line, including the last. On
	 * IOException it returns whatever was read so far, possibly an empty string.
	 */
	public static String asset2String(String assetFileName, Context context) {

		StringBuffer strBuffer = new StringBuffer();
		InputStream inputStream = null;

		try {
			inputStream = context.getResources().getAssets().open(assetFileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

			String str = br.readLine();

			while (str != null) {
				strBuffer.append(str);
				strBuffer.append("\n");
				str = br.readLine();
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

		return strBuffer.toString();
	}

	/**
	 * Looks up architect.js at the classpath root through the context's class. If that is absent,
	 * it reads a file of that name at the filesystem root; any failure yields null.
	 */
	public static String getArchitectSourceAsString(Context context) {
		try {
			InputStream inputStream = context.getClass().getResourceAsStream("/" + ASSETS_FILENAME_ARCHITECT_JS);
			BufferedReader fin;
			if (inputStream != null) {
				fin = new BufferedReader(new InputStreamReader(inputStream));
			} else {
				fin = new BufferedReader(new FileReader(new File("/" + ASSETS_FILENAME_ARCHITECT_JS)));
			}
			return inputStreamToString(fin);
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * Returns null when the classpath resource is not found.
	 */
	public static InputStream getArchitectSourceAsStream(Context context) {
		return context.getClass().getResourceAsStream("/" + ASSETS_FILENAME_ARCHITECT_JS);

	}

	/**
	 * Joins the lines with "\n" as the line ending and closes the reader when done.
	 */
	private static String inputStreamToString(BufferedReader bufferedReader) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line).append("\n");
		}
		bufferedReader.close();
		return stringBuilder.toString();
	}

	public static boolean replaceArchitectTag(Document doc, Context context) {

		Elements scripts = doc.getElementsByTag("script");
		for (Element script : scripts) {
			String src = script.attributes().get("src");

			if (src != null && src.equals("architect://architect.js")) {

				String architectSource = ArchitectHelper.getArchitectSourceAsString(context);
				Element scriptel = new Element(Tag.valueOf("script"), "").attr("type", "text/javascript").appendChild(new DataNode(architectSource, ""));
				script.replaceWith(scriptel);
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the text left-aligned on the background colour in a 256x256 ARGB_8888 bitmap and
	 * copies every pixel into buffer. The buffer needs room for 256*256*4 = 262144 bytes from its
	 * position. Returns 0 when fontStyle is null.
	 */
	public static int createTextBitmapAsByteArray(String text, StyleOptionsFont fontStyle, ByteBuffer buffer) {

		if (fontStyle == null) {
			return 0;
		}

		Paint paintText = new Paint();

		paintText.setColor(fontStyle.getFontColor());
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.LEFT);
		// Size 100 serves only as the reference size for the first width measurement.
		paintText.setTextSize(100);

		switch (fontStyle.getFontStyle()) {
		case Typeface.BOLD:
			paintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			break;
		case Typeface.ITALIC:
			paintText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			// A negative skew slants the glyphs to the right as a synthetic italic.
			paintText.setTextSkewX(-0.25f);
			break;
		default:
			break;
		}

		// Scales the size linearly so the width would reach 256 px, capped at 60. A width of 512
		// px at size 100 gives 256*100/512 = 50. Empty text measures 0, so the quotient is
		// infinite and the size becomes 60.
		int tSize = (int) Math.min(60, 256 * 100.0f / paintText.measureText(text));

		paintText.setTextSize(tSize);

		int textWidth = (int) paintText.measureText(text);

		// Shrinks one point at a time, because measured width need not scale exactly with size.
		while (tSize > 0 && textWidth > 256) {
			tSize--;
			paintText.setTextSize(tSize);
			textWidth = (int) paintText.measureText(text);
		}

		// ascent() is negative above the baseline. Drawing the baseline at the rounded-up ascent
		// puts the glyph tops at row 0.
		int ascent = (int) Math.ceil(-paintText.ascent());
		int textHeight = ascent + (int) Math.ceil(paintText.descent());

		Paint paintBackground = new Paint();
		paintBackground.setColor(fontStyle.getBackgroundColor());
		paintBackground.setStyle(Paint.Style.FILL);
		paintBackground.setAntiAlias(true);

		// The lock serializes every use of the shared bitmap, from clearing it to copying it out.
		synchronized (ArchitectHelper.class) {
			Bitmap bitmap = drawSurface.get();
			Canvas canvas;
			if (bitmap != null) {
				canvas = new Canvas(bitmap);
				// Clears the previous label's pixels before the bitmap is reused.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			} else {
				bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
				drawSurface = new SoftReference<Bitmap>(bitmap);
			}

			canvas.setDensity(Bitmap.DENSITY_NONE);

			// The whole 256x256 area is filled with the background, not only the area under the
			// text.
			canvas.drawRect(canvas.getClipBounds(), paintBackground);
			canvas.drawText(text, 0, ascent, paintText);

			// The full bitmap is copied whatever the text size, so the caller uses the returned
			// width and height to crop.
			bitmap.copyPixelsToBuffer(buffer);
		}

		// text height in the upper 16 bits, text width in the lower ones
		return (textHeight << 16) + textWidth;
	}

	/**
	 * Opens MediaPlayerActivity from the UI thread with the URI under "mediaUri" and the type
	 * "video".
	 */
	public static void startVideoPlayerCallback(final Activity activity, final String uriString) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent videoIntent = new Intent(activity, MediaPlayerActivity.class);
				// The URI arrives form-encoded, with ':' and '/' becoming %3A and %2F.
				videoIntent.putExtra("mediaUri", URLEncoder.encode(uriString));
				videoIntent.putExtra("mediatype", "video");
				activity.startActivity(videoIntent);
			}
		});

	}

	/**
	 * Returns <external storage>/<package>/evvivo-sdk when external storage is mounted, otherwise
	 * <cache dir>/evvivo-sdk, creating the folder if it is absent. Any exception falls back to the
	 * plain cache dir.
	 */
	public static File getCacheDirectoryRoot(Context context) {
		try {

			String sdState = android.os.Environment.getExternalStorageState();

			File tmpDir;

			if (sdState != null && sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {

				File sdDir = android.os.Environment.getExternalStorageDirectory();
				tmpDir = new File(sdDir, context.getPackageName());

			} else {
				tmpDir = context.getCacheDir();
			}

			tmpDir = new File(tmpDir, ARCHITECT_TMP_FOLDER_NAME);

			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}

			return tmpDir;
		} catch (Exception e) {
			return context.getCacheDir();
		}
	}

	/**
	 * Extracts each regular entry into a new folder under the cache root, then deletes the
	 * archive. Returns the path of the last .xml entry written, null if there is none, or null on
	 * IOException.
	 */
	public static String unzip(String filename, Context context) {

		try {
			String trackerFile = null;
			// Hashing the name together with the current time gives calls made in different
			// milliseconds separate folders.
			File trackerTempDir = new File(getCacheDirectoryRoot(context), FileUtils.md5Hash(filename + "_" + System.currentTimeMillis()));
			if(!trackerTempDir.exists()) {
				trackerTempDir.mkdir();
			}
			String path = trackerTempDir.getAbsolutePath();

			ZipFile zip = new ZipFile(filename);
			Enumeration<? extends ZipEntry> zippedFiles = zip.entries();

			while (zippedFiles.hasMoreElements()) {
				ZipEntry entry = zippedFiles.nextElement();
				InputStream is = zip.getInputStream(entry);
				String name = entry.getName();

				File outputFile = new File(trackerTempDir, name);
				// Hidden entries and folder entries are skipped without closing their stream; the
				// folders of each file are made before it is written.
				if (outputFile.isHidden() || entry.isDirectory()) {
					continue;
				}

				// skip entries that would end up outside the target directory
				if (!outputFile.getCanonicalPath().startsWith(trackerTempDir.getCanonicalPath() + File.separator)) {
					is.close();
					continue;
				}

				// Entry names may contain subfolders, so the parent can be several levels deep.
				File outputDir = outputFile.getParentFile();
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}

				// With several .xml entries, the last one in archive order becomes the result.
				if(outputFile.getAbsolutePath().endsWith(".xml")) {
					trackerFile = outputFile.getAbsolutePath();
				}

				// path is trackerTempDir's absolute path, so this points at the same location as
				// before.
				outputFile = new File(path, name);
				FileOutputStream out = new FileOutputStream(outputFile);

				byte buf[] = new byte[1024];
				int len = 0;

				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
				}

				is.close();
				out.close();
			}

			zip.close();
			File theZipFile = new File(filename);
			// The archive is deleted only after every entry has been written; on IOException it
			// remains.
			theZipFile.delete();

			return trackerFile;

		} catch (IOException e) {
			Log.e("EvvivoSDK", "Error while unzipping, " + e.getMessage());
			return null;
		}
	}

	/**
	 * Copies the content at urlSpec into a new file under the cache root and returns its path.
	 * Returns null for a malformed URL or on IOException.
	 */
	public static String loadFileFromURL(long id, String urlSpec, final ArchitectWebView.AsyncFileLoaderListener listener, Activity activity) {

		URL url = null;
		try {
			url = new URL(urlSpec);
		} catch (MalformedURLException e) {
			return null;
		}

		InputStream inputStream = null;
		URLConnection connection = null;
		try {

			if (url.toString().contains("/android_asset/") && ImageUtil.isLocalFile(url)) {

				String urlString = url.toString();
				if (urlString.contains("/android_asset/")) {
					urlString = urlString.substring(urlString.indexOf("/android_asset/") + "/android_asset/".length());
				}

				inputStream = activity.getAssets().open(urlString);
			} else {
				connection = url.openConnection();
				// Only the connect phase is limited, to 10 seconds, and caching is turned off.
				connection.setConnectTimeout(10000);
				connection.setUseCaches(false);
				inputStream = connection.getInputStream();
			}

			// The name hashes the URL path with the current time, so each download writes its own
			// file.
			File outputFile = new File(getCacheDirectoryRoot(activity), FileUtils.md5Hash(url.getFile()  + "_" + System.currentTimeMillis()));
			FileOutputStream fos = new FileOutputStream(outputFile);
			byte data[] = new byte[1024];
			int len = 0;

			while ((len = inputStream.read(data)) != -1) {
				fos.write(data, 0, len);
			}

			fos.close();
			inputStream.close();

			return outputFile.getPath();

		} catch (IOException e) {
			Log.e("EvvivoSDK", "Error while trying to load tracker file, " + e.getMessage());
			return null;
		} finally {
			// HTTP connections are disconnected on both the success and the error paths.
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}

	}
	
    /**
     * Returns true when the display's rotation-0 orientation is landscape. A rotation of 90 or 270
     * with width greater than height gives true ^ true = false. Rotation 0 with width greater than
     * height gives false ^ true = true.
     */
    public static boolean isCameraLandscape(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm=new DisplayMetrics();
        int rotation = display.getRotation();
        display.getMetrics(dm);
        boolean is90off = ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270));
        boolean isLandscape = (dm.widthPixels > dm.heightPixels);
        return is90off ^ isLandscape;
    }
}
