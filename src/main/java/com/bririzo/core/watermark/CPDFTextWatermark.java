package com.bririzo.core.watermark;

/**
 * A text watermark; built by the engine with its handle.
 */
public class CPDFTextWatermark extends CPDFWatermark {

    public CPDFTextWatermark(long ptr) {
        super(Type.WATERMARK_TYPE_TEXT, ptr);
    }
}
