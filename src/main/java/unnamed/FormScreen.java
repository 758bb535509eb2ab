package unnamed;

/**
 * Screen whose items all go into one GridLayout attached as its only direct child.
 */
public final class FormScreen extends SoftkeyScreen {

	private GridLayout screen2 = new GridLayout();

	public FormScreen() {

		screen2.columns = -1;

		if (AppData.backgroundImage != null) {
			screen2.setBackgroundImage(AppData.backgroundImage, AppData
					.getBgImageAlignment());
		}
		screen2.setPreferredSize(200, 400);

		screen2.focusWrap = false;

		screen2.addKeyListener((ProgressListener) this);

		// super is used because the override below would put the grid inside itself.
		super.showItem(screen2, true);
	}

	public final void layoutCell(Component item) {
		screen2.layoutCell(item);
	}

	/**
	 * Routes items into the grid instead of the screen.
	 */
	public final void showItem(Component item, boolean focus) {
		screen2.layoutCell(item);
		screen2.setChildFocus(item, focus);
	}

	public final void onEnter() {
		super.onEnter();

		screen2.onEnter();

	}
}
