/*
 * Stand-in for the native engine behind CPDFDocument: a Robolectric shadow of its natives over
 * Apache PDFBox. The document's state lives in a DocState under the handle set in docPtr.
 */
package pdfengine;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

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
}
