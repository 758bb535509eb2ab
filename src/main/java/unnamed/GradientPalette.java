package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers: vertical gradients painted in bands, and scroll bars coloured from a blend of
 * the dialog border and background colours.
 */
public final class GradientPalette {
    /** Row i of a gradient takes the colour of row bandStart[i]. */
    private static int[] bandStart = new int[0];
    private static int bandShift = 0;
    /** Colours from the border colour (entry 0) to the background colour. */
    private static int[] blendTable = {0x888888, 0xCCCCCC};

    /**
     * Gradients are painted in bands of 2^shift rows; rows up to size are looked up in a table.
     */
    public static void buildShiftTable(int shift, int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = (i >> shift) << shift;
        }
        bandShift = shift;
        bandStart = table;
    }

    public static void buildBlendTables(int fromColor, int toColor) {
        int[] table = new int[8];
        for (int i = 0; i < table.length; i++) {
            table[i] = blend(fromColor, toColor, i, table.length - 1);
        }
        blendTable = table;
    }

    /** Paints the clip from colour top (row 0) to colour bottom (row height). */
    public static void drawGradient(Graphics g, int top, int bottom, int height) {
        int x = g.getClipX();
        int w = g.getClipWidth();
        int end = g.getClipY() + g.getClipHeight();
        for (int y = g.getClipY(); y < end; y++) {
            int row = (y >= 0 && y < bandStart.length) ? bandStart[y] : (y >> bandShift) << bandShift;
            g.setColor(blend(top, bottom, Math.min(Math.max(row, 0), height), height));
            g.drawLine(x, y, x + w - 1, y);
        }
    }

    /**
     * A scroll bar: the track from trackY, trackHeight high, and the thumb from thumbY,
     * thumbHeight high, at column x.
     */
    public static void drawBars(Graphics g, int x, int thumbY, int thumbHeight, int trackY, int trackHeight) {
        g.setColor(blendTable[blendTable.length - 1]);
        g.fillRect(x, trackY, 5, trackHeight);
        for (int i = 0; i < 5; i++) {
            g.setColor(blendTable[Math.min(i, blendTable.length - 1)]);
            g.drawLine(x + i, thumbY, x + i, thumbY + Math.max(thumbHeight, 2) - 1);
        }
    }

    private static int blend(int from, int to, int step, int steps) {
        if (steps <= 0) {
            return from;
        }
        int r = channel(from, 16) + (channel(to, 16) - channel(from, 16)) * step / steps;
        int gr = channel(from, 8) + (channel(to, 8) - channel(from, 8)) * step / steps;
        int b = channel(from, 0) + (channel(to, 0) - channel(from, 0)) * step / steps;
        return (r << 16) | (gr << 8) | b;
    }

    private static int channel(int color, int shift) {
        return (color >> shift) & 0xFF;
    }
}
