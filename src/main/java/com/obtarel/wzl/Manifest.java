package com.obtarel.wzl;

/**
 * Custom permission names. Each one starts with the app package "com.obtarel.wzl".
 */
public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.obtarel.wzl.permission.MIPUSH_RECEIVE";

        public static final String PROCESS_PUSH_MSG = "com.obtarel.wzl.permission.PROCESS_PUSH_MSG";

        public static final String NO_DISTURB = "com.obtarel.wzl.papush.broadcast.permission.NO_DISTURB";
    }
}
