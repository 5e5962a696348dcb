package com.bririzo.core.annotation;

import android.graphics.Bitmap;

public class CPDFStampAnnotation extends CPDFAnnotation {

    public CPDFStampAnnotation(long pagePtr, long annotPtr) {
        super(Type.STAMP, pagePtr, annotPtr);
    }

    /**
     * Whether the engine turns the appearance to match the page rotation.
     */
    public boolean isAllowCorrectAnnotationAp() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsAllowCorrectAnnotationAp(annotPtr);
    }

    /**
     * Also gives the annotation the natural rect of the stamp.
     */
    public boolean setStandardStamp(StandardStamp standardStamp) {
        if (annotPtr == 0L || standardStamp == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetStandardStamp(annotPtr, standardStamp.id);
    }

    /**
     * Also gives the annotation the natural rect of the text.
     */
    public boolean setTextStamp(TextStamp textStamp) {
        if (annotPtr == 0L || textStamp == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetTextStamp(annotPtr, textStamp.content, textStamp.date);
    }

    public boolean setImageStamp(String imagePath) {
        if (annotPtr == 0L || imagePath == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetImageStamp(annotPtr, imagePath);
    }

    public boolean setDigitalStamp(DigitalStamp digitalStamp) {
        if (annotPtr == 0L || digitalStamp == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetDigitalStamp(annotPtr, digitalStamp.name, digitalStamp.date);
    }

    public boolean setStampSignature(boolean isSignature) {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeSetStampSignature(annotPtr, isSignature);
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
        onAttrWillChange();
        return nativeUpdateApWithBitmap(annotPtr, pixels, width, height);
    }

    private native boolean nativeIsAllowCorrectAnnotationAp(long annotPtr);

    private native boolean nativeSetStandardStamp(long annotPtr, int standardStamp);

    private native boolean nativeSetTextStamp(long annotPtr, String content, String date);

    private native boolean nativeSetImageStamp(long annotPtr, String imagePath);

    private native boolean nativeSetDigitalStamp(long annotPtr, String name, String date);

    private native boolean nativeSetStampSignature(long annotPtr, boolean isSignature);

    private native boolean nativeUpdateApWithBitmap(long annotPtr, int[] pixels, int width, int height);

    /**
     * Predefined stamps: the standard PDF stamp names, then the small mark stamps.
     */
    public enum StandardStamp {
        APPROVED(0),
        EXPERIMENTAL(1),
        NOTAPPROVED(2),
        ASIS(3),
        EXPIRED(4),
        NOTFORPUBLICRELEASE(5),
        CONFIDENTIAL(6),
        FINAL(7),
        SOLD(8),
        DEPARTMENTAL(9),
        FORCOMMENT(10),
        TOPSECRET(11),
        DRAFT(12),
        FORPUBLICRELEASE(13),
        ACCEPTED(14),
        REJECTED(15),
        PRIVATEACCEPTED(16),
        PRIVATEREJECTED(17),
        PRIVATERADIOMARK(18);

        public final int id;

        StandardStamp(int id) {
            this.id = id;
        }
    }

    /**
     * A stamp drawn from a line of text and an optional date line.
     */
    public static class TextStamp {
        public final String content;
        public final String date;

        public TextStamp(String content, String date) {
            this.content = content;
            this.date = date;
        }
    }

    /**
     * A stamp showing a signer's name and the signing date.
     */
    public static class DigitalStamp {
        public final String name;
        public final String date;

        public DigitalStamp(String name, String date) {
            this.name = name;
            this.date = date;
        }
    }
}
