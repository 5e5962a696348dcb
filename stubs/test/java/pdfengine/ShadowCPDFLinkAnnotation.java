/*
 * Stand-in for the native engine behind CPDFLinkAnnotation: its destination (/Dest) and action (/A).
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.document.CPDFDestination;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFLinkAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFLinkAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected CPDFDestination nativeGetDestination(long docPtr, long annotPtr) {
        return ShadowCPDFAction.destination(Engine.get(docPtr), annot(annotPtr).dict.getDictionaryObject(COSName.DEST));
    }

    /** A handle to the action dictionary, or 0. */
    @Implementation
    protected long nativeGetLinkAction(long annotPtr) {
        return ShadowCPDFAction.handle(annot(annotPtr).dict.getDictionaryObject(COSName.A));
    }
}
