/*
 * Combo box form field that lists its options and selects entries by index, passing the calls to
 * the engine.
 */
package com.bririzo.core.annotation.form;

public class CPDFComboboxWidget extends CPDFWidget {

    public CPDFComboboxWidget(long pagePtr, long annotPtr) {
        super(WidgetType.Widget_ComboBox, pagePtr, annotPtr);
    }

    public CPDFWidgetItem[] getOptions() {
        if (annotPtr == 0L) {
            // A 0 handle gives null, not an empty array, so callers must null-check.
            return null;
        }
        return nativeGetOptions(annotPtr);
    }

    public boolean setSelectedIndexes(int[] indexes) {
        // Only a null array is refused here; an empty array is passed to the engine as is.
        if (annotPtr == 0L || indexes == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetSelectedIndexes(annotPtr, indexes);
    }

    private native CPDFWidgetItem[] nativeGetOptions(long annotPtr);

    private native boolean nativeSetSelectedIndexes(long annotPtr, int[] indexes);
}
