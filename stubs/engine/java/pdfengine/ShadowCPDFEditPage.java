/*
 * Stand-in for the native engine behind CPDFEditPage: a Robolectric shadow of its natives over the
 * page's EditPageModel (handle editPagePtr); areas are handles into the same engine map.
 */
package pdfengine;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharRange;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Robolectric runs these methods in place of the natives of CPDFEditPage, acting on the
 * EditPageModel that Engine holds under editPagePtr. Areas live as handles in the model's order
 * list, and the listing methods wrap each handle of the wanted model type in a new
 * CPDFEditTextArea or CPDFEditImageArea. Creating, removing, pasting or replacing an area runs
 * inside the model's change call, which sets the undo record and the returned value. Copying
 * stores a Clip with a copy of the area in Engine and returns its handle, or 0 when the area is
 * not on the page. Paste and getAreaInfoType read that Clip back, with type 1 for text and 2 for
 * an image. Search fills the model's found list, which getFindSelections returns until findClose
 * clears it. Both endEdit and release pass the model to EditPages.end.
 */
@Implements(value = CPDFEditPage.class, isInAndroidSdk = false)
public class ShadowCPDFEditPage {

    static EditPageModel model(long editPagePtr) {
        return Engine.get(editPagePtr);
    }

    @Implementation
    protected void nativeSetEditUndoRedoCallback(long editPagePtr, CPDFEditPage.EditUndoRedoCallback callback) {
        model(editPagePtr).callback = callback;
    }

    @Implementation
    protected boolean nativeCanUndo(long editPagePtr) {
        return model(editPagePtr).canUndo();
    }

    @Implementation
    protected boolean nativeCanRedo(long editPagePtr) {
        return model(editPagePtr).canRedo();
    }

    @Implementation
    protected CPDFEditArea nativeUndo(long editPagePtr) {
        return model(editPagePtr).undo();
    }

    @Implementation
    protected CPDFEditArea nativeRedo(long editPagePtr) {
        return model(editPagePtr).redo();
    }

    @Implementation
    protected CPDFEditTextArea[] nativeGetEditTextAreas(long editPagePtr) {
        EditPageModel m = model(editPagePtr);
        List<CPDFEditTextArea> list = new ArrayList<>();
        for (Long h : m.order) {
            if (m.area(h) instanceof EditTextModel) {
                list.add(new CPDFEditTextArea(editPagePtr, h));
            }
        }
        return list.toArray(new CPDFEditTextArea[0]);
    }

    @Implementation
    protected CPDFEditImageArea[] nativeGetEditImageAreas(long editPagePtr) {
        EditPageModel m = model(editPagePtr);
        List<CPDFEditImageArea> list = new ArrayList<>();
        for (Long h : m.order) {
            if (m.area(h) instanceof EditImageModel) {
                list.add(new CPDFEditImageArea(editPagePtr, h));
            }
        }
        return list.toArray(new CPDFEditImageArea[0]);
    }

    private static EditTextModel newTextArea(EditPageModel m, RectF frame, String fontName, float fontSize, int argb,
                                             boolean isBold, boolean isItalic, int alignType) {
        EditTextModel t = new EditTextModel(m);
        t.font = m.standardFont(fontName, isBold, isItalic);
        t.size = fontSize;
        t.color = argb;
        t.frame = EditAreaModel.normalized(frame);
        t.wrap = true;
        t.wrapWidth = t.frame.width();
        t.align = alignType;
        t.laidOut = true;
        t.changed = true;
        t.sections.add(new ArrayList<>());
        t.refresh();
        return t;
    }

    @Implementation
    protected CPDFEditTextArea nativeCreateNewTextArea(long editPagePtr, RectF frame, String fontName, float fontSize,
                                                       int textColor, int opacity, boolean isBold, boolean isItalic, int alignType) {
        EditPageModel m = model(editPagePtr);
        return m.change(0, true, () -> (CPDFEditTextArea) m.wrap(m.add(newTextArea(m, frame, fontName, fontSize,
                (opacity & 0xFF) << 24 | (textColor & 0xFFFFFF), isBold, isItalic, alignType))));
    }

    private static CPDFEditImageArea newImageArea(EditPageModel m, RectF frame, BufferedImage pixels) {
        if (pixels == null) {
            return null;
        }
        return m.change(0, true, () -> {
            EditImageModel a = new EditImageModel(m);
            a.frame = EditAreaModel.normalized(frame);
            a.clip = new RectF(a.frame);
            a.setPixels(pixels);
            return (CPDFEditImageArea) m.wrap(m.add(a));
        });
    }

    private static BufferedImage read(String imagePath) {
        try {
            return ImageIO.read(new File(imagePath));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected CPDFEditImageArea nativeCreateNewImageAreaWithBitmap(long editPagePtr, RectF frame, Bitmap bitmap) {
        return newImageArea(model(editPagePtr), frame, EditImageModel.fromBitmap(bitmap));
    }

    @Implementation
    protected CPDFEditImageArea nativeCreateNewImageAreaWithPath(long editPagePtr, RectF frame, String imagePath, String password) {
        return newImageArea(model(editPagePtr), frame, read(imagePath));
    }

    @Implementation
    protected CPDFEditTextArea nativePasteTextAreaNoStyle(long editPagePtr, String content, RectF frame, String fontName,
                                                          float fontSize, int textColor) {
        EditPageModel m = model(editPagePtr);
        return m.change(0, true, () -> {
            EditTextModel t = newTextArea(m, frame, fontName, fontSize, textColor, false, false, 0);
            t.insert(t.begin(), content == null ? "" : content);
            return (CPDFEditTextArea) m.wrap(m.add(t));
        });
    }

    @Implementation
    protected long nativeCopyArea(long editPagePtr, long areaPtr) {
        EditPageModel m = model(editPagePtr);
        synchronized (m) {
            return m.order.contains(areaPtr) ? Engine.put(new EditPageModel.Clip(m.area(areaPtr).copy(m))) : 0;
        }
    }

    @Implementation
    protected long nativeCutArea(long editPagePtr, long areaPtr) {
        long clip = nativeCopyArea(editPagePtr, areaPtr);
        if (clip != 0) {
            EditPageModel m = model(editPagePtr);
            m.change(areaPtr, true, () -> m.order.remove(Long.valueOf(areaPtr)));
        }
        return clip;
    }

    @Implementation
    protected int nativeGetAreaInfoType(long editPagePtr, long clipboardHandle) {
        Object clip = Engine.get(clipboardHandle);
        if (!(clip instanceof EditPageModel.Clip)) {
            return 0;
        }
        return ((EditPageModel.Clip) clip).area instanceof EditTextModel ? 1 : 2;
    }

    /** The clipboard's area as a new area of this page, its top left at the frame's (a sized frame sizes it too). */
    private static <T extends CPDFEditArea> T paste(long editPagePtr, long clipboardHandle, RectF frame, Class<? extends EditAreaModel> kind) {
        Object clip = Engine.get(clipboardHandle);
        if (!(clip instanceof EditPageModel.Clip) || !kind.isInstance(((EditPageModel.Clip) clip).area)) {
            return null;
        }
        EditPageModel m = model(editPagePtr);
        return m.change(0, true, () -> {
            EditAreaModel a = ((EditPageModel.Clip) clip).area.copy(m);
            a.ops = new HashSet<>();
            a.changed = true;
            RectF f = EditAreaModel.normalized(frame);
            RectF old = a.frame();
            if (f.width() < 0.01f && EditAreaModel.height(f) < 0.01f) {
                f = new RectF(f.left, f.top, f.left + old.width(), f.top - EditAreaModel.height(old));
            }
            a.setFrame(f);
            @SuppressWarnings("unchecked")
            T area = (T) m.wrap(m.add(a));
            return area;
        });
    }

    @Implementation
    protected CPDFEditTextArea nativePasteTextArea(long editPagePtr, long clipboardHandle, RectF frame) {
        return paste(editPagePtr, clipboardHandle, frame, EditTextModel.class);
    }

    @Implementation
    protected CPDFEditImageArea nativePasteImageArea(long editPagePtr, long clipboardHandle, RectF frame) {
        return paste(editPagePtr, clipboardHandle, frame, EditImageModel.class);
    }

    @Implementation
    protected boolean nativeRemoveArea(long editPagePtr, long areaPtr) {
        EditPageModel m = model(editPagePtr);
        Boolean removed = m.change(areaPtr, true, () -> m.order.remove(Long.valueOf(areaPtr)));
        return removed != null && removed;
    }

    private static CPDFEditImageArea replace(long editPagePtr, long areaPtr, RectF clipRect, BufferedImage pixels) {
        EditPageModel m = model(editPagePtr);
        if (pixels == null || !m.order.contains(areaPtr)) {
            return null;
        }
        return m.change(areaPtr, true, () -> {
            EditImageModel old = m.area(areaPtr);
            EditImageModel a = new EditImageModel(m);
            a.frame = EditAreaModel.normalized(clipRect != null ? clipRect : old.clipRect());
            a.clip = new RectF(a.frame);
            a.setPixels(pixels);
            int index = m.order.indexOf(areaPtr);
            m.add(a);
            m.order.remove(Long.valueOf(a.handle));
            m.order.set(index, a.handle);
            return (CPDFEditImageArea) m.wrap(a.handle);
        });
    }

    @Implementation
    protected CPDFEditImageArea nativeReplaceImageAreaWithBitmap(long editPagePtr, long areaPtr, RectF clipRect, Bitmap bitmap) {
        return replace(editPagePtr, areaPtr, clipRect, EditImageModel.fromBitmap(bitmap));
    }

    @Implementation
    protected CPDFEditImageArea nativeReplaceImageAreaWithPath(long editPagePtr, long areaPtr, RectF clipRect,
                                                              String imagePath, String password) {
        return replace(editPagePtr, areaPtr, clipRect, read(imagePath));
    }

    @Implementation
    protected boolean nativeFindStart(long editPagePtr, String keyword, int searchMode, int startIndex) {
        EditPageModel m = model(editPagePtr);
        synchronized (m) {
            List<CPDFEditFindSelection> found = new ArrayList<>();
            for (Long h : m.order) {
                if (!(m.area(h) instanceof EditTextModel)) {
                    continue;
                }
                EditTextModel t = m.area(h);
                for (int[][] hit : t.find(keyword, searchMode)) {
                    found.add(new CPDFEditFindSelection(new CPDFEditTextArea(editPagePtr, h),
                            new CPDFEditCharRange(t.place(hit[0]), t.place(hit[1])), t.rects(hit[0], hit[1])));
                }
            }
            m.found = found;
            return true;   // the search started; getFindSelections tells whether there were hits
        }
    }

    @Implementation
    protected CPDFEditFindSelection[] nativeGetFindSelections(long editPagePtr) {
        List<CPDFEditFindSelection> found = model(editPagePtr).found;
        return found == null ? null : found.toArray(new CPDFEditFindSelection[0]);
    }

    @Implementation
    protected void nativeFindClose(long editPagePtr) {
        model(editPagePtr).found = null;
    }

    @Implementation
    protected void nativeEndEdit(long editPagePtr) {
        EditPages.end(model(editPagePtr));
    }

    @Implementation
    protected void nativeRelease(long editPagePtr) {
        EditPages.end(model(editPagePtr));
    }
}
