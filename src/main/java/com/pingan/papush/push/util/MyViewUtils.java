package com.pingan.papush.push.util;

import android.graphics.Color;

/**
 * Each alpha byte leads the ARGB string as a share of 255: 0x66 = 102, and 102/255 = 40%; 0xB4 =
 * 180 gives about 70%.
 */
public class MyViewUtils {
    /**
     * 白色透明度40% 66 FF 16进制下
     */
    public static int WHITE_ALPHA_40 = Color.parseColor("#66ffffff");

    /**
     * 白色透明度30% 4D FF 16进制下
     */
    public static int WHITE_ALPHA_30 = Color.parseColor("#4dffffff");

    /**
     * 白色透明度91% E8 FF 16进制下
     */
    public static int WHITE_ALPHA_91 = Color.parseColor("#e8ffffff");

    /**
     * 白色透明度70% B4 FF 16进制下
     */
    public static int WHITE_ALPHA_70 = Color.parseColor("#b4ffffff");

    /**
     * 屏幕通知的控件id
     */
    public static enum SCREEN_NOTICE_ITEM_ID {
        NEVERUSED,   //不用的地方用它
        LOGO, //logo id
        TITLE, // 标题 id
        CONTENT, // 文本内容 id
        TIME, // 时间 id
        ITEM, // 点击 id
    }
}
