package com.bririzo.core.edit;

import android.graphics.PointF;

/**
 * A cursor position in a text area: its character place and the bottom and top points of the
 * caret in page space (either may be null).
 */
public class CPDFEditCharItem {
    private CPDFEditCharPlace place;
    private PointF lowPoint;
    private PointF highPoint;

    public CPDFEditCharItem(CPDFEditCharPlace place, PointF lowPoint, PointF highPoint) {
        this.place = place;
        this.lowPoint = lowPoint;
        this.highPoint = highPoint;
    }

    public CPDFEditCharPlace getPlace() {
        return place;
    }

    public PointF getLowPoint() {
        return lowPoint;
    }

    public PointF getHighPoint() {
        return highPoint;
    }

    /**
     * Two items are equal when they stand at the same character place.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CPDFEditCharItem)) {
            return false;
        }
        CPDFEditCharPlace otherPlace = ((CPDFEditCharItem) o).place;
        return place == null ? otherPlace == null : place.equals(otherPlace);
    }

    @Override
    public int hashCode() {
        return place == null ? 0 : place.hashCode();
    }
}
