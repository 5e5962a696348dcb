/*
 * Stand-in for the native engine's form-field side of widgets (CPDFWidget and its kinds): the
 * AcroForm, a widget's field, field type, default appearance (/DA) and check state, over PDFBox.
 */
package pdfengine;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.io.UncheckedIOException;

final class AnnotForms {

    static final COSName OFF = COSName.Off;
    static final COSName YES = COSName.getPDFName("Yes");

    private static final int FF_RADIO = 1 << 15;
    private static final int FF_PUSHBUTTON = 1 << 16;
    private static final int FF_COMBO = 1 << 17;

    private AnnotForms() {
    }

    /** The document's AcroForm, made (with Helvetica and ZapfDingbats resources) when missing. */
    static PDAcroForm acroForm(PDDocument pd) {
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        if (form == null) {
            form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
        }
        if (form.getDefaultResources() == null) {
            PDResources resources = new PDResources();
            resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            resources.put(COSName.ZA_DB, new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS));
            form.setDefaultResources(resources);
        }
        if (form.getDefaultAppearance() == null || form.getDefaultAppearance().isEmpty()) {
            form.setDefaultAppearance("/Helv 0 Tf 0 g");
        }
        return form;
    }

    /** A new field of the CPDFWidget.WidgetType id with one merged widget on the page. */
    static COSDictionary addWidget(PageState page, int widgetType) {
        PDAcroForm form = acroForm(page.doc().pd);
        PDTerminalField field;
        switch (widgetType) {
            case 1:
                field = new PDPushButton(form);
                break;
            case 2:
                field = new PDCheckBox(form);
                break;
            case 3:
                field = new PDRadioButton(form);
                break;
            case 4:
                field = new PDComboBox(form);
                break;
            case 5:
                field = new PDListBox(form);
                break;
            case 6:
                field = new PDTextField(form);
                break;
            case 7:
                field = new PDSignatureField(form);
                break;
            default:
                return null;
        }
        int n = form.getFields().size() + 1;
        while (form.getField("Field" + n) != null) {
            n++;
        }
        field.setPartialName("Field" + n);
        COSDictionary dict = field.getCOSObject();
        dict.setItem(COSName.TYPE, COSName.ANNOT);
        dict.setItem(COSName.SUBTYPE, COSName.WIDGET);
        dict.setString(COSName.DA, widgetType == 2 || widgetType == 3 ? "/ZaDb 0 Tf 0 g" : "/Helv 12 Tf 0 g");
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(0, 0, 0, 0));
        widget.setPrinted(true);
        widget.setPage(page.page);
        if (widgetType == 2 || widgetType == 3) {
            dict.setItem(COSName.V, OFF);
            dict.setItem(COSName.AS, OFF);
        }
        form.getFields().add(field);
        Annots.annotsArray(page.page).add(dict);
        return dict;
    }

    /** Takes a widget (or its field, once it has no widget left) out of the form. */
    static void dropWidget(PDDocument pd, COSDictionary node) {
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        if (form == null) {
            return;
        }
        COSDictionary parent = node.getCOSDictionary(COSName.PARENT);
        COSArray kids = parent == null ? form.getCOSObject().getCOSArray(COSName.FIELDS) : parent.getCOSArray(COSName.KIDS);
        if (kids == null) {
            return;
        }
        int index = Annots.indexOf(kids, node);
        if (index >= 0) {
            kids.remove(index);
        }
        if (parent != null && kids.size() == 0) {
            dropWidget(pd, parent);
        }
    }

    /** Puts a widget taken out by dropWidget (and its parents) back into the form. */
    static void restoreWidget(PDDocument pd, COSDictionary node) {
        PDAcroForm form = acroForm(pd);
        COSDictionary parent = node.getCOSDictionary(COSName.PARENT);
        COSDictionary owner = parent == null ? form.getCOSObject() : parent;
        COSName key = parent == null ? COSName.FIELDS : COSName.KIDS;
        COSArray kids = owner.getCOSArray(key);
        if (kids == null) {
            kids = new COSArray();
            owner.setItem(key, kids);
        }
        if (Annots.indexOf(kids, node) < 0) {
            kids.add(node);
        }
        if (parent != null) {
            restoreWidget(pd, parent);
        }
    }

    /** The terminal field that owns the widget, or null when the form does not hold it. */
    static PDField fieldOf(AnnotState widget) {
        PDAcroForm form = widget.pd().getDocumentCatalog().getAcroForm();
        if (form == null) {
            return null;
        }
        for (PDField field : form.getFieldTree()) {
            if (field instanceof PDTerminalField) {
                for (PDAnnotationWidget w : field.getWidgets()) {
                    if (w.getCOSObject() == widget.dict) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /** The dictionary field-level entries go to: the field's, or the widget's when it has none. */
    static COSDictionary fieldDict(AnnotState widget) {
        PDField field = fieldOf(widget);
        return field == null ? widget.dict : field.getCOSObject();
    }

    static COSBase inherited(COSDictionary dict, COSName key) {
        for (int depth = 0; dict != null && depth < 32; depth++) {
            COSBase value = dict.getDictionaryObject(key);
            if (value != null) {
                return value;
            }
            dict = dict.getCOSDictionary(COSName.PARENT);
        }
        return null;
    }

    /** The CPDFWidget.WidgetType id of a widget's field. */
    static int widgetType(COSDictionary widget) {
        COSBase type = inherited(widget, COSName.FT);
        COSBase ff = inherited(widget, COSName.FF);
        int flags = ff instanceof org.apache.pdfbox.cos.COSNumber ? ((org.apache.pdfbox.cos.COSNumber) ff).intValue() : 0;
        if (COSName.BTN.equals(type)) {
            return (flags & FF_PUSHBUTTON) != 0 ? 1 : (flags & FF_RADIO) != 0 ? 3 : 2;
        } else if (COSName.CH.equals(type)) {
            return (flags & FF_COMBO) != 0 ? 4 : 5;
        } else if (COSName.TX.equals(type)) {
            return 6;
        } else if (COSName.SIG.equals(type)) {
            return 7;
        }
        return 0;
    }

    // ---- default appearance and fonts

    static Annots.Da da(AnnotState widget) {
        COSBase da = inherited(widget.dict, COSName.DA);
        if (da == null) {
            PDAcroForm form = widget.pd().getDocumentCatalog().getAcroForm();
            return Annots.Da.parse(form == null ? null : form.getDefaultAppearance());
        }
        return Annots.Da.parse(da instanceof COSString ? ((COSString) da).getString() : null);
    }

    static void setDa(AnnotState widget, Annots.Da da) {
        fontOf(widget.pd(), da.font);
        fieldDict(widget).setString(COSName.DA, da.format());
        widget.changed();
    }

    /** The form font under a resource name, added (a standard 14 font, else Helvetica) when missing. */
    static PDFont fontOf(PDDocument pd, String key) {
        PDResources resources = acroForm(pd).getDefaultResources();
        try {
            PDFont font = resources.getFont(COSName.getPDFName(key));
            if (font == null) {
                Standard14Fonts.FontName name = Standard14Fonts.getMappedFontName(key);
                font = new PDType1Font(name != null ? name : Standard14Fonts.FontName.HELVETICA);
                resources.put(COSName.getPDFName(key), font);
            }
            return font;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The resource name to use for a font name: one already naming it, else the name itself. */
    static String fontKey(PDDocument pd, String fontName) {
        PDResources resources = acroForm(pd).getDefaultResources();
        for (COSName key : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(key);
                if (key.getName().equals(fontName) || font != null && fontName.equals(font.getName())) {
                    return key.getName();
                }
            } catch (IOException e) {
                // an unreadable font names nothing
            }
        }
        return fontName.replaceAll("[^A-Za-z0-9_.+-]", "");
    }

    // ---- check boxes and radio buttons

    /** The widget's "on" appearance state: the first one that is not Off, else Yes. */
    static COSName onState(COSDictionary widget) {
        COSDictionary ap = widget.getCOSDictionary(COSName.AP);
        COSDictionary normal = ap == null ? null : ap.getCOSDictionary(COSName.N);
        if (normal != null) {
            for (COSName key : normal.keySet()) {
                if (!OFF.equals(key)) {
                    return key;
                }
            }
        }
        return YES;
    }

    static boolean isChecked(AnnotState widget) {
        COSName state = widget.dict.getCOSName(COSName.AS);
        if (state != null) {
            return !OFF.equals(state);
        }
        COSBase value = inherited(widget.dict, COSName.V);
        return value instanceof COSName && !OFF.equals(value);
    }

    static void setChecked(AnnotState widget, boolean checked) {
        COSName state = checked ? onState(widget.dict) : OFF;
        PDField field = fieldOf(widget);
        fieldDict(widget).setItem(COSName.V, state);
        widget.dict.setItem(COSName.AS, state);
        if (field != null) {
            for (PDAnnotationWidget other : field.getWidgets()) {
                if (other.getCOSObject() != widget.dict) {
                    other.getCOSObject().setItem(COSName.AS, onState(other.getCOSObject()).equals(state) ? state : OFF);
                }
            }
        }
        widget.changed();
    }

    // ---- reset

    /** Sets each field with a widget on the page back to its default value (or empty / Off). */
    static void resetPage(PageState page) throws IOException {
        PDAcroForm form = page.doc().pd.getDocumentCatalog().getAcroForm();
        if (form == null) {
            return;
        }
        for (COSDictionary dict : Annots.annotDicts(page.page)) {
            if (!COSName.WIDGET.getName().equals(dict.getNameAsString(COSName.SUBTYPE))) {
                continue;
            }
            AnnotState widget = new AnnotState(page.docPtr, dict);
            PDField field = fieldOf(widget);
            if (field == null) {
                continue;
            }
            COSBase dv = field.getCOSObject().getDictionaryObject(COSName.DV);
            if (field instanceof PDTextField) {
                ((PDTextField) field).setValue(dv instanceof COSString ? ((COSString) dv).getString() : "");
            } else if (field instanceof PDButton && !(field instanceof PDPushButton)) {
                COSName value = dv instanceof COSName ? (COSName) dv : OFF;
                field.getCOSObject().setItem(COSName.V, value);
                for (PDAnnotationWidget w : field.getWidgets()) {
                    w.getCOSObject().setItem(COSName.AS, onState(w.getCOSObject()).equals(value) ? value : OFF);
                }
            } else if (field instanceof PDChoice) {
                field.getCOSObject().removeItem(COSName.I);
                field.getCOSObject().setItem(COSName.V, dv);
                AnnotAp.updateAp(widget);
            }
        }
    }
}
