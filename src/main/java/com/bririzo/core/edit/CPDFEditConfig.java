/*
 * Holds immutable look settings for content editing, filled once from a Builder whose fields start
 * at built-in defaults or are copied from an existing config. CPDFEditManager hands out a Builder
 * through getEditConfigBuilder and takes the built config back in updateEditConfig. The Builder
 * has setters only for the three handle drawables and the touch-node radius; every other value
 * keeps its default or the value copied from the source config. Dash arrays pass by reference from
 * Builder to config and back, so one array instance can be shared by several configs and builders.
 */
package com.bririzo.core.edit;

/**
 * Look of the content-edit UI (area borders, crop frame, cursor, touch nodes, selection handles,
 * screenshot box, replace highlight). Sizes are in pixels. Built with {@link Builder}.
 */
public class CPDFEditConfig {
    /**
     * All fields are final and set only in the private constructor, so a config never changes
     * after build; a new look needs a Builder and a fresh build.
     */
    private final float defaultBoardWidth;
    private final int defaultBoardColor;
    /**
     * This and the other dash arrays hold the Builder's own array instances, not copies.
     */
    private final float[] defaultBorderDashArr;
    private final int focusBorderColor;
    private final float focusBorderWidth;
    private final int cropImageBorderColor;
    private final float cropImageBorderWidth;
    private final float[] imageCropBorderDashArr;
    private final float cursorWidth;
    private final int cursorColor;
    private final float touchNodeRadius;
    private final int touchNodeColor;
    /**
     * Drawable resource ids; they are 0 when the Builder never set them.
     */
    private final int selectDrawableRes;
    private final int selectLeftDrawableRes;
    private final int selectRightDrawableRes;
    private final int whenKeyboardShownMarginBottom;
    private final int screenshotRectColor;
    private final int screenshotBorderColor;
    private final float[] screenshotBorderDashArr;
    private final int replaceColor;

    /**
     * Copies each Builder field one to one; the Builder stays usable afterwards.
     */
    private CPDFEditConfig(Builder builder) {
        defaultBoardWidth = builder.defaultBoardWidth;
        defaultBoardColor = builder.defaultBoardColor;
        defaultBorderDashArr = builder.defaultBorderDashArr;
        focusBorderColor = builder.focusBorderColor;
        focusBorderWidth = builder.focusBorderWidth;
        cropImageBorderColor = builder.cropImageBorderColor;
        cropImageBorderWidth = builder.cropImageBorderWidth;
        imageCropBorderDashArr = builder.imageCropBorderDashArr;
        cursorWidth = builder.cursorWidth;
        cursorColor = builder.cursorColor;
        touchNodeRadius = builder.touchNodeRadius;
        touchNodeColor = builder.touchNodeColor;
        selectDrawableRes = builder.selectDrawableRes;
        selectLeftDrawableRes = builder.selectLeftDrawableRes;
        selectRightDrawableRes = builder.selectRightDrawableRes;
        whenKeyboardShownMarginBottom = builder.whenKeyboardShownMarginBottom;
        screenshotRectColor = builder.screenshotRectColor;
        screenshotBorderColor = builder.screenshotBorderColor;
        screenshotBorderDashArr = builder.screenshotBorderDashArr;
        replaceColor = builder.replaceColor;
    }

    public float getDefaultBoardWidth() {
        return defaultBoardWidth;
    }

    public int getDefaultBoardColor() {
        return defaultBoardColor;
    }

    /**
     * Null for a solid border.
     */
    public float[] getDefaultBorderDashArr() {
        // Returns the stored array itself, so writing into it changes this config and every config
        // or Builder that holds the same instance.
        return defaultBorderDashArr;
    }

    public int getFocusBorderColor() {
        return focusBorderColor;
    }

    public float getFocusBorderWidth() {
        return focusBorderWidth;
    }

    public int getCropImageBorderColor() {
        return cropImageBorderColor;
    }

    public float getCropImageBorderWidth() {
        return cropImageBorderWidth;
    }

    /**
     * Null for a solid border.
     */
    public float[] getImageCropBorderDashArr() {
        return imageCropBorderDashArr;
    }

    public float getCursorWidth() {
        return cursorWidth;
    }

    public int getCursorColor() {
        return cursorColor;
    }

    public float getTouchNodeRadius() {
        return touchNodeRadius;
    }

    public int getTouchNodeColor() {
        return touchNodeColor;
    }

    public int getSelectDrawableRes() {
        return selectDrawableRes;
    }

    public int getSelectLeftDrawableRes() {
        return selectLeftDrawableRes;
    }

    public int getSelectRightDrawableRes() {
        return selectRightDrawableRes;
    }

    public int getWhenKeyboardShownMarginBottom() {
        return whenKeyboardShownMarginBottom;
    }

    public int getScreenshotRectColor() {
        return screenshotRectColor;
    }

    public int getScreenshotBorderColor() {
        return screenshotBorderColor;
    }

    /**
     * Returns the shared array like the other dash getters; the Builder default is a dash pattern,
     * not null.
     */
    public float[] getScreenshotBorderDashArr() {
        return screenshotBorderDashArr;
    }

    public int getReplaceColor() {
        return replaceColor;
    }

    public static class Builder {
        /**
         * Defaults when a Builder starts empty: 2 px borders and cursor, a 10 px touch-node
         * radius, and the pattern {10, 5} on all three dashed borders.
         */
        private float defaultBoardWidth = 2f;
        /**
         * Colours are ARGB ints; 0xFF in the top byte makes these defaults opaque.
         */
        private int defaultBoardColor = 0xFF9E9E9E;
        private float[] defaultBorderDashArr = new float[]{10f, 5f};
        private int focusBorderColor = 0xFF1460F3;
        private float focusBorderWidth = 2f;
        private int cropImageBorderColor = 0xFF1460F3;
        private float cropImageBorderWidth = 2f;
        private float[] imageCropBorderDashArr = new float[]{10f, 5f};
        private float cursorWidth = 2f;
        private int cursorColor = 0xFF1460F3;
        private float touchNodeRadius = 10f;
        private int touchNodeColor = 0xFF1460F3;
        /**
         * No default is given, so the three handle drawables stay 0 unless set.
         */
        private int selectDrawableRes;
        private int selectLeftDrawableRes;
        private int selectRightDrawableRes;
        private int whenKeyboardShownMarginBottom = 100;
        /**
         * Top byte 0x33 is 51 of 255, about 20 % alpha, so the screenshot fill is translucent
         * while its border 0xFF1460F3 is opaque.
         */
        private int screenshotRectColor = 0x331460F3;
        private int screenshotBorderColor = 0xFF1460F3;
        private float[] screenshotBorderDashArr = new float[]{10f, 5f};
        /**
         * Alpha 0x66 is 102 of 255, about 40 %, giving a translucent highlight.
         */
        private int replaceColor = 0x66FFD700;

        public Builder() {
        }

        /**
         * Starts from the values of an existing config.
         */
        public Builder(CPDFEditConfig config) {
            // Copies every field, the drawable ids and the dash array references included, so
            // build() with no setter calls yields a config equal in every value to the source.
            defaultBoardWidth = config.defaultBoardWidth;
            defaultBoardColor = config.defaultBoardColor;
            defaultBorderDashArr = config.defaultBorderDashArr;
            focusBorderColor = config.focusBorderColor;
            focusBorderWidth = config.focusBorderWidth;
            cropImageBorderColor = config.cropImageBorderColor;
            cropImageBorderWidth = config.cropImageBorderWidth;
            imageCropBorderDashArr = config.imageCropBorderDashArr;
            cursorWidth = config.cursorWidth;
            cursorColor = config.cursorColor;
            touchNodeRadius = config.touchNodeRadius;
            touchNodeColor = config.touchNodeColor;
            selectDrawableRes = config.selectDrawableRes;
            selectLeftDrawableRes = config.selectLeftDrawableRes;
            selectRightDrawableRes = config.selectRightDrawableRes;
            whenKeyboardShownMarginBottom = config.whenKeyboardShownMarginBottom;
            screenshotRectColor = config.screenshotRectColor;
            screenshotBorderColor = config.screenshotBorderColor;
            screenshotBorderDashArr = config.screenshotBorderDashArr;
            replaceColor = config.replaceColor;
        }

        /**
         * Drawable of the cursor handle.
         */
        public Builder setSelectDrawableRes(int selectDrawableRes) {
            // Each setter returns this so calls can be chained before build().
            this.selectDrawableRes = selectDrawableRes;
            return this;
        }

        /**
         * Drawable of the left selection handle.
         */
        public Builder setSelectLeftDrawableRes(int selectLeftDrawableRes) {
            this.selectLeftDrawableRes = selectLeftDrawableRes;
            return this;
        }

        /**
         * Drawable of the right selection handle.
         */
        public Builder setSelectRightDrawableRes(int selectRightDrawableRes) {
            this.selectRightDrawableRes = selectRightDrawableRes;
            return this;
        }

        public Builder setTouchNodeRadius(float touchNodeRadius) {
            // No range check: a zero or negative radius is stored as given.
            this.touchNodeRadius = touchNodeRadius;
            return this;
        }

        public CPDFEditConfig build() {
            // Each call makes a new config from the current values; setter calls made later do not
            // reach configs already built.
            return new CPDFEditConfig(this);
        }
    }
}
