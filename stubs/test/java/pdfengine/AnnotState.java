/*
 * Stand-in engine: what the engine keeps for one annotation handle (a CPDFAnnotation's annotPtr):
 * the annotation's dictionary in its document. The handle stays valid while the annotation is off
 * its page, so that it can be put back.
 */
package pdfengine;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.io.UncheckedIOException;

public class AnnotState {

    public final long docPtr;
    public final COSDictionary dict;

    public AnnotState(long docPtr, COSDictionary dict) {
        this.docPtr = docPtr;
        this.dict = dict;
    }

    public DocState doc() {
        return Engine.get(docPtr);
    }

    public PDDocument pd() {
        return doc().pd;
    }

    /** A PDFBox wrapper of the annotation's subtype. */
    public PDAnnotation annot() {
        try {
            return PDAnnotation.createAnnotation(dict);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String subtype() {
        return dict.getNameAsString(org.apache.pdfbox.cos.COSName.SUBTYPE);
    }

    /** Marks the document changed. */
    public void changed() {
        doc().dirty = true;
    }
}
