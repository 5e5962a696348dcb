/*
 * Runs a push button's action in form-fill mode and sends validated edit-mode taps to the base
 * handler. A fill tap fetches the button's action into the action field. If the action is valid
 * and the view is a CPDFReaderView, doAction runs with that view's document. doAction switches on
 * the action type: go-to jumps to the destination page, named actions step to or jump between
 * pages, and URI actions hand the link to CPDFCommomUtils.doUriAction. Failures are reported
 * through the reader's error callback when one is set, and other action types do nothing.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFNamedAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFCommomUtils;

public class CPDFPushbuttonWidgetImpl extends CPDFWidgetDefaultImpl {
    /**
     * These four names are the only named actions that doAction handles. Any other name leaves the
     * page unchanged.
     */
    public static final String NextPage = "NextPage";

    public static final String PrevPage = "PrevPage";

    public static final String FirstPage = "FirstPage";

    public static final String LastPage = "LastPage";

    private CPDFPushbuttonWidget pushbuttonWidget;
    /**
     * Set by each fill-mode tap before doAction reads it. When it is null, doAction returns at
     * once.
     */
    private CPDFAction action;

    @Override
    public CPDFPushbuttonWidget onGetAnnotation() {
        return pushbuttonWidget;
    }

    /**
     * readerView must be non-null for the go-to and named branches, which use it directly. The
     * named branch also needs pageView for the step actions.
     */
    public void doAction(CPDFDocument document) {
        if (action == null) {
            return;
        }
        switch (action.getActionType()) {
            case PDFActionType_GoTo:
                CPDFGoToAction actionGoTo = (CPDFGoToAction) action;
                // The document resolves the destination. A null destination leaves the current
                // page shown.
                CPDFDestination destination = actionGoTo.getDestination(document);
                if (destination != null) {
                    readerView.setDisplayPageIndex(destination.getPageIndex());
                }
                break;
            case PDFActionType_Named: {
                CPDFNamedAction namedAction = (CPDFNamedAction) action;
                String named = namedAction.getNamedAction();
                // Page indexes are zero-based: FirstPage asks for 0 and LastPage asks for count
                // minus 1, so 10 pages give 9. From index 4, NextPage asks for 5 and PrevPage asks
                // for 3.
                switch (named) {
                    case NextPage:
                        readerView.setDisplayPageIndex(pageView.getPageNum() + 1);
                        break;
                    case PrevPage:
                        readerView.setDisplayPageIndex(pageView.getPageNum() - 1);
                        break;
                    case FirstPage:
                        readerView.setDisplayPageIndex(0);
                        break;
                    case LastPage:
                        readerView.setDisplayPageIndex(readerView.getPageCount() - 1);
                        break;
                }
                break;
            }
            case PDFActionType_URI: {
                CPDFUriAction uriAction = (CPDFUriAction) action;
                // A URI action without a URI opens nothing. It reports INVALID_LINK only if the
                // view is a CPDFReaderView with a callback set.
                if (uriAction.getUri() == null) {
                    if (readerView != null && readerView instanceof CPDFReaderView) {
                        IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                        if (pdfErrorMessageCallback != null) {
                            pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.INVALID_LINK);
                        }
                    }
                    break;
                }
                // The callback maps each failure to an error id, NO_EMAIL_APP or NO_BROWSE_APP,
                // under the same CPDFReaderView and non-null callback checks. Both success cases
                // do nothing.
                CPDFCommomUtils.doUriAction(readerView.getContext(), uriAction.getUri(), new CPDFCommomUtils.OnUriActionCallback() {
                    @Override
                    public void onGotoEmailFailed() {
                        if (readerView != null && readerView instanceof CPDFReaderView) {
                            IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                            if (pdfErrorMessageCallback != null) {
                                pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                            }
                        }
                    }

                    @Override
                    public void onGotoEmailSucc() {

                    }

                    @Override
                    public void onGotoWebsiteFailed() {
                        if (readerView != null && readerView instanceof CPDFReaderView) {
                            IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                            if (pdfErrorMessageCallback != null) {
                                pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                            }
                        }
                    }

                    @Override
                    public void onGotoWebsiteSucc() {

                    }
                });
                break;
            }
            default:
        }
    }

    @Override
    public void onInit(ReaderView view, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(view, pageView, page, annotation);
        pushbuttonWidget = ((CPDFPushbuttonWidget) annotation);
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        if (area != null && area.contains(tapX, tapY)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (pushbuttonWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return super.onSingleTapUp(tapX, tapY);
            } else if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // The action is read fresh on every tap, so a change to the button's action
                // applies from the next tap.
                action = pushbuttonWidget.getButtonAction();
                if (action != null && action.isValid() && readerView != null && readerView instanceof CPDFReaderView) {
                    // Returns true only when doAction ran. A missing or invalid action leaves the
                    // tap unconsumed.
                    doAction(((CPDFReaderView) readerView).getPDFDocument());
                    return true;
                }
            }
        }
        return false;
    }
}
