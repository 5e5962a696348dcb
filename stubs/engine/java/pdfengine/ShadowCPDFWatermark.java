/*
 * Stand-in for the native engine behind CPDFWatermark (and so CPDFTextWatermark and
 * CPDFImageWatermark, which add no natives): a Robolectric shadow of its natives over the
 * Watermarks.Watermark under the handle. Setters check their value and keep it; create() and
 * update() draw the watermark into its document (see Watermarks), clear() takes it out.
 */
package pdfengine;

import android.graphics.Bitmap;

import com.bririzo.core.watermark.CPDFWatermark;

import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(value = CPDFWatermark.class, isInAndroidSdk = false)
public class ShadowCPDFWatermark {

    private static Watermarks.Watermark mark(long pointer) {
        return Engine.get(pointer);
    }

    private static boolean isText(long pointer) {
        Watermarks.Watermark mark = mark(pointer);
        return mark != null && mark.type == Watermarks.TYPE_TEXT;
    }

    private static boolean isImage(long pointer) {
        Watermarks.Watermark mark = mark(pointer);
        return mark != null && mark.type == Watermarks.TYPE_IMAGE;
    }

    @Implementation
    protected boolean nativeClear(long pointer) {
        Watermarks.Watermark mark = mark(pointer);
        return mark != null && Watermarks.remove(mark);
    }

    @Implementation
    protected boolean nativeCreate(long pointer) {
        Watermarks.Watermark mark = mark(pointer);
        if (mark == null || Watermarks.contains(mark)) {
            return false;
        }
        if (!Watermarks.draw(mark)) {
            return false;
        }
        Watermarks.add(mark);
        return true;
    }

    @Implementation
    protected boolean nativeUpdate(long pointer) {
        Watermarks.Watermark mark = mark(pointer);
        if (mark == null || !Watermarks.draw(mark)) {
            return false;
        }
        Watermarks.add(mark);
        return true;
    }

    @Implementation
    protected boolean nativeClose(long pointer) {
        if (mark(pointer) == null) {
            return false;
        }
        Engine.release(pointer);
        return true;
    }

    @Implementation
    protected boolean nativeIsFront(long pointer) {
        return mark(pointer).front;
    }

    @Implementation
    protected boolean nativeIsFullScreen(long pointer) {
        return mark(pointer).fullScreen;
    }

    @Implementation
    protected int nativeGetHorizalign(long pointer) {
        return mark(pointer).horizalign;
    }

    @Implementation
    protected int nativeGetVertalign(long pointer) {
        return mark(pointer).vertalign;
    }

    @Implementation
    protected float nativeGetFontSize(long pointer) {
        return mark(pointer).fontSize;
    }

    @Implementation
    protected float nativeGetHorizontalSpacing(long watermarkPtr) {
        return mark(watermarkPtr).horizontalSpacing;
    }

    @Implementation
    protected float nativeGetVerticalSpacing(long watermarkPtr) {
        return mark(watermarkPtr).verticalSpacing;
    }

    @Implementation
    protected float nativeGetScale(long pointer) {
        return mark(pointer).scale;
    }

    @Implementation
    protected float nativeGetOpacity(long pointer) {
        return mark(pointer).opacity;
    }

    @Implementation
    protected float nativeGetRotation(long pointer) {
        return mark(pointer).rotation;
    }

    @Implementation
    protected float nativeGetVertOffset(long pointer) {
        return mark(pointer).vertOffset;
    }

    @Implementation
    protected float nativeGetHorizOffset(long pointer) {
        return mark(pointer).horizOffset;
    }

    @Implementation
    protected float[] nativeGetTextRGBColor(long pointer) {
        return mark(pointer).color.clone();
    }

    @Implementation
    protected String nativeGetFontName(long pointer) {
        return mark(pointer).fontName;
    }

    @Implementation
    protected Bitmap nativeGetImage(long pointer) {
        BufferedImage image = mark(pointer).image;
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected String nativeGetPages(long pointer) {
        return mark(pointer).pages;
    }

    @Implementation
    protected String nativeGetText(long pointer) {
        return mark(pointer).text;
    }

    /** Writes the image as PNG; the password has nothing to open here. */
    @Implementation
    protected boolean nativeSaveImage(long pointer, String filePath, String password) {
        BufferedImage image = mark(pointer).image;
        try {
            return image != null && filePath != null && ImageIO.write(image, "png", new File(filePath));
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeSetFontName(long pointer, String fontName) {
        if (!isText(pointer) || fontName == null || Standard14Fonts.getMappedFontName(fontName) == null) {
            return false;
        }
        mark(pointer).fontName = fontName;
        return true;
    }

    @Implementation
    protected boolean nativeSetFontSize(long pointer, float fontSize) {
        if (!isText(pointer) || !(fontSize > 0)) {
            return false;
        }
        mark(pointer).fontSize = fontSize;
        return true;
    }

    @Implementation
    protected boolean nativeSetFront(long pointer, boolean front) {
        mark(pointer).front = front;
        return true;
    }

    @Implementation
    protected boolean nativeSetFullScreen(long pointer, boolean fullScreen) {
        mark(pointer).fullScreen = fullScreen;
        return true;
    }

    @Implementation
    protected boolean nativeSetHorizalign(long pointer, int horizalign) {
        if (horizalign < 0 || horizalign > 2) {
            return false;
        }
        mark(pointer).horizalign = horizalign;
        return true;
    }

    @Implementation
    protected boolean nativeSetHorizontalSpacing(long pointer, float horizontalSpacing) {
        mark(pointer).horizontalSpacing = horizontalSpacing;
        return true;
    }

    @Implementation
    protected boolean nativeSetVerticalSpacing(long pointer, float verticalSpacing) {
        mark(pointer).verticalSpacing = verticalSpacing;
        return true;
    }

    @Implementation
    protected boolean nativeSetScale(long pointer, float scale) {
        if (!(scale > 0)) {
            return false;
        }
        mark(pointer).scale = scale;
        return true;
    }

    @Implementation
    protected boolean nativeSetOpacity(long pointer, float opacity) {
        if (!(opacity >= 0 && opacity <= 1)) {
            return false;
        }
        mark(pointer).opacity = opacity;
        return true;
    }

    @Implementation
    protected boolean nativeSetPages(long pointer, String pages) {
        Watermarks.Watermark mark = mark(pointer);
        if (Watermarks.parsePages(pages, mark.doc.pd.getNumberOfPages()) == null) {
            return false;
        }
        mark.pages = pages == null ? "" : pages;
        return true;
    }

    @Implementation
    protected boolean nativeSetRotation(long pointer, float rotation) {
        mark(pointer).rotation = rotation;
        return true;
    }

    @Implementation
    protected boolean nativeSetText(long pointer, String text) {
        if (!isText(pointer) || text == null) {
            return false;
        }
        mark(pointer).text = text;
        return true;
    }

    @Implementation
    protected boolean nativeSetTextRGBColor(long pointer, float r, float g, float b) {
        if (!isText(pointer)) {
            return false;
        }
        mark(pointer).color = new float[]{r, g, b};
        return true;
    }

    @Implementation
    protected boolean nativeSetVertOffset(long pointer, float vertOffset) {
        mark(pointer).vertOffset = vertOffset;
        return true;
    }

    @Implementation
    protected boolean nativeSetVertalign(long pointer, int vertalign) {
        if (vertalign < 0 || vertalign > 2) {
            return false;
        }
        mark(pointer).vertalign = vertalign;
        return true;
    }

    @Implementation
    protected boolean nativeSetHorizOffset(long pointer, float horizOffset) {
        mark(pointer).horizOffset = horizOffset;
        return true;
    }

    /**
     * The image from an image file; CPDFWatermark.setImage passes the drawn width and height (points,
     * 0 for the pixel size) in the last two places. The password has nothing to open here.
     */
    @Implementation
    protected boolean nativeSetImage(long pointer, String filePath, String password, int imageWidth, int imageHeight) {
        if (!isImage(pointer) || filePath == null) {
            return false;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new File(filePath));
        } catch (IOException e) {
            return false;
        }
        return setImage(mark(pointer), image, imageWidth, imageHeight);
    }

    /** The image from packed ARGB pixels; the last two places as in nativeSetImage. */
    @Implementation
    protected boolean nativeSetImageByPixels(long pointer, int[] pixel, int width, int height, int imageWidth, int imageHeight) {
        if (!isImage(pointer) || pixel == null || width <= 0 || height <= 0 || pixel.length < width * height) {
            return false;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixel, 0, width);
        return setImage(mark(pointer), image, imageWidth, imageHeight);
    }

    private static boolean setImage(Watermarks.Watermark mark, BufferedImage image, int width, int height) {
        if (image == null) {
            return false;
        }
        mark.image = image;
        mark.imageWidth = Math.max(0, width);
        mark.imageHeight = Math.max(0, height);
        return true;
    }
}
