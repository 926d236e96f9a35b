package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.evvivo.tools.HashCodeUtil;
import com.evvivo.tools.image.ImageUtil;

import java.io.InputStream;

/**
 * This class is responsible for the splash animation and the logo
 */
class SplashAnimationHandler
{
	/**
	 * Both fades wait this long (ms) before they start. The fade-out only starts once the fade-in
	 * has ended, so the splash lasts about 1000+1000+1000+1000 = 4000 ms.
	 */
	private final static int	animationStartOffset	= 1000;
	private final static int	animationDuration		= 1000;

	/**
	 * The leading slash makes Class.getResourceAsStream look from the classpath root, not relative
	 * to the class's package.
	 */
	private final static String	iconPath				= "/icon.png";
	private final static String	splashPath				= "/sdk_logo-1.png";

	/*
	 * DON'T MAKE ANY CHANGES !!!
	 * If there is a hash mismatch, Function prevents the correct execution of Architect
	 */
	private final static String logoVal					= "78240b83324530d0da6b0db42e8bd535";
	/**
	 * Each expected MD5 is bound to its path in getBitmapFromResource. Any other path can never
	 * pass the check.
	 */
	private final static String iconVal					= "425bca2d3adf11226d5855cc3c32dc75";

	private static final String	TAG						= SplashAnimationHandler.class.getSimpleName();

	/**
	 * Starts the splash animation
	 * @param context - the context
	 * @param layout - the architect layout
	 * @param showIcon - a boolean if the icon should be displayed
	 * @param showSplash - a boolean if the splash animation should be displayed
	 */
	public static void startLayoutAnimation(final Context context, final FrameLayout layout, boolean showIcon, final boolean showSplash)
	{
		// If any resource fails, every view in the layout is removed, including the splash if only
		// the icon failed. The result is that either all of it shows or none of it does.
		try
		{
			if (showSplash)
			{
				createSplashAnimation(context, layout);
			}
			if (showIcon)
			{
				addIconToView(context, layout);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Problem loading resources. Switch to failsave state");
			layout.removeAllViews();
		}

		// This runs on the failure path too, so the layout becomes visible even when it is empty.
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Creates an ImageView with the Architect icon and adds it to the LayoutView
	 * @param context - the context
	 * @param layout - the architect layout
	 * @throws Exception - Exception thrown if there was a problem while loading resources
	 */
	private static void addIconToView(final Context context, final FrameLayout layout) throws Exception
	{
		final ImageView icon = new ImageView(context);
		icon.setImageBitmap(getBitmapFromResource(context, iconPath));
		// The icon is a 40 dp square in the bottom-left corner, inset 10 dp from the left edge and
		// 5 dp from the bottom edge.
		final LayoutParams params = new LayoutParams(ImageUtil.dpToPixel(context, 40), ImageUtil.dpToPixel(context, 40));
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		params.bottomMargin = ImageUtil.dpToPixel(context, 5);
		params.leftMargin = ImageUtil.dpToPixel(context, 10);
		icon.setLayoutParams(params);

		layout.addView(icon);
	}

	/**
	 * Creates the splash animation
	 * @param context - the context
	 * @param layout - the architect layout
	 * @throws Exception - Exception thrown if there was a problem while loading resources
	 */
	private static void createSplashAnimation(final Context context, final FrameLayout layout) throws Exception
	{

		// ---------------Create Splash Layout---------------//
		final FrameLayout splashLayout = new FrameLayout(context);
		LayoutParams lParamsSplashLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		splashLayout.setLayoutParams(lParamsSplashLayout);
		splashLayout.setBackgroundColor(Color.BLACK);

		// ---------------Create fade out animation---------------//
		final Animation animationFadeout = new AlphaAnimation(1.0f, 0.0f);
		animationFadeout.setStartOffset(animationStartOffset);
		animationFadeout.setDuration(animationDuration);
		// Hiding the black layout at the end stops it from covering the views underneath once the
		// fade-out has finished.
		animationFadeout.setAnimationListener(new AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{}

			public void onAnimationRepeat(Animation animation)
			{}

			public void onAnimationEnd(Animation animation)
			{
				splashLayout.setVisibility(View.GONE);
			}
		});

		// ---------------Create splash image ---------------//
		final ImageView splashImage = createSplashImage(context);

		// ---------------Create fade in animation ---------------//
		final Animation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
		animationFadeIn.setDuration(animationDuration);
		animationFadeIn.setStartOffset(animationStartOffset);
		// The fade-in is applied to the image only. Its end triggers the fade-out of the whole
		// black layout, so the two always run in sequence.
		animationFadeIn.setAnimationListener(new AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{}

			public void onAnimationRepeat(Animation animation)
			{}

			public void onAnimationEnd(Animation animation)
			{
				splashLayout.startAnimation(animationFadeout);
			}
		});

		// ---------- Add everything together ------------//
		splashLayout.addView(splashImage);
		// The splash is added on top of the views already in the layout. The icon is added after
		// it, so the icon draws above the splash.
		layout.addView(splashLayout);
		splashImage.startAnimation(animationFadeIn);
	}

	/**
	 * Creates the splash image
	 * @param context - the context
	 * @return the ImageView showing the splash image
	 * @throws Exception - Exception thrown if there was a problem while loading resources
	 */
	private static ImageView createSplashImage(final Context context) throws Exception
	{
		final ImageView splash = new ImageView(context);
		final Bitmap bm = getBitmapFromResource(context, splashPath);
		splash.setImageBitmap(bm);
		LayoutParams bmParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		splash.setLayoutParams(bmParams);

		return splash;
	}

	/**
	 * Reads the requested file from the application resources and constructs a bitmap
	 * @param context - the context
	 * @param path - the expected path to the resource
	 * @return the Bitmap that has been constructed
	 * @throws Exception - if there was a problem while loading the resources
	 */
	private static Bitmap getBitmapFromResource(final Context context, final String path) throws Exception
	{
		// Create md5Hash for the requested file
		final InputStream inputStreamHash = context.getClass().getResourceAsStream(path);
		// This is null when the path is not on the classpath. That is treated like any other load
		// failure.
		if (inputStreamHash == null)
		{
			throw new IllegalStateException("No resources found. Go to failsafe state");
		}
		final String hash = HashCodeUtil.getMD5Checksum(inputStreamHash);
		// This stays false for any path other than the two known ones, so only those two can be
		// loaded.
		boolean valid = false;

		// Compare generated md5 hash to hardcoded hash
		if (path.equals(iconPath))
		{
			valid = hash.equals(iconVal);
		}
		else if (path.equals(splashPath))
		{
			valid = hash.equals(logoVal);
		}

		if (!valid)
		{
			throw new IllegalStateException("Tampered resources found. Go to failsafe state");
		}

		// look up resource in package and create Bitmap
		final InputStream inputStreamMap = context.getClass().getResourceAsStream(path);
		final Bitmap bm = BitmapFactory.decodeStream(inputStreamMap);
		// decodeStream returns null for data it cannot decode.
		if (bm == null)
		{
			throw new IllegalStateException("Resources could not be loaded. Go to failsafe state");
		}
		inputStreamMap.close();

		return bm;
	}
}
