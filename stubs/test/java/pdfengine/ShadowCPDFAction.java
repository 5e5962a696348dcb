/*
 * Stand-in for the native engine behind CPDFAction: an actionPtr is a handle to the action
 * dictionary; its type comes from /S.
 */
package pdfengine;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.action.CPDFAction;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@Implements(value = CPDFAction.class, isInAndroidSdk = false)
public class ShadowCPDFAction {

    /** Action types (/S) in the order of the PDF specification, from id 1. */
    private static final List<String> TYPES = Arrays.asList("GoTo", "GoToR", "GoToE", "Launch", "Thread", "URI",
            "Sound", "Movie", "Hide", "Named", "SubmitForm", "ResetForm", "ImportData", "JavaScript",
            "SetOCGState", "Rendition", "Trans", "GoTo3DView");

    /** A handle to an action dictionary, the same for the same dictionary; 0 for none. */
    static long handle(COSBase action) {
        return action instanceof COSDictionary ? Engine.handleOf(action) : 0;
    }

    static COSDictionary action(long actionPtr) {
        return Engine.get(actionPtr);
    }

    /** The page index of a destination (explicit or named) in the document, or null. */
    static CPDFDestination destination(DocState doc, COSBase dest) {
        try {
            PDDestination destination = dest == null ? null : PDDestination.create(dest);
            if (destination instanceof PDNamedDestination) {
                destination = doc.pd.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
            }
            if (!(destination instanceof PDPageDestination)) {
                return null;
            }
            PDPageDestination pageDest = (PDPageDestination) destination;
            int index = pageDest.getPage() != null ? doc.pd.getPages().indexOf(pageDest.getPage()) : pageDest.getPageNumber();
            return index >= 0 && index < doc.pd.getNumberOfPages() ? new CPDFDestination(index) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static int nativeGetActionType(long actionPtr) {
        return TYPES.indexOf(action(actionPtr).getNameAsString(COSName.S)) + 1;
    }
}
