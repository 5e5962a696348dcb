package com.bririzo.core.utils.keyboard;

/**
 * Inset type masks, equal to androidx WindowInsetsCompat.Type values.
 */
public final class UiType {
    /**
     * WindowInsetsCompat.Type.ime()
     */
    public static final int KEYBOARD = 8;
    /**
     * WindowInsetsCompat.Type.systemBars()
     */
    public static final int ALL_BARS = 7;

    private UiType() {
    }
}
