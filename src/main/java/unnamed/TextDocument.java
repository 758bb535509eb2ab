package unnamed;

import java.util.Vector;

/**
 * Laid-out lines of a text area and their colors.
 */
public class TextDocument
{
    /**
     * lines holds StringBuffers, and lineColors has one entry per line, where -1 keeps the current
     * color. totalHeight is the line count times the font height.
     */
    public int totalHeight;
    public Vector lines;
    public Vector lineColors;
    public int wrapWidth;
    
    public TextDocument() {
        this.lineColors = new Vector();
    }
}
