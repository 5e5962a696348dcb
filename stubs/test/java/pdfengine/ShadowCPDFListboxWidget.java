/*
 * Stand-in for the native engine behind CPDFListboxWidget: its options (/Opt) and selection (/V, /I).
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFListboxWidget.class, isInAndroidSdk = false)
public class ShadowCPDFListboxWidget extends ShadowCPDFWidget {

    @Implementation
    protected CPDFWidgetItem[] nativeGetOptions(long annotPtr) {
        return ShadowCPDFComboboxWidget.options(annot(annotPtr));
    }

    @Implementation
    protected boolean nativeSetSelectedIndexes(long annotPtr, int[] indexes) {
        return ShadowCPDFComboboxWidget.select(annot(annotPtr), indexes);
    }
}
