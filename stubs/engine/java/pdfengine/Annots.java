/*
 * Stand-in for the native engine's annotation work behind CPDFPage and CPDFDocument: the page's
 * annotation list, adding and removing annotations and form widgets, flattening, redaction, form
 * reset, XFDF export/import and digital signatures, over PDFBox. ShadowCPDFPage and
 * ShadowCPDFDocument hand their annotation natives here, one line each; the annotation's own
 * natives are in the Shadow*Annotation / Shadow*Widget classes. Page-space rects are PDF user
 * space: RectF(left = llx, top = ury, right = urx, bottom = lly).
 */
package pdfengine;

import android.graphics.RectF;
import android.net.Uri;

import com.bririzo.core.signature.CPDFSignature;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.MoveText;
import org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading;
import org.apache.pdfbox.contentstream.operator.text.NextLine;
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextLeading;
import org.apache.pdfbox.contentstream.operator.text.SetTextRise;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquiggly;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class Annots {

    /** The subtypes of CPDFAnnotation.Type, at their ids. */
    private static final String[] SUBTYPES = new String[29];

    static {
        String[][] ids = {{"1", "Text"}, {"2", "Link"}, {"3", "FreeText"}, {"4", "Line"}, {"5", "Square"},
                {"6", "Circle"}, {"9", "Highlight"}, {"10", "Underline"}, {"11", "Squiggly"},
                {"12", "StrikeOut"}, {"13", "Stamp"}, {"15", "Ink"}, {"18", "Sound"}, {"20", "Widget"},
                {"28", "Redact"}};
        for (String[] id : ids) {
            SUBTYPES[Integer.parseInt(id[0])] = id[1];
        }
    }

    /** Marks a stamp (or other annotation) as a signature the user placed (setStampSignature). */
    static final COSName SIGN_MARK = COSName.getPDFName("IsSignature");
    static final COSName REDACT = COSName.getPDFName("Redact");
    static final COSName OC = COSName.getPDFName("OC");
    private static final COSName PAGE_KEY = COSName.getPDFName("Page");

    private Annots() {
    }

    // ---- handles and the page's /Annots

    static long handle(long docPtr, COSDictionary dict) {
        return Engine.put(new AnnotState(docPtr, dict));
    }

    static PDAnnotation annotOf(COSDictionary dict) {
        try {
            return PDAnnotation.createAnnotation(dict);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static int typeId(String subtype) {
        for (int i = 0; i < SUBTYPES.length; i++) {
            if (SUBTYPES[i] != null && SUBTYPES[i].equals(subtype)) {
                return i;
            }
        }
        return 0;
    }

    static COSArray annotsArray(PDPage page) {
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            annots = new COSArray();
            page.getCOSObject().setItem(COSName.ANNOTS, annots);
        }
        return annots;
    }

    static int indexOf(COSArray array, COSDictionary dict) {
        for (int i = 0; i < array.size(); i++) {
            if (array.getObject(i) == dict) {
                return i;
            }
        }
        return -1;
    }

    static List<COSDictionary> annotDicts(PDPage page) {
        List<COSDictionary> list = new ArrayList<>();
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots != null) {
            for (int i = 0; i < annots.size(); i++) {
                if (annots.getObject(i) instanceof COSDictionary) {
                    list.add((COSDictionary) annots.getObject(i));
                }
            }
        }
        return list;
    }

    /** The page that holds the annotation now, or null. */
    static PDPage pageOf(AnnotState annot) {
        for (PDPage page : annot.pd().getPages()) {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots != null && indexOf(annots, annot.dict) >= 0) {
                return page;
            }
        }
        return null;
    }

    /** Takes the annotation, its popup and its replies off the page. */
    static boolean takeOff(PDDocument pd, PDPage page, COSDictionary dict) {
        COSArray annots = annotsArray(page);
        int index = indexOf(annots, dict);
        if (index < 0) {
            return false;
        }
        annots.remove(index);
        for (COSDictionary other : annotDicts(page)) {
            if (other == dict.getDictionaryObject(COSName.POPUP)
                    || other.getDictionaryObject(COSName.IRT) == dict
                    || other.getDictionaryObject(COSName.PARENT) == dict) {
                annots.remove(indexOf(annots, other));
            }
        }
        if (COSName.WIDGET.getName().equals(dict.getNameAsString(COSName.SUBTYPE))) {
            AnnotForms.dropWidget(pd, dict);
        }
        return true;
    }

    // ---- values

    /** A colour array (gray, RGB or CMYK) as an opaque colour int; 0 for none. */
    static int colorOf(COSBase base) {
        if (!(base instanceof COSArray) || ((COSArray) base).size() == 0) {
            return 0;
        }
        float[] c = ((COSArray) base).toFloatArray();
        float r;
        float g;
        float b;
        if (c.length >= 4) {
            r = (1 - c[0]) * (1 - c[3]);
            g = (1 - c[1]) * (1 - c[3]);
            b = (1 - c[2]) * (1 - c[3]);
        } else if (c.length >= 3) {
            r = c[0];
            g = c[1];
            b = c[2];
        } else {
            r = g = b = c[0];
        }
        return 0xFF000000 | to255(r) << 16 | to255(g) << 8 | to255(b);
    }

    static int colorOf(PDColor color) {
        return color == null ? 0 : colorOf(color.toCOSArray());
    }

    static COSArray rgbArray(int color) {
        COSArray array = new COSArray();
        array.setFloatArray(rgb(color));
        return array;
    }

    static PDColor pdColor(int color) {
        return new PDColor(rgb(color), PDDeviceRGB.INSTANCE);
    }

    static float[] rgb(int color) {
        return new float[]{(color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f};
    }

    static int to255(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    static RectF rectF(PDRectangle r) {
        if (r == null) {
            return new RectF();
        }
        return new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    static PDRectangle pdRect(float left, float top, float right, float bottom) {
        return new PDRectangle(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
    }

    /** Quad points (upper-left, upper-right, lower-left, lower-right per quad) as page rects. */
    static RectF[] quadRects(COSArray quads) {
        if (quads == null) {
            return null;
        }
        float[] q = quads.toFloatArray();
        RectF[] rects = new RectF[q.length / 8];
        for (int i = 0; i < rects.length; i++) {
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                minX = Math.min(minX, q[i * 8 + k * 2]);
                maxX = Math.max(maxX, q[i * 8 + k * 2]);
                minY = Math.min(minY, q[i * 8 + k * 2 + 1]);
                maxY = Math.max(maxY, q[i * 8 + k * 2 + 1]);
            }
            rects[i] = new RectF(minX, maxY, maxX, minY);
        }
        return rects;
    }

    static COSArray quadPoints(RectF[] rects) {
        float[] q = new float[rects.length * 8];
        for (int i = 0; i < rects.length; i++) {
            PDRectangle r = pdRect(rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
            float[] quad = {r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getUpperRightY(),
                    r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getLowerLeftY()};
            System.arraycopy(quad, 0, q, i * 8, 8);
        }
        COSArray array = new COSArray();
        array.setFloatArray(q);
        return array;
    }

    /** A default appearance string (PDF /DA): font resource name, size and colour. */
    static final class Da {
        String font = "Helv";
        float size = 12;
        int color = 0xFF000000;

        static Da parse(String da) {
            Da result = new Da();
            if (da == null) {
                return result;
            }
            try {
                List<Object> operands = new ArrayList<>();
                for (Object token : new PDFStreamParser(da.getBytes(StandardCharsets.ISO_8859_1)).parse()) {
                    if (!(token instanceof Operator)) {
                        operands.add(token);
                        continue;
                    }
                    String op = ((Operator) token).getName();
                    COSArray values = new COSArray();
                    for (Object operand : operands) {
                        if (operand instanceof COSNumber) {
                            values.add((COSNumber) operand);
                        }
                    }
                    if ("Tf".equals(op) && operands.size() == 2 && operands.get(0) instanceof COSName) {
                        result.font = ((COSName) operands.get(0)).getName();
                        result.size = ((COSNumber) operands.get(1)).floatValue();
                    } else if ("g".equals(op) || "rg".equals(op) || "k".equals(op)) {
                        result.color = colorOf(values);
                    }
                    operands.clear();
                }
            } catch (IOException | RuntimeException e) {
                return result;
            }
            return result;
        }

        String format() {
            float[] c = rgb(color);
            return String.format(Locale.US, "/%s %s Tf %s %s %s rg", font, num(size), num(c[0]), num(c[1]), num(c[2]));
        }

        private static String num(float value) {
            return value == Math.round(value) ? Integer.toString(Math.round(value)) : String.format(Locale.US, "%.3f", value);
        }
    }

    // ---- CPDFPage natives

    public static long[] getAnnotations(PageState page) {
        List<Long> handles = new ArrayList<>();
        for (COSDictionary dict : annotDicts(page.page)) {
            if (!COSName.POPUP.getName().equals(dict.getNameAsString(COSName.SUBTYPE))) {
                handles.add(handle(page.docPtr, dict));
            }
        }
        long[] result = new long[handles.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = handles.get(i);
        }
        return result;
    }

    public static long addAnnot(PageState page, int type) {
        PDAnnotation annot;
        switch (type) {
            case 1:
                annot = new PDAnnotationText();
                ((PDAnnotationText) annot).setName(PDAnnotationText.NAME_NOTE);
                break;
            case 2:
                annot = new PDAnnotationLink();
                break;
            case 3:
                annot = new PDAnnotationFreeText();
                ((PDAnnotationFreeText) annot).setDefaultAppearance("/Helvetica 12 Tf 0 0 0 rg");
                break;
            case 4:
                annot = new PDAnnotationLine();
                ((PDAnnotationLine) annot).setLine(new float[4]);
                break;
            case 5:
                annot = new PDAnnotationSquare();
                break;
            case 6:
                annot = new PDAnnotationCircle();
                break;
            case 9:
                annot = new PDAnnotationHighlight();
                break;
            case 10:
                annot = new PDAnnotationUnderline();
                break;
            case 11:
                annot = new PDAnnotationSquiggly();
                break;
            case 12:
                annot = new PDAnnotationStrikeout();
                break;
            case 13:
                annot = new PDAnnotationRubberStamp();
                break;
            case 15:
                annot = new PDAnnotationInk();
                break;
            case 18:
                annot = new PDAnnotationSound();
                break;
            case 28:
                annot = new PDAnnotationMarkup();
                annot.getCOSObject().setItem(COSName.SUBTYPE, REDACT);
                break;
            default:
                return 0;
        }
        annot.setRectangle(new PDRectangle(0, 0, 0, 0));
        annot.setPrinted(true);
        annot.setPage(page.page);
        annotsArray(page.page).add(annot.getCOSObject());
        page.doc().dirty = true;
        return handle(page.docPtr, annot.getCOSObject());
    }

    public static long addFormWidget(PageState page, int widgetType) {
        COSDictionary widget = AnnotForms.addWidget(page, widgetType);
        if (widget == null) {
            return 0;
        }
        page.doc().dirty = true;
        return handle(page.docPtr, widget);
    }

    public static boolean deleteAnnotation(PageState page, long annotPtr) {
        AnnotState annot = Engine.get(annotPtr);
        if (annot == null || !takeOff(page.doc().pd, page.page, annot.dict)) {
            return false;
        }
        page.doc().dirty = true;
        return true;
    }

    private static boolean removeAll(PageState page, Predicate<COSDictionary> which) {
        for (COSDictionary dict : annotDicts(page.page)) {
            if (which.test(dict) && indexOf(annotsArray(page.page), dict) >= 0) {
                takeOff(page.doc().pd, page.page, dict);
                page.doc().dirty = true;
            }
        }
        return true;
    }

    private static boolean isWidget(COSDictionary dict) {
        return COSName.WIDGET.getName().equals(dict.getNameAsString(COSName.SUBTYPE));
    }

    /** Every annotation but the form widgets. */
    public static boolean removeAllAnnotations(PageState page) {
        return removeAll(page, dict -> !isWidget(dict));
    }

    public static boolean removeAllFormAnnotations(PageState page) {
        return removeAll(page, Annots::isWidget);
    }

    /** The annotations other than stamps that are marked as a placed signature. */
    public static boolean removeAllSign(PageState page) {
        return removeAll(page, dict -> dict.getBoolean(SIGN_MARK, false)
                && !"Stamp".equals(dict.getNameAsString(COSName.SUBTYPE)));
    }

    /** The stamps marked as a placed signature (CPDFStampAnnotation.setStampSignature). */
    public static boolean removeAllSignStamps(PageState page) {
        return removeAll(page, dict -> dict.getBoolean(SIGN_MARK, false)
                && "Stamp".equals(dict.getNameAsString(COSName.SUBTYPE)));
    }

    /**
     * Draws each shown annotation's normal appearance into the page content and removes it; links
     * stay. option 1 (FLAT_PRINT) draws only annotations flagged for printing.
     */
    public static boolean flatten(PageState page, int option) {
        PDDocument pd = page.doc().pd;
        List<COSDictionary> dicts = annotDicts(page.page);
        if (dicts.isEmpty()) {
            return true;
        }
        try (PDPageContentStream cs = new PDPageContentStream(pd, page.page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            for (COSDictionary dict : dicts) {
                String subtype = dict.getNameAsString(COSName.SUBTYPE);
                if ("Link".equals(subtype)) {
                    continue;
                }
                PDAnnotation annot = PDAnnotation.createAnnotation(dict);
                PDAppearanceStream ap = normalAppearance(annot);
                boolean shown = !annot.isHidden() && !annot.isInvisible() && (option != 1 || annot.isPrinted());
                if (shown && ap != null && annot.getRectangle() != null) {
                    drawAppearance(cs, ap, annot.getRectangle());
                }
                if (indexOf(annotsArray(page.page), dict) >= 0) {
                    takeOff(pd, page.page, dict);
                }
            }
        } catch (IOException e) {
            return false;
        }
        page.doc().dirty = true;
        return true;
    }

    /** The normal appearance stream in use (the /AS state's for state dictionaries), or null. */
    static PDAppearanceStream normalAppearance(PDAnnotation annot) {
        PDAppearanceDictionary ap = annot.getAppearance();
        if (ap == null || ap.getNormalAppearance() == null) {
            return null;
        }
        PDAppearanceEntry normal = ap.getNormalAppearance();
        if (normal.isStream()) {
            return normal.getAppearanceStream();
        }
        COSName state = annot.getAppearanceState();
        COSBase stream = state == null ? null : normal.getCOSObject() instanceof COSDictionary
                ? ((COSDictionary) normal.getCOSObject()).getDictionaryObject(state) : null;
        return stream instanceof COSStream ? new PDAppearanceStream((COSStream) stream) : null;
    }

    /** Paints an appearance into rect the way a viewer does (its matrix-mapped BBox fit to rect). */
    static void drawAppearance(PDPageContentStream cs, PDAppearanceStream ap, PDRectangle rect) throws IOException {
        PDRectangle bbox = ap.getBBox();
        if (bbox == null) {
            return;
        }
        Matrix m = ap.getMatrix();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float[][] corners = {{bbox.getLowerLeftX(), bbox.getLowerLeftY()}, {bbox.getUpperRightX(), bbox.getLowerLeftY()},
                {bbox.getLowerLeftX(), bbox.getUpperRightY()}, {bbox.getUpperRightX(), bbox.getUpperRightY()}};
        for (float[] c : corners) {
            java.awt.geom.Point2D.Float p = m.transformPoint(c[0], c[1]);
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        if (maxX - minX <= 0 || maxY - minY <= 0) {
            return;
        }
        Matrix fit = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
        fit.concatenate(Matrix.getScaleInstance(rect.getWidth() / (maxX - minX), rect.getHeight() / (maxY - minY)));
        fit.concatenate(Matrix.getTranslateInstance(-minX, -minY));
        ap.getCOSObject().setItem(COSName.SUBTYPE, COSName.FORM);
        cs.saveGraphicsState();
        cs.transform(fit);
        cs.drawForm(new PDFormXObject(ap.getCOSObject()));
        cs.restoreGraphicsState();
    }

    /**
     * Removes the glyphs of the page content's text that lie inside a redact annotation's area (its
     * quads, else its rect), each replaced by a TJ move of its width so the rest of its text stays in
     * place, paints the areas in the fill colour (/IC, black by default) and removes the redact
     * annotations.
     */
    public static boolean applyRedactions(PageState page) {
        PDDocument pd = page.doc().pd;
        List<PDRectangle> areas = new ArrayList<>();
        List<Integer> fills = new ArrayList<>();
        List<COSDictionary> redacts = new ArrayList<>();
        for (COSDictionary dict : annotDicts(page.page)) {
            if (!REDACT.getName().equals(dict.getNameAsString(COSName.SUBTYPE))) {
                continue;
            }
            redacts.add(dict);
            int fill = dict.containsKey(COSName.IC) ? colorOf(dict.getDictionaryObject(COSName.IC)) : 0xFF000000;
            RectF[] quads = quadRects(dict.getCOSArray(COSName.QUADPOINTS));
            if (quads != null && quads.length > 0) {
                for (RectF quad : quads) {
                    areas.add(pdRect(quad.left, quad.top, quad.right, quad.bottom));
                    fills.add(fill);
                }
            } else {
                areas.add(annotOf(dict).getRectangle());
                fills.add(fill);
            }
        }
        if (redacts.isEmpty()) {
            return true;
        }
        try {
            Map<Integer, COSArray> cuts = new RedactScanner(areas).scan(page.page);
            if (!cuts.isEmpty()) {
                List<Object> kept = new ArrayList<>();
                List<Object> operands = new ArrayList<>();
                int index = -1;
                for (Object token : new PDFStreamParser(page.page).parse()) {
                    if (!(token instanceof Operator)) {
                        operands.add(token);
                        continue;
                    }
                    Operator op = (Operator) token;
                    index++;
                    COSArray cut = cuts.get(index);
                    if (cut == null) {
                        kept.addAll(operands);
                        kept.add(op);
                    } else {
                        if ("\"".equals(op.getName()) && operands.size() == 3) {
                            kept.addAll(Arrays.asList(operands.get(0), Operator.getOperator("Tw"),
                                    operands.get(1), Operator.getOperator("Tc")));
                        }
                        if ("'".equals(op.getName()) || "\"".equals(op.getName())) {
                            kept.add(Operator.getOperator("T*"));
                        }
                        kept.add(cut);
                        kept.add(Operator.getOperator("TJ"));
                    }
                    operands.clear();
                }
                kept.addAll(operands);
                PDStream contents = new PDStream(pd);
                try (OutputStream out = contents.createOutputStream(COSName.FLATE_DECODE)) {
                    new ContentStreamWriter(out).writeTokens(kept);
                }
                page.page.setContents(contents);
            }
            try (PDPageContentStream cs = new PDPageContentStream(pd, page.page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                for (int i = 0; i < areas.size(); i++) {
                    PDRectangle area = areas.get(i);
                    cs.setNonStrokingColor(pdColor(fills.get(i)));
                    cs.addRect(area.getLowerLeftX(), area.getLowerLeftY(), area.getWidth(), area.getHeight());
                    cs.fill();
                }
            }
        } catch (IOException e) {
            return false;
        }
        for (COSDictionary dict : redacts) {
            takeOff(pd, page.page, dict);
        }
        page.doc().dirty = true;
        return true;
    }

    /**
     * Finds the page-level text operators (by their index among all operators) with a glyph in an
     * area, each with the TJ array that shows its text without those glyphs.
     */
    private static final class RedactScanner extends PDFStreamEngine {
        private final List<PDRectangle> areas;
        private final Map<Integer, COSArray> cuts = new HashMap<>();
        private int index = -1;
        private int current;
        private int depth;
        /** The current operator's TJ array so far, the glyph bytes not yet in it and whether a glyph went. */
        private COSArray pieces;
        private final ByteArrayOutputStream run = new ByteArrayOutputStream();
        private boolean cut;
        /** The string being shown and the offset of its next glyph's code. */
        private byte[] string;
        private int offset;

        RedactScanner(List<PDRectangle> areas) {
            this.areas = areas;
            addOperator(new BeginText(this));
            addOperator(new EndText(this));
            addOperator(new SetFontAndSize(this));
            addOperator(new ShowText(this));
            addOperator(new ShowTextAdjusted(this));
            addOperator(new ShowTextLine(this));
            addOperator(new ShowTextLineAndSpace(this));
            addOperator(new MoveText(this));
            addOperator(new MoveTextSetLeading(this));
            addOperator(new NextLine(this));
            addOperator(new SetTextLeading(this));
            addOperator(new SetMatrix(this));
            addOperator(new SetCharSpacing(this));
            addOperator(new SetWordSpacing(this));
            addOperator(new SetTextHorizontalScaling(this));
            addOperator(new SetTextRise(this));
            addOperator(new Save(this));
            addOperator(new Restore(this));
            addOperator(new Concatenate(this));
        }

        Map<Integer, COSArray> scan(PDPage page) throws IOException {
            processPage(page);
            return cuts;
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            // Operators that others run inside (T* and Tj inside ') are not counted.
            if (depth++ == 0) {
                current = ++index;
                pieces = new COSArray();
                cut = false;
            }
            try {
                super.processOperator(operator, operands);
            } finally {
                if (--depth == 0) {
                    flush();
                    if (cut) {
                        cuts.put(current, pieces);
                    }
                }
            }
        }

        private void flush() {
            if (run.size() > 0) {
                pieces.add(new COSString(run.toByteArray()));
                run.reset();
            }
        }

        /** Takes the array's items one at a time, so that its moves keep their place among the glyphs. */
        @Override
        public void showTextStrings(COSArray array) throws IOException {
            for (COSBase item : array) {
                if (item instanceof COSNumber) {
                    flush();
                    pieces.add(item);
                }
                super.showTextStrings(new COSArray(Collections.singletonList(item)));
            }
        }

        @Override
        protected void showText(byte[] string) throws IOException {
            this.string = string;
            offset = 0;
            super.showText(string);
        }

        @Override
        protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(string, offset, string.length - offset);
            font.readCode(in);
            int length = string.length - offset - in.available();
            float x = trm.getTranslateX() + displacement.getX() * trm.getScalingFactorX() / 2;
            float y = trm.getTranslateY() + trm.getScalingFactorY() * 0.35f;
            boolean hit = false;
            for (PDRectangle area : areas) {
                hit |= area.contains(x, y);
            }
            if (hit) {
                // The glyph's advance as a TJ move: its width, its character and word spacing.
                PDTextState text = getGraphicsState().getTextState();
                float spacing = text.getCharacterSpacing() + (length == 1 && code == 32 ? text.getWordSpacing() : 0);
                float size = text.getFontSize();
                flush();
                pieces.add(new COSFloat(-displacement.getX() * 1000 - (size == 0 ? 0 : spacing * 1000 / size)));
                cut = true;
            } else {
                run.write(string, offset, length);
            }
            offset += length;
        }
    }

    public static boolean resetAllForm(PageState page) {
        try {
            AnnotForms.resetPage(page);
        } catch (IOException e) {
            return false;
        }
        page.doc().dirty = true;
        return true;
    }

    // ---- CPDFDocument natives: XFDF

    /** Writes the document's annotations (not widgets) as XFDF; pdfFilePath goes to its f href. */
    public static boolean exportAnnotations(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n");
        if (pdfFilePath != null) {
            xml.append("<f href=\"").append(esc(pdfFilePath)).append("\"/>\n");
        }
        xml.append("<annots>\n");
        int pageIndex = 0;
        for (PDPage page : doc.pd.getPages()) {
            for (COSDictionary dict : annotDicts(page)) {
                xfdfAnnot(xml, pageIndex, annotOf(dict));
            }
            pageIndex++;
        }
        xml.append("</annots>\n</xfdf>\n");
        try {
            Files.write(new File(xfdfFilePath).toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return true;
    }

    private static final Set<String> XFDF_TYPES = new HashSet<>(Arrays.asList("text", "freetext", "line",
            "square", "circle", "highlight", "underline", "squiggly", "strikeout", "stamp", "ink", "sound",
            "link", "caret", "polygon", "polyline", "fileattachment"));

    private static void xfdfAnnot(StringBuilder xml, int pageIndex, PDAnnotation annot) {
        String element = annot.getSubtype() == null ? "" : annot.getSubtype().toLowerCase(Locale.ROOT);
        if (!XFDF_TYPES.contains(element)) {
            return;
        }
        COSDictionary d = annot.getCOSObject();
        PDRectangle r = annot.getRectangle();
        xml.append('<').append(element).append(attr("page", Integer.toString(pageIndex)));
        if (r != null) {
            xml.append(attr("rect", nums(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY())));
        }
        if (d.containsKey(COSName.C)) {
            xml.append(attr("color", hex(colorOf(d.getDictionaryObject(COSName.C)))));
        }
        xml.append(attr("name", d.getString(COSName.NM))).append(attr("date", d.getString(COSName.M)))
                .append(attr("title", d.getString(COSName.T))).append(attr("subject", d.getString(COSName.SUBJ)))
                .append(attr("creationdate", d.getString(COSName.CREATION_DATE)));
        if (annot.isPrinted()) {
            xml.append(attr("flags", "print"));
        }
        if (d.containsKey(COSName.CA)) {
            xml.append(attr("opacity", nums(d.getFloat(COSName.CA))));
        }
        COSDictionary bs = d.getCOSDictionary(COSName.BS);
        if (bs != null) {
            PDBorderStyleDictionary border = new PDBorderStyleDictionary(bs);
            xml.append(attr("width", nums(border.getWidth())));
            if (PDBorderStyleDictionary.STYLE_DASHED.equals(border.getStyle())) {
                xml.append(attr("style", "dash"));
                if (border.getDashStyle() != null) {
                    xml.append(attr("dashes", nums(border.getDashStyle().getDashArray())));
                }
            }
        }
        if (d.containsKey(COSName.IC)) {
            xml.append(attr("interior-color", hex(colorOf(d.getDictionaryObject(COSName.IC)))));
        }
        COSArray fringe = d.getCOSArray(COSName.RD);
        if (fringe != null && fringe.size() == 4) {
            xml.append(attr("fringe", nums(fringe.toFloatArray())));
        }
        StringBuilder children = new StringBuilder();
        switch (element) {
            case "highlight":
            case "underline":
            case "squiggly":
            case "strikeout":
                COSArray quads = d.getCOSArray(COSName.QUADPOINTS);
                xml.append(attr("coords", quads == null ? null : nums(quads.toFloatArray())));
                break;
            case "line":
                float[] l = ((PDAnnotationLine) annot).getLine();
                if (l != null && l.length == 4) {
                    xml.append(attr("start", nums(l[0], l[1]))).append(attr("end", nums(l[2], l[3])));
                }
                xml.append(attr("head", ((PDAnnotationLine) annot).getStartPointEndingStyle()))
                        .append(attr("tail", ((PDAnnotationLine) annot).getEndPointEndingStyle()));
                break;
            case "ink":
                children.append("<inklist>");
                float[][] paths = ((PDAnnotationInk) annot).getInkList();
                for (float[] path : paths) {
                    children.append("<gesture>");
                    for (int i = 0; i + 1 < path.length; i += 2) {
                        children.append(i == 0 ? "" : ";").append(nums(path[i], path[i + 1]));
                    }
                    children.append("</gesture>");
                }
                children.append("</inklist>");
                break;
            case "freetext":
                PDAnnotationFreeText freeText = (PDAnnotationFreeText) annot;
                xml.append(attr("justification", new String[]{"left", "centered", "right"}[Math.max(0, Math.min(2, freeText.getQ()))]));
                if (freeText.getDefaultAppearance() != null) {
                    children.append("<defaultappearance>").append(esc(freeText.getDefaultAppearance())).append("</defaultappearance>");
                }
                break;
            case "text":
            case "stamp":
                xml.append(attr("icon", d.getNameAsString(COSName.NAME)));
                break;
            case "link":
                PDAction action = ((PDAnnotationLink) annot).getAction();
                if (action instanceof PDActionURI) {
                    children.append("<OnActivation><Action><URI").append(attr("Name", ((PDActionURI) action).getURI()))
                            .append("/></Action></OnActivation>");
                }
                break;
            default:
                break;
        }
        xml.append('>');
        if (annot.getContents() != null) {
            xml.append("<contents>").append(esc(annot.getContents())).append("</contents>");
        }
        xml.append(children).append("</").append(element).append(">\n");
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static String nums(float... values) {
        StringBuilder s = new StringBuilder();
        for (float value : values) {
            s.append(s.length() == 0 ? "" : ",").append(Da.num(value));
        }
        return s.toString();
    }

    /** Adds the annotations of an XFDF file to the pages they name, with appearances built. */
    public static boolean importAnnotations(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        try (FDFDocument fdf = Loader.loadXFDF(new File(xfdfFilePath))) {
            for (FDFAnnotation fdfAnnot : fdf.getCatalog().getFDF().getAnnotations()) {
                Integer pageIndex = fdfAnnot.getPage();
                if (pageIndex == null || pageIndex < 0 || pageIndex >= doc.pd.getNumberOfPages()) {
                    continue;
                }
                COSDictionary dict = fdfAnnot.getCOSObject();
                dict.removeItem(PAGE_KEY);
                PDPage page = doc.pd.getPage(pageIndex);
                PDAnnotation annot = PDAnnotation.createAnnotation(dict);
                annot.setPage(page);
                annotsArray(page).add(dict);
                annot.constructAppearances(doc.pd);
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    public static boolean exportWidgets(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        return exportCustomWidgets(doc, docPtr, xfdfFilePath, pdfFilePath, null);
    }

    /** The form fields as XFDF; with a filter list only the top-level fields it names. */
    public static boolean exportCustomWidgets(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath, String[] filterList) {
        PDAcroForm form = doc.pd.getDocumentCatalog().getAcroForm();
        if (form == null) {
            return false;
        }
        try (FDFDocument fdf = form.exportFDF()) {
            if (filterList != null) {
                List<FDFField> fields = new ArrayList<>();
                for (FDFField field : fdf.getCatalog().getFDF().getFields()) {
                    if (Arrays.asList(filterList).contains(field.getPartialFieldName())) {
                        fields.add(field);
                    }
                }
                fdf.getCatalog().getFDF().setFields(fields);
            }
            if (pdfFilePath != null) {
                fdf.getCatalog().getFDF().setFile(new PDSimpleFileSpecification(new org.apache.pdfbox.cos.COSString(pdfFilePath)));
            }
            fdf.saveXFDF(new File(xfdfFilePath));
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return true;
    }

    /** Sets the form field values named in an XFDF file and rebuilds their appearances. */
    public static boolean importCustomWidgets(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        PDAcroForm form = doc.pd.getDocumentCatalog().getAcroForm();
        if (form == null) {
            return false;
        }
        try (FDFDocument fdf = Loader.loadXFDF(new File(xfdfFilePath))) {
            form.importFDF(fdf);
            form.refreshAppearances();
        } catch (IOException | RuntimeException e) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    // ---- CPDFDocument natives: signatures

    /** The document's signed signature fields, in field order. */
    static List<PDSignatureField> signedFields(PDDocument pd) {
        List<PDSignatureField> fields = new ArrayList<>();
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                if (field instanceof PDSignatureField && field.getCOSObject().getDictionaryObject(COSName.V) instanceof COSDictionary) {
                    fields.add((PDSignatureField) field);
                }
            }
        }
        return fields;
    }

    static COSDictionary signatureDict(PDSignatureField field) {
        return (COSDictionary) field.getCOSObject().getDictionaryObject(COSName.V);
    }

    public static int getSignatureCount(DocState doc, long docPtr) {
        return signedFields(doc.pd).size();
    }

    public static CPDFSignature getPdfSignature(DocState doc, long docPtr, int index) {
        List<PDSignatureField> fields = signedFields(doc.pd);
        if (index < 0 || index >= fields.size()) {
            return null;
        }
        return new CPDFSignature(Engine.handleOf(signatureDict(fields.get(index))));
    }

    /** The engine names no widget here, so there is none to read a signature from. */
    public static CPDFSignature pdfSignatureByWidget(DocState doc, long docPtr) {
        return null;
    }

    /** Takes the signature value off its field (and the DocMDP entry that names it); the document keeps the change in memory. */
    public static boolean removeSignature(DocState doc, long docPtr, long signaturePtr, boolean bufSaveOrSaveAs) {
        Object signature = Engine.get(signaturePtr);
        for (PDSignatureField field : signedFields(doc.pd)) {
            if (signatureDict(field) != signature) {
                continue;
            }
            field.getCOSObject().removeItem(COSName.V);
            COSDictionary perms = doc.pd.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
            if (perms != null && perms.getDictionaryObject(COSName.DOCMDP) == signature) {
                perms.removeItem(COSName.DOCMDP);
            }
            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget widget : field.getWidgets()) {
                AnnotAp.signatureAppearance(doc.pd, widget, null);
            }
            doc.dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Signs the signature field of annotPtr and writes the document, with the signature appended
     * as an incremental update, to filePath. The signature value is a plain SHA-256 digest of the
     * signed bytes (no certificate is given); mdp (1..3) adds a DocMDP transform with that
     * permission.
     */
    public static boolean writeSignatureToPath(DocState doc, long docPtr, long annotPtr, String filePath, String reason,
                                               String location, String contact, String date, String issuser, int mdp) {
        try (OutputStream out = new FileOutputStream(filePath)) {
            return sign(doc, annotPtr, out, reason, location, contact, date, issuser, mdp);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * As writeSignatureToPath, for a document known by a descriptor: filePath is a path or the
     * document's Uri, which is written through the content resolver. The engine holds the
     * document's bytes already, so it does not read fd.
     */
    public static boolean writeSignatureFdToPath(DocState doc, long docPtr, long annotPtr, int fd, String filePath, String reason,
                                                 String location, String contact, String date, int mdp) {
        Uri uri = Uri.parse(filePath);
        try (OutputStream out = uri.getScheme() == null ? new FileOutputStream(filePath)
                : RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri, "wt")) {
            return out != null && sign(doc, annotPtr, out, reason, location, contact, date, null, mdp);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean sign(DocState doc, long annotPtr, OutputStream out, String reason, String location,
                                String contact, String date, String issuser, int mdp) throws IOException {
        AnnotState annot = Engine.get(annotPtr);
        PDField field = annot == null ? null : AnnotForms.fieldOf(annot);
        if (!(field instanceof PDSignatureField)) {
            return false;
        }
        PDSignatureField sigField = (PDSignatureField) field;
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setName(issuser);
        signature.setReason(reason);
        signature.setLocation(location);
        signature.setContactInfo(contact);
        Calendar signDate = date == null ? null : DateConverter.toCalendar(date);
        signature.setSignDate(signDate != null ? signDate : Calendar.getInstance());
        if (mdp >= 1 && mdp <= 3) {
            setDocMdp(doc.pd, signature, mdp);
        }
        // PDFBox signs the field that holds the signature and blanks its widget (an invisible
        // signature); the widget keeps its place and gets a signed appearance instead.
        org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget widget = sigField.getWidgets().get(0);
        PDRectangle rect = widget.getRectangle();
        sigField.getCOSObject().setItem(COSName.V, signature);
        doc.pd.addSignature(signature, content -> {
            try {
                return MessageDigest.getInstance("SHA-256").digest(content.readAllBytes());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        });
        widget.setRectangle(rect);
        AnnotAp.signatureAppearance(doc.pd, widget, signature);
        doc.pd.saveIncremental(out);
        return true;
    }

    private static void setDocMdp(PDDocument pd, PDSignature signature, int permission) {
        COSDictionary params = new COSDictionary();
        params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
        params.setInt(COSName.P, permission);
        params.setName(COSName.V, "1.2");
        COSDictionary reference = new COSDictionary();
        reference.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
        reference.setItem(COSName.getPDFName("TransformMethod"), COSName.DOCMDP);
        reference.setItem(COSName.getPDFName("TransformParams"), params);
        COSArray references = new COSArray();
        references.add(reference);
        signature.getCOSObject().setItem(COSName.getPDFName("Reference"), references);
        COSDictionary perms = new COSDictionary();
        perms.setItem(COSName.DOCMDP, signature);
        pd.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
    }

    // ---- attribute snapshots (CPDFAnnotationUndoAttr)

    /** Keys that link an annotation to other objects; a snapshot leaves them as they are. */
    private static final Set<COSName> LINKS = new HashSet<>(Arrays.asList(COSName.P, COSName.PARENT,
            COSName.POPUP, COSName.IRT, COSName.KIDS));

    /** A deep copy of the annotation's own entries. */
    static COSDictionary snapshot(COSDictionary dict) {
        COSDictionary copy = new COSDictionary();
        for (COSName key : dict.keySet()) {
            if (!LINKS.contains(key)) {
                copy.setItem(key, deepCopy(dict.getDictionaryObject(key), 0));
            }
        }
        return copy;
    }

    /** Replaces the annotation's own entries by a snapshot's. */
    static void restore(COSDictionary dict, COSDictionary snapshot) {
        for (COSName key : new ArrayList<>(dict.keySet())) {
            if (!LINKS.contains(key)) {
                dict.removeItem(key);
            }
        }
        for (COSName key : snapshot.keySet()) {
            dict.setItem(key, deepCopy(snapshot.getDictionaryObject(key), 0));
        }
    }

    private static COSBase deepCopy(COSBase base, int depth) {
        if (base instanceof COSObject) {
            base = ((COSObject) base).getObject();
        }
        if (depth > 32) {
            return base;
        }
        if (base instanceof COSStream) {
            COSStream source = (COSStream) base;
            COSStream copy = new COSStream();
            for (COSName key : source.keySet()) {
                if (!COSName.LENGTH.equals(key)) {
                    copy.setItem(key, deepCopy(source.getDictionaryObject(key), depth + 1));
                }
            }
            try (InputStream in = source.createRawInputStream(); OutputStream out = copy.createRawOutputStream()) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return copy;
        }
        if (base instanceof COSDictionary) {
            COSDictionary source = (COSDictionary) base;
            COSName type = source.getCOSName(COSName.TYPE);
            if (COSName.PAGE.equals(type) || COSName.PAGES.equals(type) || COSName.ANNOT.equals(type)) {
                return source;
            }
            COSDictionary copy = new COSDictionary();
            for (COSName key : source.keySet()) {
                copy.setItem(key, deepCopy(source.getDictionaryObject(key), depth + 1));
            }
            return copy;
        }
        if (base instanceof COSArray) {
            COSArray copy = new COSArray();
            for (int i = 0; i < ((COSArray) base).size(); i++) {
                COSBase item = ((COSArray) base).getObject(i);
                copy.add(item == null ? org.apache.pdfbox.cos.COSNull.NULL : deepCopy(item, depth + 1));
            }
            return copy;
        }
        return base;
    }
}
