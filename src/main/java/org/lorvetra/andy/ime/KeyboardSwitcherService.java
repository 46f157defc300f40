/*
 * Background service that takes keyboard-mode requests from a ZeroMQ PULL socket and switches the
 * system input method to match. onReceive parses the incoming bytes as HwKbdRequest protobufs and
 * maps each known type to an input method and a hardware-keyboard flag. setDefaultInputMethod then
 * applies them through secure settings and the InputMethodManager. Both the ZContext and the
 * manager are created in onCreate, and the socket factory and the switching code depend on them.
 */
package org.lorvetra.andy.ime;

import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.zmqbaseservice.ZmqPullService;
import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class KeyboardSwitcherService extends ZmqPullService {
    private ZContext zmqContext;
    private InputMethodManager mIMManager;

    private static final String ANDY_IME = "org.lorvetra.andy.ime/.AndyIME";
    private static final String LATIN_IME = "com.android.inputmethod.latin/.LatinIME";
    private static final String GOOGLE_LATIN_IME = "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME";

    public KeyboardSwitcherService() {
        super(KeyboardSwitcherService.class.getSimpleName(), "AndyIME");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        zmqContext = new ZContext();
        mIMManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Adds the IME to the colon-separated enabled list before making it the default. For example,
     * "a:b" without X is rewritten as "a:b:X:" with a trailing colon, while an IME that is already
     * listed leaves the setting untouched.
     */
    private void setDefaultInputMethod(String inputMethod, boolean enableHardwareKeyboard) {
        String enabledIMEStr = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        List<String> enabledIMEs = new ArrayList<>(Arrays.asList(enabledIMEStr.split(":")));
        if (!enabledIMEs.contains(inputMethod)) {
            enabledIMEs.add(inputMethod);
            enabledIMEStr = "";
           for (String ime : enabledIMEs) {
                enabledIMEStr += ime + ":";
            }
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, enabledIMEStr);
        }
        // The hardware-keyboard flag and the default IME are applied on every call, even when the
        // enabled list needed no change.
        mIMManager.setHwKbdEnabled(enableHardwareKeyboard);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethod);
        mIMManager.setInputMethod(null, inputMethod);
    }

    @Override
    protected ZMQ.Socket createSocket() {
        return zmqContext.createSocket(ZMQ.PULL);
    }

    @Override
    protected void onReceive(byte[] data) throws MalformedDataException {
        Input.HwKbdRequest request;
        try {
            request = Input.HwKbdRequest.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            // Parse failures are rethrown as MalformedDataException, which carries only the
            // protobuf error message.
            throw new MalformedDataException(e.getMessage());
        }
        Log.d(TAG, "work(): Request received");
        // A request type with no case here is logged as received but changes nothing.
        switch(request.getType()) {
            case HOST:
                Log.d(TAG, "work(): setting hwkbd to HOST");
                setDefaultInputMethod(ANDY_IME, false);
                break;
            case HARDWARE:
                Log.d(TAG, "work(): setting hwkbd to HARDWARE");
                setDefaultInputMethod(ANDY_IME, true);
                break;
            case SOFTWARE:
                Log.d(TAG, "work(): setting hwkbd to SOFTWARE");
                setDefaultInputMethod(GOOGLE_LATIN_IME, false);
                break;
        }
    }
}
