package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextAreaItem extends Container
{
	private String text;
	public Vector colors = new Vector ();
	public TextDocument document = new TextDocument();
	private int scrollOffset = 0;
	private int viewHeight = 0;
	private int alignment = 0;
	private boolean laidOut = false;

	/**
	 * Splits on spaces and tabs, and each newline inside a token adds a null line-break marker.
	 * "ab\ncd" gives "ab", null, "cd"; "ab\n" gives "ab", null.
	 */
	private static Vector splitLines (final String str) {
		final Vector vc = new Vector ();
		// break the string up by whitespaces
		final Vector words = StringUtil.split (str, " \t");
		for (int wordCount = words.size (), i = 0; i < wordCount;) {
			// check if the current word contains the '\n' character
			// in that case place it on its own line in the vector
			// otherwise write the word to the vector as is
			final String word = (String)words.elementAt (i++);
			final char[] ch = word.toCharArray ();
			final int wordLen = word.length ();
			int last = -1;
			for (int j = 0; j < wordLen; ++j) {
				if ('\n' == ch[j]) {
					final String txt = word.substring (last + 1, j);
					if ((txt != null) && (txt.length () > 0)) {
						vc.addElement (txt);
					}
					vc.addElement (null);
					last = j;
				}
			}
			if (last < wordLen - 1) {
				vc.addElement (word.substring (last + 1, wordLen));
			}
		}
		return vc;
	}

	/**
	 * Creates an empty text dialog with light grey background.
	 *
	 */
	public TextAreaItem () {
		bgColor = 0xffe0e0e0;
		setZOrder (0);
	}

	/** Creates a new text dialog with the given text. */
	public TextAreaItem (final String str) {
		bgColor = 0xffe0e0e0;
		setZOrder (0);
		text = str;
	}

	private void layoutText (final int width, final Font f) {
		if (text == null) {
			return;
		}
		// 13 is 6 px of margins plus 7 px of scrollbar, all within the width setWidth is given.
		final int avail_width = width - 13; // some margins
		final int sp_w = f.charWidth (' ');
		int len = 0;
		int remain_width = avail_width;
		final Vector lines = new Vector ();
		final Vector tokens = splitLines (text);
		final Enumeration e = tokens.elements ();
		final Enumeration fc = colors.elements ();
		String word = null;
		this.document.lineColors = new Vector ();
		// This color starts as the first entry of colors, or else zOrder. It applies to lines
		// opened by newlines until a "|`" marker pulls the next entry.
		Integer color = new Integer (zOrder), newColor;
		StringBuffer current_line = null;
		if (fc.hasMoreElements ()) {
			color = (Integer)fc.nextElement ();
		}
		while (e.hasMoreElements ()) {
			word = (String)e.nextElement ();
			// "|`" is the color marker written by appendText. Both it and null open a new empty
			// line that carries an explicit color.
			if ((word != null) && ! word.equals ("|`")) {
				int new_w = f.stringWidth (word);
				try {
					if (!lines.isEmpty ()) {
						current_line = (StringBuffer)lines.lastElement ();
					}
				}
				catch (final NoSuchElementException ex) {
					ex.printStackTrace ();
				}
				// A first word opens a line only if it is narrower than the remaining width;
				// otherwise one of the later cases handles it.
				if ((null == current_line) && (new_w < remain_width)) {
					// encountered a new word whose length is less than remain_width
					// so we add a new StringBuffer to the document
					lines.addElement (new StringBuffer (word));
					this.document.lineColors.addElement (new Integer (-1));
					remain_width = avail_width - f.stringWidth (word);
				}
				else if ((current_line != null) && (new_w + sp_w < remain_width)) {
					// a word has been encountered and the current buffer can accomodate it
					// at the end
					if (avail_width != remain_width) {
						current_line.append (" ");
					}
					current_line.append (word);
					remain_width = avail_width - f.stringWidth (current_line.toString ());
				}
				else if (new_w >= avail_width) {
					// new word is longer than a line width
					int start = 0, space;
					boolean found;
					do {
						found = false;
						len = word.length ();
						space = 0;
						for (start = 0; start < len; ++start) {
							space += f.charWidth (word.charAt (start));
							// The first character always fits, so every line takes at least one.
							if (space <= avail_width || start == 0) {
								found = true;
							}
							else {
								found = false;
								break;
							}
						}
						current_line = new StringBuffer (word.substring (0, start));
						lines.addElement (current_line);
						this.document.lineColors.addElement (new Integer (-1));
						word = word.substring (start, word.length ());
					} while (!found);
					remain_width = avail_width - f.stringWidth (current_line.toString ());
				}
				else {
					// if we get here then it means that:
					// * a word has been encountered
					// * there's not enough room available to accomodate it
					// * the word is less than a line width
					// so we simply add the word (and spaces surrounding it)
					// to a new StringBuffer and add this StringBuffer to the
					// document
					current_line = new StringBuffer (word);
					lines.addElement (current_line);
					this.document.lineColors.addElement (new Integer (-1));
					remain_width = avail_width - f.stringWidth (current_line.toString ());
				}
			}
			else {
				if (word != null) {
					// Each marker consumes the next color. If none is left, layout stops without
					// replacing this.document.lines.
					if (fc.hasMoreElements ()) {
						newColor = (Integer)fc.nextElement ();
					}
					else {
						Log.log (3, ">>>>>>>>>>>>>>>>>>>>>Missing color in MTextArea");
						return;
					}
					color = newColor;
				}
				this.document.lineColors.addElement (color);
				remain_width = avail_width;
				current_line = new StringBuffer ();
				lines.addElement (current_line);
			}
		}
		// Now determine the number of lines and total height of the document
		final int line_height = f.getHeight ();
		// Empty lines from newlines and markers count toward the height.
		final int total_height = lines.size () * line_height;
		this.document.lines = lines;
		this.document.totalHeight = total_height;
		this.document.wrapWidth = avail_width;
	}

	/**
	 * Scrolls the text one line up (1) or down (6), leaving the item
	 * when the top or the end is reached.
	 *
	 * @param what the direction, 1 or 6
	 */
	public final void notifyProgress (final int what) {
		final int line_height = getFont ().getHeight ();
		switch (what) {
			case Canvas.UP:
				if (scrollOffset <= 0) {
					scrollOffset = 0;
					ascend ();
				}
				else {
					scrollOffset -= line_height;
					if ((scrollOffset + viewHeight) < document.totalHeight) {
						repaint ();
					}
				}
				break;
			case Canvas.DOWN:
				// viewHeight comes from the last paint.
				if ((scrollOffset + viewHeight) >= document.totalHeight) {
					notifyParent ();
				}
				else {
					scrollOffset += line_height;
					repaint ();
				}
				break;
		}
	}

	public final void onEnter () {
		final int pref_width = getPreferredWidth ();
		if (pref_width <= 0) {
			return;
		}
		layoutText (pref_width, getFont ());
	}

	public final void paint (final Graphics g) {
		paintBackground (g);
		final int clip_x = g.getClipX ();
		final int clip_y = g.getClipY ();
		final int clip_width = g.getClipWidth ();
		final int clip_height = g.getClipHeight ();
		final Font f = getFont ();
		// Lays out with the clip width only once; later layouts go through onEnter and setWidth.
		if (! laidOut) {
			layoutText (clip_width, f);
			laidOut = true;
		}
		final int margins = 6;
		int available_width = clip_width - margins;
		// If the document is taller than the region available to it, reduce the
		// available width by 7 to compensate for the scrollbar
		if (document.totalHeight > clip_height - margins) {
			available_width -= 7;
		}
		final int half_avail_w = (available_width >> 1);
		g.setClip (clip_x + 3, clip_y + 3, clip_width - 3, clip_height);
		g.setFont (f);
		final int line_h = f.getHeight ();
		final int scroll_offset = scrollOffset;
		// The visible height is rounded down to whole lines: a clip of 100 with 16 px lines gives
		// 96.
		viewHeight = (clip_height / line_h) * line_h;
		g.translate (3, 3);
		// Shifting up by the scroll offset keeps line y values document-relative; the final
		// translate undoes both shifts.
		g.translate (0, - scroll_offset);
		if (document == null) {
			Log.log (3, "MTextArea - document (text) missing.");
			return;
		}
		final Vector lines = document.lines;
		if (lines == null) {
			Log.log (3, "MTextArea - document (text) has no lines.");
			return;
		}
		final Enumeration line_enum = lines.elements ();
		final Enumeration color_enum = document.lineColors.elements ();
		String s = null;
		int y = 0;
		Integer fColor;
		g.setColor (zOrder);
		while (line_enum.hasMoreElements () && color_enum.hasMoreElements ()) {
			s = line_enum.nextElement ().toString ();
			fColor = (Integer)color_enum.nextElement ();
			// -1 keeps the color already in effect.
			if (fColor.intValue () != - 1) {
				g.setColor (fColor.intValue ());
			}
			switch (alignment) {
				case 0:
					g.drawString (s, 0, y, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					g.drawString (s, half_avail_w, y, Graphics.TOP | Graphics.HCENTER);
					break;
			}
			y += line_h;
		}
		final int grab_y = scroll_offset;
		final int total_height = y;
		if (document.totalHeight > clip_height) {
			// Calculate drag box position & size
			int drag_y = scroll_offset;
			final int drag_height = clip_height;
			// The thumb is placed in translated coordinates. With a view of 100, content of 400
			// and offset 80: 100 * 80 / 400 + 80 = 100, which is 20 below the view top; its height
			// is 100 * 100 / 400 = 25.
			drag_y = (clip_height * scroll_offset) / total_height + grab_y;
			int drag_h = (clip_height * clip_height) / total_height;
			GradientPalette.drawBars (g, available_width + 3, drag_y, drag_h, scroll_offset, drag_height);
		}
		g.translate (-3, scroll_offset - 3);
	}

	/**
	 * Overridden so the text is laid out again when the font changes.
	 */
	public final void setFont (final Font f) {
		super.setFont (f);
		onEnter ();
	}

	/**
	 * Replaces the text, using color 0.
	 */
	public final void setText (final String text) {
		setTextWithColor (text, 0);
	}

	/**
	 * Replaces the text, and the color list with the given color.
	 *
	 * @param value the integer representation of the color.
	 */
	public final void setTextWithColor (final String str, final int value) {
		// The old colors are dropped and the given one is the first, so the text is laid out and
		// repainted at once in it.
		text = str;
		colors.removeAllElements ();
		colors.addElement (new Integer (value));
		onEnter ();
		repaint ();
	}

	public final void appendText (final String txt, final int value) {
		if (text == null) {
			text = txt;
		}
		else {
			if (txt == null) {
				return;
			}
			// The spaces make "|`" its own token in splitLines, so layout switches to the color
			// added below. No layout happens here, and a null txt added to existing text is
			// ignored without adding a color.
			text = text + " |` " + txt;
		}
		colors.addElement (new Integer (value));
		Log.log (0, "Last element in f_fontColors: " + colors.elementAt (colors.size () - 1));
	}

	/**
	 * Sets the text alignment for this object.
	 *
	 * @param value 0 for left or 1 for centered; anything else means left.
	 */
	public final void setAlignment (final int value) {
		switch (value) {
			case 0:
			case 1:
				alignment = value;
				break;
			default:
				alignment = 0;
		}
	}

	/**
	 * Sets the width of the widget to a given value.
	 *
	 * @param width the explicit width of the panel.
	 */
	public final void setWidth (final int width) {
		if (width <= 0) {
			return;
		}
		layoutText (width, getFont ());
		// The preferred width is the given width, also before there is text to lay out; the height
		// gains 6 px of margins.
		setPreferredSize (width, document.totalHeight + 6);
	}
}
