/*
 * Turns downloaded image bytes into a map marker: the image is decoded to fit within 32 by 32
 * pixels with its aspect ratio kept, then drawn onto a mutable copy of the marker resource bitmap.
 * Equality and the hash depend only on the selected flag and the marker resource id, so two
 * strategies with the same pair are interchangeable.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import unnamed.HashUtil;

public class MarkerLoadingStrategy extends ImageLoadingStrategy {
    private final boolean selected;
    private final int hash;
    private final int markerResourceId;

    public MarkerLoadingStrategy(boolean selected, int markerResourceId) {
        this.selected = selected;
        // The selected flag and the marker resource feed the hash, and equals compares both.
        this.hash = HashUtil.hash(HashUtil.hash(23, this.selected), markerResourceId);
        this.markerResourceId = markerResourceId;
    }

    @Override
    public Bitmap modifyBitmapAfterLoading(Context context, byte[] imageBytes) {
        Bitmap poiImage = null;
        if (imageBytes == null) {
            return null;
        }
        int NEW_POI_X = 32;
        int NEW_POI_Y = 32;
        // Maximum-size mode with zero minimums scales by the smaller of 32/width and 32/height, so
        // a 64 by 128 image becomes 16 by 32 and a 16 by 16 image grows to 32 by 32.
        poiImage = ImageUtil.resize(imageBytes, Bitmap.Config.ARGB_8888, 0, 0, NEW_POI_X, NEW_POI_Y, true, ImageUtil.RESIZE_MODE_MAX_SIZE, context.getResources().getDisplayMetrics().densityDpi);


        if (poiImage == null || poiImage.getWidth() <= 0 || poiImage.getHeight() <= 0) {
            return null;
        } else {
            // The copy is mutable, which the Canvas below requires.
            Bitmap finalPoi = ImageUtil.getBitmapById(context.getResources(), markerResourceId, false).copy(Bitmap.Config.ARGB_8888, true);
            if (finalPoi == null || finalPoi.getWidth() <= 0 || finalPoi.getHeight() <= 0) {
                return null;
            }
            int poiPosX;
            int poiPosY;

            //center it on xAchse
            poiPosX = (finalPoi.getWidth() - poiImage.getWidth()) / 2;
            //85% of the centered offset on the y axis
            poiPosY = (int) ((finalPoi.getHeight() - poiImage.getHeight()) / 2 * 0.85);
            // With a 48 by 64 marker and a 32 by 32 image, the image lands at x 8 and y 13, since
            // 16 times 0.85 truncates to 13.
            Canvas canvas = new Canvas(finalPoi);
            canvas.setDensity(Bitmap.DENSITY_NONE);
            canvas.drawBitmap(poiImage, poiPosX, poiPosY, new Paint());
            finalPoi.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            return finalPoi;
        }

    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MarkerLoadingStrategy))
            return false;
        MarkerLoadingStrategy other = (MarkerLoadingStrategy) obj;

        return selected == other.selected && markerResourceId == other.markerResourceId;
    }


}
