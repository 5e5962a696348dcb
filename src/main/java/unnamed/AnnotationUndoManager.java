/*
 * Keeps undo and redo history for PDF annotations shown in a reader view. Two stacks record the
 * order in which items changed, and two maps hold a stack of changes per item, so each stack entry
 * pairs with the top change in that item's map stack. recordChange feeds the undo side; undo pops
 * an item and its change, reverses it on the page and pushes the opposite change onto the redo
 * side, and redo does the mirror. Page edits and listener calls run later through the view's post
 * queue, and a re-added annotation's change is pushed only once the page has it back. When an
 * annotation object is swapped for a new one, replaceAnnotation rekeys stacks and maps so later
 * steps find it.
 */
package unnamed;

import android.util.SparseArray;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.undo.CPDFUndoLogListener;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.core.undo.OnUndoHistoryChangeListener;
import com.bririzo.core.undo.exception.CPDFRedoFailedException;
import com.bririzo.core.undo.exception.CPDFUndoFailedException;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.IAnnotationAttrChange;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * PDF 注释撤销/重做管理器
 * 管理注释的撤销和重做栈，记录每次注释的变更并支持回退/恢复操作
 * 实现了 {@link CPDFUndoManager} 接口的实现类
 */
public class AnnotationUndoManager implements CPDFUndoManager {

    /**
     * Notified after every push, and once with REMOVE_ALL when history is cleared.
     */
    private final ArrayList<OnUndoHistoryChangeListener> historyListeners = new ArrayList<>();
    /**
     * Each pushUndo adds one entry here and one to undoStack, so an item appearing n times in
     * undoStack normally has n changes in its stack.
     */
    private final HashMap<AnnotItem, Stack<CPDFAnnotationChange>> undoChangesByAnnot = new HashMap<>();
    private final HashMap<AnnotItem, Stack<CPDFAnnotationChange>> redoChangesByAnnot = new HashMap<>();
    /**
     * Only recordChange reads this; undo and redo work whether recording is enabled or not.
     */
    private boolean isEnable = false;
    /**
     * Stack extends Vector, so replaceAnnotation can also reach entries by position.
     */
    private final Stack<AnnotItem> undoStack;
    private final Stack<AnnotItem> redoStack;
    /**
     * Used to post work and listener calls, look up page views and reach the document; when null,
     * pushes are dropped.
     */
    private final CPDFReaderView viewDelegate;
    /**
     * Single log sink, cleared by clearHistory.
     */
    private CPDFUndoLogListener logListener;

    /**
     * 分发撤销历史变更监听回调（撤销栈变更后）
     */
    private void dispatchHistoryChange(CPDFAnnotationChange annotationChange, AnnotItem annotation) {
        // Runs from the task posted by pushUndo, so listeners see the stacks after the push.
        for (OnUndoHistoryChangeListener listener : historyListeners) {
            listener.onUndoHistoryChanged(this, annotationChange.getOperation(), annotation.getAnnotType());
        }
    }

    /**
     * 将注释变更压入重做栈
     */
    private void pushRedo(AnnotItem annotation, CPDFAnnotationChange annotationChange) {
        // Without a view nothing can be posted, so the change is dropped and the history stays as
        // it was.
        if (viewDelegate == null) {
            return;
        }
        // The item's change stack is created on first use; putting it back is harmless when it
        // already existed.
        Stack<CPDFAnnotationChange> redoChanges = this.redoChangesByAnnot.get(annotation);
        if (redoChanges == null) {
            redoChanges = new Stack<>();
        }
        redoChanges.push(annotationChange);
        this.redoChangesByAnnot.put(annotation, redoChanges);
        // The item goes on the shared stack once per change, so popping it later pairs with this
        // change.
        this.redoStack.push(annotation);
        // Listeners are called later from the view's queue, not inside the caller's stack update.
        viewDelegate.post(() -> {
            AnnotationUndoManager.this.dispatchHistoryChangeLater(annotationChange, annotation);
        });
    }

    /**
     * 将注释变更压入撤销栈
     */
    private void pushUndo(AnnotItem annotation, CPDFAnnotationChange annotationChange) {
        if (viewDelegate == null) {
            return;
        }

        // A null item would become a map key and a stack entry that undo returns on, so it is
        // refused.
        if (annotation == null) {
            return;
        }

        Stack<CPDFAnnotationChange> undoChanges = this.undoChangesByAnnot.get(annotation);
        if (undoChanges == null) {
            undoChanges = new Stack<>();
        }
        undoChanges.push(annotationChange);
        this.undoChangesByAnnot.put(annotation, undoChanges);
        this.undoStack.push(annotation);
        viewDelegate.post(() -> {
            AnnotationUndoManager.this.dispatchHistoryChange(annotationChange, annotation);
        });
    }

    /**
     * 释放重做栈中的所有注释和变更记录
     */
    private void releaseRedoStack() {
        // Items awaiting redo are closed once for each pending insert change; each item's change
        // stack is cleared inside the loop, so an item listed twice in redoStack is handled only
        // at its first occurrence.
        if (this.redoStack.size() != 0) {
            Iterator<AnnotItem> it = this.redoStack.iterator();
            while (it.hasNext()) {
                AnnotItem annotation = it.next();
                Stack<CPDFAnnotationChange> redoChanges = this.redoChangesByAnnot.get(annotation);
                if (redoChanges != null && redoChanges.size() > 0) {
                    for (CPDFAnnotationChange annotationChange : redoChanges) {
                        if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                            annotation.close();
                        }
                    }
                    redoChanges.clear();
                }
            }
        }
        // Afterwards no redo entries remain, so canRedo returns false.
        this.redoChangesByAnnot.clear();
        this.redoStack.clear();
    }

    /**
     * 从 PDF 文档中删除指定页的注释
     */
    private void deleteAnnotationFromPage(int pageIndex, AnnotItem annotation) {
        // getChild is given the page index, and the item must be a CPDFBaseAnnotImpl for the casts
        // to hold.
        CPDFPageView pageView = (CPDFPageView) viewDelegate.getChild(pageIndex);
        IAnnotationAttrChange annotImpl = (CPDFBaseAnnotImpl) annotation;
        // The page view's copy is removed first, then the native annotation and its replies are
        // removed from the document page.
        pageView.deleteAnnotation(annotImpl.onGetAnnotation());
        annotImpl.onGetAnnotation().removeFromPageIncludeReplyAnnot();
    }

    /**
     * 向 PDF 页添加注释（内部处理原生注释重建逻辑）
     *
     * @param pageIndex 目标页索引
     * @param annotation 注释项
     * @param annotationIndex 注释在页中的索引
     * @param isRedo 为 true 时推入重做栈，否则推入撤销栈
     */
    private void addAnnotationToPage(int pageIndex, AnnotItem annotation, int annotationIndex, boolean isRedo) {
        CPDFPageView pageView = (CPDFPageView) viewDelegate.getChild(pageIndex);
        CPDFAnnotation nativeAnnot = ((CPDFBaseAnnotImpl) annotation).onGetAnnotation();
        // When the old native annotation cannot be put back, a new one of the same type is created
        // on the document page and given the old attributes; if creation returns null, the restore
        // stops and nothing is pushed onto either stack.
        if (!nativeAnnot.addToPage()) {
            CPDFAnnotation newAnnot = viewDelegate.getPDFDocument().pageAtIndex(pageIndex).addAnnot(nativeAnnot.getType());
            if (newAnnot == null) {
                return;
            }
            newAnnot.applyAnnotationAttr(nativeAnnot.getAnnotationAttr());
            newAnnot.addToPage();
            nativeAnnot = newAnnot;
        }

        boolean isMoveAnnot = false;
        // Restores the annotation's recorded place in the page order, e.g. recorded index 2 with
        // native index 5 moves it back to 2; isMoveAnnot tells the page view a move took place.
        int targetAnnotIndex = nativeAnnot.getAnnotIndexFromNative();
        if (annotationIndex != targetAnnotIndex) {
            nativeAnnot.moveAnnotIndex(annotationIndex);
            isMoveAnnot = true;
        }

        CPDFBaseAnnotImpl annotImpl = pageView.addAnnotation(nativeAnnot, false, false, isMoveAnnot);
        // The recorded change is always an INSERT, so reversing it later deletes the annotation
        // again.
        CPDFAnnotationChange change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT, pageIndex);
        change.setAnnotIndex(annotationIndex);
        // The page view returns a new wrapper; entries for the old item are rekeyed before the
        // push so history refers to the object now on the page.
        replaceAnnotation(annotation, annotImpl);

        // isRedo is true when undo restored a removed annotation, so redo can remove it again; it
        // is false when redo restored it, so undo can.
        if (isRedo) {
            pushRedo(annotImpl, change);
        } else {
            pushUndo(annotImpl, change);
        }
    }

    /**
     * 分发撤销历史变更监听回调（重做栈变更后）
     */
    private void dispatchHistoryChangeLater(CPDFAnnotationChange annotationChange, AnnotItem annotation) {
        for (OnUndoHistoryChangeListener listener : historyListeners) {
            listener.onUndoHistoryChanged(this, annotationChange.getOperation(), annotation.getAnnotType());
        }
    }

    /**
     * 导航到指定页并删除该页注释
     */
    private void navigateAndDelete(AnnotItem annot, int affectPageIndex) {
        if (affectPageIndex < 0 && annot == null) {
            return;
        }
        long goDelay = 0;
        // Off the shown page, the view jumps there first and the delete waits 300 ms; on the shown
        // page the delete is still posted, so it runs after the caller has finished updating the
        // stacks.
        if (viewDelegate.getPageNum() != affectPageIndex) {
            viewDelegate.setDisplayPageIndex(affectPageIndex, false);
            goDelay = 300;
        }
        viewDelegate.postDelayed(() -> {
            deleteAnnotationFromPage(affectPageIndex, annot);
        }, goDelay);
    }

    /**
     * 导航到指定页并恢复注释
     */
    private void navigateAndAdd(AnnotItem annotItem, int affectPageIndex, int annotIndex, boolean isRedo) {
        if (affectPageIndex < 0 && annotItem == null) {
            return;
        }
        long delay = 0;
        // Same page jump and 300 ms wait as navigateAndDelete before the annotation is re-added.
        if (viewDelegate.getPageNum() != affectPageIndex) {
            viewDelegate.setDisplayPageIndex(affectPageIndex, false);
            delay = 300;
        }

        // The INSERT change is pushed inside this posted task, so until it runs neither stack
        // holds the restored item.
        viewDelegate.postDelayed(() -> {
            addAnnotationToPage(affectPageIndex, annotItem, annotIndex, isRedo);
        }, delay);
    }

    private void onRedoResult(AnnotItem item, CPDFAnnotationChange change, AnnotItem newItem, CPDFAnnotationChange newChange) {
        // A non-null newItem means the redo swapped the annotation object: history is rekeyed to
        // it and its reported change is pushed; otherwise the old item is pushed with
        // attributeChange, which holds its attributes from before the redo.
        if (newItem != null) {
            replaceAnnotation(item, newItem);
            pushUndo(newItem, newChange);
        } else {
            pushUndo(item, change);
        }
    }

    /**
     * 在重做栈和撤销栈中替换注释
     * @param item 旧的注释项
     * @param newItem 新的注释项
     */
    private void replaceAnnotation(AnnotItem item, AnnotItem newItem) {
        // Entries are matched with compare against the new item rather than by identity, so every
        // position standing for the same annotation is replaced and the stack order is kept.
        ArrayList<Integer> indexToReplace = new ArrayList<>();
        for (int i = 0; i < this.redoStack.size(); i++) {
            if (this.redoStack.get(i) != null && this.redoStack.get(i).compare(newItem)) {
                indexToReplace.add(i);
            }
        }

        Iterator<Integer> it = indexToReplace.iterator();
        while (it.hasNext()) {
            // index is an int, so remove drops the element at that position instead of searching
            // for an equal object, and insertElementAt puts the new item back in the same slot.
            int index = it.next();
            this.redoStack.remove(index);
            this.redoStack.insertElementAt(newItem, index);
        }

        indexToReplace.clear();
        for (int i = 0; i < this.undoStack.size(); i++) {
            if (this.undoStack.get(i) != null && this.undoStack.get(i).compare(newItem)) {
                indexToReplace.add(i);
            }
        }

        it = indexToReplace.iterator();
        while (it.hasNext()) {
            int index = it.next();
            this.undoStack.remove(index);
            this.undoStack.insertElementAt(newItem, index);
        }

        // Each change stack moves whole to the new key, so pending changes follow the annotation.
        if (this.undoChangesByAnnot.containsKey(item)) {
            Stack<CPDFAnnotationChange> changes = this.undoChangesByAnnot.remove(item);
            this.undoChangesByAnnot.put(newItem, changes);
        }

        if (this.redoChangesByAnnot.containsKey(item)) {
            Stack<CPDFAnnotationChange> changes = this.redoChangesByAnnot.remove(item);
            this.redoChangesByAnnot.put(newItem, changes);
        }
    }

    /**
     * 检查当前页面的注释是否被修改，如果是则替换撤销栈中的注释实例
     */
    public void refreshDirtyAnnotations(CPDFPageView pageView) {
        // Replacements are gathered first and applied afterwards, so replaceAnnotation, which
        // rewrites undoStack, never runs while this loop is indexing it.
        SparseArray replaceAnnotMap = new SparseArray();

        for (int i = 0; i < this.undoStack.size(); i++) {
            // Every undo entry must be a CPDFBaseAnnotImpl; judgeDirtyAnnotation returns a
            // replacement instance or null.
            CPDFBaseAnnotImpl annotItem = (CPDFBaseAnnotImpl) this.undoStack.get(i);
            CPDFBaseAnnotImpl changeToAnnot = pageView.judgeDirtyAnnotation(annotItem);
            if (changeToAnnot != null) {
                // Keys arrive in rising order, which SparseArray.append takes without re-sorting.
                replaceAnnotMap.append(i, changeToAnnot);
            }
        }

        for (int i = 0; i < replaceAnnotMap.size(); i++) {
            int replaceIndex = replaceAnnotMap.keyAt(i);
            CPDFBaseAnnotImpl replaceAnnot = (CPDFBaseAnnotImpl) replaceAnnotMap.get(replaceIndex);
            replaceAnnotation((CPDFBaseAnnotImpl) this.undoStack.get(replaceIndex), replaceAnnot);
        }
    }

    /**
     * 记录一个注释变更（添加/删除操作）
     */
    public void recordChange(AnnotItem annotation, CPDFAnnotationChange annotationChange) {
        // Null input and a disabled manager both leave history untouched.
        if (annotation == null || annotationChange == null) {
            return;
        }

        if (!this.isEnable) {
            return;
        }

        // A new insert or removal starts a fresh branch, so redo history is dropped; attribute
        // changes keep it.
        if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.INSERT ||
                annotationChange.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
            this.redoChangesByAnnot.clear();
            this.redoStack.clear();

            // Log lines are written only when a log listener is set and the change carries
            // attributes.
            if (this.logListener != null && annotationChange.getAnnotationAttr() != null) {
                if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                    String title = "add [" + annotationChange.getAnnotationAttr().getType().toString() + "] annotation , reason:manual operation";
                    this.logListener.onLog(title);
                } else if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                    String title = "remove [" + annotationChange.getAnnotationAttr().getType().toString() + "] annotation , reason:manual operation";
                    this.logListener.onLog(title);
                }
            }
        }
        pushUndo(annotation, annotationChange);
    }

    public AnnotationUndoManager(CPDFReaderView viewDelegate) {
        // Delegates with a stack size of 100.
        this(viewDelegate, 100);
    }

    public AnnotationUndoManager(CPDFReaderView viewDelegate, int undoStackSize) {
        // Sizes below 1 are rejected before any state is built.
        if (undoStackSize < 1) {
            throw new IllegalArgumentException("Maximum undo stack size cannot be less than 1.");
        }

        this.undoStack = new Stack<>();
        this.redoStack = new Stack<>();
        this.viewDelegate = viewDelegate;
    }

    @Override
    public void addLogListener(CPDFUndoLogListener logListener) {
        // Replaces any earlier log listener.
        this.logListener = logListener;
    }

    @Override
    public void addOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        this.historyListeners.add(listener);
    }

    @Override
    public boolean canRedo() {
        return this.redoStack.size() >= 1;
    }

    @Override
    public boolean canUndo() {
        return this.undoStack.size() >= 1;
    }

    @Override
    public void clearHistory() {
        // Redo history goes through releaseRedoStack so pending inserted items are closed; undo
        // history is simply dropped.
        this.releaseRedoStack();
        this.undoStack.clear();
        this.undoChangesByAnnot.clear();
        Iterator<OnUndoHistoryChangeListener> it = this.historyListeners.iterator();
        while (it.hasNext()) {
            // Unlike the push notifications, this one runs at once on the caller's thread, with
            // UNKNOWN as the type.
            it.next().onUndoHistoryChanged(this, CPDFAnnotationChange.Operation.REMOVE_ALL, CPDFAnnotation.Type.UNKNOWN);
        }
        // The log listener is dropped, so addLogListener must be called again to keep logging.
        this.logListener = null;
    }

    @Override
    public void enable(boolean isEnable) {
        this.isEnable = isEnable;

    }

    @Override
    public boolean isEnable() {
        return isEnable;
    }

    @Override
    public void redo() throws CPDFRedoFailedException {
        // Throws when empty; otherwise the popped item's top change is reversed and the opposite
        // change goes onto the undo side.
        if (!this.canRedo()) {
            throw new CPDFRedoFailedException("Redo stack is empty");
        } else {
            // The item leaves redoStack before its change is looked up, so a missing change drops
            // the entry without notice.
            AnnotItem pdfAnnotation = this.redoStack.pop();
            if (pdfAnnotation == null) {
                return;
            }
            Stack<CPDFAnnotationChange> annotationChanges = this.redoChangesByAnnot.get(pdfAnnotation);
            CPDFAnnotationChange annotationChange = null;
            if (annotationChanges != null) {
                try {
                    // An empty change stack throws EmptyStackException, caught here so
                    // annotationChange stays null and redo returns.
                    annotationChange = annotationChanges.pop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (annotationChange == null) {
                return;
            }

            // A redo INSERT means undo re-added the annotation, so redo deletes it again and
            // records REMOVE with the same page and index; the record is pushed now while the
            // delete runs later.
            if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                navigateAndDelete(pdfAnnotation, annotationChange.getAffectPageIndex());
                CPDFAnnotationChange removeChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, annotationChange.getAffectPageIndex());
                removeChange.setAnnotIndex(annotationChange.getAnnotIndex());
                this.pushUndo(pdfAnnotation, removeChange);
            } else if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                // Re-adding records an INSERT on the undo side once the page has the annotation,
                // e.g. insert at page 2 index 5, then undo and redo, leaves INSERT page 2 index 5
                // for the next undo to delete.
                navigateAndAdd(pdfAnnotation, annotationChange.getAffectPageIndex(), annotationChange.getAnnotIndex(), false);
            } else {
                // Any other operation is an attribute change: the item's current attributes are
                // saved in attributeChange before redo applies the recorded ones, so a later undo
                // can restore them.
                CPDFAnnotationChange attributeChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, annotationChange.getAffectPageIndex());
                attributeChange.setAnnotIndex(annotationChange.getAnnotIndex());
                attributeChange.setAnnotationAttr(pdfAnnotation.getAnnotAttr());
                // doNotify is false; the result reaches onRedoResult through the callback, which
                // decides what is pushed onto the undo side.
                pdfAnnotation.redo(annotationChange.getAnnotationAttr(), annotationChange.getAffectPageIndex(),
                        false, (item, change) -> {
                            AnnotationUndoManager.this.onRedoResult(pdfAnnotation, attributeChange, item, change);
                        });
            }
        }
    }

    @Override
    public void removeOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener) {
        this.historyListeners.remove(listener);
    }

    @Override
    public void undo() throws CPDFUndoFailedException {
        if (!this.canUndo()) {
            throw new CPDFUndoFailedException("Undo stack is empty");
        } else {
            // Mirror of redo: the popped change is reversed and the opposite change goes onto the
            // redo side.
            AnnotItem pdfAnnotation = this.undoStack.pop();
            if (pdfAnnotation == null) {
                return;
            }
            Stack<CPDFAnnotationChange> annotationChanges = this.undoChangesByAnnot.get(pdfAnnotation);
            CPDFAnnotationChange annotationChange = null;
            if (annotationChanges != null) {
                try {
                    annotationChange = annotationChanges.pop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (annotationChange == null) {
                return;
            }

            if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                // Undoing an insert logs and deletes the annotation and records REMOVE for redo
                // with the same page and index.
                if (this.logListener != null && annotationChange.getAnnotationAttr() != null) {
                    String title = "delete [" + annotationChange.getAnnotationAttr().getType().toString() + "] annotation , reason:execute undo operator";
                    this.logListener.onLog(title);
                }
                navigateAndDelete(pdfAnnotation, annotationChange.getAffectPageIndex());
                CPDFAnnotationChange removeChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, annotationChange.getAffectPageIndex());
                removeChange.setAnnotIndex(annotationChange.getAnnotIndex());
                pushRedo(pdfAnnotation, removeChange);
            } else if (annotationChange.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                if (this.logListener != null && annotationChange.getAnnotationAttr() != null) {
                    String title = "add [" + annotationChange.getAnnotationAttr().getType().toString() + "] annotation , reason:execute undo operator";
                    this.logListener.onLog(title);
                }
                // isRedo true makes addAnnotationToPage push the INSERT change onto redoStack
                // after the annotation is back on its page.
                navigateAndAdd(pdfAnnotation, annotationChange.getAffectPageIndex(), annotationChange.getAnnotIndex(), true);
            } else {
                CPDFAnnotationChange attributeChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, annotationChange.getAffectPageIndex());
                attributeChange.setAnnotIndex(annotationChange.getAnnotIndex());
                // These saved attributes are what pushRedo records when the item reports no
                // replacement, letting redo reapply them.
                attributeChange.setAnnotationAttr(pdfAnnotation.getAnnotAttr());

                pdfAnnotation.undo(annotationChange.getAnnotationAttr(), annotationChange.getAffectPageIndex(), false, new AnnotItem.AnnotationCallback() {
                    @Override
                    public void onResult(AnnotItem item, CPDFAnnotationChange annotationChange) {
                        // The callback's annotationChange shadows the one popped above; a non-null
                        // item means the undo produced a new annotation object, so history is
                        // rekeyed to it before its change is pushed.
                        if (item != null) {
                            replaceAnnotation(pdfAnnotation, item);
                            pushRedo(item, annotationChange);
                        } else {
                            pushRedo(pdfAnnotation, attributeChange);
                        }
                    }
                });
            }

            // annotationChanges cannot be null here, since a null stack leaves annotationChange
            // null and returns above; an emptied stack is removed from the map.
            if (annotationChanges.size() == 0) {
                this.undoChangesByAnnot.remove(pdfAnnotation);
            }
        }
    }
}
