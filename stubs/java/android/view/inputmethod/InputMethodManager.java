package android.view.inputmethod;

import android.os.IBinder;

/**
 * Stand-in for compiling only: the host system's InputMethodManager has setHwKbdEnabled, which
 * android-all lacks. The build keeps this class out of the jar; the device's own is used there.
 */
public final class InputMethodManager {
    public void setHwKbdEnabled(boolean enabled) {}

    /**
     * This is empty here, whereas Android's own setInputMethod switches the input method.
     */
    public void setInputMethod(IBinder token, String id) {}
}
