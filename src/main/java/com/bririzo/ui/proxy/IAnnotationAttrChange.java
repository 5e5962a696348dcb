package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;

/**
 * A view-side holder of an annotation that re-reads the annotation's attributes on change.
 */
public interface IAnnotationAttrChange {

    CPDFAnnotation onGetAnnotation();

    /**
     * Re-reads the annotation's rect and attributes after they changed.
     */
    void onAnnotAttrChange();
}
