/*
 * Holds the verification dialog's default look as static values: a logo drawable, prompt texts and
 * their ARGB colors. Only the logo is read back, through an instance getter.
 */
package com.geetest.gt3unbindsdk.Bind;

import com.geetest.sdk.R;

public class BindDefaults {
    /**
     * logo图标
     */
    private static int logoRes = R.drawable.gt3gtlogo;
    /**
     * 正在判别的文字内容
     */
    private static String judgingText = "正在判别";
    /**
     * 正在判别的文字颜色
     */
    private static int judgingColor = 0xff0088f6;
    /**
     * 是否为用户的文字内容
     */
    private static String humanText = "您是否为真实用户";
    /**
     * 是否为用户的文字颜色
     */
    private static int humanColor = 0xff595959;

    public int getLogoRes() {
        return logoRes;
    }
}
