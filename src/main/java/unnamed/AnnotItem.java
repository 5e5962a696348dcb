/*
 * Contract for one annotation held in the undo history. The undo manager uses compare to find
 * stack entries that stand for the same annotation, snapshots attributes, and asks items to undo
 * or redo attribute changes, which report any replacement item through the callback.
 */
package unnamed;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.undo.CPDFAnnotationChange;

/**
 * 注释项接口
 */
public interface AnnotItem {

    /**
     * Called by the undo manager when redo history is released, once for each pending insert
     * change of the item.
     */
    void close();

    /**
     * 比较两个注释是否相同
     */
    boolean compare(AnnotItem item);

    /**
     * 获取注释属性
     */
    CPDFAnnotationUndoAttr getAnnotAttr();

    /**
     * 获取注释类型
     */
    CPDFAnnotation.Type getAnnotType();

    /**
     * 执行重做操作
     */
    boolean redo(CPDFAnnotationUndoAttr annotAttr, int index, boolean doNotify, AnnotItem.AnnotationCallback callback);

    /**
     * 执行撤销操作
     */
    boolean undo(CPDFAnnotationUndoAttr annotAttr, int index, boolean doNotify, AnnotItem.AnnotationCallback callback);

    /**
     * 注释操作回调接口
     */
    interface AnnotationCallback {

        /**
         * item is a replacement annotation or null, and change is what to record for it; on null
         * the manager records its own change.
         */
        void onResult(AnnotItem item, CPDFAnnotationChange change);
    }
}
