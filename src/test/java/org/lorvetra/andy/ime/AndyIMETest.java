/*
 * Runs AndyIME under Robolectric and checks two things: that starting and then finishing the input
 * view writes "1" and then "0" to the /Andy/Keyboard/Show property, and that the manifest
 * registers AndyIME as the only input method service, guarded by the bind permission and pointing
 * at its method XML.
 */
package org.lorvetra.andy.ime;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.AndyProp;
import org.lorvetra.andy.AndyTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AndyTestRunner.class)
public class AndyIMETest {
    @Test
    public void inputViewShowsAndHidesHostKeyboard() {
        AndyIME ime = Robolectric.buildService(AndyIME.class).create().get();
        EditorInfo editor = new EditorInfo();
        editor.inputType = InputType.TYPE_CLASS_TEXT;

        // The second argument is the restarting flag; false makes this a fresh start of the input
        // view.
        ime.onStartInputView(editor, false);
        assertEquals("1", AndyProp.get("/Andy/Keyboard/Show"));
        ime.onFinishInputView(true);
        assertEquals("0", AndyProp.get("/Andy/Keyboard/Show"));
    }

    @Test
    public void registeredAsInputMethod() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);

        // Exactly one service must answer the input method action, so that services.get(0) is
        // AndyIME and not some other entry.
        assertEquals(1, services.size());
        assertEquals(AndyIME.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", services.get(0).serviceInfo.permission);
        assertEquals(R.xml.method, services.get(0).serviceInfo.metaData.getInt("android.view.im"));
    }
}
