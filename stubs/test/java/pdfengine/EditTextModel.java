/*
 * Stand-in for the native engine behind CPDFEditTextArea: a text block as sections (paragraphs,
 * split at '\n') of characters, each with its page-space position, advance, font, size and colour.
 * A block read from the page keeps the glyph positions found there until it is edited or resized;
 * then it is laid out anew from its frame's top left (wrapping at the frame width once the frame
 * was given or resized). A position inside the block is {section, index in section}; the SDK's
 * places are {section, line in section, char in line}.
 */
package pdfengine;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditCharPlace;
import com.bririzo.core.edit.CPDFEditSelection;

import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class EditTextModel extends EditAreaModel {

    /** Ascent and descent as parts of the font size, for caret, selection and frame boxes. */
    static final float ASC = 0.8f;
    static final float DESC = 0.2f;

    static final class TChar {
        String s;
        float x;
        float y;
        float w;
        float size;
        PDFont font;
        byte[] codes;
        int color;

        TChar copy() {
            TChar c = new TChar();
            c.s = s;
            c.x = x;
            c.y = y;
            c.w = w;
            c.size = size;
            c.font = font;
            c.codes = codes;
            c.color = color;
            return c;
        }
    }

    static final class Line {
        int section;
        int lineInSection;
        int start;
        int end;
        float x;
        float y;
        float size;
    }

    List<List<TChar>> sections = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    RectF frame = new RectF();
    /** False while the characters stand where the page drew them. */
    boolean laidOut;
    boolean wrap;
    float wrapWidth;
    int align;
    /** Style of text typed where no character is beside it. */
    PDFont font;
    float size = 12;
    int color = 0xFF000000;
    float lineFactor = 1.2f;

    EditTextModel(EditPageModel page) {
        super(page);
    }

    @Override
    EditAreaModel copy(EditPageModel owner) {
        EditTextModel t = new EditTextModel(owner);
        copyBase(t);
        t.copyText(this);
        return t;
    }

    @Override
    void set(EditAreaModel from) {
        copyText((EditTextModel) from);
        from.copyBase(this);
    }

    private void copyText(EditTextModel o) {
        sections = new ArrayList<>();
        for (List<TChar> s : o.sections) {
            List<TChar> cs = new ArrayList<>();
            for (TChar c : s) {
                cs.add(c.copy());
            }
            sections.add(cs);
        }
        frame = new RectF(o.frame);
        laidOut = o.laidOut;
        wrap = o.wrap;
        wrapWidth = o.wrapWidth;
        align = o.align;
        font = o.font;
        size = o.size;
        color = o.color;
        lineFactor = o.lineFactor;
        refresh();
    }

    @Override
    RectF frame() {
        return new RectF(frame);
    }

    @Override
    void setFrame(RectF f) {
        f = normalized(f);
        if (Math.abs(f.width() - frame.width()) < 0.01f && Math.abs(height(f) - height(frame)) < 0.01f) {
            translate(f.left - frame.left, f.top - frame.top);
            return;
        }
        wrap = true;
        wrapWidth = f.width();
        frame.left = f.left;
        frame.top = f.top;
        laidOut = true;
        refresh();
    }

    void translate(float dx, float dy) {
        for (List<TChar> s : sections) {
            for (TChar c : s) {
                c.x += dx;
                c.y += dy;
            }
        }
        frame.offset(dx, dy);
        refresh();
    }

    /** Recomputes lines and frame: from the page's positions, or by a new layout. */
    void refresh() {
        lines.clear();
        if (laidOut) {
            layout();
            return;
        }
        float l = Float.MAX_VALUE, t = -Float.MAX_VALUE, r = -Float.MAX_VALUE, b = Float.MAX_VALUE;
        for (int s = 0; s < sections.size(); s++) {
            List<TChar> cs = sections.get(s);
            Line line = new Line();
            line.section = s;
            line.end = cs.size();
            line.size = size;
            line.x = frame.left;
            line.y = frame.top - ASC * size;
            if (!cs.isEmpty()) {
                line.x = cs.get(0).x;
                line.y = cs.get(0).y;
                line.size = 0;
            }
            for (TChar c : cs) {
                line.size = Math.max(line.size, c.size);
                l = Math.min(l, c.x);
                r = Math.max(r, c.x + c.w);
                t = Math.max(t, c.y + ASC * c.size);
                b = Math.min(b, c.y - DESC * c.size);
            }
            lines.add(line);
        }
        if (l != Float.MAX_VALUE) {
            frame.set(l, t, r, b);
        }
    }

    private void layout() {
        float y = 0;
        float right = frame.left;
        for (int s = 0; s < sections.size(); s++) {
            List<TChar> cs = sections.get(s);
            int start = 0;
            int n = 0;
            do {
                int end = start;
                int lastBreak = -1;
                float w = 0;
                while (end < cs.size()) {
                    TChar c = cs.get(end);
                    if (wrap && end > start && w + c.w > wrapWidth + 0.01f) {
                        break;
                    }
                    w += c.w;
                    end++;
                    if (" ".equals(c.s)) {
                        lastBreak = end;
                    }
                }
                if (end < cs.size() && lastBreak > start) {
                    end = lastBreak;
                }
                float lineWidth = 0;
                float lineSize = end > start ? 0 : (start > 0 ? cs.get(start - 1).size : size);
                for (int i = start; i < end; i++) {
                    lineWidth += cs.get(i).w;
                    lineSize = Math.max(lineSize, cs.get(i).size);
                }
                y = lines.isEmpty() ? frame.top - ASC * lineSize : y - lineFactor * lineSize;
                float x = frame.left;
                if (wrap && align == 1) {
                    x += (wrapWidth - lineWidth) / 2;
                } else if (wrap && align == 2) {
                    x += wrapWidth - lineWidth;
                }
                Line line = new Line();
                line.section = s;
                line.lineInSection = n++;
                line.start = start;
                line.end = end;
                line.x = x;
                line.y = y;
                line.size = lineSize;
                lines.add(line);
                for (int i = start; i < end; i++) {
                    TChar c = cs.get(i);
                    c.x = x;
                    c.y = y;
                    x += c.w;
                }
                right = Math.max(right, frame.left + lineWidth);
                start = end;
            } while (start < cs.size());
        }
        Line last = lines.get(lines.size() - 1);
        frame.right = wrap ? frame.left + wrapWidth : right;
        frame.bottom = last.y - DESC * last.size;
    }

    // ---- positions and places ----

    static int cmp(int[] a, int[] b) {
        return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
    }

    Line lineOf(int[] pos) {
        Line found = null;
        for (Line l : lines) {
            if (l.section == pos[0]) {
                found = l;
                if (pos[1] < l.end) {
                    break;
                }
            }
        }
        return found;
    }

    int[] pos(CPDFEditCharPlace p) {
        int s = Math.max(0, Math.min(p.sectionIndex, sections.size() - 1));
        Line found = null;
        for (Line l : lines) {
            if (l.section == s && (found == null || l.lineInSection <= p.lineIndex)) {
                found = l;
            }
        }
        int i = found.start + p.charIndex;
        return new int[]{s, Math.max(0, Math.min(i, sections.get(s).size()))};
    }

    CPDFEditCharPlace place(int[] pos) {
        Line l = lineOf(pos);
        return new CPDFEditCharPlace(pos[0], l.lineInSection, pos[1] - l.start);
    }

    float caretX(Line l, int i) {
        List<TChar> cs = sections.get(l.section);
        if (i < l.end) {
            return cs.get(i).x;
        }
        if (l.end > l.start) {
            TChar c = cs.get(l.end - 1);
            return c.x + c.w;
        }
        return l.x;
    }

    CPDFEditCharItem item(int[] pos) {
        Line l = lineOf(pos);
        float x = caretX(l, pos[1]);
        return new CPDFEditCharItem(place(pos), new PointF(x, l.y - DESC * l.size), new PointF(x, l.y + ASC * l.size));
    }

    int[] begin() {
        return new int[]{0, 0};
    }

    int[] end() {
        int s = sections.size() - 1;
        return new int[]{s, sections.get(s).size()};
    }

    int nearestIn(Line l, float x) {
        List<TChar> cs = sections.get(l.section);
        for (int i = l.start; i < l.end; i++) {
            TChar c = cs.get(i);
            if (x < c.x + c.w / 2) {
                return i;
            }
        }
        return l.end;
    }

    int[] nearest(float x, float y) {
        Line best = null;
        float bestDist = Float.MAX_VALUE;
        for (Line l : lines) {
            float top = l.y + ASC * l.size;
            float bottom = l.y - DESC * l.size;
            float d = y > top ? y - top : (y < bottom ? bottom - y : 0);
            if (d < bestDist) {
                bestDist = d;
                best = l;
            }
        }
        return new int[]{best.section, nearestIn(best, x)};
    }

    /** The caret position after a cursor move (1 left, 2 right, 3 up, 4 down). */
    int[] move(int[] p, int action) {
        if (action == 1) {
            return p[1] > 0 ? new int[]{p[0], p[1] - 1} : (p[0] > 0 ? new int[]{p[0] - 1, sections.get(p[0] - 1).size()} : p);
        }
        if (action == 2) {
            return p[1] < sections.get(p[0]).size() ? new int[]{p[0], p[1] + 1}
                    : (p[0] < sections.size() - 1 ? new int[]{p[0] + 1, 0} : p);
        }
        Line l = lineOf(p);
        int k = lines.indexOf(l) + (action == 3 ? -1 : 1);
        if (k < 0 || k >= lines.size()) {
            return p;
        }
        Line target = lines.get(k);
        return new int[]{target.section, nearestIn(target, caretX(l, p[1]))};
    }

    // ---- text ----

    String text(int[] a, int[] b) {
        if (cmp(a, b) > 0) {
            int[] t = a;
            a = b;
            b = t;
        }
        StringBuilder sb = new StringBuilder();
        for (int s = a[0]; s <= b[0]; s++) {
            List<TChar> cs = sections.get(s);
            int from = s == a[0] ? a[1] : 0;
            int to = s == b[0] ? b[1] : cs.size();
            for (int i = from; i < to; i++) {
                sb.append(cs.get(i).s);
            }
            if (s < b[0]) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    String allText() {
        return text(begin(), end());
    }

    boolean isEmpty() {
        return sections.size() == 1 && sections.get(0).isEmpty();
    }

    /** Removes the text between a and b; returns the position where it stood. */
    int[] delete(int[] a, int[] b) {
        if (cmp(a, b) > 0) {
            int[] t = a;
            a = b;
            b = t;
        }
        List<TChar> first = sections.get(a[0]);
        List<TChar> last = sections.get(b[0]);
        List<TChar> tail = new ArrayList<>(last.subList(b[1], last.size()));
        first.subList(a[1], first.size()).clear();
        first.addAll(tail);
        for (int s = b[0]; s > a[0]; s--) {
            sections.remove(s);
        }
        edited();
        return a;
    }

    /** Inserts text ('\n' starts a section) at p; returns the position after it. */
    int[] insert(int[] p, String text) {
        int s = p[0];
        int i = p[1];
        TChar style = styleAt(p);
        int k = 0;
        while (k < text.length()) {
            int cp = text.codePointAt(k);
            k += Character.charCount(cp);
            if (cp == '\r') {
                continue;
            }
            List<TChar> cs = sections.get(s);
            if (cp == '\n') {
                List<TChar> rest = new ArrayList<>(cs.subList(i, cs.size()));
                cs.subList(i, cs.size()).clear();
                sections.add(++s, rest);
                i = 0;
                continue;
            }
            TChar c = page.newChar(new String(Character.toChars(cp)), style);
            cs.add(i++, c);
        }
        edited();
        return new int[]{s, i};
    }

    private TChar styleAt(int[] p) {
        List<TChar> cs = sections.get(p[0]);
        if (p[1] > 0) {
            return cs.get(p[1] - 1);
        }
        if (!cs.isEmpty()) {
            return cs.get(0);
        }
        for (int s = p[0] - 1; s >= 0; s--) {
            if (!sections.get(s).isEmpty()) {
                List<TChar> prev = sections.get(s);
                return prev.get(prev.size() - 1);
            }
        }
        TChar c = new TChar();
        c.font = font;
        c.size = size;
        c.color = color;
        return c;
    }

    private void edited() {
        changed = true;
        laidOut = true;
        refresh();
    }

    /** Backspace at p; returns the new caret. */
    int[] back(int[] p) {
        if (p[1] > 0) {
            return delete(new int[]{p[0], p[1] - 1}, p);
        }
        if (p[0] > 0) {
            return delete(new int[]{p[0] - 1, sections.get(p[0] - 1).size()}, p);
        }
        return p;
    }

    /** Hits of keyword as {begin, end} positions; mode bit 1 match case, bit 2 whole word. */
    List<int[][]> find(String keyword, int mode) {
        List<int[][]> hits = new ArrayList<>();
        if (keyword.isEmpty()) {
            return hits;
        }
        StringBuilder sb = new StringBuilder();
        List<int[]> at = new ArrayList<>();
        for (int s = 0; s < sections.size(); s++) {
            List<TChar> cs = sections.get(s);
            for (int i = 0; i < cs.size(); i++) {
                for (int j = 0; j < cs.get(i).s.length(); j++) {
                    sb.append(cs.get(i).s.charAt(j));
                    at.add(new int[]{s, i});
                }
            }
            sb.append('\n');
            at.add(new int[]{s, cs.size()});
        }
        boolean matchCase = (mode & 1) != 0;
        String hay = matchCase ? sb.toString() : sb.toString().toLowerCase(Locale.ROOT);
        String needle = matchCase ? keyword : keyword.toLowerCase(Locale.ROOT);
        int k = hay.indexOf(needle);
        while (k >= 0) {
            int e = k + needle.length();
            boolean word = (k == 0 || !Character.isLetterOrDigit(hay.charAt(k - 1)))
                    && (e >= hay.length() || !Character.isLetterOrDigit(hay.charAt(e)));
            if ((mode & 2) == 0 || word) {
                int[] last = at.get(e - 1);
                hits.add(new int[][]{at.get(k), new int[]{last[0], last[1] + 1}});
            }
            k = hay.indexOf(needle, k + 1);
        }
        return hits;
    }

    // ---- selections ----

    private RectF rect(Line l, int from, int to) {
        return new RectF(caretX(l, from), l.y + ASC * l.size, caretX(l, to), l.y - DESC * l.size);
    }

    List<RectF> rects(int[] a, int[] b) {
        List<RectF> out = new ArrayList<>();
        for (CPDFEditSelection sel : selections(a, b)) {
            out.add(sel.getRectF());
        }
        return out;
    }

    List<CPDFEditSelection> selections(int[] a, int[] b) {
        if (cmp(a, b) > 0) {
            int[] t = a;
            a = b;
            b = t;
        }
        List<CPDFEditSelection> out = new ArrayList<>();
        for (Line l : lines) {
            if (l.section < a[0] || l.section > b[0]) {
                continue;
            }
            int from = l.section == a[0] ? Math.max(l.start, a[1]) : l.start;
            int to = l.section == b[0] ? Math.min(l.end, b[1]) : l.end;
            if (from >= to) {
                continue;
            }
            out.add(new CPDFEditSelection(rect(l, from, to),
                    new CPDFEditCharPlace(l.section, l.lineInSection, from - l.start),
                    new CPDFEditCharPlace(l.section, l.lineInSection, to - l.start)));
        }
        return out;
    }

    // ---- drawing ----

    @Override
    void draw(List<Object> out) throws IOException {
        EditPageModel.op(out, "q");
        EditPageModel.op(out, "BT");
        PDFont lastFont = null;
        float lastSize = -1;
        int lastColor = 0;
        boolean first = true;
        for (List<TChar> cs : sections) {
            for (TChar c : cs) {
                if (c.codes == null || c.codes.length == 0) {
                    continue;
                }
                if (c.font != lastFont || c.size != lastSize) {
                    EditPageModel.op(out, "Tf", page.fontName(c.font), c.size);
                    lastFont = c.font;
                    lastSize = c.size;
                }
                if (first || c.color != lastColor) {
                    EditPageModel.op(out, "rg", ((c.color >> 16) & 0xFF) / 255f, ((c.color >> 8) & 0xFF) / 255f,
                            (c.color & 0xFF) / 255f);
                    EditPageModel.op(out, "gs", page.alphaName(((c.color >>> 24) & 0xFF) / 255f));
                    lastColor = c.color;
                    first = false;
                }
                EditPageModel.op(out, "Tm", 1f, 0f, 0f, 1f, c.x, c.y);
                EditPageModel.op(out, "Tj", new COSString(c.codes));
            }
        }
        EditPageModel.op(out, "ET");
        EditPageModel.op(out, "Q");
    }
}
