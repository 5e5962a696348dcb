/*
 * Stand-in for the native engine behind CPDFOutline: its handle is the PDFBox outline node.
 */
package pdfengine;

import com.bririzo.core.document.CPDFOutline;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFOutline.class, isInAndroidSdk = false)
public class ShadowCPDFOutline {

    @Implementation
    protected void nativeRelease(long documentPtr, long outlinePtr) {
        Engine.release(outlinePtr);
    }
}
