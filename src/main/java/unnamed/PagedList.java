/*
 * Scrollable list of CaptionItem entries that shows one page of them at a time inside its own
 * Component bounds. items holds every entry, while the inherited children hold only the entries
 * onEnter() laid out on the current page, from firstVisible to lastVisible. Key input is handled
 * here instead of being passed to children. Up and down move the selection through selectIndex(),
 * which skips entries whose autoSize is false and scrolls the page. At either end of the list,
 * focus is handed to the parent's next or previous focusable. Fire reports the selected item's
 * text to the Selectable listeners.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PagedList extends Container {
    /**
     * Index into items; it may equal items.size() after a forward search finds nothing selectable,
     * and getSelectedItem then returns null.
     */
    public int selected;                // index of the selected item
    public int defaultAlpha;            // -1 ==> 255
    public boolean cyclic;
    /**
     * Index of the last item placed by onEnter(); it decides when the page must scroll down.
     */
    private int lastVisible;
    private int firstVisible;
    private Vector listeners;           // Vector of Selectable
    /**
     * Every entry of the list; only the current page of them is added as children.
     */
    private Vector items;               // Vector of CaptionItem

    //
    //------------------------------------------------------
    // ctor
    //------------------------------------------------------
    //

    public PagedList() {
        super();
        lastVisible = 0;
        selected = 0;
        defaultAlpha = -1;
        listeners = new Vector();
        firstVisible = 0;
        items = new Vector();

        setBackground(0xFFFFFF00, 0xFF00FFFF);
    }

    //
    //------------------------------------------------------
    // other public methods
    //------------------------------------------------------
    //

    public final void addItem(CaptionItem newItem) {
        newItem.bgVisible = false;
        newItem.borderVisible = false;
        final int oldSize = items.size();
        items.addElement(newItem);
        // Makes a pending selection take effect once the item it points at exists; for example, an
        // empty list with selected 0 selects the first item as it is added.
        if (this.selected >= oldSize) {
            selectIndex(selected);
        }
    }
    
    public final void addListener(Selectable l) {
        listeners.addElement(l);
    }

    public final void notifyProgress(int command) {
        // The value is compared with Canvas game-action constants. Other values are ignored and,
        // unlike in Container, nothing is passed on to children.
        switch (command) {
        case Canvas.UP:
            selectPrevious();
            break;

        case Canvas.DOWN:
            selectNext();
            break;

        case Canvas.FIRE:
            fireSelectionChanged();
            break;

        default:
            break;
        }// switch
    }

    /**
     * Lays out the items of the current page, starting at firstVisible.
     */
    public final void onEnter() {
        // Items are stacked from a 3-pixel margin, and each is sized to preferredWidth - 9. With a
        // preferred height of 100, the client height is 94, so 30-pixel items start at y 3, 33 and
        // 63. A fourth would end at 123, so three items fit and lastVisible becomes firstVisible +
        // 2.
        int y = 3;
        int x = 3;
        int clientw = getPreferredWidth() - 6;
        int clienth = getPreferredHeight() - 6;
        int size = items.size();

        if ((firstVisible < 0) || (size <= 0) || (firstVisible > size)) {
            return;
        }

        // super.clearChildren() bypasses this class's override, so only the laid-out page is
        // dropped while items and the selection stay.
        super.clearChildren();

        for (int index = firstVisible; index < size; ++index) {
            Component child = (Component) this.items.elementAt(index);
            final int itemw = clientw - x;
            int itemh = child.getPreferredHeight();

            // An item that would reach the client bottom ends the layout, so lastVisible keeps the
            // last item that fit.
            if ((y + itemh) >= clienth) {

                //do not proceed to position the next child if theres no space left for it
                return;
            }

            child.setPreferredSize(itemw, itemh);
            this.addChild(child, x, y);

            y += itemh;
            this.lastVisible = index;
        }
    }
    
    //
    //----------------------------------------------------------
    // item access and painting
    //----------------------------------------------------------
    //  

    public final CaptionItem getItem(int index) {
        if ((index < 0) || (index >= items.size())) {
            return null;
        }
        return (CaptionItem) items.elementAt(index);
    }
    
    public final CaptionItem getSelectedItem() {
        if (this.selected < 0) return null;
        if (this.selected > (this.items.size() - 1)) return null;
        return (CaptionItem) this.items.elementAt(this.selected);
    }
    
    public final void paint(Graphics g) {
        final int count = super.childCount();
        final int size = this.items.size();
        // The background is painted once here, and bgVisible is cleared for the Container pass, so
        // that pass draws only the border and the children; the flag is then restored.
        final boolean bg = super.bgVisible;
        if (bg) {
            super.paintBackground(g);
            super.bgVisible = false;
        }
        super.paint(g);
        if (bg) {
            super.bgVisible = true;
        }

        // A scrollbar appears only when the page holds fewer items than the list, at x =
        // preferredWidth - 7. With a client height of 100, 10 items, 4 on the page and
        // firstVisible 3, it starts at y 33 and is 40 tall.
        if (count < size) {
            // paint a scrollbar
            final int clientw = getPreferredWidth() - 6;
            final int clienth = getPreferredHeight() - 6;
            final int x = clientw - 7 + 3 + 3;
            final int y = (this.firstVisible * clienth) / size + 3;
            final int h = (count * clienth) / size;
            GradientPalette.drawBars(g, x, y, h, 3, clienth - 6);
        }
    }
    
    //
    //----------------------------------------------------------
    // private methods
    //----------------------------------------------------------
    //

    /**
     * Select the first item if the selection is negative.
     */
    private void ensureSelection() {
        if (this.selected < 0) {
            this.selected = 0;
        }
        selectIndex(this.selected);
    }

    private CaptionItem activateItem(int i) {
        if ((i < 0) || (i >= this.items.size())) {
            return null;
        }
        CaptionItem item = (CaptionItem) this.items.elementAt(i);
        item.backgroundColor = this.defaultAlpha < 0 ? 255 : this.defaultAlpha;
        item.pressed = true;

        return item;
    }

    private CaptionItem deactivateItem(int i) {
        if ((i < 0) || (i >= this.items.size())) {
            return null;
        }
        CaptionItem item = (CaptionItem) this.items.elementAt(i);
        item.bgVisible = false;
        item.borderVisible = false;
        item.pressed = false;

        return item;
    }

    /**
     * Returns the sign of command minus selected, which picks the search direction in selectIndex;
     * for example, selected 2 and a target of 5 give 1.
     */
    private int compareToSelected(int command) {
        final int diff = command - this.selected;
        return (diff > 0) ? 1 : ((diff < 0) ? (-1) : 0);
    }

    /**
     * Does nothing without a valid selection; otherwise each listener gets the selected item's
     * text, in registration order.
     */
    private void fireSelectionChanged() {
        final CaptionItem selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        Selectable l = null;
        String text = selectedItem.text;

        Enumeration e = this.listeners.elements();
        for (; e.hasMoreElements();) {
            l = (Selectable) e.nextElement();
            l.selectItem(text);
        }
    }

    private void selectIndex(int i) {
        final int size = this.items.size();

        if ((i < 0) || (i >= size)) {
            return;
        }

        // retain the index of the previous item, since we need it later
        int oldIndex = this.selected;
        int index = i;
        CaptionItem item = null;

        // find item to be selected that is selectable
        switch (compareToSelected(index)) {
        // Moving down, or staying, searches forward for the first item with autoSize set; moving
        // up searches backward. For example, selected 1 and target 2, with items 2 and 3 lacking
        // autoSize and item 4 having it, give index 4.
        case 0:
        case 1:
            while (index < size) {
                item = getItem(index);
                if (item.autoSize) break;
                else {
                    ++index;
                }
            }
            ;
            break;

        case -1:
            while (index >= 0) {
                item = getItem(index);
                if (item.autoSize) break;
                else {
                    --index;
                }
            }
            ;
            break;
        default:
            break;
        }

        // bail if nothing can be selected. Check first before deactivating the
        // previously-selected item
        if ((index < 0) || (index >= size)) {
            // nothing selectable. scroll to reveal the relevant page
            if (index < 0) {
                // The backward search ran off the top. The page is scrolled so that i is visible,
                // selected is left unchanged, and focus moves to the parent's previous focusable.
                if (i < this.firstVisible) {
                    onEnter();
                    if (i < this.firstVisible) {
                        this.firstVisible = i;
                        onEnter();
                    }
                    
                    repaint();
                }
                ascend();
            } else {
                // The forward search ran off the end. The page is scrolled to show i, selected
                // becomes items.size(), and focus moves to the parent's next focusable.
                if (i > this.lastVisible) {
                    onEnter();
                    if (i > this.lastVisible) {
                        this.firstVisible += (i - this.lastVisible);
                        onEnter();
                    }

                    repaint();
                }
                this.selected = index;
                notifyParent();
            }
            return;
        }

        // *AFTER* all potential early-exits have been tested, deactivate the
        // previously-selected item
        deactivateItem(oldIndex);

        // visually, activate the selected item
        activateItem(index);

        // now that we know that the index is valid & selectable, update the
        // selection
        this.selected = index;

        // finally, try to bring into view the item that is being selected
        if (this.selected < this.firstVisible) {
            // onEnter() runs first to refresh lastVisible for the current page; only if the target
            // is still outside does firstVisible change and the page get laid out again. Scrolling
            // up makes the target the first item. Scrolling down shifts the page by the overshoot;
            // for example, lastVisible 2 and selected 4 move firstVisible from 0 to 2.
            onEnter();
            if (this.selected < this.firstVisible) {
                this.firstVisible = this.selected;
                onEnter();
            }
            
            repaint();
        } else if (this.selected > this.lastVisible) {
            onEnter();
            if (this.selected > this.lastVisible) {
                this.firstVisible += (this.selected - this.lastVisible);
                onEnter();
            }
            
            repaint();
        } else {
            repaint();
        }
    }

    /**
     * At the last item, the parent is asked to move focus on. If it did, this list was set not
     * shown and its highlight is cleared. If this list was the parent's last focusable, it stays
     * shown and keeps its highlight.
     */
    private void selectNext() {
        final int next = this.selected + 1;
        if (next < this.items.size()) {
            selectIndex(next);
            return;
        }

        // move the parent's focus to the next child
        notifyParent();
        if (!this.shown) {
            deactivateItem(this.selected);
            repaint();
        }
    }

    /**
     * Mirror of selectNext for the first item and the parent's previous focusable.
     */
    private void selectPrevious() {
        final int i = this.selected - 1;
        if (i >= 0) {
            selectIndex(i);
            return;
        }

        // move the parent's focus to the previous child
        ascend();
        if (!this.shown) {
            deactivateItem(this.selected);
            repaint();
        }
    }

    public final void clearChildren() {
        // Drops all items and resets the selection and the page window; listeners and defaultAlpha
        // stay.
        items = new Vector(4);

        selected = 0;
        firstVisible = 0;
        lastVisible = 0;
        super.clearChildren();

    }

    public final void removeListener(Selectable l) {
        listeners.removeElement(l);
    }

    //
    //------------------------------------------------------
    // overrides from Component
    //------------------------------------------------------
    //

    public final void setShown(boolean active) {
        // Only a change from hidden to shown calls ensureSelection(), so a list that gains focus
        // through its parent highlights its current item again. It runs before super.setShown()
        // sets the flag.
        if (!this.shown && active) {
            ensureSelection();
        }
        super.setShown(active);
    }

    public final void selectItem(CaptionItem item) {
        // The item is looked up with Vector.indexOf, which uses equals(); items not in the list
        // are ignored.
        final int index = this.items.indexOf(item);
        if (index < 0) {
            return;
        }
        selectIndex(index);
    }

    public final void setItemFlag(int index, boolean checked) {
        if ((index < 0) || (index >= this.items.size())) {
            return;
        }
        CaptionItem item = (CaptionItem) this.items.elementAt(index);
        // Only the flag changes; no repaint is requested here.
        item.highlighted = checked;

    }

}// PagedList
