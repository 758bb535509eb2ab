/*
 * Callback telling a listener that a SelectionGroup's selection has changed.
 */
package unnamed;

public interface SelectionListener {
    public void selectionChanged(SelectionGroup group);
}
