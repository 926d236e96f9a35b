package com.evvivo.tools.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stellt Funktionen zum laden von Images zum gr√∂ssenskallieren von Bilden. Es stellte auch eine Cach zum identifizieren von unbenuzbaren Urls zur Verfuegung
 */
public class ImageUtil {

    /**
     * Downloads that declare more than 2,000,000 bytes are refused before any body is read. An
     * unknown length (-1) passes this check.
     */
    final static private int MAX_FILE_SIZE = 2000000;
    private final static int CONNECT_TIMEOUT_MS = 6000;
    private static long retryNotAvailableMillis = 1000 * 20; // 20 second
    public static final int RESIZE_MODE_NONE = -1;
    public static final int RESIZE_MODE_MAX_SIZE = 1;
    public static final int RESIZE_MODE_MIN_SIZE = 2;
    public static final int RESIZE_MODE_MIN_CHANGE = 3;
    public static final String ASSETS_BASE = "/android_asset/";

    /**
     * the logtag
     */
    private static final String LOG_TAG = "ImageUtil";

    /**
     * der ImageCacher wird hier statisch verwendet
     */
    public static ImageCacher imageCacher = new ImageCacher();

    public static void clearImageCache() {
        synchronized (urlsNotLoadable) {
            urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());

            if (imageCacher != null) {
                imageCacher.clearCache();
            }
            imageCacher = new ImageCacher();
        }
    }

    /**
     * Link auf alle nicht erreichbaren Uls mit einem TimeStamp wann die Url zuletzt benutzt wurde
     */
    public static Map<URL, Long> urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());

    /**
     * This 16 KiB buffer is shared by all threads. Every user holds its monitor, so downloads,
     * asset reads and byte decodes run one at a time.
     */
    private static byte[] ioBuffer = new byte[16384];

    /**
     * Wenn eine Url nicht erreichbar war wird diese f√ºr einen bestimmte Dauer nicht mehr gecachet
     *
     * @param millis
     */
    public static void setRetryNotAvailablePic(long millis) {
        retryNotAvailableMillis = millis;
    }

    /**
     * laedt mit dieser Methode kann ein Bild aus einer Ressource Datei laden
     *
     * @param res    the Ressource der App
     * @param id     the id The id der Ressource
     * @param scaled ob das Bild auf DP gesacaled werden soll, oder auf px
     * @return das decodierte Bild
     */
    public static Bitmap getBitmapById(Resources res, int id, boolean scaled) {
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = scaled;
        return BitmapFactory.decodeResource(res, id, decodeOptions);

    }

    /**
     * Diese Methode laedt ein Byte Array von einem URL Objekt
     *
     * @param context the context
     * @param url     Uebergebene URL Objekt fuer Connection
     * @return Byte Array mit Bild oder null wenn das Bild nicht geladen werden konnte
     */
    public static byte[] loadBitmapFromURL(Context context, URL url) {

        URLConnection connection = null;

        try {

            if (url.toString().contains(ASSETS_BASE) && isLocalFile(url)) {
                return readAssetBytes(context, url.toString());
            }

            connection = url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            connection.setUseCaches(false);

            // test if pic is really accessible
            int contentLength = connection.getContentLength();

            if (contentLength > MAX_FILE_SIZE) {
                throw new IOException("File exceeded max filesize");
            }

            // content length is -1 when the server does not send it
            ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 8 * 1024);
            InputStream is = connection.getInputStream();

            // get picture bytes
            synchronized (ioBuffer) {
                int n = 0;
                // Copies until end of stream while holding the shared buffer's lock; a server that
                // stalls fails the read after the timeout. No size cap applies here when the length
                // was not declared.
                while ((n = is.read(ioBuffer)) != -1) {
                    out.write(ioBuffer, 0, n);
                }
            }
            is.close();


            return out.toByteArray();
        } catch (OutOfMemoryError e) {

        } catch (Exception e) {

        } finally {
            // Only HTTP connections are disconnected; other connection types are left as they are.
            if (connection != null && connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        // Reached after any exception or OutOfMemoryError, so callers only ever see null on
        // failure.
        return null;

    }

    private static byte[] readAssetBytes(Context context, String url) throws IOException {
        if (url.contains(ASSETS_BASE)) {
            url = url.substring(url.indexOf(ASSETS_BASE) + ASSETS_BASE.length());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
        InputStream is = context.getAssets().open(url);
        synchronized (ioBuffer) {
            int n;
            while ((n = is.read(ioBuffer)) != -1) {
                out.write(ioBuffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Diese Methode prueft ob die URL auf eine lokale Datei ohne Host zeigt
     *
     * @param fileUrl the fileUrl
     * @return true wenn es eine lokale Datei ist
     */
    public static boolean isLocalFile(URL fileUrl) {
        return "file".equalsIgnoreCase(fileUrl.getProtocol()) && !hasHost(fileUrl);
    }

    /**
     * Diese Methode prueft ob die URL einen Host hat
     *
     * @param fileUrl the fileUrl
     * @return true wenn die URL einen nicht leeren Host hat
     */
    public static boolean hasHost(URL fileUrl) {
        String host = fileUrl.getHost();
        return !(host == null || "".equals(host));
    }

    /**
     * Diese Methode loaded ein Image von einer ContentProvider uri und decoded es nach Bitmap
     *
     * @param context    The context Cant be null
     * @param contentUri der Uri String zum laden
     * @return Das decodierte Bitmap oder null wenn das laden fehlgeschlagen ist
     */
    public static Bitmap getBitmapFromUri(Context context, String contentUri) {
        Bitmap result = null;
        Uri uri = Uri.parse(contentUri);
        try {
            // Only the exact scheme "http" is fetched directly. Every other scheme, https
            // included, goes to MediaStore.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("http")) {

                InputStream in = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) (new URL(contentUri)).openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    in = connection.getInputStream();
                    result = BitmapFactory.decodeStream(in);
                } finally {
                    // Close and disconnect are each guarded separately, so a failed close still
                    // lets the disconnect run.
                    try {
                        if (in != null) {
                            in.close();
                        }

                    } catch (Exception e) {

                    }

                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // A FileNotFoundException or IOException from here leaves result null.
                result = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Diese Methode zeichnet das Bild aus einem Ressourcen identifier zentriert auf das uebergebene Bitmap
     *
     * @param markerBitmap       das Bitmap auf das gezeichnet wird
     * @param resourceIdentifier der Ressourcen identifier
     * @param flag               wird nicht verwendet
     * @param context            der Context
     * @param tag                wird nicht verwendet
     * @return das uebergebene Bitmap
     */
    public static Bitmap getMarkerFromExternalResource(Bitmap markerBitmap, String resourceIdentifier, boolean flag, Context context, Object tag) {
        Bitmap resourceBitmap = getBitmapFromResource(context, resourceIdentifier);
        if (resourceBitmap == null) {
            return markerBitmap;
        }
        // Centres the resource on the marker. If the resource is larger the offsets go negative
        // and the canvas clips the overflow.
        int posX = (markerBitmap.getWidth() - resourceBitmap.getWidth()) / 2;
        int posY = (markerBitmap.getHeight() - resourceBitmap.getHeight()) / 2;
        Canvas canvas = new Canvas(markerBitmap);
        // With DENSITY_NONE the resource is drawn pixel for pixel, not rescaled for screen
        // density.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(resourceBitmap, posX, posY, new Paint());
        return markerBitmap;
    }

    /**
     * Diese Methode loaded ein Drawable von einem Ressourcen identifier z.b  "com.example.app:drawable/icon"
     *
     * @param myContext          der Context
     * @param resourceIdentifier darf nicht null sein
     * @return das Drwable Bitmap oder || null wennn das nicht gefunden wurde
     */
    public static Bitmap getBitmapFromResource(Context myContext, String resourceIdentifier) {
        Bitmap result = null;
        // The package is the text before the first colon, e.g. "com.example.app:drawable/icon"
        // gives "com.example.app".
        String packageName = resourceIdentifier.split(":")[0];
        try {
            Resources resources = myContext.getPackageManager().getResourcesForApplication(packageName);
            // The fully qualified name carries type and package, so both are passed as null.
            int resourceId = resources.getIdentifier(resourceIdentifier, null, null);
            Drawable image = myContext.getPackageManager().getDrawable(packageName, resourceId, null);
            if (image instanceof BitmapDrawable) {
                result = ((BitmapDrawable) image).getBitmap();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * Diese Methode kann ein Bitmap auf eine bestimmte Groesse skallieren
     *
     * @param sourceBitmap das BitMap was hs zu skallieren ist
     * @param targetConfig the bitmap config das Config Objekt nur der Bitmap. Wenn null wird das Config von der quel Ã¼bernommen
     * @param targetHeight die bestimmte Hoehe
     * @param targetWidth  die bestimmte Breite
     * @return Ein neu generiertes Bitmap
     */
    public static Bitmap resize(Bitmap sourceBitmap, Bitmap.Config targetConfig, int targetWidth, int targetHeight) {
        if (sourceBitmap == null || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }

        // If neither a target config nor a source config exists, the method returns null instead
        // of guessing one.
        final Bitmap.Config config = targetConfig != null ? targetConfig : sourceBitmap.getConfig();
        if (config == null) {
            return null;
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
        if (resizedBitmap != null) {
            // The copy yields a mutable bitmap in the chosen config. It is always a different
            // object from the source.
            resizedBitmap = resizedBitmap.copy(config, true);
        }

        return resizedBitmap;
    }

    public static Bitmap resize(Bitmap bitmap, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {

        if (bitmap == null) {
            return null;
        }
        int[] bounds = computeTargetSize(bitmap, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);

        // When the size is already right, the same instance is returned, not a copy.
        if (bounds[0] != bitmap.getWidth() || bounds[1] != bitmap.getHeight()) {
            return resize(bitmap, null, bounds[0], bounds[1]);
        } else {
            return bitmap;
        }
    }

    /**
     * Renders the drawable into a new bitmap at the computed size.
     */
    public static Bitmap resize(Drawable drawable, Bitmap.Config config, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {
        // compute the target size from the intrinsic size of the drawable
        int[] bounds = computeTargetSize(drawable, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
        int width = bounds[0];
        int height = bounds[1];

        // Its intrinsic size is set to the target so later size queries agree with the rendered
        // bitmap.
        if (drawable instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) drawable;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }
        if (config == null) {
            // Opaque drawables use RGB_565, which needs half the memory of ARGB_8888.
            config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        // Clears the dither flag on every paint used while drawing into this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        Rect rect = new Rect();
        // The original bounds are saved and restored, so the shared drawable keeps its layout
        // after rendering.
        rect.set(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(rect);

        return bitmap;
    }

    /**
     * Berechnet die Zielgroesse fuer ein Bitmap, Drawable oder kodiertes Bild (byte[])
     *
     * @return Breite und Hoehe als Array
     */
    private static int[] computeTargetSize(Object bitmapOrDrawable, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {
        int width = 0;
        int height = 0;
        if (bitmapOrDrawable instanceof Bitmap) {
            width = ((Bitmap) bitmapOrDrawable).getWidth();
            height = ((Bitmap) bitmapOrDrawable).getHeight();
        } else if (bitmapOrDrawable instanceof Drawable) {
            width = ((Drawable) bitmapOrDrawable).getIntrinsicWidth();
            height = ((Drawable) bitmapOrDrawable).getIntrinsicHeight();
        } else if (bitmapOrDrawable instanceof byte[]) {
            BitmapFactory.Options optns = new BitmapFactory.Options();
            optns.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray((byte[]) bitmapOrDrawable, 0, ((byte[]) bitmapOrDrawable).length, optns);
            width = optns.outWidth;
            height = optns.outHeight;

        } else {
            throw new IllegalArgumentException("The parameter 'bitmapOrDrawable' for the Funktion ImageUtil.resize has to be a Bitmap or a Drawable");
        }
        if (mode == RESIZE_MODE_NONE) {
            return new int[]{width, height};
        }

        int targetWidth;
        int targetHeight;
        // A negative minimum means no minimum. A maximum of zero or less means unbounded.
        minWidth = minWidth < 0 ? 0 : minWidth;
        minHeight = minHeight < 0 ? 0 : minHeight;
        maxWidth = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        maxHeight = maxHeight <= 0 ? Integer.MAX_VALUE : maxHeight;

        // Example: a 200x100 image with max 64x64 gives scaleWidthMax 0.32 and scaleHeightMax
        // 0.64. maxScaleFactor is then 0.32, so MAX_SIZE with aspect kept yields 64x32.
        float scaleWidthMin = (float) minWidth / (float) width;
        float scaleHeightMin = (float) minHeight / (float) height;
        float minScaleFactor = Math.max(scaleWidthMin, scaleHeightMin);
        float scaleWidthMax = (float) maxWidth / (float) width;
        float scaleHeightMax = (float) maxHeight / (float) height;
        float maxScaleFactor = Math.min(scaleWidthMax, scaleHeightMax);

        float newScaleW = 1f;
        float newScaleH = 1f;
        // test if bitmap is already not touched
        if (mode == RESIZE_MODE_MIN_CHANGE && (minScaleFactor <= 1 && maxScaleFactor >= 1)) {
            return new int[]{width, height};
        }
        // && binds tighter than ||. The combined factor check applies only when keeping the aspect
        // ratio, while the per-axis checks always apply.
        if (minScaleFactor > maxScaleFactor && keepAspectRatio || scaleWidthMin > scaleWidthMax || scaleHeightMin > scaleHeightMax) {
            throw new IllegalArgumentException("The Given Bitmap(" + width +
                    ", " + height + ") cant be resized to be conform with min(" + minWidth + ", " + minHeight +
                    ") and max(" + maxWidth + "," + maxHeight + ") and keepAspactRatio: " + keepAspectRatio);
        }
        switch (mode) {
            case RESIZE_MODE_MAX_SIZE:
                if (keepAspectRatio) {
                    newScaleW = maxScaleFactor;
                    newScaleH = maxScaleFactor;
                } else {
                    newScaleW = scaleWidthMax;
                    newScaleH = scaleHeightMax;
                }
                break;
            case RESIZE_MODE_MIN_SIZE:
                if (keepAspectRatio) {
                    newScaleW = minScaleFactor;
                    newScaleH = minScaleFactor;
                } else {
                    newScaleW = scaleWidthMin;
                    newScaleH = scaleHeightMin;
                }
                break;
            case RESIZE_MODE_MIN_CHANGE:
                if (keepAspectRatio) {
                    // Grows just enough to reach the minimum if too small, otherwise shrinks to
                    // the maximum.
                    float scaleFactor = minScaleFactor > 1 ? minScaleFactor : maxScaleFactor;
                    newScaleW = scaleFactor;
                    newScaleH = scaleFactor;
                } else {
                    // Each axis grows to its minimum, shrinks to its maximum, or stays as it is.
                    float scaleFactorW = scaleWidthMin > 1 ? scaleWidthMin : Math.min(1, scaleWidthMax);
                    float scaleFactorH = scaleHeightMin > 1 ? scaleHeightMin : Math.min(1, scaleHeightMax);
                    newScaleW = scaleFactorW;
                    newScaleH = scaleFactorH;
                }
                break;
            default:
                throw new IllegalArgumentException("The parameter 'mode' (" + mode +
                        ") for the Funktion ImageUtil.resize has to be one of the ImageUtil.RESIZE_MODE... statics");
        }
        // Truncates toward zero, so results can be one pixel under the exact product.
        targetWidth = (int) (width * newScaleW);
        targetHeight = (int) (height * newScaleH);

        return new int[]{targetWidth, targetHeight};
    }

    /**
     * Diese Methode konvertiert von dp in pixel
     *
     * @param context der context
     * @param dp      the dp
     * @return dp zu pixel konveriert
     */
    public static int dpToPixel(Context context, int dp) {
        // Truncates, e.g. 10 dp at density 1.5 gives 15 px and 3 dp at 1.5 gives 4 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Diese Methode leitet an den Bildcacher weiter
     */
    public static void logCacheStatus() {
        imageCacher.logCacheStatus();
    }

    /**
     * Diese methode prueft ob eine angeblich nicht ladbare Url wieder versucht werden darf
     *
     * @param url the Url
     * @return true, wenn die Wartezeit abgelaufen ist; die Url wird dann aus der Liste entfernt
     */
    static boolean canRetryUrl(URL url) {
        Long lastTry = urlsNotLoadable.get(url);
        long now = System.currentTimeMillis();

        // A URL becomes retryable only after the wait window has fully passed. It is then removed
        // from the map.
        if (now > (lastTry + retryNotAvailableMillis)) {
            urlsNotLoadable.remove(url);
            return true;
        } else {
            return false;
        }
    }

    public static Bitmap resize(byte[] imageData, Bitmap.Config config, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int resizeMode, int targetDensity) {
        if (imageData == null || imageData.length == 0) {
            return null;
        }
        int[] bounds = computeTargetSize(imageData, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, resizeMode);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        int targetWidth = bounds[0];
        int targetHeight = bounds[1];
        int width = options.outWidth;
        int height = options.outHeight;
        // Compares aspect ratios by cross-multiplying instead of dividing. The decoder then scales
        // by inTargetDensity / inDensity along the chosen axis.
        if (targetHeight * width > height * targetWidth) {
            // Example: a 200x100 image targeted at 64x32 with 320 dpi. The products are equal
            // (6400), so the else branch gives inDensity 320*200/64 = 1000, a scale of 0.32.
            options.inDensity = targetDensity * height / targetHeight;
            options.inTargetDensity = targetDensity;
        } else {
            options.inDensity = targetDensity * width / targetWidth;
            options.inTargetDensity = targetDensity;
        }

        options.inScaled = true;
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        Bitmap bitmap = null;

        // The decoder uses the shared buffer as scratch space, so decoding must hold its lock.
        options.inTempStorage = ioBuffer; // reuse the shared IO-Buffer for decoding
        synchronized (ioBuffer) {
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData), null, options);
        }

        if (bitmap != null) {
            // The decoder may ignore the preferred config. A copy then enforces the requested one.
            if (config != null && bitmap.getConfig() != config) {
                return bitmap.copy(config, true);
            } else {
                return bitmap;
            }
        } else {
            return null;
        }

    }
}
