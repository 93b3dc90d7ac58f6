package com.pingan.papush.push;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int vivo_lib = 2131820743;

        private string() {
        }
    }
}
