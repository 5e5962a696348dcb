/*
 * Describes one page bitmap by its file, page index, crop margins, output size and load flags, and
 * turns these into Glide's memory-cache identity and disk-cache key. Glide can therefore reuse a
 * render only for an identical request. The page fetcher adds the crops to the size to get the
 * full page size, and renders the region using the page object carried here.
 */
package unnamed;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bririzo.core.page.CPDFPage;

import java.security.MessageDigest;
import java.util.Objects;

/**
 * Glide model and signature for one page bitmap: the part of the page that is width x height
 * pixels after cutting cropLeft/cropTop/cropRight/cropBottom pixels off the page drawn at full
 * size. Two sources are equal when they name the same file, page and region.
 */
public class AnnotSource implements Key {

    final String fileName;
    final Uri uri;
    final String absolutePath;
    /**
     * The page object is only used for rendering. It takes no part in equals, hashCode or the
     * cache key, so two sources that differ only in their CPDFPage instance are equal.
     */
    final CPDFPage page;
    final int pageIndex;
    /**
     * Crop margins are in pixels of the page drawn at full size. For example, cropLeft 100, width
     * 400 and cropRight 100 mean a full page 600 pixels wide, with this bitmap covering x 100 to
     * 500.
     */
    final int cropTop;
    final int cropBottom;
    final int cropLeft;
    final int cropRight;
    final int width;
    final int height;
    /**
     * The load flags take part in equality, so the same region requested with a different priority
     * or flag is a separate cache entry.
     */
    final int priority;
    final boolean preload;
    final boolean isThumbnail;
    final boolean lowPriority;

    public AnnotSource(String fileName, Uri uri, String absolutePath, CPDFPage page, int pageIndex,
                       int cropTop, int cropBottom, int cropLeft, int cropRight, int width, int height,
                       int priority, boolean preload, boolean isThumbnail, boolean lowPriority) {
        this.fileName = fileName;
        this.uri = uri;
        this.absolutePath = absolutePath;
        this.page = page;
        this.pageIndex = pageIndex;
        this.cropTop = cropTop;
        this.cropBottom = cropBottom;
        this.cropLeft = cropLeft;
        this.cropRight = cropRight;
        this.width = width;
        this.height = height;
        this.priority = priority;
        this.preload = preload;
        this.isThumbnail = isThumbnail;
        this.lowPriority = lowPriority;
    }

    /**
     * The disk key is the UTF-8 form of toString, so any change to toString's format also changes
     * every disk cache key.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(toString().getBytes(CHARSET));
    }

    /**
     * Every field except page is compared. Nullable name, Uri and path are compared with
     * Objects.equals, so two nulls match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnnotSource)) {
            return false;
        }
        AnnotSource other = (AnnotSource) o;
        return pageIndex == other.pageIndex && cropTop == other.cropTop && cropBottom == other.cropBottom
                && cropLeft == other.cropLeft && cropRight == other.cropRight && width == other.width
                && height == other.height && priority == other.priority && preload == other.preload
                && isThumbnail == other.isThumbnail && lowPriority == other.lowPriority
                && Objects.equals(fileName, other.fileName) && Objects.equals(uri, other.uri)
                && Objects.equals(absolutePath, other.absolutePath);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping equal sources in the same bucket.
        return Objects.hash(fileName, uri, absolutePath, pageIndex, cropTop, cropBottom, cropLeft, cropRight,
                width, height, priority, preload, isThumbnail, lowPriority);
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the same fields as equals, so sources that are equal also produce equal disk keys.
        return "AnnotSource{" + absolutePath + ", " + uri + ", " + fileName + ", page " + pageIndex
                + ", crop " + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom
                + ", " + width + "x" + height + ", priority " + priority + ", " + preload + ","
                + isThumbnail + "," + lowPriority + "}";
    }
}
