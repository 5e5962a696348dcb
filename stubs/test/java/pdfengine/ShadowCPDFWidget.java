/*
 * Stand-in for the native engine behind CPDFWidget: the widget's field type and name, its colours
 * (/MK /BG, /MK /BC), border (/BS) and text appearance (/DA with the form's font resources).
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFWidget;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFWidget.class, isInAndroidSdk = false)
public class ShadowCPDFWidget extends ShadowCPDFAnnotation {

    static COSDictionary mk(AnnotState widget) {
        COSDictionary mk = widget.dict.getCOSDictionary(COSName.MK);
        if (mk == null) {
            mk = new COSDictionary();
            widget.dict.setItem(COSName.MK, mk);
        }
        return mk;
    }

    static boolean setMk(long annotPtr, COSName key, org.apache.pdfbox.cos.COSBase value) {
        AnnotState widget = annot(annotPtr);
        if (value == null) {
            mk(widget).removeItem(key);
        } else {
            mk(widget).setItem(key, value);
        }
        widget.changed();
        return true;
    }

    static COSDictionary bs(AnnotState widget) {
        COSDictionary bs = widget.dict.getCOSDictionary(COSName.BS);
        if (bs == null) {
            bs = new COSDictionary();
            widget.dict.setItem(COSName.BS, bs);
        }
        return bs;
    }

    @Implementation
    protected static int nativeGetWidgetType(long annotPtr) {
        return AnnotForms.widgetType(annot(annotPtr).dict);
    }

    @Implementation
    protected boolean nativeSetFieldName(long annotPtr, String fieldName) {
        AnnotState widget = annot(annotPtr);
        AnnotForms.fieldDict(widget).setString(COSName.T, fieldName);
        widget.changed();
        return true;
    }

    @Implementation
    protected int nativeGetFillColor(long annotPtr) {
        return Annots.colorOf(mk(annot(annotPtr)).getDictionaryObject(COSName.BG));
    }

    /** 0 takes the fill away. */
    @Implementation
    protected boolean nativeSetFillColor(long annotPtr, int color) {
        return setMk(annotPtr, COSName.BG, color == 0 ? null : Annots.rgbArray(color));
    }

    @Implementation
    protected int nativeGetBorderColor(long annotPtr) {
        return Annots.colorOf(mk(annot(annotPtr)).getDictionaryObject(COSName.BC));
    }

    @Implementation
    protected boolean nativeSetBorderColor(long annotPtr, int color) {
        return setMk(annotPtr, COSName.BC, color == 0 ? null : Annots.rgbArray(color));
    }

    @Implementation
    protected float nativeGetBorderWidth(long annotPtr) {
        return bs(annot(annotPtr)).getFloat(COSName.W, 1);
    }

    @Implementation
    protected boolean nativeSetBorderWidth(long annotPtr, float borderWidth) {
        AnnotState widget = annot(annotPtr);
        bs(widget).setFloat(COSName.W, borderWidth);
        widget.changed();
        return true;
    }

    @Implementation
    protected boolean nativeSetBorderStyle(long annotPtr, int borderStyle) {
        AnnotState widget = annot(annotPtr);
        bs(widget).setName(COSName.S, BORDER_STYLES[Math.max(0, Math.min(4, borderStyle))]);
        widget.changed();
        return true;
    }

    @Implementation
    protected String nativeGetFontName(long annotPtr) {
        AnnotState widget = annot(annotPtr);
        return ShadowCPDFFreetextAnnotation.fontName(widget.pd(), AnnotForms.da(widget).font);
    }

    @Implementation
    protected boolean nativeSetFontName(long annotPtr, String fontName) {
        AnnotState widget = annot(annotPtr);
        if (fontName == null || fontName.isEmpty()) {
            return false;
        }
        Annots.Da da = AnnotForms.da(widget);
        da.font = AnnotForms.fontKey(widget.pd(), fontName);
        AnnotForms.setDa(widget, da);
        return true;
    }

    @Implementation
    protected float nativeGetFontSize(long annotPtr) {
        return AnnotForms.da(annot(annotPtr)).size;
    }

    @Implementation
    protected boolean nativeSetFontSize(long annotPtr, float fontSize) {
        AnnotState widget = annot(annotPtr);
        Annots.Da da = AnnotForms.da(widget);
        da.size = fontSize;
        AnnotForms.setDa(widget, da);
        return true;
    }

    @Implementation
    protected int nativeGetFontColor(long annotPtr) {
        return AnnotForms.da(annot(annotPtr)).color;
    }

    @Implementation
    protected boolean nativeSetFontColor(long annotPtr, int color) {
        AnnotState widget = annot(annotPtr);
        Annots.Da da = AnnotForms.da(widget);
        da.color = color;
        AnnotForms.setDa(widget, da);
        return true;
    }
}
