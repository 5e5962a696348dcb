/*
 * Draws the interactive layer of one PDF page and routes touches on it between annotations, text
 * selection, editing of text and image areas, and a rectangular screenshot selection. Annotation
 * wrappers and edit areas are built on the reader's background worker and published through
 * copy-on-write lists and the annotsLoaded and editReady flags. Until a load finishes, drawing and
 * touch handling skip that layer. A touch passes through onTouchEvent to the screenshot logic, the
 * focused annotation, the selection or edit helpers, and finally the annotation-attach helper, and
 * later stages mostly see it only when earlier ones return false. Coordinates move between page
 * space and view space through the page's convert calls and scaleValue. Undo and redo refreshes
 * from the edit page are throttled through static timing fields that every page view shares.
 */
package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bririzo.core.BuildConfig;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.WidgetType;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.core.utils.TTimeUtil;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.CPDFAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AnnotationUndoManager;
import unnamed.PdfEditManager;

/**
 * Also receives undo and redo notifications from the page's edit page once setEditUndoCallback
 * registers it, and turns them into throttled refreshes of the affected page view.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback{
    /**
     * Shared by every page view: counts onUpdateUI requests since the last refresh and is reset to
     * zero whenever shouldTriggerUpdate lets a refresh through.
     */
    private static volatile int triggerCount;
    /**
     * Shared time in milliseconds of the last refresh that got through; requests from any page
     * view are compared against it, so refreshes are at least updateIntervalMs apart overall.
     */
    private static volatile long lastTriggerTime;

    /**
     * Text and/or image edit areas, chosen by the reader's load type, filled by loadEditAreas on
     * the worker thread and read by drawing and hit tests on the UI thread; the copy-on-write list
     * lets those loops iterate a snapshot while it is cleared or refilled.
     */
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;
    /**
     * Annotation wrappers in page order, drawn first to last so later entries sit on top;
     * loadAnnotations replaces the whole list, and it is only consulted once annotsLoaded is true.
     */
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    /**
     * Built lazily from the reader's registry, either in addAnnotation or inside the background
     * annotation load, and reused for every later wrapper.
     */
    private CPDFAnnotationImplBuilder annotImplBuilder;
    /**
     * Handles touches and drawing while new annotations are being added; taken from the reader's
     * per-page callback or, in prepareAnnotAttach, a default helper.
     */
    private IAnnotAttachHelper annotAttachHelper;
    /**
     * The wrapper that sees touches before anything else and is drawn after all others; cleared
     * when it declines a touch, after a delete and in removeAllFocus.
     */
    private CPDFBaseAnnotImpl focusedImpl;
    private InputMethodManager inputMethodManager;

    /**
     * A single overlay reused for filling text form fields and typing free-text notes; created and
     * added as a child in ensureEditText.
     */
    private CPDFEditText editText;
    /**
     * Pending background jobs are kept so that a newer load, a release or a detach can clear them
     * from the worker queue before they run.
     */
    private CPDFWorker.Job<Boolean> annotLoadJob;
    private CPDFWorker.Job<Boolean> editLoadJob;
    private CPDFWorker.Job<Void> selectionInitJob;
    /**
     * Set only when the annotation job posts its result, even a failed one; until then taps, long
     * presses, focus clearing and drawing skip annotations.
     */
    private AtomicBoolean annotsLoaded = new AtomicBoolean(false);
    /**
     * True between a finished edit load and endEdit, release or detach; it switches touches,
     * drawing and selection cancelling from the text selection helper to the edit controller and
     * edit selection helper.
     */
    private AtomicBoolean editReady = new AtomicBoolean(false);
    /**
     * Fill for text changed by find-and-replace; setParentView gives it a default colour and then
     * the edit config's replace colour when one can be built.
     */
    private Paint fillPaint = new Paint();
    /**
     * Set when a down event is consumed and cleared on up or cancel.
     */
    boolean touching = false;

    private TextPaint textPaint;
    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    private RectF bookmarkRect = new RectF();
    /**
     * The bookmark ribbon is drawn at this share of the view width, bookmarkMargin pixels in from
     * the right edge.
     */
    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10.0f;
    /**
     * Reused for every search hit rectangle so onDraw does not allocate one per hit.
     */
    private RectF searchRect = new RectF();
    /**
     * Main-looper handler whose messages carry a page index to handleUpdateMessage for postponed
     * refreshes.
     */
    private Handler handler;
    private MessageQueue.IdleHandler idleHandler;
    private CPDFReaderAttribute readerAttribute = null;

    protected boolean hasFocusedAnnot = false;
    /**
     * Size, font, size and colour for text areas made by addEditTextArea(PointF) and
     * pastTextAreaNoStyle; the area size is in page units and the setAddTextArea setters change
     * these values.
     */
    private int textAreaWidth=200;
    private int textAreaHeight=40;
    private String fontName = "Arial";
    private float fontSize = 20;
    private int textColor = Color.BLACK;
    /**
     * A tap stored through setTouchPosition and replayed by applyTouchPosition once the edit load
     * started by beginEdit has finished.
     */
    private PointF touchPosition = null;
    private final int handleSize = 20;
    private final int handleHitSize = 50;
    /**
     * Minimum gap between throttled undo/redo refreshes, and the delay used when one is postponed.
     */
    private final long updateIntervalMs = 500;
    private boolean haveRefreshHQ = false;
    /**
     * The watcher currently on editText, kept so cancelInput can detach it before the overlay is
     * reused for another annotation.
     */
    private TextWatcher textWatcher;

    /**
     * Both constructors wire the same callbacks: main-looper messages go to handleUpdateMessage,
     * the idle handler builds the selection helpers once the looper is idle, and refreshEditTask
     * rebuilds the helpers after an undo or redo.
     */
    public CPDFPageView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper(), this::handleUpdateMessage);
        idleHandler = () -> {
            return onIdleSelectionInit();
        };
        refreshEditTask = () -> {
            refreshHelpers();
        };
    }

    /**
     * Same wiring as the one-argument constructor, for inflation with XML attributes.
     */
    public CPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper(), this::handleUpdateMessage);
        idleHandler = () -> {
            return onIdleSelectionInit();
        };
        refreshEditTask = () -> {
            refreshHelpers();
        };
    }

    /**
     * Shows the long-press context menu at a touch point, fetching the page first if needed. The
     * point is divided by scaleValue so the listener receives unzoomed view coordinates. Example:
     * a touch at (300, 600) with scaleValue 2 reaches the listener as the empty rect at (150,
     * 300).
     */
    private void showLongPressMenu(float x, float y) {
        if(currentPage == null){
            currentPage = pdfDocument.pageAtIndex(pageIndex);
            if(currentPage == null){
                return;
            }
        }
        if(parentView == null || currentPage == null){
            return;
        }
        IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView)parentView).getContextMenuShowListener();
        RectF pointRectF = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(pointRectF, pointRectF, 1.0f / scaleValue);
        if(contextMenuShowListener != null){
            contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.LongPress, pointRectF);
        }
    }

    /**
     * Adds with undo recording on and without re-sorting the wrapper list.
     */
    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean canFocusable){
        return addAnnotation(annotation,canFocusable,true,false);
    }

    /**
     * Wraps an annotation already created on the page in a UI implementation and appends it to
     * annotImpls. Returns null with no side effects when the view, document, list, annotation or
     * page is missing or invalid, or when no implementation is registered for its type. With sort
     * set, the list is reordered by annotIndex so drawing and hit order follow page order; a
     * failing sort is ignored and the appended wrapper stays at the end.
     */
    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean canFocusable,boolean addUndo,boolean sort) {
        if(parentView == null){
            return null;
        }
        if(pdfDocument == null){
            return null;
        }
        if(annotImpls == null){
            return null;
        }
        if(annotation == null){
            return null;
        }
        if(!annotation.isValid()){
            return null;
        }
        CPDFReaderView cpdfReaderView = (CPDFReaderView) parentView;
        CPDFPage pdfPage = pdfDocument.pageAtIndex(getPageNum());
        if(pdfPage == null || !pdfPage.isValid()){
            return null;
        }
        if(annotImplBuilder == null){
            CPDFAnnotImplRegistry annotImplRegistry = cpdfReaderView.getAnnotImplRegistry();
            if(annotImplRegistry == null){
                return null;
            }
            annotImplBuilder = new CPDFAnnotationImplBuilder(annotImplRegistry);
        }
        CPDFBaseAnnotImpl annotImpl = annotImplBuilder.build(cpdfReaderView, this, pdfPage, annotation);
        if(annotImpl == null){
            return null;
        }
        // Both dates are stamped here, so any annotation passed in is treated as newly created.
        annotation.setCreationDate(TTimeUtil.getCurrentDate());
        annotation.setRecentlyModifyDate(TTimeUtil.getCurrentDate());
        annotImpls.add(annotImpl);
        if (sort){
            try{
                Collections.sort(annotImpls, (o1, o2) -> compareByIndex(o1,o2));
            }catch (Exception e) {

            }
        }
        // Records an INSERT change for this page so the undo manager can take the annotation out
        // again; nothing is recorded when addUndo is false or undo is disabled.
        if (addUndo && cpdfReaderView.getUndoManager() != null && cpdfReaderView.getUndoManager().isEnable()){
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT,getPageNum());
            ((AnnotationUndoManager) cpdfReaderView.getUndoManager()).recordChange(annotImpl, annotationChange);
        }
        CPDFAddAnnotCallback pdfAddAnnotCallback = cpdfReaderView.getPdfAddAnnotCallback();
        if(pdfAddAnnotCallback!= null){
            pdfAddAnnotCallback.onAddAnnotation(this, annotImpl);
        }
        // Focusing the new wrapper also opens the create menu over it.
        if(canFocusable){
            focusedImpl = annotImpl;
            annotImpl.setFocused(true);
            showCreateMenu(annotImpl);
        }
        invalidate();
        return annotImpl;
    }

    /**
     * Decodes the whole image behind the Uri and places it as a new image area on the edit page,
     * with its top-left corner at the touch point converted to page space. The area is first sized
     * so its shorter side is 200 page units, then shrunk and shifted to stay on the page. Returns
     * false when any step fails, including an unreadable stream or an invalid new area.
     */
    public boolean addEditImageArea(PointF pointF, Uri uri){
        if(parentView == null) {
            return false;
        }
        if(!ensurePage()){
            return false;
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty() || pointF == null){
            return false;
        }
        ContentResolver contentResolver = parentView.getContext().getContentResolver();
        if(contentResolver == null){
            return false;
        }
        Bitmap bitmap = null;
        // Stream and decode errors leave bitmap null and end in the false return below.
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }catch (Exception e){

        }
        if(bitmap == null){
            return false;
        }
        RectF viewRect = new RectF(pointF.x,pointF.y,pointF.x,pointF.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        // Example: a 400x800 image gives ratio 0.5, so width stays 200 and height becomes 400; an
        // 800x400 image gives 400x200.
        float ratio =  bitmap.getWidth() * 1.0f / bitmap.getHeight();
        int targetWidth = 200;
        int targetHeight = 200;
        if (ratio < 1) {
            targetHeight = (int)(targetWidth / ratio);
        }else{
            targetWidth = (int)(targetHeight * ratio);
        }
        int maxWidth = (int)pageSize.width();
        int maxHeight = (int)pageSize.height();
        // On pages rotated by 90 or 270 degrees the page-space width and height are the unzoomed
        // view size swapped.
        if(currentPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            maxWidth = (int)pageSize.height();
            maxHeight = (int)pageSize.width();
        }
        // Too wide: width is cut to the page width, height follows the ratio and the area starts
        // at x 0. Example: ratio 4 on a 600-wide page gives 600x150 at the left edge.
        if( targetWidth  > maxWidth){
            targetHeight = (int)(maxWidth / ratio);
            targetWidth = maxWidth;
            rect.left = 0;
            if(rect.top - targetHeight < 0){
                rect.top = targetHeight;
            }
        } else if(targetHeight > maxHeight){
            // Too tall: height becomes the full page height and top is set to it, so the area
            // reaches y 0; here the bottom is top minus height, so y values shrink towards the
            // bottom.
            targetWidth =(int)(maxHeight * ratio );
            targetHeight = maxHeight;
            rect.top = targetHeight;
            if(rect.left + targetWidth > maxWidth){
                rect.left = maxWidth - targetWidth;
            }
        } else {
            // Fits: only shift it left so the right edge stays on the page, and raise the top so
            // the bottom does not fall below 0.
            if(rect.left + targetWidth > maxWidth){
                rect.left = maxWidth - targetWidth;
            }
            if(rect.top - targetHeight < 0){
                rect.top = targetHeight;
            }
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return false;
        }
        // The rect is built as (left, top, left + width, top - height), with top greater than
        // bottom in page space.
        CPDFEditArea cpdfEditArea = editPage.createNewImageArea(new RectF(rect.left, rect.top, rect.left + targetWidth, rect.top - targetHeight), bitmap);
        if(cpdfEditArea == null || !cpdfEditArea.isValid()){
            return false;
        }
        return true;
    }

    /**
     * Creates an empty text area of textAreaWidth by textAreaHeight at the touch point with the
     * default font, size and colour fields, fully opaque, not bold or italic and left aligned,
     * then makes it the active area and starts text editing. Nothing happens in load type 2, which
     * loadEditAreas treats as images only.
     */
    public void addEditTextArea(PointF pointF){
        if (pointF == null){
            return;
        }
        if(parentView == null) {
            return;
        }
        if(!ensurePage()){
            return;
        }
        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null){
            return;
        }
        if(cpdfReaderView.getLoadType() == 2){
            return;
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }
        int maxWidth = (int)pageSize.width();
        if(currentPage.getRotation()==PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            maxWidth = (int)pageSize.height();
        }
        RectF viewRect = new RectF(pointF.x,pointF.y,pointF.x,pointF.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        // Clamp so the area stays on the page. Example: with the default 200-wide area on a
        // 595-wide page, a tap at x 500 moves left to 395; a top below 40 is raised to 40.
        if(rect.left+textAreaWidth>maxWidth)
            rect.left = maxWidth-textAreaWidth;
        if(rect.top-textAreaHeight<0)
            rect.top = textAreaHeight;
        RectF areaRect = new RectF(rect.left, rect.top, rect.left + textAreaWidth, rect.top - textAreaHeight);
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        CPDFEditTextArea editTextArea = editPage.createNewTextArea(areaRect, fontName, fontSize, textColor, 255, false, false, CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft);
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        editAreaController.onAreaTouched(this,editTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Uses the Create menu type, which only matters for free-text annotations.
     */
    public void createInputBox(CPDFBaseAnnotImpl annotImpl) {
        createInputBox(annotImpl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Places the shared editText over an annotation so it can be typed into, hiding the
     * annotation's own rendering while editing. Text form fields get their fill, border, font,
     * alignment, line mode and password flag copied; free-text annotations get a transparent box
     * that grows with its content. Any other annotation type only has the editor reset and hidden
     * by cancelInput. The typed text is written back by the focus-change handlers when the editor
     * loses focus.
     */
    public void createInputBox(CPDFBaseAnnotImpl annotImpl, IContextMenuShowListener.ContextMenuType showType) {
        if(parentView == null){
            return;
        }
        if(annotImpl == null){
            return;
        }
        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
        if(annotation == null){
            return;
        }
        // Paint created once; its typeface and size are set from each free-text annotation below.
        if(textPaint == null){
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }
        if(currentPage == null){
            currentPage = pdfDocument.pageAtIndex(pageIndex);
            if(currentPage == null){
                return;
            }
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }
        RectF viewRect = new RectF();
        viewRect.set(currentPage.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect()));
        // The annotation rect goes from page space to unzoomed view space and is then multiplied
        // by scaleValue for the current zoom.
        TMathUtils.scaleRectF(viewRect, viewRect, scaleValue);
        ensureEditText();
        // The field still being filled loses the editor first, so its text is committed and it shows again.
        cancelInput();
        // A password field's input type is not kept for the next field the editor is reused for.
        editText.setInputType(editText.getInputType() & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (annotation instanceof CPDFTextWidget){
            annotImpl.setVisible(false);
            // The field being filled is the focused one, which the keyboard must not hide.
            setFocusAnnot(annotImpl);
            CPDFTextWidget textWidget = (CPDFTextWidget)annotation;
            editText.setArea(viewRect);
            // A fill colour of 0 is replaced by a fixed default so the editor always gets a
            // background.
            int bgColor = textWidget.getFillColor();
            if(0 == bgColor){
                bgColor = Color.parseColor("#FFE9EAFC");
            }
            editText.setBgColor(bgColor, 0xFF);
            editText.setBorderColor(textWidget.getBorderColor());
            editText.setBorderWidth(textWidget.getBorderWidth());
            // The alpha byte is forced to 0xFF, so typed text is opaque whatever alpha the
            // widget's colour holds.
            editText.setTextColor(textWidget.getFontColor()| 0xff000000);
            editText.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(getReaderView().getContext(), textWidget.getFontName()));
            // Single-line fields are padded at the top by half the spare height so the text sits
            // vertically centred. Example: a 60 px tall rect, a layout 20 high and scaleValue 2
            // give (60 - 40) / 2 = 10 px.
            if(!textWidget.isMultiLine()){
                editText.setPadding(0, (int)((viewRect.bottom - viewRect.top - (((CPDFTextWidgetImpl)annotImpl).getstaticLayoutHeight()*scaleValue))/2), 0, 0);
            }
            CPDFTextAlignment alignment = textWidget.getTextAlignment();
            Layout.Alignment textAlign = Layout.Alignment.ALIGN_NORMAL;
            // Centre and right map to ALIGN_CENTER and ALIGN_OPPOSITE; any other value keeps
            // ALIGN_NORMAL.
            switch (alignment){
                case ALIGNMENT_CENTER:{
                    textAlign = Layout.Alignment.ALIGN_CENTER;
                    break;
                }
                case ALIGNMENT_RIGHT:{
                    textAlign = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                }
                default:
                    break;
            }
            editText.setSingleLine(!textWidget.isMultiLine());
            editText.setAlign(textAlign);
            editText.setText(textWidget.getText());
            int inputType = editText.getInputType();
            if(textWidget.isPassword()){
                editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Single-line fields show a Done key, which onEditorAction turns into clearing all
            // annotation focus.
            if(!textWidget.isMultiLine()){
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            editText.setVisibility(View.VISIBLE);
            float actualFontSize = textWidget.getFontSize();
            // 字号小于0.5视为0，此时改用字号12
            if(Math.abs(actualFontSize) < 0.5f){
                actualFontSize = 12;
                textWidget.setFontSize(actualFontSize);
            }
            // The font size is in page units; multiplying by scaleValue gives pixels at the
            // current zoom.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, actualFontSize*this.scaleValue);
            if(!annotImpl.onGetAnnotation().isReadOnly()){
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                editText.addTextChangedListener(textWatcher);
            }
            // Losing focus commits the typed text back into the widget through
            // onTextWidgetFocusChange.
            editText.setOnFocusChangeListener((view, hasFocus) -> onTextWidgetFocusChange(annotImpl,textWidget,view, hasFocus));
            editText.setOnEditorActionListener(this::onEditorAction);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            requestLayout();
            invalidate();
            // Focus is requested through post, after the layout and redraw requests above, and
            // puts the cursor after the last character.
            post(this::focusTextWidget);
        }else if(annotation instanceof CPDFFreetextAnnotation){
            annotImpl.setVisible(false);
            CPDFFreetextAnnotation freeTextAnnot = (CPDFFreetextAnnotation)annotation;
            CPDFTextAttribute textAttribute = freeTextAnnot.getFreetextDa();
            Typeface typeFromAssets = CPDFTextAttribute.FontNameHelper.getTypeface(getContext(), textAttribute.getFontName());
            textPaint.setTypeface(typeFromAssets);
            textPaint.setTextSize(textAttribute.getFontSize() * scaleValue);
            editText.setPadding(0, 0, 0, 0);
            editText.setAlign(Layout.Alignment.ALIGN_NORMAL);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Transparent background with no border, so only the typed text shows over the page.
            editText.setBgColor(Color.WHITE, 0);
            editText.setBorderColor(0);
            // Keeps the attribute's RGB and takes the alpha from the annotation. Example: colour
            // 0xFF112233 with alpha 128 gives 0x80112233.
            editText.setTextColor(textAttribute.getColor() & 0xFFFFFF | freeTextAnnot.getAlpha() << 24);
            editText.setVisibility(VISIBLE);
            editText.setText(freeTextAnnot.getContent());
            // The cursor goes after the existing content.
            editText.setSelection(editText.getText().toString().length());
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textAttribute.getFontSize() * scaleValue);
            editText.setTypeface(typeFromAssets);
            editText.setLineSpacing(0f, 1f);
            editText.setIncludeFontPadding(true);
            // Sizes the editor to the current text; the watcher below repeats this after each
            // change, always starting from the original viewRect.
            updateTextWidgetFrame(viewRect);
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateTextWidgetFrame(viewRect);
                }
            };
            editText.addTextChangedListener(textWatcher);
            // Losing focus stores the text and the editor's final area in the annotation, or
            // deletes the note when it is empty.
            editText.setOnFocusChangeListener((view, hasFocus) -> onFreeTextFocusChange(annotImpl, freeTextAnnot, view, hasFocus));
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            requestLayout();
            invalidate();
            post(this::focusEditText);
            // Only the FreeTextEdit type also opens the annotation's context menu here.
            if(showType == IContextMenuShowListener.ContextMenuType.FreeTextEdit){
                showAnnotContextMenu(annotImpl, IContextMenuShowListener.ContextMenuType.FreeTextEdit);
            }
        }
    }

    /**
     * Adopts the reader's per-page attach helper when it has one and registers the idle handler,
     * which builds the selection helpers once the main looper has nothing else to do.
     */
    @Override
    protected void onInitView() {
        super.onInitView();
        IAnnotAttachHelper inkDrawCallbackForPage = (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageIndex);
        if(inkDrawCallbackForPage != null){
            annotAttachHelper = inkDrawCallbackForPage;
            if(parentView!= null){
                annotAttachHelper.onInit((CPDFReaderView) parentView, this);
            }
        }
        getContext().getMainLooper().getQueue().addIdleHandler(idleHandler);
    }

    /**
     * Reverses onInitView and the loads: clears queued annotation, edit and indexing jobs, removes
     * the idle handler, detaches both selection helpers, releases every annotation wrapper and
     * empties the edit areas. editReady is cleared, so later touches go back to plain text
     * selection.
     */
    @Override
    protected void onReleaseView() {
        super.onReleaseView();
        annotAttachHelper = null;
        if(parentView != null){
            parentView.worker.clear(annotLoadJob);
            annotLoadJob = null;
            parentView.worker.clear(editLoadJob);
            editLoadJob = null;
            parentView.worker.clear(selectionInitJob);
            selectionInitJob = null;
        }
        getContext().getMainLooper().getQueue().removeIdleHandler(idleHandler);
        if(selectionHelper != null && selectionHelper.isAttached()){
            selectionHelper.onDetach();
        }
        if(editSelectionHelper != null && editSelectionHelper.isAttached()){
            editSelectionHelper.onDetach();
        }
        if(annotImpls != null){
            for (CPDFBaseAnnotImpl impl : annotImpls) {
                if(impl != null){
                    impl.release();
                }
            }
        }
        if(editAreas != null){
            editAreas.clear();
        }
        editReady.set(false);
    }

    /**
     * Handles a tap in scaled view coordinates, returning whether it was consumed. Outside edit
     * mode, loaded annotations are tried from last to first so the one drawn on top wins; once one
     * takes the tap, every wrapper visited after it is unfocused. Returns false at once when taps
     * on annotations are off and a tool other than unknown or link is selected.
     */
    protected boolean handleSingleTap(float x, float y) {
        CPDFReaderView readerView;
        if(parentView != null && parentView instanceof CPDFReaderView){
            readerView = (CPDFReaderView) parentView;
        }else{
            readerView = null;
        }
        CPDFAnnotation.Type currentFocusedType = readerView.getCurrentFocusedType();
        boolean canTapAnnotations = readerView.canTapAnnotations();
        boolean handled = false;
        if(!canTapAnnotations && currentFocusedType != CPDFAnnotation.Type.UNKNOWN && currentFocusedType != CPDFAnnotation.Type.LINK){
            return false;
        }
        // Wrappers test hits in unzoomed coordinates, so the tap is divided by scaleValue.
        float pageX = x / scaleValue;
        float pageY = y / scaleValue;
        if(annotsLoaded.get() && !parentView.isEditMode()){
            if(annotImpls != null){
                int size = annotImpls.size();
                if(size > 0){
                    for (int i = size - 1; i >= 0; i--) {
                        CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                        if(annotImpl == null){
                            continue;
                        }
                        if(handled){
                            annotImpl.setFocused(false);
                            continue;
                        }
                        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                        if(annotation == null || !annotation.isValid()){
                            continue;
                        }
                        CPDFAnnotation.Type type = annotation.getType();
                        if(currentFocusedType != CPDFAnnotation.Type.UNKNOWN && currentFocusedType == type && type == CPDFAnnotation.Type.WIDGET){
                            ((CPDFWidget) annotation).getWidgetType();
                            readerView.getCurrentFocusedFormType();
                        }
                        // Widgets take taps when editable and not hidden, or always in FORM view
                        // mode; stamps only when editable and not hidden; every other type always.
                        if((type != CPDFAnnotation.Type.WIDGET || !annotation.isReadOnly() && !annotation.isHidden() || ((CPDFReaderView) parentView).getViewMode() == ViewMode.FORM)
                                && (type != CPDFAnnotation.Type.STAMP || !annotation.isReadOnly() && !annotation.isHidden())){
                            // With the link tool selected, only link annotations may take the tap.
                            if(currentFocusedType == CPDFAnnotation.Type.LINK && type != CPDFAnnotation.Type.LINK){
                                handled = false;
                            }else{
                                handled |= annotImpl.onSingleTapUp(pageX, pageY);
                            }
                            // The reader is told about focus only when the wrapper actually ended
                            // up focused.
                            if(handled){
                                CPDFAnnotation tappedAnnotation = annotImpl.onGetAnnotation();
                                if(tappedAnnotation != null && tappedAnnotation.isValid() && annotImpl.isFocused()){
                                    focusedImpl = annotImpl;
                                    readerView.notifyAnnotationFocused(type, false);
                                }
                            }
                        }
                    }
                }
            }
        }else if(parentView.isEditMode()){
            // In edit mode the controller selects the area under the tap, and the tap always
            // counts as handled even when no area is there.
            EditAreaController editAreaController = getEditPageHelper();
            if(editAreaController != null){
                editAreaController.selectAreaAt(x, y, this, editAreas);
            }
            handled = true;
        }
        invalidate();
        return handled;
    }

    /**
     * Gives a long press first to loaded annotations, top-most first, skipping read-only ones.
     * Outside an edit session it then tries text selection and otherwise shows the long-press
     * menu. During an edit session it starts a selection inside the pressed edit area or, when
     * none takes it, clears the active area and shows the edit long-press menu unless an image
     * crop is in progress.
     */
    protected void handleLongPress(float x, float y) {
        boolean handled = false;
        if(annotsLoaded.get() && annotImpls != null){
            int size = annotImpls.size();
            if(size > 0){
                float pageX = x / scaleValue;
                float pageY = y / scaleValue;
                for (int i = size - 1; i >= 0; i--) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if(annotImpl == null){
                        continue;
                    }
                    if(handled){
                        annotImpl.setFocused(false);
                        continue;
                    }
                    CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                    if(annotation == null || !annotation.isValid() || annotation.isReadOnly()){
                        continue;
                    }
                    handled |= annotImpl.onLongPress(pageX, pageY);
                    if(handled){
                        CPDFAnnotation pressedAnnotation = annotImpl.onGetAnnotation();
                        if(pressedAnnotation != null && pressedAnnotation.isValid()){
                            focusedImpl = annotImpl;
                            if(annotImpl.isFocused() && parentView != null){
                                ((CPDFReaderView) parentView).notifyAnnotationFocused(pressedAnnotation.getType(), true);
                            }
                        }
                    }
                }
            }
        }
        // The text selection and its menu only run when canLongPressSelect allows them for the
        // current view and touch mode.
        if(!editReady.get()){
            if(canLongPressSelect()){
                if(!handled && selectionHelper != null){
                    handled = selectionHelper.onLongPress(x, y);
                }
                if(!handled){
                    showLongPressMenu(x, y);
                }
            }
        }else if(!handled && editSelectionHelper != null){
            EditAreaController editAreaController = getEditPageHelper();
            if(editAreaController == null){
                return;
            }
            // findAreaAt returns the controller's area object; findEditArea maps it to the
            // matching entry of editAreas by native pointer.
            CPDFEditArea editArea = findEditArea(editAreaController.findAreaAt(x, y));
            if(editArea != null && editArea.isValid()){
                ((CPDFEditPageSelections) editSelectionHelper).setCurrentFocusTextArea(editArea);
                handled = editSelectionHelper.onLongPress(x, y);
            }
            if(!handled){
                editAreaController.setActiveArea(null);
                editAreaController.updateEditState();
                if(!editAreaController.isCropping()){
                    showEditLongPressMenu(x, y);
                }
            }
        }
    }

    /**
     * Refreshes the page view at pageIndex, which can be another child of the reader, after an
     * undo or redo: reloads its edit areas from the existing edit page, updates its edit
     * selections, redraws it and its rendered image, and reposts refreshEditTask. Removing the
     * pending task first keeps at most one helper rebuild queued on that view.
     */
    private void refreshPageAfterUndo(int pageIndex) {
        ReaderView readerView = getReaderView();
        if(readerView == null){
            return;
        }
        CPDFPageView pageViewAtPage = (CPDFPageView)readerView.getChild(pageIndex);
        if(pageViewAtPage == null) { return; }
        pageViewAtPage.loadEditAreas(false);
        IEditSelectionHelper selectionHelper = pageViewAtPage.editSelectionHelper;
        if(selectionHelper != null){
            selectionHelper.updateSelections();
        }
        pageViewAtPage.invalidate();
        readerView.invalidateChildAp(pageIndex);   // the page's render shows the change
        pageViewAtPage.removeCallbacks(pageViewAtPage.refreshEditTask);
        pageViewAtPage.post(pageViewAtPage.refreshEditTask);
        if (BuildConfig.DEBUG){
            Log.i(CPDFPageView.class.getSimpleName(), String.format("第%d页，Undo/Redo ui update",pageIndex));
        }
    }
    /**
     * Hands the left and right selection handle drawables to the edit selection helper, if it
     * exists yet.
     */
    void updateSelectDrawable(int leftRes, int rightRes){
        IEditSelectionHelper editSelectionHelper = this.editSelectionHelper;
        if(editSelectionHelper != null){
            editSelectionHelper.updateSelectDrawableRes(leftRes,rightRes);
        }
    }

    /**
     * Draws the screenshot selection from the two drag points: they are sorted into
     * screenShotRect, clamped to the view bounds, and drawn as a border, a 15 px circle at each
     * corner and dashed edges. Nothing is drawn while the rect is 1 px wide or less, which is how
     * clearScreenShotRect hides it.
     */
    protected void drawScreenShotRect(Canvas canvas) {
        if (screenShotStart.x < screenShotEnd.x) {
            screenShotRect.left = screenShotStart.x;
            screenShotRect.right = screenShotEnd.x;
        } else {
            screenShotRect.left = screenShotEnd.x;
            screenShotRect.right = screenShotStart.x;
        }

        if (screenShotStart.y < screenShotEnd.y) {
            screenShotRect.top = screenShotStart.y;
            screenShotRect.bottom = screenShotEnd.y;
        } else {
            screenShotRect.top = screenShotEnd.y;
            screenShotRect.bottom = screenShotStart.y;
        }

        if (screenShotRect.left <= 0) {
            screenShotRect.left = 0;
        }
        if (screenShotRect.top <= 0) {
            screenShotRect.top = 0;
        }
        if (screenShotRect.right >= getWidth()) {
            screenShotRect.right = getWidth();
        }
        if (screenShotRect.bottom >= getHeight()) {
            screenShotRect.bottom = getHeight();
        }

        // The border rect is inset by half the stroke so the stroke lies inside the selection.
        // Example: stroke 5 on a rect from x 0 to 100 covers 2.5 to 97.5.
        float halfStroke = borderPaint.getStrokeWidth() / 2.0f;
        if (screenShotRect.width() > 1) {
            screenShotDrawRect.set(
                    screenShotRect.left + halfStroke, screenShotRect.top + halfStroke,
                    screenShotRect.right - halfStroke, screenShotRect.bottom - halfStroke
            );
            canvas.drawRect(screenShotDrawRect, borderPaint);
            canvas.drawCircle(screenShotRect.left, screenShotRect.top, 15, handlePaint);
            canvas.drawCircle(screenShotRect.left, screenShotRect.bottom, 15, handlePaint);
            canvas.drawCircle(screenShotRect.right, screenShotRect.top, 15, handlePaint);
            canvas.drawCircle(screenShotRect.right, screenShotRect.bottom, 15, handlePaint);
            canvas.drawLine(
                    screenShotRect.left, screenShotRect.top,
                    screenShotRect.right, screenShotRect.top,
                    dashPaint
            );
            canvas.drawLine(
                    screenShotRect.left, screenShotRect.top,
                    screenShotRect.left, screenShotRect.bottom,
                    dashPaint
            );
            canvas.drawLine(
                    screenShotRect.right, screenShotRect.top,
                    screenShotRect.right, screenShotRect.bottom,
                    dashPaint
            );
            canvas.drawLine(
                    screenShotRect.left, screenShotRect.bottom,
                    screenShotRect.right, screenShotRect.bottom,
                    dashPaint
            );
        }
    }

    /**
     * Grows the free-text editor to fit its content, starting from the annotation's view rect. If
     * the rect is narrower than half the text size, lines may widen up to this view's right edge;
     * otherwise they wrap at the rect width. The editor is measured without limits and the rect
     * extended right and down to the measured size, never narrower than 10 px. Example: text size
     * 40 and a 15 px rect at left 100 in a 1000 px view allow lines up to 900 px.
     */
    private void updateTextWidgetFrame(RectF viewRect){
        if(editText != null){
            if(viewRect.width() < (editText.getTextSize()/2)){
                editText.setMaxWidth((int)(getWidth()-viewRect.left));
            }else{
                editText.setMaxWidth((int)viewRect.width());
            }
            editText.measure(0,0);
            RectF newRect = new RectF(viewRect);
            if(Math.abs(newRect.width()) < editText.getMeasuredWidth()) {
                newRect.right = viewRect.left + editText.getMeasuredWidth();
            }
            if(Math.abs(newRect.height()) < editText.getMeasuredHeight()){
                newRect.bottom = viewRect.top + editText.getMeasuredHeight();
            }
            if(Math.abs(newRect.width()) < 1){
                newRect.right = newRect.left + 10.0f;
            }
            editText.setArea(newRect);
            editText.requestLayout();
        }
    }

    /**
     * Moves or resizes startFrame in place from the drag deltas, keeping it inside currentFrame;
     * dx and dr are added to left and right while dy and db are subtracted from top and bottom.
     * TAP_RECT moves the whole frame at its size and pushes it back inside; other modes clamp each
     * edge and keep it at least 80 units from the opposite one. Example: bounds from 0 to 500,
     * left 10, width 100 and dx -30 give left 0 and right 100.
     */
    protected void resizeEditFrame(RectF currentFrame, RectF startFrame, float dx, float dy, float dr, float db, CPDFEditPageDragHelper.EditDragMode dragMode) {
        if(currentFrame == null || startFrame == null){
            return;
        }
        float newLeft = startFrame.left + dx;
        float newTop = startFrame.top - dy;
        float newRight = startFrame.right + dr;
        float newBottom = startFrame.bottom - db;
        if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
            if (newLeft < currentFrame.left) {
                //固定宽度，左边越界，计算right
                newLeft = currentFrame.left;
                newRight = newLeft + (startFrame.right - startFrame.left);
            } else if (newLeft > currentFrame.right - (startFrame.right - startFrame.left)) {
                //右边越界，计算left
                newLeft = currentFrame.right - (startFrame.right - startFrame.left);
                newRight = newLeft + (startFrame.right - startFrame.left);
            }
            if (newTop < currentFrame.top) {
                //固定高度，top越界，计算bottom
                newTop = currentFrame.top;
                newBottom = newTop + (startFrame.bottom - startFrame.top);
            } else if (newTop > currentFrame.bottom - (startFrame.bottom - startFrame.top)) {
                //底边越界，计算top
                newTop = currentFrame.bottom - (startFrame.bottom - startFrame.top);
                newBottom = newTop + (startFrame.bottom - startFrame.top);
            }
        } else {
            if (newLeft < currentFrame.left) {
                newLeft = currentFrame.left;
            } else if (newLeft > currentFrame.right - 80) {
                newLeft = currentFrame.right - 80;
            }
            if (newTop < currentFrame.top) {
                newTop = currentFrame.top;
            } else if (newTop > currentFrame.bottom - 80) {
                newTop = currentFrame.bottom - 80;
            }
            if (newRight > currentFrame.right) {
                newRight = currentFrame.right;
            } else if (newRight < currentFrame.left + 80) {
                newRight = currentFrame.left + 80;
            }
            if (newBottom > currentFrame.bottom) {
                newBottom = currentFrame.bottom;
            } else if (newBottom < currentFrame.top + 80) {
                newBottom = currentFrame.top + 80;
            }
        }
        startFrame.set(newLeft, newTop, newRight, newBottom);
        invalidate();
    }

    /**
     * Ascending order by annotIndex, used when addAnnotation is asked to sort.
     */
    private static int compareByIndex(CPDFBaseAnnotImpl o1, CPDFBaseAnnotImpl o2) {
        return o1.annotIndex - o2.annotIndex;
    }

    /**
     * File-path version of image placement: only the image bounds are decoded for the aspect
     * ratio, the area is sized and clamped as in the Uri version, and the edit page reads the file
     * itself. Afterwards the EXIF orientation tag is applied as a 90, 180 or 270 degree rotation
     * of the new area. A missing or unparsable tag is caught and printed, the area stays unrotated
     * and true is still returned.
     */
    public boolean addEditImageArea(PointF pointF, String imagePath){
        if(parentView == null) {
            return false;
        }
        if (!ensurePage()){
            return false;
        }

        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty() || pointF == null){
            return false;
        }
        RectF viewRect = new RectF(pointF.x,pointF.y,pointF.x,pointF.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: outWidth and outHeight are filled without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        float ratio = options.outWidth * 1.0f / options.outHeight;
        int targetWidth = 200;
        int targetHeight = 200;
        if (ratio < 1) {
            targetHeight = (int)(targetWidth / ratio);
        }else{
            targetWidth = (int)(targetHeight * ratio);
        }
        int maxWidth = (int)pageSize.width();
        int maxHeight = (int)pageSize.height();
        if(currentPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            maxWidth = (int)pageSize.height();
            maxHeight = (int)pageSize.width();
        }
        if( targetWidth  > maxWidth){
            targetHeight = (int)(maxWidth / ratio);
            targetWidth = maxWidth;
            rect.left = 0;
            if(rect.top - targetHeight < 0){
                rect.top = targetHeight;
            }
        } else if(targetHeight > maxHeight){
            targetWidth =(int)(maxHeight * ratio );
            targetHeight = maxHeight;
            rect.top = targetHeight;
            if(rect.left + targetWidth > maxWidth){
                rect.left = maxWidth - targetWidth;
            }
        } else {
            if(rect.left + targetWidth > maxWidth){
                rect.left = maxWidth - targetWidth;
            }
            if(rect.top - targetHeight < 0){
                rect.top = targetHeight;
            }
        }

        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return false;
        }
        CPDFEditImageArea imageArea = editPage.createNewImageArea(new RectF(rect.left, rect.top, rect.left + targetWidth, rect.top - targetHeight), imagePath, null);
        if(imageArea == null || !imageArea.isValid()){
            return false;
        }
        try{
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int rotation = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
            switch (rotation){
                case ExifInterface.ORIENTATION_ROTATE_90:{
                    imageArea.rotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180:{
                    imageArea.rotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:{
                    imageArea.rotate(270);
                    break;
                }
                    default:
                        break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same placement and clamping as addEditTextArea(PointF), but the font, size, colour, opacity,
     * bold, italic and alignment come from the caller; the area size still comes from
     * textAreaWidth and textAreaHeight.
     */
    public void addEditTextArea(PointF pointF,String fontName,float fontSize,int color,int opacity,boolean bold,boolean italic,CPDFEditTextArea.PDFEditAlignType align){
        if (pointF == null){
            return;
        }
        if(parentView == null) {
            return;
        }
        if(!ensurePage()){
            return;
        }
        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null){
            return;
        }
        if(cpdfReaderView.getLoadType() == 2){
            return;
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }
        int maxWidth = (int)pageSize.width();
        if(currentPage.getRotation()==PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            maxWidth = (int)pageSize.height();
        }
        RectF viewRect = new RectF(pointF.x,pointF.y,pointF.x,pointF.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        if(rect.left+textAreaWidth>maxWidth)
            rect.left = maxWidth-textAreaWidth;
        if(rect.top-textAreaHeight<0)
            rect.top = textAreaHeight;
        RectF areaRect = new RectF(rect.left, rect.top, rect.left + textAreaWidth, rect.top - textAreaHeight);
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        CPDFEditTextArea editTextArea = editPage.createNewTextArea(areaRect, fontName, fontSize, color, opacity, bold, italic, align);
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        editAreaController.onAreaTouched(this,editTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Returns the entry of editAreas that wraps the same native area as touchArea, compared by
     * pointer, or null when touchArea is null or nothing matches; null and invalid entries are
     * skipped.
     */
    protected CPDFEditArea findEditArea(CPDFEditArea touchArea){
        if(touchArea == null){
            return null;
        }
        for (CPDFEditArea editArea : editAreas) {
            if(editArea == null){
                continue;
            }
            if(!editArea.isValid()){
                continue;
            }
            if(touchArea.getPtr() == editArea.getPtr()){
                return editArea;
            }
        }
        return null;
    }

    /**
     * Deletes the annotation from the page and, when that succeeds, drops its wrapper from
     * annotImpls, clears the focused wrapper and redraws. An active text selection is cancelled
     * even when deletion fails. No undo step is recorded here; the wrapper overload does that.
     */
    public void deleteAnnotation(CPDFAnnotation annotation){
        if(annotation == null){
            return;
        }
        if(!annotation.isValid()){
            return;
        }
        if(currentPage == null){
            currentPage = pdfDocument.pageAtIndex(pageIndex);
            if(currentPage == null){
                return;
            }
        }
        boolean isDelSuccessful = currentPage.deleteAnnotation(annotation);
        if(isDelSuccessful && annotImpls != null){
            int size = annotImpls.size();
            // Starts at size, so when no wrapper matches, remove throws and the catch below leaves
            // the list as it was.
            int annotIndex = size;
            for (int i = 0; i < size; i++) {
                CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                if(annotImpl == null){
                    continue;
                }
                if(annotImpl.onGetAnnotation().equal(annotation)){
                    annotIndex = i;
                    break;
                }
            }
            try{
                annotImpls.remove(annotIndex);
            }catch (Exception e){
                e.printStackTrace();
            }
            focusedImpl = null;
            invalidate();
        }
        if(selectionHelper != null){
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Deletes through the annotation overload and, with undo enabled, records a REMOVE for this
     * page carrying the annotation's native index, which is read before the delete call.
     */
    public void deleteAnnotation(CPDFBaseAnnotImpl impl){
        if(impl == null){
            return;
        }
        CPDFAnnotation annotation = impl.onGetAnnotation();
        if(annotation == null){
            return;
        }
        int annotIndex = annotation.getAnnotIndexFromNative();
        deleteAnnotation(annotation);
        if (parentView != null && ((CPDFReaderView)parentView).getUndoManager() != null && ((CPDFReaderView)parentView).getUndoManager().isEnable()) {
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE,getPageNum());
            annotationChange.setAnnotIndex(annotIndex);
            ((AnnotationUndoManager) ((CPDFReaderView)parentView).getUndoManager()).recordChange(impl, annotationChange);
        }
    }

    /**
     * Pastes text at a view point. When the system clipboard holds text and the editor's own
     * clipboard is empty, the text becomes a plain area through pastTextAreaNoStyle; otherwise the
     * editor's clipboard is pasted with its style, but only when it holds a text area (info type
     * 1). The new area becomes the active area.
     */
    public void pasteEditTextArea(PointF point,int width,int height){
        if(parentView == null || point == null) {
            return;
        }
        if(!ensurePage()){
            return;
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        long clipboardHandle = editAreaController.getClipboardHandle();
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }
        RectF viewRect = new RectF(point.x,point.y,point.x,point.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        // Keeps the paste on the page: left is pulled in so left + width fits the page width, and
        // top is raised so top minus |height| is not below 0.
        if(rect.left + width > pageSize.width())
            rect.left = pageSize.width() - width;
        if(rect.top-Math.abs(height)<0)
            rect.top = Math.abs(height);

        CPDFEditTextArea editTextArea = null;
        String content = CPDFTextUtils.getClipData(getContext());
        boolean isValid = !TextUtils.isEmpty(content);
        if(isValid && !isEditTextAreaInClipboardValid()){
            editTextArea = pastTextAreaNoStyle(point,width,height,content);
            if(editTextArea == null){
                return;
            }
        }else{
            int type = getAreaInfoType();
            if(type != 1){
                return;
            }
            // The paste position goes to pasteTextArea as a zero-size frame whose y is the page
            // height minus the top, converted with convertRectFromPage.
            RectF frame = new RectF(rect.left, pageSize.height() - rect.top, rect.left, pageSize.height() - rect.top);
            frame = currentPage.convertRectFromPage(parentView.isCropMode(),pageSize.width(),pageSize.height(),frame);

            editTextArea = editPage.pasteTextArea(clipboardHandle, frame);
            if (editTextArea == null){
                return;
            }
        }
        editAreaController.setActiveArea(editTextArea);
    }

    /**
     * Variant that lets the caller force plain pasting: plain is used when pasteWithStyle is
     * false, when only the system clipboard holds usable content, or when the editor's clipboard
     * is not a text area. The new area is selected through the controller's selectArea instead of
     * only made active.
     */
    public void pasteEditTextArea(PointF point,int width,int height,boolean pasteWithStyle){
        if(parentView == null || point == null) {
            return;
        }
        if(!ensurePage()){
            return;
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        long clipboardHandle = editAreaController.getClipboardHandle();
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }
        RectF viewRect = new RectF(point.x,point.y,point.x,point.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        if(rect.left + width > pageSize.width())
            rect.left = pageSize.width() - width;
        if(rect.top-Math.abs(height)<0)
            rect.top = Math.abs(height);

        CPDFEditTextArea editTextArea = null;
        String content = CPDFTextUtils.getClipData(getContext());
        boolean isValid = !TextUtils.isEmpty(content);
        // 系统剪贴板有内容而自己的剪贴板内容无效、不带样式粘贴或剪贴板中不是文字区域时，走无样式粘贴
        if((isValid && !isEditTextAreaInClipboardValid()) || !pasteWithStyle || getAreaInfoType() != 1){
            editTextArea = pastTextAreaNoStyle(point,width,height,content);
        }else{
            RectF frame = new RectF(rect.left, pageSize.height() - rect.top, rect.left, pageSize.height() - rect.top);
            frame = currentPage.convertRectFromPage(parentView.isCropMode(),pageSize.width(),pageSize.height(),frame);

            editTextArea = editPage.pasteTextArea(clipboardHandle, frame);
        }
        if(editTextArea != null){
            editAreaController.selectArea(this,editTextArea);
        }
    }

    /**
     * Classifies a touch against the screenshot selection: 2 to 5 for a 100 px box around one of
     * the four corners, 1 inside the rect, 0 elsewhere. Corners are checked before the inside, so
     * a touch near a corner but within the rect resizes instead of moving it.
     */
    int hitTestHandle(float x, float y) {
        RectF startRect = new RectF(screenShotStart.x - hitRadius, screenShotStart.y - hitRadius, screenShotStart.x + hitRadius, screenShotStart.y + hitRadius);
        RectF leftBottomRect = new RectF(screenShotStart.x - hitRadius, screenShotEnd.y - hitRadius, screenShotStart.x + hitRadius, screenShotEnd.y + hitRadius);
        RectF rightTopRect = new RectF(screenShotEnd.x - hitRadius, screenShotStart.y - hitRadius, screenShotEnd.x + hitRadius, screenShotStart.y + hitRadius);
        RectF endRect = new RectF(screenShotEnd.x - hitRadius, screenShotEnd.y - hitRadius, screenShotEnd.x + hitRadius, screenShotEnd.y + hitRadius);
        if (startRect.contains(x, y)) return 2;            // 左上角
        if (leftBottomRect.contains(x, y)) return 3;       // 左下角
        if (rightTopRect.contains(x, y)) return 4;         // 右上角
        if (endRect.contains(x, y)) return 5;              // 右下角
        if (screenShotRect.contains(x, y)) return 1;        // 移动中间
        return 0; // 无效
    }

    /**
     * Last touch position during a move or corner drag; each move event applies the difference and
     * then updates it.
     */
    float touchDownX = -1000;
    float touchDownY = -1000;
    /**
     * Smallest width and height a corner drag may leave, in view pixels.
     */
    final int minAreaSize = 100;
    /**
     * Half the side of the square hit box around each corner.
     */
    float hitRadius = 50;
    /**
     * Screenshot gesture picked by hitTestHandle on down: 0 draws a new rect, 1 moves it, 2 to 5
     * drag a corner; reset to 0 on up.
     */
    int screenShotDragMode = 0;
    /**
     * Sorted and clamped rect rebuilt from the two points on every draw, in scaled view pixels;
     * hit tests use its last drawn value.
     */
    protected RectF screenShotRect = new RectF();
    protected RectF screenShotDrawRect = new RectF();
    /**
     * The two drag points; after an up they are normalised so start is the top-left and end the
     * bottom-right corner.
     */
    protected PointF screenShotStart = new PointF();
    protected PointF screenShotEnd = new PointF();
    /**
     * Configured from the edit config in applyEditConfig, called from setParentView.
     */
    protected Paint borderPaint = new Paint();
    protected Paint handlePaint = new Paint();
    protected Paint dashPaint = new Paint();
    /**
     * Tells a drag, which opens the screenshot menu on up, from a tap, which dismisses it.
     */
    boolean screenShotMoved = false;

    /**
     * Moves both points by (dx, dy) but stops at the view edges so the selection keeps its size.
     * Example: start x 30 and dx -50 shift both points by only -30, leaving start x at 0; likewise
     * end x never passes getWidth() and end y never passes getHeight().
     */
    void translateScreenShotRect(float dx, float dy) {
        if (dx < 0) {
            if (screenShotStart.x < -dx) {
                float offsetX = -screenShotStart.x;
                screenShotStart.offset(offsetX, 0);
                screenShotEnd.offset(offsetX, 0);
            } else {
                screenShotStart.offset(dx, 0);
                screenShotEnd.offset(dx, 0);
            }
        } else {
            if ((screenShotEnd.x + dx) > getWidth()) {
                screenShotStart.offset(getWidth() - screenShotEnd.x, 0);
                screenShotEnd.offset(getWidth() - screenShotEnd.x, 0);
            } else {
                screenShotStart.offset(dx, 0);
                screenShotEnd.offset(dx, 0);
            }
        }

        if (dy < 0) {
            if (screenShotStart.y < -dy) {
                float offsetY = -screenShotStart.y;
                screenShotStart.offset(0, offsetY);
                screenShotEnd.offset(0, offsetY);
            } else {
                screenShotStart.offset(0, dy);
                screenShotEnd.offset(0, dy);
            }
        } else {
            if ((screenShotEnd.y + dy) > getHeight()) {
                screenShotStart.offset(0, getHeight() - screenShotEnd.y);
                screenShotEnd.offset(0, getHeight() - screenShotEnd.y);
            } else {
                screenShotStart.offset(0, dy);
                screenShotEnd.offset(0, dy);
            }
        }
    }

    /**
     * Drags one corner according to screenShotDragMode: 2 moves start x and y, 3 start x and end
     * y, 4 end x and start y, 5 end x and y. Each moved coordinate is clamped at the view edge on
     * its outer side and kept minAreaSize from the other point on its inner side. Example: start x
     * 0, end x 150 and dx 80 put start x at 50.
     */
    void dragScreenShotEdge(float dx, float dy) {
        switch (screenShotDragMode) {
            case 2:
                if (dx < 0) {
                    if (screenShotStart.x < -dx) {
                        screenShotStart.offset(-screenShotStart.x, 0);
                    } else {
                        screenShotStart.offset(dx, 0);
                    }
                } else {
                    if ((screenShotStart.x + dx) >= screenShotEnd.x - minAreaSize) {
                        screenShotStart.x = screenShotEnd.x - minAreaSize;
                    } else {
                        screenShotStart.offset(dx, 0);
                    }
                }

                if (dy < 0) {
                    if (screenShotStart.y < -dy) {
                        screenShotStart.offset(0, -screenShotStart.y);
                    } else {
                        screenShotStart.offset(0, dy);
                    }
                } else {
                    if ((screenShotStart.y + dy) > screenShotEnd.y - minAreaSize) {
                        screenShotStart.y = screenShotEnd.y - minAreaSize;
                    } else {
                        screenShotStart.offset(0, dy);
                    }
                }
                break;
            case 4:
                if (dx < 0) {
                    if (screenShotEnd.x + dx < screenShotStart.x + minAreaSize) {
                        screenShotEnd.x = screenShotStart.x + minAreaSize;
                    } else {
                        screenShotEnd.offset(dx, 0);
                    }
                } else {
                    if ((screenShotEnd.x + dx) >= getWidth()) {
                        screenShotEnd.offset(getWidth() - screenShotEnd.x, 0);
                    } else {
                        screenShotEnd.offset(dx, 0);
                    }
                }

                if (dy < 0) {
                    if (screenShotStart.y < -dy) {
                        screenShotStart.offset(0, -screenShotStart.y);
                    } else {
                        screenShotStart.offset(0, dy);
                    }
                } else {
                    if ((screenShotStart.y + dy) > screenShotEnd.y - minAreaSize) {
                        screenShotStart.y = screenShotEnd.y - minAreaSize;
                    } else {
                        screenShotStart.offset(0, dy);
                    }
                }
                break;
            case 3:
                if (dx < 0) {
                    if (screenShotStart.x < -dx) {
                        screenShotStart.offset(-screenShotStart.x, 0);
                    } else {
                        screenShotStart.offset(dx, 0);
                    }
                } else {
                    if ((screenShotStart.x + dx) >= screenShotEnd.x - minAreaSize) {
                        screenShotStart.x = screenShotEnd.x - minAreaSize;
                    } else {
                        screenShotStart.offset(dx, 0);
                    }
                }

                if (dy < 0) {
                    if (screenShotEnd.y + dy < screenShotStart.y + minAreaSize) {
                        screenShotEnd.y = screenShotStart.y + minAreaSize;
                    } else {
                        screenShotEnd.offset(0, dy);
                    }
                } else {
                    if ((screenShotEnd.y + dy) > getHeight()) {
                        screenShotEnd.offset(0, getHeight() - screenShotEnd.y);
                    } else {
                        screenShotEnd.offset(0, dy);
                    }
                }
                break;
            case 5:
                if (dx < 0) {
                    if (screenShotEnd.x + dx < screenShotStart.x + minAreaSize) {
                        screenShotEnd.x = screenShotStart.x + minAreaSize;
                    } else {
                        screenShotEnd.offset(dx, 0);
                    }
                } else {
                    if ((screenShotEnd.x + dx) >= getWidth()) {
                        screenShotEnd.offset(getWidth() - screenShotEnd.x, 0);
                    } else {
                        screenShotEnd.offset(dx, 0);
                    }
                }
                if (dy < 0) {
                    if (screenShotEnd.y + dy < screenShotStart.y + minAreaSize) {
                        screenShotEnd.y = screenShotStart.y + minAreaSize;
                    } else {
                        screenShotEnd.offset(0, dy);
                    }
                } else {
                    if ((screenShotEnd.y + dy) > getHeight()) {
                        screenShotEnd.offset(0, getHeight() - screenShotEnd.y);
                    } else {
                        screenShotEnd.offset(0, dy);
                    }
                }
                break;
        }
    }

    /**
     * Finds the wrapper whose annotation matches the native handle, or null when none does or
     * nothing is loaded.
     */
    protected CPDFBaseAnnotImpl findAnnotImpl(long handle){
        if(annotImpls == null){
            return null;
        }
        for (CPDFBaseAnnotImpl annotImpl : annotImpls) {
            if (annotImpl == null) {
                continue;
            }
            CPDFAnnotation annotation = annotImpl.onGetAnnotation();
            if(annotation.equal(handle)){
                return annotImpl;
            }
        }
        return null;
    }

    /**
     * Rebuilds editAreas from the page's edit page by the reader's load type: 1 text areas, 2
     * image areas, 3 both with text first, any other value leaves the list empty. Once the edit
     * page is valid the list is cleared before filling, so an empty result leaves no old areas.
     * isLoadPDFPage goes to getEditPage; background loads pass true, refreshes after undo pass
     * false.
     */
    private void loadEditAreas(boolean isLoadPDFPage) {
        if(!ensurePage()){
            return;
        }
        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null){
            return;
        }
        CPDFEditPage editPage = currentPage.getEditPage(isLoadPDFPage);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        if(editAreas == null){
            editAreas = new CopyOnWriteArrayList<>();
        }else{
            editAreas.clear();
        }
        List<? extends CPDFEditArea> list;
        switch (cpdfReaderView.getLoadType()){
            case 3:{
                List<CPDFEditTextArea> editTextAreas = editPage.getEditTextAreas();
                if(editTextAreas != null && !editTextAreas.isEmpty()){
                    editAreas.addAll(editTextAreas);
                }
                // An empty image list ends the method after the text areas have already been
                // added.
                list = editPage.getEditImageAreas();
                if(list == null || list.isEmpty()){
                    return;
                }
                editAreas.addAll(list);
                break;
            }
            case 1:{
                list = editPage.getEditTextAreas();
                if(list == null || list.isEmpty()){
                    return;
                }
                editAreas.addAll(list);
                break;
            }
            case 2:{
                list = editPage.getEditImageAreas();
                if(list == null || list.isEmpty()){
                    return;
                }
                editAreas.addAll(list);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets up the screenshot paints from the edit config: the rect colour and its alpha for
     * borderPaint, the border colour, 5 px width and dash pattern for dashPaint, and blue for the
     * corner circles.
     */
    private void applyEditConfig(CPDFEditConfig config) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        borderPaint.setColor(config.getScreenshotRectColor());
        borderPaint.setStrokeWidth(5f);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAlpha(Color.alpha(config.getScreenshotRectColor()));
        handlePaint.setColor(Color.BLUE);
        dashPaint.setColor(config.getScreenshotBorderColor());
        dashPaint.setStrokeWidth(5f);
        dashPaint.setPathEffect(new DashPathEffect(config.getScreenshotBorderDashArr(), 0));
    }

    /**
     * Starts from the display frames, the values stored during a drag, and falls back to the
     * stored frame and clip rect when there is no display frame. TAP_RECT moves the image; any
     * other mode resizes it from a corner.
     */
    private void dragImageArea(CPDFEditImageArea imageArea, float dx,float dy,float drx,float dbx,boolean isMouseUp,CPDFEditPageDragHelper.EditDragMode mode){
        if(imageArea == null || !imageArea.isValid()){
            return;
        }
        RectF frame = imageArea.getDisplayFrame();
        RectF clipFrame = imageArea.getDisplayClipFrame();
        if(frame == null){
            frame = imageArea.getFrame(false);
            clipFrame = imageArea.getClipRect();
        }
        if(frame == null || clipFrame == null){
            return;
        }
        if(CPDFEditPageDragHelper.EditDragMode.TAP_RECT != mode){
            resizeImageArea(imageArea, frame, clipFrame, dx, dy, drx, dbx,isMouseUp, mode);
        }else{
            moveImageArea(imageArea, frame, clipFrame, dx, dy, drx, dbx,isMouseUp);
        }
    }

    /**
     * Moves an image area while keeping its visible clip rect on the page. When one side would
     * leave the page, that side's delta is cut to reach the edge and the other side's delta is
     * changed by the same amount, so the clip keeps its size. Example: clip left 10, minX 0 and dx
     * = drx = -30 become dx = drx = -10. Frame and clip move together and are stored as display
     * values and as the area frame.
     */
    private void moveImageArea(CPDFEditImageArea cpdfEditImageArea, RectF frame, RectF clipFrame, float dx, float dy, float drx, float dbx, boolean isMouseUp) {
        if(cpdfEditImageArea == null || !cpdfEditImageArea.isValid() || frame == null || clipFrame == null){
            return;
        }

        RectF pageSize = parentView.getPageNoZoomSize(pageIndex);
        int pageViewWidth = (int)pageSize.width();
        int pageViewHeight = (int)pageSize.height();
        if(currentPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            pageViewWidth = (int)pageSize.height();
            pageViewHeight = (int)pageSize.width();
        }

        float minX, maxX, minY, maxY;
        // Without crop mode, x runs from bounds.left over the page width and y from bounds.top
        // minus the page height up to bounds.top.
        if (!getReaderView().isCropMode()){
            RectF bounds = currentPage.getBounds();
            minX = bounds.left;
            maxX = minX + pageViewWidth;
            minY = bounds.top - pageViewHeight;
            maxY = minY + pageViewHeight;

            // Clip wider than the page after the move: left moves to 0 and right to the page
            // width.
            if ((clipFrame.left + dx < minX) && (clipFrame.right + drx > maxX)){
                dx =  - clipFrame.left;
                drx = pageViewWidth - clipFrame.right;
            }else if (clipFrame.left + dx < minX) {
                float newDx = minX - clipFrame.left;
                drx = drx + (newDx - dx);
                dx = newDx;
            } else if (clipFrame.right + drx > maxX) {
                float newDrx = maxX - clipFrame.right;
                dx = dx + (newDrx - drx);
                drx = newDrx;
            }

            if ((clipFrame.top + dy > maxY) && (clipFrame.bottom + dbx < minY)){
                dy =  maxY - clipFrame.top;
                dbx = - clipFrame.bottom;
            }else if (clipFrame.top + dy > maxY) {
                float newDy = maxY - clipFrame.top;
                dbx = dbx + (newDy - dy);
                dy = newDy;
            } else if (clipFrame.bottom + dbx < minY) {
                float newDbx = minY - clipFrame.bottom;
                dy = dy + (newDbx - dbx);
                dbx = newDbx;
            }

            frame.set(frame.left + dx,frame.top+dy, frame.right+drx,frame.bottom+dbx);
            cpdfEditImageArea.setDisplayFrame(frame);
            clipFrame.set(clipFrame.left + dx,clipFrame.top+dy, clipFrame.right+drx,clipFrame.bottom+dbx);

        }else{
            // In crop mode the x limits come from the crop box, while each y limit uses the offset
            // between the page bounds' top and the crop box's top or bottom.
            RectF cropbound = currentPage.getCropBounds();
            RectF cropRect = new RectF(cropbound.left, cropbound.bottom, cropbound.right, cropbound.top);
            minX = cropRect.left;
            maxX = minX + pageViewWidth;
            minY = cropRect.top - pageViewHeight;
            maxY = minY + pageViewHeight;

            if ((clipFrame.left + dx < minX) && (clipFrame.right + drx > maxX)){
                dx =  - clipFrame.left;
                drx = pageViewWidth - clipFrame.right;
            }else if (clipFrame.left + dx < minX) {
                float newDx = minX - clipFrame.left;
                drx = drx + (newDx - dx);
                dx = newDx;
            } else if (clipFrame.right + drx > maxX) {
                float newDrx = maxX - clipFrame.right;
                dx = dx + (newDrx - drx);
                drx = newDrx;
            }

            if ((clipFrame.top + dy > maxY) && (clipFrame.bottom + dbx < minY)){
                dy =  maxY - clipFrame.top;
                dbx = - clipFrame.bottom;
            }else if (clipFrame.top + dy > currentPage.getBounds().top - cropbound.top) {
                float newDy = (currentPage.getBounds().top - cropbound.top) - clipFrame.top;
                dbx = dbx + (newDy - dy);
                dy = newDy;
            } else if (clipFrame.bottom + dbx < currentPage.getBounds().top - cropbound.bottom) {
                float newDbx = (currentPage.getBounds().top - cropbound.bottom) - clipFrame.bottom;
                dy = dy + (newDbx - dbx);
                dbx = newDbx;
            }

            frame.set(frame.left + dx,frame.top+dy, frame.right+drx,frame.bottom+dbx);
            cpdfEditImageArea.setDisplayFrame(frame);
            clipFrame.set(clipFrame.left + dx,clipFrame.top+dy, clipFrame.right+drx,clipFrame.bottom+dbx);
        }

        cpdfEditImageArea.setDisplayClipFrame(clipFrame);
        cpdfEditImageArea.setFrame(frame,isMouseUp);
        invalidate();
    }

    /**
     * Resizes an image area from one corner while its clip rect decides what is visible. For the
     * dragged corner the two clip deltas are first limited by the page edge or by a 50-unit
     * minimum clip size, each time deriving the other delta from getAspectRatio. The deltas are
     * then scaled from the clip to the full image frame, and the frame is shifted by offsets based
     * on where the clip sits in it. The deltas of the two unmoved edges are zeroed before
     * applyImageAreaFrame moves the clip by the rest.
     */
    private void resizeImageArea(CPDFEditImageArea imageArea, RectF frame, RectF clipFrame, float dx, float dy, float drx, float dbx, boolean isMouseUp, CPDFEditPageDragHelper.EditDragMode mode){
        if(imageArea == null || !imageArea.isValid() || frame == null || clipFrame == null){
            return;
        }
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        RectF pageSize = parentView.getPageNoZoomSize(parentView.getPageNum());
        int pageViewWidth = (int)pageSize.width();
        int pageViewHeight = (int)pageSize.height();

        if(currentPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            pageViewWidth = (int)pageSize.height();
            pageViewHeight = (int)pageSize.width();
        }
        final float aspectRatio = editAreaController.getAspectRatio();
        if(mode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP){
            if(clipFrame.left + dx < 0){
                dx = - clipFrame.left;
                dy = - dx / aspectRatio;
            }else if(clipFrame.top + dy > pageSize.height()){
                dy = pageSize.height() - clipFrame.top;
                dx = dy * aspectRatio;
            }else if(clipFrame.left + dx + 50 > clipFrame.right){
                dx = clipFrame.right - clipFrame.left - 50;
                dy = clipFrame.bottom - clipFrame.top + 50 / aspectRatio;
            }else if(clipFrame.top + dy - 50 < clipFrame.bottom){
                dy = clipFrame.bottom - clipFrame.top + 50;
                dx = clipFrame.right - clipFrame.left - 50 * aspectRatio;
            }
            float frameWidth = frame.right - frame.left;
            // Example: a clip 100 wide in a frame 200 wide and dx 10 give rWidth 20, so the full
            // image edge moves twice as far as the clip edge.
            float rWidth = dx / (clipFrame.right - clipFrame.left) * frameWidth;
            // Share of the frame width lying right of the clip; the horizontal shift rOri_x is
            // minus rWidth times this share.
            float xRatio = 1 - (clipFrame.right - frame.left) / frameWidth;
            float rOri_x = - rWidth * xRatio;
            float frameHeight = frame.top - frame.bottom;
            float rHeight = dy / (clipFrame.top - clipFrame.bottom) * frameHeight;
            float yRatio = (clipFrame.bottom - frame.bottom) / frameHeight;
            float rOri_y = - rHeight * yRatio;
            if (clipFrame.left + rWidth < 0) {
                rWidth = -clipFrame.left;
                rOri_x = - rWidth * xRatio;
            }
            if (clipFrame.top + rHeight > pageViewHeight) {
                rHeight = pageViewHeight - (clipFrame.top);
                rOri_y = - rHeight * yRatio;
            }
            // The second set shifts the resized frame by the offsets computed above.
            frame.set(frame.left+rWidth, frame.top+rHeight,frame.right+drx,frame.bottom+dbx);
            frame.set(frame.left + rOri_x, frame.top + rOri_y, frame.right + rOri_x, frame.bottom + rOri_y);
            dbx = 0;
            drx = 0;
        }else if(mode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
            if(clipFrame.right + drx > pageSize.width()){
                drx = pageSize.width() - clipFrame.right;
                dy = - drx / aspectRatio;
            }else if(clipFrame.top + dy > pageSize.height()){
                dy = pageSize.height() - clipFrame.top;
                drx = dy * aspectRatio;
            }else if(clipFrame.right + drx - 50 < clipFrame.left){
                drx = clipFrame.left - clipFrame.right + 50;
                dy = clipFrame.bottom - clipFrame.top + 50 / aspectRatio;
            }else if(clipFrame.top + dy - 50 < clipFrame.bottom){
                dy = clipFrame.bottom - clipFrame.top + 50;
                drx = clipFrame.left - clipFrame.right + 50 * aspectRatio;
            }
            float frameWidth = frame.right - frame.left;
            float rWidth = drx / (clipFrame.right - clipFrame.left) * frameWidth;
            // Here the share is the part of the frame lying left of the clip.
            float xRatio = (clipFrame.left - frame.left) / frameWidth;
            float rOri_x = - rWidth * xRatio;
            float frameHeight = frame.top - frame.bottom;
            float rHeight = dy / (clipFrame.top - clipFrame.bottom) * frameHeight;
            float yRatio = (clipFrame.bottom - frame.bottom) / frameHeight;
            float rOri_y = - rHeight * yRatio;
            if (clipFrame.right + rWidth > pageViewWidth) {
                rWidth = pageViewWidth - clipFrame.right;
                rOri_x = - rWidth * xRatio;
            }
            if (clipFrame.top + rHeight > pageViewHeight) {
                rHeight = pageViewHeight - (clipFrame.top);
                rOri_y = - rHeight * yRatio;
            }
            frame.set(frame.left,frame.top+rHeight,frame.right+rWidth,frame.bottom+dbx);
            frame.set(frame.left + rOri_x, frame.top + rOri_y, frame.right + rOri_x, frame.bottom + rOri_y);
            dbx = 0;
            dx = 0;
        } else if(mode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
            if(clipFrame.right + drx > pageSize.width()){
                drx = pageSize.width() - clipFrame.right;
                dbx = drx / aspectRatio;
            }else if(clipFrame.bottom + dbx < 0){
                dbx = - clipFrame.bottom;
                drx = dbx * aspectRatio;
            }else if(clipFrame.right + drx - 50 < clipFrame.left){
                drx = clipFrame.left - clipFrame.right + 50;
                dbx = clipFrame.top - clipFrame.bottom - 50 / aspectRatio;
            }else if(clipFrame.bottom + dbx + 50 > clipFrame.top){
                dbx = clipFrame.top - clipFrame.bottom - 50;
                drx = clipFrame.left - clipFrame.right + 50 * aspectRatio;
            }
            float frameWidth = frame.right - frame.left;
            float rWidth = drx / (clipFrame.right - clipFrame.left) * frameWidth;
            float xRatio = (clipFrame.left - frame.left) / frameWidth;
            float rOri_x = - rWidth * xRatio;
            float frameHeight = frame.top - frame.bottom;
            float rHeight = dbx / (clipFrame.top - clipFrame.bottom) * frameHeight;
            // Share of the frame height above the clip; at the bottom edges the vertical shift has
            // the same sign as rHeight.
            float yRatio = (clipFrame.top - frame.top) / frameHeight;
            float rOri_y = rHeight * yRatio;
            if (clipFrame.right + rWidth > pageViewWidth) {
                rWidth = pageViewWidth - clipFrame.right;
                rOri_x = - rWidth * xRatio;
            }
            if (clipFrame.bottom + rHeight < 0) {
                rHeight = - (clipFrame.bottom);
                rOri_y = rHeight * yRatio;
            }
            frame.set(frame.left,frame.top,frame.right+rWidth,frame.bottom+rHeight);
            frame.set(frame.left + rOri_x, frame.top + rOri_y, frame.right + rOri_x, frame.bottom + rOri_y);
            dx=0;
            dy=0;
        }else if(mode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM){
            if(clipFrame.left + dx < 0){
                dx = - clipFrame.left;
                dbx = - dx / aspectRatio;
            }else if(clipFrame.bottom + dbx < 0){
                dbx = - clipFrame.bottom;
                dx = dbx * aspectRatio;
            }else if(clipFrame.left + dx + 50 > clipFrame.right){
                dx = clipFrame.right - clipFrame.left - 50;
                dbx = clipFrame.top - clipFrame.bottom - 50 / aspectRatio;
            }else if(clipFrame.bottom + dbx + 50 > clipFrame.top){
                dbx = clipFrame.top - clipFrame.bottom - 50;
                dx = clipFrame.right - clipFrame.left - 50 * aspectRatio;
            }
            float frameWidth = frame.right - frame.left;
            float rWidth = dx / (clipFrame.right - clipFrame.left) * frameWidth;
            float xRatio = 1 - (clipFrame.right - frame.left) / frameWidth;
            float rOri_x = - rWidth * xRatio;
            float frameHeight = frame.top - frame.bottom;
            float rHeight = dbx / (clipFrame.top - clipFrame.bottom) * frameHeight;
            float yRatio = (clipFrame.top - frame.top) / frameHeight;
            float rOri_y = rHeight * yRatio;
            if (clipFrame.left + rWidth < 0) {
                rWidth = -clipFrame.left;
                rOri_x = - rWidth * xRatio;
            }
            if (clipFrame.bottom + rHeight < 0) {
                rHeight = - (clipFrame.bottom);
                rOri_y = rHeight * yRatio;
            }
            frame.set(frame.left + rWidth, frame.top , frame.right + drx, frame.bottom + rHeight);
            frame.set(frame.left + rOri_x, frame.top + rOri_y, frame.right + rOri_x, frame.bottom + rOri_y);
            dy=0;
            drx=0;
        }else{
            return;
        }
        applyImageAreaFrame(imageArea,frame,clipFrame,dx,dy,drx,dbx,isMouseUp);
    }

    /**
     * Stores the new frame as both the area frame and the display frame, then moves the clip rect
     * by the remaining deltas and stores it as the display clip frame; isMouseUp goes to setFrame.
     */
    private void applyImageAreaFrame(CPDFEditImageArea cpdfEditImageArea, RectF frame, RectF clipFrame, float dx, float dy, float drx, float dbx, boolean isMouseUp) {
        if(cpdfEditImageArea == null || !cpdfEditImageArea.isValid() || frame == null || clipFrame == null){
            return;
        }
        cpdfEditImageArea.setFrame(frame,isMouseUp);
        cpdfEditImageArea.setDisplayFrame(frame);
        clipFrame.set(clipFrame.left + dx,clipFrame.top+dy, clipFrame.right+drx,clipFrame.bottom+dbx);
        cpdfEditImageArea.setDisplayClipFrame(clipFrame);
        invalidate();
    }

    /**
     * Calls getFrame with its load flag set on a text or image area; the returned rect is not
     * used, only the call.
     */
    protected void refreshEditAreaFrame(CPDFEditArea editArea){
        if(parentView == null){
            return;
        }
        if(null == editArea || !editArea.isValid()){
            return;
        }
        boolean isLoadPDFPage = true;
        if(editArea instanceof CPDFEditTextArea){
            ((CPDFEditTextArea) editArea).getFrame(isLoadPDFPage);
        }else if(editArea instanceof CPDFEditImageArea){
            ((CPDFEditImageArea) editArea).getFrame(isLoadPDFPage);
        }
    }

    /**
     * Text areas are always moved by the deltas whatever the drag mode; image areas go to
     * dragImageArea, which moves or resizes by mode.
     */
    protected void resizeEditArea(CPDFEditArea editArea,float dx,float dy,float drx,float dbx,boolean isMouseUp,CPDFEditPageDragHelper.EditDragMode dragMode){
        if(parentView == null){
            return;
        }
        if(editArea == null || !editArea.isValid()){
            return;
        }
        if (editArea instanceof CPDFEditTextArea){
            CPDFEditTextArea editTextArea = (CPDFEditTextArea) editArea;
            moveTextArea(editTextArea,dx,dy,drx,dbx,isMouseUp);
        }else{
            if (editArea instanceof CPDFEditImageArea){
                CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
                dragImageArea(imageArea,dx,dy,drx,dbx,isMouseUp,dragMode);
            }
        }
    }

    /**
     * Moves a text area with the same edge clamping as moveImageArea, applied to its frame, and
     * never leaves it narrower than 20 units. Example: a frame that would end up 12 wide gets
     * right = left + 20. On mouse up the frame is stored and read back with the load flag; during
     * a drag the view is only redrawn.
     */
    private void moveTextArea(CPDFEditTextArea editTextArea,float dx,float dy,float drx,float dbx,boolean isMouseUp){
        if(parentView == null){
            return;
        }
        if(!ensurePage()){
            return;
        }
        boolean isLoadPDFPage = true;
        RectF pageSize = parentView.getPageNoZoomSize(pageIndex);
        int pageViewWidth = (int)pageSize.width();
        int pageViewHeight = (int)pageSize.height();
        if(currentPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            pageViewWidth = (int)pageSize.height();
            pageViewHeight = (int)pageSize.width();
        }
        if(editTextArea == null || !editTextArea.isValid()){
            return;
        }
        RectF frame = editTextArea.getFrame(false);
        if (frame == null) {
            return;
        }
        float minX, maxX, minY, maxY;
        if (!getReaderView().isCropMode()){
            RectF bounds = currentPage.getBounds();
            minX = bounds.left;
            maxX = minX + pageViewWidth;
            minY = bounds.top - pageViewHeight;
            maxY = minY + pageViewHeight;

            // Both sides off the page: left snaps to minX and right to maxX.
            if ((frame.left + dx < minX) && (frame.right + drx > maxX)){
                dx = minX - frame.left;
                drx = maxX - frame.right;
            }else if (frame.left + dx < minX) {
                float newDx = minX - frame.left;
                drx = drx + (newDx - dx);
                dx = newDx;
            } else if (frame.right + drx > maxX) {
                float newDrx = maxX - frame.right;
                dx = dx + (newDrx - drx);
                drx = newDrx;
            }

            if ((frame.top + dy > maxY) && (frame.bottom + dbx < minY)){
                dy =  maxY - frame.top;
                dbx = - frame.bottom;
            }else if (frame.top + dy > maxY) {
                float newDy = maxY - frame.top;
                dbx = dbx + (newDy - dy);
                dy = newDy;
            } else if (frame.bottom + dbx < minY) {
                float newDbx = minY - frame.bottom;
                dy = dy + (newDbx - dbx);
                dbx = newDbx;
            }

            if ((frame.right + drx) - (frame.left + dx) < 20) {
                frame.set(frame.left + dx,frame.top+dy, frame.left + dx + 20,frame.bottom+dbx);
            }else{
                frame.set(frame.left + dx,frame.top+dy, frame.right+drx,frame.bottom+dbx);
            }

        }else{
            RectF cropbound = currentPage.getCropBounds();
            RectF cropRect = new RectF(cropbound.left, cropbound.bottom, cropbound.right, cropbound.top);
            minX = cropRect.left;
            maxX = minX + pageViewWidth;
            minY = cropRect.top - pageViewHeight;
            maxY = minY + pageViewHeight;

            if ((frame.left + dx < minX) && (frame.right + drx > maxX)){
                dx = minX - frame.left;
                drx = maxX - frame.right;
            }else if (frame.left + dx < minX) {
                float newDx = minX - frame.left;
                drx = drx + (newDx - dx);
                dx = newDx;
            } else if (frame.right + drx > maxX) {
                float newDrx = maxX - frame.right;
                dx = dx + (newDrx - drx);
                drx = newDrx;
            }

            if ((frame.top + dy > maxY) && (frame.bottom + dbx < minY)){
                dy =  maxY - frame.top;
                dbx = - frame.bottom;
            }else if (frame.top + dy > currentPage.getBounds().top - cropbound.top) {
                float newDy = (currentPage.getBounds().top - cropbound.top) - frame.top;
                dbx = dbx + (newDy - dy);
                dy = newDy;
            } else if (frame.bottom + dbx < currentPage.getBounds().top - cropbound.bottom) {
                float newDbx = (currentPage.getBounds().top - cropbound.bottom) - frame.bottom;
                dy = dy + (newDbx - dbx);
                dbx = newDbx;
            }
            if ((frame.right + drx) - (frame.left + dx) < 20) {
                frame.set(frame.left + dx,frame.top+dy, frame.left + dx + 20,frame.bottom+dbx);
            }else{
                frame.set(frame.left + dx,frame.top+dy, frame.right+drx,frame.bottom+dbx);
            }
        }
        editTextArea.setFrame(frame,isMouseUp);
        if(isMouseUp){
            editTextArea.getFrame(isLoadPDFPage);
        }else{
            invalidate();
        }
    }

    /**
     * When an area becomes active while none was, the context-menu helper is pointed at this page
     * view so its menu appears here; then the area is made active, and null clears it.
     */
    protected void setCurrentFocusArea(CPDFEditArea area){
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        if(editAreaController.getActiveArea() == null && area != null){
            CPDFContextMenuShowHelper helper = (CPDFContextMenuShowHelper) ((CPDFReaderView) parentView).getContextMenuShowListener();
            if(helper != null){
                helper.setPageView(this);
            }
        }
        editAreaController.setActiveArea(area);
    }

    /**
     * Opens the Create menu over a newly added, focused annotation.
     */
    private void showCreateMenu(CPDFBaseAnnotImpl annotImpl) {
        showAnnotContextMenu(annotImpl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * The keyboard follows the editor's focus. On losing focus the free-text annotation is shown
     * again and committed: empty text deletes it through the undo-recording overload; otherwise
     * the editor's area is divided by scaleValue, converted to page space and stored with the
     * text, and the appearance regenerated.
     */
    private void onFreeTextFocusChange(CPDFBaseAnnotImpl annotImpl, CPDFFreetextAnnotation freeTextAnnot, View view, boolean hasFocus) {
        showOrHideSoftKeyboard(hasFocus);

        if (!hasFocus) {
            if(parentView == null){
                return;
            }
            annotImpl.setVisible(true);
            CPDFAnnotation annotation = annotImpl.onGetAnnotation();
            if (annotation == null || !annotation.isValid()){
                return;
            }
            String textContent = editText.getText().toString();
            if (TextUtils.isEmpty(textContent)) {
                deleteAnnotation(annotImpl);
                return;
            } else {
                RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
                if(pageSize.isEmpty()){
                    return;
                }
                if(currentPage == null){
                    currentPage = pdfDocument.pageAtIndex(pageIndex);
                    if(currentPage == null){
                        return;
                    }
                }
                RectF viewRect = new RectF();
                viewRect.set(editText.getArea());
                TMathUtils.scaleRectF(viewRect, viewRect, 1.0f / scaleValue);
                viewRect.set(currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), viewRect));
                freeTextAnnot.setContentAndRect(textContent, viewRect);
                annotation.updateAp();
                annotImpl.onAnnotAttrChange();
                annotation.enableListenAttrChanged();
            }
        }

        invalidate();
    }

    /**
     * On losing focus the field's text is written back, the wrapper marked dirty, its appearance
     * regenerated and the field shown again.
     */
    private void onTextWidgetFocusChange(CPDFBaseAnnotImpl annotImpl, CPDFTextWidget textWidget, View view, boolean hasFocus) {
        showOrHideSoftKeyboard(hasFocus);

        if (!hasFocus) {
            annotImpl.setVisible(true);
            textWidget.setText(editText.getText().toString());
            annotImpl.isDirty = true;
            textWidget.updateAp();
            annotImpl.onAnnotAttrChange();
            invalidate();
        }
    }

    /**
     * Shows a context menu of the given type for an annotation, passing its rect in unzoomed view
     * space; nothing is shown without a listener, annotation or page size.
     */
    private void showAnnotContextMenu(CPDFBaseAnnotImpl annotImpl,IContextMenuShowListener.ContextMenuType type) {
        if(currentPage == null){
            currentPage = pdfDocument.pageAtIndex(pageIndex);
            if(currentPage == null){
                return;
            }
        }
        if(parentView == null || currentPage == null || annotImpl == null){
            return;
        }
        IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView)parentView).getContextMenuShowListener();
        if(contextMenuShowListener != null){
            CPDFAnnotation annotation = annotImpl.onGetAnnotation();
            if(annotation == null){
                return;
            }
            RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
            if(pageSize.isEmpty()){
                return;
            }
            RectF viewRect = currentPage.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect());
            contextMenuShowListener.showContextMenu(this, annotImpl, viewRect, type);
        }
    }

    /**
     * Edit-mode counterpart of showLongPressMenu, using the EditLongPress menu type.
     */
    private void showEditLongPressMenu(float x, float y) {
        if(currentPage == null){
            currentPage = pdfDocument.pageAtIndex(pageIndex);
            if(currentPage == null){
                return;
            }
        }
        if(parentView == null || currentPage == null){
            return;
        }
        IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView)parentView).getContextMenuShowListener();
        RectF pointRectF = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(pointRectF, pointRectF, 1.0f / scaleValue);
        if(contextMenuShowListener != null){
            contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.EditLongPress, pointRectF);
        }
    }

    /**
     * Reloads edit areas on the worker while the reader is in edit mode, replacing any queued edit
     * load. editReady is false while it runs, so touches and drawing use the non-edit path;
     * afterwards the active area is cleared and the callback runs.
     */
    private void runEditLoad(Runnable runnable) {
        if(parentView == null){
            return;
        }

        if(!parentView.isEditMode()){
            return;
        }

        parentView.worker.clear(editLoadJob);
        annotLoadJob = null;
        editReady.set(false);
        editLoadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                loadEditAreas(true);
                return true;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                editReady.set(true);
                if(getEditPageHelper() != null){
                    getEditPageHelper().setActiveArea(null);
                }
                if(runnable!= null){
                    runnable.run();
                }
            }
        };
        parentView.worker.enqueue(editLoadJob);
    }

    /**
     * Like runEditLoad, but it keeps the active area and, when isLoadPDFPage is true, first
     * registers this view as the edit page's undo/redo callback; the areas themselves are always
     * loaded with the flag set.
     */
    private void loadEditPage(boolean isLoadPDFPage,Runnable runnable) {
        if(parentView == null){
            return;
        }

        if(!parentView.isEditMode()){
            return;
        }

        parentView.worker.clear(editLoadJob);
        annotLoadJob = null;
        editReady.set(false);
        editLoadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (isLoadPDFPage) setEditUndoCallback();
                loadEditAreas(true);
                return true;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                editReady.set(true);
                if(runnable!= null){
                    runnable.run();
                }
            }
        };
        parentView.worker.enqueue(editLoadJob);
    }

    /**
     * Returns true when more than intervalMillis have passed since the shared lastTriggerTime;
     * with isUpdate it also restarts the window and resets triggerCount. Example: with 500 ms, a
     * call 600 ms after the last refresh returns true and restarts the window, one 200 ms after
     * returns false.
     */
    private boolean shouldTriggerUpdate(long intervalMillis,boolean isUpdate) {
        long currentTime = System.currentTimeMillis();
        // 如果时间间隔超过指定时间，触发更新
        if (currentTime - lastTriggerTime > intervalMillis) {
            if(isUpdate){
                if(BuildConfig.DEBUG){
                    Log.i(CPDFPageView.class.getSimpleName(), String.format("currenttime: %s, triggerLastTime: %s, time: %s",currentTime,lastTriggerTime,(currentTime - lastTriggerTime)));
                }
                lastTriggerTime = System.currentTimeMillis();
                triggerCount = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards the page's undo and redo availability to the reader's edit manager.
     */
    @Override
    public void onUndoRedoCallback(int pageIndex,boolean canUndo, boolean canRedo) {
        if(BuildConfig.DEBUG) {
            Log.i(CPDFPageView.class.getSimpleName(), String.format("第%d页，CanUndo: %s, CanRedo: %s", pageIndex, canUndo ? "true" : "false", canRedo ? "true" : "false"));
        }
        CPDFReaderView readerView = getReaderView();
        if(readerView == null){
            return;
        }
        readerView.getEditManager().onUndoRedoCallback(pageIndex, canUndo, canRedo);
    }

    /**
     * Throttles update requests from edit pages across all page views: a request more than
     * updateIntervalMs after the last refresh refreshes at once, any other becomes a message for
     * the target page view. Example: requests at 0 and 100 ms refresh at 0; the message handled
     * around 100 ms is re-sent for 600 ms, when the refresh happens.
     */
    @Override
    public void onUpdateUI(int pageIndex) {
        triggerCount ++;
        if(shouldTriggerUpdate(updateIntervalMs, true)){
            refreshPageAfterUndo(pageIndex);
        }else{
            scheduleRefresh(pageIndex, false);
        }
    }

    /**
     * Rebuilds the selection helpers and editor after an undo or redo refresh.
     */
    private Runnable refreshEditTask;
    /**
     * Handles a refresh message whose obj is the page index. Past the interval it refreshes;
     * otherwise, while requests are still counted, it re-sends itself after updateIntervalMs. It
     * returns false in every case.
     */
    private boolean handleUpdateMessage(Message msg){
        if(msg.obj == null){
            return false;
        }
        int pageIndex = (int)msg.obj;
        if(shouldTriggerUpdate(updateIntervalMs, true)){
            refreshPageAfterUndo(pageIndex);
        }else{
            if(triggerCount == 0){
                return false;
            }
            scheduleRefresh(pageIndex, true);
        }
        return false;
    }

    /**
     * Makes sure the text selection helper, the edit selection helper and the editor overlay exist
     * and are attached.
     */
    private void refreshHelpers() {
        ensureSelectionHelper();
        ensureEditSelections();
        ensureEditText();
    }

    /**
     * Replaces any pending refresh message on the target page view's handler with one for
     * pageIndex, sent at once or after updateIntervalMs, so each page view has at most one refresh
     * queued.
     */
    private void scheduleRefresh(int pageIndex, boolean isDelay) {
        ReaderView readerView = getReaderView();
        if(readerView == null){
            return;
        }
        CPDFPageView pageViewAtPage = (CPDFPageView)readerView.getChild(pageIndex);
        if (pageViewAtPage == null) return;
        pageViewAtPage.handler.removeMessages(0);
        Message message = pageViewAtPage.handler.obtainMessage(0, pageIndex);
        if(isDelay){
            pageViewAtPage.handler.sendMessageDelayed(message, updateIntervalMs);
        }else{
            pageViewAtPage.handler.sendMessage(message);
        }
    }

    /**
     * The Done key clears focus from all annotations; returning false leaves the rest of the
     * action to the editor's default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if(parentView instanceof CPDFReaderView){
                ((CPDFReaderView)parentView).removeAllAnnotFocus();
            }
        }
        return false;
    }

    /**
     * Returns the edit-area controller of the reader's edit manager, cast to PdfEditManager, or
     * null without a reader or edit manager.
     */
    private EditAreaController getEditPageHelper(){
        if(parentView == null){
            return null;
        }
        if(!(parentView instanceof CPDFReaderView)){
            return null;
        }
        if(((CPDFReaderView)parentView).getEditManager() ==  null){
            return null;
        }
        return ((PdfEditManager)((CPDFReaderView)parentView).getEditManager()).getEditor();
    }

    private CPDFReaderView getReaderView() {
        ReaderView parentView = getParentView();
        if (!(parentView instanceof CPDFReaderView)){
            return null;
        }
        return (CPDFReaderView) parentView;
    }

    /**
     * Gets the attach helper ready before add-annotation touches reach it: created on first use
     * from the reader's per-page callback or a default helper, initialised, and given the current
     * page, which is refetched if invalid. Returns false when no valid page can be obtained.
     */
    final boolean prepareAnnotAttach() {
        if(annotAttachHelper == null && parentView != null){
            annotAttachHelper = (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageIndex);
            if(annotAttachHelper == null){
                annotAttachHelper = new CPDFAnnotAttachHelper(parentView);
            }
            if(annotAttachHelper != null && parentView != null){
                annotAttachHelper.onInit((CPDFReaderView) parentView, this);
            }else{
                return false;
            }
        }
        if(annotAttachHelper != null){
            if(currentPage == null || !currentPage.isValid()){
                currentPage = pdfDocument.pageAtIndex(pageIndex);
                if(currentPage == null || !currentPage.isValid()){
                    return false;
                }
            }
            if(currentPage != null){
                annotAttachHelper.setPDFPage(currentPage);
            }
        }
        return true;
    }

    /**
     * Creates the editor hidden on first use, together with the input method manager, and adds it
     * as a child whenever it is not attached to a window, removing it from this view first if it
     * has a parent.
     */
    private void ensureEditText() {
        if (editText == null){
            inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            editText = new CPDFEditText(getContext());
            editText.setVisibility(GONE);
        }
        if (!editText.isAttachedToWindow()) {
            if (editText.getParent() != null) {
                removeView(editText);
            }
            addView(editText);
        }
    }

    /**
     * Long-press text selection is allowed in VIEW mode only with the scrollbar shown, in ANNOT
     * and ALL modes only while browsing, and in PDFEDIT mode whenever the touch mode is not EDIT.
     */
    private boolean canLongPressSelect() {
        CPDFReaderView rv = getReaderView();
        if(rv == null){
            return false;
        }
        ViewMode viewMode = rv.getViewMode();
        if(viewMode == ViewMode.VIEW && rv.showScrollbar){
            return true;
        }
        if(viewMode == ViewMode.ANNOT && rv.getTouchMode() == TouchMode.BROWSE){
            return true;
        }
        if(viewMode == ViewMode.ALL && rv.getTouchMode() == TouchMode.BROWSE){
            return true;
        }
        if(viewMode == ViewMode.PDFEDIT){
            return rv.getTouchMode() != TouchMode.EDIT;
        }
        return false;
    }

    /**
     * Decides whether unclaimed touches go to the attach helper: only in ADD_ANNOT touch mode, and
     * then in ANNOT view mode with a non-widget tool, in FORM mode with a widget tool of known
     * form type, and in ALL mode with either; other view modes always refuse.
     */
    private boolean shouldDispatchAnnotTouch() {
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        if(readerView == null){
            return false;
        }
        if(readerView.getTouchMode() != TouchMode.ADD_ANNOT){
            return false;
        }
        ViewMode viewMode = readerView.getViewMode();
        CPDFAnnotation.Type currentFocusedType = readerView.getCurrentFocusedType();
        WidgetType currentFocusedFormType = readerView.getCurrentFocusedFormType();
        if(viewMode == ViewMode.ANNOT){
            if(currentFocusedType == CPDFAnnotation.Type.UNKNOWN || currentFocusedType == CPDFAnnotation.Type.WIDGET){
                return false;
            }
        }else if(viewMode == ViewMode.FORM){
            if(currentFocusedType != CPDFAnnotation.Type.WIDGET || currentFocusedFormType == WidgetType.Widget_Unknown){
                return false;
            }
        }else if (viewMode == ViewMode.ALL){
            if(currentFocusedType == CPDFAnnotation.Type.UNKNOWN || currentFocusedType == CPDFAnnotation.Type.WIDGET){
                if(currentFocusedType == CPDFAnnotation.Type.WIDGET && currentFocusedFormType != WidgetType.Widget_Unknown){
                    return true;
                }
                return false;
            }else{
                return true;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * Creates the text selection helper on first use and gives it the document; attaching sits in
     * finally so it runs even if setting the document throws.
     */
    private void ensureSelectionHelper() {
        try{
            if(selectionHelper == null){
                selectionHelper = new CPDFPageSelections(getContext(), this);
            }
            ((CPDFPageSelections)selectionHelper).setPDFDocument(pdfDocument);

        }finally {
            if(!selectionHelper.isAttached()){
                selectionHelper.onAttach();
            }
        }

    }

    /**
     * Runs when the main looper goes idle: builds the helpers and queues a job that indexes the
     * page for text selection, replacing an earlier one. Returning false removes this idle handler
     * after a single run.
     */
    private boolean onIdleSelectionInit() {
        ensureSelectionHelper();
        ensureEditSelections();
        ensureEditText();
        if(parentView != null){
            parentView.worker.clear(selectionInitJob);
            selectionInitJob = null;
            selectionInitJob = new CPDFWorker.Job<Void>() {
                @Override
                public Void doInBackground() {
                    if(selectionHelper != null){
                        ((CPDFPageSelections)selectionHelper).indexPage();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void aBoolean) {
                    super.onPostExecute(aBoolean);
                }
            };
            parentView.worker.enqueue(selectionInitJob);
        }
        return false;
    }

    /**
     * Focuses the editor and puts the cursor after the last character.
     */
    private void focusTextWidget(){
        editText.requestFocus();
        editText.setSelection(editText.getText().toString().length());
    }

    private void focusEditText(){
        editText.requestFocus();
    }

    /**
     * Returns true when currentPage is valid, refetching it from the document when it is null or
     * invalid.
     */
    private boolean ensurePage() {
        if(currentPage == null || !currentPage.isValid()){
            if(pdfDocument == null){
                return false;
            }
            currentPage = pdfDocument.pageAtIndex(pageIndex);
            if(currentPage == null || !currentPage.isValid()){
                return false;
            }
        }
        return true;
    }

    /**
     * Registers this view for undo/redo and update callbacks from the page's edit page.
     */
    private void setEditUndoCallback(){
        if(!ensurePage()){
            return;
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        editPage.setEditUndoRedoCallback(this);
    }

    private void invalidateView(){
        invalidate();
    }

    /**
     * Clears the screenshot selection on every other child page view, so only the page being
     * touched keeps one.
     */
    private void clearOtherScreenShots() {
        if(parentView == null){
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView)parentView;
        for (int i = 0; i < readerView.getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
            if (pageView == null){
                continue;
            }
            if(pageView.getPageNum() == getPageNum()){
                continue;
            }
            pageView.clearScreenShotRect();
        }
    }

    /**
     * Replays a tap stored before the edit load, selecting the area under it and starting text
     * editing, then forgets it; redraws either way.
     */
    private void applyTouchPosition() {
        if(touchPosition != null){
            handleSingleTap(touchPosition.x, touchPosition.y);
            operateEditTextArea(EditTextAreaFuncType.EDIT);
            touchPosition = null;
        }
        invalidate();
    }

    /**
     * Creates the edit selection helper, gives it the document, the configured handle drawables
     * and finally the current edit areas. A disabled reader leaves everything as is. Without an
     * edit manager the early return still attaches the helper through finally but skips handing
     * over the edit areas.
     */
    private void ensureEditSelections(){
        if(parentView == null){
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView)parentView;
        if(!readerView.isEnabled()){
            return;
        }
        try{
            if(editSelectionHelper == null){
                editSelectionHelper = new CPDFEditPageSelections(getContext(), this);
            }
            ((CPDFEditPageSelections)editSelectionHelper).setPDFDocument(pdfDocument);
            CPDFEditManager editManager = readerView.getEditManager();
            if(editManager == null){
                return;
            }
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if(editConfigBuilder != null){
                CPDFEditConfig cpdfEditConfig = editConfigBuilder.build();
                if (cpdfEditConfig != null) {
                    updateSelectDrawable(cpdfEditConfig.getSelectLeftDrawableRes(),cpdfEditConfig.getSelectRightDrawableRes());
                }
            }
        } finally {
            if(!editSelectionHelper.isAttached()){
                editSelectionHelper.onAttach();
            }
        }
        ((CPDFEditPageSelections)editSelectionHelper).setEditArea(editAreas);
    }

    /**
     * Starts an edit session: loads the edit page in the background, registering the undo/redo
     * callback, and then replays any stored touch position.
     */
    public void beginEdit(int mode){
        loadEditPage(true, ()->{
            applyTouchPosition();
        });
    }

    /**
     * Hides the editor and removes its focus and focusability. Clearing focus fires the focus
     * listener set in createInputBox, which commits the edited text; the watcher is detached first
     * so later edits do not resize a previous annotation's frame.
     */
    public void cancelInput() {
        if(editText != null){
            editText.removeTextChangedListener(textWatcher);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setVisibility(GONE);
        }
    }

    /**
     * Cancels selections on the text selection helper outside an edit session, or on the attached
     * edit selection helper, passing false, inside one.
     */
    public void cancelSelections() {
        if(!editReady.get()){
            if(selectionHelper != null){
                selectionHelper.cancelSelections();
            }
        }else{
            if(editSelectionHelper != null && editSelectionHelper.isAttached()){
                editSelectionHelper.cancelSelections(false);
            }
        }
    }

    /**
     * Only acts while edit areas are ready and the edit helper is attached; passes true where
     * cancelSelections passes false.
     */
    void cancelEditSelections() {
        if(!editReady.get()){
            return;
        }
        if(editSelectionHelper == null || !editSelectionHelper.isAttached()){
            return;
        }
        editSelectionHelper.cancelSelections(true);
    }

    /**
     * Reloads edit areas for the reader's current load type and redraws once done.
     */
    public void changeEditType(){
        runEditLoad(() -> {
            invalidateView();
        });
    }

    /**
     * Setting both points to 0 gives a zero-width rect on the next draw, which drawScreenShotRect
     * skips; only acts while a rect wider than 1 px is shown.
     */
    public void clearScreenShotRect() {
        if (screenShotRect.width() > 1) {
            screenShotStart.set(0, 0);
            screenShotEnd.set(0, 0);
            invalidate();
        }
    }

    /**
     * Ends the edit session here: forgets a stored tap, clears editReady and the edit areas, and
     * redraws.
     */
    public void endEdit() {
        touchPosition = null;
        editReady.set(false);
        if(editAreas != null){
            editAreas.clear();
        }
        invalidate();
    }

    /**
     * Asks the controller to start cropping the active image area with this page and the current
     * scale.
     */
    public boolean enterImageAreaCrop() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return false;
        }
        if(!ensurePage()){
            return false;
        }
        return pageEditCallBack.startCrop(this,currentPage, scaleValue);
    }

    /**
     * Clears the active area before ending the crop.
     */
    public boolean exitImageAreaCrop() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return false;
        }
        setCurrentFocusArea(null);
        return pageEditCallBack.endCrop();
    }

    /**
     * Asks the edit page what kind of area the editor's clipboard holds; text pasting requires 1
     * and image pasting 2. Returns 0 without a valid edit page or controller.
     */
    public int getAreaInfoType() {
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return 0;
        }
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return 0;
        }
        long clipboardHandle = pageEditCallBack.getClipboardHandle();
        return editPage.getAreaInfoType(clipboardHandle);
    }

    /**
     * Height of the copied area from the controller, or -1 without one.
     */
    public int getCopyTextAreaHeight() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return -1;
        }
        return pageEditCallBack.getEditAreaHeight();
    }

    /**
     * Width of the copied area from the controller, or -1 without one.
     */
    public int getCopyTextAreaWidth() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return -1;
        }
        return pageEditCallBack.getEditAreaWidth();
    }

    public CPDFEditArea getCurrentEditArea() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return null;
        }
        return pageEditCallBack.getActiveArea();
    }

    CopyOnWriteArrayList<CPDFEditArea> getEditAreas() {
        return editAreas;
    }

    @Deprecated
    public long getEditTextAreaInfo(){
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return -1;
        }
        return pageEditCallBack.getClipboardHandle();
    }

    /**
     * Converts the screenshot rect from scaled view pixels to page space by dividing by the scale
     * and calling convertRectToPage; null without a reader or page size.
     */
    protected RectF getScreenShotRectF(){
        if(parentView == null) {
            return null;
        }
        ReaderView rv = (CPDFReaderView) parentView;
        RectF viewRect = new RectF();
        TMathUtils.scaleRectF(screenShotRect, viewRect, 1.0f / getScaleValue());
        RectF pageSize = rv.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()){
            return null;
        }
        viewRect.set(currentPage.convertRectToPage(rv.isCropMode(), pageSize.width(),pageSize.height(), viewRect));
        return viewRect;
    }

    /**
     * Renders the selected region into a bitmap taken from Glide's bitmap pool, sized to the rect
     * in unzoomed view units. In crop mode the region is offset by the crop box and drawn with the
     * screenshot renderer; otherwise the page renderer gets the rect's own offsets. Both use the
     * reader's background colour and rotation 0.
     */
    public Bitmap getScreenshotBitmap(){
        if(parentView == null) {
            return null;
        }
        ReaderView rv = (CPDFReaderView) parentView;
        RectF pageSize = rv.getPageNoZoomSize(getPageNum());
        RectF viewRect = new RectF();
        TMathUtils.scaleRectF(screenShotRect, viewRect, 1.0f / getScaleValue());
        CPDFDocument doc = rv.getPDFDocument();
        CPDFPage page = doc.pageAtIndex(getPageNum());
        Bitmap bitmap = Glide.get(getContext())
                .getBitmapPool()
                .get(
                        (int) Math.abs(viewRect.width()),
                        (int) Math.abs(viewRect.height()),
                        Bitmap.Config.ARGB_8888);
        if(rv.isCropMode()){
            doc.renderPageScreenShotAtIndex(bitmap, getPageNum(), (int) pageSize.width(), (int) pageSize.height(),
                    (int)(viewRect.left + page.getCropBounds().left ),
                    (int)(viewRect.top + page.getCropBounds().top),
                    (int) Math.abs(viewRect.width()),
                    (int) Math.abs(viewRect.height()),
                    rv.getReadBackgroundColor(), 255, PageRotateType.PAGE_ROTATE_0.toInt(), true, true);
        }else{
            doc.renderPageAtIndex(bitmap, getPageNum(), (int) pageSize.width(), (int) pageSize.height(),
                    (int) viewRect.left,
                    (int) viewRect.top,
                    (int) Math.abs(viewRect.width()),
                    (int) Math.abs(viewRect.height()),
                    rv.getReadBackgroundColor(), 255, PageRotateType.PAGE_ROTATE_0.toInt(), true, true);
        }
        return bitmap;
    }

    public ISelectionHelper getSelectionHelper() {
        return selectionHelper;
    }

    public PointF getTouchPosition() {
        return touchPosition;
    }

    /**
     * Marks every loaded wrapper dirty; does nothing before the annotation load has finished.
     */
    public void invalidateAnnotation(){
        if(!annotsLoaded.get()){
            return;
        }
        if(annotImpls == null){
            return;
        }
        int size = annotImpls.size();
        if(size <= 0){
            return;
        }
        for (int i = 0; i < size; i++) {
            CPDFBaseAnnotImpl baseAnnotImpl = annotImpls.get(i);
            if(baseAnnotImpl == null){
                continue;
            }
            baseAnnotImpl.isDirty = true;
        }
    }

    /**
     * True when the controller's clipboard handle is nonzero; false without a controller.
     */
    public boolean isEditTextAreaInClipboardValid() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return false;
        }
        long clipboardHandle = pageEditCallBack.getClipboardHandle();
        if (clipboardHandle != 0L) {
            return true;
        }
        return false;
    }

    public boolean isHaveRefreshHQ() {
        return haveRefreshHQ;
    }

    /**
     * Looks for another wrapper in annotImpls for the same annotation as annotImpl, telling them
     * apart by hashCode, and returns it or null.
     */
    public CPDFBaseAnnotImpl judgeDirtyAnnotation(CPDFBaseAnnotImpl annotImpl){
        if(annotImpl == null){
            return null;
        }
        if(annotImpl.onGetAnnotation() == null){
            return null;
        }
        if(annotImpls == null){
            return null;
        }
        for (CPDFBaseAnnotImpl impl : annotImpls) {
            if(impl == null){
                continue;
            }
            if(!annotImpl.onGetAnnotation().equal(impl.onGetAnnotation())){
                continue;
            }
            if(annotImpl.hashCode() != impl.hashCode()){
                return impl;
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Clears the queued jobs, releases and removes every wrapper, resets both ready flags and
     * takes the editor out; after reattaching, annotations only show again after setPDFDocument or
     * loadAnnotations reloads them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(parentView != null){
            parentView.worker.clear(annotLoadJob);
            annotLoadJob = null;
            parentView.worker.clear(editLoadJob);
            editLoadJob = null;
            parentView.worker.clear(selectionInitJob);
            selectionInitJob = null;
        }
        if(annotImpls != null){
            for (CPDFBaseAnnotImpl impl : annotImpls) {
                if(impl == null){
                    continue;
                }
                impl.release();
            }
            annotImpls.clear();
        }
        annotsLoaded.set(false);
        this.editReady.set(false);
        if(editText != null && editText.isAttachedToWindow()){
            removeView(editText);
        }
    }

    /**
     * Draws in layers, bottom to top: the base page, edit areas and cursor during an edit session,
     * annotations (unfocused ones in list order, then the focused one), the attach helper while
     * adding annotations, the active selection helper, the bookmark ribbon, search or
     * find-and-replace highlights, and the screenshot rect in SCREENSHOT mode. Early returns in
     * the highlight code draw the screenshot rect before leaving.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(editReady.get()){
            EditAreaController editPageHelper = getEditPageHelper();
            if(editPageHelper != null){
                if(ensurePage()){
                    editPageHelper.drawAreas(currentPage, canvas, editAreas, scaleValue);
                }
                editPageHelper.drawCursor(canvas,this);
            }

        }

        if (annotsLoaded.get() && annotImpls != null && annotImpls.size() > 0) {
            //Draw any unselected widgets
            int size = annotImpls.size();
            for (int i = 0; i < size; i++) {
                CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                if (annotImpl == null) {
                    continue;
                }
                if (annotImpl != focusedImpl) {
                    CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                    if (annotation != null && annotation.isValid()) {
                        // Hidden or invisible wrappers are still drawn in FORM view mode.
                        if (annotImpl.isVisible() && !annotation.isHidden()) {
                            annotImpl.onDraw(getContext(), canvas, scaleValue);
                        } else {
                            CPDFReaderView cpdfReaderView = (CPDFReaderView) getParentView();
                            if (cpdfReaderView.getViewMode() == ViewMode.FORM) {
                                annotImpl.onDraw(getContext(), canvas, scaleValue);
                            }
                        }
                    }
                }
            }
            //Draw the selected widget last, so it appears on top of any others
            CPDFReaderView cpdfReaderView = (CPDFReaderView) getParentView();
            ViewMode viewMode = cpdfReaderView.getViewMode();
            if (focusedImpl != null) {
                if (focusedImpl.isVisible() && !focusedImpl.onGetAnnotation().isHidden()) {
                    CPDFAnnotation annotation = focusedImpl.onGetAnnotation();
                    if (annotation != null && annotation.isValid()) {
                        focusedImpl.onDraw(getContext(), canvas, scaleValue);
                    }
                } else if (focusedImpl.onGetAnnotation().isHidden() && viewMode == ViewMode.FORM) {
                    CPDFAnnotation annotation = focusedImpl.onGetAnnotation();
                    if (annotation != null && annotation.isValid()) {
                        focusedImpl.onDraw(getContext(), canvas, scaleValue);
                    }
                }
            }
        }

        if(parentView != null && ((CPDFReaderView)parentView).getTouchMode() == TouchMode.ADD_ANNOT){
            if(annotAttachHelper != null){
                annotAttachHelper.onDraw(canvas);
            }
        }
        if(!editReady.get()){
            if(selectionHelper != null && selectionHelper.isAttached()){
                selectionHelper.onDraw(canvas);
            }
        }else{
            if(editSelectionHelper != null && editSelectionHelper.isAttached()){
                editSelectionHelper.onDraw(canvas);
            }
        }

        if (pdfDocument!= null && pdfDocument.hasBookmark(getPageNum())) {
            if (readerAttribute != null && readerAttribute.bookmarkImage != null && !readerAttribute.bookmarkImage.isRecycled() && readerAttribute.bookmarkImageRect != null) {
                // The ribbon is 5% of the view width wide and keeps the image's aspect. Example: a
                // 1000 px view and a 100x200 image give a 50x100 ribbon from x 940 to 990.
                float height = getWidth() * bookmarkWidthRatio * readerAttribute.bookmarkImageRect.height() / readerAttribute.bookmarkImageRect.width();
                bookmarkRect.set(getWidth() * (1 - bookmarkWidthRatio) - bookmarkMargin, 0, getWidth() - bookmarkMargin, height);
                canvas.drawBitmap(readerAttribute.bookmarkImage, readerAttribute.bookmarkImageRect, bookmarkRect, null);
            }
        }
        CPDFReaderView readerView =(parentView instanceof CPDFReaderView) ? (CPDFReaderView) parentView : null;
        // In PDF edit mode with no keyword search running, the edit search's hits for this page
        // are drawn, the current hit with the focused paint.
        if(readerView != null && readerView.getViewMode() == ViewMode.PDFEDIT && !readerView.isSearchingKeyword() && readerView.getEditTextSearchReplace() != null && readerView.getEditTextSearchReplace().getCurrentSearchResult() != null){
            ArrayList<CPDFEditFindSelection> editFindSelections = readerView.getEditTextSearchReplace().getCurrentSearchResult().get(getPageNum());
            if(editFindSelections != null){
                CPDFPage page = readerView.getPDFDocument().pageAtIndex(getPageNum());
                if(page == null || !page.isValid()){
                    if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
                        drawScreenShotRect(canvas);
                    }
                    return;
                }
                int selectPageIndex = readerView.getEditTextSearchReplace().getCurrentPageIndex();
                int currentIndex = 0;
                int selectIndex = readerView.getEditTextSearchReplace().getCurrentSelectionIndex();
                boolean isSelectCurrent = readerView.getEditTextSearchReplace().isSelectCurrent();
                RectF pageSize = readerView.getPageNoZoomSize(getPageNum());

                for (CPDFEditFindSelection editFindSelection : editFindSelections) {
                    // Incremented before the null checks, so currentIndex - 1 is the entry's list
                    // position, which selectIndex refers to.
                    currentIndex ++;
                    if(editFindSelection == null){
                        continue;
                    }

                    List<RectF> rectFList = editFindSelection.getSelections();

                    if(rectFList == null){
                        continue;
                    }

                    for (RectF rectF: rectFList) {
                        TMathUtils.scaleRectF(
                                page.convertRectFromPage(
                                        readerView.isCropMode(), pageSize.width(), pageSize.height(), rectF),
                                searchRect,
                                scaleValue);
                        if(selectPageIndex == getPageNum() && selectIndex == (currentIndex - 1) && isSelectCurrent){
                            canvas.drawRect(searchRect, readerAttribute.searchtextfocusedPaint);
                        }else{
                            canvas.drawRect(searchRect, readerAttribute.searchtextNormalPaint);
                        }
                    }
                }
            }
            // 绘制查找替换中替换后的所有选中文字的颜色
            CPDFEditTextSearchReplace textSearchReplace = readerView.getEditTextSearchReplace();
            if(textSearchReplace != null){
                SparseArray<ArrayList<CPDFEditFindSelection>> allReplaceResult = textSearchReplace.getAllReplaceSelections();
                if(allReplaceResult == null || allReplaceResult.size() == 0){
                    if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
                        drawScreenShotRect(canvas);
                    }
                    return;
                }
                ArrayList<CPDFEditFindSelection> currentPageReplaceResult = allReplaceResult.get(this.pageIndex);
                if(currentPageReplaceResult == null || currentPageReplaceResult.size() == 0){
                    if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
                        drawScreenShotRect(canvas);
                    }
                    return;
                }
                for (CPDFEditFindSelection replaceSelection : currentPageReplaceResult) {
                    if(replaceSelection == null){
                        continue;
                    }
                    if(replaceSelection.getTextArea() ==null || replaceSelection.getCharReplaceRange() == null){
                        continue;
                    }
                    // The replaced character range becomes per-line selection rects in page space,
                    // which are converted to view space and scaled.
                    List<CPDFEditSelection> list = replaceSelection.getTextArea().getCurrentAreaSelections(replaceSelection.getCharReplaceRange().getBegin(), replaceSelection.getCharReplaceRange().getEnd());
                    RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
                    if (list == null){
                        continue;
                    }
                    float scale = getScaleValue();
                    ArrayList<RectF> rectFS = new ArrayList<>();
                    for (CPDFEditSelection selection : list) {
                        if (selection == null) {
                            continue;
                        }
                        RectF selectionRect = selection.getRectF();
                        RectF selectRect = currentPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), selectionRect);
                        TMathUtils.scaleRectF(selectRect, selectRect, scale);
                        rectFS.add(selectRect);
                    }
                    for (RectF rect : rectFS) {
                        canvas.drawRect(rect, fillPaint);
                    }
                }

            }

        }else if(parentView != null && parentView instanceof CPDFReaderView && readerAttribute != null && readerView.isSearchingKeyword()){
            // During a keyword search the hits are already in unzoomed view coordinates and only
            // need scaling; on the searcher's current page the selected hit is drawn again with
            // the focused paint.
            ITextSearcher textSearcher = readerView.getTextSearcher();
            if(textSearcher == null){
                if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
                    drawScreenShotRect(canvas);
                }
                return;
            }
            ArrayList<RectF> rectFList = textSearcher.getSelections(pageIndex);
            if(rectFList == null){
                if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
                    drawScreenShotRect(canvas);
                }
                return;
            }
            for (RectF rectF : rectFList) {
                if(rectF == null){
                    continue;
                }
                TMathUtils.scaleRectF(rectF, searchRect, scaleValue);
                canvas.drawRect(searchRect, readerAttribute.searchtextNormalPaint);
            }
            if(textSearcher.getCurrentPageIndex() == pageIndex){
                ArrayList<RectF> selectedRectFList = textSearcher.getSelectedSelections();
                if(selectedRectFList == null){
                    if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
                        drawScreenShotRect(canvas);
                    }
                    return;
                }
                for (RectF rectF : selectedRectFList) {
                    if(rectF == null){
                        continue;
                    }
                    TMathUtils.scaleRectF(rectF, searchRect, scaleValue);
                    canvas.drawRect(searchRect, readerAttribute.searchtextfocusedPaint);
                }
            }
        }
        if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
            drawScreenShotRect(canvas);
        }


    }

    /**
     * The editor is laid out with the bounds this view received.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(editText != null && editText.isAttachedToWindow()){
            editText.layout(left, top, right, bottom);
        }
    }

    /**
     * The editor is measured to its area times scaleValue, with the measure modes this view
     * received.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(editText != null && editText.isAttachedToWindow()){
            int widtheMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            final RectF viewArea = editText.getArea();
            final int containerWidth = (int) (viewArea.width() * scaleValue);
            final int containerHeight = (int) (viewArea.height() * scaleValue);
            editText.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, widtheMode),
                    MeasureSpec.makeMeasureSpec(containerHeight, heightMode));
        }
    }

    /**
     * In SCREENSHOT mode every event is consumed by the selection logic. Otherwise the focused
     * wrapper sees it first and loses focus, dismissing its menu, when it declines; next the text
     * selection helper, or during an edit session the edit controller and edit selection helper;
     * then, in add-annotation mode, the attach helper. The base class always sees the event and
     * its result is ORed in.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if(parentView == null) {
            return false;
        }
        // Records whether an annotation was focused when this event arrived.
        hasFocusedAnnot = focusedImpl != null;
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        if(readerView.getTouchMode() == TouchMode.SCREENSHOT){
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                screenShotMoved = false;
                clearOtherScreenShots();
                // A touch on a corner or inside the rect starts a resize or a move; anywhere else
                // starts a new rect at the touch point.
                screenShotDragMode = hitTestHandle(event.getX(), event.getY());
                if(screenShotDragMode == 1 || screenShotDragMode >= 2){
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }else{
                    screenShotStart.set(event.getX(), event.getY());
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                screenShotMoved = true;
                if(screenShotDragMode == 1){
                    float dx = event.getX() - touchDownX;
                    float dy = event.getY() - touchDownY;
                    translateScreenShotRect(dx, dy);
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }else if(screenShotDragMode < 2){
                    screenShotEnd.set(event.getX(), event.getY());
                }else{
                    float dx = event.getX() - touchDownX;
                    float dy = event.getY() - touchDownY;
                    dragScreenShotEdge(dx, dy);
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                screenShotDragMode = 0;
                // Normalise so start is the top-left and end the bottom-right, which hitTestHandle
                // and the corner drags rely on.
                float areaLeft = Math.min(screenShotStart.x, screenShotEnd.x);
                float areaTop = Math.min(screenShotStart.y, screenShotEnd.y);
                float areaRight = Math.max(screenShotStart.x, screenShotEnd.x);
                float areaBottom = Math.max(screenShotStart.y, screenShotEnd.y);
                screenShotStart.x = areaLeft;
                screenShotStart.y = areaTop;
                screenShotEnd.x = areaRight;
                screenShotEnd.y = areaBottom;
                RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
                RectF viewRect = getScreenShotRectF();
                IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
                if(screenShotMoved){
                    if(contextMenuShowListener != null){
                        // The menu rect's top is measured from the page height before it is handed
                        // to the listener.
                        viewRect.top = Math.abs(pageSize.height()) - viewRect.top;
                        contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.ScreenShot, viewRect);
                    }
                }else{
                    if(contextMenuShowListener != null){
                        contextMenuShowListener.dismissContextMenu();
                    }
                    // A tap outside the current rect clears it; a tap inside keeps it.
                    if(!screenShotRect.contains(event.getX(), event.getY())){
                        clearScreenShotRect();
                    }
                }
                screenShotMoved = false;
            }
            return true;
        }
        if(focusedImpl != null){
            ret = focusedImpl.onTouchEvent(event);
            if(!ret){
                 focusedImpl.setFocused(false);
                 focusedImpl = null;
                 IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
                 if(contextMenuShowListener != null){
                     contextMenuShowListener.dismissContextMenu();
                 }
                 invalidate();
            }
        }
        if(!editReady.get()){
            ensureSelectionHelper();
            if(!ret && selectionHelper != null){
                ret = selectionHelper.onTouchEvent(event);
            }
        }else{
            EditAreaController editAreaController = getEditPageHelper();
            if(editAreaController != null){
                // During an edit session the controller's result replaces the focused wrapper's,
                // and the edit selection helper only sees events nobody claimed.
                ret = editAreaController.onTouchEvent(this,event);
            }

            ensureEditSelections();
            if(!ret && editSelectionHelper != null){
                ret = editSelectionHelper.onTouchEvent(event);
            }
        }

        // In add-annotation mode the event is claimed here even when the helper could not be
        // prepared; an unhandled up falls back to a tap.
        if(!ret && shouldDispatchAnnotTouch()){
            if(this.prepareAnnotAttach()){
                boolean attachHandled = annotAttachHelper.onTouchEvent(event);
                // Starting a new annotation on down removes focus from all existing ones.
                if(attachHandled && event.getAction() == MotionEvent.ACTION_DOWN && parentView != null && parentView instanceof CPDFReaderView){
                    ((CPDFReaderView)parentView).removeAllAnnotFocus();
                }
                if(!attachHandled){
                    if(MotionEvent.ACTION_UP == event.getAction()){
                        this.handleSingleTap(event.getX(), event.getY());
                    }
                }
            }
            ret = true;
        }

        ret = super.onTouchEvent(event) | ret;

        if(event.getAction() == MotionEvent.ACTION_DOWN && ret){
            touching = true;
        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            touching = false;
        }
        return ret;
    }

    /**
     * Applies an image action to the controller's active image area. Returns false without a
     * controller, or when a page is needed and cannot be had; REPLACE with a path or Uri and
     * EXTRACT_IMAGE return the controller's result, every other path returns true. ROTATE and
     * TRANCPARENCY only act when given a Float; EXTRACT_IMAGE passes a given path or null.
     */
    public boolean operateEditImageArea(EditImageFuncType type, Object object){
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return false;
        }
        if(type == EditImageFuncType.DELETE){
            if(!ensurePage()){
                return false;
            }
            CPDFEditPage editPage = currentPage.getEditPage(false);
            pageEditCallBack.deleteArea(this,editPage);
        } else if(type == EditImageFuncType.CROP){
            pageEditCallBack.applyCrop(this);
        } else if(type == EditImageFuncType.ENTER_CROP){
            enterImageAreaCrop();
            invalidate();
        } else if(type == EditImageFuncType.EXIT_CROP){
            exitImageAreaCrop();
            invalidate();
        } else if(type == EditImageFuncType.ROTATE){
            if (object != null){
                if(object instanceof Float){
                    float rotate = (Float) object;
                    pageEditCallBack.rotateImageArea(this,rotate);
                }
            }
        } else if(type == EditImageFuncType.HORIZENTAL_MIRROR){
            // Mirror axis 0 is horizontal, 1 vertical.
            pageEditCallBack.mirrorImageArea(this,0);
        } else if(type == EditImageFuncType.VERTICLE_MIRROR){
            pageEditCallBack.mirrorImageArea(this,1);
        } else if(type == EditImageFuncType.REPLACE){
            if (object != null){
                if(!ensurePage()){
                    return false;
                }
                if(object instanceof String){
                    String imagePath = (String) object;
                    CPDFEditPage editPage = currentPage.getEditPage(false);
                    return pageEditCallBack.replaceImage(this,editPage,imagePath);
                }
                if(object instanceof Uri){
                    Uri imageUri = (Uri) object;
                    CPDFEditPage editPage = currentPage.getEditPage(false);
                    return pageEditCallBack.replaceImage(this,editPage,imageUri);
                }
                return false;
            }
        } else if(type == EditImageFuncType.EXTRACT_IMAGE){
            if (object != null && (object instanceof String)) {
                    String imagePath = (String) object;
                    return pageEditCallBack.saveImage(this,imagePath);
            }
            return pageEditCallBack.saveImage(this,(String)null);
        } else if(type == EditImageFuncType.TRANCPARENCY){
            if (object != null){
                if(object instanceof Float){
                    float alpha = (float) object;
                    pageEditCallBack.setImageTransparency(this,alpha);
                }
            }
        } else if(type == EditImageFuncType.COPY){
            CPDFEditPage editPage = currentPage.getEditPage(false);
            pageEditCallBack.copyImageArea(this,editPage);
        } else if(type == EditImageFuncType.CUT){
            CPDFEditPage editPage = currentPage.getEditPage(false);
            pageEditCallBack.cutImageArea(this,editPage);
        }
        return true;
    }

    /**
     * SELECT and SELECT_ALL open the controller's selection menu, the latter selecting everything;
     * PASTE pastes from the clipboard.
     */
    public void operateEditText(EditTextFuncType type){
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack != null){
           if(type == EditTextFuncType.SELECT){
               pageEditCallBack.showSelectionMenu(this,editSelectionHelper,false);
           }else if(type == EditTextFuncType.SELECT_ALL){
               pageEditCallBack.showSelectionMenu(this,editSelectionHelper,true);
           }else if(type == EditTextFuncType.PASTE){
               pageEditCallBack.pasteFromClipboard();
           }
        }
    }

    /**
     * Applies a text-area action through the controller once the page's edit page is valid; EDIT
     * starts text editing with -1, -1 as position arguments.
     */
    public void operateEditTextArea(EditTextAreaFuncType type){
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack == null){
            return;
        }
        if(!ensurePage()){
            return;
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null  || !editPage.isValid()){
            return;
        }
        if(type == EditTextAreaFuncType.EDIT){
            pageEditCallBack.selectTextDelayed(this,-1,-1);
        }else if(type == EditTextAreaFuncType.DELETE){
            pageEditCallBack.deleteArea(this,editPage);
        }else if(type == EditTextAreaFuncType.COPY){
            pageEditCallBack.copyTextArea(this,editPage);
        }else if(type==EditTextAreaFuncType.COPY_TEXT){
            pageEditCallBack.copyTextToClipboard(this,editPage);
        }else if(type == EditTextAreaFuncType.COPY_WITHOUT_STYLE){
            pageEditCallBack.cutTextToClipboard(this,editPage);
        }else if(type == EditTextAreaFuncType.CUT){
            pageEditCallBack.cutTextArea(this,editPage);
        }
    }

    /**
     * Creates a text area holding plain text at a view point, using the default font, size and
     * colour fields and the given size, clamped onto the page like addEditTextArea. Only the
     * absolute height is used. Returns null in load type 2 or when any step fails.
     */
    public CPDFEditTextArea pastTextAreaNoStyle(PointF point,int width,int height,String content){
        if(point == null){
            return null;
        }
        if(parentView == null) {
            return null;
        }
        if(!ensurePage()){
            return null;
        }
        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null){
            return null;
        }
        if(cpdfReaderView.getLoadType() == 2){
            return null;
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return null;
        }
        int maxWidth = (int)pageSize.width();
        if(currentPage.getRotation()==PageRotateType.PAGE_ROTATE_90.toInt() || currentPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            maxWidth = (int)pageSize.height();
        }
        RectF viewRect = new RectF(point.x,point.y,point.x,point.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        if(rect.left+width>maxWidth)
            rect.left = maxWidth-width;
        if(rect.top-Math.abs(height)<0)
            rect.top = Math.abs(height);

        RectF areaRect = new RectF(rect.left, rect.top, rect.left + width, rect.top - Math.abs(height));
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return null;
        }
        return editPage.PastTextAreaNoStyle(content,areaRect,fontName,fontSize,textColor);
    }

    /**
     * Pastes the editor's clipboard as an image area only when it is valid and holds an image
     * (type 2), clamped onto the page like text pastes; the new area becomes active.
     */
    public void pasteEditImageArea(PointF point,int width,int height){
        if(parentView == null || point == null) {
            return;
        }
        if(!ensurePage()){
            return;
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()){
            return;
        }
        EditAreaController editAreaController = getEditPageHelper();
        if(editAreaController == null){
            return;
        }
        long clipboardHandle = editAreaController.getClipboardHandle();
        boolean isValid = isEditTextAreaInClipboardValid();
        if(isValid == false){
            return;
        }
        int type = getAreaInfoType();
        if(type != 2){
            return;
        }

        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }
        RectF viewRect = new RectF(point.x,point.y,point.x,point.y);
        RectF rect = currentPage.convertRectToPage(parentView.isCropMode(), pageSize.width(),pageSize.height(), viewRect);
        if(rect.left + width > pageSize.width())
            rect.left = pageSize.width() - width;
        if(rect.top-Math.abs(height)<0)
            rect.top = Math.abs(height);
        RectF frame = new RectF(rect.left, pageSize.height() - rect.top, rect.left, pageSize.height() - rect.top);
        frame = currentPage.convertRectFromPage(parentView.isCropMode(),pageSize.width(),pageSize.height(),frame);

        CPDFEditImageArea inserteImageArea = editPage.pasteImageArea(clipboardHandle, frame);
        if(inserteImageArea != null){
            editAreaController.setActiveArea(inserteImageArea);
        }
    }

    /**
     * Refreshes the wrapper of this exact widget object, compared by reference, and returns
     * whether one was found among the loaded wrappers.
     */
    public boolean refreshSignatureWidget(CPDFSignatureWidget widget){
        if(widget == null || !widget.isValid()){
            return false;
        }
        if(!annotsLoaded.get()){
            return false;
        }
        if(annotImpls == null){
            return false;
        }
        int size = annotImpls.size();
        if(size <= 0){
            return false;
        }
        for (int i = 0; i < size; i++) {
            CPDFBaseAnnotImpl baseAnnotImpl = annotImpls.get(i);
            if(baseAnnotImpl == null){
                continue;
            }
            if(!(baseAnnotImpl instanceof CPDFSignatureWidgetImpl)){
                continue;
            }
            CPDFSignatureWidgetImpl signatureWidgetImpl = (CPDFSignatureWidgetImpl)baseAnnotImpl;
            CPDFAnnotation annotation = signatureWidgetImpl.onGetAnnotation();
            if(annotation == widget){
                signatureWidgetImpl.refresh();
                return true;
            }
        }
        return false;
    }

    /**
     * Unfocuses every loaded wrapper and always clears focusedImpl, even before loading finishes.
     */
    public void removeAllFocus(){
        if(annotsLoaded.get() && annotImpls != null){
            int size = annotImpls.size();
            if(size > 0){
                for (int i = 0; i < size; i++) {
                    CPDFBaseAnnotImpl baseAnnotImpl = annotImpls.get(i);
                    if(baseAnnotImpl == null){
                        continue;
                    }
                    baseAnnotImpl.setFocused(false);
                }
            }
        }
        focusedImpl = null;
        invalidate();
    }

    /**
     * Default colour for text areas created without an explicit style.
     */
    public void setAddTextAreaColor(int color) {
        this.textColor = color;
    }

    public void setAddTextAreaFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setAddTextAreaFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Default size in page units for new text areas; the clamping in addEditTextArea uses these
     * values.
     */
    public void setAddTextAreaSize(int width, int height) {
        this.textAreaWidth = width;
        this.textAreaHeight = height;
    }

    public void setCropRectChangeCallback(CropRectChangedCallback cropRectCallback) {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack!=null){
            pageEditCallBack.setCropRectCallback(cropRectCallback);
        }
    }

    public void setCropStatuesChangeCallback(CropStatusChangCallback startCropCallback) {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack!=null){
            pageEditCallBack.setCropStatusCallback(startCropCallback);
        }
    }

    public void setEditSelectMode(){
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack != null){
            pageEditCallBack.finishSelection();
        }
    }

    /**
     * Makes the wrapper the one that receives touches first and is drawn on top.
     */
    public void setFocusAnnot(CPDFBaseAnnotImpl annotimpl) {
        annotimpl.setFocused(true);
        focusedImpl = annotimpl;
    }

    public void setHaveRefreshHQ(){
        haveRefreshHQ = true;
    }

    public void setISelectionHelper(ISelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    /**
     * Setting the document starts both background loads: the edit load, which only runs in edit
     * mode, and the annotation load.
     */
    @Override
    protected void setPDFDocument(CPDFDocument pdfDocument){
        super.setPDFDocument(pdfDocument);
        loadEditPage(true, null);
        loadAnnotations();
    }

    /**
     * Reads the reader's attributes and, when an edit config can be built, uses its replace colour
     * for fillPaint and sets up the screenshot paints; otherwise they keep their defaults.
     */
    @Override
    void setParentView(ReaderView parentView){
        super.setParentView(parentView);
        if(parentView == null){
            return;
        }
        if(fillPaint == null){
            fillPaint = new Paint();
        }
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x400000FF);
        if(parentView instanceof CPDFReaderView){
            CPDFReaderView cpdfReaderView = (CPDFReaderView) parentView;
            readerAttribute = cpdfReaderView.getReaderAttribute();
            CPDFEditManager editManager = cpdfReaderView.getEditManager();
            if(editManager == null){
                return;
            }
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if(editConfigBuilder == null){
                return;
            }
            CPDFEditConfig cpdfEditConfig = editConfigBuilder.build();
            if (cpdfEditConfig == null) {
                return;
            }
            fillPaint.setColor(cpdfEditConfig.getReplaceColor());
            applyEditConfig(cpdfEditConfig);
        }
    }

    /**
     * Scrolls the reader so the focused annotation's bottom stays above a span of `bottom` pixels
     * at the screen bottom. The annotation bottom is found in window coordinates from its view
     * rect, the reader's scale and this view's window position. Example: an annotation bottom at
     * 1500 on a 2000 px screen with bottom 800 scrolls by 1500 - 1200 = 300.
     */
    public void setReadViewOffsetY(int bottom){
        CPDFReaderView readerView = getReaderView();
        if(readerView == null){
            return;
        }
        if(currentPage == null || focusedImpl == null){
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
        RectF rect = focusedImpl.getAnnotationRect();
        if(rect == null){
            return;
        }
        if(pageSize == null){
            return;
        }
        RectF viewRect = new RectF();
        viewRect.set(rect.left, rect.top, rect.right, rect.bottom);
        viewRect.set(currentPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), viewRect));
        viewRect.set(viewRect.left * getScaleValue(), viewRect.top * getScaleValue(), viewRect.right * getScaleValue(), viewRect.bottom * getScaleValue());
        TMathUtils.scaleRectF(viewRect, viewRect, 1.0f / getScaleValue());
        float readerViewScale = readerView.getPDFScale(0);
        int []location = new int[2];
        getLocationInWindow(location);

        int annotBottom = (int) (viewRect.bottom * readerViewScale + location[1]);
        int screenHeight = CPDFScreenUtils.getScreenHeight(readerView.getContext()) - bottom;
        if(annotBottom > screenHeight){
            readerView.scrollOffsetTo(0,annotBottom - screenHeight);
        }
    }

    public void setTouchPosition(PointF touchPosition){
        this.touchPosition = touchPosition;
    }

    /**
     * Showing targets the editor and hiding uses this view's window token; nothing happens before
     * ensureEditText has created the input method manager.
     */
    public void showOrHideSoftKeyboard(boolean flag){
        if(inputMethodManager!=null){
            //显示软键盘
            if (flag) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } //隐藏软件盘
            else {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * Redraws at once when no draw is requested, running or pending; otherwise queues a marker on
     * drawQueue instead of invalidating.
     */
    protected void requestDraw() {
        if (drawRequested.get() || drawCount.get() != 0 || refreshPending.get()) {
            drawQueue.offer(2);
        } else {
            invalidate();
        }
    }

    /**
     * Removes empty text and image areas from both the edit page and editAreas, keeping the rest
     * in order; null and invalid entries are dropped from the list too.
     */
    protected void removeEmptyEditAreas() {
        if(currentPage == null){
            return;
        }
        List<CPDFEditArea> nonEmptyAreas = new ArrayList<>();
        CPDFEditPage editPage = currentPage.getEditPage(false);
        for (CPDFEditArea editArea : editAreas) {
            if(editArea == null){
                continue;
            }
            if(!editArea.isValid()){
                continue;
            }
            if(editArea instanceof CPDFEditTextArea){
                CPDFEditTextArea textArea = (CPDFEditTextArea)editArea;
                if(textArea.isEmptyArea()){
                    if(editPage != null && editPage.isValid()){
                        editPage.removeArea(textArea);
                    }
                    continue;
                }
            }
            if(editArea instanceof CPDFEditImageArea){
                CPDFEditImageArea imageArea = (CPDFEditImageArea)editArea;
                if(imageArea.isEmptyArea()){
                    if(editPage != null && editPage.isValid()){
                        editPage.removeArea(imageArea);
                    }
                    continue;
                }
            }
            nonEmptyAreas.add(editArea);
        }
        editAreas.clear();
        editAreas.addAll(nonEmptyAreas);
    }

    /**
     * Builds a wrapper for every valid annotation on the page on the worker thread, replacing any
     * queued load. annotsLoaded stays false until the job posts its result and is then set even if
     * loading failed; only a successful load redraws. A fresh list is assigned each time, so loops
     * already iterating the old one finish on it.
     */
    protected void loadAnnotations() {
        if(parentView == null){
            return;
        }
        parentView.worker.clear(annotLoadJob);
        annotLoadJob = null;
        annotsLoaded.set(false);
        annotLoadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (annotImplBuilder == null) {
                    if (parentView == null) {
                        return false;
                    }
                    CPDFAnnotImplRegistry annotImplRegistry = ((CPDFReaderView) parentView).getAnnotImplRegistry();
                    if (annotImplRegistry == null) {
                        return false;
                    }
                    annotImplBuilder = new CPDFAnnotationImplBuilder(annotImplRegistry);
                }
                CPDFPage pdfPage = pdfDocument.pageAtIndex(getPageNum());
                if (pdfPage == null || !pdfPage.isValid()) {
                    return false;
                }
                List<CPDFAnnotation> annotations = pdfPage.getAnnotations();
                if (annotations == null) {
                    return false;
                }
                if (annotImpls != null) {
                    annotImpls.clear();
                }
                annotImpls = new CopyOnWriteArrayList<>();
                for (CPDFAnnotation annotation : annotations) {
                    if (annotation == null || !annotation.isValid()) {
                        continue;
                    }
                    CPDFBaseAnnotImpl annotImpl = annotImplBuilder.build(parentView, CPDFPageView.this, pdfPage, annotation);
                    annotImpls.add(annotImpl);
                }
                // With undo enabled, the undo manager refreshes its dirty annotations against the
                // new wrappers.
                if ((((CPDFReaderView) parentView).getUndoManager() != null) && ((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                    ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).refreshDirtyAnnotations(CPDFPageView.this);
                }
                return true;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    CPDFPageView.this.invalidate();
                }
                annotsLoaded.set(true);
            }
        };
        parentView.worker.enqueue(annotLoadJob);
    }

    /**
     * Resets the controller's edit state and dismisses its menu; if an area is still active, the
     * edit state is then set to 11.
     */
    protected void clearEditState() {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack != null){
            pageEditCallBack.updateEditState();
            pageEditCallBack.dismissContextMenu();
            CPDFEditArea activeArea = pageEditCallBack.getActiveArea();
            if(activeArea == null){
                return;
            }
            pageEditCallBack.setEditState(11);
        }
    }

    public enum EditTextFuncType{
        SELECT,
        SELECT_ALL,
        PASTE
    }

    public enum EditTextAreaFuncType{
        EDIT,
        DELETE,
        COPY,
        COPY_TEXT,
        COPY_WITHOUT_STYLE,
        CUT
    }

    /**
     * ATTR refreshes the focused area's frame; the other values go to the controller's
     * applySelectionFunc.
     */
    public enum EditTextSelectFuncType{
        COPY,
        CUT,
        DELETE,
        INSERT_TEXT_RANGE,
        ATTR
    }

    public enum EditImageFuncType{
        DELETE,
        CROP,
        ENTER_CROP,
        EXIT_CROP,
        ROTATE,
        FLIP,
        HORIZENTAL_MIRROR,
        VERTICLE_MIRROR,
        REPLACE,
        UNZIP,
        EXTRACT_IMAGE,
        TRANCPARENCY,
        COPY,
        CUT
    }

    public interface CropRectChangedCallback{
        void onCropRectChange(RectF cropRect);
    }

    public interface CropStatusChangCallback{
        void onStartCrop();
        void onEndCrop();
    }

    /**
     * Page rotation in degrees, compared with CPDFPage.getRotation through toInt.
     */
    public enum PageRotateType{
        PAGE_ROTATE_0 (0),
        PAGE_ROTATE_90 (90),
        PAGE_ROTATE_180 (180),
        PAGE_ROTATE_270 (270);

        private int id;
        PageRotateType(int i){
            this.id = i;
        }

        public int toInt() {
            return id;
        }

        /**
         * Any value other than 0, 90, 180 or 270 maps to PAGE_ROTATE_0.
         */
        public static PageRotateType toEnum(int i){
            for (PageRotateType type: PageRotateType.values()){
                if(type.id == i){
                    return type;
                }
            }
            return PAGE_ROTATE_0;
        }
    }

    /**
     * Actions on the current text selection, carried out by operateSelections.
     */
    public enum SelectFuncType{
        HIGHLIGHT,
        STRIKEOUT,
        UNDERLINE,
        SQUIGGLY,
        REDACTION,
        COPY,
        EDIT_TEXT_IMAGE,
        EDIT_TEXT,
        EDIT_IMAGE
    }

    /**
     * Needs both the controller and the edit selection helper; ATTR rereads the frame of the area
     * the selection is in.
     */
    public void operateEditTextSelect(EditTextSelectFuncType type) {
        EditAreaController pageEditCallBack = getEditPageHelper();
        if(pageEditCallBack != null && editSelectionHelper != null){
            if(type == EditTextSelectFuncType.ATTR){
                CPDFEditPageSelections editPageSelections = (CPDFEditPageSelections) editSelectionHelper;
                refreshEditAreaFrame(findEditArea(editPageSelections.getCurrentFocusTextArea()));
            }else{
                pageEditCallBack.applySelectionFunc(this,editSelectionHelper,type);
            }
        }
    }

    /**
     * Applies an action to the current text selection. The selection rects are unioned in view
     * space and converted back for the annotation rect, while each quad keeps its page-space rect
     * and the selected text is concatenated in order. Markup types create an annotation styled
     * from the reader's annotation attributes, add it without focus and clear the selection.
     * EDIT_* start PDF editing with load type 3, 1 or 2 and keep the selection.
     */
    public void operateSelections(SelectFuncType type){
       CPDFReaderView pdfReaderView = getReaderView();
       if(pdfReaderView == null){
           return;
       }
        CPDFDocument pdfDocument = pdfReaderView.getPDFDocument();
        if(pdfDocument == null){
            return;
        }
        CPDFPage pdfPage = pdfDocument.pageAtIndex(getPageNum());
        if(pdfPage == null){
            return;
        }
        CPDFTextPage pdfTextPage = pdfPage.getTextPage();
        if(pdfTextPage == null || !pdfTextPage.isValid()){
            return;
        }

        CPDFReaderAttribute readerAttribute = pdfReaderView.getReaderAttribute();
        if(readerAttribute == null){
            return;
        }

        CPDFAnnotAttribute annotAttribute = readerAttribute.getAnnotAttribute();
        if(annotAttribute == null){
            return;
        }
        ISelectionHelper selectionHelper = getSelectionHelper();
        if(selectionHelper == null){
            return;
        }
        List<CPDFTextSelection> textSelectionList = selectionHelper.getSelections();
        if(textSelectionList == null || textSelectionList.size() <= 0){
            return;
        }
        RectF pageSize = pdfReaderView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return;
        }

        // Entries for null selections stay null in textSelectionRectFs.
        int selectCount = textSelectionList.size();
        RectF pageRect = new RectF();
        RectF[] textSelectionRectFs = new RectF[textSelectionList.size()];
        StringBuilder textBuilder = new StringBuilder();
        // 遍历选择文字数组
        for (int i = 0; i < selectCount; i++) {
            CPDFTextSelection textSelection = textSelectionList.get(i);
            if(textSelection == null){
                continue;
            }
            RectF textSelectionRect = new RectF(textSelection.getRectF());
            textSelectionRect = pdfPage.convertRectFromPage(pdfReaderView.isCropMode(),pageSize.width(),pageSize.height(),textSelectionRect);
            // An empty pageRect means no rect has been taken yet; later rects are unioned in.
            if(pageRect.isEmpty()){
                pageRect.set(textSelectionRect);
            }else{
                pageRect.union(textSelectionRect);
            }
            textSelectionRectFs[i] = new RectF(textSelection.getRectF());

            String selectionText = pdfTextPage.getText(textSelection.getTextRange());
            if(!TextUtils.isEmpty(selectionText)){
                textBuilder.append(selectionText);
            }
        }

        pageRect = pdfPage.convertRectToPage(pdfReaderView.isCropMode(),pageSize.width(),pageSize.height(),pageRect);
        if(type == SelectFuncType.HIGHLIGHT){
            CPDFHighlightAnnotation annotation = (CPDFHighlightAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);
            if(annotation == null || !annotation.isValid()){
                return;
            }
            annotation.setColor(annotAttribute.getHighlightAttr().getColor());
            annotation.setAlpha(annotAttribute.getHighlightAttr().getAlpha());
            annotation.setMarkedText(textBuilder.toString());
            annotation.setRect(pageRect);
            annotation.setQuadRects(textSelectionRectFs);
            annotation.updateAp();
            addAnnotation(annotation,false);
        }else if(type == SelectFuncType.UNDERLINE){
            CPDFUnderlineAnnotation annotation = (CPDFUnderlineAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.UNDERLINE);
            if(annotation == null || !annotation.isValid()){
                return;
            }
            annotation.setColor(annotAttribute.getUnderlineAttr().getColor());
            annotation.setAlpha(annotAttribute.getUnderlineAttr().getAlpha());
            annotation.setMarkedText(textBuilder.toString());
            annotation.setRect(pageRect);
            annotation.setQuadRects(textSelectionRectFs);
            annotation.updateAp();
            addAnnotation(annotation,false);
        }else if(type == SelectFuncType.STRIKEOUT){
            CPDFStrikeoutAnnotation annotation = (CPDFStrikeoutAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.STRIKEOUT);
            if(annotation == null || !annotation.isValid()){
                return;
            }
            annotation.setColor(annotAttribute.getStrikeoutAttr().getColor());
            annotation.setAlpha(annotAttribute.getStrikeoutAttr().getAlpha());
            annotation.setMarkedText(textBuilder.toString());
            annotation.setRect(pageRect);
            annotation.setQuadRects(textSelectionRectFs);
            annotation.updateAp();
            addAnnotation(annotation,false);
        }else if(type == SelectFuncType.SQUIGGLY){
            CPDFSquigglyAnnotation annotation = (CPDFSquigglyAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.SQUIGGLY);
            if(annotation == null || !annotation.isValid()){
                return;
            }
            annotation.setColor(annotAttribute.getSquigglyAttr().getColor());
            annotation.setAlpha(annotAttribute.getSquigglyAttr().getAlpha());
            annotation.setMarkedText(textBuilder.toString());
            annotation.setRect(pageRect);
            annotation.setQuadRects(textSelectionRectFs);
            annotation.updateAp();
            addAnnotation(annotation,false);
        }else if (type == SelectFuncType.REDACTION){
            CPDFRedactAnnotation annotation = (CPDFRedactAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.REDACT);
            if(annotation == null || !annotation.isValid()){
                return;
            }
            annotation.setFillColor(annotAttribute.getRedactionAttr().getFillColor());
            annotation.setTextDa(annotAttribute.getRedactionAttr().getTextAttribute());
            annotation.setOutlineColor(annotAttribute.getRedactionAttr().getOutlineColor());
            annotation.setRect(pageRect);
            annotation.setQuadRects(textSelectionRectFs);
            annotation.updateAp();
            addAnnotation(annotation,false);
            // Redaction also requests a layout after clearing the selection.
            selectionHelper.cancelSelections();
            requestLayout();
            return;
        } else if (type == SelectFuncType.EDIT_TEXT_IMAGE){
            pdfReaderView.getEditManager().beginEdit(3);
            return;
        } else if (type == SelectFuncType.EDIT_TEXT){
            pdfReaderView.getEditManager().beginEdit(1);
            return;
        }else if (type == SelectFuncType.EDIT_IMAGE){
            pdfReaderView.getEditManager().beginEdit(2);
            return;
        }else if(type == SelectFuncType.COPY){
            // Copy puts the concatenated text on the clipboard only when it is not empty.
            if(!TextUtils.isEmpty(textBuilder.toString())){
                CPDFTextUtils.setClipData(getContext(), "BririZo", textBuilder.toString());
            }
        }else{
            return;
        }
        selectionHelper.cancelSelections();
    }
}
