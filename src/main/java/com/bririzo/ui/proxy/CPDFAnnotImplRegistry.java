/*
 * Looks up, by an annotation's exact runtime class, which impl class shows it on a page view and
 * which attach helper class creates it from touches. The constructor fills both maps with
 * defaults, and the two getters read them. The maps are private and only filled in the
 * constructor, so the table is fixed once built. CPDFReaderView builds one registry when it
 * initialises and hands it out through getAnnotImplRegistry. Classes that lead to null, such as a
 * subclass of a listed type, are left for callers to handle.
 */
package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.ui.proxy.attach.CPDFLineAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSquareAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFStampAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFCheckboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFComboboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFListboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFPushButtonWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFRadiobuttonWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFTextFieldWidgetAttachHelper;
import com.bririzo.ui.proxy.form.CPDFCheckboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFComboboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFListboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFPushbuttonWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFRadiobuttonWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFWidgetDefaultImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an annotation's exact runtime class to the impl class that shows it and to the attach
 * helper class that creates it. Lookups of an unlisted class give null.
 */
public class CPDFAnnotImplRegistry {

    /**
     * Holds one entry per listed class, 23 in all. Keys are matched by Class equality, so only an
     * object whose getClass() is exactly a key finds an impl; a subclass of a listed type does not
     * reach its parent's entry.
     */
    private final Map<Class<? extends CPDFAnnotation>, Class<? extends CPDFBaseAnnotImpl>> annotImpls = new HashMap<>();

    /**
     * Holds a subset of the impl keys: only types that can be placed by drawing on a page have a
     * helper here.
     */
    private final Map<Class<? extends CPDFAnnotation>, Class<? extends IAnnotAttachHelper>> attachHelpers = new HashMap<>();

    /**
     * Fills in the defaults: each annotation and widget class to its impl, types with no impl of
     * their own to CPDFAnnotDefaultImpl, and the types that can be drawn on a page to their
     * attach helper.
     */
    public CPDFAnnotImplRegistry() {
        // Catches only objects whose runtime class is exactly CPDFAnnotation, not every
        // annotation, because lookup is by exact class.
        annotImpls.put(CPDFAnnotation.class, CPDFAnnotDefaultImpl.class);
        annotImpls.put(CPDFSquareAnnotation.class, CPDFSquareAnnotImpl.class);
        annotImpls.put(CPDFCircleAnnotation.class, CPDFCircleAnnotImpl.class);
        annotImpls.put(CPDFFreetextAnnotation.class, CPDFFreetextAnnotImpl.class);
        annotImpls.put(CPDFLinkAnnotation.class, CPDFLinkAnnotImpl.class);
        annotImpls.put(CPDFRedactAnnotation.class, CPDFRedactAnnotImpl.class);
        annotImpls.put(CPDFSoundAnnotation.class, CPDFSoundAnnotImpl.class);
        annotImpls.put(CPDFSquigglyAnnotation.class, CPDFSquigglyAnnotImpl.class);
        annotImpls.put(CPDFStrikeoutAnnotation.class, CPDFStrikeoutAnnotImpl.class);
        annotImpls.put(CPDFUnderlineAnnotation.class, CPDFUnderlineAnnotImpl.class);
        // These five types have no impl of their own, so they share the default handler with plain
        // CPDFAnnotation.
        annotImpls.put(CPDFHighlightAnnotation.class, CPDFAnnotDefaultImpl.class);
        annotImpls.put(CPDFInkAnnotation.class, CPDFAnnotDefaultImpl.class);
        annotImpls.put(CPDFLineAnnotation.class, CPDFAnnotDefaultImpl.class);
        annotImpls.put(CPDFStampAnnotation.class, CPDFAnnotDefaultImpl.class);
        annotImpls.put(CPDFTextAnnotation.class, CPDFAnnotDefaultImpl.class);
        // Each form field type that has a handler of its own maps to it; the signature field has a
        // handler but no attach helper below.
        annotImpls.put(CPDFCheckboxWidget.class, CPDFCheckboxWidgetImpl.class);
        annotImpls.put(CPDFComboboxWidget.class, CPDFComboboxWidgetImpl.class);
        annotImpls.put(CPDFListboxWidget.class, CPDFListboxWidgetImpl.class);
        annotImpls.put(CPDFPushbuttonWidget.class, CPDFPushbuttonWidgetImpl.class);
        annotImpls.put(CPDFRadiobuttonWidget.class, CPDFRadiobuttonWidgetImpl.class);
        annotImpls.put(CPDFSignatureWidget.class, CPDFSignatureWidgetImpl.class);
        annotImpls.put(CPDFTextWidget.class, CPDFTextWidgetImpl.class);
        // Unknown fields still get CPDFWidgetDefaultImpl, which draws the appearance like any
        // annotation and adds the view-mode focus rules for forms.
        annotImpls.put(CPDFUnkownWidget.class, CPDFWidgetDefaultImpl.class);

        // Nine creatable types are listed; circle, freetext, link, sound, redact, markup, ink,
        // text and signature lookups return null here, so callers must not expect a helper for
        // them.
        attachHelpers.put(CPDFSquareAnnotation.class, CPDFSquareAnnotAttachHelper.class);
        attachHelpers.put(CPDFLineAnnotation.class, CPDFLineAnnotAttachHelper.class);
        attachHelpers.put(CPDFStampAnnotation.class, CPDFStampAnnotAttachHelper.class);
        attachHelpers.put(CPDFCheckboxWidget.class, CPDFCheckboxWidgetAttachHelper.class);
        attachHelpers.put(CPDFComboboxWidget.class, CPDFComboboxWidgetAttachHelper.class);
        attachHelpers.put(CPDFListboxWidget.class, CPDFListboxWidgetAttachHelper.class);
        attachHelpers.put(CPDFPushbuttonWidget.class, CPDFPushButtonWidgetAttachHelper.class);
        attachHelpers.put(CPDFRadiobuttonWidget.class, CPDFRadiobuttonWidgetAttachHelper.class);
        attachHelpers.put(CPDFTextWidget.class, CPDFTextFieldWidgetAttachHelper.class);
    }

    /**
     * Returns null for an unlisted class; for example CPDFCircleAnnotation gives
     * CPDFCircleAnnotImpl, while a class not among the keys gives nothing.
     */
    public Class<? extends CPDFBaseAnnotImpl> getAnnotImpl(Class<? extends CPDFAnnotation> annotClass) {
        return annotImpls.get(annotClass);
    }

    /**
     * The stored value is Class<? extends IAnnotAttachHelper>; the cast to
     * Class<IAnnotAttachHelper> is unchecked because generics are erased, and an instance of the
     * returned class is still an IAnnotAttachHelper. A null from the map passes through the cast
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    public Class<IAnnotAttachHelper> getAnnotAttachHelper(Class<? extends CPDFAnnotation> annotClass) {
        return (Class<IAnnotAttachHelper>) attachHelpers.get(annotClass);
    }
}
