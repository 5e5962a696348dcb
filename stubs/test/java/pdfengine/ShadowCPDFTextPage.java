/*
 * Stand-in for the native engine behind CPDFTextPage: a Robolectric shadow of its natives over the
 * TextPageState under the text page handle (built by ShadowCPDFPage.nativeGetTextPage).
 */
package pdfengine;

import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFTextPage.class, isInAndroidSdk = false)
public class ShadowCPDFTextPage {

    @Implementation
    protected String nativeGetText(long textPagePtr, int location, int length) {
        TextPageState text = Engine.get(textPagePtr);
        return text == null ? null : text.text(location, length);
    }

    @Implementation
    protected CPDFTextSelection[] nativeGetSelectionsByTextForRange(long textPagePtr, int location, int length) {
        TextPageState text = Engine.get(textPagePtr);
        return text == null ? null : text.selections(location, length);
    }

    @Implementation
    protected CPDFTextRange nativeGetWordRangeAtPos(long textPagePtr, float x, float y) {
        TextPageState text = Engine.get(textPagePtr);
        return text == null ? null : text.wordAt(x, y);
    }

    @Implementation
    protected CPDFTextRange nativeGetRangeBetweenPos(long textPagePtr, float startX, float startY, float endX, float endY) {
        TextPageState text = Engine.get(textPagePtr);
        return text == null ? null : text.between(startX, startY, endX, endY);
    }

    @Implementation
    protected void nativeRelease(long textPagePtr) {
        Engine.release(textPagePtr);
    }
}
