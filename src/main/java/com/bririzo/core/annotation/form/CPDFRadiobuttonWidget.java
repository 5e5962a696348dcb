/*
 * Radio button form field that reads and sets its checked state and sets its mark colour and style
 * in the engine. Each setter returns false on a 0 handle or a null style. It then calls
 * onAttrWillChange before the native write and returns the engine's result.
 */
package com.bririzo.core.annotation.form;

public class CPDFRadiobuttonWidget extends CPDFWidget {

    public CPDFRadiobuttonWidget(long pagePtr, long annotPtr) {
        super(WidgetType.Widget_RadioButton, pagePtr, annotPtr);
    }

    public boolean isChecked() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsChecked(annotPtr);
    }

    public boolean setChecked(boolean checked) {
        if (annotPtr == 0L) {
            return false;
        }
        // onAttrWillChange is reached only once the handle check passes.
        onAttrWillChange();
        return nativeSetChecked(annotPtr, checked);
    }

    /**
     * Colour of the check mark.
     */
    public boolean setColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetColor(annotPtr, color);
    }

    public boolean setCheckStyle(CheckStyle checkStyle) {
        // A null style returns false before onAttrWillChange; otherwise its id, such as 1 for
        // CK_Circle, goes to the engine.
        if (annotPtr == 0L || checkStyle == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetCheckStyle(annotPtr, checkStyle.id);
    }

    private native boolean nativeIsChecked(long annotPtr);

    private native boolean nativeSetChecked(long annotPtr, boolean checked);

    private native boolean nativeSetColor(long annotPtr, int color);

    private native boolean nativeSetCheckStyle(long annotPtr, int checkStyle);
}
