package com.bririzo.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * System clipboard access and text layout.
 */
public class CPDFTextUtils {

    /**
     * The text of the first item on the system clipboard, or "" when it holds none.
     */
    public static String getClipData(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * Puts plain text on the system clipboard; a null label is stored as "".
     */
    public static void setClipData(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label == null ? "" : label, text));
    }

    /**
     * Lays out text at the given width, or returns null for a negative width.
     */
    public static Layout getStaticLayout(CharSequence text, TextPaint paint, int width, Layout.Alignment alignment,
                                         float spacingMult, float spacingAdd, boolean includePad) {
        if (width < 0) {
            return null;
        }
        CharSequence source = text == null ? "" : text;
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
                .setAlignment(alignment)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(includePad)
                .build();
    }
}
