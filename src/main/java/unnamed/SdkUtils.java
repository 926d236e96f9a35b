/*
 * Static helpers for the architect web view. They load images on the UI thread and scale them to
 * the image interface's limit, read the architect.js script and inline it into a jsoup document,
 * and draw text into a shared 256x256 bitmap whose pixels go to a caller's buffer. They also start
 * video playback and check the display's natural orientation. getSdkCacheDir picks one cache
 * folder that unzip and download both write into, each using a fresh name from the MD5 of the
 * source plus the current time.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.evvivo.architect.ArchitectWebView;
import com.evvivo.architect.ImageResourceInterface;
import com.evvivo.architect.StyleOptionsFont;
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
 * 
 * Utils for ArchitectView.
 * 
 */
public class SdkUtils {
	/** identifies the tag used to load all POI-Images. */
	public static final String							POIS_IMAGES_TAG				= "PoisListImages";

	/**
	 * Subfolder created under the chosen cache base in getSdkCacheDir.
	 */
	private static final String							SDK_DIR_NAME				= "evvivo-sdk";
	/**
	 * Looked up as the classpath resource "/architect.js" and, as a fallback, as a file at the
	 * filesystem root.
	 */
	private static final String							ARCHITECT_JS_NAME			= "architect.js";

	/**
	 * Bitmap reused by renderText under the class lock. The soft reference lets the garbage
	 * collector reclaim it when memory runs low, after which a new one is created.
	 */
	private static SoftReference<Bitmap> cachedBitmap = new SoftReference<Bitmap>(
			null);

	SdkUtils() {
	}

	/**
	 * 
	 * loads the image from the "url", scales it down to the interface's maximum
	 * image size and hands it to the image interface.
	 */
	public static void loadImage(final long id, final String url,
			final ImageResourceInterface imageInterface ,  ImageLoadedListener listener , final Activity activity, View view) {
		// check if url is available
		URL realURL = null;
		try {
			// A malformed URL is reported right away, and nothing is loaded.
			realURL = new URL(url);
		} catch (MalformedURLException mue) {
			Log.e("EvvivoSDK", "provided image not available. Is url valid? "+mue.getMessage());
			imageInterface.errorLoadingImage(id, "Malformed URL");
			return;
		}
		
		
		final URL finalUrl = realURL;
		// Used only when the caller passes no listener; otherwise the checks, scaling and
		// reporting below are skipped.
		ImageLoadedListener imageLoadedListener = new ImageLoadedListener() {
			
			@Override
			public void timeOut(final ImageIdentifier identifier, final Object notes) {
				imageInterface.errorLoadingImage(id, "Timeout during image loading");
			}
			
			@Override
			public void imageLoaded(final ImageIdentifier identifier, final Object notes, 
					final Bitmap bitmap) {
				
				if ( bitmap != null ) {					
					Bitmap.Config bitmapConfig = bitmap.getConfig();
					// Only ARGB_8888 bitmaps are passed on; any other config is reported as an
					// error.
					if ( bitmapConfig != null && bitmapConfig.compareTo(Bitmap.Config.ARGB_8888) == 0 )
					{
						int origWidth = bitmap.getWidth();
						int origHeight = bitmap.getHeight();
						
						Bitmap bitmapToUse = bitmap;
						int maxImgSize = imageInterface.getMaxImgSize();
						int maxImgSideLength = Math.max(origWidth, origHeight);
						// Scales so the longer side equals the maximum while keeping the aspect
						// ratio in integer math. Example: 2048x1024 with a maximum of 512 gives
						// 512x256.
						if ( maxImgSideLength > maxImgSize )
						{
							int scaledWidth = maxImgSize * origWidth / maxImgSideLength;
							int scaledHeight = maxImgSize * origHeight / maxImgSideLength;
							
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapToUse, scaledWidth, scaledHeight, true);
							// Copies the bitmap back to the original config as an immutable
							// bitmap.
							bitmapToUse = scaledBitmap.copy(bitmapConfig, false);
						}
						
						// When the activity is missing or finishing, each callback here only logs
						// and does not call the image interface.
						if (activity == null || activity.isFinishing()) {
							Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.finishedLoadingImage()'");
						}
						else {
							// The original size is passed along with the possibly scaled bitmap,
							// together with the native byte order, so the receiver knows how the
							// pixel bytes are laid out.
							final boolean didReceiveBuffer = imageInterface.finishedLoadingImage(id, bitmapToUse, SdkUtils.isBigEndian(), true, origWidth, origHeight);

							// keep a reference to the Bitmap once the image
							// interface has accepted it
							if (didReceiveBuffer && !imageInterface.bitmaps.contains(bitmapToUse)) {
								imageInterface.bitmaps.add(bitmapToUse);
							}
						}
					}
					else
					{
						if (activity == null || activity.isFinishing()) {
							Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
						}
						else {
							imageInterface.errorLoadingImage(id, "Error, image is not in ARGB_8888 format");
						}
					}
				} else {
					if (activity == null || activity.isFinishing()) {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
					}
					else {
						imageInterface.errorLoadingImage(id, "Error, image could not be loaded");
					}
				}

			}

			@Override
			public void failure(final Exception e, final ImageIdentifier identifier,
					final Object notes) {
				if (activity == null || activity.isFinishing()) {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
				}
				else {
					imageInterface.errorLoadingImage(id, "Error, image could not be loaded");
				}
			}

		};


		
		// The load is started on the UI thread, so this method returns before any callback runs.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(listener==null){
				AsyncImageLoader.loadImage(finalUrl, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, POIS_IMAGES_TAG, imageLoadedListener ,activity );
				}else{
					AsyncImageLoader.loadImage(finalUrl, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, POIS_IMAGES_TAG, listener ,activity );
				}
				
			}
		});

	}

	public static boolean isBigEndian() {
		// Passed to finishedLoadingImage so the receiver can read the bitmap's bytes in native
		// order.
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}


	/**
	 * Line endings become "\n", and one is added after the last line; for example, "a\r\nb"
	 * becomes "a\nb\n". On an IOException, whatever was read so far is returned, possibly an empty
	 * string.
	 */
	public static String readAssetText( final String fileName, final Context context ) {
		final StringBuffer sBuffer= new StringBuffer();
		InputStream is= null;
		
		try {
			is= context.getResources().getAssets().open( fileName );
			final BufferedReader reader= new BufferedReader( new InputStreamReader( is ) );
			String line= reader.readLine();
			while ( line != null ) {
				sBuffer.append( line );
				sBuffer.append( "\n" );
				line= reader.readLine();
			}
		} catch (final IOException e) {
			
		} finally {
			try {
				if ( is != null )
					is.close();
			} catch (final IOException e) {
			}
		}
		return sBuffer.toString();
	}

	public static String readArchitectJs(final Context context) {

		BufferedReader architectJsBuffer = null;
		String architectJsString = null;
		try {
			// The resource is looked up on the class of the context, which uses that class's
			// loader.
			InputStream architectJsStream = context.getClass().getResourceAsStream("/"+ARCHITECT_JS_NAME);
			if ( architectJsStream != null )
				architectJsBuffer = new BufferedReader(new InputStreamReader(architectJsStream));
			else
				architectJsBuffer = new BufferedReader( new FileReader( new File( "/"+ ARCHITECT_JS_NAME ) ) );	
			// Any failure in either lookup ends in a null return.
			architectJsString = SdkUtils.readLines( architectJsBuffer );

		} catch (Exception e) {
		
		}

		return architectJsString;

	}

	public static InputStream openArchitectJs(final Context context) {

		// Returns null when the resource is missing; the caller owns the returned stream.
		return context.getClass().getResourceAsStream("/"+ARCHITECT_JS_NAME);

	}
	
	private static String readLines(BufferedReader reader) throws IOException {
		StringBuilder content = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Same line-ending handling as readAssetText; the reader is closed when the read
			// succeeds.
			content.append(line).append("\n");
		}
		reader.close();
		return content.toString();
	}

	public static boolean injectArchitectScript(final Document injectInto, final Context context) {

		Elements scriptTags = injectInto.getElementsByTag("script");
		for (Element scriptTag : scriptTags) {
			String srcAttr = scriptTag.attributes().get("src");
			// The match must be exact; only the first matching tag is replaced, and the method
			// then returns true.
			if (srcAttr != null && srcAttr.equals("architect://architect.js")) {

				final String architectInjectionScript = readArchitectJs(context);
				// The external reference is replaced by an inline script tag holding the script
				// text as raw data.
				scriptTag.replaceWith((new Element(Tag.valueOf("script"), "")).attr("type", "text/javascript").appendChild(new DataNode(architectInjectionScript, "")));

				return true;
			}
		}

		// no architect script tag found
		return false;
	}

	public static int renderText(final String text, final StyleOptionsFont font, ByteBuffer buffer) {
		if ( font == null )
			return 0;
		
		// Paint used to render the label text to a canvas
		final Paint textPaint = new Paint();
		textPaint.setColor(font.getFontColor());
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Size 100 is only a reference for measuring. The next size is scaled so the text is about
		// 256 pixels wide: text measuring 512 pixels at size 100 gives 25600/512 = 50, and the
		// result is capped at 60. Empty text measures 0, so the float division gives Infinity, the
		// cast gives Integer.MAX_VALUE, and the size becomes 60.
		textPaint.setTextSize(100.0f);

		// Style 1 selects bold and style 2 selects italic with a skew; any other value keeps the
		// default typeface.
		switch ( font.getFontStyle() ) {
			case 1:
				textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				break;
			case 2:
				textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
				textPaint.setTextSkewX(-0.25f);
				break;
		}
		int textSize = Math.min(60,(int)(25600/textPaint.measureText(text)));

		textPaint.setTextSize(textSize);
		int textWidth = (int) textPaint.measureText(text);
		
		// shrink the text until it fits into the 256 pixel wide bitmap
		while (textSize > 0 && textWidth > 256) {
			textPaint.setTextSize(--textSize);
			textWidth = (int) textPaint.measureText(text);
		}
		
		// baseline offset and total text height
		final int textHeightTop = (int)Math.ceil(-textPaint.ascent());
		int textHeight = textHeightTop + (int)Math.ceil(textPaint.descent());

		// paint for the background
		final Paint backgroundPaint = new Paint();
		backgroundPaint.setColor(font.getBackgroundColor());
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		
		// The lock guards the shared cached bitmap from being drawn by two callers at once; the
		// pixels are copied out before it is released.
		synchronized (SdkUtils.class) {
			Bitmap renderedTextBitmap = cachedBitmap.get();
			final android.graphics.Canvas canvas;
			if (renderedTextBitmap != null) {
				canvas = new android.graphics.Canvas(renderedTextBitmap);
				// Erases the previous text before drawing again.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			} else {
				renderedTextBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				canvas = new android.graphics.Canvas(renderedTextBitmap);
				cachedBitmap = new SoftReference<Bitmap>(renderedTextBitmap);
			}
			canvas.setDensity(Bitmap.DENSITY_NONE);
			// The background fills the whole 256x256 bitmap, not just the text area. The text is
			// drawn at baseline textHeightTop, so its ascent starts at y = 0.
			canvas.drawRect(canvas.getClipBounds(), backgroundPaint);
			canvas.drawText(text, 0, textHeightTop, textPaint);
			// The buffer needs room for 256*256*4 = 262144 bytes; a smaller buffer makes
			// copyPixelsToBuffer throw.
			renderedTextBitmap.copyPixelsToBuffer(buffer);
		}

		// height in the upper 16 bits, width in the lower ones
		return (textHeight << 16) + textWidth;
	}

	public static void playVideo(final Activity activity, final String videoUrl) {

		// MediaPlayerActivity reads the URI from the "mediaUri" extra and the kind from the
		// "mediatype" extra.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(activity, MediaPlayerActivity.class);

				intent.putExtra("mediaUri", videoUrl);
				intent.putExtra("mediatype", "video");
				activity.startActivity(intent);
			}
		});

	}

	
	
	public static File getSdkCacheDir(final Context context) {

		File cacheDir;
		try {
			
			final String state = Environment.getExternalStorageState(); 
			
			// With mounted external storage, the base is a folder named after the package on that
			// storage; otherwise it is the app's internal cache.
			if ( state != null && state.equals(Environment.MEDIA_MOUNTED)  ) { 
				File sdCard = Environment.getExternalStorageDirectory(); 
				cacheDir = new File( sdCard, context.getPackageName()); 
			} else {
				// use application context cache
				cacheDir = context.getCacheDir();
			}
			
			cacheDir = new File(cacheDir, SDK_DIR_NAME ); 
			// The result of mkdirs is not checked, so the returned folder may not exist.
			if ( !cacheDir.exists() ) cacheDir.mkdirs();
			return cacheDir;
			
		} catch (final Exception e) {
			// Any exception returns the plain app cache, without the subfolder.
			return context.getCacheDir();
		} 
	}
	
	public static String unzip(String zipUri, Context context) {
		
		File sdkCacheDir = SdkUtils.getSdkCacheDir(context);
		
		try {
			// The name comes from the zip path plus the current time, so each call extracts into
			// its own folder.
			File unzipTargetDir = new File(sdkCacheDir, FileUtils.md5Hash(zipUri+"_"+System.currentTimeMillis()));		
			
			if (!unzipTargetDir.exists()) {
				unzipTargetDir.mkdir();
			}
			final String unzipTargetPath = unzipTargetDir.getAbsolutePath();
			// The trailing separator stops a sibling folder from passing the prefix test. Example:
			// for target /cache/x, the entry "../x2/f" resolves to /cache/x2/f; this passes
			// startsWith("/cache/x") but fails startsWith("/cache/x/").
			final String unzipTargetCanonicalPath = unzipTargetDir.getCanonicalPath() + File.separator;
			ZipFile zipFile = new ZipFile(zipUri);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			
			String targetPath = null;
			
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				InputStream entryInputStream = zipFile.getInputStream(entry);
				String entryName = entry.getName();
				File targetFile = new File(unzipTargetDir, entryName);
				
				// Entries that would land outside the target folder are skipped.
				if (!targetFile.getCanonicalPath().startsWith(unzipTargetCanonicalPath)) {
					entryInputStream.close();
					continue;
				}
				
				// Folder entries are skipped; the folders of each file are made before it is written.
				if(targetFile.isHidden() || entry.isDirectory()) {
					continue;
				}
				File targetFileDir = targetFile.getParentFile();
				if(!targetFileDir.exists()){
					targetFileDir.mkdirs();
				}
				
				// Each .xml entry overwrites the remembered path, so the last .xml in entry order
				// is returned; the result is null if there is none.
				if(targetFile.getAbsolutePath().endsWith(".xml")){
					targetPath = targetFile.getAbsolutePath();
				}
				
				// The same location as targetFile, because unzipTargetPath is the target folder's
				// absolute path.
				File uncompressedFile = new File(unzipTargetPath,entryName);
				FileOutputStream fileOutputStream = new FileOutputStream(uncompressedFile);	
				
				byte[] byteBuffer = new byte[1024];
				int count;
				while ((count = entryInputStream.read(byteBuffer)) != -1)  {
					fileOutputStream.write(byteBuffer,0,count);
				}
				
				entryInputStream.close();
				fileOutputStream.close();
			}
			
			zipFile.close();
			// The source zip is deleted only after every entry has been written; an IOException
			// skips this and returns null.
			new File(zipUri).delete();
			
			return targetPath;
		} catch(IOException e) {
			Log.e("EvvivoSDK", "Error while unzipping, "+e.getMessage());
		}
		
		return null;
	}
	
	public static String download(long id, String trackerUri, ArchitectWebView.AsyncFileLoaderListener listener, Activity activity) {
		URL url = null;
		File downloadFile = null;
		URLConnection conn = null;
		try {
			url = new URL(trackerUri);
			InputStream inputStream = null;
			
			// Asset URLs are read from the APK's assets; anything else goes through a
			// URLConnection with a 10-second connect timeout and no caching.
			if (url.toString().contains("/android_asset/") && ImageUtil.isLocalFile(url)) {
				String assetPath = url.toString();
				if (assetPath.contains("/android_asset/")) {
					assetPath = assetPath.substring(assetPath.indexOf("/android_asset/") + "/android_asset/".length());
				}
				inputStream = activity.getAssets().open(assetPath);				
			} else {
			conn = url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setUseCaches(false);
			
				inputStream = conn.getInputStream();
			}
			// The name uses the URL's file part plus the current time, so repeated downloads of
			// one URL never overwrite each other.
			downloadFile = new File(SdkUtils.getSdkCacheDir(activity), FileUtils.md5Hash(url.getFile()+"_"+System.currentTimeMillis()));
			FileOutputStream out = new FileOutputStream(downloadFile);
			byte[] byteBuffer = new byte[1024];
			int count;
			while ((count = inputStream.read(byteBuffer)) != -1) {
				out.write(byteBuffer, 0, count);
			}
			out.close();
			inputStream.close();
		} catch (MalformedURLException mue) {
			return null;
		} catch (IOException ioe) {
			Log.e("EvvivoSDK", "Error while trying to load tracker file, "+ioe.getMessage());
			return null;
		} finally {
			// Runs on success and on failure, so HTTP connections are always disconnected.
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
		
		return downloadFile.getPath();
	}

	public static boolean isDisplayRotated(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		final int displayOrientation = display.getRotation();
		display.getMetrics(metrics);

		// True when the display's natural (ROTATION_0) orientation is landscape. Example: a phone
		// at ROTATION_90 is wide and rotated, so both sides are true and the result is false. A
		// landscape tablet at ROTATION_0 is wide but not rotated, so the result is true.
		return (displayOrientation == Surface.ROTATION_90 || displayOrientation == Surface.ROTATION_270) != metrics.widthPixels > metrics.heightPixels;
	}
}
