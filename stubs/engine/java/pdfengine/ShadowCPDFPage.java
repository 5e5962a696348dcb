/*
 * Stand-in for the native engine behind CPDFPage: a Robolectric shadow of its natives over Apache
 * PDFBox, on the PageState under the page handle. Geometry: see PageState. Rendering draws the
 * media box with PDFBox's PDFRenderer into a java.awt image and copies the pixels into the Bitmap.
 * The annotation natives go to Annots, the edit page to EditPages.
 */
package pdfengine;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(value = CPDFPage.class, isInAndroidSdk = false)
public class ShadowCPDFPage {

    protected static PageState page(long pagePtr) {
        return Engine.get(pagePtr);
    }

    @Implementation
    protected int nativeGetPageNum(long documentPtr, long pagePtr) {
        return page(pagePtr).index();
    }

    @Implementation
    protected RectF nativeGetSize(long documentPtr, long pagePtr) {
        return PageState.size(page(pagePtr).page);
    }

    /** The media box in page space: RectF(left, upper y, right, lower y). */
    @Implementation
    protected RectF nativeGetBounds(long documentPtr, long pagePtr) {
        PDRectangle media = page(pagePtr).page.getMediaBox();
        return new RectF(media.getLowerLeftX(), media.getUpperRightY(), media.getUpperRightX(), media.getLowerLeftY());
    }

    /** The crop box in the display frame (top-down from the shown page's top-left). */
    @Implementation
    protected RectF nativeGetCropBounds(long documentPtr, long pagePtr) {
        return PageState.cropInDisplay(page(pagePtr).page);
    }

    @Implementation
    protected int nativeGetRotation(long documentPtr, long pagePtr) {
        return PageState.rotation(page(pagePtr).page);
    }

    /**
     * Draws the page, scaled by scale (and sizeY / page height across unless keepRatio), with its
     * top-left at (startX, startY) of the bitmap, into the bitmap's part displayX, displayY,
     * displaySizeX × displaySizeY only. The rest of the bitmap is left as it was; option is unused.
     */
    @Implementation
    protected boolean nativeRenderPage(long documentPtr, long pagePtr, Bitmap bitmap, float scale,
                                       int sizeX, int sizeY, int startX, int startY,
                                       int displayX, int displayY, int displaySizeX, int displaySizeY,
                                       int option, boolean isAnnot, boolean keepRatio) {
        PageState state = page(pagePtr);
        int index = state.index();
        RectF size = PageState.size(state.page);
        float scaleY = keepRatio ? scale : sizeY / size.height();
        int left = Math.max(0, displayX);
        int top = Math.max(0, displayY);
        int right = Math.min(bitmap.getWidth(), displayX + displaySizeX);
        int bottom = Math.min(bitmap.getHeight(), displayY + displaySizeY);
        if (index < 0 || scale <= 0 || scaleY <= 0 || right <= left || bottom <= top) {
            return false;
        }
        int width = right - left;
        int height = bottom - top;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, left, top, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.translate(startX - left, startY - top);
            graphics.setBackground(Color.WHITE);
            graphics.setColor(Color.WHITE);
            graphics.fill(new Rectangle2D.Float(0, 0, size.width() * scale, size.height() * scaleY));
            PDFRenderer renderer = new PDFRenderer(state.doc().pd);
            if (!isAnnot) {
                renderer.setAnnotationsFilter(annotation -> false);
            }
            synchronized (state.doc()) {   // PDFBox reads a document on one thread at a time
                renderMediaBox(renderer, state.page, index, graphics, scale, scaleY);
            }
        } catch (IOException e) {
            return false;
        } finally {
            graphics.dispose();
        }
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
        return true;
    }

    /** PDFRenderer draws the crop box; the engine draws the whole media box, so it lends it. */
    private static void renderMediaBox(PDFRenderer renderer, PDPage page, int index, Graphics2D graphics,
                                       float scaleX, float scaleY) throws IOException {
        COSDictionary dictionary = page.getCOSObject();
        COSBase cropBox = dictionary.getItem(COSName.CROP_BOX);
        PDRectangle crop = page.getCropBox();
        PDRectangle media = page.getMediaBox();
        boolean lend = crop.getLowerLeftX() != media.getLowerLeftX() || crop.getLowerLeftY() != media.getLowerLeftY()
                || crop.getUpperRightX() != media.getUpperRightX() || crop.getUpperRightY() != media.getUpperRightY();
        if (lend) {
            page.setCropBox(media);
        }
        try {
            renderer.renderPageToGraphics(index, graphics, scaleX, scaleY);
        } finally {
            if (lend) {
                dictionary.setItem(COSName.CROP_BOX, cropBox);
            }
        }
    }

    /** The shown frame in the display frame: the whole page or, in crop mode, its crop box. */
    private static RectF frame(PDPage page, boolean isCropMode) {
        return isCropMode ? PageState.cropInDisplay(page) : PageState.size(page);
    }

    @Implementation
    protected RectF nativeConvertRectFromPage(long documentPtr, long pagePtr, boolean isCropMode,
                                              float viewWidth, float viewHeight, RectF rect) {
        PDPage page = page(pagePtr).page;
        RectF frame = frame(page, isCropMode);
        RectF display = PageState.toDisplay(page, rect);
        float sx = viewWidth / frame.width();
        float sy = viewHeight / frame.height();
        return new RectF((display.left - frame.left) * sx, (display.top - frame.top) * sy,
                (display.right - frame.left) * sx, (display.bottom - frame.top) * sy);
    }

    @Implementation
    protected RectF nativeConvertRectToPage(long documentPtr, long pagePtr, boolean isCropMode,
                                            float viewWidth, float viewHeight, RectF rect) {
        PDPage page = page(pagePtr).page;
        RectF frame = frame(page, isCropMode);
        float sx = frame.width() / viewWidth;
        float sy = frame.height() / viewHeight;
        RectF display = new RectF(rect.left * sx + frame.left, rect.top * sy + frame.top,
                rect.right * sx + frame.left, rect.bottom * sy + frame.top);
        display.sort();
        return PageState.fromDisplay(page, display);
    }

    @Implementation
    protected PointF nativeConvertPointFromPage(long documentPtr, long pagePtr, boolean isCropMode,
                                                float viewWidth, float viewHeight, PointF point) {
        PDPage page = page(pagePtr).page;
        RectF frame = frame(page, isCropMode);
        PointF display = PageState.toDisplay(page, point.x, point.y);
        return new PointF((display.x - frame.left) * viewWidth / frame.width(),
                (display.y - frame.top) * viewHeight / frame.height());
    }

    @Implementation
    protected PointF nativeConvertPointToPage(long documentPtr, long pagePtr, boolean isCropMode,
                                              float viewWidth, float viewHeight, PointF point) {
        PDPage page = page(pagePtr).page;
        RectF frame = frame(page, isCropMode);
        return PageState.fromDisplay(page, point.x * frame.width() / viewWidth + frame.left,
                point.y * frame.height() / viewHeight + frame.top);
    }

    @Implementation
    protected CPDFTextPage nativeGetTextPage(long documentPtr, long pagePtr) {
        try {
            synchronized (page(pagePtr).doc()) {   // not while a render of the document runs
                return new CPDFTextPage(Engine.put(TextPageState.read(page(pagePtr))));
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected CPDFEditPage nativeGetEditPage(long documentPtr, long pagePtr, boolean isLoadPDFPage) {
        return EditPages.get(page(pagePtr), documentPtr, pagePtr, isLoadPDFPage);
    }

    @Implementation
    protected long[] nativeGetAnnotations(long documentPtr, long pagePtr) {
        return Annots.getAnnotations(page(pagePtr));
    }

    @Implementation
    protected long nativeAddAnnot(long documentPtr, long pagePtr, int type) {
        return Annots.addAnnot(page(pagePtr), type);
    }

    @Implementation
    protected long nativeAddFormWidget(long documentPtr, long pagePtr, int widgetType) {
        return Annots.addFormWidget(page(pagePtr), widgetType);
    }

    @Implementation
    protected boolean nativeDeleteAnnotation(long documentPtr, long pagePtr, long annotPtr) {
        return Annots.deleteAnnotation(page(pagePtr), annotPtr);
    }

    @Implementation
    protected boolean nativeRemoveAllAnnotations(long documentPtr, long pagePtr) {
        return Annots.removeAllAnnotations(page(pagePtr));
    }

    @Implementation
    protected boolean nativeRemoveAllFormAnnotations(long documentPtr, long pagePtr) {
        return Annots.removeAllFormAnnotations(page(pagePtr));
    }

    @Implementation
    protected boolean nativeRemoveAllSign(long documentPtr, long pagePtr) {
        return Annots.removeAllSign(page(pagePtr));
    }

    @Implementation
    protected boolean nativeRemoveAllSignStamps(long documentPtr, long pagePtr) {
        return Annots.removeAllSignStamps(page(pagePtr));
    }

    @Implementation
    protected boolean nativeFlatten(long documentPtr, long pagePtr, int option) {
        return Annots.flatten(page(pagePtr), option);
    }

    @Implementation
    protected boolean nativeApplyRedactions(long documentPtr, long pagePtr) {
        return Annots.applyRedactions(page(pagePtr));
    }

    @Implementation
    protected boolean nativeResetAllForm(long documentPtr, long pagePtr) {
        return Annots.resetAllForm(page(pagePtr));
    }

    @Implementation
    protected void nativeClose(long documentPtr, long pagePtr) {
        Engine.release(pagePtr);
    }
}
