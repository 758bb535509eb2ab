/*
 * Screen whose only content is a GridLayout; items passed to showItem or layoutCell go into the
 * grid rather than onto the screen itself.
 */
package unnamed;

public final class FormScreen extends SoftkeyScreen {

	private GridLayout grid = new GridLayout();

	public FormScreen() {

		grid.columns = -1;

		if (AppData.backgroundImage != null) {
			grid.setBackgroundImage(AppData.backgroundImage, AppData
					.getBgImageAlignment());
		}
		grid.setPreferredSize(200, 400);

		grid.focusWrap = false;

		grid.addKeyListener((ProgressListener) this);

		// super is needed here because showItem is overridden to put items into the grid.
		super.showItem(grid, true);
	}

	public final void layoutCell(Component item) {
		grid.layoutCell(item);
	}

	public final void showItem(Component item, boolean focus) {
		grid.layoutCell(item);
		grid.setChildFocus(item, focus);
	}

	public final void onEnter() {
		super.onEnter();

		grid.onEnter();

	}
}
