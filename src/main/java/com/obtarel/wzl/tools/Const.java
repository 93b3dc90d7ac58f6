/*
 * Holds the static screen-off flag that BaseActivity sets and clears.
 */
package com.obtarel.wzl.tools;

public class Const {
    public static boolean SCREEN_OFF;   // 屏幕是否已熄灭
}
