/*
 * Robolectric test that selects the page's image area and runs the page view's image operations on
 * it in turn, checking the bitmap, frame and clip rect after each. Replacing the image reloads the
 * page's areas, so the area is fetched again by index and later steps work on that new area.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.ui.reader.CPDFPageView.EditImageFuncType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Image areas in the reader's content editing, begun behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEditImageTest {

    /**
     * Taps the area's centre in view pixels, then checks that the editor's active area is this one
     * by comparing native pointers.
     */
    private static CPDFEditImageArea select(EditReader r, int index) {
        CPDFEditImageArea image = (CPDFEditImageArea) r.area(0, index);
        RectF view = r.viewFrame(0, image);
        r.tap(view.centerX(), view.centerY());
        assertEquals(image.getPtr(), r.editor().getActiveArea().getPtr());
        return image;
    }

    @Test
    public void imageOperationsChangeTheSelectedImage() throws Exception {
        EditReader r = EditReader.editing();
        CPDFPageView page = r.page(0);
        float s = page.getScaleValue();
        CPDFEditImageArea image = select(r, 1);
        // Each mirror moves a different quarter of the bitmap to its top left corner, so the
        // colour at (0, 0) shows which mirror ran.
        page.operateEditImageArea(EditImageFuncType.HORIZENTAL_MIRROR, null);
        assertEquals(EditReader.BLUE, image.getImage().getPixel(0, 0));
        page.operateEditImageArea(EditImageFuncType.VERTICLE_MIRROR, null);
        assertEquals(EditReader.YELLOW, image.getImage().getPixel(0, 0));
        page.operateEditImageArea(EditImageFuncType.ROTATE, 90f);   // about its centre (360, 300)
        // A 90 degree turn about (360, 300) makes the 320 by 200 frame 200 by 320: left 360 - 100
        // = 260, right 460, top 300 + 160 = 460, bottom 140. The bitmap itself is turned too.
        assertEquals(new RectF(260, 460, 460, 140), image.getFrame(false));
        assertEquals(20, image.getImage().getWidth());

        page.operateEditImageArea(EditImageFuncType.ENTER_CROP, null);
        RectF view = r.viewFrame(0, image);
        r.drag(view.left, view.top, 10, 20);   // the crop frame's top left corner
        page.operateEditImageArea(EditImageFuncType.CROP, null);
        assertFalse(r.editor().isCropping());
        // Dragging the crop corner by (10, 20) view pixels moves the clip's left right by 10 / s
        // and its top down by 20 / s, while the frame is kept.
        assertEquals(new RectF(260 + 10 / s, 460 - 20 / s, 460, 140), image.getClipRect());
        assertEquals(new RectF(260, 460, 460, 140), image.getFrame(false));

        select(r, 1);
        page.operateEditImageArea(EditImageFuncType.TRANCPARENCY, 0.5f);
        // An opacity of 0.5 gives alpha 0.5 * 255 = 127.5, so 128 within one.
        assertEquals(128, Color.alpha(image.getImage().getPixel(0, 0)), 1);
        File saved = new File(r.activity.getFilesDir(), "saved.png");
        assertTrue(page.operateEditImageArea(EditImageFuncType.EXTRACT_IMAGE, saved.getAbsolutePath()));
        // Reading the saved PNG back gives the same top left pixel as the area's bitmap.
        assertEquals(image.getImage().getPixel(0, 0), BitmapFactory.decodeFile(saved.getPath()).getPixel(0, 0));

        Bitmap green = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(EditReader.GREEN);
        File file = new File(r.activity.getFilesDir(), "green.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(page.operateEditImageArea(EditImageFuncType.REPLACE, file.getAbsolutePath()));
        long old = image.getPtr();
        r.waitFor(() -> r.area(0, 1).getPtr() != old);   // the page's areas are reloaded
        // The old wrapper's pointer no longer matches, so the area is fetched again by index.
        image = (CPDFEditImageArea) r.area(0, 1);
        assertEquals(EditReader.GREEN, image.getImage().getPixel(5, 5));
        RectF clip = new RectF(260 + 10 / s, 460 - 20 / s, 460, 0);   // the square image fits the crop's width
        clip.bottom = clip.top - clip.width();
        // Replacing keeps the crop's top left and width: the 10 by 10 image becomes a square as
        // wide as the crop, its bottom one width below its top.
        assertEquals(clip, image.getFrame(false));

        select(r, 1);
        page.operateEditImageArea(EditImageFuncType.COPY, null);
        // After a copy the page reports area info type 2 for the copied image.
        assertEquals(2, page.getAreaInfoType());
        // Pastes at page point (20, 500) with the copied size, which the page view reports through
        // its copy text area getters even for an image.
        page.pasteEditImageArea(new PointF(20, 500), page.getCopyTextAreaWidth(), page.getCopyTextAreaHeight());
        r.waitFor(() -> page.getEditAreas().size() == 3);
        CPDFEditImageArea pasted = (CPDFEditImageArea) page.getEditAreas().get(2);
        assertEquals(EditReader.GREEN, pasted.getImage().getPixel(5, 5));
        assertEquals(clip.width(), pasted.getFrame(false).width(), 0.5f);
        // The pasted area becomes the active one, so the delete below removes it and not the
        // replaced image.
        assertEquals(pasted.getPtr(), r.editor().getActiveArea().getPtr());
        page.operateEditImageArea(EditImageFuncType.DELETE, null);
        r.waitFor(() -> page.getEditAreas().size() == 2);
        assertEquals(image.getPtr(), page.getEditAreas().get(1).getPtr());
    }
}
