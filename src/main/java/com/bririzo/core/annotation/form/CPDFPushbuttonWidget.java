/*
 * Push button form field that sets its caption and exposes the action it runs.
 */
package com.bririzo.core.annotation.form;

import com.bririzo.core.document.action.CPDFAction;

public class CPDFPushbuttonWidget extends CPDFWidget {

    public CPDFPushbuttonWidget(long pagePtr, long annotPtr) {
        super(WidgetType.Widget_PushButton, pagePtr, annotPtr);
    }

    public boolean setButtonTitle(String title) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        // The title, null included, goes to the engine unchanged.
        return nativeSetButtonTitle(annotPtr, title);
    }

    /**
     * The action run by the button, or null.
     */
    public CPDFAction getButtonAction() {
        if (annotPtr == 0L) {
            return null;
        }
        // CPDFAction.create returns null for a 0 action handle and otherwise picks the subclass
        // that matches the native action type, such as a go-to or URI action.
        return CPDFAction.create(nativeGetButtonAction(annotPtr));
    }

    private native boolean nativeSetButtonTitle(long annotPtr, String title);

    private native long nativeGetButtonAction(long annotPtr);
}
