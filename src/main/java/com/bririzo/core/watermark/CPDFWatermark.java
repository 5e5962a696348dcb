/*
 * Wraps a watermark object that lives in native code and is reached through a long handle. Before
 * each call, every wrapper checks the handle; when it is 0 it returns a fallback (false, empty
 * string, null, 0, -1, 1 or an UNKOWN enum) instead of calling native code. Otherwise it passes
 * the handle and arguments to the matching native method and returns its result. Colors are
 * converted through ColorUtils. Alignment values cross the boundary as the int ids of the nested
 * enums. A successful release sets the handle to 0, and a successful clear also releases, so after
 * either one every wrapper returns its fallback.
 */
package com.bririzo.core.watermark;

import android.graphics.Bitmap;

import com.bririzo.core.utils.ColorUtils;

public abstract class CPDFWatermark {
    /**
     * Native handle; 0 means no object or an already released one, and isValid reports exactly
     * this.
     */
    private long watermarkPtr;
    /**
     * Fixed at construction and held on the Java side, so getType still answers after release.
     */
    private Type type;

    public CPDFWatermark(Type type, long ptr) {
        this.type = type;
        this.watermarkPtr = ptr;
    }

    public boolean isValid() {
        return watermarkPtr != 0L;
    }

    /**
     * After a successful native clear the handle is also released, so the object is invalid from
     * then on; a failed clear leaves the handle in place.
     */
    public boolean clear() {
        if (watermarkPtr == 0L) {
            return false;
        }
        boolean ret = nativeClear(watermarkPtr);
        if (ret) {
            release();
        }
        return ret;
    }

    public boolean create() {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeCreate(watermarkPtr);
    }

    /**
     * The handle is zeroed only when the native close succeeds, so a failed release can be
     * retried; a second call after success returns false.
     */
    public boolean release() {
        if (watermarkPtr == 0L) {
            return false;
        }
        boolean ret = nativeClose(watermarkPtr);
        if (ret) {
            watermarkPtr = 0L;
        }
        return ret;
    }

    public String getFontName() {
        if (watermarkPtr == 0L) {
            return "";
        }
        return nativeGetFontName(watermarkPtr);
    }

    public Bitmap getImage() {
        if (watermarkPtr == 0L) {
            return null;
        }
        return nativeGetImage(watermarkPtr);
    }

    public String getPages() {
        if (watermarkPtr == 0L) {
            return "";
        }
        return nativeGetPages(watermarkPtr);
    }

    public String getText() {
        if (watermarkPtr == 0L) {
            return "";
        }
        return nativeGetText(watermarkPtr);
    }

    /**
     * The native side returns the color as a float array, which ColorUtils.parseColor turns into
     * an int; 0 is returned both for an invalid handle and for whatever color parses to 0.
     */
    public int getTextRGBColor() {
        if (watermarkPtr == 0L) {
            return 0;
        }
        return ColorUtils.parseColor(nativeGetTextRGBColor(watermarkPtr));
    }

    public Type getType() {
        return type;
    }

    public boolean isFront() {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeIsFront(watermarkPtr);
    }

    public boolean isFullScreen() {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeIsFullScreen(watermarkPtr);
    }

    /**
     * Native ids not matching any constant become WATERMARK_HORIZALIGN_UNKOWN through
     * Horizalign.valueOf(int), so no exception is thrown.
     */
    public Horizalign getHorizalign() {
        if (watermarkPtr == 0L) {
            return Horizalign.WATERMARK_HORIZALIGN_UNKOWN;
        }
        return Horizalign.valueOf(nativeGetHorizalign(watermarkPtr));
    }

    public Vertalign getVertalign() {
        if (watermarkPtr == 0L) {
            return Vertalign.WATERMARK_VERTALIGN_UNKOWN;
        }
        return Vertalign.valueOf(nativeGetVertalign(watermarkPtr));
    }

    /**
     * Without a handle font size falls back to -1, unlike spacing, offsets and rotation, which
     * fall back to 0.
     */
    public float getFontSize() {
        if (watermarkPtr == 0L) {
            return -1f;
        }
        return nativeGetFontSize(watermarkPtr);
    }

    public float getHorizontalSpacing() {
        if (watermarkPtr == 0L) {
            return 0f;
        }
        return nativeGetHorizontalSpacing(watermarkPtr);
    }

    public float getVerticalSpacing() {
        if (watermarkPtr == 0L) {
            return 0f;
        }
        return nativeGetVerticalSpacing(watermarkPtr);
    }

    /**
     * Scale and opacity fall back to 1 rather than 0 without a handle.
     */
    public float getScale() {
        if (watermarkPtr == 0L) {
            return 1f;
        }
        return nativeGetScale(watermarkPtr);
    }

    public float getOpacity() {
        if (watermarkPtr == 0L) {
            return 1f;
        }
        return nativeGetOpacity(watermarkPtr);
    }

    public float getRotation() {
        if (watermarkPtr == 0L) {
            return 0f;
        }
        return nativeGetRotation(watermarkPtr);
    }

    public float getVertOffset() {
        if (watermarkPtr == 0L) {
            return 0f;
        }
        return nativeGetVertOffset(watermarkPtr);
    }

    public float getHorizOffset() {
        if (watermarkPtr == 0L) {
            return 0f;
        }
        return nativeGetHorizOffset(watermarkPtr);
    }


    /**
     * filePath and password are passed through to native code unchanged.
     */
    public boolean saveImage(String filePath, String password) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSaveImage(watermarkPtr, filePath, password);
    }

    public boolean setFontName(String fontName) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetFontName(watermarkPtr, fontName);
    }

    public boolean setFontSize(float fontSize) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetFontSize(watermarkPtr, fontSize);
    }

    public boolean setFront(boolean front) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetFront(watermarkPtr, front);
    }

    public boolean setFullScreen(boolean fullScreen) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetFullScreen(watermarkPtr, fullScreen);
    }

    public boolean setHorizOffset(float horizOffset) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetHorizOffset(watermarkPtr, horizOffset);
    }

    public boolean setHorizalign(Horizalign horizalign) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetHorizalign(watermarkPtr, horizalign.id);
    }

    public boolean setHorizontalSpacing(float horizontalSpacing) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetHorizontalSpacing(watermarkPtr, horizontalSpacing);
    }

    public boolean setVerticalSpacing(float verticalSpacing) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetVerticalSpacing(watermarkPtr, verticalSpacing);
    }

    public boolean setOpacity(float opacity) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetOpacity(watermarkPtr, opacity);
    }

    public boolean setPages(String pages) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetPages(watermarkPtr, pages);
    }

    public boolean setRotation(float rotation) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetRotation(watermarkPtr, rotation);
    }

    /**
     * Zero or negative scales are rejected on the Java side before reaching native code.
     */
    public boolean setScale(float scale) {
        if (watermarkPtr == 0L || scale <= 0) {
            return false;
        }
        return nativeSetScale(watermarkPtr, scale);
    }

    public boolean setText(String text) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetText(watermarkPtr, text);
    }

    /**
     * The int color is split by ColorUtils into a float array, and only its first three entries
     * are sent as r, g and b.
     */
    public boolean setTextRGBColor(int rgbColor) {
        if (watermarkPtr == 0L) {
            return false;
        }
        float[] floatArray = ColorUtils.toFloatArray(rgbColor);
        return nativeSetTextRGBColor(watermarkPtr, floatArray[0], floatArray[1], floatArray[2]);
    }

    public boolean setVertOffset(float vertOffset) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetVertOffset(watermarkPtr, vertOffset);
    }

    public boolean setVertalign(Vertalign vertalign) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetVertalign(watermarkPtr, vertalign.id);
    }

    /**
     * The width and height are passed to native code together with the file path and password.
     */
    public boolean setImage(String filePath, String password, int width,int height) {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeSetImage(watermarkPtr, filePath, password, width,height);
    }

    /**
     * Copies the bitmap's pixels into an int array and sends them with the bitmap's own size;
     * width and height are a separate size passed through unchanged. Null or recycled bitmaps
     * return false.
     */
    public boolean setImage(Bitmap bitmap, int width, int height) {
        if (watermarkPtr == 0L) {
            return false;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        int bwidth = bitmap.getWidth();
        int bheight = bitmap.getHeight();
        int[] pixelArray = new int[bwidth * bheight];
        // Offset 0 and stride bwidth pack the rows back to back: a 200 x 100 bitmap fills 20000
        // ints, row r starting at index r * 200.
        bitmap.getPixels(pixelArray, 0, bwidth, 0, 0, bwidth, bheight);
        return nativeSetImageByPixels(watermarkPtr,pixelArray, bwidth, bheight, width, height);
    }

    public boolean update() {
        if (watermarkPtr == 0L) {
            return false;
        }
        return nativeUpdate(watermarkPtr);
    }


    /**
     * The native methods take the raw handle and do none of the zero checks the wrappers above
     * perform.
     */
    public native boolean nativeClear(long pointer);

    public native boolean nativeCreate(long pointer);

    public native boolean nativeClose(long pointer);

    public native boolean nativeIsFront(long pointer);

    public native boolean nativeIsFullScreen(long pointer);

    public native int nativeGetHorizalign(long pointer);

    public native int nativeGetVertalign(long pointer);

    public native float nativeGetFontSize(long pointer);

    public native float nativeGetHorizontalSpacing(long watermarkPtr);

    public native float nativeGetVerticalSpacing(long watermarkPtr);

    public native float nativeGetScale(long pointer);

    public native float nativeGetOpacity(long pointer);

    public native float nativeGetRotation(long pointer);

    public native float nativeGetVertOffset(long pointer);

    public native float nativeGetHorizOffset(long pointer);

    public native float[] nativeGetTextRGBColor(long pointer);

    public native String nativeGetFontName(long pointer);

    public native Bitmap nativeGetImage(long pointer);

    public native String nativeGetPages(long pointer);

    public native String nativeGetText(long pointer);

    public native boolean nativeSaveImage(long pointer, String filePath, String password);

    public native boolean nativeSetFontName(long pointer, String fontName);

    public native boolean nativeSetFontSize(long pointer, float fontSize);

    public native boolean nativeSetFront(long pointer, boolean front);

    public native boolean nativeSetFullScreen(long pointer, boolean fullScreen);

    public native boolean nativeSetHorizalign(long pointer, int horizalign);

    public native boolean nativeSetHorizontalSpacing(long pointer, float horizontalSpacing);

    public native boolean nativeSetVerticalSpacing(long pointer, float verticalSpacing);

    public native boolean nativeSetScale(long pointer, float scale);

    public native boolean nativeSetOpacity(long pointer, float opacity);

    public native boolean nativeSetPages(long pointer, String pages);

    public native boolean nativeSetRotation(long pointer, float rotation);

    public native boolean nativeSetText(long pointer, String text);

    public native boolean nativeSetTextRGBColor(long pointer, float r, float g, float b);

    public native boolean nativeSetVertOffset(long pointer, float vertOffset);

    public native boolean nativeSetVertalign(long pointer, int vertalign);

    public native boolean nativeSetHorizOffset(long pointer, float horizOffset);

    public native boolean nativeSetImage(long pointer, String filePath, String password, int imageWidth,int imageHeight);

    public native boolean nativeSetImageByPixels(long pointer,int[] pixel, int width, int height, int imageWidth, int imageHeight);

    public native boolean nativeUpdate(long pointer);

    /**
     * Each id is the int exchanged with native code; -1 is the fallback for an invalid handle or
     * an unmatched id.
     */
    public enum Horizalign {
        WATERMARK_HORIZALIGN_UNKOWN(-1),
        WATERMARK_HORIZALIGN_LEFT(0),
        WATERMARK_HORIZALIGN_CENTER(1),
        WATERMARK_HORIZALIGN_RIGHT(2);

        public int id;

        Horizalign(int id) {
            this.id = id;
        }

        /**
         * Searches all constants linearly for a matching id and returns
         * WATERMARK_HORIZALIGN_UNKOWN when none matches; this overloads the built-in
         * valueOf(String).
         */
        public static Horizalign valueOf(int id) {
            for (Horizalign horizalign : Horizalign.values()) {
                if (horizalign.id == id) {
                    return horizalign;
                }
            }
            return WATERMARK_HORIZALIGN_UNKOWN;
        }
    }

    public enum Vertalign {
        WATERMARK_VERTALIGN_UNKOWN(-1),
        WATERMARK_VERTALIGN_TOP(0),
        WATERMARK_VERTALIGN_CENTER(1),
        WATERMARK_VERTALIGN_BOTTOM(2);

        public int id;

        Vertalign(int id) {
            this.id = id;
        }

        /**
         * Same lookup as Horizalign: unmatched ids give WATERMARK_VERTALIGN_UNKOWN.
         */
        public static Vertalign valueOf(int id) {
            for (Vertalign vertalign : Vertalign.values()) {
                if (vertalign.id == id) {
                    return vertalign;
                }
            }
            return WATERMARK_VERTALIGN_UNKOWN;
        }
    }

    public enum Type {
        WATERMARK_TYPE_UNKWON(-1),
        WATERMARK_TYPE_TEXT(0),
        WATERMARK_TYPE_IMG(1);

        public int id;

        Type(int id) {
            this.id = id;
        }

        /**
         * Same lookup again: unmatched ids give WATERMARK_TYPE_UNKWON.
         */
        public static Type valueOf(int id) {
            for (Type type : Type.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return WATERMARK_TYPE_UNKWON;
        }
    }
}
