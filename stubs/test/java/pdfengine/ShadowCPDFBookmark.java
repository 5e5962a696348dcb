/*
 * Stand-in for the native engine behind CPDFBookmark: its handle is the bookmark's {Page, Title,
 * Date} entry in the document's catalog (see ShadowCPDFDocument).
 */
package pdfengine;

import com.bririzo.core.document.CPDFBookmark;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFBookmark.class, isInAndroidSdk = false)
public class ShadowCPDFBookmark {

    @Implementation
    protected int nativeGetPageIndex(long documentPtr, long bookmarkPtr) {
        COSDictionary entry = Engine.get(bookmarkPtr);
        return ShadowCPDFDocument.bookmarkPage(Engine.get(documentPtr), entry);
    }

    @Implementation
    protected String nativeGetTitle(long documentPtr, long bookmarkPtr) {
        COSDictionary entry = Engine.get(bookmarkPtr);
        return entry.getString(COSName.TITLE);
    }

    @Implementation
    protected String nativeGetDate(long documentPtr, long bookmarkPtr) {
        COSDictionary entry = Engine.get(bookmarkPtr);
        return entry.getString(ShadowCPDFDocument.DATE);
    }

    @Implementation
    protected void nativeRelease(long documentPtr, long bookmarkPtr) {
        Engine.release(bookmarkPtr);
    }
}
