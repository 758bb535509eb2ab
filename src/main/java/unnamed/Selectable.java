package unnamed;

/**
 * Told the text of the item chosen in a PagedList.
 */
public interface Selectable {
    public void selectItem(String text);
}
