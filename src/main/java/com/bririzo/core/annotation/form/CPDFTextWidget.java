/*
 * Text form field that reads and sets its text, multi-line flag, alignment and date flag, and
 * reads its password flag. Each call goes to the engine through the annotation handle. Each setter
 * returns false on a 0 handle or a null alignment. It then calls onAttrWillChange before the
 * native write and returns the engine's success flag.
 */
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFTextAlignment;

public class CPDFTextWidget extends CPDFWidget {

    public CPDFTextWidget(long pagePtr, long annotPtr) {
        super(WidgetType.Widget_TextField, pagePtr, annotPtr);
    }

    public String getText() {
        if (annotPtr == 0L) {
            // A 0 handle gives an empty string, not null, so callers can use the result without a
            // null check.
            return "";
        }
        return nativeGetText(annotPtr);
    }

    public boolean setText(String text) {
        if (annotPtr == 0L) {
            return false;
        }
        // onAttrWillChange runs only after the guard, so a refused call leaves no trace.
        onAttrWillChange();
        return nativeSetText(annotPtr, text);
    }

    public boolean isMultiLine() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsMultiLine(annotPtr);
    }

    public boolean setMultiLine(boolean multiLine) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetMultiLine(annotPtr, multiLine);
    }

    public boolean isPassword() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsPassword(annotPtr);
    }

    public CPDFTextAlignment getTextAlignment() {
        if (annotPtr == 0L) {
            // Matches the default that CPDFTextAlignment.valueOf returns for an unknown id, so a
            // missing handle reads as left-aligned.
            return CPDFTextAlignment.ALIGNMENT_LEFT;
        }
        // The engine's int is mapped through valueOf: 2 gives ALIGNMENT_RIGHT, while an unmatched
        // value such as 5 falls back to ALIGNMENT_LEFT.
        return CPDFTextAlignment.valueOf(nativeGetTextAlignment(annotPtr));
    }

    public boolean setTextAlignment(CPDFTextAlignment alignment) {
        if (annotPtr == 0L || alignment == null) {
            return false;
        }
        onAttrWillChange();
        // The enum's id is sent, so left, centre and right go to the engine as 0, 1 and 2.
        return nativeSetTextAlignment(annotPtr, alignment.id);
    }

    /**
     * true marks the field as a date field.
     */
    public boolean setTextFieldSpecial(boolean isDate) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        // Passing false writes the normal, non-date kind.
        return nativeSetTextFieldSpecial(annotPtr, isDate);
    }

    private native String nativeGetText(long annotPtr);

    private native boolean nativeSetText(long annotPtr, String text);

    private native boolean nativeIsMultiLine(long annotPtr);

    private native boolean nativeSetMultiLine(long annotPtr, boolean multiLine);

    private native boolean nativeIsPassword(long annotPtr);

    private native int nativeGetTextAlignment(long annotPtr);

    private native boolean nativeSetTextAlignment(long annotPtr, int alignment);

    private native boolean nativeSetTextFieldSpecial(long annotPtr, boolean isDate);

    /**
     * Special kind of a text field (sic).
     */
    public enum TextFiledSpecial {
        TextField_Normal,
        TextField_Date
    }
}
