/*
 * Caption item with a radio-button or checkbox indicator. paint draws the caption to the right of
 * a square indicator area as tall as the item, then picks one of four shared images from
 * choiceType and selected. The images load lazily into static fields, and setSelected repaints
 * only when the state flips.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends CaptionItem
{
    private static Image radioYes;
    private static Image radioNo;
    private static Image checkboxYes;
    private static Image checkboxNo;
    public SelectionGroup group;
    public boolean selected;
    public int choiceType;
    
    public ChoiceItem(final String text) {
        super(text);
        this.group = null;
        this.selected = false;
        this.choiceType = 0;
    }
    
    /**
     * Loads each missing image; a failure is logged and leaves the remaining fields null, so later
     * paints retry and a null indicator is just not drawn.
     */
    private static void loadImages() {
		try {
			if (ChoiceItem.radioYes == null) {
				ChoiceItem.radioYes = Image.createImage("/mg_images/radio-yes.png");
			}
			if (ChoiceItem.radioNo == null) {
				ChoiceItem.radioNo = Image.createImage("/mg_images/radio-no.png");
			}
			if (ChoiceItem.checkboxYes == null) {
				ChoiceItem.checkboxYes = Image.createImage("/mg_images/checkbox-yes.png");
			}
			if (ChoiceItem.checkboxNo == null) {
				ChoiceItem.checkboxNo = Image.createImage("/mg_images/checkbox-no.png");
			}
		}
		catch (Exception ex) {
			Log.log(3, new StringBuffer("couldn't load choice group images: ").append(ex).toString());
		}
    }
    
    public final void paint(final Graphics g) {
        loadImages();
        final int preferredWidth = this.getPreferredWidth();
        final int preferredHeight = this.getPreferredHeight();
        boolean bordered;
        // The border is held off while the caption paints in the narrowed area, then drawn around
        // the full item.
        if (bordered = this.borderVisible) {
            this.borderVisible = false;
        }
        // Shifting right by the height and narrowing by the same amount makes super.paint place
        // the caption beside a height-sized square; the size is restored right after.
        g.translate(preferredHeight, 0);
        this.setPreferredSize(preferredWidth - preferredHeight, preferredHeight);
        super.paint(g);
        this.setPreferredSize(preferredWidth, preferredHeight);
        g.translate(-preferredHeight, 0);
        if (bordered) {
            g.setColor(0);
            g.drawRect(0, 0, preferredWidth - 1, preferredHeight - 1);
            this.borderVisible = true;
        }
        // Centers a 10 px indicator in that square, e.g. height 20 gives offset 5; anchor 20 is
        // TOP|LEFT.
        final int indicatorOffset = preferredHeight - 10 >> 1;
        Image image = null;
        if (this.selected) {
            image = ((this.choiceType == 1) ? ChoiceItem.checkboxYes : ChoiceItem.radioYes);
        }
        else {
            image = ((this.choiceType == 1) ? ChoiceItem.checkboxNo : ChoiceItem.radioNo);
        }
        if (image != null) {
            g.drawImage(image, indicatorOffset, indicatorOffset, 20);
        }
    }
    
    public final void setSelected(final boolean selected) {
        final boolean changed = selected ^ this.selected;
        this.selected = selected;
        if (changed) {
            this.repaint();
        }
    }
    
    public String toString() {
        return this.text;
    }
}
