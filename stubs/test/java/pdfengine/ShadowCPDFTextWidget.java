/*
 * Stand-in for the native engine behind CPDFTextWidget: the text field's value, flags
 * (multi-line, password), alignment (/Q) and date formatting.
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFTextWidget;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(value = CPDFTextWidget.class, isInAndroidSdk = false)
public class ShadowCPDFTextWidget extends ShadowCPDFWidget {

    /** The JavaScript format action a viewer runs to show a date field's value. */
    private static final String DATE_FORMAT = "AFDate_FormatEx(\"yyyy-mm-dd\");";

    static PDTextField text(AnnotState widget) {
        PDField field = AnnotForms.fieldOf(widget);
        return field instanceof PDTextField ? (PDTextField) field : null;
    }

    @Implementation
    protected String nativeGetText(long annotPtr) {
        PDTextField field = text(annot(annotPtr));
        return field == null || field.getValue() == null ? "" : field.getValue();
    }

    /** Sets the value; PDFBox rebuilds the field's appearance with it. */
    @Implementation
    protected boolean nativeSetText(long annotPtr, String text) {
        AnnotState widget = annot(annotPtr);
        PDTextField field = text(widget);
        if (field == null) {
            return false;
        }
        try {
            AnnotForms.fontOf(widget.pd(), AnnotForms.da(widget).font);
            field.setValue(text == null ? "" : text);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        widget.changed();
        return true;
    }

    @Implementation
    protected boolean nativeIsMultiLine(long annotPtr) {
        PDTextField field = text(annot(annotPtr));
        return field != null && field.isMultiline();
    }

    @Implementation
    protected boolean nativeSetMultiLine(long annotPtr, boolean multiLine) {
        PDTextField field = text(annot(annotPtr));
        if (field == null) {
            return false;
        }
        field.setMultiline(multiLine);
        annot(annotPtr).changed();
        return true;
    }

    @Implementation
    protected boolean nativeIsPassword(long annotPtr) {
        PDTextField field = text(annot(annotPtr));
        return field != null && field.isPassword();
    }

    @Implementation
    protected int nativeGetTextAlignment(long annotPtr) {
        PDTextField field = text(annot(annotPtr));
        return field == null ? 0 : field.getQ();
    }

    @Implementation
    protected boolean nativeSetTextAlignment(long annotPtr, int alignment) {
        PDTextField field = text(annot(annotPtr));
        if (field == null) {
            return false;
        }
        field.setQ(alignment);
        annot(annotPtr).changed();
        return true;
    }

    /** A date field gets a date format action (/AA /F); false takes it away. */
    @Implementation
    protected boolean nativeSetTextFieldSpecial(long annotPtr, boolean isDate) {
        AnnotState widget = annot(annotPtr);
        COSDictionary field = AnnotForms.fieldDict(widget);
        if (isDate) {
            COSDictionary format = new COSDictionary();
            format.setName(COSName.S, "JavaScript");
            format.setString(COSName.JS, DATE_FORMAT);
            COSDictionary actions = new COSDictionary();
            actions.setItem(COSName.F, format);
            field.setItem(COSName.AA, actions);
        } else {
            field.removeItem(COSName.AA);
        }
        widget.changed();
        return true;
    }
}
