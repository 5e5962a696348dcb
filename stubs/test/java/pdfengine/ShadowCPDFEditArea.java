/*
 * Stand-in for the native engine behind CPDFEditArea: the page number of an area of an
 * EditPageModel.
 */
package pdfengine;

import com.bririzo.core.edit.CPDFEditArea;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFEditArea.class, isInAndroidSdk = false)
public class ShadowCPDFEditArea {

    @Implementation
    protected int nativeGetPageNum(long editPagePtr, long areaPtr) {
        return ShadowCPDFEditPage.model(editPagePtr).pageIndex();
    }
}
