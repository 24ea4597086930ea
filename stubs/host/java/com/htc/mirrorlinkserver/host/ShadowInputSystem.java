// Stand-in for the phone's input system: injected key and touch events reach the app's windows, as InputManager.injectInputEvent does on a phone.
package com.htc.mirrorlinkserver.host;

import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Robolectric shadow of InputManager whose injectInputEvent hands a copy of the event to the main
 * looper, which dispatches it to the top window's root view: touches to the top touchable window
 * under the point, keys to the focused window. Register it with @Config(shadows = ...).
 */
@Implements(InputManager.class)
public class ShadowInputSystem extends ShadowInputManager {

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // The caller may recycle its event once this returns.
        InputEvent copy = (event instanceof MotionEvent) ? MotionEvent.obtain((MotionEvent) event) : new KeyEvent((KeyEvent) event);
        new Handler(Looper.getMainLooper()).post(() -> ShadowUiAutomation.injectInputEvent(copy));
        return true;
    }
}
