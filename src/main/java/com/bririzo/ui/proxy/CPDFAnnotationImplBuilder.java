/*
 * Creates the view-side handler for an annotation: it looks up the handler class registered for
 * the annotation's class, instantiates it by reflection and initialises it. A registry is required
 * at construction, and build returns null when no class is registered or the instance cannot be
 * created.
 */
package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFAnnotationImplBuilder {
    private CPDFAnnotImplRegistry annotImplRegistry;

    public CPDFAnnotationImplBuilder(CPDFAnnotImplRegistry annotImplRegistry) {
        if (annotImplRegistry == null){
            throw new IllegalArgumentException("The renderRegistry cannot be null");
        }
        this.annotImplRegistry = annotImplRegistry;
    }

    /**
     * 构建 CPDFBaseAnnotImpl
     * @param pageNative 目标 annotation 所属 page
     * @param annotation 目标 annotation
     */
    public CPDFBaseAnnotImpl build(ReaderView readerView, PageView pageView, CPDFPage pageNative, CPDFAnnotation annotation) {
        CPDFBaseAnnotImpl result = null;
        Class<? extends CPDFBaseAnnotImpl> clazz = annotImplRegistry.getAnnotImpl(annotation.getClass());
        if (clazz != null) {
            try {
                result = clazz.newInstance();
            } catch (IllegalAccessException |
                     InstantiationException e) {
                e.printStackTrace();
            }
            if (result != null) {
                result.onInit(readerView, pageView, pageNative, annotation);
                if(readerView instanceof CPDFReaderView) {
                    CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
                    if(cpdfReaderView.getUndoManager()!=null &&cpdfReaderView.getUndoManager().isEnable()){
                        annotation.setOnAnnotationChangedListener(cpdfReaderView);
                    }
                }
                result.onAnnotAttrChange();
            }
        }
        return result;
    }

}
