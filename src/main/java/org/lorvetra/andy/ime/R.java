package org.lorvetra.andy.ime;

public final class R {
    public static final class attr {
        
    }
    public static final class string {
        public static final int app_name             = 0x7f030000;
        public static final int keyboard_name        = 0x7f030001;
    }

    public static final class xml {
        public static final int method = 0x7f020000;
    }
}
