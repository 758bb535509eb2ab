/*
 * Menu screen that shows an optional caption header and text title above a PagedList of caption
 * items, each mapped to a command id. An item is chosen either through the list, where selectItem
 * fires its command or toggles a ChoiceItem group, or by pressing key n, which picks the nth
 * registered item. dispatchTick also watches key codes for three fixed sequences that call
 * notifyPause, notifyResume or notifyDestroy. The constructors set header and title before
 * layoutItems places everything.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ProfileScreen extends SoftkeyScreen implements Selectable, Measurable {

	private Vector listeners = new Vector();

	private PagedList container = new PagedList();

	private TextAreaItem titleBar = null;

	private int backgroundColor = 0xff888888;

	/**
	 * Maps item text to command id for autoSize items only; a repeated text keeps the last id.
	 */
	private Hashtable commandByText = new Hashtable();

	private CaptionItem header = null;

	private int[] cheatCodeA = { 42, 3, 3, 2, 8 };

	private int[] cheatCodeB = { 42, 1, 7 };

	private int[] cheatCodeC = { 42, 3, 7 };

	/**
	 * Index of the next expected key in each sequence. A mismatch sets it back to 0, or to 1 when
	 * the key starts the sequence again. It is reset to 0 when the sequence completes, and whenever
	 * the layout is rebuilt.
	 */
	private int cheatProgressA;
	private int cheatProgressB;
	private int cheatProgressC;

	/**
	 * The same autoSize items in insertion order; key n selects element n-1.
	 */
	private Vector itemList = new Vector();

	public ProfileScreen() {
		super();
		layoutItems();
	}

	/**
	 * header and titleBar are assigned before setItems runs layoutItems, so they are placed above
	 * the list. itemCallbacks, and itemImages when not null, need at least itemTexts.length
	 * entries.
	 */
	public ProfileScreen(String[] itemTexts, Image[] itemImages,
			int[] itemCallbacks, String subtitleText, String titleText) {
		if (subtitleText != null) {
			header = new CaptionItem(subtitleText);
		}
		if (titleText != null) {
			titleBar = new TextAreaItem(titleText);
		}
		setItems(itemTexts, itemImages, itemCallbacks);
	}

	public final void addListener(SelectionGroup listener) {
		listeners.addElement(listener);
	}

	public final void addItem(CaptionItem item) {
		container.addItem(item);
	}

	/**
	 * Items without autoSize are still shown but get no command and no number key.
	 */
	private void addItemAt(CaptionItem item, int callback) {
		container.addItem(item);
		if (item.autoSize) {
			commandByText.put(item.text, new Integer(callback));
			itemList.addElement(item);
		}
	}

	private void addImageItem(String text, Image image, int callback) {
		addItemAt(new CaptionItem(text, image), callback);
	}

	private void addTextItem(String text, int callback) {
		addItemAt(new CaptionItem(text), callback);
	}

	public final void addCallback(Selectable callback) {
		container.addListener(callback);
	}

	public final void onEnter() {
		super.onEnter();
		if (titleBar != null) {
			titleBar.onEnter();
		}
		container.onEnter();
	}

	public final CaptionItem getSelectedItem() {
		return container.getSelectedItem();
	}

	private void setItems(String[] itemTexts, Image[] itemImages,
			int[] itemCallbacks) {
		layoutItems();
		if (itemTexts == null) {
			return;
		}
		if (itemTexts == null) {
			return;
		}
		for (int i = 0; i < itemTexts.length; ++i) {
			if (itemImages == null) {
				addTextItem(itemTexts[i], itemCallbacks[i]);
			} else {
				addImageItem(itemTexts[i], itemImages[i], itemCallbacks[i]);
			}
		}
	}

	/**
	 * Clears sequence progress and places header, title and list. The list gets
	 * AppData.pendingFlags minus the header and title heights, for example 300 - 20 - 30 = 250.
	 */
	private void layoutItems() {
		cheatProgressA = 0;
		cheatProgressB = 0;
		cheatProgressC = 0;

		int currentHeight = AppData.pendingFlags;

		setPreferredSize(AppData.pendingCount, AppData.pendingFlags);
		container.setBackground(-1, -1);

		if (AppData.backgroundImage != null) {
			container.setBackgroundImage(AppData.backgroundImage,
					AppData.getBgImageAlignment());
		}
		container.cyclic = false;
		container.addListener(this);
		container.defaultAlpha = 0x00067ab4;

		if (header != null) {
			header.selectable = false;
			header.focusable = false;
			header.showUnderline = true;
			showItem(header, true);
			setChildFocus(header, false);
			header.setPreferredSize(getPreferredWidth(), header
					.getPreferredHeight());
			currentHeight -= header.getPreferredHeight();
		}

		if (titleBar != null) {
			titleBar.setWidth(getPreferredWidth());
			titleBar.selectable = false;
			titleBar.focusable = false;
			titleBar.setBackground(backgroundColor, -1);
			showItem(titleBar, true);
			setChildFocus(titleBar, false);
			currentHeight -= titleBar.getPreferredHeight();
		}
		container.setPreferredSize(getPreferredWidth(), currentHeight);
		showItem(container, true);
		setChildFocus(container, true);
		container.setShown(true);
		addPointerListener(this);
		addCommandListener(this);
	}

	/**
	 * Sequences are checked in order A, B, C, and completing one returns at once, leaving later
	 * sequences' progress untouched. Progress is reset to 0 on completion, so it never indexes
	 * past the array end. Example: keys 42, 1, 7 move B to 1 and then 2, then complete it and call
	 * notifyResume; the 1 is not taken as an item choice because B's progress is 2 at that point.
	 */
	public final void dispatchTick(int keyPressed) {

		if (cheatCodeA[cheatProgressA] == keyPressed) {
			++cheatProgressA;
			if (cheatProgressA == cheatCodeA.length) {
				cheatProgressA = 0;
				super.notifyPause();
				return;
			}
		} else {
			cheatProgressA = (cheatCodeA[0] == keyPressed) ? 1 : 0;
		}

		if (cheatCodeB[cheatProgressB] == keyPressed) {
			++cheatProgressB;
			if (cheatProgressB == cheatCodeB.length) {
				cheatProgressB = 0;
				super.notifyResume();
				return;
			}
		} else {
			cheatProgressB = (cheatCodeB[0] == keyPressed) ? 1 : 0;
		}

		if (cheatCodeC[cheatProgressC] == keyPressed) {
			++cheatProgressC;
			if (cheatProgressC == cheatCodeC.length) {
				cheatProgressC = 0;
				super.notifyDestroy();
				return;
			}
		} else {
			cheatProgressC = (cheatCodeC[0] == keyPressed) ? 1 : 0;
		}

		// Key n from 1 to itemList.size() selects item n-1 and fires its command, but only while A
		// and B are idle; C's progress is not checked.
		if (keyPressed > 0 && keyPressed <= itemList.size()
				&& cheatProgressA == 0 && cheatProgressB == 0) {

			CaptionItem capItem = (CaptionItem) itemList
					.elementAt(keyPressed - 1);

			container.selectItem(capItem);
			super.fireCommand(((Integer) commandByText.get(capItem.text)).intValue());

			return;
		}
	}

	public final void removeCallback(Selectable listener) {
		container.removeListener(listener);
	}

	/**
	 * Fires the mapped command if text has one. Otherwise it marks the item from
	 * container.selected as pressed and toggles text within its ChoiceItem group.
	 */
	public final void selectItem(String text) {
		Log.log(0, new StringBuffer().append(
				"<selected text=").append(text).append(">").toString());
		Object command;
		if ((command = commandByText.get(text)) != null && command instanceof Integer) {
			super.fireCommand(((Integer) command).intValue());
			return;
		} else {
			// The item is found by the list's current selection, not by text, and must exist
			// because pressed is set on it unconditionally.
			int selectedIndex = container.selected;
			CaptionItem item = container.getItem(selectedIndex);

			item.pressed = true;
			Log.log(0, new StringBuffer().append(
					"selectedIndex: ").append(selectedIndex).toString());

			Log.log(0, new StringBuffer().append(
					"item: ").append(item).toString());
			if (item instanceof ChoiceItem) {
				int itemCount;
				SelectionGroup group = ((ChoiceItem) item).group;
				if ((itemCount = group.getItemCount()) > 0) {
					for (int i = 0; i < itemCount; ++i) {
						Log
								.log(0, new StringBuffer()
										.append("group item[").append(i)
										.append("]: ").append(group.getItem(i))
										.toString());
					}
				}
				// The group receives the same text so it can toggle its matching choice.
				group.selectItem(text);

				Log
						.log(
								0,
								new StringBuffer().append(
										"group selected index: ").append(
										group.indexOfSelected())
										.toString());

			}
		}
	}

	/**
	 * controlIndex is a list index, passed to setItemFlag along with newFocus.
	 */
	public final void setFocus(int controlIndex, boolean newFocus) {
		container.setItemFlag(controlIndex, newFocus);
	}
}
