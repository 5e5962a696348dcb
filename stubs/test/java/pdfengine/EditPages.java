/*
 * Compile-only placeholder for the stand-in of the engine's edit pages (helper I writes the real
 * one); no edit page is handed out.
 */
package pdfengine;

import com.bririzo.core.edit.CPDFEditPage;

public final class EditPages {

    private EditPages() {
    }

    public static CPDFEditPage get(PageState page, long docPtr, long pagePtr, boolean isLoadPDFPage) {
        return null;
    }
}
