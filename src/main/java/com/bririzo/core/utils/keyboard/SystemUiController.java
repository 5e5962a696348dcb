package com.bririzo.core.utils.keyboard;

import com.bririzo.core.utils.keyboard.callback.LifecycleCallbacks;
import com.bririzo.core.utils.keyboard.listener.KeyboardListener;

/**
 * Process-wide owner of the activity callbacks that detect the soft keyboard.
 */
public class SystemUiController {
    private static volatile SystemUiController instance;

    private final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    private SystemUiController() {
    }

    public static SystemUiController getInstance() {
        if (instance == null) {
            synchronized (SystemUiController.class) {
                if (instance == null) {
                    instance = new SystemUiController();
                }
            }
        }
        return instance;
    }

    /**
     * The activity callbacks that measure the keyboard; the app registers them with its
     * Application.
     */
    public LifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * The listener told of keyboard height changes; null to stop.
     */
    public void setKeyBoardListener(KeyboardListener listener) {
        lifecycleCallbacks.setKeyboardListener(listener);
    }
}
