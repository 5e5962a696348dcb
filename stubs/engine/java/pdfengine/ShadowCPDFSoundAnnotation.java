/*
 * Stand-in for the native engine behind CPDFSoundAnnotation: whether it holds sound data
 * (/Sound) and an appearance from a bitmap.
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFSoundAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFSoundAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFSoundAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected boolean nativeIsRecorded(long annotPtr) {
        return annot(annotPtr).dict.getDictionaryObject(COSName.SOUND) instanceof COSStream;
    }

    @Implementation
    protected boolean nativeUpdateApWithBitmap(long annotPtr, int[] pixels, int width, int height) {
        return setApBitmap(annotPtr, pixels, width, height);
    }
}
