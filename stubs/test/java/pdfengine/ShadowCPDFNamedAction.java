/*
 * Stand-in for the native engine behind CPDFNamedAction: the action's name (/N).
 */
package pdfengine;

import com.bririzo.core.document.action.CPDFNamedAction;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFNamedAction.class, isInAndroidSdk = false)
public class ShadowCPDFNamedAction extends ShadowCPDFAction {

    @Implementation
    protected String nativeGetNamedAction(long actionPtr) {
        return action(actionPtr).getNameAsString(COSName.N);
    }
}
