/*
 * Input method service that mostly defers to the platform defaults, logging lifecycle events and
 * mirroring keyboard visibility into the /Andy/Keyboard/Show property through AndyProp. The
 * framework drives the calls: onStartInputView writes "1" after the base class has run, and
 * onFinishInputView writes "0", so the property tracks whether the input view is showing.
 */
package org.lorvetra.andy.ime;

import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.lorvetra.andy.AndyProp;

public final class AndyIME extends InputMethodService {
    private static final String VM_HW_KBD_SHOW_PROPERTY = "/Andy/Keyboard/Show";
    private static final String TAG = "AndyIME";

    @Override public void onStartInput(EditorInfo editorInfo, boolean restarting) {

        // The web check compares the whole inputType for equality, so a web edit field carrying
        // any extra flag bits is still logged.
        if (editorInfo != null &&
                editorInfo.inputType != InputType.TYPE_NULL &&
                editorInfo.inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)) {

            Log.d(TAG, "onStartInput restarting = " + restarting);
        }

        // The super call runs for every editor, including null or TYPE_NULL ones; only the log
        // line is filtered, and web edit text fields are skipped.
        super.onStartInput(editorInfo, restarting);
    }

    @Override public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        Log.d(TAG, "onStartInputView restarting=" + restarting + " editorInfo is " + (editorInfo == null ? "null" : "not null"));
        super.onStartInputView(editorInfo, restarting);
        // Show the keyboard
        AndyProp.set(VM_HW_KBD_SHOW_PROPERTY, "1");
    }

    @Override public void onFinishInputView(boolean finishingInput) {
        Log.d(TAG, "onFinishInputView");
        super.onFinishInputView(finishingInput);
        // Hide the keyboard
        AndyProp.set(VM_HW_KBD_SHOW_PROPERTY, "0");
    }

    @Override public void onFinishInput() {
        Log.d(TAG, "onFinishInput");
        super.onFinishInput();
    }

    /**
     * No custom view is built here; whatever the base implementation returns is passed back
     * unchanged.
     */
    @Override public View onCreateInputView() {
        Log.d(TAG, "onCreateInputView");
        return super.onCreateInputView();
    }
}
