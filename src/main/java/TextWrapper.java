import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks menu text into rows that fit the screen, measured as MenuRenderer measures: character
 * count times TextPainter.getCharSize().
 */
public class TextWrapper {

	public String[] wrapText(String[] lines, Font font, int w, int h) {
		// Example: 240 pixels give rows of 30 characters. h is not used.
		int max = w / TextPainter.getCharSize(); // characters in a row
		Vector rows = new Vector();

		for (int i = 0; i < lines.length; i++) {
			String rest = lines[i];
			while (rest.length() > max) {
				// The search starts at index max, so a space just past a full row is found and
				// dropped.
				int cut = rest.lastIndexOf(' ', max);
				// A space at index 0 would leave an empty row, so the word is split instead.
				if (cut > 0) { // break at the last space that fits
					rows.addElement(rest.substring(0, cut));
					rest = rest.substring(cut + 1);
				} else { // a word longer than a row is split
					rows.addElement(rest.substring(0, max));
					rest = rest.substring(max);
				}
			}
			rows.addElement(rest);
		}
		String[] wrapped = new String[rows.size()];
		rows.copyInto(wrapped);
		return wrapped;
	}
}
