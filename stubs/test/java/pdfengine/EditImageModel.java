/*
 * Stand-in for the native engine behind CPDFEditImageArea: an image block as upright pixels that
 * fill an axis-aligned page-space frame, a clip rectangle inside it (the crop), and an alpha.
 * Rotation and mirroring turn the pixels (and the frame around its centre); an image taken from the
 * page keeps its XObject until its pixels change.
 */
package pdfengine;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

final class EditImageModel extends EditAreaModel {

    RectF frame = new RectF();
    RectF clip = new RectF();
    float alpha = 1;
    /** The XObject that shows the current pixels, or null until one is made for them. */
    PDImageXObject xobj;
    /** Its resource name on the page, or null until it is added. */
    COSName resName;
    private BufferedImage img;

    EditImageModel(EditPageModel page) {
        super(page);
    }

    @Override
    EditAreaModel copy(EditPageModel owner) {
        EditImageModel m = new EditImageModel(owner);
        copyBase(m);
        m.copyImage(this);
        return m;
    }

    @Override
    void set(EditAreaModel from) {
        copyImage((EditImageModel) from);
        from.copyBase(this);
    }

    private void copyImage(EditImageModel o) {
        frame = new RectF(o.frame);
        clip = new RectF(o.clip);
        alpha = o.alpha;
        xobj = o.xobj;
        resName = o.page == page ? o.resName : null;
        img = o.img;
    }

    @Override
    RectF frame() {
        return new RectF(frame);
    }

    RectF clipRect() {
        return new RectF(clip);
    }

    @Override
    void setFrame(RectF f) {
        f = normalized(f);
        float sx = frame.width() == 0 ? 1 : f.width() / frame.width();
        float sy = height(frame) == 0 ? 1 : height(f) / height(frame);
        clip.set(f.left + (clip.left - frame.left) * sx, f.top - (frame.top - clip.top) * sy,
                f.left + (clip.right - frame.left) * sx, f.top - (frame.top - clip.bottom) * sy);
        frame = f;
        changed = true;
    }

    /** Upright pixels as they show in the frame. */
    BufferedImage image() throws IOException {
        if (img == null) {
            img = xobj.getImage();
        }
        return img;
    }

    /** Takes an image drawn by the page with matrix ctm; a turned or flipped one gets upright pixels. */
    void fromPage(PDImageXObject image, COSName name, Matrix ctm) throws IOException {
        xobj = image;
        resName = name;
        if (ctm.getScaleX() > 0 && ctm.getScaleY() > 0 && Math.abs(ctm.getShearX()) < 1e-6 && Math.abs(ctm.getShearY()) < 1e-6) {
            return;
        }
        // Pixel (px, py) -> unit square (px/W, 1-py/H) -> page (ctm) -> y pointing down.
        BufferedImage raw = image.getImage();
        float w = raw.getWidth();
        float h = raw.getHeight();
        double k = Math.sqrt(w * h / Math.max(1e-6, Math.abs(ctm.getScaleX() * ctm.getScaleY()
                - ctm.getShearX() * ctm.getShearY())));
        img = bake(raw, new AffineTransform(k * ctm.getScaleX() / w, -k * ctm.getShearY() / w,
                -k * ctm.getShearX() / h, k * ctm.getScaleY() / h, 0, 0));
        xobj = null;
        resName = null;
    }

    void setPixels(BufferedImage pixels) {
        img = pixels;
        xobj = null;
        resName = null;
        changed = true;
    }

    /** Clockwise by degrees, as seen, around the frame's centre. */
    void rotate(float degrees) throws IOException {
        setPixels(bake(image(), AffineTransform.getRotateInstance(Math.toRadians(degrees))));
        float cx = frame.centerX();
        float cy = (frame.top + frame.bottom) / 2;
        frame = rotated(frame, cx, cy, degrees);
        clip = rotated(clip, cx, cy, degrees);
        clip.set(Math.max(clip.left, frame.left), Math.min(clip.top, frame.top),
                Math.min(clip.right, frame.right), Math.max(clip.bottom, frame.bottom));
    }

    private static RectF rotated(RectF r, float cx, float cy, float degrees) {
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float l = Float.MAX_VALUE, t = -Float.MAX_VALUE, rt = -Float.MAX_VALUE, b = Float.MAX_VALUE;
        float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}};
        for (float[] p : corners) {
            float dx = p[0] - cx;
            float dy = p[1] - cy;
            float x = cx + dx * cos + dy * sin;
            float y = cy - dx * sin + dy * cos;
            l = Math.min(l, x);
            rt = Math.max(rt, x);
            t = Math.max(t, y);
            b = Math.min(b, y);
        }
        return new RectF(l, t, rt, b);
    }

    /** horizontal: left and right swap; else top and bottom. */
    void mirror(boolean horizontal) throws IOException {
        setPixels(bake(image(), AffineTransform.getScaleInstance(horizontal ? -1 : 1, horizontal ? 1 : -1)));
        if (horizontal) {
            clip.set(frame.left + frame.right - clip.right, clip.top, frame.left + frame.right - clip.left, clip.bottom);
        } else {
            clip.set(clip.left, frame.top + frame.bottom - clip.bottom, clip.right, frame.top + frame.bottom - clip.top);
        }
    }

    /** Crops to the part of the frame inside r; false when nothing is left. */
    boolean cut(RectF r) {
        r = normalized(r);
        RectF c = new RectF(Math.max(clip.left, r.left), Math.min(clip.top, r.top),
                Math.min(clip.right, r.right), Math.max(clip.bottom, r.bottom));
        if (c.left >= c.right || c.bottom >= c.top) {
            return false;
        }
        clip = c;
        changed = true;
        return true;
    }

    /** Pixels turned by t, on a canvas that just holds them. */
    static BufferedImage bake(BufferedImage src, AffineTransform t) {
        // Quarter turns and flips stay exact (no blended edge pixels).
        double[] m = new double[6];
        t.getMatrix(m);
        for (int i = 0; i < m.length; i++) {
            if (Math.abs(m[i] - Math.rint(m[i])) < 1e-6) {
                m[i] = Math.rint(m[i]);
            }
        }
        t = new AffineTransform(m);
        Rectangle2D b = t.createTransformedShape(new Rectangle(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
        BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(b.getWidth())),
                Math.max(1, (int) Math.round(b.getHeight())), BufferedImage.TYPE_INT_ARGB);
        AffineTransform at = AffineTransform.getTranslateInstance(-b.getX(), -b.getY());
        at.concatenate(t);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, at, null);
        g.dispose();
        return out;
    }

    static BufferedImage fromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** The pixels with the area's alpha applied. */
    Bitmap bitmap() throws IOException {
        BufferedImage src = image();
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            int a = Math.round(((px[i] >>> 24) & 0xFF) * alpha);
            px[i] = (a << 24) | (px[i] & 0xFFFFFF);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    void draw(List<Object> out) throws IOException {
        if (resName == null) {
            if (xobj == null) {
                xobj = LosslessFactory.createFromImage(page.pd(), image());
            }
            resName = page.resources().add(xobj);
        }
        EditPageModel.op(out, "q");
        EditPageModel.op(out, "gs", page.alphaName(alpha));
        EditPageModel.op(out, "re", clip.left, clip.bottom, clip.width(), height(clip));
        EditPageModel.op(out, "W");
        EditPageModel.op(out, "n");
        EditPageModel.op(out, "cm", frame.width(), 0f, 0f, height(frame), frame.left, frame.bottom);
        EditPageModel.op(out, "Do", resName);
        EditPageModel.op(out, "Q");
    }
}
