/*
 * Stand-in for the native engine behind CPDFAnnotation: a Robolectric shadow of its natives over
 * the annotation dictionaries of PDFBox. An annotPtr is an AnnotState handle; an attribute
 * snapshot (CPDFAnnotationUndoAttr's attrPtr) is a handle to a deep copy of the dictionary.
 */
package pdfengine;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Natives resolve annotPtr through Engine to an AnnotState and read or edit its COS dictionary,
 * mostly through PDFBox's PDAnnotation view, and the edits made here end with a call to changed()
 * on that state. Package-level static helpers such as alpha and borderStyle are shared with
 * subtype shadows like the circle one. Page-order natives edit the /Annots array reached through a
 * PageState handle, and adding returns true without change when the annotation is already listed.
 * Rendering builds a throwaway one-page document of the bitmap's size and copies the rendered ARGB
 * pixels back, clipped to both sizes. Applying a snapshot needs matching /Subtype names.
 */
@Implements(value = CPDFAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFAnnotation {

    /** PDF border style names (/BS /S), at the ids of CPDFBorderStyle.Style and CPDFWidget.BorderStyle. */
    static final String[] BORDER_STYLES = {"S", "D", "B", "I", "U"};

    static AnnotState annot(long annotPtr) {
        return Engine.get(annotPtr);
    }

    static float alpha(COSDictionary dict, COSName key) {
        return dict.getFloat(key, dict.getFloat(COSName.CA, 1));
    }

    static boolean set(long annotPtr, COSName key, COSBase value) {
        AnnotState annot = annot(annotPtr);
        if (value == null) {
            annot.dict.removeItem(key);
        } else {
            annot.dict.setItem(key, value);
        }
        annot.changed();
        return true;
    }

    static boolean setFloat(long annotPtr, COSName key, float value) {
        AnnotState annot = annot(annotPtr);
        annot.dict.setFloat(key, value);
        annot.changed();
        return true;
    }

    /** An appearance from ARGB pixels, row by row (nativeUpdateApWithBitmap). */
    static boolean setApBitmap(long annotPtr, int[] pixels, int width, int height) {
        AnnotState annot = annot(annotPtr);
        try {
            AnnotAp.bitmap(annot, pixels, width, height);
        } catch (IOException e) {
            return false;
        }
        annot.changed();
        return true;
    }

    /** /BS, or a solid border of /Border's width; null when the annotation has neither. */
    static CPDFBorderStyle borderStyle(COSDictionary dict) {
        COSDictionary bs = dict.getCOSDictionary(COSName.BS);
        if (bs == null) {
            COSArray border = dict.getCOSArray(COSName.BORDER);
            if (border == null || border.size() < 3) {
                return null;
            }
            return new CPDFBorderStyle(CPDFBorderStyle.Style.Border_Solid, border.toFloatArray()[2], null);
        }
        PDBorderStyleDictionary style = new PDBorderStyleDictionary(bs);
        int id = java.util.Arrays.asList(BORDER_STYLES).indexOf(style.getStyle());
        CPDFBorderStyle.Style result = CPDFBorderStyle.Style.Border_Solid;
        for (CPDFBorderStyle.Style s : CPDFBorderStyle.Style.values()) {
            if (s.id == id) {
                result = s;
            }
        }
        float[] dash = style.getDashStyle() == null ? null : style.getDashStyle().getDashArray();
        return new CPDFBorderStyle(result, style.getWidth(), dash);
    }

    static boolean setBorderStyle(long annotPtr, int style, float borderWidth, float[] dashArr) {
        AnnotState annot = annot(annotPtr);
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        bs.setStyle(BORDER_STYLES[Math.max(0, Math.min(4, style))]);
        bs.setWidth(borderWidth);
        if (dashArr != null && dashArr.length > 0) {
            COSArray dash = new COSArray();
            dash.setFloatArray(dashArr);
            bs.setDashStyle(dash);
        }
        annot.dict.setItem(COSName.BS, bs);
        annot.changed();
        return true;
    }

    @Implementation
    protected static int nativeGetType(long annotPtr) {
        return Annots.typeId(annot(annotPtr).subtype());
    }

    @Implementation
    protected void nativeRelease(long annotPtr) {
        Engine.release(annotPtr);
    }

    @Implementation
    protected RectF nativeGetRect(long annotPtr) {
        return Annots.rectF(annot(annotPtr).annot().getRectangle());
    }

    @Implementation
    protected boolean nativeSetRect(long annotPtr, float left, float top, float right, float bottom) {
        AnnotState annot = annot(annotPtr);
        annot.annot().setRectangle(Annots.pdRect(left, top, right, bottom));
        annot.changed();
        return true;
    }

    @Implementation
    protected boolean nativeUpdateAp(long annotPtr) {
        return AnnotAp.updateAp(annot(annotPtr));
    }

    /**
     * Draws the normal appearance (the rollover one for type 1, when there is one) stretched over
     * the whole bitmap, on transparent pixels: a one-page PDF of the bitmap's size that shows the
     * appearance, rendered by PDFBox.
     */
    @Implementation
    protected boolean nativeRenderAppearance(long annotPtr, Bitmap bitmap, int appearanceType) {
        PDAnnotation annot = annot(annotPtr).annot();
        PDAppearanceStream ap = Annots.normalAppearance(annot);
        if (appearanceType == 1 && annot.getAppearance() != null) {
            PDAppearanceEntry rollover = annot.getAppearance().getRolloverAppearance();
            if (rollover != null && rollover.isStream()) {
                ap = rollover.getAppearanceStream();
            }
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ap == null || width <= 0 || height <= 0) {
            return false;
        }
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            pd.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                Annots.drawAppearance(cs, ap, new PDRectangle(width, height));
            }
            BufferedImage image = new PDFRenderer(pd).renderImage(0, 1, ImageType.ARGB);
            int w = Math.min(width, image.getWidth());
            int h = Math.min(height, image.getHeight());
            int[] pixels = new int[w * h];
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeHasAp(long annotPtr) {
        COSDictionary ap = annot(annotPtr).dict.getCOSDictionary(COSName.AP);
        return ap != null && ap.getDictionaryObject(COSName.N) != null;
    }

    /** The rotation (0, 90, 180, 270) of the normal appearance's matrix. */
    @Implementation
    protected int nativeGetApRotation(long annotPtr) {
        PDAppearanceStream ap = Annots.normalAppearance(annot(annotPtr).annot());
        if (ap == null) {
            return 0;
        }
        Matrix m = ap.getMatrix();
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(m.getShearY(), m.getScaleX())));
        return ((degrees % 360) + 360) % 360;
    }

    @Implementation
    protected boolean nativeIsHidden(long annotPtr) {
        return annot(annotPtr).annot().isHidden();
    }

    /** The annotation's ReadOnly flag, or for a widget also its field's. */
    @Implementation
    protected boolean nativeIsReadOnly(long annotPtr) {
        AnnotState annot = annot(annotPtr);
        if (annot.annot().isReadOnly()) {
            return true;
        }
        PDField field = COSName.WIDGET.getName().equals(annot.subtype()) ? AnnotForms.fieldOf(annot) : null;
        return field != null && field.isReadOnly();
    }

    @Implementation
    protected boolean nativeSetCreationDate(long annotPtr, String date) {
        AnnotState annot = annot(annotPtr);
        annot.dict.setString(COSName.CREATION_DATE, date);
        annot.changed();
        return true;
    }

    @Implementation
    protected boolean nativeSetRecentlyModifyDate(long annotPtr, String date) {
        AnnotState annot = annot(annotPtr);
        annot.dict.setString(COSName.M, date);
        annot.changed();
        return true;
    }

    @Implementation
    protected int nativeGetAnnotIndex(long pagePtr, long annotPtr) {
        PageState page = Engine.get(pagePtr);
        return Annots.indexOf(Annots.annotsArray(page.page), annot(annotPtr).dict);
    }

    @Implementation
    protected boolean nativeMoveAnnotIndex(long pagePtr, long annotPtr, int index) {
        PageState page = Engine.get(pagePtr);
        COSArray annots = Annots.annotsArray(page.page);
        AnnotState annot = annot(annotPtr);
        int from = Annots.indexOf(annots, annot.dict);
        if (from < 0 || index < 0) {
            return false;
        }
        COSBase item = annots.get(from);
        annots.remove(from);
        annots.add(Math.min(index, annots.size()), item);
        annot.changed();
        return true;
    }

    @Implementation
    protected boolean nativeRemoveFromPageIncludeReplyAnnot(long pagePtr, long annotPtr) {
        PageState page = Engine.get(pagePtr);
        AnnotState annot = annot(annotPtr);
        if (!Annots.takeOff(annot.pd(), page.page, annot.dict)) {
            return false;
        }
        annot.changed();
        return true;
    }

    /** Puts the annotation (back) at the end of the page's list; true when it is on the page after. */
    @Implementation
    protected boolean nativeAddToPage(long pagePtr, long annotPtr) {
        PageState page = Engine.get(pagePtr);
        AnnotState annot = annot(annotPtr);
        if (page == null || annot == null) {
            return false;
        }
        COSArray annots = Annots.annotsArray(page.page);
        if (Annots.indexOf(annots, annot.dict) < 0) {
            annots.add(annot.dict);
            annot.annot().setPage(page.page);
            if (COSName.WIDGET.getName().equals(annot.subtype())) {
                AnnotForms.restoreWidget(annot.pd(), annot.dict);
            }
            annot.changed();
        }
        return true;
    }

    @Implementation
    protected long nativeGetAnnotationAttr(long annotPtr) {
        return Engine.put(Annots.snapshot(annot(annotPtr).dict));
    }

    /** Writes a snapshot of an annotation of the same subtype back; the appearance follows with updateAp. */
    @Implementation
    protected boolean nativeApplyAnnotationAttr(long annotPtr, long attrPtr) {
        AnnotState annot = annot(annotPtr);
        COSDictionary snapshot = Engine.get(attrPtr);
        if (snapshot == null || !String.valueOf(annot.subtype()).equals(snapshot.getNameAsString(COSName.SUBTYPE))) {
            return false;
        }
        Annots.restore(annot.dict, snapshot);
        annot.changed();
        return true;
    }
}
