/*
 * Form field widget that all field kinds extend. It passes Type.WIDGET to the annotation parent
 * and keeps its own field kind beside it. The static factory reads the field kind from the engine
 * and builds the subclass that matches. The shared getters and setters for field name, fill,
 * border and font each go to the engine through the annotation handle. Each getter returns a fixed
 * default for a 0 handle. Each setter returns false for a 0 handle, calls onAttrWillChange before
 * the native write, and returns the engine's success flag.
 */
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFAnnotation;

/**
 * A form field widget. The field-level and appearance setters shared by all field kinds live
 * here.
 */
public class CPDFWidget extends CPDFAnnotation {
    /**
     * Fixed at construction from the constructor argument; getWidgetType never asks the engine
     * again.
     */
    private final WidgetType widgetType;

    public CPDFWidget(WidgetType widgetType, long pagePtr, long annotPtr) {
        // Every field kind is stored with the annotation type WIDGET; the field kind is kept only
        // in widgetType.
        super(Type.WIDGET, pagePtr, annotPtr);
        this.widgetType = widgetType;
    }

    /**
     * Builds the widget class that matches the native field type. Returns null for a 0 handle.
     */
    public static CPDFWidget create(long pagePtr, long annotPtr) {
        if (annotPtr == 0L) {
            return null;
        }
        // nativeGetWidgetType is static, so the kind can be read before any wrapper exists.
        WidgetType widgetType = WidgetType.valueOf(nativeGetWidgetType(annotPtr));
        // Example: an engine value of 3 maps to Widget_RadioButton and yields a
        // CPDFRadiobuttonWidget, while 9 is unmatched, becomes Widget_Unknown and falls to the
        // default branch.
        switch (widgetType) {
            case Widget_PushButton:
                return new CPDFPushbuttonWidget(pagePtr, annotPtr);
            case Widget_CheckBox:
                return new CPDFCheckboxWidget(pagePtr, annotPtr);
            case Widget_RadioButton:
                return new CPDFRadiobuttonWidget(pagePtr, annotPtr);
            case Widget_ComboBox:
                return new CPDFComboboxWidget(pagePtr, annotPtr);
            case Widget_ListBox:
                return new CPDFListboxWidget(pagePtr, annotPtr);
            case Widget_TextField:
                return new CPDFTextWidget(pagePtr, annotPtr);
            case Widget_SignatureFields:
                return new CPDFSignatureWidget(pagePtr, annotPtr);
            // Widget_Unknown has no case of its own and lands here, as does any kind added to the
            // enum without a case.
            default:
                return new CPDFUnkownWidget(pagePtr, annotPtr);
        }
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public boolean setFieldName(String fieldName) {
        if (annotPtr == 0L) {
            return false;
        }
        // onAttrWillChange runs only after the handle check, ahead of the native write.
        onAttrWillChange();
        return nativeSetFieldName(annotPtr, fieldName);
    }

    /**
     * 0 means no fill.
     */
    public int getFillColor() {
        if (annotPtr == 0L) {
            // A 0 handle returns the same 0 as a field with no fill.
            return 0;
        }
        return nativeGetFillColor(annotPtr);
    }

    public boolean setFillColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFillColor(annotPtr, color);
    }

    public int getBorderColor() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetBorderColor(annotPtr);
    }

    public boolean setBorderColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetBorderColor(annotPtr, color);
    }

    public float getBorderWidth() {
        if (annotPtr == 0L) {
            // Width and font size both return 0f for a 0 handle.
            return 0f;
        }
        return nativeGetBorderWidth(annotPtr);
    }

    public boolean setBorderWidth(float borderWidth) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetBorderWidth(annotPtr, borderWidth);
    }

    public boolean setBorderStyles(BorderStyle borderStyle) {
        // A null style is refused before onAttrWillChange, the same as a 0 handle.
        if (annotPtr == 0L || borderStyle == null) {
            return false;
        }
        onAttrWillChange();
        // The enum's id, 0 to 4, is the value the engine receives.
        return nativeSetBorderStyle(annotPtr, borderStyle.id);
    }

    public String getFontName() {
        if (annotPtr == 0L) {
            // A 0 handle gives an empty string rather than null.
            return "";
        }
        return nativeGetFontName(annotPtr);
    }

    public boolean setFontName(String fontName) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFontName(annotPtr, fontName);
    }

    /**
     * 0 means auto size.
     */
    public float getFontSize() {
        if (annotPtr == 0L) {
            return 0f;
        }
        return nativeGetFontSize(annotPtr);
    }

    public boolean setFontSize(float fontSize) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFontSize(annotPtr, fontSize);
    }

    public int getFontColor() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetFontColor(annotPtr);
    }

    public boolean setFontColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFontColor(annotPtr, color);
    }

    /**
     * The only static native here, so that create can call it without an instance.
     */
    private static native int nativeGetWidgetType(long annotPtr);

    private native boolean nativeSetFieldName(long annotPtr, String fieldName);

    private native int nativeGetFillColor(long annotPtr);

    private native boolean nativeSetFillColor(long annotPtr, int color);

    private native int nativeGetBorderColor(long annotPtr);

    private native boolean nativeSetBorderColor(long annotPtr, int color);

    private native float nativeGetBorderWidth(long annotPtr);

    private native boolean nativeSetBorderWidth(long annotPtr, float borderWidth);

    private native boolean nativeSetBorderStyle(long annotPtr, int borderStyle);

    private native String nativeGetFontName(long annotPtr);

    private native boolean nativeSetFontName(long annotPtr, String fontName);

    private native float nativeGetFontSize(long annotPtr);

    private native boolean nativeSetFontSize(long annotPtr, float fontSize);

    private native int nativeGetFontColor(long annotPtr);

    private native boolean nativeSetFontColor(long annotPtr, int color);

    /**
     * Field type, numbered as the engine reports it.
     */
    public enum WidgetType {
        /**
         * The ids must match the ints that nativeGetWidgetType returns; create relies on this
         * mapping.
         */
        Widget_Unknown(0),
        Widget_PushButton(1),
        Widget_CheckBox(2),
        Widget_RadioButton(3),
        Widget_ComboBox(4),
        Widget_ListBox(5),
        Widget_TextField(6),
        Widget_SignatureFields(7);

        public final int id;

        WidgetType(int id) {
            this.id = id;
        }

        /**
         * An unmatched id returns Widget_Unknown.
         */
        public static WidgetType valueOf(int id) {
            // Linear search over the eight constants; the first constant whose id matches wins.
            for (WidgetType type : WidgetType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Widget_Unknown;
        }
    }

    /**
     * Border style of a widget (PDF /BS /S).
     */
    public enum BorderStyle {
        /**
         * The ids 0 to 4 are sent to the engine by setBorderStyles.
         */
        BS_Solid(0),
        BS_Dashed(1),
        BS_Beveled(2),
        BS_Inset(3),
        BS_Underline(4);

        public final int id;

        BorderStyle(int id) {
            this.id = id;
        }
    }

    /**
     * Mark drawn in a checked check box or radio button (PDF /MK /CA).
     */
    public enum CheckStyle {
        /**
         * The ids 0 to 5 are sent to the engine by the check box and radio button setCheckStyle
         * methods.
         */
        CK_Check(0),
        CK_Circle(1),
        CK_Cross(2),
        CK_Diamond(3),
        CK_Square(4),
        CK_Star(5);

        public final int id;

        CheckStyle(int id) {
            this.id = id;
        }
    }
}
