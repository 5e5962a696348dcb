/*
 * Stand-in for the native engine behind CPDFPage: a Robolectric shadow of its natives over PDFBox.
 * The page's state lives in a PageState under the handle in pagePtr. Here only the annotation
 * natives, which Annots does.
 */
package pdfengine;

import com.bririzo.core.page.CPDFPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFPage.class, isInAndroidSdk = false)
public class ShadowCPDFPage {

    @Implementation
    protected long[] nativeGetAnnotations(long documentPtr, long pagePtr) {
        return Annots.getAnnotations(Engine.<PageState>get(pagePtr));
    }

    @Implementation
    protected long nativeAddAnnot(long documentPtr, long pagePtr, int type) {
        return Annots.addAnnot(Engine.<PageState>get(pagePtr), type);
    }

    @Implementation
    protected long nativeAddFormWidget(long documentPtr, long pagePtr, int widgetType) {
        return Annots.addFormWidget(Engine.<PageState>get(pagePtr), widgetType);
    }

    @Implementation
    protected boolean nativeDeleteAnnotation(long documentPtr, long pagePtr, long annotPtr) {
        return Annots.deleteAnnotation(Engine.<PageState>get(pagePtr), annotPtr);
    }

    @Implementation
    protected boolean nativeRemoveAllAnnotations(long documentPtr, long pagePtr) {
        return Annots.removeAllAnnotations(Engine.<PageState>get(pagePtr));
    }

    @Implementation
    protected boolean nativeRemoveAllFormAnnotations(long documentPtr, long pagePtr) {
        return Annots.removeAllFormAnnotations(Engine.<PageState>get(pagePtr));
    }

    @Implementation
    protected boolean nativeRemoveAllSign(long documentPtr, long pagePtr) {
        return Annots.removeAllSign(Engine.<PageState>get(pagePtr));
    }

    @Implementation
    protected boolean nativeRemoveAllSignStamps(long documentPtr, long pagePtr) {
        return Annots.removeAllSignStamps(Engine.<PageState>get(pagePtr));
    }

    @Implementation
    protected boolean nativeFlatten(long documentPtr, long pagePtr, int option) {
        return Annots.flatten(Engine.<PageState>get(pagePtr), option);
    }

    @Implementation
    protected boolean nativeApplyRedactions(long documentPtr, long pagePtr) {
        return Annots.applyRedactions(Engine.<PageState>get(pagePtr));
    }

    @Implementation
    protected boolean nativeResetAllForm(long documentPtr, long pagePtr) {
        return Annots.resetAllForm(Engine.<PageState>get(pagePtr));
    }
}
