package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * A CaptionItem displays a text caption with an optional image, and offers control over
 * the alignment of these two items.
 * 
 * @class CaptionItem
 */
public class CaptionItem extends Component implements FontSet {
	/** 
	 * If true, draws a mnemonic hint button in front of the text.
	 * 
	 * @field showMnemonic
	 */
    public boolean showMnemonic = false;
    private Image icon;
    /**
     * 5 places the icon at the right; any other value places it at the left.
     */
    private int iconAlign = 2;
    /** 
     * Sets the focus state for this item.
     * 
     * @field highlighted
     */
    public boolean highlighted = false;
    /** 
     * If true, draws an underline along the bottom running the width of the CaptionItem.
     * 
     * @field showUnderline
     */
    public boolean showUnderline = false;
    public boolean autoSize = true;
    /** 
     * If true, indicates that the item is currently pressed.
     * 
     * @field pressed
     */
    public boolean pressed = false;
    /**
     * The key shown on the mnemonic hint button when showMnemonic is set.
     */
    public char mnemonic;
    /** 
     * The CaptionItem's text.
     * 
     * @field text
     */
    public String text;
    /**
     * 5 right-aligns and 8 centers the text; any other value left-aligns it. Used only when there
     * is no icon.
     */
    private int textAlign = 2;
    private int baseBackground = -1;
    /** 
     * Color used to fill the item while it is pressed.
     */
    public int backgroundColor = 0xff;
    private int baseForeground = 0x00;
    private int pressedForeground = -1;
    private int focusBackground = -986896;
    private int focusBorder = -7829368;
    private boolean measured = false;
    /** 
     * Constructs a new CaptionItem instance.
     * 
     * @method CaptionItem
     * @param item
     * 	String, text to display
     */
    public CaptionItem(String item) {
        // text must not be null, since it is measured before the constructor returns.
        this.text = item;
        this.icon = null;
        // set defaults
        resetAndMeasure();
    }
    /** 
     * Constructs a new CaptionItem instance.
     * 
     * @method CaptionItem
     * @param item
     * 	String, text to display
     * @param icon
     * 	Image, image to display
     */
    public CaptionItem(String item, Image icon) {
        this.text = item;
        this.icon = icon;
        // set defaults
        resetAndMeasure();
    }
    /**
     * The preferred size pads the text by 4 and adds the icon plus a 2-pixel gap. E.g. text 40x12
     * with a 16x16 icon gives 62x20; without an icon, 44x16.
     */
    public final void measure() {
        if (this.measured)
            return;
        int iconWidth, iconHeight;
        iconWidth = iconHeight = 0;
        if (icon != null) {
        	iconWidth  = icon.getWidth();
        	iconHeight = icon.getHeight();
        }
        Font font = getFont();
        int stringWidth = font.stringWidth(text);
        int stringHeight = font.getHeight();
        // store a measure
        setPreferredSize(stringWidth + 4 + ((icon == null)?
        		0 :
        			(iconWidth + 2)),
        			((stringHeight > iconHeight)?
        					stringHeight :
        						iconHeight) + 4);
    }
    /**
     * Resets colors to their base values and measures again. Used by both constructors and
     * setText.
     */
    private void resetAndMeasure() {
		bgColor = baseBackground;
		setZOrder(baseForeground);
		measure();
    }
    public void paint(Graphics g) {
        super.paintBackground(g);
        int width  = g.getClipWidth();
        int height = g.getClipHeight();
        int iconWidth = 0;
        int iconHeight = 0;
        int textX = 0;
        int textAnchor;
        int x     = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        Font font = getFont();
        // redraw the background
        if (pressed) {
			// The plain pressed fill is skipped when focused; the focus branch paints the pressed
			// state as a rounded shape instead.
			if (highlighted != true) {
		    	g.setColor(backgroundColor);
		    	g.fillRect(clipX, clipY, width, height);
			}
			// zOrder holds the text color used by drawString below.
			setZOrder(pressedForeground);
        } else {
			setZOrder(baseForeground);
			bgColor = baseBackground;
        }
        if (highlighted) {
			// This overwrites textAlign, so the text stays centered on later paints too.
			textAlign = 8;
	    	g.setColor(focusBackground);
	    	// The rounded rectangle is inset by 2; width - 5 keeps its right edge inside the clip.
	    	g.fillRoundRect(clipX + 2, clipY + 2, width - 5, height - 5, 15, 15);
	    	g.setColor(focusBorder);
	    	g.drawRoundRect(clipX + 2, clipY + 2, width - 5, height - 5, 15, 15);
	    	if (pressed) {
	        	g.setColor(backgroundColor);
	    		g.fillRoundRect(clipX + 2, clipY + 2, width - 5, height - 5, 15, 15);
	        	g.drawRoundRect(clipX, clipY, width - 1, height - 1, 15, 15);
	    	}
        }
        if (showMnemonic) {
	    	int buttonHeight  = getPreferredHeight() - 2;
        	// The button is the width of 'm' plus 4 on each side; e.g. an 'm' 7 wide gives 15, and
        	// the text then starts 17 pixels further right.
        	int buttonWidth   = font.charWidth('m') + (4*2);
	        g.translate(2, 1);
	    	// draw the button
	        g.setClip(0, 0, buttonWidth, buttonHeight);
	        GradientPalette.drawGradient(g, -8388608, -4161536, buttonHeight);
	        g.setColor(-1);
	        g.drawChar(mnemonic, buttonWidth >> 1, 0, Graphics.HCENTER |
	                                                        Graphics.TOP);
	        // Translation is undone before restoring the clip, because setClip works in translated
	        // coordinates.
	        g.translate(-2, -1);
	        g.setClip(clipX, clipY, width, height);
	        textX += 2 + buttonWidth;
	        x     += 2 + buttonWidth;
        }
        if (icon == null) {
            switch (textAlign) {
                case 5: {
                	// Right-aligned and centered text replace textX, so they do not shift for the
                	// mnemonic button.
                	textX = getPreferredWidth() - 4;
                	textAnchor = Graphics.TOP | Graphics.RIGHT;
                	break;
                }
                case 8: {
                	textX = getPreferredWidth() >> 1;
                	textAnchor = Graphics.HCENTER | Graphics.TOP;
                	break;
                }
	            default: {
                	textX += 4;
                	textAnchor = Graphics.LEFT | Graphics.TOP;
                	break;
	            }
            }
        } else {
        	// Align image with the left or right of text
            iconWidth = icon.getWidth();
            switch (iconAlign) {
                case 5: {
                	textX += 4;
                	textAnchor = Graphics.TOP | Graphics.LEFT;
                	// x is reused for the icon's right edge; the text starts 4 past the mnemonic
                	// offset.
                	g.drawImage(icon, (x = getPreferredWidth() - 2), 2, Graphics.TOP | Graphics.RIGHT);
                	break;
                }
	            default: {
                    // The icon sits 2 pixels in and the text 4 pixels after it; e.g. a 16-wide
                    // icon with no mnemonic puts the text at 22.
                    textX = (x += 2) + 4 + iconWidth;
                	textAnchor = Graphics.TOP | Graphics.LEFT;
                	g.drawImage(icon, x, 2, Graphics.TOP | Graphics.LEFT);
                	break;
	            }
            }
        }
		if (showUnderline) {
			g.setColor(-7829368);
			// A 2-pixel bar along the bottom of the clip.
			g.fillRect(0, (clipY + height) - 2, width - 2, 2);
		}
        // draw text
        g.setColor(zOrder);
        g.setFont(font);
        // Text is always drawn 2 pixels from the top.
        g.drawString(text, textX, 2, textAnchor);
    }

    public final void setPreferredSize(int width, int height) {
    	super.setPreferredSize(width, height);
    }
    
    public final void setText(String s) {
    	this.text = s;
    	resetAndMeasure();
    	// Repaints because setText changes the preferred size and resets colors.
    	repaint();
    }

    // feature is a bit mask: 1 base foreground, 4 base background, 2 pressed foreground, 8 pressed fill
    public final void setColors(int feature, int color) {
    	// Bits combine; e.g. feature 5 sets both base foreground and base background. Nothing is
    	// repainted here.
    	if ((feature & 1) != 0)
    		baseForeground = color;
    	if ((feature & 4) != 0)
    		baseBackground = color;
    	if ((feature & 2) != 0)
    		pressedForeground = color;
    	if ((feature & 8) != 0)
    		backgroundColor = color;
    }
}
