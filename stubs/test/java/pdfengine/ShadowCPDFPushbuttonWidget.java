/*
 * Stand-in for the native engine behind CPDFPushbuttonWidget: its title (/MK /CA) and action (/A).
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFPushbuttonWidget.class, isInAndroidSdk = false)
public class ShadowCPDFPushbuttonWidget extends ShadowCPDFWidget {

    @Implementation
    protected boolean nativeSetButtonTitle(long annotPtr, String title) {
        return setMk(annotPtr, COSName.CA, title == null ? null : new COSString(title));
    }

    @Implementation
    protected long nativeGetButtonAction(long annotPtr) {
        return ShadowCPDFAction.handle(annot(annotPtr).dict.getDictionaryObject(COSName.A));
    }
}
