/*
 * Stand-in engine: what the engine keeps for one page handle (a CPDFPage's pagePtr), and the page's
 * geometry. Page space is PDF user space (y up; a RectF's top is its upper edge). The display frame
 * is the media box seen upright: top-down, turned by the page's /Rotate, one unit per point.
 */
package pdfengine;

import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PageState {

    public final long docPtr;
    public final PDPage page;

    public PageState(long docPtr, PDPage page) {
        this.docPtr = docPtr;
        this.page = page;
    }

    public DocState doc() {
        return Engine.get(docPtr);
    }

    /** The page's index in its document now, or -1 once it is removed. */
    public int index() {
        return doc().pd.getPages().indexOf(page);
    }

    /** 0, 90, 180 or 270. */
    public static int rotation(PDPage page) {
        return ((page.getRotation() % 360) + 360) % 360 / 90 * 90;
    }

    /** The page's size as shown: RectF(0, 0, width, height) of the media box, turned by /Rotate. */
    public static RectF size(PDPage page) {
        PDRectangle media = page.getMediaBox();
        boolean turned = rotation(page) % 180 != 0;
        return new RectF(0, 0, turned ? media.getHeight() : media.getWidth(),
                turned ? media.getWidth() : media.getHeight());
    }

    /** A page-space point in the display frame. */
    public static PointF toDisplay(PDPage page, float x, float y) {
        PDRectangle media = page.getMediaBox();
        float w = media.getWidth();
        float h = media.getHeight();
        float u = x - media.getLowerLeftX();
        float v = media.getUpperRightY() - y;
        switch (rotation(page)) {
            case 90:
                return new PointF(h - v, u);
            case 180:
                return new PointF(w - u, h - v);
            case 270:
                return new PointF(v, w - u);
            default:
                return new PointF(u, v);
        }
    }

    /** A display-frame point in page space. */
    public static PointF fromDisplay(PDPage page, float dx, float dy) {
        PDRectangle media = page.getMediaBox();
        float w = media.getWidth();
        float h = media.getHeight();
        float u;
        float v;
        switch (rotation(page)) {
            case 90:
                u = dy;
                v = h - dx;
                break;
            case 180:
                u = w - dx;
                v = h - dy;
                break;
            case 270:
                u = w - dy;
                v = dx;
                break;
            default:
                u = dx;
                v = dy;
        }
        return new PointF(u + media.getLowerLeftX(), media.getUpperRightY() - v);
    }

    /** A page-space rect (either corner order) in the display frame, sorted top-down. */
    public static RectF toDisplay(PDPage page, RectF rect) {
        PointF a = toDisplay(page, rect.left, rect.top);
        PointF b = toDisplay(page, rect.right, rect.bottom);
        return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }

    /** A display-frame rect in page space: RectF(left, upper y, right, lower y). */
    public static RectF fromDisplay(PDPage page, RectF rect) {
        PointF a = fromDisplay(page, rect.left, rect.top);
        PointF b = fromDisplay(page, rect.right, rect.bottom);
        return new RectF(Math.min(a.x, b.x), Math.max(a.y, b.y), Math.max(a.x, b.x), Math.min(a.y, b.y));
    }

    /** The crop box in the display frame. */
    public static RectF cropInDisplay(PDPage page) {
        PDRectangle crop = page.getCropBox();
        return toDisplay(page, new RectF(crop.getLowerLeftX(), crop.getUpperRightY(),
                crop.getUpperRightX(), crop.getLowerLeftY()));
    }
}
