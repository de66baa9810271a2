package com.dordano;

/**
 * Fixed styling values: colors as "#RRGGBB" strings, text sizes as ints and IMAGE_SIZE as a float.
 * Both header gradient stops are the same color, so the header has no visible gradient, and the
 * subtitle and sub-subtitle share one color and size.
 */
public class Theme {

    static public final String TITLE_COLOR = "#142D51";
    static public final int TITLE_SIZE = 16;
    static public final String SUBTITLE_COLOR = "#5a90d2";
    static public final String SUBSUBTITLE_COLOR = "#5a90d2";
    static public final int SUBSUBTITLE_SIZE = 12;
    static public final int SUBTITLE_SIZE = 12;

    static public final String HEADER_GRADIENT_1 = "#3c80ca";
    static public final String HEADER_GRADIENT_2 = "#3c80ca";
    static public final String HEADER_TITLE_COLOR = "#FFFFFF";
    static public final int HEADER_TITLE_SIZE = 16;
    static public final String HEADER_SUBTITLE_COLOR = "#FFFFFF";
    static public final int HEADER_SUBTITLE_SIZE = 12;

    /**
     * Cell background gradient running from white to a light blue tint.
     */
    static public final String CELL_GRADIENT_1 = "#FFFFFF";
    static public final String CELL_GRADIENT_2 = "#f5f8fc";

    /**
     * Highlighted cell gradient running from light blue to white.
     */
    static public final String CELL_HIGHLIGHT_1 = "#d7e5f4";
    static public final String CELL_HIGHLIGHT_2 = "#ffffff";

    static public final float IMAGE_SIZE = 40;

}
