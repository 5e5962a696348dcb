/*
 * Stand-in for the native engine behind CPDFComboboxWidget: its options (/Opt) and selection (/V, /I).
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;

import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(value = CPDFComboboxWidget.class, isInAndroidSdk = false)
public class ShadowCPDFComboboxWidget extends ShadowCPDFWidget {

    /** The display texts of the choice field's options; null when the widget has no choice field. */
    static CPDFWidgetItem[] options(AnnotState widget) {
        PDField field = AnnotForms.fieldOf(widget);
        if (!(field instanceof PDChoice)) {
            return null;
        }
        List<String> texts = ((PDChoice) field).getOptionsDisplayValues();
        CPDFWidgetItem[] items = new CPDFWidgetItem[texts.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new CPDFWidgetItem(texts.get(i));
        }
        return items;
    }

    /** Selects the options at the indexes (their export values become the value). */
    static boolean select(AnnotState widget, int[] indexes) {
        PDField field = AnnotForms.fieldOf(widget);
        if (!(field instanceof PDChoice)) {
            return false;
        }
        PDChoice choice = (PDChoice) field;
        List<String> values = new ArrayList<>();
        for (int index : indexes) {
            if (index < 0 || index >= choice.getOptionsExportValues().size()) {
                return false;
            }
            values.add(choice.getOptionsExportValues().get(index));
        }
        try {
            AnnotForms.fontOf(widget.pd(), AnnotForms.da(widget).font);
            if (values.size() == 1) {
                choice.setValue(values.get(0));
            } else {
                choice.setValue(values);
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        widget.changed();
        return true;
    }

    @Implementation
    protected CPDFWidgetItem[] nativeGetOptions(long annotPtr) {
        return options(annot(annotPtr));
    }

    @Implementation
    protected boolean nativeSetSelectedIndexes(long annotPtr, int[] indexes) {
        return select(annot(annotPtr), indexes);
    }
}
