/*
 * Routes drawing, touch events and page updates to one of up to twenty-two per-type helpers,
 * picked by the annotation or form-field type that the reader view reports as focused. The
 * constructor asks the reader view's registry for a helper class for each annotation and widget
 * class. It creates each one it finds and leaves unregistered types null. onInit must run before
 * the other methods do anything: it records the reader view that the dispatch methods read, and
 * passes the reader and page views to every created helper. After that, onDraw, onTouchEvent and
 * setPDFPage each repeat the same type lookup and forward the call only to the focused type's
 * helper, doing nothing when that helper is absent.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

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
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Acts as a composite IAnnotAttachHelper: it implements the same interface as the helpers it
 * holds, so a caller can treat it as one helper while the focused type decides which inner helper
 * actually responds.
 */
public class CPDFAnnotAttachHelper implements IAnnotAttachHelper{

    /**
     * Stays null until onInit, because the constructor does not store the view it receives. While
     * it is null, onDraw, onTouchEvent and setPDFPage check it first and return early, with false
     * for touches.
     */
    private CPDFReaderView readerView;
    /**
     * Set in onInit from the same argument that is passed to every inner helper.
     */
    private CPDFPageView pageView;
    /**
     * Holds the last page given to setPDFPage, but only when that call came after onInit; earlier
     * calls return before assigning it.
     */
    private CPDFPage tpdfPage;

    // For Square annotation
    private IAnnotAttachHelper squareAnnotAttachHelper;

    // For Circle annotation
    private IAnnotAttachHelper circleAnnotAttachHelper;

    // For Line annotation
    private IAnnotAttachHelper lineAnnotAttachHelper;

    // For Freetext annotation
    private IAnnotAttachHelper freetextAnnotAttachHelper;

    // For Highlight annotation
    private IAnnotAttachHelper highlightAnnotAttachHelper;

    // For Underline annotation
    private IAnnotAttachHelper underlineAnnotAttachHelper;

    // For Strikeout annotation
    private IAnnotAttachHelper strikeoutAnnotAttachHelper;

    // For Squiggly annotation
    private IAnnotAttachHelper squigglyAnnotAttachHelper;

    // For Ink annotation
    private IAnnotAttachHelper inkAnnotAttachHelper;

    // For Stamp annotation
    private IAnnotAttachHelper stampAnnotAttachHelper;

    // For Link annotation
    private IAnnotAttachHelper linkAnnotAttachHelper;

    // For Text annotation
    private IAnnotAttachHelper textAnnotAttachHelper;

    // For Sound annotation
    private IAnnotAttachHelper soundAnnotAttachHelper;

    // For Checkbox Widget UI
    private IAnnotAttachHelper checkboxWidgetAttachHelper;

    // For RadioButton Widget UI
    private IAnnotAttachHelper radiobuttonWidgetAttachHelper;

    // For TextField Widget UI
    private IAnnotAttachHelper textfieldWidgetAttachHelper;

    // For Signature Widget UI
    private IAnnotAttachHelper signatureWidgetAttachHelper;

    // For ListBox Widget UI
    private IAnnotAttachHelper listboxWidgetAttachHelper;

    // For ComboBox Widget UI
    private IAnnotAttachHelper comboboxWidgetAttachHelper;

    // For PushButton Widget UI
    private IAnnotAttachHelper pushButtonWidgetAttachHelper;

    // For Redact Annot UI
    private IAnnotAttachHelper redactAnnotAttachHelper;

    // For Unknow Widget UI
    private IAnnotAttachHelper unknowWidgetAttachHelper;

    /**
     * Builds the helper set once per instance. The registry maps an annotation or widget class to
     * a helper class, and each class found is created through Class.newInstance, so a registered
     * helper class needs an accessible no-argument constructor. A class for which the registry
     * returns null leaves its field null, and every dispatch method later treats that type as
     * having no helper.
     */
    public CPDFAnnotAttachHelper(ReaderView readerView) {
        // The cast assumes the ReaderView passed in is a CPDFReaderView; any other implementation
        // throws ClassCastException here, before the try block, so the constructor fails outright.
        // Only the registry is taken from it.
        CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
        CPDFAnnotImplRegistry annotImplRegistry = cpdfReaderView.getAnnotImplRegistry();
        // A single try covers all twenty-two lookups. If one newInstance call throws
        // IllegalAccessException or InstantiationException, the lookups after it are not run and
        // those fields remain null, while the helpers created before it are kept.
        try {
            // Each block follows the same pattern: ask for the helper registered under the
            // annotation class, then instantiate it only when non-null. The order here matches the
            // order in which onInit visits the fields.
            Class<IAnnotAttachHelper> squareAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFSquareAnnotation.class);
            if (squareAnnot != null) {
                squareAnnotAttachHelper = squareAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> circleAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFCircleAnnotation.class);
            if (circleAnnot != null) {
                circleAnnotAttachHelper = circleAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> lineAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFLineAnnotation.class);
            if (lineAnnot != null) {
                lineAnnotAttachHelper = lineAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> freetextAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFFreetextAnnotation.class);
            if (freetextAnnot != null) {
                freetextAnnotAttachHelper = freetextAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> highlightAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFHighlightAnnotation.class);
            if (highlightAnnot != null) {
                highlightAnnotAttachHelper = highlightAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> underlineAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFUnderlineAnnotation.class);
            if (underlineAnnot != null) {
                underlineAnnotAttachHelper = underlineAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> strikeoutAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFStrikeoutAnnotation.class);
            if (strikeoutAnnot != null) {
                strikeoutAnnotAttachHelper = strikeoutAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> squigglyAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFSquigglyAnnotation.class);
            if (squigglyAnnot != null) {
                squigglyAnnotAttachHelper = squigglyAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> inkAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFInkAnnotation.class);
            if (inkAnnot != null) {
                inkAnnotAttachHelper = inkAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> stampAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFStampAnnotation.class);
            if (stampAnnot != null) {
                stampAnnotAttachHelper = stampAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> linkAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFLinkAnnotation.class);
            if (linkAnnot != null) {
                linkAnnotAttachHelper = linkAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> textAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFTextAnnotation.class);
            if (textAnnot != null) {
                textAnnotAttachHelper = textAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> soundAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFSoundAnnotation.class);
            if (soundAnnot != null) {
                soundAnnotAttachHelper = soundAnnot.newInstance();
            }

            Class<IAnnotAttachHelper> checkboxWidget = annotImplRegistry.getAnnotAttachHelper(CPDFCheckboxWidget.class);
            if (checkboxWidget != null) {
                checkboxWidgetAttachHelper = checkboxWidget.newInstance();
            }

            Class<IAnnotAttachHelper> radiobuttonWidget = annotImplRegistry.getAnnotAttachHelper(CPDFRadiobuttonWidget.class);
            if (radiobuttonWidget != null) {
                radiobuttonWidgetAttachHelper = radiobuttonWidget.newInstance();
            }

            // CPDFTextWidget is a form text field, distinct from CPDFTextAnnotation above. Its
            // helper goes into textfieldWidgetAttachHelper and is chosen for Widget_TextField, not
            // for TEXT.
            Class<IAnnotAttachHelper> textfieldWidget = annotImplRegistry.getAnnotAttachHelper(CPDFTextWidget.class);
            if (textfieldWidget != null) {
                textfieldWidgetAttachHelper = textfieldWidget.newInstance();
            }

            Class<IAnnotAttachHelper> signatureWidget = annotImplRegistry.getAnnotAttachHelper(CPDFSignatureWidget.class);
            if (signatureWidget != null) {
                signatureWidgetAttachHelper = signatureWidget.newInstance();
            }

            Class<IAnnotAttachHelper> listboxWidget = annotImplRegistry.getAnnotAttachHelper(CPDFListboxWidget.class);
            if (listboxWidget != null) {
                listboxWidgetAttachHelper = listboxWidget.newInstance();
            }

            Class<IAnnotAttachHelper> comboboxWidget = annotImplRegistry.getAnnotAttachHelper(CPDFComboboxWidget.class);
            if (comboboxWidget != null) {
                comboboxWidgetAttachHelper = comboboxWidget.newInstance();
            }

            Class<IAnnotAttachHelper> pushbuttonWidget = annotImplRegistry.getAnnotAttachHelper(CPDFPushbuttonWidget.class);
            if (pushbuttonWidget != null) {
                pushButtonWidgetAttachHelper = pushbuttonWidget.newInstance();
            }

            // Redact is registered under an annotation class, not a widget class, even though it
            // sits among the widget lookups; dispatch reaches it through the outer REDACT case.
            Class<IAnnotAttachHelper> redactAnnot = annotImplRegistry.getAnnotAttachHelper(CPDFRedactAnnotation.class);
            if (redactAnnot != null) {
                redactAnnotAttachHelper = redactAnnot.newInstance();
            }

            // Helper for CPDFUnkownWidget, picked by the dispatch methods when the focused form
            // type is Widget_Unknown.
            Class<IAnnotAttachHelper> unknowWidget = annotImplRegistry.getAnnotAttachHelper(CPDFUnkownWidget.class);
            if (unknowWidget != null) {
                unknowWidgetAttachHelper = unknowWidget.newInstance();
            }

        } catch (IllegalAccessException | InstantiationException e) {
            // The exception is only printed, so the constructor still completes normally and the
            // object works with whichever helpers were created before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Draws the overlay of the focused annotation type only. Example: with focused type INK, only
     * inkAnnotAttachHelper.onDraw runs, and helpers for every other type draw nothing in this
     * pass, even those that were initialised.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Guard for calls made before onInit, when no reader view is known and there is no focused
        // type to read.
        if (readerView==null) {
            return;
        }
        // Every case either assigns this or returns, which lets the compiler accept its use after
        // the switch without an initial value.
        IAnnotAttachHelper attachHelper;
        // The focused type is read fresh on each call, so a focus change in the reader view
        // switches which helper draws on the next onDraw without notifying this class.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                attachHelper = squareAnnotAttachHelper;
                break;
            case CIRCLE:
                attachHelper = circleAnnotAttachHelper;
                break;
            case LINE:
                attachHelper = lineAnnotAttachHelper;
                break;
            case FREETEXT:
                attachHelper = freetextAnnotAttachHelper;
                break;
            case HIGHLIGHT:
                attachHelper = highlightAnnotAttachHelper;
                break;
            case UNDERLINE:
                attachHelper = underlineAnnotAttachHelper;
                break;
            case STRIKEOUT:
                attachHelper = strikeoutAnnotAttachHelper;
                break;
            case SQUIGGLY:
                attachHelper = squigglyAnnotAttachHelper;
                break;
            case INK:
                attachHelper = inkAnnotAttachHelper;
                break;
            case STAMP:
                attachHelper = stampAnnotAttachHelper;
                break;
            case LINK:
                attachHelper = linkAnnotAttachHelper;
                break;
            case TEXT:
                attachHelper = textAnnotAttachHelper;
                break;
            case SOUND:
                attachHelper = soundAnnotAttachHelper;
                break;
            // Widgets are split further by form-field type, because the single WIDGET annotation
            // type covers eight different helpers.
            case WIDGET: {
                // Example: focused type WIDGET with form type Widget_ComboBox selects
                // comboboxWidgetAttachHelper. A form type not listed below hits default and
                // returns without drawing.
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox:
                        attachHelper = checkboxWidgetAttachHelper;
                        break;
                    case Widget_SignatureFields:
                        attachHelper = signatureWidgetAttachHelper;
                        break;
                    case Widget_ListBox:
                        attachHelper = listboxWidgetAttachHelper;
                        break;
                    case Widget_ComboBox:
                        attachHelper = comboboxWidgetAttachHelper;
                        break;
                    case Widget_TextField:
                        attachHelper = textfieldWidgetAttachHelper;
                        break;
                    case Widget_PushButton:
                        attachHelper = pushButtonWidgetAttachHelper;
                        break;
                    case Widget_RadioButton:
                        attachHelper = radiobuttonWidgetAttachHelper;
                        break;
                    case Widget_Unknown:
                        attachHelper = unknowWidgetAttachHelper;
                        break;
                    default:
                        return;
                }
            }
            // The inner breaks only leave the inner switch, and this break leaves the outer one.
            // Without it, control would fall into the REDACT case and replace the chosen widget
            // helper with redactAnnotAttachHelper.
            break;
            case REDACT:
                attachHelper = redactAnnotAttachHelper;
                break;
            // Focused types that have no case here draw nothing.
            default:
                return;
        }
        // The selected field is null when the registry had no helper for that type or its creation
        // failed, so drawing is skipped instead of throwing.
        if (attachHelper != null) {
            attachHelper.onDraw(canvas);
        }
    }

    /**
     * Must be called before the other methods take effect. It stores the reader and page views,
     * then passes them to every helper that was created, not just the focused one, so each is
     * ready when focus later moves to its type. Calling it again replaces the stored views and
     * re-initialises every helper with the new ones.
     */
    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        // The parameter shadows the field here, so the bare names in the calls below are the
        // arguments, which are the same objects just stored.
        this.readerView = readerView;
        this.pageView = pageView;
        // Each field needs its own null check because the constructor leaves unregistered or
        // uncreated helpers null.
        if (squareAnnotAttachHelper != null) {
            squareAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (circleAnnotAttachHelper != null) {
            circleAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (lineAnnotAttachHelper != null) {
            lineAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (freetextAnnotAttachHelper != null) {
            freetextAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (highlightAnnotAttachHelper != null) {
            highlightAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (underlineAnnotAttachHelper != null) {
            underlineAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (strikeoutAnnotAttachHelper != null) {
            strikeoutAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (squigglyAnnotAttachHelper != null) {
            squigglyAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (inkAnnotAttachHelper != null) {
            inkAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (stampAnnotAttachHelper != null) {
            stampAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (linkAnnotAttachHelper != null) {
            linkAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (textAnnotAttachHelper != null) {
            textAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (soundAnnotAttachHelper != null) {
            soundAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (checkboxWidgetAttachHelper != null) {
            checkboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (radiobuttonWidgetAttachHelper != null) {
            radiobuttonWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (textfieldWidgetAttachHelper != null) {
            textfieldWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (signatureWidgetAttachHelper != null) {
            signatureWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (listboxWidgetAttachHelper != null) {
            listboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (comboboxWidgetAttachHelper != null) {
            comboboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (pushButtonWidgetAttachHelper != null) {
            pushButtonWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (redactAnnotAttachHelper != null) {
            redactAnnotAttachHelper.onInit(readerView, pageView);
        }
        // Last helper in the sequence, so each of the twenty-two fields has been visited once when
        // the method returns.
        if (unknowWidgetAttachHelper != null) {
            unknowWidgetAttachHelper.onInit(readerView, pageView);
        }
    }

    /**
     * Forwards the event to the focused type's helper and returns its answer, so the caller learns
     * whether the focused annotation consumed the touch. Returns false before onInit, for focused
     * or form types without a case, and when the matching helper is null.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView==null) {
            return false;
        }
        // Starts false so that a missing helper reports the event as not handled. Since only one
        // helper is called, the OR leaves exactly that helper's result.
        boolean isHandled = false;
        IAnnotAttachHelper attachHelper;
        // Same type-to-helper mapping as onDraw and setPDFPage; a change to one of these switches
        // needs the same change in the other two.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                attachHelper = squareAnnotAttachHelper;
                break;
            case CIRCLE:
                attachHelper = circleAnnotAttachHelper;
                break;
            case LINE:
                attachHelper = lineAnnotAttachHelper;
                break;
            case FREETEXT:
                attachHelper = freetextAnnotAttachHelper;
                break;
            case HIGHLIGHT:
                attachHelper = highlightAnnotAttachHelper;
                break;
            case UNDERLINE:
                attachHelper = underlineAnnotAttachHelper;
                break;
            case STRIKEOUT:
                attachHelper = strikeoutAnnotAttachHelper;
                break;
            case SQUIGGLY:
                attachHelper = squigglyAnnotAttachHelper;
                break;
            case INK:
                attachHelper = inkAnnotAttachHelper;
                break;
            case STAMP:
                attachHelper = stampAnnotAttachHelper;
                break;
            case LINK:
                attachHelper = linkAnnotAttachHelper;
                break;
            case TEXT:
                attachHelper = textAnnotAttachHelper;
                break;
            case SOUND:
                attachHelper = soundAnnotAttachHelper;
                break;
            // For a widget, the focused form type chooses among eight helpers, and any other form
            // type returns false below.
            case WIDGET: {
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox:
                        attachHelper = checkboxWidgetAttachHelper;
                        break;
                    case Widget_SignatureFields:
                        attachHelper = signatureWidgetAttachHelper;
                        break;
                    case Widget_ListBox:
                        attachHelper = listboxWidgetAttachHelper;
                        break;
                    case Widget_ComboBox:
                        attachHelper = comboboxWidgetAttachHelper;
                        break;
                    case Widget_TextField:
                        attachHelper = textfieldWidgetAttachHelper;
                        break;
                    case Widget_PushButton:
                        attachHelper = pushButtonWidgetAttachHelper;
                        break;
                    case Widget_RadioButton:
                        attachHelper = radiobuttonWidgetAttachHelper;
                        break;
                    case Widget_Unknown:
                        attachHelper = unknowWidgetAttachHelper;
                        break;
                    default:
                        return false;
                }
            }
            // Ends the outer case after the inner switch; without it, a widget touch would fall
            // through to REDACT and go to the redact helper instead.
            break;
            case REDACT:
                attachHelper = redactAnnotAttachHelper;
                break;
            default:
                return false;
        }
        // Only one helper ever sees the event, so touches never reach a helper for a type that is
        // not focused.
        if (attachHelper != null) {
            isHandled |= attachHelper.onTouchEvent(event);
        }
        return isHandled;
    }

    /**
     * Records the page and passes it only to the focused type's helper; helpers for other types
     * keep whatever page they had. When focus moves to another type, that helper receives a page
     * only on the next call here.
     */
    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        // This check runs before the page is stored, so a page passed before onInit is dropped
        // entirely, both here and for every helper.
        if (readerView==null) {
            return;
        }
        this.tpdfPage = tpdfPage;
        IAnnotAttachHelper attachHelper;
        // Selection mirrors onDraw and onTouchEvent, including the nested widget switch.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                attachHelper = squareAnnotAttachHelper;
                break;
            case CIRCLE:
                attachHelper = circleAnnotAttachHelper;
                break;
            case LINE:
                attachHelper = lineAnnotAttachHelper;
                break;
            case FREETEXT:
                attachHelper = freetextAnnotAttachHelper;
                break;
            case HIGHLIGHT:
                attachHelper = highlightAnnotAttachHelper;
                break;
            case UNDERLINE:
                attachHelper = underlineAnnotAttachHelper;
                break;
            case STRIKEOUT:
                attachHelper = strikeoutAnnotAttachHelper;
                break;
            case SQUIGGLY:
                attachHelper = squigglyAnnotAttachHelper;
                break;
            case INK:
                attachHelper = inkAnnotAttachHelper;
                break;
            case STAMP:
                attachHelper = stampAnnotAttachHelper;
                break;
            case LINK:
                attachHelper = linkAnnotAttachHelper;
                break;
            case TEXT:
                attachHelper = textAnnotAttachHelper;
                break;
            case SOUND:
                attachHelper = soundAnnotAttachHelper;
                break;
            case WIDGET: {
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox:
                        attachHelper = checkboxWidgetAttachHelper;
                        break;
                    case Widget_SignatureFields:
                        attachHelper = signatureWidgetAttachHelper;
                        break;
                    case Widget_ListBox:
                        attachHelper = listboxWidgetAttachHelper;
                        break;
                    case Widget_ComboBox:
                        attachHelper = comboboxWidgetAttachHelper;
                        break;
                    case Widget_TextField:
                        attachHelper = textfieldWidgetAttachHelper;
                        break;
                    case Widget_PushButton:
                        attachHelper = pushButtonWidgetAttachHelper;
                        break;
                    case Widget_RadioButton:
                        attachHelper = radiobuttonWidgetAttachHelper;
                        break;
                    case Widget_Unknown:
                        attachHelper = unknowWidgetAttachHelper;
                        break;
                    // An unlisted form type returns here after the page has already been stored in
                    // tpdfPage, without forwarding it.
                    default:
                        return;
                }
            }
            break;
            case REDACT:
                attachHelper = redactAnnotAttachHelper;
                break;
            // An unhandled focused type also keeps the stored page but passes it to no helper.
            default:
                return;
        }
        // When the focused type has no helper, the page is stored here only.
        if (attachHelper != null) {
            attachHelper.setPDFPage(tpdfPage);
        }
    }
}
