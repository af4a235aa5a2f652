import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

	/**
	 * Starts the MIDlet from the JAD in the emulator once, then ends its loop: tests drive the ticks.
	 */
	static GameState start() throws InterruptedException {
		if (gaplus.game == null) {
			// Runs the MIDlet headless with the JAD's properties.
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/flyshooter.jad", "gaplus" });
			Thread loop = gaplus.game.loop;
			assertTrue(loop.isAlive());
			// With the loop ended, only the tests run ticks, so none runs between their steps.
			gaplus.game.loop = null;
			loop.join();
		}
		return gaplus.game;
	}

	/**
	 * A key pressed for one tick.
	 */
	static void press(GameState game, int keyCode) {
		game.keyPressed(keyCode);
		// One tick sees the press, and the release then clears left and right.
		game.tick();
		game.keyReleased(keyCode);
	}

	@Test
	public void startShowsTheLanguageMenu() throws Exception {
		GameState game = start();
		Runnable shown = new Runnable() { // runs once the display's earlier events have run
			public synchronized void run() {
				notifyAll();
			}
		};
		synchronized (shown) {
			Display.getDisplay(game.midlet).callSerially(shown);
			// Once this returns, the display has handled the setCurrent from startApp.
			shown.wait();
		}
		assertSame(game, Display.getDisplay(game.midlet).getCurrent());
		assertEquals(0, MenuRenderer.currentMenu);
		assertEquals("ENGLISH", MenuRenderer.items[0][0]);
	}
}
