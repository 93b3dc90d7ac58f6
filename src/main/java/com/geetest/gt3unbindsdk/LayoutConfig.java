/*
 * Exposes fixed integer layout sizes through instance getters backed by private static fields. No
 * setters exist in this class, so every instance returns the values fixed at class initialisation.
 */
package com.geetest.gt3unbindsdk;

public class LayoutConfig {
    /**
     * Plain ints with no unit applied here; callers receive them unchanged.
     */
    private static int spacingTiny = 6;
    private static int cornerRadius = 15;
    private static int strokeWidth = 2;
    private static int textSizeSmall = 12;
    private static int iconSize = 12;
    private static int paddingSmall = 8;

    private static int margin = 12;
    private static int borderWidth = 4;

    public int getMargin() {
        return margin;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getSpacingTiny() {
        return spacingTiny;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getTextSizeSmall() {
        return textSizeSmall;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getPaddingSmall() {
        return paddingSmall;
    }


}
