/*
 * Groups one default-look object per annotation and form-field kind into a single holder, each
 * made once when the holder is built and never replaced, since every field is final. Each getter
 * hands back that same instance on every call, so a change made through a mutable one, such as the
 * stamp settings, is seen by every later caller of this holder.
 */
package com.bririzo.ui.attribute;

import android.graphics.Color;

import com.bririzo.ui.attribute.form.CPDFCheckboxAttr;
import com.bririzo.ui.attribute.form.CPDFComboboxAttr;
import com.bririzo.ui.attribute.form.CPDFListboxAttr;
import com.bririzo.ui.attribute.form.CPDFPushButtonAttr;
import com.bririzo.ui.attribute.form.CPDFRadiobuttonAttr;
import com.bririzo.ui.attribute.form.CPDFTextfieldAttr;

/**
 * Attributes given to annotations and form fields that the user creates.
 */
public class CPDFAnnotAttribute {

    private final CPDFLineAttr lineAttr = new CPDFLineAttr();
    private final CPDFSquareAttr squareAttr = new CPDFSquareAttr();
    private final CPDFStampAttr stampAttr = new CPDFStampAttr();
    /**
     * Highlight is the one markup drawn half transparent, alpha 128 of 255 over yellow; underline,
     * strikeout and squiggly are fully opaque at 255.
     */
    private final CPDFMarkupAttr highlightAttr = new CPDFMarkupAttr(Color.YELLOW, 128);
    private final CPDFMarkupAttr underlineAttr = new CPDFMarkupAttr(Color.BLUE, 255);
    private final CPDFMarkupAttr strikeoutAttr = new CPDFMarkupAttr(Color.RED, 255);
    /**
     * Squiggly has the same red and alpha as strikeout but is its own instance, so each markup
     * kind keeps a separate value behind its own getter.
     */
    private final CPDFMarkupAttr squigglyAttr = new CPDFMarkupAttr(Color.RED, 255);
    private final CPDFRedactionAttr redactionAttr = new CPDFRedactionAttr();
    private final CPDFCheckboxAttr checkboxAttr = new CPDFCheckboxAttr();
    private final CPDFComboboxAttr comboboxAttr = new CPDFComboboxAttr();
    private final CPDFListboxAttr listboxAttr = new CPDFListboxAttr();
    private final CPDFPushButtonAttr pushButtonAttr = new CPDFPushButtonAttr();
    private final CPDFRadiobuttonAttr radiobuttonAttr = new CPDFRadiobuttonAttr();
    private final CPDFTextfieldAttr textfieldAttr = new CPDFTextfieldAttr();

    public CPDFLineAttr getLineAttr() {
        return lineAttr;
    }

    public CPDFSquareAttr getSquareAttr() {
        return squareAttr;
    }

    /**
     * CPDFStampAttr has setters, so whatever a caller sets on the object returned here stays in
     * place for the next stamp read from this holder.
     */
    public CPDFStampAttr getStampAttr() {
        return stampAttr;
    }

    public CPDFMarkupAttr getHighlightAttr() {
        return highlightAttr;
    }

    public CPDFMarkupAttr getUnderlineAttr() {
        return underlineAttr;
    }

    public CPDFMarkupAttr getStrikeoutAttr() {
        return strikeoutAttr;
    }

    public CPDFMarkupAttr getSquigglyAttr() {
        return squigglyAttr;
    }

    public CPDFRedactionAttr getRedactionAttr() {
        return redactionAttr;
    }

    public CPDFCheckboxAttr getCheckboxAttr() {
        return checkboxAttr;
    }

    public CPDFComboboxAttr getComboboxAttr() {
        return comboboxAttr;
    }

    public CPDFListboxAttr getListboxAttr() {
        return listboxAttr;
    }

    public CPDFPushButtonAttr getPushButtonAttr() {
        return pushButtonAttr;
    }

    public CPDFRadiobuttonAttr getRadiobuttonAttr() {
        return radiobuttonAttr;
    }

    public CPDFTextfieldAttr getTextfieldAttr() {
        return textfieldAttr;
    }
}
