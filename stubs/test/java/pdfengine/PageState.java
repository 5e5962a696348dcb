/*
 * Stand-in engine: what the engine keeps for one page handle (a CPDFPage's pagePtr).
 */
package pdfengine;

import org.apache.pdfbox.pdmodel.PDPage;

public class PageState {

    public final long docPtr;
    public final PDPage page;

    public PageState(long docPtr, PDPage page) {
        this.docPtr = docPtr;
        this.page = page;
    }

    public DocState doc() {
        return Engine.get(docPtr);
    }

    /** The page's index in its document now, or -1 once it is removed. */
    public int index() {
        return doc().pd.getPages().indexOf(page);
    }
}
