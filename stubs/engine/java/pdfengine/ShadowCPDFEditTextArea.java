/*
 * Stand-in for the native engine behind CPDFEditTextArea: a Robolectric shadow of its natives over
 * the area's EditTextModel; each edit goes through its EditPageModel (undo, page content).
 */
package pdfengine;

import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditCharPlace;
import com.bririzo.core.edit.CPDFEditCharRange;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFEditTextArea.class, isInAndroidSdk = false)
public class ShadowCPDFEditTextArea extends ShadowCPDFEditArea {

    private static EditTextModel area(long areaPtr) {
        return Engine.get(areaPtr);
    }

    private static <T> T edit(long editPagePtr, long areaPtr, EditPageModel.Body<T> body) {
        return ShadowCPDFEditPage.model(editPagePtr).change(areaPtr, true, body);
    }

    @Implementation
    protected RectF nativeGetFrame(long editPagePtr, long areaPtr, boolean isLoadPDFPage) {
        return area(areaPtr).frame();
    }

    @Implementation
    protected boolean nativeSetFrame(long editPagePtr, long areaPtr, RectF frame, boolean isMouseUp, boolean recordUndo) {
        EditPageModel m = ShadowCPDFEditPage.model(editPagePtr);
        boolean record = m.dragStep(isMouseUp) && recordUndo;
        Boolean done = m.change(areaPtr, record, () -> {
            EditTextModel t = area(areaPtr);
            t.setFrame(frame);
            t.changed = true;
            return true;
        });
        return done != null && done;
    }

    @Implementation
    protected boolean nativeIsEmptyArea(long editPagePtr, long areaPtr) {
        return area(areaPtr).isEmpty();
    }

    @Implementation
    protected String nativeGetAllText(long editPagePtr, long areaPtr) {
        return area(areaPtr).allText();
    }

    @Implementation
    protected String nativeGetText(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        EditTextModel t = area(areaPtr);
        return t.text(t.pos(begin), t.pos(end));
    }

    @Implementation
    protected CPDFEditCharItem nativeInsertText(long editPagePtr, long areaPtr, CPDFEditCharPlace place, String text) {
        EditTextModel t = area(areaPtr);
        return edit(editPagePtr, areaPtr, () -> t.item(t.insert(t.pos(place), text == null ? "" : text)));
    }

    @Implementation
    protected CPDFEditCharItem nativeInsertTextRange(long editPagePtr, long areaPtr, CPDFEditCharPlace begin,
                                                     CPDFEditCharPlace end, String text) {
        EditTextModel t = area(areaPtr);
        return edit(editPagePtr, areaPtr, () -> t.item(t.insert(t.delete(t.pos(begin), t.pos(end)), text == null ? "" : text)));
    }

    @Implementation
    protected CPDFEditCharItem nativeDeleteText(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        EditTextModel t = area(areaPtr);
        return edit(editPagePtr, areaPtr, () -> t.item(t.delete(t.pos(begin), t.pos(end))));
    }

    @Implementation
    protected CPDFEditCharItem nativeOnAction(long editPagePtr, long areaPtr, CPDFEditCharPlace place, int action) {
        EditTextModel t = area(areaPtr);
        if (action == CPDFEditTextArea.Action.DO_BACK.id) {
            return edit(editPagePtr, areaPtr, () -> t.item(t.back(t.pos(place))));
        }
        return t.item(t.move(t.pos(place), action));
    }

    @Implementation
    protected CPDFEditCharRange nativeReplaceText(long editPagePtr, long areaPtr, CPDFEditCharPlace begin,
                                                  CPDFEditCharPlace end, String text) {
        EditTextModel t = area(areaPtr);
        return edit(editPagePtr, areaPtr, () -> {
            int[] from = t.delete(t.pos(begin), t.pos(end));
            int[] to = t.insert(from, text == null ? "" : text);
            return new CPDFEditCharRange(t.place(from), t.place(to));
        });
    }

    @Implementation
    protected CPDFEditCharItem nativeSelectCharItemAtPos(long editPagePtr, long areaPtr, float x, float y) {
        EditTextModel t = area(areaPtr);
        return t.item(t.nearest(x, y));
    }

    @Implementation
    protected CPDFEditCharItem nativeGetBeginCharPlace(long editPagePtr, long areaPtr) {
        EditTextModel t = area(areaPtr);
        return t.item(t.begin());
    }

    @Implementation
    protected CPDFEditCharItem nativeGetEndCharPlace(long editPagePtr, long areaPtr) {
        EditTextModel t = area(areaPtr);
        return t.item(t.end());
    }

    @Implementation
    protected CPDFEditSelection[] nativeGetSelections(long editPagePtr, long areaPtr) {
        EditTextModel t = area(areaPtr);
        return t.selections(t.begin(), t.end()).toArray(new CPDFEditSelection[0]);
    }

    @Implementation
    protected CPDFEditSelection[] nativeGetSelectionsInRange(long editPagePtr, long areaPtr, CPDFEditCharPlace begin,
                                                             CPDFEditCharPlace end) {
        EditTextModel t = area(areaPtr);
        return t.selections(t.pos(begin), t.pos(end)).toArray(new CPDFEditSelection[0]);
    }
}
