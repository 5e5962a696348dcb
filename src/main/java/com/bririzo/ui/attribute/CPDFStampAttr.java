package com.bririzo.ui.attribute;

import com.bririzo.core.annotation.CPDFStampAnnotation;

/**
 * The stamp placed by a tap: a standard stamp by default. The text stamp, image path and
 * digital stamp are used only with their stamp type and are unset by default.
 */
public class CPDFStampAttr {

    public enum StampType {
        STANDARD_STAMP, TEXT_STAMP, IMAGE_STAMP, DIGITAL_STAMP
    }

    private final StampType stampType = StampType.STANDARD_STAMP;

    private final CPDFStampAnnotation.StandardStamp standardStamp = CPDFStampAnnotation.StandardStamp.APPROVED;

    private final CPDFStampAnnotation.TextStamp textStamp = null;

    private final String imagePath = null;

    private final CPDFStampAnnotation.DigitalStamp digitalStamp = null;

    private final boolean signature = false;

    public StampType getStampType() {
        return stampType;
    }

    public CPDFStampAnnotation.StandardStamp getStandardStamp() {
        return standardStamp;
    }

    public CPDFStampAnnotation.TextStamp getTextStamp() {
        return textStamp;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * May be null.
     */
    public CPDFStampAnnotation.DigitalStamp getDigitalStamp() {
        return digitalStamp;
    }

    public boolean isSignature() {
        return signature;
    }
}
