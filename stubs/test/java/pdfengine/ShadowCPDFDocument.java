/*
 * Stand-in for the native engine behind CPDFDocument: a Robolectric shadow of its natives over
 * Apache PDFBox. The document's state lives in a DocState under the handle set in docPtr.
 */
package pdfengine;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.signature.CPDFSignature;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(value = CPDFDocument.class, isInAndroidSdk = false)
public class ShadowCPDFDocument {

    @RealObject
    protected CPDFDocument realDocument;

    /** The bytes behind a file descriptor that the caller took from a ParcelFileDescriptor. */
    public static byte[] readDescriptor(int fd) throws IOException {
        return Files.readAllBytes(Paths.get("/proc/self/fd/" + fd));
    }

    /** The engine's load results, as CPDFDocument.PDFDocumentError reads them. */
    static final int ERROR_SUCCESS = 0;
    static final int ERROR_FILE = 2;
    static final int ERROR_FORMAT = 3;
    static final int ERROR_PASSWORD = 4;

    protected static DocState doc(long docPtr) {
        return Engine.get(docPtr);
    }

    @Implementation
    protected int nativeLoadDocument(int fd, String password) {
        PDDocument pd;
        try {
            pd = Loader.loadPDF(readDescriptor(fd), password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return ERROR_PASSWORD;
        } catch (IOException e) {
            return ERROR_FORMAT;
        }
        ReflectionHelpers.setField(realDocument, "docPtr", Engine.put(new DocState(pd, password)));
        return ERROR_SUCCESS;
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
