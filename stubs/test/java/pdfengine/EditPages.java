/*
 * Stand-in for the native engine behind CPDFPage.nativeGetEditPage: one edit model (EditPageModel)
 * per page, kept until its edit ends, so every getEditPage of the page works on the same model and
 * history. Edits are written into the page content at each change, so a PDFBox render of the page
 * shows them.
 */
package pdfengine;

import com.bririzo.core.edit.CPDFEditPage;

import org.apache.pdfbox.cos.COSDictionary;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

public final class EditPages {

    /** Live models by page dictionary. */
    private static final Map<COSDictionary, Long> models = new IdentityHashMap<>();

    private EditPages() {
    }

    /**
     * The page's edit page. With isLoadPDFPage a model whose page content was changed by others
     * is read anew.
     */
    public static CPDFEditPage get(PageState page, long docPtr, long pagePtr, boolean isLoadPDFPage) {
        synchronized (models) {
            Long handle = models.get(page.page.getCOSObject());
            EditPageModel model = handle == null ? null : Engine.get(handle);
            try {
                if (model == null) {
                    model = new EditPageModel(docPtr, page.page);
                    model.load();
                    handle = Engine.put(model);
                    model.handle = handle;
                    models.put(page.page.getCOSObject(), handle);
                } else if (isLoadPDFPage && model.isStale()) {
                    model.load();
                }
            } catch (IOException e) {
                return null;
            }
            return new CPDFEditPage(handle);
        }
    }

    /** Ends the model's edit: the next getEditPage of the page reads it anew. */
    static void end(EditPageModel model) {
        synchronized (models) {
            models.remove(model.page.getCOSObject());
            model.ended = true;
        }
    }
}
