package com.bririzo.core.annotation.form;

/**
 * A widget of a field type the engine does not know (sic).
 */
public class CPDFUnkownWidget extends CPDFWidget {

    public CPDFUnkownWidget(long pagePtr, long annotPtr) {
        super(WidgetType.Widget_Unknown, pagePtr, annotPtr);
    }
}
