import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game the first time it starts, shows it and runs its loop.
 */
public class gaplus extends MIDlet {

	static GameState game;

	protected void startApp() {
		// startApp also runs after each pause, so the game and its thread are made only once.
		if (game == null) {
			game = new GameState(this);
			Display.getDisplay(this).setCurrent(game);
			game.loop = new Thread(game);
			game.loop.start();
		} else { // the display keeps the game current while paused
			game.sounds.unsuspend();
		}
	}

	protected void pauseApp() {
		// Sounds stay off until startApp, even if the canvas is shown again.
		game.sounds.suspend();
	}

	protected void destroyApp(boolean unconditional) {
		game.loop = null; // ends the loop, which would play sounds again
		game.sounds.stopAllSounds();
	}
}
