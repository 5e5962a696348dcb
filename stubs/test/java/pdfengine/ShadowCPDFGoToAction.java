/*
 * Stand-in for the native engine behind CPDFGoToAction: the action's destination (/D).
 */
package pdfengine;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.action.CPDFGoToAction;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFGoToAction.class, isInAndroidSdk = false)
public class ShadowCPDFGoToAction extends ShadowCPDFAction {

    @Implementation
    protected CPDFDestination nativeGetDestination(long docPtr, long actionPtr) {
        return destination(Engine.get(docPtr), action(actionPtr).getDictionaryObject(COSName.D));
    }
}
