/*
 * Stand-in for the native engine behind CPDFDocument: a Robolectric shadow of its natives over
 * Apache PDFBox. The document's state lives in a DocState under the handle set in docPtr.
 * Watermark natives hand over to Watermarks, annotation, form and signature natives to Annots.
 */
package pdfengine;

import android.graphics.RectF;

import com.bririzo.core.document.CPDFBackground;
import com.bririzo.core.document.CPDFBates;
import com.bririzo.core.document.CPDFBookmark;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.CPDFDocumentPermissionInfo;
import com.bririzo.core.document.CPDFHeaderFooter;
import com.bririzo.core.document.CPDFInfo;
import com.bririzo.core.document.CPDFOutline;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.signature.CPDFSignature;
import com.bririzo.core.watermark.CPDFWatermark;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Version;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each native turns its docPtr into a DocState through Engine and works on that state's PDFBox
 * PDDocument. Pages, bookmarks, outlines and the background, Bates and header-footer objects get
 * handles of their own from Engine.put. Loading reads the whole file behind the descriptor through
 * /proc/self/fd, stores the new handle in the real object's docPtr by reflection, and flags
 * repaired when the last startxref does not land on a cross-reference. Page, bookmark, info,
 * outline and PDF/A edits set dirty, and security setters refuse without owner rights.
 * nativeGetBookmarks skips catalog entries whose page is no longer in the tree.
 */
@Implements(value = CPDFDocument.class, isInAndroidSdk = false)
public class ShadowCPDFDocument {

    @RealObject
    protected CPDFDocument realDocument;

    /** The bytes behind a file descriptor that the caller took from a ParcelFileDescriptor. */
    public static byte[] readDescriptor(int fd) throws IOException {
        return Files.readAllBytes(Paths.get("/proc/self/fd/" + fd));
    }

    /** A stream that replaces the content of the file behind a descriptor. */
    public static OutputStream writeDescriptor(int fd) throws IOException {
        return new FileOutputStream("/proc/self/fd/" + fd);
    }

    /** The engine's load results, as CPDFDocument.PDFDocumentError reads them. */
    static final int ERROR_SUCCESS = 0;
    static final int ERROR_FILE = 2;
    static final int ERROR_FORMAT = 3;
    static final int ERROR_PASSWORD = 4;

    /** Permission levels, as CPDFDocument.PDFDocumentPermissions reads them. */
    static final int PERMISSIONS_NONE = 0;
    static final int PERMISSIONS_USER = 1;
    static final int PERMISSIONS_OWNER = 2;

    /** Where the engine keeps page bookmarks: an array of {Page, Title, Date} in the catalog. */
    static final COSName BOOKMARKS = COSName.getPDFName("Bookmarks");
    static final COSName DATE = COSName.getPDFName("Date");

    protected static DocState doc(long docPtr) {
        return Engine.get(docPtr);
    }

    @Implementation
    protected int nativeLoadDocument(int fd, String password) {
        PDDocument pd;
        byte[] bytes;
        try {
            bytes = readDescriptor(fd);
            pd = Loader.loadPDF(bytes, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return ERROR_PASSWORD;
        } catch (IOException e) {
            return ERROR_FORMAT;
        }
        DocState doc = new DocState(pd, password);
        doc.repaired = !crossReferenceSound(bytes);
        ReflectionHelpers.setField(realDocument, "docPtr", Engine.put(doc));
        return ERROR_SUCCESS;
    }

    /** Whether the last startxref of the file points at a cross-reference table or stream. */
    private static boolean crossReferenceSound(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("startxref\\s+(\\d+)").matcher(text);
        long offset = -1;
        while (m.find()) {
            offset = Long.parseLong(m.group(1));
        }
        if (offset < 0 || offset >= bytes.length) {
            return false;
        }
        String at = text.substring((int) offset, (int) Math.min(bytes.length, offset + 32));
        return at.startsWith("xref") || at.matches("(?s)\\d+\\s+\\d+\\s+obj.*");
    }

    @Implementation
    protected static long nativeCreateDocument() {
        return Engine.put(new DocState(new PDDocument(), null));
    }

    @Implementation
    protected int nativeGetPageCount(long documentPtr) {
        return doc(documentPtr).pd.getNumberOfPages();
    }

    @Implementation
    protected CPDFPage nativeGetPage(long docPtr, int index) {
        DocState doc = doc(docPtr);
        if (index < 0 || index >= doc.pd.getNumberOfPages()) {
            return null;
        }
        return new CPDFPage(docPtr, Engine.put(new PageState(docPtr, doc.pd.getPage(index))));
    }

    @Implementation
    protected boolean nativeClose(long documentPtr) {
        DocState doc = doc(documentPtr);
        if (doc == null) {
            return false;
        }
        try {
            doc.pd.close();
        } catch (IOException e) {
            return false;
        }
        Engine.release(documentPtr);
        return true;
    }

    /** The media box's width and height as the page is shown (turned by its rotation). */
    @Implementation
    protected RectF nativeGetPageSize(long docPtr, int index) {
        DocState doc = doc(docPtr);
        if (index < 0 || index >= doc.pd.getNumberOfPages()) {
            return null;
        }
        PDPage page = doc.pd.getPage(index);
        PDRectangle box = page.getMediaBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new RectF(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int nativeGetPageIndex(long docPtr, CPDFPage page) {
        PageState state = Engine.get(page.getPagePtr());
        return state == null ? -1 : doc(docPtr).pd.getPages().indexOf(state.page);
    }

    @Implementation
    protected boolean nativeIsDirty(long documentPtr) {
        return doc(documentPtr).dirty;
    }

    @Implementation
    protected boolean nativeHasRepaired(long documentPtr) {
        return doc(documentPtr).repaired;
    }

    // The engine's own version is that of the PDFBox behind it.

    private static int versionPart(int part) {
        String[] parts = Version.getVersion().split("[.-]");
        return part < parts.length && parts[part].matches("\\d+") ? Integer.parseInt(parts[part]) : 0;
    }

    @Implementation
    protected int nativeGetMajorVersion() {
        return versionPart(0);
    }

    @Implementation
    protected int nativeGetMinorVersion() {
        return versionPart(1);
    }

    @Implementation
    protected int nativeGetReVersion() {
        return versionPart(2);
    }

    @Implementation
    protected String nativeGetBuildTag() {
        return "pdfbox-" + Version.getVersion();
    }

    // Saving

    /** A loaded document with its security unchanged can be saved as an incremental update. */
    @Implementation
    protected boolean nativeCanSaveIncrementally(long documentPtr) {
        DocState doc = doc(documentPtr);
        return !doc.securityChanged && doc.pd.getDocument().getStartXref() > 0;
    }

    /** fontSubset: PDFBox embeds the fonts it adds as subsets already. */
    @Implementation
    protected boolean nativeSaveAsCopy(long documentPtr, int fileDescriptor, int type, boolean fontSubset) {
        try (OutputStream out = writeDescriptor(fileDescriptor)) {
            doc(documentPtr).write(out, type);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeSaveAsByFilePath(long documentPtr, String filePath, int type, boolean fontSubset) {
        try (OutputStream out = new FileOutputStream(filePath)) {
            doc(documentPtr).write(out, type);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Re-encodes the pages' images as JPEG at quality / 120 where that is smaller, then writes the
     * whole document (with its security) compressed.
     */
    @Implementation
    protected boolean nativeSaveAsCompressOptimize(long docPtr, int quality, int fd) {
        DocState doc = doc(docPtr);
        try {
            for (PDPage page : doc.pd.getPages()) {
                PDResources resources = page.getResources();
                if (resources == null) {
                    continue;
                }
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject object = resources.getXObject(name);
                    if (!(object instanceof PDImageXObject)) {
                        continue;
                    }
                    PDImageXObject image = (PDImageXObject) object;
                    PDImageXObject jpeg = JPEGFactory.createFromImage(doc.pd, image.getImage(), quality / 120f);
                    if (jpeg.getCOSObject().getLength() < image.getCOSObject().getLength()) {
                        resources.put(name, jpeg);
                    }
                }
            }
            try (OutputStream out = writeDescriptor(fd)) {
                doc.write(out, DocState.SAVE_FULL);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Security

    /** Whether the document is open with owner rights: not encrypted, or opened with its owner password. */
    private static boolean ownerRights(DocState doc) {
        return !doc.pd.isEncrypted() || doc.isOwnerPassword(doc.password == null ? "" : doc.password);
    }

    @Implementation
    protected int nativeGetPermissions(long documentPtr) {
        DocState doc = doc(documentPtr);
        if (!doc.pd.isEncrypted()) {
            return PERMISSIONS_NONE;
        }
        return ownerRights(doc) ? PERMISSIONS_OWNER : PERMISSIONS_USER;
    }

    @Implementation
    protected CPDFDocumentPermissionInfo nativeGetPermissionsInfo(long documentPtr) {
        AccessPermission p = doc(documentPtr).permissions;
        return new CPDFDocumentPermissionInfo(p.canPrint(), p.canPrintFaithful(), p.canExtractContent(),
                p.canModify(), p.canAssembleDocument(), p.canModifyAnnotations(), p.canFillInForm());
    }

    /** Security changes need owner rights; they take effect with the next full save. */
    private static boolean changeSecurity(DocState doc) {
        if (!ownerRights(doc)) {
            return false;
        }
        doc.securityChanged = true;
        doc.dirty = true;
        return true;
    }

    @Implementation
    protected boolean nativeSetPermissionsInfo(long docPtr, boolean anAllowsPrinting,
                                               boolean anAllowsHighQualityPrinting, boolean anAllowsCopying,
                                               boolean anAllowsDocumentChanges, boolean anAllowsDocumentAssembly,
                                               boolean anAllowsCommenting, boolean anAllowsFormFieldEntry) {
        DocState doc = doc(docPtr);
        if (!changeSecurity(doc)) {
            return false;
        }
        AccessPermission p = new AccessPermission();
        p.setCanPrint(anAllowsPrinting);
        p.setCanPrintFaithful(anAllowsHighQualityPrinting);
        p.setCanExtractContent(anAllowsCopying);
        p.setCanModify(anAllowsDocumentChanges);
        p.setCanAssembleDocument(anAllowsDocumentAssembly);
        p.setCanModifyAnnotations(anAllowsCommenting);
        p.setCanFillInForm(anAllowsFormFieldEntry);
        doc.permissions = p;
        return true;
    }

    @Implementation
    protected boolean nativeSetUserPassword(long documentPtr, String password) {
        DocState doc = doc(documentPtr);
        if (!changeSecurity(doc)) {
            return false;
        }
        doc.userPassword = password;
        return true;
    }

    @Implementation
    protected boolean nativeSetOwnerPassword(long documentPtr, String password) {
        DocState doc = doc(documentPtr);
        if (!changeSecurity(doc)) {
            return false;
        }
        doc.ownerPassword = password;
        return true;
    }

    @Implementation
    protected int nativeGetEncryptAlgorithm(long documentPtr) {
        return doc(documentPtr).encryptAlgorithm;
    }

    @Implementation
    protected boolean nativeSetEncryptAlgorithm(long documentPtr, int algorithm) {
        DocState doc = doc(documentPtr);
        if (algorithm < DocState.ALGO_RC4 || algorithm > DocState.ALGO_NONE || !changeSecurity(doc)) {
            return false;
        }
        doc.encryptAlgorithm = algorithm;
        return true;
    }

    @Implementation
    protected boolean nativeIsEncrypted(long documentPtr) {
        return doc(documentPtr).pd.isEncrypted();
    }

    /** A password that fails leaves no handle (nativeLoadDocument), so an open document is never locked. */
    @Implementation
    protected boolean nativeIsLocked(long documentPtr) {
        return false;
    }

    @Implementation
    protected boolean nativeCheckPassword(long documentPtr, String password, boolean isOwnerpwd) {
        DocState doc = doc(documentPtr);
        return isOwnerpwd ? doc.isOwnerPassword(password) : doc.isUserPassword(password);
    }

    @Implementation
    protected boolean nativeCheckOwnerPassword(long documentPtr, String password) {
        return doc(documentPtr).isOwnerPassword(password);
    }

    @Implementation
    protected boolean nativeCheckOwnerUnlocked(long documentPtr) {
        return ownerRights(doc(documentPtr));
    }

    @Implementation
    protected String nativeGetPassword(long documentPtr) {
        return doc(documentPtr).password;
    }

    // Pages

    private static boolean insert(PDDocument pd, PDPage page, int index) {
        PDPageTree pages = pd.getPages();
        int count = pages.getCount();
        if (index < 0 || index > count) {
            return false;
        }
        if (index == count) {
            pages.add(page);
        } else {
            pages.insertBefore(page, pages.get(index));
        }
        return true;
    }

    /** Lays the page tree out anew in the given order. */
    private static void reorder(PDDocument pd, List<PDPage> order) {
        PDPageTree pages = pd.getPages();
        for (PDPage page : order) {
            pages.remove(page);
        }
        for (PDPage page : order) {
            pages.add(page);
        }
    }

    private static List<PDPage> pageList(PDDocument pd) {
        List<PDPage> list = new ArrayList<>();
        for (PDPage page : pd.getPages()) {
            list.add(page);
        }
        return list;
    }

    /** A deep copy of a page for dest (which may be its own document), with inherited attributes made its own. */
    static PDPage clonePage(PDPage page, PDDocument dest) throws IOException {
        COSDictionary dict = page.getCOSObject();
        PDResources resources = page.getResources();
        PDRectangle mediaBox = page.getMediaBox();
        PDRectangle cropBox = page.getCropBox();
        int rotation = page.getRotation();
        COSBase parent = dict.getItem(COSName.PARENT);
        PDFCloneUtility cloner = new PDFCloneUtility(dest) {
        };
        dict.removeItem(COSName.PARENT);
        try {
            PDPage copy = new PDPage(cloner.cloneForNewDocument(dict));
            if (resources != null) {
                copy.setResources(new PDResources(cloner.cloneForNewDocument(resources.getCOSObject())));
            }
            copy.setMediaBox(new PDRectangle(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY(), mediaBox.getWidth(), mediaBox.getHeight()));
            copy.setCropBox(new PDRectangle(cropBox.getLowerLeftX(), cropBox.getLowerLeftY(), cropBox.getWidth(), cropBox.getHeight()));
            copy.setRotation(rotation);
            return copy;
        } finally {
            dict.setItem(COSName.PARENT, parent);
        }
    }

    @Implementation
    protected boolean nativeInsertPage(long docPtr, int index, float pageWidth, float pageHeight) {
        DocState doc = doc(docPtr);
        if (!insert(doc.pd, new PDPage(new PDRectangle(pageWidth, pageHeight)), index)) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    /** Fractions of the free room left of and below the image, for modes Center to BottomRight. */
    private static final float[] FREE_X = {.5f, .5f, .5f, 0, 1, 0, 1, 0, 1};
    private static final float[] FREE_Y = {.5f, 1, 0, .5f, .5f, 1, 1, 0, 0};

    /**
     * A new page of the given size showing the image: stretched (mode 0), fitted (1), filling and
     * cut by the page (2), or at its own size centered or set to an edge or corner (3-11).
     */
    @Implementation
    protected boolean nativeInsertPageWidthImagePath(long docPtr, int index, float pageWidth,
                                                     float pageHeight, String imagePath, int mode) {
        DocState doc = doc(docPtr);
        PDPage page = new PDPage(new PDRectangle(pageWidth, pageHeight));
        try {
            PDImageXObject image = PDImageXObject.createFromFile(imagePath, doc.pd);
            float w = image.getWidth();
            float h = image.getHeight();
            float x;
            float y;
            if (mode == 0) {
                x = 0;
                y = 0;
                w = pageWidth;
                h = pageHeight;
            } else if (mode == 1 || mode == 2) {
                float scale = mode == 1 ? Math.min(pageWidth / w, pageHeight / h) : Math.max(pageWidth / w, pageHeight / h);
                w *= scale;
                h *= scale;
                x = (pageWidth - w) / 2;
                y = (pageHeight - h) / 2;
            } else if (mode >= 3 && mode <= 11) {
                x = (pageWidth - w) * FREE_X[mode - 3];
                y = (pageHeight - h) * FREE_Y[mode - 3];
            } else {
                return false;
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc.pd, page)) {
                cs.drawImage(image, x, y, w, h);
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        if (!insert(doc.pd, page, index)) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    @Implementation
    protected boolean nativeRemovePage(long docPtr, int index) {
        DocState doc = doc(docPtr);
        if (index < 0 || index >= doc.pd.getNumberOfPages()) {
            return false;
        }
        doc.pd.removePage(index);
        doc.dirty = true;
        return true;
    }

    @Implementation
    protected boolean nativeMovePage(long docPtr, int fromPageIndex, int toPageIndex) {
        DocState doc = doc(docPtr);
        if (doc == null) {
            return false;
        }
        List<PDPage> order = pageList(doc.pd);
        if (fromPageIndex < 0 || fromPageIndex >= order.size() || toPageIndex < 0 || toPageIndex >= order.size()) {
            return false;
        }
        order.add(toPageIndex, order.remove(fromPageIndex));
        reorder(doc.pd, order);
        doc.dirty = true;
        return true;
    }

    @Implementation
    protected boolean nativeExchangePage(long docPtr, int fromPageIndex, int toPageIndex) {
        DocState doc = doc(docPtr);
        List<PDPage> order = pageList(doc.pd);
        if (fromPageIndex < 0 || fromPageIndex >= order.size() || toPageIndex < 0 || toPageIndex >= order.size()) {
            return false;
        }
        order.set(toPageIndex, order.set(fromPageIndex, order.get(toPageIndex)));
        reorder(doc.pd, order);
        doc.dirty = true;
        return true;
    }

    /** pageSeq: 1-based pages of the other document, "1-3" or "1,5,6". */
    @Implementation
    protected boolean nativeImportPages(long docPtr, CPDFDocument document, String pageSeq,
                                        int importToPageIndex) {
        DocState doc = doc(docPtr);
        DocState from = doc(document.getDocPtr());
        if (from == null || importToPageIndex < 0 || importToPageIndex > doc.pd.getNumberOfPages()) {
            return false;
        }
        List<Integer> indexes = new ArrayList<>();
        for (String part : pageSeq.split(",")) {
            String[] range = part.trim().split("-");
            int first = Integer.parseInt(range[0].trim());
            int last = Integer.parseInt(range[range.length - 1].trim());
            for (int i = first; i <= last; i++) {
                if (i < 1 || i > from.pd.getNumberOfPages()) {
                    return false;
                }
                indexes.add(i - 1);
            }
        }
        try {
            int at = importToPageIndex;
            for (int index : indexes) {
                insert(doc.pd, clonePage(from.pd.getPage(index), doc.pd), at++);
            }
        } catch (IOException e) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    /** A copy of a page that belongs to no page tree until nativeAddPage places it. */
    @Implementation
    protected CPDFPage nativeCopyPage(long docPtr, int index) {
        DocState doc = doc(docPtr);
        if (index < 0 || index >= doc.pd.getNumberOfPages()) {
            return null;
        }
        try {
            PDPage copy = clonePage(doc.pd.getPage(index), doc.pd);
            return new CPDFPage(docPtr, Engine.put(new PageState(docPtr, copy)));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean nativeAddPage(long docPtr, long pagePtr, int index) {
        DocState doc = doc(docPtr);
        PageState state = Engine.get(pagePtr);
        if (state == null || doc.pd.getPages().indexOf(state.page) >= 0) {
            return false;
        }
        PDPage page = state.page;
        try {
            if (state.docPtr != docPtr) {
                page = clonePage(page, doc.pd);
            }
        } catch (IOException e) {
            return false;
        }
        if (!insert(doc.pd, page, index)) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    /** The page's label from the document's page labels; without them, its number. */
    @Implementation
    protected String nativeGetPageLabel(long docPtr, int pageIndex) {
        DocState doc = doc(docPtr);
        if (pageIndex < 0 || pageIndex >= doc.pd.getNumberOfPages()) {
            return null;
        }
        try {
            PDPageLabels labels = doc.pd.getDocumentCatalog().getPageLabels();
            if (labels != null) {
                return labels.getLabelsByPageIndices()[pageIndex];
            }
        } catch (IOException e) {
            // numbered below
        }
        return String.valueOf(pageIndex + 1);
    }

    // Bookmarks: one {Page, Title, Date} entry per bookmark, following its page through page edits.

    private static COSArray bookmarkArray(DocState doc, boolean create) {
        COSDictionary catalog = doc.pd.getDocumentCatalog().getCOSObject();
        COSArray array = catalog.getCOSArray(BOOKMARKS);
        if (array == null && create) {
            array = new COSArray();
            catalog.setItem(BOOKMARKS, array);
        }
        return array;
    }

    /** The entry's page index now, or -1 when its page was removed. */
    static int bookmarkPage(DocState doc, COSDictionary entry) {
        COSDictionary page = entry.getCOSDictionary(COSName.PAGE);
        return page == null ? -1 : doc.pd.getPages().indexOf(new PDPage(page));
    }

    @Implementation
    protected long nativeAddBookmark(long documentPtr, int pageIndex, String title, String date) {
        DocState doc = doc(documentPtr);
        if (pageIndex < 0 || pageIndex >= doc.pd.getNumberOfPages()) {
            return 0;
        }
        COSDictionary entry = new COSDictionary();
        entry.setItem(COSName.PAGE, doc.pd.getPage(pageIndex));
        entry.setString(COSName.TITLE, title);
        entry.setString(DATE, date);
        bookmarkArray(doc, true).add(entry);
        doc.dirty = true;
        return Engine.put(entry);
    }

    /** Removes the first bookmark on the page, as CPDFDocument.removeBookmark does with its list. */
    @Implementation
    protected boolean nativeRemoveBookmark(long documentPtr, int pageIndex) {
        DocState doc = doc(documentPtr);
        COSArray array = bookmarkArray(doc, false);
        for (int i = 0; array != null && i < array.size(); i++) {
            if (array.getObject(i) instanceof COSDictionary
                    && bookmarkPage(doc, (COSDictionary) array.getObject(i)) == pageIndex) {
                array.remove(i);
                doc.dirty = true;
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected CPDFBookmark[] nativeGetBookmarks(long documentPtr) {
        DocState doc = doc(documentPtr);
        COSArray array = bookmarkArray(doc, false);
        List<CPDFBookmark> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            if (array.getObject(i) instanceof COSDictionary
                    && bookmarkPage(doc, (COSDictionary) array.getObject(i)) >= 0) {
                list.add(new CPDFBookmark(documentPtr, Engine.put(array.getObject(i))));
            }
        }
        return list.isEmpty() ? null : list.toArray(new CPDFBookmark[0]);
    }

    // Outline

    @Implementation
    protected CPDFOutline nativeGetOutlineRoot(long docPtr) {
        PDDocumentOutline outline = doc(docPtr).pd.getDocumentCatalog().getDocumentOutline();
        return outline == null ? null : new CPDFOutline(docPtr, Engine.put(outline));
    }

    /** Replaces the document's outline with an empty one. */
    @Implementation
    protected CPDFOutline nativeNewOutlineRoot(long docPtr) {
        DocState doc = doc(docPtr);
        PDDocumentOutline outline = new PDDocumentOutline();
        doc.pd.getDocumentCatalog().setDocumentOutline(outline);
        doc.dirty = true;
        return new CPDFOutline(docPtr, Engine.put(outline));
    }

    // Document information; dates are PDF date strings ("D:YYYYMMDDHHmmSS...") as stored.

    @Implementation
    protected CPDFInfo nativeGetInfo(long documentPtr) {
        COSDictionary info = doc(documentPtr).pd.getDocumentInformation().getCOSObject();
        return new CPDFInfo(info.getString(COSName.TITLE), info.getString(COSName.AUTHOR),
                info.getString(COSName.SUBJECT), info.getString(COSName.CREATOR), info.getString(COSName.PRODUCER),
                info.getString(COSName.CREATION_DATE), info.getString(COSName.MOD_DATE), info.getString(COSName.KEYWORDS));
    }

    @Implementation
    protected boolean nativeSetInfo(long docPtr, String title, String author, String subject,
                                    String creator, String producer, String creationDate, String modifiedDate, String keywords) {
        DocState doc = doc(docPtr);
        COSDictionary info = doc.pd.getDocumentInformation().getCOSObject();
        info.setString(COSName.TITLE, title);
        info.setString(COSName.AUTHOR, author);
        info.setString(COSName.SUBJECT, subject);
        info.setString(COSName.CREATOR, creator);
        info.setString(COSName.PRODUCER, producer);
        info.setString(COSName.CREATION_DATE, creationDate);
        info.setString(COSName.MOD_DATE, modifiedDate);
        info.setString(COSName.KEYWORDS, keywords);
        doc.dirty = true;
        return true;
    }

    // Images

    private static List<PDImageXObject> pageImages(PDPage page) throws IOException {
        List<PDImageXObject> images = new ArrayList<>();
        PDResources resources = page.getResources();
        if (resources != null) {
            for (COSName name : resources.getXObjectNames()) {
                PDXObject object = resources.getXObject(name);
                if (object instanceof PDImageXObject) {
                    images.add((PDImageXObject) object);
                }
            }
        }
        return images;
    }

    /**
     * Writes each image of the pages into the folder path, as the file the listener names for it
     * (a name in the folder or an absolute path; PNG unless it ends in .jpg or .jpeg), or as
     * page&lt;n&gt;_image&lt;m&gt;.png when there is no listener or name.
     */
    private static boolean extractImages(DocState doc, String path, int[] pageIndexes,
                                         CPDFDocument.ExtractImageListener listener) {
        try {
            List<Integer> pageOf = new ArrayList<>();
            List<PDImageXObject> images = new ArrayList<>();
            for (int pageIndex : pageIndexes) {
                if (pageIndex < 0 || pageIndex >= doc.pd.getNumberOfPages()) {
                    return false;
                }
                for (PDImageXObject image : pageImages(doc.pd.getPage(pageIndex))) {
                    pageOf.add(pageIndex);
                    images.add(image);
                }
            }
            File folder = new File(path);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            for (int i = 0; i < images.size(); i++) {
                String name = listener == null ? null : listener.extractImageCallback(pageOf.get(i), i, images.size());
                if (name == null || name.isEmpty()) {
                    name = "page" + (pageOf.get(i) + 1) + "_image" + (i + 1) + ".png";
                }
                File file = new File(name).isAbsolute() ? new File(name) : new File(folder, name);
                String lower = name.toLowerCase();
                String format = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpg" : "png";
                if (!ImageIO.write(images.get(i).getImage(), format, file)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeExtractImage(long docPtr, String path, CPDFDocument.ExtractImageListener listener) {
        DocState doc = doc(docPtr);
        int[] all = new int[doc.pd.getNumberOfPages()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return extractImages(doc, path, all, listener);
    }

    @Implementation
    protected boolean nativeExtractImage(long docPtr, String path, int[] pageArray, CPDFDocument.ExtractImageListener listener) {
        return extractImages(doc(docPtr), path, pageArray, listener);
    }

    /** A document of scans: every page shows an image and holds no text. */
    @Implementation
    protected boolean nativeIsImageDoc(long docPtr) {
        PDDocument pd = doc(docPtr).pd;
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 0; i < pd.getNumberOfPages(); i++) {
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                if (pageImages(pd.getPage(i)).isEmpty() || !stripper.getText(pd).trim().isEmpty()) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return pd.getNumberOfPages() > 0;
    }

    // PDF/A: CPDFDocument.PDFDocumentType ids 1-8 are A-1a, A-1b, A-2a, A-2u, A-2b, A-3a, A-3u, A-3b.

    private static final String[] PDFA = {null, "1A", "1B", "2A", "2U", "2B", "3A", "3U", "3B"};
    private static final Pattern PDFA_PART = Pattern.compile("pdfaid:part(?:\\s*=\\s*[\"']|>\\s*)(\\d)");
    private static final Pattern PDFA_CONFORMANCE = Pattern.compile("pdfaid:conformance(?:\\s*=\\s*[\"']|>\\s*)([A-Za-z])");

    /**
     * Marks the document as the PDF/A type: the ICC profile at outputIntentPath becomes its sRGB
     * output intent and its XMP metadata names the part and conformance. Plain PDF (0) is no target.
     */
    @Implementation
    protected boolean nativeConvertType(long documentPtr, int type, String outputIntentPath) {
        DocState doc = doc(documentPtr);
        if (type < 1 || type >= PDFA.length) {
            return false;
        }
        PDDocumentCatalog catalog = doc.pd.getDocumentCatalog();
        try (InputStream icc = new FileInputStream(outputIntentPath)) {
            PDOutputIntent intent = new PDOutputIntent(doc.pd, icc);
            intent.setInfo("sRGB IEC61966-2.1");
            intent.setOutputCondition("sRGB IEC61966-2.1");
            intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
            intent.setRegistryName("http://www.color.org");
            catalog.getCOSObject().removeItem(COSName.OUTPUT_INTENTS);
            catalog.addOutputIntent(intent);
            String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                    + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                    + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">"
                    + "<pdfaid:part>" + PDFA[type].charAt(0) + "</pdfaid:part>"
                    + "<pdfaid:conformance>" + PDFA[type].charAt(1) + "</pdfaid:conformance>"
                    + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
            PDMetadata metadata = new PDMetadata(doc.pd);
            metadata.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
            catalog.setMetadata(metadata);
        } catch (IOException e) {
            return false;
        }
        doc.dirty = true;
        return true;
    }

    /** The PDF/A type that the XMP metadata names, or 0. */
    @Implementation
    protected int nativeGetType(long documentPtr) {
        PDMetadata metadata = doc(documentPtr).pd.getDocumentCatalog().getMetadata();
        if (metadata == null) {
            return 0;
        }
        try (InputStream in = metadata.exportXMPMetadata()) {
            String xmp = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher part = PDFA_PART.matcher(xmp);
            Matcher conformance = PDFA_CONFORMANCE.matcher(xmp);
            if (part.find() && conformance.find()) {
                String id = part.group(1) + conformance.group(1).toUpperCase();
                for (int i = 1; i < PDFA.length; i++) {
                    if (PDFA[i].equals(id)) {
                        return i;
                    }
                }
            }
        } catch (IOException e) {
            // not PDF/A
        }
        return 0;
    }

    // Watermarks (Watermarks)

    @Implementation
    protected CPDFWatermark nativeCreateWatermark(long docPtr, int type) {
        return Watermarks.create(doc(docPtr), docPtr, type);
    }

    @Implementation
    protected int nativeGetWatermarkCount(long docPtr) {
        return Watermarks.count(doc(docPtr));
    }

    @Implementation
    protected CPDFWatermark nativeGetWatermark(long docPtr, int index) {
        return Watermarks.get(doc(docPtr), docPtr, index);
    }

    // Page background, Bates numbers and header and footer: handles on the document, with no natives of their own.

    @Implementation
    protected CPDFBackground nativeGetBackground(long docPtr) {
        return new CPDFBackground(docPtr, Engine.put(doc(docPtr)));
    }

    @Implementation
    protected CPDFBates nativeGetBates(long docPtr) {
        return new CPDFBates(docPtr, Engine.put(doc(docPtr)));
    }

    @Implementation
    protected CPDFHeaderFooter nativeGetHeaderFooter(long docPtr) {
        return new CPDFHeaderFooter(docPtr, Engine.put(doc(docPtr)));
    }

    // Annotations, forms and signatures (Annots)

    @Implementation
    protected boolean nativeExportAnnotations(long docPtr, String xfdfFilePath, String pdfFilePath) {
        return Annots.exportAnnotations(doc(docPtr), docPtr, xfdfFilePath, pdfFilePath);
    }

    @Implementation
    protected boolean nativeImportAnnotations(long docPtr, String xfdfFilePath, String pdfFilePath) {
        return Annots.importAnnotations(doc(docPtr), docPtr, xfdfFilePath, pdfFilePath);
    }

    @Implementation
    protected boolean nativeExportWidgets(long docPtr, String xfdfFilePath, String pdfFilePath) {
        return Annots.exportWidgets(doc(docPtr), docPtr, xfdfFilePath, pdfFilePath);
    }

    @Implementation
    protected boolean nativeImportCustomWidgets(long docPtr, String xfdfFilePath, String pdfFilePath) {
        return Annots.importCustomWidgets(doc(docPtr), docPtr, xfdfFilePath, pdfFilePath);
    }

    @Implementation
    protected boolean nativeExportCustomWidgets(long docPtr, String xfdfFilePath, String pdfFilePath, String[] filterList) {
        return Annots.exportCustomWidgets(doc(docPtr), docPtr, xfdfFilePath, pdfFilePath, filterList);
    }

    @Implementation
    protected int nativeGetSignatureCount(long documentPtr) {
        return Annots.getSignatureCount(doc(documentPtr), documentPtr);
    }

    @Implementation
    protected CPDFSignature nativeGetPdfSignature(long documentPtr, int index) {
        return Annots.getPdfSignature(doc(documentPtr), documentPtr, index);
    }

    @Implementation
    protected CPDFSignature nativePdfSignatureByWidget(long documentPtr) {
        return Annots.pdfSignatureByWidget(doc(documentPtr), documentPtr);
    }

    @Implementation
    protected boolean nativeRemoveSignature(long documentPtr, long signaturePtr, boolean bufSaveOrSaveAs) {
        return Annots.removeSignature(doc(documentPtr), documentPtr, signaturePtr, bufSaveOrSaveAs);
    }

    @Implementation
    protected boolean nativeWriteSignatureToPath(long docPtr, long annotPtr, String filePath, String reason,
                                                 String location, String contact, String date, String issuser, int mdp) {
        return Annots.writeSignatureToPath(doc(docPtr), docPtr, annotPtr, filePath, reason, location, contact, date, issuser, mdp);
    }

    @Implementation
    protected boolean nativeWriteSignatureFdToPath(long docPtr, long annotPtr, int fd, String filePath, String reason,
                                                   String location, String contact, String date, int mdp) {
        return Annots.writeSignatureFdToPath(doc(docPtr), docPtr, annotPtr, fd, filePath, reason, location, contact, date, mdp);
    }
}
