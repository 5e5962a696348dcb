/*
 * Stand-in for the native engine behind the areas of CPDFEditPage: one text or image block of an
 * edit page's in-memory model (EditPageModel). An area taken from the page remembers the content
 * operators that drew it; once changed or removed, those are dropped and the area is drawn anew.
 */
package pdfengine;

import android.graphics.RectF;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class EditAreaModel {

    final EditPageModel page;
    /** The engine handle of the area (its areaPtr), 0 for a detached copy. */
    long handle;
    /** Indices of the page's top-level content operators that drew this area; empty for new areas. */
    Set<Integer> ops = new HashSet<>();
    /** Set once the area differs from what those operators draw. */
    boolean changed;

    EditAreaModel(EditPageModel page) {
        this.page = page;
    }

    /** A detached deep copy of the state (for undo and the clipboard). */
    abstract EditAreaModel copy(EditPageModel owner);

    /** Takes over the state of a copy. */
    abstract void set(EditAreaModel from);

    /** Frame in page space (user space, y up: top above bottom). */
    abstract RectF frame();

    /** Moves or resizes the area to a page-space frame. */
    abstract void setFrame(RectF frame);

    /** Appends the content operators that draw the area. */
    abstract void draw(List<Object> out) throws IOException;

    void copyBase(EditAreaModel to) {
        to.ops = new HashSet<>(ops);
        to.changed = changed;
    }

    static RectF normalized(RectF r) {
        return new RectF(Math.min(r.left, r.right), Math.max(r.top, r.bottom),
                Math.max(r.left, r.right), Math.min(r.top, r.bottom));
    }

    static float height(RectF r) {
        return r.top - r.bottom;
    }
}
