/*
 * Time editor that keeps its value in a Calendar and shows it as 12-hour digits with AM/PM.
 * notifyProgress takes direction codes matching Canvas UP (1), LEFT (2), RIGHT (5) and DOWN (6):
 * left and right move focusedCell across the cells, skipping the colon and the space, while up and
 * down step the focused digit. dispatchTick writes a typed digit into the focused cell and moves
 * focus on. Both routes split the 24-hour calendar time into digits, change one, and pass all
 * digits to setTimeDigits, which rebuilds the hour, stores it, notifies the listeners and
 * repaints.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Time entry field drawn as "hh:mm AM/PM" and edited one digit at a time.
 */
public final class TimeField extends Component
    implements Measurable, ProgressListener
{
    private Calendar calendar;
    // 0 and 1: hour digits, 3 and 4: minute digits, 6: AM/PM
    private int focusedCell;
    /**
     * Listeners called through timeChanged after each real change of hour or minute.
     */
    private Vector listeners;
    /**
     * Fill color of the focused cell, drawn only while shown is set.
     */
    public int highlightColor;
    /**
     * Text color of the focused character, and of the trailing 'M' when the AM/PM cell has focus.
     */
    public int activeColor;
    public boolean highlighted;
    
    public TimeField()
    {
	this.calendar = null;
	this.focusedCell = 0;
	this.listeners = new Vector();
	this.highlightColor = 0xFF00FFFF;
	this.activeColor = 0x00000000;
	// Calendar in the default zone, set to the current moment.
	this.calendar = Calendar.getInstance();
	this.setTime(new Date());
    }
    
    public TimeField(Date date_time, TimeZone timeZone)
    {
	this.calendar = null;
	this.focusedCell = 0;
	this.listeners = new Vector();
	this.highlightColor = 0xFF00FFFF;
	this.activeColor = 0x00000000;
	this.calendar = Calendar.getInstance(timeZone);
	this.setTime(date_time);
    }
    
    public final void addListener(final Listener listener) {
        if (listener == null) {
			return;
		}
        this.listeners.addElement(listener);
    }
    
    /**
     * Replaces the calendar time and clears the border and highlight flags, without notifying
     * listeners.
     */
    private void setTime(final Date date) {
        this.calendar.setTime(date);
        this.borderVisible = false;
        this.highlighted = false;
    }
    
    public final void notifyProgress(final int progressType) {
		final int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = this.calendar.get(Calendar.MINUTE);
		// hour12: hour on a 12-hour clock, amPm: 0 for AM, 1 for PM
		int amPm = 0;
		int hour12 = hour;
		// The cases fall through to map 24-hour to 12-hour: 0 becomes 12 AM, 13 to 23 drop 12 and
		// fall into the PM case, e.g. 15 → 3 PM, and 12 stays 12 PM.
		switch (hour) {
			case 0: {
				hour12 = 12;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				amPm = 0;
				break;
			}
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23: {
				hour12 = hour - 12;
			}
			case 12: {
				amPm = 1;
				break;
			}
		}
		int hourTens = hour12 / 10;
		int hourUnits = hour12 % 10;
		int minuteTens = minute / 10;
		int minuteUnits = minute % 10;
		switch (progressType) {
			default: {
				return;
			}
			case 1: {
				// On the AM/PM cell, stepping either way toggles it through dispatchTick.
				if (this.focusedCell == 6) {
					this.dispatchTick(0);
					return;
				}
				switch (this.focusedCell) {
					default: {
						return;
					}
					// Toggles the tens digit while keeping the hour in 1 to 12: 05 becomes 10
					// because units above 2 reset to 0, and 10 becomes 01 because units 0 would
					// give 00.
					case 0: {
						if (hourTens == 0) {
							hourUnits = ((hourUnits > 2) ? 0 : hourUnits);
							++hourTens;
							break;
						}
						hourUnits = ((hourUnits == 0) ? 1 : hourUnits);
						hourTens = 0;
						break;
					}
					case 1: {
						// Cycles the units over the values valid for the tens digit: 1 to 9,
						// wrapping to 1, under tens 0; 0 to 2, wrapping to 0, under tens 1.
						switch (hourTens) {
							default: {
								return;
							}
							case 0: {
								if (hourUnits == 9) {
									hourUnits = 1;
									break;
								}
								++hourUnits;
								break;
							}
							case 1: {
								if (hourUnits == 2) {
									hourUnits = 0;
									break;
								}
								++hourUnits;
								break;
							}
						}
						break;
					}
					// Minute tens cycles 0 to 5 and units 0 to 9, so the minute stays in 0 to 59.
					case 3: {
						if (minuteTens == 5) {
							minuteTens = 0;
							break;
						}
						++minuteTens;
						break;
					}
					case 4: {
						if (minuteUnits == 9) {
							minuteUnits = 0;
							break;
						}
						++minuteUnits;
						break;
					}
				}
				break;
			}
			case 2: {
				// At the first cell, LEFT leaves the field through ascend; otherwise focus steps
				// back, jumping over the colon (3 → 1) and the space (6 → 4).
				if (this.focusedCell == 0) {
					this.ascend();
				}
				if (this.focusedCell > 0) {
					if (3 == this.focusedCell || 6 == this.focusedCell) {
						--this.focusedCell;
					}
					--this.focusedCell;
				}
				this.repaint();
				return;
			}
			case 5: {
				// At the AM/PM cell, RIGHT hands off through notifyParent; otherwise focus steps
				// forward, jumping 1 → 3 and 4 → 6.
				if (this.focusedCell == 6) {
					this.notifyParent();
				}
				if (this.focusedCell < 6) {
					if (1 == this.focusedCell || 4 == this.focusedCell) {
						++this.focusedCell;
					}
					++this.focusedCell;
				}
				this.repaint();
				return;
			}
			case 6: {
				if (this.focusedCell == 6) {
					this.dispatchTick(0);
					return;
				}
				switch (this.focusedCell) {
					default: {
						return;
					}
					// Down on the tens digit: 01 to 09 become 10 to 12, with units above 2 reset
					// (05 → 10, 02 → 12), and 10 to 12 become 01.
					case 0: {
						if (hourTens == 0) {
							hourUnits = ((hourUnits > 2) ? 0 : hourUnits);
							hourTens = 1;
							break;
						}
						--hourTens;
						hourUnits = 1;
						break;
					}
					case 1: {
						// Counts down with wrap: 9 to 1 under tens 0, 2 to 0 under tens 1.
						switch (hourTens) {
							default: {
								return;
							}
							case 0: {
								if (hourUnits == 1) {
									hourUnits = 9;
									break;
								}
								--hourUnits;
								break;
							}
							case 1: {
								if (hourUnits == 0) {
									hourUnits = 2;
									break;
								}
								--hourUnits;
								break;
							}
						}
						break;
					}
					case 3: {
						if (minuteTens == 0) {
							minuteTens = 5;
							break;
						}
						--minuteTens;
						break;
					}
					case 4: {
						if (minuteUnits == 0) {
							minuteUnits = 9;
							break;
						}
						--minuteUnits;
						break;
					}
				}
				break;
			}
		}
		// Reached only after a digit was stepped; amPm is passed through unchanged.
		this.setTimeDigits(hourTens, hourUnits, minuteTens, minuteUnits, amPm);
    }
	
    private void notifyListeners() {
        Listener listener = null;
        // The update part runs after the body has assigned listener, so each listener is called
        // once, in the order it was added.
        for (final Enumeration<Listener> elements = this.listeners.elements(); elements.hasMoreElements(); listener.timeChanged(this)) {
			listener = elements.nextElement();
		}
    }
	
    public final int getPreferredHeight() {
        // Font height plus 3 px above and below, matching paint's text offset and highlight
        // height.
        return this.getFont().getHeight() + 6;
    }
	
    public final Date getTime() {
        return this.calendar.getTime();
    }
	
    public final int getPreferredWidth() {
        // The width follows the parent's, and is 0 when there is no parent.
        if (this.parent == null) {
			return 0;
		}
        return this.parent.getPreferredWidth();
    }
	
    public final void dispatchTick(final int key) {
		// Key 127 acts as LEFT; other keys outside 0 to 9 are ignored.
		if (127 == key) {
			this.notifyProgress(2);
			return;
		}
		if (key < 0 || key > 9) {
			return;
		}
		final int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = this.calendar.get(Calendar.MINUTE);
		// hour12: hour on a 12-hour clock, amPm: 0 for AM, 1 for PM
		int amPm = 0;
		int hour12 = hour;
		switch (hour) {
			case 0: {
				hour12 = 12;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				amPm = 0;
				break;
			}
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23: {
				hour12 = hour - 12;
			}
			case 12: {
				amPm = 1;
				break;
			}
		}
		int hourTens = hour12 / 10;
		int hourUnits = hour12 % 10;
		int minuteTens = minute / 10;
		int minuteUnits = minute % 10;
		// An accepted digit is stored and focus then moves right through notifyProgress(5); a
		// rejected digit leaves both value and focus as they were.
		switch (this.focusedCell) {
			default: {
				return;
			}
			case 0: {
				if (key >= 2) {
					return;
				}
				hourTens = key;
				// Keeps the hour in 1 to 12: typing 1 over 05 gives 10, and typing 0 over 10 gives
				// 01.
				hourUnits = (((key == 1 && hourUnits > 2) || (key == 0 && hourUnits == 0)) ? ((key == 0) ? 1 : 0) : hourUnits);
				this.setTimeDigits(key, hourUnits, minuteTens, minuteUnits, amPm);
				this.notifyProgress(5);
				break;
			}
			case 1: {
				int newHourUnits = hourUnits;
				switch (hourTens) {
					default: {
						break;
					}
					// Under tens 0 the units accept 1 to 9; under tens 1 they accept only 0 to 2.
					case 0: {
						if (key > 0) {
							newHourUnits = key;
							this.setTimeDigits(hourTens, newHourUnits, minuteTens, minuteUnits, amPm);
							this.notifyProgress(5);
							break;
						}
						break;
					}
					case 1: {
						if (key < 3) {
							newHourUnits = key;
							this.setTimeDigits(hourTens, newHourUnits, minuteTens, minuteUnits, amPm);
							this.notifyProgress(5);
							break;
						}
						break;
					}
				}
				break;
			}
			case 3: {
				// Minute tens accepts only 0 to 5.
				if (key >= 6) {
					return;
				}
				minuteTens = key;
				this.setTimeDigits(hourTens, hourUnits, minuteTens, minuteUnits, amPm);
				this.notifyProgress(5);
				break;
			}
			case 4: {
				this.setTimeDigits(hourTens, hourUnits, minuteTens, key, amPm);
				this.notifyProgress(5);
				break;
			}
			case 6: {
				// Any digit toggles AM/PM, and focus stays on this cell.
				switch (amPm) {
					default: {
						break;
					}
					case 0: {
						amPm = 1;
						break;
					}
					case 1: {
						amPm = 0;
						break;
					}
				}
				this.setTimeDigits(hourTens, hourUnits, minuteTens, minuteUnits, amPm);
				break;
			}
		}
    }
	
    public final void paint(final Graphics g) {
        this.paintBackground(g);
        final int preferredWidth = this.getPreferredWidth();
        final Font font = this.getFont();
        // Used only to measure the row; the characters drawn come from value.
        final String s = "mm:mm MM";
        // Each character gets a fixed cell of the 'm' width plus 2, so the focus index doubles as
        // the cell index: cell 3 starts at rowX + 3 * cellWidth.
        final int cellWidth = font.charWidth('m') + 2;
        // This width is used only to center the row through rowX.
        final int rowWidth = font.stringWidth(s) + s.length() * 3;
        final int rowHeight = font.getHeight() + 6;
        // Centers the row, e.g. width 100 and row width 80 give rowX 10.
        final int rowX = preferredWidth - rowWidth >> 1;
		// 'A' (65) or 'P' (80)
		int amPmLetter = 80;
		final int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = this.calendar.get(Calendar.MINUTE);
		int hour12 = hour;
		switch (hour) {
			case 0: {
				hour12 = 12;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				amPmLetter = 65;
				break;
			}
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23: {
				hour12 = hour - 12;
			}
			case 12: {
				amPmLetter = 80;
				break;
			}
		}
		final int hourTens = hour12 / 10;
		final int hourUnits = hour12 % 10;
		final int minuteTens = minute / 10;
		final int minuteUnits = minute % 10;
		// One character per cell, e.g. 14:05 gives '0','2',':','0','5',' ','P','M'.
		final char[] value = {Integer.toString(hourTens).charAt(0), Integer.toString(hourUnits).charAt(0), ':', Integer.toString(minuteTens).charAt(0), Integer.toString(minuteUnits).charAt(0), ' ', (char)amPmLetter, 'M'};
		g.setColor(this.highlightColor);
		final int highlightX = rowX + this.focusedCell * cellWidth;
		// The AM/PM cell spans two cells so the highlight covers both letters.
		final int highlightWidth = (this.focusedCell == 6) ? (cellWidth << 1) : cellWidth;
		if (this.shown) {
			g.fillRect(highlightX, 0, highlightWidth, rowHeight - 1);
		}
		g.setFont(font);
		// Anchor 17 is TOP|HCENTER, so starting half a cell in centers each character in its cell,
		// 3 px down.
		int charX = rowX + (cellWidth >> 1);
		for (int i = 0; i < value.length; ++i) {
			Graphics graphics;
			int color;
			if (i == this.focusedCell) {
				graphics = g;
				color = this.activeColor;
			}
			else if ((this.focusedCell == 6) & i > 6) {
				graphics = g;
				color = this.activeColor;
			}
			else {
				graphics = g;
				color = 0;
			}
			graphics.setColor(color);
			g.drawChar(value[i], charX, 3, 17);
			charX += cellWidth;
		}
    }
	
    // Sets the time from 12-hour digits and the AM (0) / PM (1) flag amPm.
    private void setTimeDigits(final int hourTens, final int hourUnits, final int minuteTens, final int minuteUnits, final int amPm) {
		final int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = this.calendar.get(Calendar.MINUTE);
		// Back to 24-hour: 12 AM → 0, 3 PM → 15, and 12 PM stays 12.
		int newHour = hourTens * 10 + hourUnits;
		switch (amPm) {
			case 0: {
				if (newHour == 12) {
					newHour = 0;
				}
				break;
			}
			case 1: {
				if (newHour < 12) {
					newHour += 12;
				}
				break;
			}
		}
		final int newMinute = minuteTens * 10 + minuteUnits;
		// With no change there is no listener call and no repaint.
		if (newHour == hour && newMinute == minute) {
			return;
		}
		this.calendar.set(Calendar.HOUR_OF_DAY, newHour);
		this.calendar.set(Calendar.MINUTE, newMinute);
		this.notifyListeners();
		this.repaint();
    }
}
