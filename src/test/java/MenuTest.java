/*
 * Checks the language menu that the game shows while not playing: the JAD's items and loading
 * texts, key navigation through MenuRenderer.handleKey, the painted window's size, colours and
 * cursor, and the wrapping of the chosen loading text. All tests share the one game from
 * StartTest.start, and MenuRenderer keeps its state in static fields, so the @Before returns to
 * the language menu with item 0 selected, and tests that set itemDisabled set it back to null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	GameState game;
	int w, h;

	@Before
	public void showLanguages() throws Exception {
		game = StartTest.start();
		// A test that chose a language leaves loading set; clearing it makes tick hand keys to
		// MenuRenderer again instead of loading sounds.
		game.loading = false;
		game.showLanguages();
		MenuRenderer.selectedIndex = 0;
		w = game.getWidth();
		h = game.getHeight();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so pixels compare as plain 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void languageMenuFollowsTheJad() {
		assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH", "FRAN\u00C7AIS", "ESPA\u00D1OL", "ITALIANO" }, MenuRenderer.items[0]);
		// Each entry is a two-letter code and then its loading text; tick drops the code with
		// substring(2).
		assertArrayEquals(new String[] { "enNOW LOADING", "deWIRD GELADEN...", "frCHARGEMENT", "esCARGANDO", "itCARICAMENTO" }, game.languages);
	}

	@Test
	public void upAndDownKeysWrapAround() {
		StartTest.press(game, game.getKeyCode(Canvas.UP));
		// UP from item 0 wraps to the last of the five items.
		assertEquals(4, MenuRenderer.selectedIndex);
		StartTest.press(game, game.getKeyCode(Canvas.DOWN));
		assertEquals(0, MenuRenderer.selectedIndex);
		// Only a selecting key sets loading: tick sets it just when handleKey returns true.
		assertFalse(game.loading);
	}

	@Test
	public void navigationSkipsNullAndDisabledItemsAndOnlySelectKeysSelect() {
		MenuRenderer.items[0] = new String[] { "A", null, "C", "D" };
		MenuRenderer.itemDisabled[0] = new boolean[] { false, false, true, false };
		// From item 0, DOWN passes the null item 1 and the disabled item 2 and lands on 3; UP from
		// 3 passes them back to 0.
		assertFalse(MenuRenderer.handleKey(0x80000));
		assertEquals(3, MenuRenderer.selectedIndex);
		assertFalse(MenuRenderer.handleKey(0x20000));
		assertEquals(0, MenuRenderer.selectedIndex);
		// Fire (0x100000), key 5 (1 << 5) and key 0 (1 << 0) each select; right (0x40000) returns
		// false.
		assertTrue(MenuRenderer.handleKey(0x100000));
		assertTrue(MenuRenderer.handleKey(0x20));
		assertTrue(MenuRenderer.handleKey(0x1));
		assertFalse(MenuRenderer.handleKey(0x40000));
		MenuRenderer.itemDisabled[0] = null;
	}

	@Test
	public void menuIsACentredWindowWithTheCursorOnTheSelection() {
		Image screen = Image.createImage(w, h);
		MenuRenderer.selectedIndex = 2;
		game.paint(screen.getGraphics());
		// 5 items of at most 8 characters: 8 * 8 + 8 + 3 wide, 5 * 8 + 4 * 4 high, 8 of padding
		int x = (w - 83) >> 1, y = (h - 64) >> 1;
		// The window's top-left corner is white and the pixel just left of it is black.
		assertEquals(0xffffff, pixel(screen, x, y));
		assertEquals(0, pixel(screen, x - 1, y));
		int itemX = (w - 75) >> 1, itemY = (h - 56) >> 1;
		// Rows are 12 pixels apart, so the selected row 2 starts 24 pixels down; unlike row 0, it
		// is white there.
		assertEquals(0xffffff, pixel(screen, itemX + 1, itemY + 2 * 12 + 1));
		assertEquals(0, pixel(screen, itemX + 1, itemY + 1));
	}

	@Test
	public void sizesFollowTheSpacingOfPaint() {
		MenuRenderer.lines[0] = new String[] { "AB", "ABCDEFGHIJ" };
		MenuRenderer.items[0] = new String[] { "ABC", null, "ABCDE" };
		assertEquals(58, MenuRenderer.getHeight(game.font));
		// The item width is the longest item, five characters, plus the same 8 + 3 as the window;
		// the max width is the longest line, ten characters of eight pixels.
		assertEquals(5 * 8 + 8 + 3, MenuRenderer.getItemWidth(game.font));
		assertEquals(10 * 8, MenuRenderer.getMaxWidth(game.font));
	}

	@Test
	public void fullScreenOrDimmedBehindTheWindowAndDisabledItemsGrey() {
		Image screen = Image.createImage(w, h);
		MenuRenderer.paint(screen.getGraphics(), game.font, w, h, false, false);
		// With false as the first flag, the corner that was white above stays black.
		assertEquals(0, pixel(screen, (w - 83) >> 1, (h - 64) >> 1));

		MenuRenderer.itemDisabled[0] = new boolean[] { false, true, false, false, false };
		MenuRenderer.paint(screen.getGraphics(), game.font, w, h, true, true);
		assertEquals(0x505050, pixel(screen, 0, 0));
		boolean grey = false;
		// Every pixel of the disabled second item's row must be 0x444444 or darker, and at least
		// one must be exactly that grey.
		for (int x = (w - 75) >> 1; x < (w + 75) >> 1; x++) { // the second item's text
			int rgb = pixel(screen, x, ((h - 56) >> 1) + 12 + 4);
			grey |= rgb == 0x444444;
			assertTrue(rgb <= 0x444444);
		}
		assertTrue(grey);
		MenuRenderer.itemDisabled[0] = null;
	}

	@Test
	public void loadingTextIsWrappedToTheScreen() {
		StartTest.press(game, game.getKeyCode(Canvas.DOWN));
		// DOWN selects DEUTSCH and FIRE chooses it, so its items go and its line is its loading
		// text without "de".
		StartTest.press(game, game.getKeyCode(Canvas.FIRE));
		assertTrue(game.loading);
		assertNull(MenuRenderer.items[0]);
		assertArrayEquals(new String[] { "WIRD GELADEN..." }, MenuRenderer.lines[0]);
		String[] text = MenuRenderer.lines[0];
		MenuRenderer.wrapAll(game.font, 8 * 8, h);
		// At eight characters a row, the last space that fits is at index 4, giving "WIRD";
		// "GELADEN..." has no space and is cut at 8.
		assertArrayEquals(new String[] { "WIRD", "GELADEN.", ".." }, MenuRenderer.lines[0]);
		// wrapAll replaced lines[0], so the unwrapped text goes back before the narrower wrap.
		MenuRenderer.lines[0] = text;
		MenuRenderer.wrapAll(game.font, 3 * 8, h); // the space just past the first row
		// With three characters a row, the first space sits at index 4, past the limit, so "WIR"
		// is cut and the space then breaks "D" off.
		assertArrayEquals(new String[] { "WIR", "D", "GEL", "ADE", "N..", "." }, MenuRenderer.lines[0]);
	}
}
