/*
 * Stand-in for the native engine behind CPDFRadiobuttonWidget: check state (/V, /AS; the other
 * buttons of the field turn off), mark colour (the /DA colour) and mark (/MK /CA).
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFRadiobuttonWidget.class, isInAndroidSdk = false)
public class ShadowCPDFRadiobuttonWidget extends ShadowCPDFWidget {

    @Implementation
    protected boolean nativeIsChecked(long annotPtr) {
        return AnnotForms.isChecked(annot(annotPtr));
    }

    @Implementation
    protected boolean nativeSetChecked(long annotPtr, boolean checked) {
        AnnotForms.setChecked(annot(annotPtr), checked);
        return true;
    }

    @Implementation
    protected boolean nativeSetColor(long annotPtr, int color) {
        AnnotState widget = annot(annotPtr);
        Annots.Da da = AnnotForms.da(widget);
        da.color = color;
        AnnotForms.setDa(widget, da);
        return true;
    }

    @Implementation
    protected boolean nativeSetCheckStyle(long annotPtr, int checkStyle) {
        if (checkStyle < 0 || checkStyle >= AnnotAp.CHECK_MARKS.length) {
            return false;
        }
        return setMk(annotPtr, COSName.CA, new COSString(AnnotAp.CHECK_MARKS[checkStyle]));
    }
}
