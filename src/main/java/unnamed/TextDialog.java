package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A dialog that draws a bordered box around bold, non-focusable text. Its colours are static, so
 * every dialog shares them unless an instance override flag is set.
 */
public final class TextDialog extends SoftkeyScreen
{
    static
    {
        // Runs once when the class loads, before any dialog is created.
        GradientPalette.buildShiftTable(2, 200);
    }

    /**
     * Shared by all dialogs. Change it through setBorderColor so the blend tables are rebuilt with
     * it.
     */
    private static int sharedBorderColor  = 0xFFFFFFFF;
    /**
     * Shared by all dialogs. Change it through setBackgroundColor so the blend tables are rebuilt
     * with it.
     */
    private static int backgroundColor  = 0xFFFFFFFF;

    private int alignment = 1;

    private int overrideBorderColor = 0xFFFFFFFF;
    private boolean hasOverrideBorderColor = false;

    private int overrideBackgroundColor = 0xFF;
    private boolean hasOverrideBackgroundColor = false;

    /**
     * The actual text.
     */
    private final TextAreaItem textArea;

    private final int widthPercent;

    private final int heightPercent;

    /**
     * Width of the border rectangle itself - specified by layout routines.
     */
    private transient int boxWidth = 0;

    /**
     * Height of the border rectangle itself - specified by layout routines.
     */
    private transient int boxHeight = 0;

    /**
     * Left (x) coordinate of the border rectangle - specified by layout
     * routines.
     */
    private transient int boxX     = 0;

    /**
     * Top (y) coordinate of the border rectangle - specified by layout routines.
     */
    private transient int boxY     = 0;

    /**
     * @param text The text to display
     * @param widthPercent Specifies the width of the dialog, as a fraction of screen width.
     * @param heightPercent Specifies the height of the dialog, as a fraction of screen width.
     * @param aAlignment alignment flags: 1 centres the dialog; otherwise 2 or 4
     *        place it at the bottom or top, and 8 or 16 at the left or right.
     */
    public TextDialog(final String text,
                      final int widthPercent,
                      final int heightPercent,
                      final int aAlignment)
    {
        // Store a few miscellaneous settings, our data members & whatnot...
        this.widthPercent  = widthPercent;
        this.heightPercent = heightPercent;

        textArea = new TextAreaItem(text);
        // The text is display-only: it never takes focus and starts out not dirty.
        textArea.focusable = false;
        textArea.dirty = false;
        textArea.setAlignment(1);

        textArea.setFont(FontSet.boldFont);
        showItem(textArea, true);

        bgColor = 0xFFFFFFFF;

        addChild(textArea, 0, 0);
        alignment = aAlignment;
    }

    /**
     * Lays out the dialog box and its text area.
     */
    public final void onEnter()
    {
        final int screenWidth  = getPreferredWidth();
        final int screenHeight = getPreferredHeight();

        boxWidth  = screenWidth * widthPercent / 100;
        // Height is also scaled by the screen width, as the constructor documentation says.
        // Example: on a 240x320 screen, 80 and 50 give a 192x120 box, centred at (24, 100).
        boxHeight = screenWidth * heightPercent / 100;

        // Flag 1 overrides all the others. Among the rest, 2 beats 4 and 8 beats 16, and an axis
        // with neither flag is centred.
        if (1 == (alignment & 1))
        {
            boxX = (screenWidth - boxWidth) >> 1;
            boxY = (screenHeight - boxHeight) >> 1;
        }
        else
        {
            if (2 == (alignment & 2))
            {
                // Edge placements keep a 3-pixel margin from the screen edge.
                boxY = screenHeight - boxHeight - 3;
            }
            else if (4 == (alignment & 4))
            {
                boxY = 3;
            }
            else
            {
                boxY = (screenHeight - boxHeight) >> 1;
            }

            if (8 == (alignment & 8))
            {
                boxX = 3;
            }
            else if (16 == (alignment & 16))
            {
                boxX = screenWidth - boxWidth - 3;
            }
            else
            {
                boxX = (screenWidth - boxWidth) >> 1;
            }
        }

        // The text area shares the box's top-left corner and is one pixel smaller in each
        // direction.
        final int textWidth   = boxWidth - 1;
        final int textHeight  = boxHeight - 1;
        final int textX       = boxX + 0;
        final int textY       = boxY + 0;

        textArea.setPreferredSize(textWidth, textHeight);
        textArea.setOffset(textX, textY);

        // Lay out the text area itself.
        textArea.onEnter();
    }

    /**
     * Border colour: the instance override when its flag is set, otherwise the shared colour.
     */
    private int getBorderColor()
    {
        if (this.hasOverrideBorderColor)
        {
            return this.overrideBorderColor;
        }
        return getSharedBorderColor();
    }

    /**
     * Background value: the instance override when its flag is set, otherwise the shared colour.
     */
    private int getBackgroundValue()
    {
        if (this.hasOverrideBackgroundColor)
        {
            return this.overrideBackgroundColor;
        }
        return getSharedBackgroundColor();
    }

    /**
     * Paints the dialog box and its text.
     *
     * @param g The graphics object to paint with.
     */
    public final void paint(final Graphics g)
    {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int translateX = g.getTranslateX();
        final int translateY = g.getTranslateY();

        final int backgroundValue = getBackgroundValue();
        final int borderColor = getBorderColor();

        // Any failure is logged and swallowed so the caller's paint goes on. The finally block
        // always restores the caller's origin and clip.
        try
        {
            // The box is only filled when the background value is 255.
            if (0xFF == backgroundValue)
            {
                g.setColor(borderColor);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
            }
            g.setColor(0xFF888888);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);

            final int textX      = textArea.offsetX;
            final int textY      = textArea.offsetY;

            // The actual page item we're reading
            g.clipRect(textX, textY, textArea.getPreferredWidth(), textArea.getPreferredHeight());
            final int textClipWidth  = g.getClipWidth();
            final int textClipHeight = g.getClipHeight();

            // The text is painted only when its area intersects the current clip.
            if (textClipWidth > 0 && textClipHeight > 0)
            {
                g.translate(textX, textY);
                try
                {
                    textArea.paint(g);
                }
                catch (Throwable t)
                {
                    Log.log(3, "Dialog.paintControl -   Problem rendering MTextArea: " + t);
                    throw t; // Trace above and rethrow
                }
                g.translate(-textX, -textY);
            }
        }
        catch (Throwable t)
        {
            Log.log(3, "Dialog.paintControl - Problem rendering Dialog (scanline-only): " + t);
        }
        finally
        {
            g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static int getSharedBorderColor()
    {
        return sharedBorderColor;
    }

    private static int getSharedBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Sets the shared border colour and rebuilds the blend tables from it and the current
     * background colour.
     */
    public static void setBorderColor(final int aBorderColor)
    {
        TextDialog.sharedBorderColor = aBorderColor;
        GradientPalette.buildBlendTables(aBorderColor, getSharedBackgroundColor());
    }

    /**
     * Sets the shared background colour and rebuilds the blend tables from it and the current
     * border colour.
     */
    public static void setBackgroundColor(final int aBackgroundColor)
    {
        TextDialog.backgroundColor = aBackgroundColor;
        GradientPalette.buildBlendTables(getSharedBorderColor(), aBackgroundColor);
    }
}
