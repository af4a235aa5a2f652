import javax.microedition.lcdui.Graphics;

/**
 * Placeholder for the game's bitmap font, whose art is missing: text is drawn with the Graphics'
 * own font and colour, and measured at a fixed character size.
 */
public class TextPainter {

	public static int getCharSize() {
		// Every character counts as 8 pixels wide, whatever the font measures.
		return 8;
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}
}
