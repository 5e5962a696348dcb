package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;

/**
 * A fetcher that renders its bitmap from the local document; the subclass says what is rendered.
 */
abstract class AnnotBitmapFetcher implements DataFetcher<Bitmap> {

    /**
     * Hands the bitmap to the callback when it was rendered; otherwise recycles it and reports the
     * load of model as failed.
     */
    static void deliver(Bitmap bitmap, boolean rendered, DataCallback<? super Bitmap> callback,
                        String failure, Object model) {
        if (rendered) {
            callback.onDataReady(bitmap);
        } else {
            bitmap.recycle();
            callback.onLoadFailed(new IOException(failure + ": " + model));
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
