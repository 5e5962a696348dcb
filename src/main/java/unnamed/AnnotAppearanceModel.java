package unnamed;

import android.content.Context;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bririzo.core.annotation.CPDFAnnotation;

import java.security.MessageDigest;
import java.util.Objects;

/**
 * Glide model and signature for the appearance bitmap of one annotation, rendered at the size of
 * targetRect. Two models are equal when they name the same annotation, size and appearance.
 */
public class AnnotAppearanceModel implements Key {

    final Context context;
    final CPDFAnnotation annotation;
    final RectF targetRect;
    final CPDFAnnotation.AppearanceType appearanceType;

    public AnnotAppearanceModel(Context context, CPDFAnnotation annotation, RectF targetRect,
                                CPDFAnnotation.AppearanceType appearanceType) {
        this.context = context;
        this.annotation = annotation;
        // copied, since callers keep changing the rect they pass
        this.targetRect = new RectF(targetRect);
        this.appearanceType = appearanceType;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnnotAppearanceModel)) {
            return false;
        }
        AnnotAppearanceModel other = (AnnotAppearanceModel) o;
        return annotation == other.annotation && targetRect.equals(other.targetRect)
                && appearanceType == other.appearanceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(annotation), targetRect, appearanceType);
    }

    @NonNull
    @Override
    public String toString() {
        return "AnnotAppearanceModel{" + (annotation != null ? annotation.getAnnotPtr() : 0) + ", "
                + targetRect + ", " + appearanceType + "}";
    }
}
