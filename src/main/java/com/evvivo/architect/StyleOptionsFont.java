package com.evvivo.architect;

/**
 * Bundles the style information used for styling a label's font
 */
public class StyleOptionsFont
{
    private final int fontStyle;
    private final int fontColor;
    private final int backgroundColor;

    public StyleOptionsFont(
            final int fontStyle,
            final int fontColor,
            final int backgroundColor)
    {
        this.fontStyle = fontStyle;
        // rotate the colors from RGBA to ARGB
        this.fontColor = (fontColor << 24) | (fontColor >>> 8);
        this.backgroundColor = (backgroundColor << 24) | (backgroundColor >>> 8);
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public int getFontColor()
    {
        return fontColor;
    }

    public int getFontStyle()
    {
        return fontStyle;
    }
}
