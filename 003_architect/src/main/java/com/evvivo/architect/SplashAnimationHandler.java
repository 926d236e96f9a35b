/*
 * Adds a branding overlay to a given FrameLayout: a black full-screen layer whose logo fades in
 * before the whole layer fades out, and a small icon in the bottom-left corner. Both images are
 * read as class resources and accepted only when their MD5 checksum matches a stored value. Any
 * failure removes all views from the root so that nothing partial is shown, and the root is made
 * visible in either case.
 */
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
import com.evvivo.tools.ImageUtil;

import java.io.InputStream;

class SplashAnimationHandler {

    /**
     * Expected MD5 checksums of the icon and logo resources, compared as strings with the result
     * from HashCodeUtil.
     */
    private static final String iconVal = "9efb70bdd35f333c813304c842825efe";
    private static final String logoVal = "65805762055699d55243ff6d938e88d8";

    private static final String iconPath= "/icon.png";
    private static final String splashPath= "/sdk_logo-1.png";
    /**
     * Each fade lasts this many milliseconds and begins after a start delay of the same length.
     */
    private static final int animationDuration= 1000;
    private static final int animationStartOffset= 1000;
    
    private static final String TAG = SplashAnimationHandler.class.getSimpleName();

    
    /**
     * The logo layer is added before the icon, so the icon is drawn above it; an exception from
     * either step clears every child of rootView, including views added before this call.
     */
    public static void startLayoutAnimation(Context context, FrameLayout rootView, boolean showIcon, boolean showLogo){

        try {
            if (showLogo) {
                createSplashAnimation(context, rootView);
            }

            if (showIcon) {
                addIconToView(context, rootView);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Problem loading resources. Switch to failsave state");
            rootView.removeAllViews();
        }

        rootView.setVisibility(View.VISIBLE);

    }

    private static void addIconToView(Context context, FrameLayout rootView) throws Exception{
        ImageView icon = new ImageView(context);
        icon.setImageBitmap(getBitmapFromResource(context, iconPath));

        // The icon is 40 by 40 dp, inset 10 dp from the left and 5 dp from the bottom.
        LayoutParams lp = new LayoutParams(ImageUtil.dpToPixel(context, 40), ImageUtil.dpToPixel(context, 40));
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.bottomMargin = ImageUtil.dpToPixel(context, 5);
        lp.leftMargin = ImageUtil.dpToPixel(context, 10);

        icon.setLayoutParams(lp);
        
        rootView.addView(icon);
	}

    private static void createSplashAnimation(Context context, FrameLayout rootView) throws Exception{
        final FrameLayout splashLayout= new FrameLayout(context);
        LayoutParams splashLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        splashLayout.setLayoutParams(splashLp);
        splashLayout.setBackgroundColor(Color.BLACK);

        // Second stage: after a 1000 ms delay the whole black layer fades out over 1000 ms and is
        // then set GONE, so it no longer covers the root.
        final Animation animationFadeout = new AlphaAnimation(1f, 0f);
        animationFadeout.setStartOffset(animationStartOffset);
        animationFadeout.setDuration(animationDuration);
        animationFadeout.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                splashLayout.setVisibility(View.GONE);
            }
        });

        ImageView splashImage= createSplashImage(context);

        // First stage: the logo fades in over 1000 ms after a 1000 ms delay, and its end starts
        // the layer's fade-out, so the splash lasts about 4000 ms in all.
        Animation splashFadeAnimation= new AlphaAnimation(0f, 1f);
        splashFadeAnimation.setDuration(animationDuration);
        splashFadeAnimation.setStartOffset(animationStartOffset);
        splashFadeAnimation.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                splashLayout.startAnimation(animationFadeout);
            }
        });

        splashLayout.addView(splashImage);
        rootView.addView(splashLayout);
        splashImage.startAnimation(splashFadeAnimation);
    }

    private static ImageView createSplashImage(Context context) throws Exception{
        ImageView splashImage = new ImageView(context);

        splashImage.setImageBitmap(getBitmapFromResource(context, splashPath));
        FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        splashImage.setLayoutParams(imgLp);

        return splashImage;
    }
    
    /**
     * Reads the resource twice: once to compute its checksum and again to decode it, because
     * hashing consumes the stream.
     */
    private static Bitmap getBitmapFromResource(Context co, String fileName) throws Exception{
        
    	InputStream is = co.getClass().getResourceAsStream(fileName);
        
        if(is == null){
            throw new IllegalStateException("No resources found. Go to failsafe state");
        }
        
        String checkSum = HashCodeUtil.getMD5Checksum(is); 
        // Starts out invalid, so any file name other than the two known paths is rejected.
        boolean hashIsInvalid = true;

        if(fileName.equals(iconPath)){
        	hashIsInvalid = !checkSum .equals(iconVal);
        }
        else if(fileName.equals(splashPath)){
            hashIsInvalid = !checkSum.equals(logoVal);
        }
        
        if(hashIsInvalid){
            throw new IllegalStateException("Tampered resources found. Go to failsafe state");
        }
        
        is = co.getClass().getResourceAsStream(fileName);
        Bitmap b = BitmapFactory.decodeStream(is);
        
        // decodeStream returns null for data it cannot decode; that case becomes the same kind of
        // exception as the other failures.
        if(b == null){
            throw new IllegalStateException("Resources could not be loaded. Go to failsafe state");
        }
        
        is.close();
        return b;
    }

}
