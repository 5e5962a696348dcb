/*
 * Stand-in engine: what the engine keeps for one open document (a CPDFDocument's docPtr).
 */
package pdfengine;

import org.apache.pdfbox.pdmodel.PDDocument;

public class DocState {

    /** The loaded document. */
    public PDDocument pd;
    /** The password that opened it, or null. */
    public String password;
    /** Set by every change, cleared by a save. */
    public boolean dirty;

    public DocState(PDDocument pd, String password) {
        this.pd = pd;
        this.password = password;
    }
}
