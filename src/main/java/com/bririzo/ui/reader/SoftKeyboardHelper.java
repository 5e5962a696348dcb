package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PointF;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;

import com.bririzo.core.edit.KeyboardInputListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoftKeyboardHelper {

    private ReaderView readerView;
    private CPDFPageView currentPageView = null;
    private PointF touchPoint = new PointF();
    private int caretHeight = 100;
    public static float pendingScrollY;
    private boolean initialized = true;
    private int lastScrollAmount = 0;
    private float scrollDelta;
    private int viewportHeight;
    static class KeyboardInputConnection extends  BaseInputConnection {
        private View hostView;
        private CharSequence composingText;
        private int composingLength;
        private boolean composing;
        private boolean recording;
        private int cursorOffset;
        private KeyboardType keyboardType = KeyboardType.KEYBOARD_OTHERS;
        private final KeyboardInputListener inputListener;

        private final String sogouImeName = "com.sohu.inputmethod.sogou/.SogouIME";
        private final String sogouXiaomiImeName = "com.sohu.inputmethod.sogou.xiaomi/.SogouIME";
        private final String honeyBoardImeName = "com.samsung.android.honeyboard/.service.HoneyBoardService";
        private final String googleLatinImeName = "com.google.android.inputmethod.latin";
        private final String swypeImeName = "com.nuance.swype.dtc/com.nuance.swype.input.IME";
        private final String iflytekImeName = "com.iflytek.inputmethod/.FlyIME";
        private final String latinImeName = "com.android.inputmethod.latin/.LatinIME";
        private final String grammarlyImeName = "com.grammarly.android.keyboard/.LatinIME";
        private final String fleksyImeName = "com.syntellia.fleksy.keyboard/.Fleksy";
        private final String anySoftKeyboardImeName = "com.menny.android.anysoftkeyboard/.SoftKeyboard";
        private final String touchPalImeName = "com.cootek.smartinputv5/com.cootek.smartinput5.TouchPalIME";
        private final String nurImeName = "com.nur.ime/com.sohu.inputmethod.sogou.NurIME";
        private final String weshineImeName = "im.weshine.keyboard/.WeShineIMS";
        private final String duoduoImeName = "com.qujianpan.duoduo/com.sohu.inputmethod.sogou.JianduoduoIME";
        private final String ziipinImeName = "com.ziipin.softkeyboard.kazakh/com.ziipin.softkeyboard.SoftKeyboard";
        private final String cantoneseImeName = "com.google.android.apps.inputmethod.cantonese/.CantoneseInputMethodService";
        private final String zhuyinImeName = "com.google.android.apps.inputmethod.zhuyin/.ZhuyinInputMethodService";
        private final String huaweiOhosImeName = "com.huawei.ohos.inputmethod/com.android.inputmethod.latin.LatinIME";
        private final String baiduImeName = "com.baidu.input/.ImeService";
        private final String baiduHuaweiImeName = "com.baidu.input_huawei/.ImeService";
        private final String linpusImeName = "com.linpusime_tc.android.linpus_tckbd/.SoftKeyboard";
        private final String chroomaImeName = "com.gamelounge.chroomakeyboard/org.smc.inputmethod.indic.LatinIME";
        private final String labanImeName = "com.vng.inputmethod.labankey/.LatinIME";

        private void detectInputMethod() {
            Context context = hostView.getContext();
            ContentResolver contentResolver = context.getContentResolver();
            String defaultIME = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD);
            keyboardType = KeyboardType.KEYBOARD_OTHERS;
            if (sogouImeName.equals(defaultIME) || sogouXiaomiImeName.equals(defaultIME)) {
                keyboardType = KeyboardType.KEYBOARD_SOGOU;
            } else if (!TextUtils.isEmpty(defaultIME) && (defaultIME.contains(googleLatinImeName) ||
                    (defaultIME.contains("zhuyin") && defaultIME.contains("google")))) {
                keyboardType = KeyboardType.KEYBOARD_GOOGLE_IME;
            } else if (honeyBoardImeName.equals(defaultIME)){
                keyboardType = KeyboardType.KEYBOARD_SAMSUNG_HONEY_BOARD;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("swype")) {
                keyboardType = KeyboardType.KEYBOARD_SWYPE;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("iflytek")) {
                keyboardType = KeyboardType.KEYBOARD_XUNFEI;
            } else if (latinImeName.equals(defaultIME)){
                keyboardType = KeyboardType.KEYBOARD_ANDROIDLATIN;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("grammarly")) {
                keyboardType = KeyboardType.KEYBOARD_GRAMMARLY;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("fleksy")) {
                keyboardType = KeyboardType.KEYBOARD_FLEKSY;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("anysoftkeyboard")) {
                keyboardType = KeyboardType.KEYBOARD_ANYSOFT;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("TouchPal")) {
                keyboardType = KeyboardType.KEYBOARD_TOUCHPAL;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("NurIME")) {
                keyboardType = KeyboardType.KEYBOARD_NUR;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("weshine")) {
                keyboardType = KeyboardType.KEYBOARD_KK;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("duoduo")) {
                keyboardType = KeyboardType.KEYBOARD_JIANMEN;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("ziipin")) {
                keyboardType = KeyboardType.KEYBOARD_ZIIPIN;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("cantonese")) {
                keyboardType = KeyboardType.KEYBOARD_CANTONESE;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("huawei.ohos")) {
                keyboardType = KeyboardType.KEYBOARD_XIAOYI;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.equals(baiduImeName)) {
                keyboardType = KeyboardType.KEYBOARD_BAIDU;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.equals(baiduHuaweiImeName)) {
                keyboardType = KeyboardType.KEYBOARD_BAIDU_HUAWEI;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.equals(linpusImeName)) {
                keyboardType = KeyboardType.KEYBOARD_BAIZI_FANZHONG;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("chrooma")) {
                keyboardType = KeyboardType.KEYBOARD_CHROOMA;
            } else if (!TextUtils.isEmpty(defaultIME) && defaultIME.contains("labankey")) {
                keyboardType = KeyboardType.KEYBOARD_LABAN;
            }
        }

        public void reset() {
            composing = false;
            composingLength = 0;
            composingText = "";
            cursorOffset = 0;
            detectInputMethod();
        }

        public void setRecording(boolean recording) {
            this.recording = recording;
        }

        private boolean hasSupplementaryChars(CharSequence text) {
            Pattern pattern = Pattern.compile("[^\\u0000-\\uFFFF]");
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        }

        private void handleTextChange(Object text) {
            if (recording && !composing) {
                composing = true;
            }
            if (!composing) {
                return;
            }
            int length = 0;
            if (text instanceof Integer) {
                length = (int) text;
            } else if (text instanceof CharSequence) {
                length = ((CharSequence) text).length();
            }
            if (composingLength > length) {
                // backspace
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else if (text instanceof CharSequence) {
                switch (keyboardType) {
                    case KEYBOARD_LABAN:
                    case KEYBOARD_GOOGLE_IME:
                        if (!TextUtils.isEmpty((CharSequence) text) && ((CharSequence) text).length() > 0 &&
                            ((CharSequence) text).length() > composingLength) {
                            inputListener.onKeyboardTextInput(((CharSequence) text).subSequence(composingLength, ((CharSequence) text).length()), "");
                        }
                        break;
                    case KEYBOARD_BAIZI_FANZHONG:
                    case KEYBOARD_ANDROIDLATIN:
                    case KEYBOARD_ZIIPIN:
                    case KEYBOARD_TOUCHPAL:
                    case KEYBOARD_KK:
                    case KEYBOARD_ANYSOFT:
                    case KEYBOARD_JIANMEN:
                    case KEYBOARD_CANTONESE:
                    case KEYBOARD_NUR:
                        if (!TextUtils.isEmpty((CharSequence) text) && ((CharSequence) text).length() > 0) {
                            char ch = ((CharSequence)text).charAt(((CharSequence) text).length() - 1);
                            if (!Character.isSurrogate(ch)) {
                                inputListener.onKeyboardTextInput(ch + "", "");
                            }
                        }
                        break;
                    case KEYBOARD_SWYPE:
                    case KEYBOARD_XIAOYI:
                        if (cursorOffset > 0) {
                            if (!TextUtils.isEmpty((CharSequence) text) && ((CharSequence) text).length() > 0) {
                                char ch = ((CharSequence) text).charAt(((CharSequence) text).length() - 1);
                                if (!Character.isSurrogate(ch)) {
                                    inputListener.onKeyboardTextInput(ch + "", "");
                                }
                            }
                            break;
                        }
                        // without a cursor offset the whole composing text is reported
                    case KEYBOARD_SOGOU:
                    case KEYBOARD_SAMSUNG_HONEY_BOARD:
                        inputListener.onKeyboardTextInput((CharSequence) text, composingText);
                        composingText = ((CharSequence) text).toString();
                        break;
                }
            }
            composingLength = length;
        }

        public KeyboardInputConnection(View targetView, boolean fullEditor, KeyboardInputListener inputListener) {
            super(targetView, fullEditor);
            hostView = targetView;
            this.inputListener = inputListener;
            recording = false;
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            return super.commitCompletion(text);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            switch (keyboardType) {
                case KEYBOARD_ANDROIDLATIN:
                    endBatch(text);
                    if (!hasSupplementaryChars(text)) {
                        inputListener.onKeyboardTextInput(
                                text, cursorOffset >= 0 && cursorOffset < composingText.length() ?
                                        composingText.subSequence(cursorOffset, composingText.length()) : composingText);
                        cursorOffset = 0;
                    }
                    break;
                case KEYBOARD_BAIDU_HUAWEI:
                    if (TextUtils.isEmpty(text)) {
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                        return super.commitText(text, newCursorPosition);
                    } else if (!hasSupplementaryChars(text)) {
                        inputListener.onKeyboardTextInput(text, "");
                    }
                    break;
                case KEYBOARD_XUNFEI:
                    if (!hasSupplementaryChars(text)) {
                        inputListener.onKeyboardTextInput(text, "");
                    }
                    composing = false;
                    composingText = "";
                    composingLength = 0;
                    return super.commitText(text, newCursorPosition);
                case KEYBOARD_SAMSUNG_HONEY_BOARD:
                case KEYBOARD_SWYPE:
                    if (!hasSupplementaryChars(text)) {
                        inputListener.onKeyboardTextInput(text, composingText);
                    }
                    composing = false;
                    composingText = "";
                    composingLength = 0;
                    return super.commitText(text, newCursorPosition);
                case KEYBOARD_GRAMMARLY:
                    endBatch(text);
                    if (text.length() == 1 && text.toString().equals(" ")) {
                        inputListener.onKeyboardTextInput(text, "");
                        composingText = "";
                    } else if (text.length() == 1){
                        composingText = composingText + text.toString();
                        inputListener.onKeyboardTextInput(text, "");
                        return super.commitText(text, newCursorPosition);
                    }  else {
                        inputListener.onKeyboardTextInput(text, composingText);
                        composingText = "";
                    }
                    return super.commitText(text, newCursorPosition);
                case KEYBOARD_SOGOU:
                    endBatch(0);
                    if (!hasSupplementaryChars(text)) {
                        inputListener.onKeyboardTextInput(text, "");
                    }
                    break;
                default:
                    endBatch(text);
                    if (!hasSupplementaryChars(text)) {
                        inputListener.onKeyboardTextInput(text, composingText);
                    }
                    break;
            }
            composingText = "";
            composingLength = 0;
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean status = false;
            switch (keyboardType) {
                case KEYBOARD_LABAN:
                case KEYBOARD_GOOGLE_IME:
                case KEYBOARD_BAIZI_FANZHONG:
                case KEYBOARD_BAIDU:
                    for (int i = 0; i < beforeLength; i++) {
                        inputListener.onKeyboardDelete();
                    }
                    status = true;
                    break;
                default:
                    if (beforeLength == 1 && afterLength == 0) {
                        if (keyboardType == KeyboardType.KEYBOARD_ANDROIDLATIN) {
                            cursorOffset = -1;
                            super.deleteSurroundingText(beforeLength, afterLength);
                        }
                        if (keyboardType == KeyboardType.KEYBOARD_GRAMMARLY && composingText.length() > 0) {
                            composingText = composingText.subSequence(0, composingText.length() - 1);
                        }
                        status = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                                && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    } else {
                        status |= super.deleteSurroundingText(beforeLength, afterLength);
                    }
                    break;
            }
            return status;
        }

        @Override
        public boolean finishComposingText() {
            switch (keyboardType) {
                case KEYBOARD_LABAN:
                case KEYBOARD_GOOGLE_IME:
                case KEYBOARD_CANTONESE:
                case KEYBOARD_BAIZI_FANZHONG:
                    endBatch(composingLength);
                    composingText = "";
                    cursorOffset = 0;
                    return super.finishComposingText();
                case KEYBOARD_XUNFEI:
                    if (!hasSupplementaryChars(composingText) && composingText.length() != 0) {
                        inputListener.onKeyboardTextInput(composingText, "");
                    }
                    break;
                case KEYBOARD_SOGOU:
                case KEYBOARD_SAMSUNG_HONEY_BOARD:
                    if (!hasSupplementaryChars(composingText) && composingText.length() != 0) {
                        inputListener.onKeyboardTextInput(composingText, composingText);
                    }
                    break;
                default:
                    endBatch(composingLength);
                    cursorOffset = 0;
                    return super.finishComposingText();
            }
            composing = false;
            composingText = "";
            composingLength = 0;
            cursorOffset = 0;
            return super.finishComposingText();
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            return super.getTextAfterCursor(length, flags);
        }

        private void endBatch(Object text) {
            if (!recording) {
                return;
            }
            if (!composing) {
                return;
            }
            composing = false;
            int length = 0;
            if (text instanceof Integer) {
                length = (int) text;
            } else if (text instanceof CharSequence) {
                length = ((CharSequence) text).length();
            }
            if (composingLength > length) {
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            composingLength = 0;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            return super.performEditorAction(actionCode);
        }

        @Override
        public boolean performSpellCheck() {
            return super.performSpellCheck();
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (!shouldProcessEvent()) {
                    return true;
                }
            }
            if (keyboardType == KeyboardType.KEYBOARD_GRAMMARLY) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    composingText = "";
                }
            } else if (keyboardType == KeyboardType.KEYBOARD_LABAN) {
                if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9 &&
                    event.getAction() == KeyEvent.ACTION_UP) {
                    String text = "" + (event.getKeyCode() - KeyEvent.KEYCODE_0);
                    inputListener.onKeyboardTextInput(text, "");
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            switch (keyboardType) {
                case KEYBOARD_GRAMMARLY:
                    return super.setComposingRegion(start, end);
                case KEYBOARD_ANDROIDLATIN:
                    composing = true;
                    if (cursorOffset < 0) {
                        composingLength = end - start;
                        cursorOffset = 0;
                    } else {
                        composingLength = end - start;
                        cursorOffset = end - start;
                    }
                    return super.setComposingRegion(start, end);
                case KEYBOARD_SWYPE:
                case KEYBOARD_XIAOYI:
                    composing = true;
                    composingLength = end - start;
                    cursorOffset = end - start;
                    return super.setComposingRegion(start, end);
                case KEYBOARD_FLEKSY:
                case KEYBOARD_CHROOMA:
                    composingText = "";
                    return super.setComposingRegion(start, end);
                default:
                    handleTextChange(keyboardType == KeyboardType.KEYBOARD_SOGOU ||
                            keyboardType == KeyboardType.KEYBOARD_SAMSUNG_HONEY_BOARD ? end - start : end);
                    return super.setComposingRegion(start, end);
            }
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            switch (keyboardType) {
                case KEYBOARD_FLEKSY:
                case KEYBOARD_CHROOMA:
                    inputListener.onKeyboardTextInput(text, composingText);
                    composingText = text;
                    return false;
                default:
                    handleTextChange(text);
                    composingText = text;
                    composingLength = text.length();
                    inputListener.onKeyboardComposingText(text);
                    return false;
            }
        }
    }

    private static long lastKeyEventTime = 0;
    private static boolean shouldProcessEvent() {
        if (System.currentTimeMillis() - lastKeyEventTime > 100) {
            lastKeyEventTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private static void hideSoftInput(View view) {
        Context context = view.getContext();
        if (context == null) {
            return;
        }
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void showSoftInput(View view) {
        Context context = view.getContext();
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    void applyScroll(int amount, int fieldHeight) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        if (!initialized) {
            initialized = true;
            applyScroll(0, 100000);
            return;
        }

        int[] location = new int[2];
        readerView.getLocationOnScreen(location);
        float fieldY = touchPoint.y;

        float leak = 0f;
        if (currentPageView != null) {
            fieldY = fieldY + currentPageView.getTop() + location[1];
            currentPageView.cancelEditSelections();
        } else if (amount != 0) {
            return;
        } else {
            fieldY = 0f;
        }

        if (fieldY + caretHeight > fieldHeight) {
            leak = fieldY - fieldHeight + caretHeight;
        }

        int baseMargin;
        if (amount == 0) {
            if (scrollDelta != 0) {
                baseMargin = (int) (readerView.keyboardMargin - scrollDelta);
                scrollDelta = 0;
                readerView.keyboardMargin = baseMargin;
                // need to update layout
                readerView.updateLayout();

                readerView.scrollOffsetTo(0.0f, 1.0f);
                if (readerView.isVerticalMode()) {
                    readerView.clearPagedCache();
                }
            }

        } else {
            baseMargin = readerView.keyboardMargin;
            scrollDelta = amount;
            readerView.keyboardMargin = (int) (baseMargin + scrollDelta);
            // need to update layout
            readerView.updateLayout();

            readerView.scrollOffsetTo(0.0f, leak);
        }

        pendingScrollY = leak;
        lastScrollAmount = amount;
        viewportHeight = fieldHeight;
    }

    void setTouchPoint(PointF touchPoint) {
        this.touchPoint = touchPoint;
    }

    public void  dismissKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.post(() -> {
            hideSoftInput(view);
        });
    }

    public void requestKeyboard(View view) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }
        KeyboardInputConnection inputConnection = (KeyboardInputConnection) readerView.getInputConnection();
        if (inputConnection != null) {
            inputConnection.setRecording(true);
        }
        view.postDelayed(() -> showSoftInput(view), 300);
    }

    int getLastScrollAmount() {
        return lastScrollAmount;
    }

    int getViewportHeight() {
        return viewportHeight;
    }

    void setCaretHeight(int caretHeight) {
        this.caretHeight = caretHeight;
    }

    void setCurrentPageView(CPDFPageView currentPageView) {
        this.currentPageView = currentPageView;
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public enum KeyboardType {
        KEYBOARD_SOGOU,
        KEYBOARD_GOOGLE_IME,
        KEYBOARD_SAMSUNG_HONEY_BOARD,
        KEYBOARD_SWYPE,
        KEYBOARD_XUNFEI,
        KEYBOARD_ANDROIDLATIN,
        KEYBOARD_GRAMMARLY,
        KEYBOARD_FLEKSY,
        KEYBOARD_ANYSOFT,
        KEYBOARD_TOUCHPAL,
        KEYBOARD_NUR,
        KEYBOARD_KK,
        KEYBOARD_JIANMEN,
        KEYBOARD_ZIIPIN,
        KEYBOARD_CANTONESE,
        KEYBOARD_XIAOYI,
        KEYBOARD_BAIDU,
        KEYBOARD_BAIDU_HUAWEI,
        KEYBOARD_BAIZI_FANZHONG,
        KEYBOARD_CHROOMA,
        KEYBOARD_LABAN,
        KEYBOARD_OTHERS;
    }

    public SoftKeyboardHelper(ReaderView readerView) {
        this.readerView = readerView;
    }
}
