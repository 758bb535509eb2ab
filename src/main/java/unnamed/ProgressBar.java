/*
 * Horizontal bar filled in proportion to where value lies between minValue and maxValue, with
 * optional label text drawn over it. The value only moves upward through increment and complete,
 * until setRange resets it to the minimum.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {

	private int maxValue;

	private int textColor = 0x00000000;

	public int barColor = 0xffb0d0ff;

	private int value;

	private int range;

	private int minValue;

	private String label = null;

	public ProgressBar() {
		this(0, 0, null);
		bgVisible = true;
	}

	private ProgressBar(int min, int max, String label) {
		super();

		minValue = min;
		value = minValue;

		maxValue = max;

		range = maxValue - minValue;

		if (label != null) {
			this.label = label;
		}
		bgVisible = true;
		bgColor = 0xffffd0b0;
	}

	public final void complete() {
		setValue(maxValue);
	}

	/**
	 * A range of 0 counts as finished. Example: min 10, max 60 and value 35 give 25 * 100 / 50 =
	 * 50.
	 */
	public final int getPercent() {
		if (range == 0) {
			return 100;
		}
		return (value - minValue) * 100 / range;
	}

	public final void increment() {
		setValue(value + 1);
	}

	public final void paint(Graphics g) {
		super.paintBackground(g);

		int w = getPreferredWidth();
		int h = getPreferredHeight();

		int w1 = borderVisible ? w - 2 : w;
		int h1 = borderVisible ? h - 2 : h;

		if (range > 0) {
			int scaledVal;

			// The fill scales the inner width: with a border, w = 102 gives w1 = 100, so range 200
			// and value 50 fill 25 pixels.
			scaledVal = (value - minValue) * w1 / range;

			g.setColor(barColor);
			g.fillRect(borderVisible ? 1 : 0, borderVisible ? 1 : 0,
					scaledVal, h1);
		}

		if (label != null) {
			int clipX, clipY, clipWidth, clipHeight;

			// The caller's clip is saved so the label can be clipped to the bar and the clip
			// restored afterwards.
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();

			g.setColor(textColor);
			g.setFont(getFont());

			g.clipRect(1, 0, w1, h1);

			g.translate(1, 1);

			g.drawString(label, 1, 1, 20);

			g.translate(-1, -1);

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private void reset() {
		value = minValue;
		repaint();
	}

	public final void setRange(int min, int max) {
		configure(min, max, null);
	}

	private void configure(int min, int max, String label) {
		this.minValue = min;

		this.maxValue = max;

		range = maxValue - minValue;

		if (label != null) {
			this.label = label;
		}
		reset();

	}

	public final void setZOrder(int textcolor) {
		textColor = textcolor;
	}

	/**
	 * A value below minValue is ignored without a repaint, and one above maxValue is clamped.
	 * Otherwise only a larger value is stored, so lowering it needs a reset through setRange.
	 */
	private void setValue(int value) {
		if (value < minValue) {

			return;
		} else if (value > maxValue) {
			this.value = maxValue;

		} else if (value > this.value) {
			this.value = value;

		}
		repaint();

	}
}
