package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
   MultiTapTextField is a reusable multi tap text input field. 
   By default, it uses Multi-Tap input, but can also use number-only input. 
*/
public final class MultiTapTextField extends Component implements ProgressListener, Measurable
{
    /**
     * Position in the current key's character list. It is reset to 0 whenever a key starts a new
     * character.
     */
    private byte cycleIndex = 0;
    /** StringBuffer to store input */
    private StringBuffer text = new StringBuffer();

    /** Input mode: 0 is number-only input, anything else is multi-tap. */
    private int inputMode;

    private boolean shiftOn = false;
    /**
     * Key of the character being cycled. Pressing it again within one second replaces the last
     * character instead of appending.
     */
    private int lastKey = 0;
    private Vector listeners = new Vector();

    /** Time of the last key press, used to detect multi-tap cycling. */
    private long lastKeyTime = 0;

    /** Keeps track of max. text field input length */
    private int maxLength;

    private boolean masked = false;

    /**
     * length caps the number of characters and also sets the width of the empty field.
     */
    public MultiTapTextField (int length)
    {
        maxLength = length;
        inputMode = 1;
        // Computes the preferred size from the still-empty text, which reserves room for length
        // 'm' characters.
        updatePreferredSize();
    }

    public final synchronized void addListener (TextListener listener)
    {
        if (listener == null)
        {
            return;
        }

        listeners.addElement (listener);
    }

    /**
     * Sizes the field to its text plus a 2-pixel gap on every side. With no text it reserves
     * maxLength widths of 'm'. Example: a font 8 px tall gives a preferred height of 12.
     */
    private void updatePreferredSize ()
    {
        int gap = 2;
        int w;
        Font f = getFont();
        if (text.length() == 0)
        {
            char[] chars = new char[maxLength];
            for(int i=0; i<chars.length; i++)
            {
                chars[i] = 'm';
            }
            // Crude, but it should get the job done.
            w = f.charsWidth(chars, 0, chars.length);
        }
        else
        {
            w = f.stringWidth(getText());
        }
        setPreferredSize(w + 2 * gap, f.getHeight() + (2 * gap));
    }

    public final void notifyProgress (int code)
    {
        switch (code)
        {
            case Canvas.UP:
                ascend();
                return;
            case Canvas.DOWN:
                notifyParent();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the current text to every listener. It is synchronized with addListener so the list
     * cannot change while it is being walked.
     */
    private synchronized void notifyListeners ()
    {
        String str = text.toString();
        Enumeration elements = listeners.elements();
        while (elements.hasMoreElements())
        {
            TextListener l = (TextListener) elements.nextElement();
            l.textChanged (str);
        }
    }

    /**
       @param key one of 0-9
       @return the equivalent string of characters.
       Similar to Alpha key labels in a phone.
    */
    private static char[] getKeyCharacters (int key, boolean uppercase)
    {
        // Any key outside 0-9, the pound code included, yields null, and the caller ignores it.
        String s = null;
        switch (key)
        {
            case 0:
                s = " 0";
                break;
            case 1:
                s = ".@/1:,!;?-";
                break;
            case 2:
                s = "abc2";
                break;
            case 3:
                s = "def3";
                break;
            case 4:
                s = "ghi4";
                break;
            case 5:
                s = "jkl5";
                break;
            case 6:
                s = "mno6";
                break;
            case 7:
                s = "pqrs7";
                break;
            case 8:
                s = "tuv8";
                break;
            case 9:
                s = "wxyz9";
                break;
        }
        if (s != null)
        {
            if (uppercase)
            {
                s = s.toUpperCase();
                Log.log(0, s);
            }
            return s.toCharArray();
        }
        else
        {
            return null;
        }
    }

    private String getText()
    {
        return text.toString();
    }

    /**
     * 127 is the backspace code BaseCanvas sends for the Clear key. Listeners are notified after
     * every key, even one that changed nothing.
     */
    public final void dispatchTick(int key)
    {

        // 127 is the backspace code.
        if(127 == key)
        {
            if (text.length () > 0)
            {
                text.deleteCharAt (text.length()-1);
                repaint();
            }
        }
        else
        {
            switch(this.inputMode)
            {
            case 0:
                handleNumericKey(key, this.maxLength);
                break;

            default:
                handleMultiTapKey(key, this.maxLength);
            }
        }

        notifyListeners();
        repaint();
    }

    public final void paint (Graphics g)
    {
        bgColor = 0xFFFFFFF;
        super.paintBackground (g);

        g.setColor (0);
        g.drawRect (0,0, getPreferredWidth ()-1, getPreferredHeight ()-1);

        Font f = getFont ();
        g.setFont (f);

        String visibleText;
        if (masked)
        {
            // Masked fields show one '*' per character, so the cursor still lands after the real
            // length.
            int l = getText ().length ();
            StringBuffer sb = new StringBuffer (l);
            for (int i = 0; i < l; i++)
            {
                sb.append ('*');
            }
            visibleText = sb.toString ();
        }
        else
        {
            visibleText = getText ();
        }
        
        g.drawString(visibleText, 2, 2, Graphics.TOP | Graphics.LEFT);

        // Cursor
        int x = 3 + f.stringWidth (visibleText);
        // The cursor is a 2-pixel bar one pixel past the text, drawn only while shown is set.
        if (shown)
        {
            g.fillRect (x, 0, 2, getPreferredHeight ());
        }
    }

    public final void setText (String text)
    {
        // Replaces the text without notifying listeners or recomputing the preferred size.
        this.text = new StringBuffer (text);
    }

    /**
     * Handles multitapping the key and generates appropriate
     * character for given field.
     *
     * @param  key   Received keypad key
     */
    private void handleMultiTapKey(int key, int maxlen)
    {
        // lastKeyTime is updated for every key, including keys rejected below.
        long currentTime = System.currentTimeMillis();
        long time = currentTime - lastKeyTime;
        lastKeyTime = System.currentTimeMillis();

        // A full field ignores every key that would add a character; shift and cycling of the last
        // character still work.
        if (text.length() >= maxlen && key != '*' && (key != lastKey || time >= 1000))
        {
            return;
        }

        // Canvas.KEY_STAR is 42, the code of '*', so the star key from BaseCanvas toggles shift.
        // Within one second of the previous key it also changes the case of the last character.
        if(key == '*')
        {
            shiftOn = !shiftOn;
            if(text.length() > 0 && time < 1000)
            {
                if (shiftOn)
                {
                    text.setCharAt(text.length()-1, Character.toUpperCase(text.charAt(text.length()-1)));
                }
                else
                {
                    text.setCharAt(text.length()-1, Character.toLowerCase(text.charAt(text.length()-1)));
                }
            }
            // Recording '*' means the next digit never matches lastKey, so it starts a new
            // character.
            lastKey = key;
            // Note that we do not reset cycleIndex.
            return;
        }

        char[] chars = getKeyCharacters(key, this.shiftOn);
        if(chars == null)
        {
            return;
        }

        // If input modes support multi-input, find the next character in the index
        // provided key matches last key and text length is >0.
        if (inputMode != 0 &&
            text != null &&
            text.length()!=0 &&
            lastKey == key)
        {
            // If over a second return to beginning of cycle.
            if (time >= 1000)
            {
                cycleIndex = 0;
                text.append(chars[cycleIndex]);
            }
            else
            {
                // Wraps after the last entry. Example: key 7 gives p, q, r, s, 7, then p again.
                cycleIndex++;

                if (cycleIndex>=chars.length)
                {
                    cycleIndex=0;
                }
                text.setCharAt(text.length()-1, chars[cycleIndex]);

            }
        }
        else
        {
            lastKey = key;
            cycleIndex = 0;
            if(this.inputMode == 0)
            {
                this.text.append(Integer.toString(key));
            }
            else
            {
                this.text.append(chars[cycleIndex]);
            }
        }
    }

    private void handleNumericKey (int key, int maxlen)
    {
        // The LEFT key deletes the last character. If its code lies outside 0-9, the method then
        // returns below.
        if(key == getScreen().getKeyCode (Canvas.LEFT)
          && text != null
          && text.length()>0)
        {
            text.deleteCharAt(text.length()-1);
        }

        if (key < 0 || key > 9)
        {
            return;
        }

        if (text.length() >= maxlen)
        {
            return;
        }

        // StringBuffer.append(int) adds the decimal digit, so 7 becomes "7".
        text.append(key);
    }
}
