/*
 * Stand-in for the native engine behind CPDFUriAction: the action's URI (/URI).
 */
package pdfengine;

import com.bririzo.core.document.action.CPDFUriAction;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFUriAction.class, isInAndroidSdk = false)
public class ShadowCPDFUriAction extends ShadowCPDFAction {

    @Implementation
    protected String nativeGetUri(long actionPtr) {
        return action(actionPtr).getString(COSName.URI);
    }
}
