/*
 * Adds input routing and layered painting on top of a platform Canvas. Commands and key releases
 * go to a showing popup or to a content container. The content is painted first, then a bottom
 * bar, either straight to the screen or through an offscreen image that is also copied into
 * backingStore. The bottom bar's preferred height is taken out of the canvas height, so getHeight
 * reports only the area above the bar. setContent and showNotify size the content to that area.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A convenience layer stacked on top of {@link Canvas}.
 * <p>
 * Features of note are included below:</p>
 * <ul>
 * <li>Optional double buffering.</li>
 * <li>A content container, a popup and a bottom bar.</li>
 * </ul>
 */
public class BaseCanvas
    extends Canvas
    implements FontSet, CommandListener
{
    /** The unmapped keyCode that represents the Clear key. */
    private static int        clearKeyCode   = -8;

    /** The default font to use for drawing text. */
    private static Font       defaultTextFont = FontSet.styledFontRef;

    /** Indicates whether the GUI is to be double buffered. */
    private static boolean    doubleBuffered = true;
    
    /** Commands that are menu items */
    private Vector menuCommands = new Vector ();
    
    /**  The currently showing popup. */
    private TitledBox popup = null;

    /** X offset applied while painting the popup. */
    private int translateX = 0;

    /** Y offset applied while painting the popup. */
    private int translateY = 0;

    /** Whether commands and keys go to the popup instead of the content. */
    private boolean popupShowing = false;
       
    /**
     * Set the first time paint reaches the content stage; before that, setContent does not request
     * a repaint.
     */
    private boolean painted = false;
    private Container content = null;
    private Container bottomBar = null;
    /**
     * Receives a copy of each finished offscreen frame when double buffering is on.
     */
    public Image backingStore = null;
    private Image offscreenBuffer = null;

    /**
     * Returns the static font taken from FontSet.styledFontRef when the class is initialised.
     */
    public static Font getDefaultFont()
    {
        return defaultTextFont;
    }

    /**
     * Static, so it applies to every canvas. keyReleased tests it before the digit keys, so the
     * clear key wins even if its code matches one of them.
     */
    public static void setClearKeyCode(final int keyCode)
    {
        clearKeyCode = keyCode;
    }

    /**
     * Indicates whether this screen will be double buffered.
     *
     * @param doubleBufferCanvas a boolean representing whether to double buffer canvases.
     */
    public static void setDoubleBuffered(final boolean doubleBufferCanvas)
    {
        doubleBuffered = doubleBufferCanvas;
    }

    /**
     * Records the command so clearMenuCommands can remove it later, and registers this canvas as
     * listener so commandAction receives it. Adding the same command twice records it twice.
     */
    public final void addMenuCommand (final Command command)
    {
        menuCommands.addElement (command);
        addCommand (command);
        setCommandListener(this);
    }

    /**
     * Removes only the commands added through addMenuCommand, then starts a new empty list.
     */
    public final void clearMenuCommands ()
    {
        Enumeration elements = menuCommands.elements();
        while (elements.hasMoreElements())
        {
            removeCommand((Command) elements.nextElement ());
        }
        menuCommands = new Vector ();
    }

    /**
     * The popup receives commands only when popupShowing is true and popup is non-null; otherwise
     * they go to the content, and with no content they are dropped.
     */
    public void commandAction (final Command command, final Displayable d)
    {
        if (popupShowing && null != popup)
        {
            popup.handleCommand (command);
            return;
        }

        if (null != content)
        {
            content.handleCommand(command);
        }
    }

    /**
     * While popupShowing is true, keys are dropped, not passed to the popup.
     */
    public final void dispatchKeyCode (final int keyCode)
    {
        if (popupShowing)
        {
            return;
        }

        if (null != content)
        {
            content.dispatchTick(keyCode);
        }
    }

    /**
     * Game actions reach the content through notifyProgress, with the same popup gate as key
     * codes.
     */
    public final void dispatchGameAction (final int gameAction)
    {
        if (popupShowing)
        {
            return;
        }

        if (null != content)
        {
            content.notifyProgress(gameAction);
        }
    }

    /**
     * Adds back the bar height that getHeight removed, giving the full canvas height; for example,
     * 320 high with a 40 high bar gives getHeight 280 and getScreenHeight 320.
     */
    public final int getScreenHeight ()
    {
        return getHeight() + getBottomBarHeight();
    }

    /**
     * Every caller, including paint and setContent, sees only the area above the bottom bar.
     */
    public final int getHeight ()
    {
        return super.getHeight() - getBottomBarHeight();
    }

    /**
     * Zero when there is no bottom bar.
     */
    private int getBottomBarHeight ()
    {
        return null == bottomBar ? 0 : bottomBar.getPreferredHeight();
    }

    public final int getWidth ()
    {
        return super.getWidth();
    }

    /**
     * Keys are acted on at release. Digits are dispatched as the values 0 to 9, not as their key
     * codes, while star and pound keep their KEY_ constants. Any other key is mapped to a game
     * action, and only UP, DOWN, LEFT, RIGHT and FIRE are passed on.
     */
    public void keyReleased(final int unmappedKeyCode)
    {
        if (clearKeyCode == unmappedKeyCode)
        {
            // 127 is the backspace code.
            dispatchKeyCode(127);
            return;
        }

        switch (unmappedKeyCode)
        {
            case KEY_NUM0:
            {
                dispatchKeyCode(0);
                break;
            }
            case KEY_NUM1:
            {
                dispatchKeyCode(1);
                break;
            }
            case KEY_NUM2:
            {
                dispatchKeyCode(2);
                break;
            }
            case KEY_NUM3:
            {
                dispatchKeyCode(3);
                break;
            }
            case KEY_NUM4:
            {
                dispatchKeyCode(4);
                break;
            }
            case KEY_NUM5:
            {
                dispatchKeyCode(5);
                break;
            }
            case KEY_NUM6:
            {
                dispatchKeyCode(6);
                break;
            }
            case KEY_NUM7:
            {
                dispatchKeyCode(7);
                break;
            }
            case KEY_NUM8:
            {
                dispatchKeyCode(8);
                break;
            }
            case KEY_NUM9:
            {
                dispatchKeyCode(9);
                break;
            }
            case KEY_STAR:
            {
                dispatchKeyCode(KEY_STAR);
                break;
            }
            case KEY_POUND:
            {
                dispatchKeyCode(KEY_POUND);
                break;
            }
            default:
            {
                // Convert to game action
                switch (getGameAction(unmappedKeyCode))
                {
                    case Canvas.UP:
                    {
                        dispatchGameAction(Canvas.UP);
                        break;
                    }

                    case Canvas.DOWN:
                    {
                        dispatchGameAction(Canvas.DOWN);
                        break;
                    }

                    case Canvas.LEFT:
                    {
                        dispatchGameAction(Canvas.LEFT);
                        break;
                    }

                    case Canvas.RIGHT:
                    {
                        dispatchGameAction(Canvas.RIGHT);
                        break;
                    }

                    case Canvas.FIRE:
                    {
                        dispatchGameAction(Canvas.FIRE);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Paints the content, the popup (if any) and the bottom bar, through an
     * offscreen buffer when double buffering is on.
     *
     * @param g the graphic object used to paint.
     */
    public void paint (final Graphics g)
    {
        // g2 stays the screen graphics unless double buffering is on.
        Graphics g2 = g;
        if (doubleBuffered)
        {
            // Both images are created once, at the first double-buffered paint, sized to getWidth
            // by getHeight, and are only recreated if they are null.
            if (null == this.offscreenBuffer)
            {
                this.offscreenBuffer = Image.createImage(
                        this.getWidth(),
                        this.getHeight());
            }

            if (null == backingStore)
            {
                backingStore = Image.createImage(
                        this.getWidth(),
                        this.getHeight());
            }

            g2 = this.offscreenBuffer.getGraphics();
        }

        // The caller's clip is saved so it can be restored after each child narrows it.
        final int clipX     = g.getClipX();
        final int clipY     = g.getClipY();
        final int clipWidth  = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        if (doubleBuffered)
        {
            // Copies the screen's clip onto the offscreen graphics so that drawing there is
            // limited to the same area.
            g2.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        if (null != content)
        {
            // Transparent content leaves its background unpainted.
            if (false == content.transparent)
            {
                content.paintBackground(g2);
            }
        }

        // With a popup present, only the popup is painted, shifted to its offset and clipped to
        // its preferred size. The method then returns before the content, the bottom bar and the
        // offscreen copy are drawn.
        if (null != popup)
        {
            final int windowX = popup.offsetX;
            final int windowY = popup.offsetY;
            final int windowWidth  = popup.getPreferredWidth();
            final int windowHeight = popup.getPreferredHeight();

            // The offset is kept in fields so a later paint without a popup can undo it.
            translateX = windowX;
            translateY = windowY;

            g2.translate(translateX, translateY);
            g2.setClip(0, 0, windowWidth, windowHeight);

            g2.setColor(0);
            popup.paint(g2);

            return;
        }

        // Reverses the translation left by an earlier popup paint; with no popup painted so far,
        // both values are 0.
        g2.translate(-translateX, -translateY);
        final int screenWidth = getWidth();
        // Top edge of the bottom bar, the same value getHeight returns.
        final int screenHeight = super.getHeight() - getBottomBarHeight();

        painted = true;

        if (null != content)
        {
            final int contentX = content.offsetX;
            final int contentY = content.offsetY;

            // Intersects the saved clip with the content's rectangle, then moves the origin so the
            // content paints in its own coordinates. dirty is cleared before the paint.
            g2.clipRect(contentX, contentY, content.getPreferredWidth(), content.getPreferredHeight());
            g2.translate(contentX, contentY);

            content.dirty = false;
            content.paint(g2);

            g2.translate(-contentX, -contentY);
            g2.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // The bar fills the strip from screenHeight to the full canvas height; for example, rows
        // 280 to 320.
        if (null != bottomBar)
        {
            // Set us back up to screen-coordinates...
            g2.clipRect(0, screenHeight, screenWidth, getBottomBarHeight());
            g2.translate(0, screenHeight);

            bottomBar.paint(g2);

            g2.translate(0, -screenHeight);
            g2.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // Shows the frame, then copies it into backingStore. A failure in either step is logged at
        // level 3 and does not propagate.
        if (doubleBuffered)
        {
            try
            {
                // Show:
                g.drawImage(this.offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Prepare the backing store:
                final Graphics gb = backingStore.getGraphics();
                gb.drawImage(this.offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            catch (Throwable t)
            {
                Log.log(3, "MFrame.paint - Cannot render screen or backing-store image: " + t);
            }
        }
    }

    /**
     * Sets the content for the BaseCanvas; null is ignored.
     *
     * @param content a valid {@link Container} child object to draw.
     *
     * @see #paint
     */
    public final void setContent(final Container content)
    {
        // A null argument leaves the current content in place.
        if (null == content)
        {
            return;
        }

        // The outgoing content is marked hidden before it is replaced.
        if (null != this.content)
        {
            this.content.setShown(false);
        }

        // The screen link, visibility, offset and size are all set before onEnter, so layout in
        // onEnter sees the final area above the bar.
        this.content = content;
        this.content.screen = this;
        this.content.setShown(true);
        this.content.setOffset(0,0);
        this.content.setPreferredSize(getWidth(), getHeight());
        this.content.onEnter();

        if (painted)
        {
            repaint();
        }
    }

    /**
     * Re-runs the showNotify layout; the title string is not stored here.
     */
    public void setTitle(final String newTitle)
    {
        showNotify();
    }

    /**
     * Puts the bar at the bottom of the full canvas height (for example, 320 - 40 = 280) and sizes
     * the content to the area above it. It runs when the platform shows the canvas, and also from
     * setTitle.
     */
    public final void showNotify ()
    {
        if (null != bottomBar)
        {
            final int bottomBarHeight = bottomBar.getPreferredHeight();
            final int bottomBarY = super.getHeight() - bottomBarHeight;
            bottomBar.setOffset(0, bottomBarY);
            bottomBar.setPreferredSize(getWidth(), getBottomBarHeight());
        }
        if (null != content)
        {
            int w = getWidth();
            int h = getHeight();
            content.setOffset(0, 0);
            content.setPreferredSize(w, h);
            content.setShown(true);
        }
    }
}
