package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * In selectionMode 0, selecting an item first runs clearSelections on all items.
 */
public final class SelectionGroup implements Selectable {
	private Vector items, listeners;
	private int selectionMode; 
	
	/**
   * Constructor for SelectionGroup.
   * @param selectionMode int
   */
	public SelectionGroup(int selectionMode) {
	  items = new Vector();
	  listeners = new Vector();
	  
		this.selectionMode = selectionMode;  
	}
	
  public SelectionGroup() {
    items = new Vector();
    listeners = new Vector();
    this.selectionMode = 0;
  }
  
  /**
   * Add item.
   * @param item ChoiceItem
   */
  public final void addItem(ChoiceItem item) {
    // Passing size() as the index always appends. The group link is set after insertion.
    insertItem(item, items.size());
    item.group = this;
  }
  
  /**
   * Add selection listener.
   * @param listener SelectionListener
   */
  public final void addListener(SelectionListener listener) {
    if (listener == null) return;
    listeners.addElement(listener);
  }
 
  /**
   * Notifies all listeners of a selection change.
   */
  private void notifyListeners() {
    for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
      SelectionListener sl = (SelectionListener)e.nextElement();
      sl.selectionChanged(this);
    }
  }
  
  /**
   * Get item with given index.
   * @param index int
   * @return ChoiceItem
   */
  public final ChoiceItem getItem(int index) {
		// An out-of-range index returns null instead of throwing.
		if(0 <= index && index <= this.getItemCount() - 1) {
			return (ChoiceItem)items.elementAt(index);
		} else {
			return null;
		}    
  }
  
  /**
   * The number of items in the choice group.
   * @return The number of Items in this Choice.
   */
  public final int getItemCount(){
    return items.size();  
  }
  
  /**
   * Returns the index number of the currently selected element. 
   * If nothing is selected, return -1
   * @return int
   */
  public final int indexOfSelected(){
    for(int i=0; i<items.size(); i++){
      ChoiceItem item = (ChoiceItem)items.elementAt(i);
      if(item.selected){
        return i; 
      }
    }
  	return -1;
  }
  
  /**
   * Get selected items.
   * 
   * @return a vector of the selected Choice Items.
   */
  public final Vector getSelectedItems(){
    Vector selected = new Vector();
    for(Enumeration e = items.elements(); e.hasMoreElements();){
      ChoiceItem item = (ChoiceItem)e.nextElement();
      if(item.selected){
        selected.addElement(item);
      }
    }
    return selected;
  }
  
  /**
   * Clear all selections.
   */
  private void clearSelections() {
    for(int i=0; i<items.size(); i++){
      ChoiceItem item = (ChoiceItem)items.elementAt(i);
      item.setSelected(false);
    }
  }
  
  /**
   * Inserts the new ChoiceItem
   * @param item ChoiceItem
   * @param index int
   */
  private void insertItem(ChoiceItem item, int index){
    // A pre-selected item added in mode 0 clears every earlier item first.
    if (selectionMode == 0 && item.selected) clearSelections();
    item.choiceType = selectionMode;
    // Any index outside 0 to size()-1 appends to the end.
    if(index>=0 && index<items.size()){
      items.insertElementAt(item, index);
    } else {
      items.addElement(item);
    }
  }
 
  /**
   * Toggles the selection status of a given item.
   * @param label - string label of item to toggle
   */
  public final void selectItem(String label){
		ChoiceItem changedItem = null;
		for(int i=0; i<items.size(); i++){
      ChoiceItem item = (ChoiceItem)items.elementAt(i);
      if (item.text.equals(label)) {
        if (selectionMode == 0) this.clearSelections();
        item.setSelected(!item.selected);
        changedItem = item;
        break;
      }
    }
		// Listeners hear only when a label matched. Only the first matching item is changed.
		if (changedItem != null) notifyListeners();
  }
  
  /**
   * Sets the selection state of all the elements in the ChoiceGroup object.
   */
  public final void setSelections(boolean selections[]){
    if (selections==null) return;
    // A shorter array leaves the remaining items unchanged.
    int count = Math.min(selections.length, items.size());
    for (int i=0; i<count; i++) {
      ChoiceItem item = (ChoiceItem)items.elementAt(i);
      // In mode 0 the first true entry wins and the method returns at once, so later entries and
      // items are not touched.
      if (selectionMode == 0 && selections[i]) {
        clearSelections();
        item.setSelected(true);
        return;
      }
      item.setSelected(selections[i]);
    }
  }
  
}
