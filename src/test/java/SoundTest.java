/*
 * Checks SoundManager through the game and alone: one player made per loading tick, initSounds'
 * argument errors, music on channel 0 beside effects on free channels, priorities, and silence
 * while hidden or paused. The game is shared, so the @Before chooses a language and loads only on
 * the first test, counts those ticks in a static, and then stops every sound so each test starts
 * silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SoundTest {

	static int loadTicks;

	GameState game;
	SoundManager sounds;

	/**
	 * Chooses a language once, then ticks through the loading screen until the game starts.
	 */
	@Before
	public void load() throws Exception {
		game = StartTest.start();
		sounds = game.sounds;
		if (loadTicks == 0) {
			// FIRE chooses the first item, English, whose loading text is NOW LOADING.
			StartTest.press(game, game.getKeyCode(Canvas.FIRE));
			while (game.loading) {
				assertEquals("NOW LOADING", MenuRenderer.lines[0][0]);
				game.tick();
				loadTicks++;
			}
		}
		sounds.stopAllSounds();
	}

	@Test
	public void loadingScreenCreatesOnePlayerATickThenTheGameStarts() {
		// One tick per sound id, plus the tick whose initNextSound returns 0 and starts the game.
		assertEquals(sounds.soundFiles.length + 1, loadTicks);
		for (int id = 0; id < sounds.soundFiles.length; id++) {
			if (sounds.soundFiles[id] != null) {
				assertNotNull(sounds.players[id]);
			} else {
				assertNull(sounds.players[id]);
			}
		}
		assertTrue(game.playing);
	}

	@Test
	public void soundTableErrors() throws Exception {
		SoundManager manager = new SoundManager();
		try {
			// Two files but one channel value are rejected.
			manager.initSounds(new String[2], new int[1], null, null, null);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			manager.initSounds(new String[5], new int[] { 0, 1, 2, 3, -1 }, null, null, null);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// initSounds takes the .ogg name; initNextSound rejects it and names the extension.
		manager.initSounds(new String[] { "/silence.ogg" }, null, null, null, null);
		try {
			manager.initNextSound();
			fail();
		} catch (Exception e) {
			assertEquals("initNextSound: Unsupported sound type: .ogg", e.getMessage());
		}
	}

	@Test
	public void musicOnItsChannelAndShotsOnAFreeOne() {
		game.playMusic(10);
		assertEquals(10, game.pendingTrack);
		// Track 10 has channel 0 in the game's table; shot 13 has -1 and plays on a free channel
		// without cutting the music.
		assertEquals(10, sounds.channelSounds[0]);
		assertTrue(sounds.isPlaying(10));
		StartTest.press(game, game.getKeyCode(Canvas.FIRE));
		assertTrue(sounds.isPlaying(13));
		assertEquals(10, sounds.channelSounds[0]);
		game.playMusic(-1);
		assertEquals(-1, game.pendingTrack);
		// playMusic(-1) records only pendingTrack, and the music plays on.
		assertTrue(sounds.isPlaying(10));
		sounds.stopSound(13);
		assertFalse(sounds.isPlaying(13));
		sounds.stopChannels();
		assertFalse(sounds.isPlaying(10));
	}

	@Test
	public void aLowerPriorityDoesNotCutAHigherOne() throws Exception {
		String s = "/silence.mid";
		SoundManager manager = new SoundManager();
		manager.initSounds(new String[] { s, s, s, s, s }, null, new int[] { 2, 3, 3, 3, 1 }, new int[5], null);
		while (manager.initNextSound() != 0) {
		}
		for (int id = 0; id < 4; id++) { // fills the four channels
			manager.playSound(id, true);
		}
		manager.playSound(4, true);
		// Sound 4's priority 1 is below all four playing sounds, so it does not play.
		assertFalse(manager.isPlaying(4));
		assertTrue(manager.isPlaying(0));
		manager.priorities[4] = 2; // as high as the lowest playing one: it takes its channel
		manager.playSound(4, true);
		assertTrue(manager.isPlaying(4));
		assertFalse(manager.isPlaying(0));
		manager.stopAllSounds();

		manager = new SoundManager();
		manager.initSounds(new String[] { s, s }, new int[2], null, null, null); // without priorities, a new sound takes the channel
		while (manager.initNextSound() != 0) {
		}
		manager.playSound(0, true);
		manager.playSound(1, true);
		// Both sounds use channel 0; with no priorities, sound 1 replaces sound 0.
		assertTrue(manager.isPlaying(1));
		assertFalse(manager.isPlaying(0));
		manager.stopAllSounds();
	}

	@Test
	public void loopingMusicStopsWhileHiddenOrSuspended() {
		gaplus midlet = (gaplus) game.midlet;
		game.playMusic(10);
		game.hideNotify();
		assertFalse(sounds.isPlaying(10));
		game.showNotify();
		// Hiding stops the looping music, and showing the canvas starts it again.
		assertTrue(sounds.isPlaying(10));

		midlet.pauseApp();
		assertFalse(sounds.isPlaying(10));
		game.hideNotify();
		game.showNotify();
		game.playSound(13);
		assertFalse(sounds.isPlaying(10));
		assertFalse(sounds.isPlaying(13));
		midlet.startApp();
		// After pauseApp, neither show nor a new sound plays anything until startApp unsuspends,
		// and track 10 plays again.
		assertTrue(sounds.isPlaying(10));
	}
}
