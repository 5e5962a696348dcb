/*
 * Renders one annotation's appearance into a new ARGB bitmap whose size comes from the model's
 * target rect. It checks the size first, then renders under the page lock, and finally passes the
 * bitmap to the shared delivery step, which hands it on or recycles it.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;

import java.io.IOException;

/**
 * Renders the appearance of the annotation that an {@link AnnotAppearanceModel} names, scaled to
 * fill the model's target size.
 */
public class AnnotLoadData extends AnnotBitmapFetcher {

    private final AnnotAppearanceModel model;

    public AnnotLoadData(AnnotAppearanceModel model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        // The float sizes are truncated toward zero, so a target 0.9 pixels wide gives 0 and fails
        // here before any bitmap is allocated.
        int width = (int) model.targetRect.width();
        int height = (int) model.targetRect.height();
        if (width <= 0 || height <= 0) {
            callback.onLoadFailed(new IOException("empty appearance size: " + model));
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        boolean rendered = false;
        // The annotation is checked and rendered inside one CPDFPage.lockObj block, so it cannot
        // be released between the isValid check and the render.
        synchronized (CPDFPage.lockObj) {
            CPDFAnnotation annotation = model.annotation;
            if (annotation != null && annotation.isValid()) {
                rendered = annotation.renderAppearance(bitmap, model.appearanceType);
            }
        }
        // When rendered is false, the bitmap is recycled and an IOException naming the model is
        // reported. Any failure in this method therefore produces exactly one callback.
        deliver(bitmap, rendered, callback, "appearance not rendered", model);
    }
}
