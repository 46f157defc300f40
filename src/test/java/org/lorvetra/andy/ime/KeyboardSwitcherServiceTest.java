/*
 * Drives KeyboardSwitcherService the way the host does: a test-owned PUSH socket sends serialized
 * HwKbdRequest messages, and each test waits until the secure settings and the hardware keyboard
 * value captured by HwKbdInterceptor reach the expected mode. Setup writes the service's
 * properties and settings before the service is built, because the service is started right after
 * them. Teardown sets the base class's shouldStop flag through reflection and then closes the
 * test's ZeroMQ context.
 */
package org.lorvetra.andy.ime;

import static org.junit.Assert.assertEquals;
import static org.lorvetra.andy.AndyTestRunner.await;

import android.content.ContentResolver;
import android.provider.Settings;

import java.net.ServerSocket;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.AndyProp;
import org.lorvetra.andy.AndyTestRunner;
import org.lorvetra.andy.AndyTestRunner.HwKbdInterceptor;
import org.lorvetra.andy.protobuf.Input.HwKbdRequest;
import org.lorvetra.andy.zmqbaseservice.ZmqBaseService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

@RunWith(AndyTestRunner.class)
public class KeyboardSwitcherServiceTest {
    private static final String ANDY_IME = "org.lorvetra.andy.ime/.AndyIME";
    private static final String GOOGLE_LATIN_IME = "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final ZContext context = new ZContext();
    private KeyboardSwitcherService service;
    private ZMQ.Socket host;

    @Before
    public void startService() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the try block closes the socket at once so
        // the service can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Direction 0 makes the service bind the port given under its Port property, and the
        // test's socket connects to it.
        AndyProp.set("/Andy/Service/Direction", "0");
        AndyProp.set("/Andy/Service/BaseEndpoint", "tcp://127.0.0.1");
        AndyProp.set("/Andy/Service/KeyboardSwitcherService/Port", String.valueOf(port));
        AndyProp.set("/Andy/Interface/Available", "1");
        // Only AndyIME starts out enabled and default, so the SOFTWARE step can show the Google
        // keyboard being appended to the enabled list.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, ANDY_IME);
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, ANDY_IME);
        // The field is static and outlives each test, so it is cleared here; without this,
        // awaitMode could pass on a value left by an earlier test.
        HwKbdInterceptor.enabled = null;

        service = Robolectric.buildService(KeyboardSwitcherService.class).create().startCommand(0, 1).get();
        host = context.createSocket(ZMQ.PUSH);
        host.connect("tcp://127.0.0.1:" + port);
    }

    @After
    public void stopService() {
        // shouldStop is not visible from this package, so it is set through reflection on the
        // ZmqBaseService field.
        ReflectionHelpers.setField(ZmqBaseService.class, service, "shouldStop", true);
        context.close();
    }

    @Test
    public void switchesKeyboardMode() throws Exception {
        // SOFTWARE makes the Google keyboard the default with the hardware keyboard off, and
        // appends it to the enabled list, each entry followed by a colon.
        request(HwKbdRequest.Type.SOFTWARE);
        awaitMode(GOOGLE_LATIN_IME, false);
        assertEquals(ANDY_IME + ":" + GOOGLE_LATIN_IME + ":",
                Settings.Secure.getString(resolver, Settings.Secure.ENABLED_INPUT_METHODS));

        // HARDWARE and HOST both return to AndyIME; only HARDWARE turns the hardware keyboard on.
        request(HwKbdRequest.Type.HARDWARE);
        awaitMode(ANDY_IME, true);
        request(HwKbdRequest.Type.HOST);
        awaitMode(ANDY_IME, false);
    }

    @Test
    public void requestAfterMalformedMessageIsHandled() throws Exception {
        // These bytes do not parse as an HwKbdRequest; the service must keep running so that the
        // valid request sent next still takes effect.
        host.send("garbage".getBytes(), 0);
        request(HwKbdRequest.Type.SOFTWARE);
        awaitMode(GOOGLE_LATIN_IME, false);
    }

    private void request(HwKbdRequest.Type type) {
        host.send(HwKbdRequest.newBuilder().setType(type).build().toByteArray(), 0);
    }

    private void awaitMode(String inputMethod, boolean hardwareKeyboard) throws InterruptedException {
        // Objects.equals compares the boxed expectation with the interceptor's Boolean, so a null
        // value, meaning setHwKbdEnabled has not been called yet, never matches.
        await(() -> inputMethod.equals(Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD))
                && Objects.equals(hardwareKeyboard, HwKbdInterceptor.enabled));
    }
}
