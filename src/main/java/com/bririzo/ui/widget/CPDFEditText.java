package com.bririzo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.view.Gravity;
import android.widget.EditText;

/**
 * The in-place editor that a page view lays over a text field or free-text annotation. It sits
 * in the box given by setArea (page-view pixels) and paints its own fill and border there.
 */
public class CPDFEditText extends EditText {

    private final RectF area = new RectF();
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CPDFEditText(Context context) {
        super(context);
        setBackground(null);
        setGravity(Gravity.TOP | Gravity.START);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStrokeWidth(0);
    }

    public void setArea(RectF area) {
        this.area.set(area);
    }

    public RectF getArea() {
        return area;
    }

    /**
     * The fill colour with its alpha replaced by alpha (0-255).
     */
    public void setBgColor(int color, int alpha) {
        bgPaint.setColor(color);
        bgPaint.setAlpha(alpha);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setAlign(Layout.Alignment alignment) {
        int horizontal;
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            horizontal = Gravity.CENTER_HORIZONTAL;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            horizontal = Gravity.END;
        } else {
            horizontal = Gravity.START;
        }
        setGravity(horizontal | (getGravity() & Gravity.VERTICAL_GRAVITY_MASK));
    }

    /**
     * The parent lays the editor out over its whole bounds; the editor takes its area instead
     * once one is set.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        if (area.isEmpty()) {
            super.layout(l, t, r, b);
        } else {
            super.layout((int) area.left, (int) area.top, (int) Math.ceil(area.right), (int) Math.ceil(area.bottom));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scrollX = getScrollX();
        float scrollY = getScrollY();
        canvas.drawRect(scrollX, scrollY, scrollX + getWidth(), scrollY + getHeight(), bgPaint);
        if (borderPaint.getStrokeWidth() > 0 && Color.alpha(borderPaint.getColor()) != 0) {
            float half = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(scrollX + half, scrollY + half, scrollX + getWidth() - half, scrollY + getHeight() - half, borderPaint);
        }
        super.onDraw(canvas);
    }
}
