/*
 * Stand-in for the native engine behind CPDFEditPage: the in-memory edit model of one page. It is
 * read from the page with PDFBox (text positions grouped into lines and lines into text areas;
 * image XObjects with their CTM frames as image areas), keeps the undo history as snapshots of the
 * areas, the find hits, and after each change writes the page content anew: the page's own
 * operators minus those of changed or removed areas, then every changed area drawn anew. So the
 * page's render and a save show the edits without more work.
 */
package pdfengine;

import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EditPageModel {

    interface Body<T> {
        T run() throws IOException;
    }

    /** The areas' order and states before a change, and the area it touched. */
    static final class Snapshot {
        final List<Long> order;
        final Map<Long, EditAreaModel> states = new HashMap<>();
        long touched;

        Snapshot(List<Long> order, long touched) {
            this.order = new ArrayList<>(order);
            this.touched = touched;
        }
    }

    /** What copyArea/cutArea put on the engine's clipboard (a handle of its own). */
    static final class Clip {
        final EditAreaModel area;

        Clip(EditAreaModel area) {
            this.area = area;
        }
    }

    final long docPtr;
    final PDPage page;
    /** This model's handle (the editPagePtr). */
    long handle;
    boolean ended;
    /** Handles of the live areas, in order. */
    final List<Long> order = new ArrayList<>();
    CPDFEditPage.EditUndoRedoCallback callback;
    List<CPDFEditFindSelection> found;

    private List<Object> base = new ArrayList<>();
    private final List<EditAreaModel> fromPage = new ArrayList<>();
    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final Deque<Snapshot> redo = new ArrayDeque<>();
    private boolean dragging;
    /** The page's /Contents as last read or written, to see a change made by others. */
    private COSBase contents;
    private final Map<Standard14Fonts.FontName, PDType1Font> standardFonts = new HashMap<>();
    private final Map<Float, COSName> alphaNames = new HashMap<>();

    EditPageModel(long docPtr, PDPage page) {
        this.docPtr = docPtr;
        this.page = page;
    }

    PDDocument pd() {
        return ((DocState) Engine.get(docPtr)).pd;
    }

    int pageIndex() {
        return pd().getPages().indexOf(page);
    }

    PDResources resources() {
        PDResources res = page.getResources();
        if (res == null) {
            res = new PDResources();
            page.setResources(res);
        }
        return res;
    }

    <T extends EditAreaModel> T area(long handle) {
        return Engine.get(handle);
    }

    long add(EditAreaModel a) {
        a.handle = Engine.put(a);
        order.add(a.handle);
        return a.handle;
    }

    CPDFEditArea wrap(long h) {
        if (!order.contains(h)) {
            return null;
        }
        return area(h) instanceof EditTextModel ? new CPDFEditTextArea(handle, h) : new CPDFEditImageArea(handle, h);
    }

    boolean isStale() {
        return page.getCOSObject().getDictionaryObject(COSName.CONTENTS) != contents;
    }

    // ---- reading the page ----

    /** Collects the page's glyphs and images with the index of the top-level operator that drew them. */
    private static final class Collector extends PDFTextStripper {
        final List<EditTextModel.TChar> chars = new ArrayList<>();
        final List<Integer> charOps = new ArrayList<>();
        final List<Object[]> images = new ArrayList<>();
        int opIndex = -1;
        String opName = "";
        int nest;

        Collector() {
            addOperator(new SetNonStrokingColor(this));
            addOperator(new SetNonStrokingColorN(this));
            addOperator(new SetNonStrokingColorSpace(this));
            addOperator(new SetNonStrokingDeviceRGBColor(this));
            addOperator(new SetNonStrokingDeviceGrayColor(this));
            addOperator(new SetNonStrokingDeviceCMYKColor(this));
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            // Operators that call others (', ", TD, Do of a form) run theirs at nest > 0.
            if (nest == 0) {
                opIndex++;
                opName = operator.getName();
                if ("Do".equals(opName) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                    PDXObject xobject = getResources().getXObject((COSName) operands.get(0));
                    if (xobject instanceof PDImageXObject) {
                        images.add(new Object[]{xobject, operands.get(0),
                                getGraphicsState().getCurrentTransformationMatrix().clone(), opIndex});
                    }
                }
            }
            nest++;
            try {
                super.processOperator(operator, operands);
            } finally {
                nest--;
            }
        }

        @Override
        protected void processTextPosition(TextPosition tp) {
            String u = tp.getUnicode();
            if (u == null || u.isEmpty() || !("Tj".equals(opName) || "TJ".equals(opName) || "'".equals(opName) || "\"".equals(opName))) {
                return;
            }
            PDRectangle crop = getCurrentPage().getCropBox();
            Matrix m = tp.getTextMatrix();
            EditTextModel.TChar c = new EditTextModel.TChar();
            c.s = u;
            c.x = m.getTranslateX() + crop.getLowerLeftX();
            c.y = m.getTranslateY() + crop.getLowerLeftY();
            c.size = m.getScalingFactorY();
            c.w = tp.getWidth();
            c.font = tp.getFont();
            int[] codes = tp.getCharacterCodes();
            boolean twoBytes = c.font instanceof PDType0Font;
            c.codes = new byte[codes.length * (twoBytes ? 2 : 1)];
            for (int i = 0, k = 0; i < codes.length; i++) {
                if (twoBytes) {
                    c.codes[k++] = (byte) (codes[i] >> 8);
                }
                c.codes[k++] = (byte) codes[i];
            }
            int rgb = 0;
            try {
                rgb = getGraphicsState().getNonStrokingColor().toRGB();
            } catch (IOException | RuntimeException e) {
                // a pattern or unknown colour space: black
            }
            int alpha = (int) Math.round(getGraphicsState().getNonStrokeAlphaConstant() * 255);
            c.color = (alpha << 24) | (rgb & 0xFFFFFF);
            chars.add(c);
            charOps.add(opIndex);
        }
    }

    /** (Re)reads the page into the model; the history starts empty. */
    void load() throws IOException {
        order.clear();
        fromPage.clear();
        undo.clear();
        redo.clear();
        found = null;
        dragging = false;
        base = page.hasContents() ? new PDFStreamParser(page).parse() : new ArrayList<>();
        contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        Collector collector = new Collector();
        collector.setStartPage(pageIndex() + 1);
        collector.setEndPage(pageIndex() + 1);
        collector.getText(pd());

        // Glyphs into lines: same baseline, going on to the right without a wide gap.
        List<List<EditTextModel.TChar>> lines = new ArrayList<>();
        List<Set<Integer>> lineOps = new ArrayList<>();
        for (int i = 0; i < collector.chars.size(); i++) {
            EditTextModel.TChar c = collector.chars.get(i);
            List<EditTextModel.TChar> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            boolean same = false;
            if (line != null) {
                EditTextModel.TChar p = line.get(line.size() - 1);
                float s = Math.max(p.size, c.size);
                same = Math.abs(c.y - p.y) < 0.3f * s && c.x > p.x - 0.5f * s && c.x - (p.x + p.w) < 2.5f * s;
            }
            if (!same) {
                line = new ArrayList<>();
                lines.add(line);
                lineOps.add(new HashSet<>());
            }
            line.add(c);
            lineOps.get(lineOps.size() - 1).add(collector.charOps.get(i));
        }
        // Lines into areas: the next line close below, overlapping horizontally.
        EditTextModel area = null;
        for (int i = 0; i < lines.size(); i++) {
            List<EditTextModel.TChar> line = lines.get(i);
            StringBuilder text = new StringBuilder();
            float l = Float.MAX_VALUE, r = -Float.MAX_VALUE, size = 0;
            for (EditTextModel.TChar c : line) {
                text.append(c.s);
                l = Math.min(l, c.x);
                r = Math.max(r, c.x + c.w);
                size = Math.max(size, c.size);
            }
            if (text.toString().trim().isEmpty()) {
                continue;
            }
            boolean join = false;
            if (area != null) {
                List<EditTextModel.TChar> prev = area.sections.get(area.sections.size() - 1);
                float dy = prev.get(0).y - line.get(0).y;
                join = dy > 0.3f * size && dy < 1.8f * size && l < area.frame.right && r > area.frame.left;
            }
            if (!join) {
                area = new EditTextModel(this);
                EditTextModel.TChar first = line.get(0);
                area.font = first.font;
                area.size = first.size;
                area.color = first.color;
                add(area);
                fromPage.add(area);
            }
            area.sections.add(line);
            area.ops.addAll(lineOps.get(i));
            area.refresh();
        }
        for (Long h : new ArrayList<>(order)) {
            EditTextModel t = area(h);
            if (t.sections.size() > 1) {
                float gaps = t.sections.get(0).get(0).y - t.sections.get(t.sections.size() - 1).get(0).y;
                t.lineFactor = Math.max(1f, Math.min(3f, gaps / (t.sections.size() - 1) / t.size));
            }
        }
        for (Object[] im : collector.images) {
            Matrix m = (Matrix) im[2];
            EditImageModel a = new EditImageModel(this);
            float l = Float.MAX_VALUE, t = -Float.MAX_VALUE, r = -Float.MAX_VALUE, b = Float.MAX_VALUE;
            for (float[] p : new float[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                float x = m.getScaleX() * p[0] + m.getShearX() * p[1] + m.getTranslateX();
                float y = m.getShearY() * p[0] + m.getScaleY() * p[1] + m.getTranslateY();
                l = Math.min(l, x);
                r = Math.max(r, x);
                t = Math.max(t, y);
                b = Math.min(b, y);
            }
            a.frame = new RectF(l, t, r, b);
            a.clip = new RectF(a.frame);
            a.fromPage((PDImageXObject) im[0], (COSName) im[1], m);
            a.ops.add((Integer) im[3]);
            add(a);
            fromPage.add(a);
        }
    }

    // ---- writing the page ----

    static void op(List<Object> out, String name, Object... operands) {
        for (Object o : operands) {
            out.add(o instanceof Float ? new COSFloat((Float) o) : o);
        }
        out.add(Operator.getOperator(name));
    }

    COSName fontName(PDFont font) {
        COSDictionary fonts = resources().getCOSObject().getCOSDictionary(COSName.FONT);
        if (fonts != null) {
            for (COSName name : fonts.keySet()) {
                if (fonts.getDictionaryObject(name) == font.getCOSObject()) {
                    return name;
                }
            }
        }
        return resources().add(font);
    }

    COSName alphaName(float alpha) {
        COSName name = alphaNames.get(alpha);
        if (name == null) {
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant(alpha);
            gs.setStrokingAlphaConstant(alpha);
            name = resources().add(gs);
            alphaNames.put(alpha, name);
        }
        return name;
    }

    PDType1Font standardFont(String fontName, boolean bold, boolean italic) {
        String n = fontName == null ? "" : fontName.toLowerCase();
        int style = (bold ? 1 : 0) + (italic ? 2 : 0);
        Standard14Fonts.FontName[] family;
        if (n.contains("times")) {
            family = new Standard14Fonts.FontName[]{Standard14Fonts.FontName.TIMES_ROMAN, Standard14Fonts.FontName.TIMES_BOLD,
                    Standard14Fonts.FontName.TIMES_ITALIC, Standard14Fonts.FontName.TIMES_BOLD_ITALIC};
        } else if (n.contains("courier")) {
            family = new Standard14Fonts.FontName[]{Standard14Fonts.FontName.COURIER, Standard14Fonts.FontName.COURIER_BOLD,
                    Standard14Fonts.FontName.COURIER_OBLIQUE, Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE};
        } else {
            family = new Standard14Fonts.FontName[]{Standard14Fonts.FontName.HELVETICA, Standard14Fonts.FontName.HELVETICA_BOLD,
                    Standard14Fonts.FontName.HELVETICA_OBLIQUE, Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE};
        }
        return standardFonts.computeIfAbsent(family[style], PDType1Font::new);
    }

    /**
     * A typed character in the style of another. The style's font is kept when it is not embedded
     * (an embedded one may be a subset without the glyph) and can encode it; else Helvetica.
     */
    EditTextModel.TChar newChar(String s, EditTextModel.TChar style) {
        EditTextModel.TChar c = new EditTextModel.TChar();
        c.s = s;
        c.size = style.size > 0 ? style.size : 12;
        c.color = style.color;
        PDFont font = style.font;
        String shown = s;
        byte[] codes = null;
        if (font != null && !font.isEmbedded()) {
            codes = encode(font, s);
        }
        if (codes == null) {
            font = standardFont(null, false, false);
            codes = encode(font, s);
            if (codes == null) {
                shown = "?";
                codes = encode(font, shown);
            }
        }
        c.font = font;
        c.codes = codes;
        try {
            c.w = font.getStringWidth(shown) / 1000 * c.size;
        } catch (IOException | RuntimeException e) {
            c.w = c.size / 2;
        }
        return c;
    }

    private static byte[] encode(PDFont font, String s) {
        try {
            return font.encode(s);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes the page content: its own operators less those of changed areas, then those areas anew. */
    void write() throws IOException {
        Set<Integer> drop = new HashSet<>();
        Set<EditAreaModel> drawn = new LinkedHashSet<>();
        for (EditAreaModel a : fromPage) {
            if (a.changed || !order.contains(a.handle)) {
                drop.addAll(a.ops);
            }
        }
        for (Long h : order) {
            if (area(h).changed) {
                drawn.add(area(h));
            }
        }
        // An unchanged area that shares a dropped operator is drawn anew as well.
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Long h : order) {
                EditAreaModel a = area(h);
                if (!drawn.contains(a) && !Collections.disjoint(a.ops, drop)) {
                    drawn.add(a);
                    drop.addAll(a.ops);
                    grew = true;
                }
            }
        }
        List<Object> out = new ArrayList<>();
        op(out, "q");
        List<Object> operands = new ArrayList<>();
        int index = 0;
        for (Object token : base) {
            if (!(token instanceof Operator)) {
                operands.add(token);
                continue;
            }
            String name = ((Operator) token).getName();
            if (drop.contains(index++) && !operands.isEmpty()) {
                int last = operands.size() - 1;
                if ("Do".equals(name)) {
                    operands.clear();
                    continue;
                } else if ("TJ".equals(name)) {
                    operands.set(last, new COSArray());
                } else if ("Tj".equals(name) || "'".equals(name) || "\"".equals(name)) {
                    operands.set(last, new COSString(new byte[0]));
                }
            }
            out.addAll(operands);
            out.add(token);
            operands.clear();
        }
        out.addAll(operands);
        op(out, "Q");
        for (EditAreaModel a : drawn) {
            if (a instanceof EditImageModel) {
                a.draw(out);
            }
        }
        for (EditAreaModel a : drawn) {
            if (a instanceof EditTextModel) {
                a.draw(out);
            }
        }
        PDStream stream = new PDStream(pd());
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(os).writeTokens(out);
        }
        page.setContents(stream);
        contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        // Marked for incremental saves.
        page.getCOSObject().setNeedToBeUpdated(true);
        COSDictionary res = resources().getCOSObject();
        res.setNeedToBeUpdated(true);
        for (COSName kind : new COSName[]{COSName.FONT, COSName.XOBJECT, COSName.EXT_G_STATE}) {
            if (res.getCOSDictionary(kind) != null) {
                res.getCOSDictionary(kind).setNeedToBeUpdated(true);
            }
        }
        ((DocState) Engine.get(docPtr)).dirty = true;
    }

    // ---- changes and history ----

    private Snapshot snap(long touched) {
        Snapshot s = new Snapshot(order, touched);
        for (Long h : order) {
            s.states.put(h, area(h).copy(this));
        }
        return s;
    }

    private void restore(Snapshot s) {
        order.clear();
        order.addAll(s.order);
        for (Map.Entry<Long, EditAreaModel> e : s.states.entrySet()) {
            area(e.getKey()).set(e.getValue());
        }
    }

    /** For setFrame while dragging: true for the first step, which is the one recorded for undo. */
    synchronized boolean dragStep(boolean isMouseUp) {
        boolean first = !dragging;
        dragging = !isMouseUp;
        return first;
    }

    /**
     * Runs a change, writes the page and reports the history. With record, the state before it is
     * kept for undo unless the change gives null or false. Unless a drag goes on, the change also
     * tells the page's view to update (reload its areas and render).
     */
    synchronized <T> T change(long touched, boolean record, Body<T> body) {
        Snapshot before = record ? snap(touched) : null;
        T result;
        try {
            result = body.run();
            write();
        } catch (IOException e) {
            return null;
        }
        if (before != null && result != null && !Boolean.FALSE.equals(result)) {
            if (result instanceof CPDFEditArea) {
                before.touched = ((CPDFEditArea) result).getPtr();
            }
            undo.push(before);
            redo.clear();
            report(!dragging);
        } else if (!dragging && callback != null) {
            callback.onUpdateUI(pageIndex());   // e.g. a drag's end: only its first step is recorded
        }
        return result;
    }

    synchronized boolean canUndo() {
        return !undo.isEmpty();
    }

    synchronized boolean canRedo() {
        return !redo.isEmpty();
    }

    synchronized CPDFEditArea undo() {
        return step(undo, redo);
    }

    synchronized CPDFEditArea redo() {
        return step(redo, undo);
    }

    private CPDFEditArea step(Deque<Snapshot> from, Deque<Snapshot> to) {
        if (from.isEmpty()) {
            return null;
        }
        Snapshot s = from.pop();
        to.push(snap(s.touched));
        restore(s);
        try {
            write();
        } catch (IOException e) {
            return null;
        }
        report(true);
        return wrap(s.touched);
    }

    /** The engine tells the page's view about its history (and, unless a drag goes on, to redraw). */
    private void report(boolean updateUI) {
        if (callback == null) {
            return;
        }
        int index = pageIndex();
        callback.onUndoRedoCallback(index, !undo.isEmpty(), !redo.isEmpty());
        if (updateUI) {
            callback.onUpdateUI(index);
        }
    }
}
