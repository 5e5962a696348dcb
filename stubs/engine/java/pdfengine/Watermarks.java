/*
 * Stand-in for the native engine's watermarks (behind CPDFDocument's watermark natives and
 * CPDFWatermark): each document keeps the list of its watermarks here. A watermark joins the list
 * on create() or update(), which draw it into its pages' content, each page getting one content
 * stream of its own (after the page content, or before it when not in front), so it renders and is
 * saved; a redraw or clear() takes those streams out again. Each such stream carries the
 * watermark's settings, from which a reopened document finds its watermarks again. Pages: "" for
 * all, else 0-based page indices and ranges such as "0,2-4".
 */
package pdfengine;

import com.bririzo.core.watermark.CPDFImageWatermark;
import com.bririzo.core.watermark.CPDFTextWatermark;
import com.bririzo.core.watermark.CPDFWatermark;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

public final class Watermarks {

    static final int TYPE_TEXT = 0;
    static final int TYPE_IMAGE = 1;

    /** The watermarks of each open document, in the order they were added. */
    private static final Map<DocState, List<Watermark>> byDocument =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Watermarks() {
    }

    /** One watermark's settings and where it is drawn. Alignment ids as CPDFWatermark's enums. */
    static final class Watermark {
        final DocState doc;
        final int type;
        String text = "";
        String fontName = "Helvetica";
        float fontSize = 24;
        float[] color = {0, 0, 0};
        boolean front = true;
        boolean fullScreen;
        int horizalign = 1;
        int vertalign = 1;
        float horizontalSpacing;
        float verticalSpacing;
        float scale = 1;
        float opacity = 1;
        float rotation;
        float horizOffset;
        float vertOffset;
        String pages = "";
        BufferedImage image;
        /** The image's drawn size in points; 0 for its pixel size. */
        float imageWidth;
        float imageHeight;
        /** The content stream drawn into each page. */
        final Map<PDPage, COSStream> drawn = new IdentityHashMap<>();

        Watermark(DocState doc, int type) {
            this.doc = doc;
            this.type = type;
        }
    }

    /** The key of a watermark's content stream that holds its settings. */
    private static final COSName SETTINGS = COSName.getPDFName("WatermarkSettings");

    private static List<Watermark> list(DocState doc) {
        return byDocument.computeIfAbsent(doc, Watermarks::read);
    }

    /** The watermarks drawn into the document's pages, one per settings dictionary of their streams. */
    private static List<Watermark> read(DocState doc) {
        Map<COSDictionary, Watermark> found = new LinkedHashMap<>();
        for (PDPage page : doc.pd.getPages()) {
            COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            COSArray streams = contents instanceof COSArray ? (COSArray) contents : new COSArray();
            if (contents instanceof COSStream) {
                streams.add(contents);
            }
            for (int i = 0; i < streams.size(); i++) {
                COSBase stream = streams.getObject(i);
                COSDictionary settings = stream instanceof COSStream ? ((COSStream) stream).getCOSDictionary(SETTINGS) : null;
                if (settings != null) {
                    found.computeIfAbsent(settings, k -> watermark(doc, k)).drawn.put(page, (COSStream) stream);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    private static COSDictionary settings(Watermark watermark, PDImageXObject image) {
        COSDictionary settings = new COSDictionary();
        settings.setInt("Kind", watermark.type);
        settings.setString("Text", watermark.text);
        settings.setString("FontName", watermark.fontName);
        settings.setFloat("FontSize", watermark.fontSize);
        COSArray color = new COSArray();
        color.setFloatArray(watermark.color);
        settings.setItem("Color", color);
        settings.setBoolean("Front", watermark.front);
        settings.setBoolean("FullScreen", watermark.fullScreen);
        settings.setInt("Horizalign", watermark.horizalign);
        settings.setInt("Vertalign", watermark.vertalign);
        settings.setFloat("HorizontalSpacing", watermark.horizontalSpacing);
        settings.setFloat("VerticalSpacing", watermark.verticalSpacing);
        settings.setFloat("Scale", watermark.scale);
        settings.setFloat("Opacity", watermark.opacity);
        settings.setFloat("Rotation", watermark.rotation);
        settings.setFloat("HorizOffset", watermark.horizOffset);
        settings.setFloat("VertOffset", watermark.vertOffset);
        settings.setString("Pages", watermark.pages);
        settings.setItem("Image", image);
        settings.setFloat("ImageWidth", watermark.imageWidth);
        settings.setFloat("ImageHeight", watermark.imageHeight);
        return settings;
    }

    private static Watermark watermark(DocState doc, COSDictionary settings) {
        Watermark watermark = new Watermark(doc, settings.getInt("Kind"));
        watermark.text = settings.getString("Text");
        watermark.fontName = settings.getString("FontName");
        watermark.fontSize = settings.getFloat("FontSize");
        watermark.color = settings.getCOSArray(COSName.getPDFName("Color")).toFloatArray();
        watermark.front = settings.getBoolean("Front", true);
        watermark.fullScreen = settings.getBoolean("FullScreen", false);
        watermark.horizalign = settings.getInt("Horizalign");
        watermark.vertalign = settings.getInt("Vertalign");
        watermark.horizontalSpacing = settings.getFloat("HorizontalSpacing");
        watermark.verticalSpacing = settings.getFloat("VerticalSpacing");
        watermark.scale = settings.getFloat("Scale");
        watermark.opacity = settings.getFloat("Opacity");
        watermark.rotation = settings.getFloat("Rotation");
        watermark.horizOffset = settings.getFloat("HorizOffset");
        watermark.vertOffset = settings.getFloat("VertOffset");
        watermark.pages = settings.getString("Pages");
        COSStream image = settings.getCOSStream(COSName.getPDFName("Image"));
        try {
            watermark.image = image == null ? null : new PDImageXObject(new PDStream(image), null).getImage();
        } catch (IOException e) {
            // drawn, but can't be redrawn
        }
        watermark.imageWidth = settings.getFloat("ImageWidth");
        watermark.imageHeight = settings.getFloat("ImageHeight");
        return watermark;
    }

    private static CPDFWatermark wrap(Watermark watermark) {
        long handle = Engine.put(watermark);
        return watermark.type == TYPE_TEXT ? new CPDFTextWatermark(handle) : new CPDFImageWatermark(handle);
    }

    /** A new watermark of the type (0 text, 1 image), not yet in the document. */
    public static CPDFWatermark create(DocState doc, long docPtr, int type) {
        if (doc == null || (type != TYPE_TEXT && type != TYPE_IMAGE)) {
            return null;
        }
        return wrap(new Watermark(doc, type));
    }

    public static int count(DocState doc) {
        return doc == null ? 0 : list(doc).size();
    }

    public static CPDFWatermark get(DocState doc, long docPtr, int index) {
        if (doc == null || index < 0 || index >= count(doc)) {
            return null;
        }
        return wrap(list(doc).get(index));
    }

    static boolean contains(Watermark watermark) {
        return list(watermark.doc).contains(watermark);
    }

    /** Puts the watermark in its document if it is not there yet. */
    static void add(Watermark watermark) {
        List<Watermark> list = list(watermark.doc);
        if (!list.contains(watermark)) {
            list.add(watermark);
        }
    }

    /** Takes the watermark out of its document and its pages; false if it was not in. */
    static boolean remove(Watermark watermark) {
        erase(watermark);
        return list(watermark.doc).remove(watermark);
    }

    /** The 0-based page indices of a pages string, or null if it does not parse. */
    static TreeSet<Integer> parsePages(String pages, int pageCount) {
        TreeSet<Integer> indices = new TreeSet<>();
        if (pages == null || pages.trim().isEmpty()) {
            for (int i = 0; i < pageCount; i++) {
                indices.add(i);
            }
            return indices;
        }
        try {
            for (String part : pages.split(",")) {
                String[] ends = part.trim().split("-");
                int from = Integer.parseInt(ends[0].trim());
                int to = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : from;
                if (ends.length > 2 || from < 0 || to < from) {
                    return null;
                }
                for (int i = from; i <= to && i < pageCount; i++) {
                    indices.add(i);
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return indices;
    }

    /** (Re)draws the watermark into its pages. */
    static boolean draw(Watermark watermark) {
        PDDocument pd = watermark.doc.pd;
        TreeSet<Integer> pages = parsePages(watermark.pages, pd.getNumberOfPages());
        if (pages == null || (watermark.type == TYPE_IMAGE && watermark.image == null)) {
            return false;
        }
        erase(watermark);
        try {
            PDImageXObject image = watermark.type == TYPE_IMAGE
                    ? LosslessFactory.createFromImage(pd, watermark.image) : null;
            COSDictionary settings = settings(watermark, image);
            for (int index : pages) {
                PDPage page = pd.getPage(index);
                PDPageContentStream.AppendMode mode = watermark.front
                        ? PDPageContentStream.AppendMode.APPEND : PDPageContentStream.AppendMode.PREPEND;
                try (PDPageContentStream content = new PDPageContentStream(pd, page, mode, true, false)) {
                    drawOn(content, page, watermark, image);
                }
                COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                if (contents instanceof COSArray) {
                    COSArray array = (COSArray) contents;
                    contents = array.getObject(watermark.front ? array.size() - 1 : 0);
                }
                ((COSStream) contents).setItem(SETTINGS, settings);
                watermark.drawn.put(page, (COSStream) contents);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: text the font cannot show.
            erase(watermark);
            return false;
        }
        watermark.doc.dirty = true;
        return true;
    }

    /** Takes the watermark's content streams out of its pages. */
    static void erase(Watermark watermark) {
        for (Map.Entry<PDPage, COSStream> entry : watermark.drawn.entrySet()) {
            PDPage page = entry.getKey();
            COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (contents == entry.getValue()) {
                page.getCOSObject().removeItem(COSName.CONTENTS);
            } else if (contents instanceof COSArray) {
                COSArray array = (COSArray) contents;
                for (int i = array.size() - 1; i >= 0; i--) {
                    if (array.getObject(i) == entry.getValue()) {
                        array.remove(i);
                    }
                }
            }
        }
        if (!watermark.drawn.isEmpty()) {
            watermark.doc.dirty = true;
        }
        watermark.drawn.clear();
    }

    /** Draws the watermark once, or tiled over the page when full screen, within the crop box. */
    private static void drawOn(PDPageContentStream content, PDPage page, Watermark watermark,
                               PDImageXObject image) throws IOException {
        PDFont font = null;
        float width;
        float height;
        if (image != null) {
            width = (watermark.imageWidth > 0 ? watermark.imageWidth : image.getWidth()) * watermark.scale;
            height = (watermark.imageHeight > 0 ? watermark.imageHeight : image.getHeight()) * watermark.scale;
        } else {
            font = new PDType1Font(Standard14Fonts.getMappedFontName(watermark.fontName));
            height = watermark.fontSize * watermark.scale;
            width = font.getStringWidth(watermark.text) / 1000f * height;
        }
        PDRectangle crop = page.getCropBox();
        float x = watermark.horizalign == 0 ? crop.getLowerLeftX() + width / 2
                : watermark.horizalign == 2 ? crop.getUpperRightX() - width / 2
                : crop.getLowerLeftX() + crop.getWidth() / 2;
        float y = watermark.vertalign == 0 ? crop.getUpperRightY() - height / 2
                : watermark.vertalign == 2 ? crop.getLowerLeftY() + height / 2
                : crop.getLowerLeftY() + crop.getHeight() / 2;
        x += watermark.horizOffset;
        y += watermark.vertOffset;

        content.saveGraphicsState();
        content.addRect(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight());
        content.clip();
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant(watermark.opacity);
        state.setStrokingAlphaConstant(watermark.opacity);
        content.setGraphicsStateParameters(state);
        content.setNonStrokingColor(watermark.color[0], watermark.color[1], watermark.color[2]);
        int reach = 0;
        float stepX = width + watermark.horizontalSpacing;
        float stepY = height + watermark.verticalSpacing;
        if (watermark.fullScreen && stepX > 0 && stepY > 0) {
            // Enough tiles each way to cover the page whatever the rotation.
            float diagonal = (float) Math.hypot(crop.getWidth(), crop.getHeight());
            reach = (int) Math.ceil(diagonal / Math.min(stepX, stepY));
        }
        for (int i = -reach; i <= reach; i++) {
            for (int j = -reach; j <= reach; j++) {
                content.saveGraphicsState();
                content.transform(Matrix.getTranslateInstance(x + i * stepX, y + j * stepY));
                content.transform(Matrix.getRotateInstance(Math.toRadians(watermark.rotation), 0, 0));
                if (image != null) {
                    content.drawImage(image, -width / 2, -height / 2, width, height);
                } else {
                    content.beginText();
                    content.setFont(font, height);
                    // The baseline sits so the capitals are centred.
                    content.newLineAtOffset(-width / 2, -0.35f * height);
                    content.showText(watermark.text);
                    content.endText();
                }
                content.restoreGraphicsState();
            }
        }
        content.restoreGraphicsState();
    }
}
