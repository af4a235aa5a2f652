import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's full-screen canvas: holds the values that Sprite and MenuRenderer use through
 * gaplus.game, runs the play loop and joins the menus and the sounds.
 */
public class GameState extends Canvas implements Runnable {

	MIDlet midlet;
	volatile Thread loop; // the loop runs while this is its thread

	SoundManager sounds = new SoundManager();
	TextWrapper textWrapper = new TextWrapper();
	Font font = Font.getDefaultFont();
	Random random = new Random();

	String[] languages; // code and loading text of each entry in menu 0
	boolean loading; // the loading screen shows while the sounds load
	boolean playing;

	/**
	 * Digits set bits 0 to 9, and the game actions set bits 16 to 20.
	 */
	int keys; // masks of the keys pressed this tick; left and right stay set while held
	boolean fireHeld;
	boolean rapidFire;

	int speed = 2; // a divisor: never 0
	int seed;
	int playerX, playerY, lastPlayerX, playerState, speedBoost;
	int enemyCount, spawnsLeft, spawnDelay, fireDelay;
	boolean spawning;
	boolean[] cannonReady = new boolean[3];
	boolean doubleShot, homing, sideShot, bonusCannon;
	Sprite[] escorts = sprites(6);
	int escortCount;
	Bullet[] bullets = new Bullet[48];
	int pickups;

	int roundsLeft, stage, stageKind, score, hudTimer;
	boolean stageOver, scrolling;
	int mode, nextMode, modeTimer, scrollDelay, bgOffset, landingTimer, worldX, worldY;
	int powerA, powerB, powerC, bonusTimer, bonusFlag;
	int pendingTrack, musicTrack;
	boolean[] bossParts = new boolean[3];
	int effectSlotA, effectSlotB, effectSlotC, effectSlotD, shieldEffect, chargeEffect, bossEffect;

	/**
	 * One row per stage: column 0 is its number of flies; column 9 is 0 when the stage ends in
	 * mode 4, else it ends scrolling in mode 11.
	 */
	int[][] stageData = {
		{ 8, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 12, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
		{ 16, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
	};

	GameState(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		Sprite.enemies = sprites(16);
		Sprite.shots = sprites(24);
		Sprite.effects = sprites(192);
		// Every slot exists before play, so only state marks one as free.
		for (int i = 47; i >= 0; --i) {
			bullets[i] = new Bullet();
		}

		// Indexed by sound id. Music 6 and 7 (jingles, once), 10 and 11 (charge and bonus, looped)
		// on channel 0; effects 13 and 14 (shots), 20 (fly), 21 (item lands) and 22 (round won) on
		// the free channels. The sound art is missing: they share one silent MIDI file.
		String s = "/silence.mid";
		// The tables are parallel by sound id: file, channel (-1 for any free one), priority, and
		// a last table where only the looped 10 and 11 have 0.
		sounds.initSounds(new String[] { null, null, null, null, null, null, s, s, null, null, s, s, null, s, s, null, null, null, null, null, s, s, s },
				new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -1, -1, -1 },
				new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 1, 3, 3 },
				new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, null);

		MenuRenderer.initMenus(1);
		MenuRenderer.setCursorImage(Image.createImage(8, 8), 0, 0, 8, 8); // blank: the cursor art is missing
		showLanguages();
	}

	static Sprite[] sprites(int count) {
		Sprite[] sprites = new Sprite[count];
		for (int i = count - 1; i >= 0; --i) {
			sprites[i] = new Sprite();
		}
		return sprites;
	}

	public void run() {
		// Setting loop to null ends this loop after its current tick. loop is volatile so that
		// other threads see the change.
		while (loop == Thread.currentThread()) {
			tick();
			repaint();
			try {
				// About 15 ticks a second.
				Thread.sleep(66);
			} catch (InterruptedException e) {
			}
		}
	}

	void tick() {
		if (playing) {
			play();
		} else if (loading) {
			try {
				// initNextSound loads one sound per call and returns 0 once none is left, so the
				// loading screen repaints between loads.
				loading = sounds.initNextSound() != 0;
			} catch (Exception e) {
				// that sound stays silent; the next one loads on the next tick
			}
			if (!loading) {
				newGame();
			}
		} else if (MenuRenderer.handleKey(keys)) {
			// the chosen language's entry, less its two-letter code, is its loading text
			MenuRenderer.lines[0] = new String[] { languages[MenuRenderer.selectedIndex].substring(2) };
			MenuRenderer.items[0] = null;
			// The text changed, so it is wrapped again to the screen.
			MenuRenderer.wrapAll(font, getWidth(), getHeight());
			loading = true;
		}
		keys &= 0x50000; // left and right stay set until released
	}

	void showLanguages() {
		// With no text lines, menu 0 shows the language list again.
		MenuRenderer.lines[0] = null;
		languages = MenuRenderer.loadLanguages(midlet);
	}

	void newGame() {
		// A new game reuses every object from the last one, so all play state is reset here.
		roundsLeft = 3;
		enemyCount = 0;
		playerX = 120;
		playerY = 232;
		playerState = 1;
		// At speed 2 the player moves 4 pixels a tick.
		speedBoost = speed * 2;
		bossParts[0] = true;
		bossParts[1] = true;
		bossParts[2] = true;
		Sprite.clearEnemies();
		Sprite.resetShots();
		Sprite.clearEffects(false);
		Sprite.clearEscorts();
		playing = true;
		startStage(0);
	}

	void startStage(int next) {
		// Stages wrap: the row after the last one is stage 0.
		stage = next % stageData.length;
		spawning = true;
		spawnsLeft = stageData[stage][0];
		modeTimer = 0;
		mode = 6; // play on, as after an item
		Sprite.spawnEffect((byte) 27, 96, 128, 0, 0, 0); // stage text
	}

	/**
	 * Ends the stage: no more flies spawn, and the stage-end effect picks mode 4 or 11 when it is
	 * done.
	 */
	void endEffect() {
		stageOver = true;
		spawning = false;
		Sprite.spawnEffect((byte) 26, 96, 128, 0, 0, 0);
	}

	void play() {
		// Refreshed every tick, before any sprite moves.
		seed = random.nextInt();
		lastPlayerX = playerX;
		if ((keys & 0x10000) != 0) { // left
			playerX -= speedBoost;
		}
		if ((keys & 0x40000) != 0) { // right
			playerX += speedBoost;
		}
		playerX = Math.max(8, Math.min(232, playerX)); // inside the 240 pixel wide field
		// Everything moves before hitCheck, so hits use this tick's positions.
		Sprite.spawnEnemy();
		Sprite.updateEnemies();
		Sprite.fireShots();
		Sprite.updateShots();
		Sprite.updateEffects();
		hitCheck();
		modeTimer++;

		// A stage that is not over yet still spawns: any stage text clears stageOver, a respawn's too.
		if (spawning && spawnsLeft == 0 && enemyCount == 0) {
			endEffect();
		}
		if (mode == 4 || mode == 11) { // the stage-end effect is done
			// startStage sets mode 6 at once, so a stage ends only once.
			startStage(stage + 1);
		}
		if (mode == 0 && nextMode == 2) { // the last round is lost
			playing = false;
			sounds.stopChannels();
			showLanguages();
		}
	}

	/**
	 * A shot hits a fly within 8 pixels across whose Y lies between the shot's old and new Y, so a
	 * fast shot cannot pass a fly between ticks. A fly within 8 pixels of the player on both axes
	 * kills both.
	 */
	void hitCheck() {
		for (int i = 0; i < 16; ++i) {
			Sprite fly = Sprite.enemies[i];
			// Stops once the fly is dead, so one fly takes at most one shot.
			for (int j = 0; j < 24 && fly.state != 0; ++j) {
				Sprite shot = Sprite.shots[j];
				// direction holds the shot's Y from before this tick's move
				if (shot.state != 0 && Math.abs(shot.posX - fly.posX) <= 8 && shot.posY <= fly.posY && fly.posY <= shot.direction) {
					fly.state = 0;
					--enemyCount;
					Sprite.spawnEffect((byte) 10, fly.posX, fly.posY, 0, 0, 0);
					// the shot is used up as when it leaves the screen
					cannonReady[shot.kind] = true;
					// The escorts' shots share the cannon's kind, so they go too.
					for (int k = 0; k < 24; ++k) {
						if (Sprite.shots[k].kind == shot.kind) {
							Sprite.shots[k].state = 0;
						}
					}
				}
			}
			// playerState 0 means dead, so a fly cannot hit the player again during the death
			// effect.
			if (fly.state != 0 && playerState != 0 && Math.abs(fly.posX - playerX) <= 8 && Math.abs(fly.posY - playerY) <= 8) {
				fly.state = 0;
				--enemyCount;
				playerState = 0;
				Sprite.spawnEffect((byte) 22, playerX, playerY, 0, 0, 0); // player death
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (!playing) {
			MenuRenderer.paint(g, font, getWidth(), getHeight(), true, false);
			return;
		}
		// The sprite art is missing: each sprite is a blank box in the colour of its kind.
		paintBoxes(g, Sprite.effects, 0xffff00);
		// Drawn in this order so effects lie underneath and the player on top.
		paintBoxes(g, Sprite.enemies, 0x00ff00);
		paintBoxes(g, Sprite.shots, 0xffffff);
		paintBoxes(g, escorts, 0x0080ff);
		if (playerState != 0) {
			g.setColor(0x00ffff);
			g.fillRect(playerX - 4, playerY - 4, 8, 8);
		}
	}

	/**
	 * Each box is 8 pixels square, centred on the sprite.
	 */
	static void paintBoxes(Graphics g, Sprite[] sprites, int color) {
		g.setColor(color);
		for (int i = sprites.length - 1; i >= 0; --i) {
			if (sprites[i].state != 0) {
				g.fillRect(sprites[i].posX - 4, sprites[i].posY - 4, 8, 8);
			}
		}
	}

	/**
	 * One int holds both digits and game actions without overlap. Example: key 5 is 0x20.
	 */
	int keyMask(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		switch (getGameAction(keyCode)) {
		case LEFT:
			return 0x10000;
		case UP:
			return 0x20000;
		case RIGHT:
			return 0x40000;
		case DOWN:
			return 0x80000;
		case FIRE:
			return 0x100000;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int key = keyMask(keyCode);
		keys |= key;
		if ((key & 0x100020) != 0) { // fire or 5
			// Holding fire counts as held only while rapidFire is set.
			fireHeld = rapidFire;
		}
	}

	protected void keyReleased(int keyCode) {
		int key = keyMask(keyCode);
		// Only left and right are cleared here. Other keys clear at the end of the tick, so a
		// press shorter than a tick still counts once.
		keys &= ~(key & 0x50000);
		if ((key & 0x100020) != 0) {
			fireHeld = false;
		}
	}

	public void playSound(int id) {
		sounds.playSound(id, true);
	}

	public void playMusic(int track) {
		pendingTrack = track; // read as the track now playing
		// A negative track starts nothing, and the music already playing keeps playing.
		if (track >= 0) {
			sounds.playSound(track, true);
		}
	}

	protected void hideNotify() {
		// Looping music stops while hidden, and showNotify starts it again.
		sounds.setActive(false, this);
	}

	protected void showNotify() {
		sounds.setActive(true, this);
	}
}
