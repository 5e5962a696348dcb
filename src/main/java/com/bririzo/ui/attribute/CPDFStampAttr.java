/*
 * Holds the stamp kind to place and the data each kind needs, as plain mutable fields with
 * unchecked getters and setters. Setting the stamp type neither clears nor fills the other fields,
 * so after switching to TEXT_STAMP, IMAGE_STAMP or DIGITAL_STAMP the matching field stays at its
 * null default until a caller sets it too.
 */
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

    /**
     * STANDARD_STAMP is paired with the non-null APPROVED default below, so the default type can
     * be used with no setup.
     */
    private StampType stampType = StampType.STANDARD_STAMP;

    private CPDFStampAnnotation.StandardStamp standardStamp = CPDFStampAnnotation.StandardStamp.APPROVED;

    private CPDFStampAnnotation.TextStamp textStamp = null;

    private String imagePath = null;

    private CPDFStampAnnotation.DigitalStamp digitalStamp = null;

    /**
     * Defaults to false and is set independently of the stamp type; no setter here changes it as a
     * side effect.
     */
    private boolean signature = false;

    public StampType getStampType() {
        return stampType;
    }

    /**
     * No null check: a null type is stored as given.
     */
    public void setStampType(StampType stampType) {
        this.stampType = stampType;
    }

    public CPDFStampAnnotation.StandardStamp getStandardStamp() {
        return standardStamp;
    }

    public void setStandardStamp(CPDFStampAnnotation.StandardStamp standardStamp) {
        this.standardStamp = standardStamp;
    }

    public CPDFStampAnnotation.TextStamp getTextStamp() {
        return textStamp;
    }

    public void setTextStamp(CPDFStampAnnotation.TextStamp textStamp) {
        this.textStamp = textStamp;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * May be null.
     */
    public CPDFStampAnnotation.DigitalStamp getDigitalStamp() {
        return digitalStamp;
    }

    public void setDigitalStamp(CPDFStampAnnotation.DigitalStamp digitalStamp) {
        this.digitalStamp = digitalStamp;
    }

    public boolean isSignature() {
        return signature;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }
}
