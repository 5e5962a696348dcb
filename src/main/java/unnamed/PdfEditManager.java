/*
 * Drives content editing of a PDF in a reader view. enable builds the edit controller and config;
 * beginEdit checks the requested edit type against the abilities CPDFAbility reports and switches
 * the view and each page view into edit mode, and endEdit reverses that and reloads the pages.
 * Undo and redo go to the edit page of the page currently shown, and work only once enable and
 * beginEdit have run with a valid document. It also receives keyboard height changes, registered
 * on the shared SystemUiController from construction until release.
 */
package unnamed;

import android.content.res.Configuration;

import com.bririzo.core.document.CPDFAbility;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.OnEditStatusChangeListener;
import com.bririzo.core.utils.keyboard.SystemUiController;
import com.bririzo.core.utils.keyboard.listener.KeyboardListener;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.EditAreaController;
import com.bririzo.ui.utils.CPDFScreenUtils;

/**
 * PDF 编辑管理器
 * 负责管理 PDF 文档的编辑功能，包括确认编辑模式、切换编辑类型、
 * 以及维护编辑器实例的生命周期
 */
public class PdfEditManager implements CPDFEditManager, KeyboardListener {

    private final CPDFReaderView readerView;
    private CPDFDocument document;
    /**
     * Built with defaults on enable and rebuilt from any config given to updateEditConfig; null
     * before either.
     */
    private CPDFEditConfig.Builder configBuilder;
    /**
     * Created on enable; detachEditor uses it without a null check, so it needs enable to have run
     * first.
     */
    private EditAreaController editor;
    private boolean enabled = false;
    /**
     * Starts true and turns false the first time beginEdit reaches its try block; nothing in this
     * class sets it back.
     */
    private boolean idle = true;
    /**
     * Holds a single listener, replaced by each addEditStatusChangeListener call.
     */
    private OnEditStatusChangeListener statusListener;

    /**
     * Undo and redo need all three: editing enabled, beginEdit tried at least once, and a valid
     * document taken from the view by setupEditor.
     */
    private boolean isReady() {
        if (!enabled) {
            return false;
        }
        if (idle) {
            return false;
        }
        if (document != null && document.isValid()) {
            return true;
        }
        return false;
    }

    /**
     * Runs on each enable that follows construction or a disable; if the view has no document yet,
     * document stays null and isReady stays false.
     */
    private void setupEditor() {
        if (readerView == null) {
            return;
        }
        if (!enabled) {
            return;
        }
        // A fresh builder replaces any config set earlier through updateEditConfig.
        configBuilder = new CPDFEditConfig.Builder();
        configBuilder.setSelectDrawableRes(R.drawable.ic_select_bottom);
        configBuilder.setSelectLeftDrawableRes(R.drawable.ic_select_left);
        configBuilder.setSelectRightDrawableRes(R.drawable.ic_select_right);
        // The touch node radius is 5 dp converted to pixels for this screen.
        configBuilder.setTouchNodeRadius(
                CPDFScreenUtils.dp2px(readerView.getContext(), 5.0F));
        editor = new EditAreaController(
                readerView.getContext(), readerView, configBuilder.build());
        document = readerView.getPDFDocument();
    }

    private CPDFEditPage currentEditPage() {
        int index = readerView.getPageNum();
        // Uses the edit page of the page currently shown; callers check isReady first, so document
        // is non-null here.
        CPDFEditPage editPage = document.pageAtIndex(index).getEditPage(false);
        if (editPage == null || !editPage.isValid()) {
            return null;
        }
        return editPage;
    }

    public EditAreaController getEditor() {
        return editor;
    }

    public void release() {
        // Clears the shared controller's keyboard listener set in the constructor, ending keyboard
        // height callbacks.
        SystemUiController.getInstance().setKeyBoardListener(null);
        statusListener = null;
    }

    public void detachEditor() {
        // editor must exist, so this needs enable to have run; the keyboard view is handed back to
        // the reader view.
        editor.dismissContextMenu();
        if (readerView != null) {
            editor.setKeyboardView(readerView);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (editor != null) {
            editor.onConfigurationChanged(newConfig);
        }
    }

    public PdfEditManager(CPDFReaderView readerView) {
        this.readerView = readerView;
        // The manager receives keyboard height changes from here on, until release clears the
        // listener.
        SystemUiController.getInstance().setKeyBoardListener(this);
    }

    @Override
    public void addEditStatusChangeListener(OnEditStatusChangeListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void beginEdit(int editType) {
        // Returns quietly when disabled or already editing; outside PDFEDIT view mode it reports
        // NOT_IN_PDFEIT_MODE through the error callback when one is set.
        if (!enabled) {
            return;
        }
        if (readerView == null) {
            return;
        }
        if (readerView.getViewMode() != CPDFReaderView.ViewMode.PDFEDIT) {
            if (readerView.getPdfErrorMessageCallback() != null) {
                readerView.getPdfErrorMessageCallback()
                        .onError(IPDFErrorMessageCallback.ErrorId.NOT_IN_PDFEIT_MODE);
            }
            return;
        }
        if (isEditMode()) {
            return;
        }
        try {
            // Edit type 1 needs the text ability and 2 the image ability; 3 asks for both and
            // falls back to whichever is present, e.g. 3 with only the image ability becomes 2,
            // and with neither nothing changes. Other values are ignored.
            boolean editText = CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_TEXT);
            boolean editImage = CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_IMAGE);
            int targetEditType = 0;
            if (1 == editType) {
                targetEditType = 1;
                if (!editText) {
                    return;
                }
            } else if (2 == editType) {
                targetEditType = 2;
                if (!editImage) {
                    return;
                }
            } else if (3 == editType) {
                if (editText && editImage) {
                    targetEditType = 3;
                } else {
                    if (editText && !editImage) {
                        targetEditType = 1;
                    } else if (!editText && editImage) {
                        targetEditType = 2;
                    } else {
                        return;
                    }
                }
            } else {
                return;
            }
            // Touch mode goes to EDIT first, and each child page view then begins editing with the
            // resolved type, which the listener also receives instead of the requested one.
            readerView.setTouchMode(
                    CPDFReaderView.TouchMode.EDIT);
            readerView.setLoadType(targetEditType);
            for (int i = 0; i < readerView.getChildCount(); i++) {
                CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
                pageView.beginEdit(targetEditType);
            }
            if (statusListener != null) {
                statusListener.onBegin(targetEditType);
            }
        } finally {
            // The finally clause clears idle even when a missing ability returns early inside the
            // try, while the returns above the try leave it set.
            idle = false;
        }
    }

    @Override
    public boolean canRedo() {
        if (!isReady()) {
            return false;
        }
        // Undo state is per page: only the shown page's edit history is consulted.
        CPDFEditPage page = currentEditPage();
        if (page != null) {
            return page.canRedo();
        }
        return false;
    }

    @Override
    public boolean canUndo() {
        if (!isReady()) {
            return false;
        }
        CPDFEditPage page = currentEditPage();
        if (page != null) {
            return page.canUndo();
        }
        return false;
    }

    @Override
    public void changeEditType(int editType) {
        // While already editing, editType goes straight to the view and pages without beginEdit's
        // ability checks; otherwise it takes the beginEdit path.
        if (isEditMode()) {
            if (readerView == null) {
                return;
            }
            readerView.setLoadType(editType);
            for (int i = 0; i < readerView.getChildCount(); i++) {
                CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
                if (pageView != null) {
                    pageView.changeEditType();
                }
            }
        } else {
            beginEdit(editType);
        }
    }

    @Override
    public void disable() {
        // Only the flag changes; the editor, config and document stay until the next enable
        // rebuilds them through setupEditor.
        if (enabled) {
            enabled = false;
        }
    }

    @Override
    public void enable() {
        if (!enabled) {
            enabled = true;
            setupEditor();
        }
    }

    @Override
    public void endEdit() {
        // Leaving edit mode runs in a fixed order: touch mode back to BROWSE, editor released,
        // load type 0, text edit released on the document, each page view ended, pages reloaded,
        // then onExit.
        if (!isReady()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (readerView.getViewMode()
                != CPDFReaderView.ViewMode.PDFEDIT) {
            return;
        }
        // isEditMode is checked before the touch mode is reset below, since it reads that mode.
        if (!isEditMode()) {
            return;
        }
        readerView.setTouchMode(
                CPDFReaderView.TouchMode.BROWSE);
        if (editor != null) {
            editor.release();
        }
        readerView.setLoadType(0);
        // The document is read again from the view and checked for validity before
        // releaseTextEdit.
        CPDFDocument doc = readerView.getPDFDocument();
        if (doc != null && doc.isValid()) {
            doc.releaseTextEdit();
        }
        for (int i = 0; i < readerView.getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
            pageView.endEdit();
        }
        // Page renders are cached by file, page and region, so the pages are loaded anew to show
        // the edited content.
        readerView.reloadPages();
        if (statusListener != null) {
            statusListener.onExit();
        }
    }

    @Override
    public CPDFEditConfig.Builder getEditConfigBuilder() {
        return configBuilder;
    }

    @Override
    public boolean isEditMode() {
        // Needs both the PDFEDIT view mode and the EDIT touch mode; beginEdit sets the latter and
        // endEdit resets it.
        if (readerView.getViewMode()
                == CPDFReaderView.ViewMode.PDFEDIT
                && readerView.getTouchMode()
                == CPDFReaderView.TouchMode.EDIT) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onKeyBoardHeightChange(int keyboardHeight, int duration) {
        // editor may be null before enable, so it is checked, while page views are always updated.
        if (editor != null) {
            editor.onSizeChanged(keyboardHeight, duration);
        }
        // A focused annotation or field being typed into is scrolled above the keyboard.
        for (int i = 0; i < readerView.getChildCount(); i++) {
            ((CPDFPageView) readerView.getChildAt(i)).setReadViewOffsetY(keyboardHeight);
        }
    }

    @Override
    public void onUndoRedoCallback(int editType, boolean canUndo, boolean canRedo) {
        // Forwards per-page undo state to the status listener when one is set.
        if (statusListener == null) {
            return;
        }
        statusListener.onUndoRedo(editType, canUndo, canRedo);
    }

    @Override
    public CPDFEditArea redo() {
        // Returns the edit area the shown page's redo affected, or null when not ready or the page
        // has no valid edit page.
        if (!isReady()) {
            return null;
        }
        CPDFEditPage page = currentEditPage();
        if (page != null) {
            return page.redo();
        }
        return null;
    }

    @Override
    public CPDFEditArea undo() {
        if (!isReady()) {
            return null;
        }
        CPDFEditPage page = currentEditPage();
        if (page != null) {
            return page.undo();
        }
        return null;
    }

    @Override
    public void updateEditConfig(CPDFEditConfig config) {
        // null is ignored. The builder is rebuilt from config so getEditConfigBuilder reflects it,
        // and a live editor gets the config at once; before enable only the builder is kept, and
        // setupEditor then replaces it with defaults.
        if (config == null) {
            return;
        }
        configBuilder = new CPDFEditConfig.Builder(config);
        if (editor != null) {
            editor.applyConfig(config);
        }
    }
}
