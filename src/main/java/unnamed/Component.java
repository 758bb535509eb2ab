/*
 * Base for a tree of drawable UI elements, where each node keeps its children at offsets relative
 * to itself, a lazily found canvas, and a focus list whose current entry is marked by focusIndex.
 * Key and pointer events enter through dispatchKey and dispatchPointer and reach only the current
 * focusable among Component listeners, while commands go to every command listener. Children move
 * focus among their siblings through notifyParent() and ascend(), which step the parent's
 * focusIndex and switch the shown flag of the old and new entries. Painting goes through
 * paintBackground() and the subclass paint(), with coordinates relative to the component's own
 * top-left corner. Repaint requests are turned into canvas coordinates through the parent chain.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Component implements FontSet {
    private Vector commandListeners;    // Vector of Container
    /**
     * True for the focusable that is current in its parent's focus list; it is set through
     * setShown, which subclasses may override.
     */
    public boolean shown;
    public boolean disabled;
    public int offsetX;
    public int offsetY;
    private int preferredWidth;
    private int preferredHeight;
    private Image bgImage;
    private int imageAlign;             // 0 = centered, 2 = bottom-centered,
                                        // 10 = not drawn, else top-left
    public int bgColor;                 // 0xAARRGGBB
    /**
     * Tested with bgAccent < 0, so any accent whose top byte is 0x80 or more, such as 0xFF00FFFF,
     * also counts as unused and gives a flat fill.
     */
    private int bgAccent;               // 0xAARRGGBB or -1 (not used);
    public boolean bgVisible;
    /**
     * Offsets, the absolute position and the cached screen are all resolved through this link.
     */
    public Component parent;
    public int zOrder;
    public int borderColor;
    public boolean borderVisible;
    public int visibility;              // 0 = normal, 1 = active
    private Font font;                  // null ==> default font
    public boolean focused; 
    public boolean dirty;
    public boolean focusable;
    public boolean selectable;
    public boolean transparent;
    /**
     * Cached canvas, set when the node is added as a child or filled lazily by getScreen() from
     * the parent chain.
     */
    public BaseCanvas screen;
    /**
     * Stays -1 until the first focusable is added; after that it indexes focusables.
     */
    private int focusIndex;             // index of the focused item
    private Vector focusables;          // Vector of Component
    private Vector children;            // Vector of Component
    private Vector keyListeners;        // Vector of ProgressListener
    private Vector pointerListeners;    // Vector of Measurable
    
    //
    //----------------------------------------------------
    // ctor
    //----------------------------------------------------
    //    

    public Component() {
        super();
        this.font = null;
        this.screen = null;
        this.zOrder = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.visibility = 0;
        this.borderVisible = true;
        this.borderColor = 0x000000;
        this.bgImage = null;
        this.imageAlign = 0;
        this.bgColor = 0xFFE0E0E0;
        this.bgAccent = -1;
        this.bgVisible = true;
        this.shown = false;
        this.disabled = false;
        this.parent = null;
        this.focused = false;
        this.focusables = new Vector();
        this.focusIndex = -1;
        this.children = new Vector();
        this.keyListeners = new Vector();
        this.pointerListeners = new Vector();
        this.commandListeners = new Vector();
    }

    //
    //----------------------------------------------------
    // public final methods
    //----------------------------------------------------
    //

    public final void addChild(Component child, int x, int y) {
        // The child takes this node's screen at the time of adding, so it is null if this node has
        // no canvas yet and is resolved later by getScreen(). Container children are registered as
        // pointer, key and command listeners. However, dispatchKey and dispatchPointer pass events
        // only to Component listeners that are also in focusables, so such a child gets keys and
        // ticks only after setChildFocus(child, true).
        child.setOffset(x, y);
        this.children.addElement(child);
        child.parent = this;
        child.screen = getScreen();
        if (child instanceof Container) {
            addPointerListener((Container) child);
            addKeyListener((Container) child);
            addCommandListener((Container) child);
        }
    }
    
    public final void addCommandListener(final Container l) {
        this.commandListeners.addElement(l);
    }

    public final void addKeyListener(final ProgressListener l) {
        this.keyListeners.addElement(l);
    }
    
    public final void addPointerListener(final Measurable l) {
        this.pointerListeners.addElement(l);
    }

    /**
     * Hook for laying out the content; does nothing by default.
     */
    public void onEnter() {
    }

    /**
     * Listeners are tried in registration order. Each non-Component listener gets the tick, while
     * the first Component listener at focusIndex gets it and ends the loop, so every listener
     * after that one is skipped.
     */
    public final void dispatchPointer(final int command) {
        int index = -1;
        Measurable child = null;

        for (final Enumeration e = this.pointerListeners.elements(); e.hasMoreElements();) {
            child = (Measurable) e.nextElement();
            if (child instanceof Component) {
                index = this.focusables.indexOf(child);
                if ((index >= 0) && (index == this.focusIndex)) {
                    child.dispatchTick(command);
                    return;
                }
            } else {
                child.dispatchTick(command);
            }
        }
    }
    
    /**
     * Same rule as dispatchPointer: with focusables [A, B] and focusIndex 1, a key reaches any
     * non-Component listeners registered before B, then B, and nothing after B.
     */
    public final void dispatchKey(int keyCode) {
        // check if a child Component has pending focus
        int index = -1;
        ProgressListener child = null;

         for (final Enumeration e = this.keyListeners.elements(); e.hasMoreElements();) {
            child = (ProgressListener) e.nextElement();
    
            if (child instanceof Component) {
                index = this.focusables.indexOf(child);

                if (index >= 0) {
                    if (index == this.focusIndex) {
                        child.notifyProgress(keyCode);
                        return;
                    }
                }

            } else {
                child.notifyProgress(keyCode);
            }
        }
        
    }
    
    /**
     * Asks the parent to move its focus one step forward; at the root this does nothing.
     */
    public final void notifyParent() {
        if (this.parent == null)
            return;
        this.parent.selectNextFocus();
    }

    public final void ascend() {
        if (this.parent == null)
            return;
        this.parent.selectPreviousFocus();
    }
    
    /**
     * Stops at the last focusable instead of wrapping: with three focusables and focusIndex 2, i
     * would be 3, so nothing changes. Otherwise the old entry is set not shown, the next one is
     * set shown, and this node is repainted.
     */
    private final void selectNextFocus() {
        int i = this.focusIndex + 1;
        if (i >= this.focusables.size()) return;
        
        deactivateFocusable(this.focusIndex);
        this.focusIndex = i;
        activateFocusable(this.focusIndex);
        repaint();
    }

    /**
     * Every registered command listener gets the command, whatever the focus.
     */
    public final void notifyCommand(final Command command) {
        Container l = null;
        for (final Enumeration e = this.commandListeners.elements(); e.hasMoreElements();) {
            l = (Container) e.nextElement();
            l.handleCommand(command);
        }
    }

    /**
     * Mirror of selectNextFocus; at focusIndex 0, focus stays where it is.
     */
    private final void selectPreviousFocus() {
        int i = this.focusIndex - 1;
        if (i < 0) return;
        
        deactivateFocusable(this.focusIndex);
        this.focusIndex = i;
        activateFocusable(this.focusIndex);
        repaint();
    }
    
    public final int childCount() {
        return this.children.size();
    }

    public final Enumeration childrenEnumeration() {
        return this.children.elements();
    }
    
    public final Font getFont() {
        // A null font means the canvas default font is returned on each call.
        return null == this.font ? BaseCanvas.getDefaultFont() : this.font;
    }

    /**
     * Walks up the parent chain on the first call and caches the result. It returns null while no
     * ancestor has a canvas, and repaintRegion then does nothing.
     */
    public final BaseCanvas getScreen() {
        if (this.screen != null) {
            return this.screen;
        }
        if (null == this.parent) {
            return null; // can't paint yet
        }
        this.screen = this.parent.getScreen();
        return this.screen;
    }

    public int getPreferredHeight() {
        return this.preferredHeight;
    }

    /**
     * Sums offsetX up to the root; for example, offsets 10 and 5 under a root at 0 give 15.
     */
    public final int getAbsoluteX() {
        if (this.parent == null) {
            return this.offsetX;
        }

        return this.parent.getAbsoluteX() + this.offsetX;
    }

    public final int getAbsoluteY() {
        if (this.parent == null) {
            return this.offsetY;
        }

        return this.parent.getAbsoluteY() + this.offsetY;
    }

    public int getPreferredWidth() {
        return this.preferredWidth;
    }

    
    /**
     * Out-of-range indexes, including -1 on an empty list, are ignored; otherwise the entry
     * becomes current and is marked shown.
     */
    private void activateFocusable(int i) {
        final int size = this.focusables.size();
        
        if ((i < 0) || (i >= size)) return;
        
        this.focusIndex = i;
        Component child = (Component) this.focusables.elementAt(i);
        child.setShown(true);
    }
    
    public final void paintBackground(Graphics g) {
        int u = 0, v = 0;
        if (this.bgVisible) {
            // Without an accent, the current clip rectangle is filled; with one, a gradient
            // between the two colors is drawn over the preferred height.
            if (this.bgAccent < 0) {
                g.setColor(this.bgColor);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            } else {
                final int h = getPreferredHeight();
                GradientPalette.drawGradient(g, this.bgColor, this.bgAccent, h);
            }

            if (this.bgImage != null) {

                // paint a background image

                if (this.imageAlign == 0) {
                    // center the background image.
    
                    final int width = getPreferredWidth();
                    final int height = getPreferredHeight();
                    final int w = this.bgImage.getWidth();
                    final int h = this.bgImage.getHeight();
                    // Centering example: width 100 and image width 60 give u = 20. An image wider
                    // or taller than the component is pinned to the left or top edge (0) instead.
                    u = (width - w);
                    v = (height - h);
                    
                    u = (u > 0) ? u / 2 : 0;
                    v = (v > 0) ? v / 2 : 0;
                    g.drawImage(this.bgImage, u, v, Graphics.TOP | Graphics.LEFT);
    
                    
                } else if (this.imageAlign == 2) {
                    // center horizontally, just above the bottom edge
                
                    final int width = this.getPreferredWidth();
                    u = (width - this.bgImage.getWidth());
                    u = (u > 0) ? u / 2 : 0;
                    final int height = this.getPreferredHeight();
                    // The image's bottom lands one pixel above the bottom edge; for example,
                    // height 80 and image height 20 give v = 59. v is not clamped.
                    v = height - this.bgImage.getHeight() - 1;
                    g.drawImage(this.bgImage, u, v, Graphics.TOP | Graphics.LEFT);
                } else if (10 == this.imageAlign) {
                    // do nothing
                } else {
                    g.drawImage(this.bgImage, 0, 0, (Graphics.TOP | Graphics.LEFT));
                }
            }// if
        }

        // The border is drawn even when bgVisible is false, from (0,0) to (width-1, height-1), so
        // it stays inside the component.
        if (this.borderVisible) {
            g.setColor(this.borderColor);
            g.drawRect(0, 0, getPreferredWidth() - 1, getPreferredHeight() - 1);
        }

        
    }// paintBackground

    public abstract void paint(Graphics g);

    public void clearChildren() {
        // Only the children list is replaced; the listener and focus lists keep their entries.
        this.children = new Vector();
    }

    public final void repaint() {
        getPreferredHeight();
        repaintRegion(0, 0, getPreferredWidth(), getPreferredHeight());
    }
    
    public final void repaintRegion(int x, int y, int w, int h) {
        final BaseCanvas c = getScreen();
        if (c == null)
            return;

        int adjx, adjy;
        int adjw, adjh;

        //
        // for a double-buffered canvas, just repaint the entire
        // region.
        //
        // for non-double-buffered canvases, only repaint if
        // the location is on-screen, and only repaint the
        // visible portion of the region
        //
        if (c.isDoubleBuffered()) {
            // A double-buffered canvas always repaints its whole area, whatever region was asked
            // for.
            adjx = adjy = 0;
            adjw = c.getWidth();
            adjh = c.getHeight();
        } else {
            final int cw = c.getWidth();
            final int ch = c.getScreenHeight();
            adjx = getAbsoluteX() + x;
            adjy = getAbsoluteY() + y;
            adjw = w;
            adjh = h;

            // A region starting past the right or bottom edge is dropped, and one that overruns is
            // trimmed; for example, canvas width 240, adjx 200 and w 100 give adjw 40.
            if ((adjx >= cw) || (adjy >= ch))
                return;

            // clip to canvas bounds
            if (adjx + adjw > cw) {
                adjw = cw - adjx;
            }
            if (adjy + adjh > ch) {
                adjh = ch - adjy;
            }
        }

        c.repaint(adjx, adjy, adjw, adjh);
    }

    public final void setChildFocus(Component m, boolean hasFocus) {
        if (hasFocus) {
            // Adding is skipped if m is already focused, and removing is skipped if it is not, so
            // repeated calls with the same flag do nothing.
            if (m.focused) return;
            this.focusables.addElement(m);
            
            // setFocusFlag also sets shown to true; the branch below then keeps shown only for the
            // first focusable added.
            m.setFocusFlag(true);
            if (m instanceof Measurable) {
                addPointerListener((Measurable) m);
            }
            if (m instanceof ProgressListener) {
                addKeyListener((ProgressListener) m);
            }

            if (this.focusIndex < 0) {
                this.focusIndex++;
                m.setShown(true);
            } else {
                m.setShown(false);
            }
        } else {
            if (!m.focused) return;
            
            // Taken before setShown(false), so it still tells whether m was the current entry.
            boolean isCurrent = m.shown;
            int index = this.focusables.indexOf(m);
            this.focusables.removeElement(m);
            
            m.setFocusFlag(false);
            m.setShown(false);

            // focusIndex follows the focused one. If that one went, the next one, or else the new
            // last one, takes the focus.
            if ((index >= 0 && index < this.focusIndex) || this.focusIndex == this.focusables.size()) {
                // Take focusables [A, B, C] with focusIndex 1. Removing A gives 0, so B stays
                // current. Removing B keeps 1, so C takes over. Removing C while it is current at
                // 2 leaves size 2 and gives 1. Removing the only entry gives -1, which
                // activateFocusable ignores.
                this.focusIndex--;
            }
            if (isCurrent) {
                activateFocusable(this.focusIndex);
            }
        }

    }

    
                
    
    /**
     * Sets both focused and shown, so callers that need a different shown state set it afterwards.
     */
    private final void setFocusFlag(final boolean hasFocus) {
        this.focused = hasFocus;
        setShown(hasFocus);
    }
        
    
    public final void setStateNormal() {
        this.visibility = 0;
    }

    public final void setStateActive() {
        this.visibility = 1;
    }

    public final void setBackground(int color, int accent) {
        this.bgColor = color;
        this.bgAccent = accent;
    }

    public final void setBackgroundImage(Image img, int alignment) {
        this.bgImage = img;
        this.imageAlign = alignment;
        repaint();
    }

    public void setShown(final boolean active) {
        this.shown = active;
    }

    public void setFont(final Font font) {
        this.font = font;
    }

    public void setZOrder(int zorder) {
        this.zOrder = zorder;
    }

    public final void setOffset(final int x, final int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setPreferredSize(final int width, final int height) {
        this.preferredWidth = width;
        this.preferredHeight = height;
    }
    
    /**
     * Applies the flag to the whole subtree through recursion.
     */
    public final void setDisabled(final boolean hasFlag) {
        this.disabled = hasFlag;
        for (final Enumeration e = childrenEnumeration(); e.hasMoreElements();) {
            Component c = (Component) e.nextElement();
            c.setDisabled(hasFlag);
        }
    }

    /**
     * Ignores out-of-range indexes; otherwise it sets focusIndex to index and marks that entry not
     * shown, leaving the caller to choose the new current entry.
     */
    private void deactivateFocusable(int index) {
        if ((index < 0) || (index >= this.focusables.size())) return;
    
        this.focusIndex = index;
        Component child = (Component) this.focusables.elementAt(index);
        child.setShown(false);
    }

}// Component
