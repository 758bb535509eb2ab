package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Adds support for softkeys to GridLayout.
 * 
 * @class SoftkeyScreen
 */
public class SoftkeyScreen extends GridLayout {
	/**
	 * Slots are indexed 0 to MAX_SOFTKEYS - 1; setSoftkey rejects any other position.
	 */
	private final static int MAX_SOFTKEYS = 3;
	private final static int LEFT_SOFTKEY = 0;
	private final static int MIDDLE_SOFTKEY = 1;
	private final static int RIGHT_SOFTKEY = 2;

	/**
	 * A null entry means the slot is empty. Entries appear only after rebuildMenuCommands rebuilds
	 * the menu.
	 */
	private MenuCommand [] softkeys = new MenuCommand[MAX_SOFTKEYS];
	/** 
	 * Component that controls this widget, if any.  Some softkey placements add their
	 * menu commands to it instead of to this widget's canvas.
	 * 
	 * @field controller
	 */
	public RequestHandler controller = null;
	/**
	 * Set by scheduleCommand and started only by startTimer.
	 */
	private CommandTimer timer = null;
	/** 
	 * Register a message listener with this widget.  This listener will receive various event
	 * notifications such as onCommand, onPause, onResume, and onDestroy.
	 * 
	 * @field listener
	 */
	public ActionProcessor listener;

	public SoftkeyScreen() {
		bgColor = -1;
		Component headerPanel = new Container();
		headerPanel.bgColor = -1;
		headerPanel.borderVisible = false;
		if (AppData.headerImage != null) {
			headerPanel.setBackgroundImage(AppData.headerImage, 1);
			headerPanel.setPreferredSize(400, AppData.headerImage.getHeight());
		}
		// Only this constructor adds the header panel, after the screen itself. Without a header
		// image, no preferred size is set on it here.
		super.layoutCell(headerPanel);
	}

	public SoftkeyScreen(Image backgroundImage, int backgroundPlacement) {
		bgColor = -1;
		if (backgroundImage != null) {
			bgVisible = true;
			setBackgroundImage(backgroundImage, backgroundPlacement);
		}
	}

	/**
	 * Starts the timer from scheduleCommand, if any. A Thread can be started only once, so call
	 * this at most once per scheduleCommand.
	 */
	public final void startTimer() {
		if (timer != null)
			timer.start();
	}

	public void showItem(Component cmp, boolean focus) {
		super.layoutCell(cmp);
		setChildFocus(cmp, focus);
	}

	// the left slot is free if it is missing and either the right or middle slots are filled
	private boolean isLeftSlotFree() {
		// With all three slots empty this is false, so no placeholder command is added.
		return (softkeys[LEFT_SOFTKEY] == null &&
				((hasMiddleSoftkey() || hasRightSoftkey()))) ? true : false;
	}

	// the middle slot is free if it is missing and either the right or left slots are filled
	private boolean isMiddleSlotFree() {
		return (softkeys[MIDDLE_SOFTKEY] == null &&
				(hasLeftSoftkey() || hasRightSoftkey())) ? true : false;
	}

	private boolean hasMiddleSoftkey() {
		return (softkeys[MIDDLE_SOFTKEY] != null) ? true : false;
	}

	private boolean hasLeftSoftkey() {
		return (softkeys[LEFT_SOFTKEY] != null) ? true : false;
	}

	private boolean hasRightSoftkey() {
		return (softkeys[RIGHT_SOFTKEY] != null) ? true : false;
	}

	/**
	 * Rebuilds the menu commands from the softkey slots for the current placement, and does
	 * nothing until the screen has a canvas. Clearing first keeps repeated calls from adding
	 * duplicates.
	 */
	public final void rebuildMenuCommands() {
		BaseCanvas canvas;
		if ((canvas = this.getScreen()) == null)
			return;
		canvas.clearMenuCommands();
		MenuCommand spaceMenuCommand;
		String softkeyPlacement;
		MenuCommand left = softkeys[LEFT_SOFTKEY];
		MenuCommand middle = softkeys[MIDDLE_SOFTKEY];
		MenuCommand right = softkeys[RIGHT_SOFTKEY];
		if ((softkeyPlacement = AppData.getSoftkeyPlacement()) == null) {
			// A missing placement falls back to SE01.
			softkeyPlacement = "SE01";
			Log.log(3, "No softkey placement has been set.  Using default: SE01");
		}
		if (softkeyPlacement.equals("NK01")) {
			MenuCommand currentSoftkey;
			// A blank command fills an empty middle slot when another softkey exists, so the
			// middle position stays occupied.
			if (isMiddleSlotFree() || hasMiddleSoftkey()) {
				// if the middle softkey exists, use it, otherwise use a blank one
				if (hasMiddleSoftkey())
					currentSoftkey = middle;
				else
					currentSoftkey = new MenuCommand(" ", -1);
				// This writes into the stored softkey objects, so the type and priority stay on
				// them after this call.
				currentSoftkey.commandType = Command.OK;
				currentSoftkey.priority = 2;
				canvas.addMenuCommand(currentSoftkey);
			}
			if (hasLeftSoftkey()) {
				currentSoftkey = left;
				currentSoftkey.commandType = Command.OK;
				currentSoftkey.priority = 1;
				canvas.addMenuCommand(currentSoftkey);
			}
			if (hasRightSoftkey()) {
				currentSoftkey = right;
				currentSoftkey.commandType = Command.CANCEL;
				canvas.addMenuCommand(currentSoftkey);
			}
		} else if (softkeyPlacement.equals("NK02")) {
			int newType;
			// The right softkey's type depends on whether a middle softkey exists. Commands here
			// are copies, so the stored softkeys are unchanged.
			newType = Command.CANCEL;
			if (hasMiddleSoftkey()) {
				newType = Command.ITEM;
				MenuCommand newSoftkey = new MenuCommand(middle.label, Command.ITEM, 1, 
						middle.commandId);
				canvas.addMenuCommand(newSoftkey);
			}
			if (hasLeftSoftkey()) {
				MenuCommand newSoftkey = new MenuCommand(left.label, Command.ITEM, 2, 
						left.commandId);
				canvas.addMenuCommand(newSoftkey);
			}
			if (hasRightSoftkey()) {
				MenuCommand newSoftkey = new MenuCommand(right.label, newType, 3, 
						right.commandId);
				canvas.addMenuCommand(newSoftkey);
			}
		} else if (softkeyPlacement.equals("SE01")) {
			// An empty command with id -1 holds the left position when only other slots are
			// filled. This placement never shows the middle softkey.
			if (isLeftSlotFree()) {
				spaceMenuCommand = new MenuCommand("", -1);
				canvas.addMenuCommand(spaceMenuCommand);
			} else {
				if (hasLeftSoftkey())
					canvas.addMenuCommand(left);
			}
			if (hasRightSoftkey())
				canvas.addMenuCommand(right);
		} else if (softkeyPlacement.equals("MT01")) {
			// This placement and SM01 add commands to controller, which must then be a non-null
			// BaseCanvas or the cast fails.
			if (hasLeftSoftkey()) {
				left.commandType = Command.BACK;
				((BaseCanvas)controller).addMenuCommand(left);
			}
			if (hasRightSoftkey()) {
				right.commandType = Command.OK;
				((BaseCanvas)controller).addMenuCommand(right);
			}
		} else if (softkeyPlacement.equals("SM01")) {
			if (hasLeftSoftkey()) {
				MenuCommand newSoftkey = new MenuCommand(left.label, Command.CANCEL, 3, left.commandId);
				((BaseCanvas)controller).addMenuCommand(newSoftkey);
			}
			if (hasRightSoftkey()) {
				MenuCommand newSoftkey = new MenuCommand(right.label, Command.ITEM, 2, right.commandId);
				((BaseCanvas)controller).addMenuCommand(newSoftkey);
			}
		} else {
			Log.log(3, 
					"Found unrecognized softkey placement value: " + softkeyPlacement);
			// Unknown placements drop the middle softkey.
			if (hasLeftSoftkey())
				canvas.addMenuCommand(left);
			if (hasRightSoftkey())
				canvas.addMenuCommand(right);
		}
	}

	/**
	 * Replaces any softkey in that slot and ignores out-of-range positions. The menu is not
	 * refreshed here.
	 */
	public final void setSoftkey(String s, int position, int commandId) {
		if (position < LEFT_SOFTKEY || position >= MAX_SOFTKEYS)
			return;
		softkeys[position] = new MenuCommand(s, commandId);
	}

	public final void handleCommand(Command c) {
		// Commands of any other class are ignored.
		if (!(c instanceof MenuCommand)) {
			return;
		}
		MenuCommand menuCommand = (MenuCommand)c;
		int commandId = menuCommand.commandId;
		fireCommand(commandId);
	}

	public final void fireCommand(int commandId) {
		ActionProcessor listener;
		// The listener is read under the lock but called outside it, so the callback never runs
		// while holding this object's monitor.
		synchronized (this) {
			listener = this.listener;
		}
		if (listener != null) {
			// Once a scheduled command has fired, every later command is dropped until
			// scheduleCommand makes a new timer. Otherwise a pending timer is cancelled, so the
			// scheduled command does not also fire.
			if (timer != null) {
				if (timer.fired == true)
					return;
				timer.cancel();
			}
			listener.onCommand(commandId);
		}
	}
	
	/** 
	 * Call this to notify the registered message listener that a pause event has occurred.
	 * 
	 * @method notifyPause
	 */
	public final void notifyPause() {
		ActionProcessor listener;
		synchronized (this) {
			listener = this.listener;
		}
		if (listener != null) {
			listener.onPause();
		}
	}

	/** 
	 * Call this to notify the registered message listener that a resume event has occurred.
	 * 
	 * @method notifyResume
	 */
	public final void notifyResume() {
		ActionProcessor listener;
		synchronized (this) {
			listener = this.listener;
		}
		if (listener != null) {
			listener.onResume();
		}
	}

	/** 
	 * Call this to notify the registered message listener that a destroy event has occurred.
	 * 
	 * @method notifyDestroy
	 */
	public final void notifyDestroy() {
		ActionProcessor listener;
		synchronized (this) {
			listener = this.listener;
		}
		if (listener != null) {
			listener.onDestroy();
		}
	}

	/**
	 * Replaces the timer reference without starting it.
	 */
	public final void scheduleCommand(int milliseconds, int commandId) {
		timer = new CommandTimer(milliseconds, commandId);
	}

	/**
	 * One-shot thread that waits delay milliseconds, then fires commandId unless cancelled before
	 * the wait ends.
	 */
	private final class CommandTimer extends Thread {
		private int delay;
		private int commandId;
		private boolean cancelled;
		public boolean fired;
		
		CommandTimer(int milliseconds, int commandId) {
			delay = milliseconds;
			this.commandId = commandId;
			cancelled = false;
			fired = false;
			cancelled = false;
		}

		public final void run() {
			try {
				// An interrupted sleep ends the thread without firing.
				Thread.sleep(delay);
				if (!cancelled) {
					fireCommand(commandId);
					// Set only after fireCommand returns, so the timer's own call passes the fired
					// check in fireCommand.
					fired = true;
				}
			} catch (Exception e) {
			}
		}
		
		public final void cancel() {
			cancelled = true;
		}
	}
}
