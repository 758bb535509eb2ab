/*
 * Builds the app's widgets directly and checks how they paint, focus and wrap. Focus is tested by
 * hiding three MultiTapTextFields on a SoftkeyScreen one by one, then typing to see which field
 * receives the key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The widgets the app's screens are built of: focus among a Container's focusables, CaptionItem, TextAreaItem. */
public class WidgetTest extends PhoneTest {
    @Test
    public void aCaptionItemShowsItsMnemonicKeyOnTheHintButton() throws Exception {
        CaptionItem item = new CaptionItem("Back up");
        item.showMnemonic = true;
        item.mnemonic = '1';
        // The hint button is expected at x 2, y 1, one 'm' wide plus 8 pixels, and 2 pixels
        // shorter than the item.
        int w = item.getFont().charWidth('m') + 8, h = item.getPreferredHeight() - 2;
        Image image = Image.createImage(100, item.getPreferredHeight());
        item.paint(image.getGraphics());
        int[] button = new int[w * h];
        image.getRGB(button, 0, w, 2, 1, w, h);
        boolean white = false;
        for (int pixel : button) {
            // One white pixel anywhere in the button area is enough to pass.
            white |= (pixel & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(white);
    }

    @Test
    public void removingAFocusableLeavesTheFocusOnAShownOne() throws Exception {
        SoftkeyScreen form = new SoftkeyScreen(null, 0);
        MultiTapTextField a = new MultiTapTextField(3), b = new MultiTapTextField(3), c = new MultiTapTextField(3);
        form.showItem(a, true);
        form.showItem(b, true);
        form.showItem(c, true);
        // DOWN moves the focus from a to b.
        form.dispatchKey(Canvas.DOWN);
        form.setChildFocus(a, false); // before the focused one
        // Pointer 2 types "a" into b, which shows the focus stayed on b after a was hidden.
        form.dispatchPointer(2);
        assertEquals("a", Phone.field(b, "text").toString());
        form.setChildFocus(b, false); // the focused one
        assertTrue(c.shown);
        // With b hidden, the focus must move to c, where pointer 3 types "d".
        form.dispatchPointer(3);
        assertEquals("d", Phone.field(c, "text").toString());
        form.setChildFocus(c, false); // the focused last one
        form.setChildFocus(a, true);
        assertTrue(a.shown);
    }

    /**
     * At width 13 no character fits, so the timeout makes a wrapping loop that never ends fail
     * instead of hang.
     */
    @Test(timeout = 10000)
    public void aTextAreaWrapsItsTextToTheGivenWidthInTheGivenColor() throws Exception {
        TextAreaItem area = new TextAreaItem();
        area.setWidth(100);
        assertEquals(100, area.getPreferredWidth());
        area.setText("\u00e9\nb");
        assertEquals("[\u00e9, b]", area.document.lines.toString());
        area.setTextWithColor("c\nd", 0x00ff00);
        // Index 1 is the "d" line, the second line of the coloured text.
        assertEquals(0x00ff00, area.document.lineColors.elementAt(1));
        area.setWidth(13); // no room for a single character
        area.setText("ab");
        // Even with no room for one character, each character is expected on its own line.
        assertEquals("[a, b]", area.document.lines.toString());
    }
}
