package com.bririzo.core.annotation;

import android.graphics.Bitmap;

public class CPDFSoundAnnotation extends CPDFAnnotation {

    public CPDFSoundAnnotation(long pagePtr, long annotPtr) {
        super(Type.SOUND, pagePtr, annotPtr);
    }

    /**
     * Whether the annotation holds recorded sound data.
     */
    public boolean isRecorded() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsRecorded(annotPtr);
    }

    /**
     * A null or recycled bitmap is rejected. The pixels are passed row by row, stride = width.
     */
    public boolean updateApWithBitmap(Bitmap bitmap) {
        if (annotPtr == 0L || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return nativeUpdateApWithBitmap(annotPtr, pixels, width, height);
    }

    private native boolean nativeIsRecorded(long annotPtr);

    private native boolean nativeUpdateApWithBitmap(long annotPtr, int[] pixels, int width, int height);
}
