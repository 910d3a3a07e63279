package com.beldalix.app.core;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int lock_accessibility_desc = 2131492899;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 2131689472;
        public static int file_paths = 2131689473;
        public static int lock_accessibility = 2131689474;
    }
}
