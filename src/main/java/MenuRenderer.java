import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Static menu state: each menu index has optional text lines, optional selectable items and
 * optional per-item disabled flags, and only currentMenu is drawn.
 */
public class MenuRenderer {

	protected static Image cursorImage;
	protected static int cursorX;
	protected static int cursorY;
	protected static int cursorWidth;
	protected static int cursorHeight;
	
	static int backColor;

	static int textColor = 0xffffffff;
	static int itemColor = 0xffffffff;
	static int disabledColor = 0xff444444;
	static int selectedColor = 0xffffffff;
	static int borderColor = 0xffffffff;

	static String[][] lines;
	static String[][] items;
	static boolean[][] itemDisabled;

	static int currentMenu;

	static int selectedIndex;

	/**
	 * Allocates only the outer arrays; each menu's rows stay null until filled, and null means
	 * that menu has no text or no items.
	 */
	public static void initMenus(int menuCount) {
		lines = new String[menuCount][];
		items = new String[menuCount][];
		itemDisabled = new boolean[menuCount][];
	}

	public static void setCursorImage(Image image, int x, int y, int width, int height) {
		cursorImage = image;
		cursorX = x;
		cursorY = y;
		cursorWidth = width;
		cursorHeight = height;
	}

	/**
	 * Returns true only for the select keys; the up and down masks move the selection with
	 * wrap-around and never return true.
	 */
	public static boolean handleKey(int key) {
		boolean selected = false;

		if (items[currentMenu] != null) { // has actions?
			if ((key & 0x100021) != 0) { // action selected?
				selected = true; // return true
			} else if ((key & 0x20000) != 0) {
				// Skips null and disabled entries; if every item is null or disabled this loop
				// never ends, so each menu with items needs at least one enabled one.
				do {
					if (selectedIndex > 0) { // decrease selection
						selectedIndex--;
					} else { // wrap to last item
						selectedIndex = items[currentMenu].length - 1;
					}
				} while (items[currentMenu][selectedIndex] == null || itemDisabled[currentMenu] != null && itemDisabled[currentMenu][selectedIndex]); // continue if item is null or disabled
			} else if ((key & 0x80000) != 0) {
				do {
					if (selectedIndex < items[currentMenu].length - 1) { // increase selection
						selectedIndex++;
					} else { // wrap to first item
						selectedIndex = 0;
					}
				} while (items[currentMenu][selectedIndex] == null || itemDisabled[currentMenu] != null && itemDisabled[currentMenu][selectedIndex]); // continue if item is null or disabled
			}
		}
		return selected;
	}

	public static int getItemWidth(Font font) {
		int width = 0;
		int current;
		String[] actions = items[currentMenu];

		if (actions != null) { // has actions?
			for (int i = actions.length - 1; i >= 0; --i) {
				if (actions[i] != null) { // action available?
					// Width is estimated as character count times the fixed character size, so the
					// Font argument does not affect the result.
					if ((current = actions[i].length() * TextPainter.getCharSize()) > width) { // text width > max
						width = current;
					}
				}
			}
			// Leaves room for the cursor icon plus a 3 pixel gap, matching the text offset used in
			// paint.
			width += cursorWidth + 3; // 3 for space between text and icon
		}
		return width;
	}

	public static int getMaxWidth(Font font) {
		int width = 0;
		int current;
		String[] text;

		width = getItemWidth(font); // get max width of actions
		if (lines[currentMenu] != null) { // has text?
			text = lines[currentMenu];
			for (int i = text.length - 1; i >= 0; --i) { // compare actions with text
				// Unlike items, text rows are not null-checked, so every entry in a lines row must
				// be non-null.
				if ((current = text[i].length() * TextPainter.getCharSize()) > width) {
					width = current;
				}
			}
		}
		return width;
	}

	/**
	 * Must match the spacing in paint: 9 after the text block, 1 between text rows, 4 between item
	 * rows. For example, 2 text rows and 3 items at character size 8 give 9 + 1 + 5 * 8 + 8 = 58.
	 */
	public static int getHeight(Font font) {
		int textRows = lines[currentMenu] != null ? lines[currentMenu].length : 0;
		int itemRows = items[currentMenu] != null ? items[currentMenu].length : 0;

		return (textRows > 0 ? 9 : 0) + (textRows > 0 ? (textRows - 1) : 0) + (textRows + itemRows) * TextPainter.getCharSize() + (itemRows > 0 ? 4 * (itemRows - 1) : 0);
	}

	public static void paint(Graphics g, Font menuFont, int w, int h, boolean actions, boolean bgImage) {
		int x = 0;
		int y = 0;
		int x2 = 0;
		int y2 = 0;
		int width = 0;
		int height = 0;
		int space = 0;
		int rowY = 0;
		int itemCount = 0;
		int lineCount = 0;


		if (backColor != -1) { // background visible?
			if (items != null && actions) { // if actions are visible
				if (bgImage) { // dim the screen behind the action window
					g.setColor(0xff505050);
					g.setStrokeStyle(Graphics.DOTTED);
					rowY = h - 1; // start at the bottom row
					while (rowY >= 0) {
						// Starting odd rows 2 pixels in staggers the dotted lines into a
						// checker-like dim pattern.
						g.drawLine((rowY & 1) << 1, rowY, w, rowY);
						rowY-- ;
					}
					g.setStrokeStyle(Graphics.SOLID);
				}
				// 8 pixels of padding in total, 4 on each side of the centered content.
				width = getMaxWidth(menuFont) + 8; // get max width of action window
				height = getHeight(menuFont) + 8; // get height of action window

				x2 = (w - width) >> 1; // get position of action window
				y2 = (h - height) >> 1; // get position of action window

			} else { // use default sizes
				x2 = 0; // left
				y2 = 0; // top
				width = w; // full width
				height = h; // full height
			}
			g.setColor(backColor); // set backround color
			g.fillRect(x2, y2, width, height); // fill menu
			if (actions) { // if has actions
				g.setColor(borderColor); // set border color
				g.drawRect(x2, y2, width - 1, height - 1); // draw action window borders
			}
		}

		if (items == null) {
			return; // no need further
		}
		itemCount = items[currentMenu] != null ? items[currentMenu].length : 0;

		lineCount = lines[currentMenu] != null ? lines[currentMenu].length : 0;

		space = TextPainter.getCharSize(); // line height

		g.setFont(menuFont); // set font of menus

		// Vertically centers the content using the same total height as the window, so the text
		// lands inside the box.
		y = ((h - (getHeight(menuFont))) >> 1);
		g.setColor(textColor);

		for (int i = 0; i < lineCount; i++) {
			if (i > 0) {
				y += 1; // 'new group' spacing
			}
			TextPainter.drawString(g, lines[currentMenu][i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += space;
		}
		if (lineCount > 0) {
			y += 9; // 'group' spacing
		}

		width = getItemWidth(menuFont); // max action width
		for (int i = 0; i < itemCount; i++) {
			// Items are left-aligned within a column centered on the widest item, so the cursor
			// icons line up.
			x = ((w - width) >> 1);
			if (items[currentMenu][i] != null) { // action available?
				String text = items[currentMenu][i];

				if (selectedIndex == i) { // if current
					g.setColor(selectedColor); // set active color
					if (cursorImage != null) {
						g.drawRegion(cursorImage, cursorX, cursorY, cursorWidth, cursorHeight, Sprite.TRANS_NONE, x, (y + ((space - cursorHeight) >> 1)), Graphics.TOP | Graphics.LEFT); // write actions marker
					}
				} else {
					g.setColor((itemDisabled[currentMenu] != null && itemDisabled[currentMenu][i] ? disabledColor : itemColor));
				}
				TextPainter.drawString(g, text, x + (cursorWidth + 3), y, Graphics.TOP | Graphics.LEFT); // write actions
			}
			// Advances even for null items, keeping the spacing equal to getHeight, which counts
			// every item row.
			y += space + 4; // text line height plus action seperation
		}
	}

	public static void wrapLines(int i, Font menuFont, int w, int h) {
		lines[i] = gaplus.game.textWrapper.wrapText(lines[i], menuFont, w, h);
	}

	public static void wrapAll(Font menuFont, int w, int h) {
		for (int i = lines.length - 1; i >= 0; --i) {
			if (lines[i] != null) {
				wrapLines(i, menuFont, w, h);
			}
		}
	}

	/**
	 * Reads the two-letter language codes (one separator character between codes) from the
	 * application properties, fills the first menu with the language names and returns
	 * the matching code/loading-text entries.
	 */
	static public String[] loadLanguages(MIDlet midlet) {
		String[] langNames;
		int lang;
		String langShort;

		// The property is assumed to be present; a missing property leads to a
		// NullPointerException on its length.
		langShort = midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
		langNames = new String[] { "csNAHR\u00C1V\u00C1N\u00CD", "\u010cE\u0160TINA", "daINDLAESER", "DANSK", "deWIRD GELADEN...", "DEUTSCH", "enNOW LOADING", "ENGLISH", "esCARGANDO", "ESPA\u00D1OL", "frCHARGEMENT", "FRAN\u00C7AIS", "itCARICAMENTO", "ITALIANO", "nlNU LADEN", "NEDERLANDS", "zhNOW LOADING", "\u4E2D\u6587", "ja\u304A\u5F85\u3061\u304F\u3060\u3055\u3044", "\u65E5\u672C\u8A9E" };
		// Codes are 2 letters plus 1 separator, so "en,de" (length 5) gives 5 / 3 + 1 = 2 entries.
		// A trailing separator would add an extra entry and go out of range.
		String[] availLangs = new String[langShort.length() / 3 + 1];
		items[0] = new String[availLangs.length];
		for (int i = 0; i < availLangs.length; i++) {
			availLangs[i] = langShort.substring(i * 3, 2 + i * 3);
			lang = 0;
			// The list holds pairs: a code plus loading text, then the display name. A code not in
			// the list runs past the end and throws.
			while (true) {
				if (langNames[lang].charAt(0) == availLangs[i].charAt(0) && langNames[lang].charAt(1) == availLangs[i].charAt(1)) {
					availLangs[i] = langNames[lang];
					items[0][i] = langNames[lang + 1];
					break;
				}
				lang += 2;
			}
		}
		return availLangs;
	}
}
