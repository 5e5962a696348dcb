/*
 * Stand-in for the native engine behind CPDFStampAnnotation: standard, text, image and digital
 * stamps (each sets the stamp's natural size and appearance), the signature mark and a bitmap
 * appearance.
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFStampAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(value = CPDFStampAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFStampAnnotation extends ShadowCPDFAnnotation {

    /** The appearance follows page rotation unless the annotation is flagged NoRotate. */
    @Implementation
    protected boolean nativeIsAllowCorrectAnnotationAp(long annotPtr) {
        return !annot(annotPtr).annot().isNoRotate();
    }

    @Implementation
    protected boolean nativeSetStandardStamp(long annotPtr, int standardStamp) {
        if (standardStamp < 0 || standardStamp >= AnnotAp.STANDARD_STAMPS.length) {
            return false;
        }
        try {
            AnnotAp.standardStamp(annot(annotPtr), standardStamp, true);
        } catch (IOException e) {
            return false;
        }
        annot(annotPtr).changed();
        return true;
    }

    @Implementation
    protected boolean nativeSetTextStamp(long annotPtr, String content, String date) {
        return lines(annotPtr, content, date);
    }

    @Implementation
    protected boolean nativeSetDigitalStamp(long annotPtr, String name, String date) {
        return lines(annotPtr, name, date);
    }

    private static boolean lines(long annotPtr, String first, String second) {
        AnnotState annot = annot(annotPtr);
        try {
            AnnotAp.boxedLines(annot, true, first == null ? "" : first, second == null || second.isEmpty() ? null : second);
        } catch (IOException e) {
            return false;
        }
        annot.dict.setString(COSName.CONTENTS, first);
        annot.changed();
        return true;
    }

    @Implementation
    protected boolean nativeSetImageStamp(long annotPtr, String imagePath) {
        AnnotState annot = annot(annotPtr);
        try {
            AnnotAp.imageStamp(annot, PDImageXObject.createFromFile(imagePath, annot.pd()), true);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        annot.changed();
        return true;
    }

    @Implementation
    protected boolean nativeSetStampSignature(long annotPtr, boolean isSignature) {
        return set(annotPtr, Annots.SIGN_MARK, isSignature ? org.apache.pdfbox.cos.COSBoolean.TRUE : null);
    }

    @Implementation
    protected boolean nativeUpdateApWithBitmap(long annotPtr, int[] pixels, int width, int height) {
        return setApBitmap(annotPtr, pixels, width, height);
    }
}
