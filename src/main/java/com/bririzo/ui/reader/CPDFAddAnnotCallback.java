package com.bririzo.ui.reader;

import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;

/**
 * Told each time a page view adds an annotation.
 */
public interface CPDFAddAnnotCallback {

    void onAddAnnotation(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl);
}
