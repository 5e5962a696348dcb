package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bririzo.core.page.CPDFPage;

import java.io.IOException;

/**
 * Renders the region of the page that an {@link AnnotSource} names. Annotations are left out:
 * the page view draws them itself.
 */
public class AnnotDataHolder extends AnnotBitmapFetcher {

    private final AnnotSource source;

    public AnnotDataHolder(AnnotSource source) {
        this.source = source;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        if (source.width <= 0 || source.height <= 0) {
            callback.onLoadFailed(new IOException("empty page region: " + source));
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888);
        // The page is drawn at its full size, shifted so the region's top-left lands on the
        // bitmap's origin.
        int fullWidth = source.cropLeft + source.width + source.cropRight;
        int fullHeight = source.cropTop + source.height + source.cropBottom;
        boolean rendered = false;
        synchronized (CPDFPage.lockObj) {
            CPDFPage page = source.page;
            RectF size = page != null && page.isValid() ? page.getSize() : null;
            if (size != null && size.width() > 0) {
                rendered = page.renderPage(bitmap, fullWidth / size.width(), fullWidth, fullHeight,
                        -source.cropLeft, -source.cropTop, 0, 0, source.width, source.height, 0, false, true);
            }
        }
        deliver(bitmap, rendered, callback, "page not rendered", source);
    }
}
