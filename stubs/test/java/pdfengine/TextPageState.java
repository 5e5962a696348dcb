/*
 * Stand-in engine: what the engine keeps for one text page handle (a CPDFTextPage's textPagePtr):
 * the page's text as PDFBox's PDFTextStripper reads it, one page-space box per character. Word gaps
 * the stripper fills with a space get the box of the gap; line breaks ('\n') get none.
 */
package pdfengine;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TextPageState {

    /** Stands for the box of a word gap until its neighbours are known. */
    private static final RectF GAP = new RectF();

    public final String text;
    /** Page-space box of each character of text (top is the upper edge); null for line breaks. */
    public final RectF[] boxes;

    private TextPageState(String text, RectF[] boxes) {
        this.text = text;
        this.boxes = boxes;
    }

    public static TextPageState read(PageState page) throws IOException {
        StringBuilder text = new StringBuilder();
        List<RectF> boxes = new ArrayList<>();
        PDRectangle crop = page.page.getCropBox();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> positions) {
                for (TextPosition position : positions) {
                    String unicode = position.getUnicode();
                    RectF box = boxOf(position, crop);
                    float step = box.width() / unicode.length();
                    for (int i = 0; i < unicode.length(); i++) {
                        text.append(unicode.charAt(i));
                        boxes.add(new RectF(box.left + i * step, box.top, box.left + (i + 1) * step, box.bottom));
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                text.append(' ');
                boxes.add(GAP);
            }

            @Override
            protected void writeLineSeparator() {
                text.append('\n');
                boxes.add(null);
            }
        };
        int pageNumber = page.index() + 1;
        stripper.setStartPage(pageNumber);
        stripper.setEndPage(pageNumber);
        stripper.writeText(page.doc().pd, new StringWriter());
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.setLength(text.length() - 1);
            boxes.remove(boxes.size() - 1);
        }
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i) == GAP) {
                RectF before = i > 0 ? boxes.get(i - 1) : null;
                RectF after = i + 1 < boxes.size() ? boxes.get(i + 1) : null;
                RectF near = before != null ? before : after;
                if (near == null || near == GAP) {
                    boxes.set(i, null);
                    continue;
                }
                float left = before != null ? before.right : after.left;
                float right = after != null && after != GAP && after.left > left ? after.left : left;
                boxes.set(i, new RectF(left, near.top, right, near.bottom));
            }
        }
        return new TextPageState(text.toString(), boxes.toArray(new RectF[0]));
    }

    /** The glyph's box from its origin and advance, with the font's ascent and descent. */
    private static RectF boxOf(TextPosition position, PDRectangle crop) {
        // PDFBox gives the text matrix shifted by the crop box's lower left.
        Matrix matrix = position.getTextMatrix();
        float x = matrix.getTranslateX() + crop.getLowerLeftX();
        float y = matrix.getTranslateY() + crop.getLowerLeftY();
        float size = matrix.getScalingFactorY();
        float ascent = 0.8f;
        float descent = -0.2f;
        PDFontDescriptor descriptor = position.getFont() == null ? null : position.getFont().getFontDescriptor();
        if (descriptor != null && descriptor.getAscent() > 0) {
            ascent = descriptor.getAscent() / 1000f;
            descent = Math.min(0, descriptor.getDescent() / 1000f);
        }
        return new RectF(x, y + ascent * size, x + position.getWidthDirAdj(), y + descent * size);
    }

    public String text(int location, int length) {
        int start = Math.max(0, Math.min(location, text.length()));
        int end = Math.max(start, Math.min(text.length(), location + Math.max(0, length)));
        return text.substring(start, end);
    }

    /** One selection per line run of the range: the union of its boxes and the run's range. */
    public CPDFTextSelection[] selections(int location, int length) {
        List<CPDFTextSelection> selections = new ArrayList<>();
        int end = Math.min(boxes.length, location + length);
        RectF run = null;
        int runStart = 0;
        for (int i = Math.max(0, location); i <= end; i++) {
            RectF box = i < end ? boxes[i] : null;
            if (run != null && (box == null || box.bottom >= run.top || box.top <= run.bottom)) {
                selections.add(new CPDFTextSelection(run, new CPDFTextRange(runStart, i - runStart)));
                run = null;
            }
            if (box == null) {
                continue;
            }
            if (run == null) {
                run = new RectF(box);
                runStart = i;
            } else {
                run.left = Math.min(run.left, box.left);
                run.right = Math.max(run.right, box.right);
                run.top = Math.max(run.top, box.top);
                run.bottom = Math.min(run.bottom, box.bottom);
            }
        }
        return selections.isEmpty() ? null : selections.toArray(new CPDFTextSelection[0]);
    }

    /** The word (letters and digits) whose character box holds the point, or that one character. */
    public CPDFTextRange wordAt(float x, float y) {
        for (int i = 0; i < boxes.length; i++) {
            RectF box = boxes[i];
            if (box == null || Character.isWhitespace(text.charAt(i))
                    || x < box.left || x > box.right || y > box.top || y < box.bottom) {
                continue;
            }
            int start = i;
            int end = i + 1;
            if (Character.isLetterOrDigit(text.charAt(i))) {
                while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
                    start--;
                }
                while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                    end++;
                }
            }
            return new CPDFTextRange(start, end - start);
        }
        return null;
    }

    /** The characters from the one nearest the start point to the one nearest the end point. */
    public CPDFTextRange between(float startX, float startY, float endX, float endY) {
        // On a tie (a point on the edge two boxes share) the start takes the later character and
        // the end the earlier, so a selection's own edges give back the same selection.
        int start = nearest(new PointF(startX, startY), true);
        int end = nearest(new PointF(endX, endY), false);
        if (start < 0 || end < 0) {
            return null;
        }
        return new CPDFTextRange(Math.min(start, end), Math.abs(end - start) + 1);
    }

    private int nearest(PointF point, boolean laterOnTie) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < boxes.length; i++) {
            RectF box = boxes[i];
            if (box == null) {
                continue;
            }
            double dx = Math.max(0, Math.max(box.left - point.x, point.x - box.right));
            double dy = Math.max(0, Math.max(box.bottom - point.y, point.y - box.top));
            double distance = Math.hypot(dx, dy);
            if (distance < bestDistance || (laterOnTie && distance == bestDistance)) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }
}
