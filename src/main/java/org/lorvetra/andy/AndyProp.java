/*
 * Static bridge to the native andyprop library, loaded at class initialisation; get and set simply
 * forward to the native methods.
 */
package org.lorvetra.andy;

/**
 * Manages Andy properties
 */
public class AndyProp {
    static {
        System.loadLibrary("andyprop");
    }

    public static String get(String prop) {
        return get_andy(prop);
    }

    public static void set(String prop, String value) {
        set_andy(prop, value);
    }

    public static native String get_andy(String prop);
    public static native void set_andy(String prop, String value);
}
