package com.bririzo.core.watermark;

/**
 * An image watermark; built by the engine with its handle.
 */
public class CPDFImageWatermark extends CPDFWatermark {

    public CPDFImageWatermark(long ptr) {
        super(Type.WATERMARK_TYPE_IMG, ptr);
    }
}
