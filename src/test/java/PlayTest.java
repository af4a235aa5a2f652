/*
 * Drives the play loop one tick at a time on the shared game: flies spawning, moving, splitting
 * and leaving; cannon shots and their re-arming; hits both ways; stage ends; and items, the
 * charge, the bonus and boss parts. The @Before starts a new game with spawning off, so only flies
 * a test places exist. fly() puts a diving fly in enemy slot 15, and drop() spawns a falling
 * effect. Keys go through keyPressed and keyReleased: left and right stay set across ticks until
 * released, and tick clears other keys after one tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	GameState game;
	int fire;

	@Before
	public void newGame() throws Exception {
		game = StartTest.start();
		game.newGame();
		// startStage turns spawning on; with it off, play also never calls endEffect, so no stage
		// ends by itself.
		game.spawning = false; // flies only where a test puts them
		fire = game.getKeyCode(Canvas.FIRE);
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++) {
			game.tick();
		}
	}

	/**
	 * A diving fly that stays put in the next tick.
	 */
	Sprite fly(int x, int y) {
		Sprite fly = Sprite.enemies[15];
		fly.state = 23;
		fly.kind = 1;
		fly.timer = 0;
		fly.posX = x;
		fly.posY = y;
		// With one fly counted, its death brings enemyCount to 0, as hitCheck decrements it per
		// kill.
		game.enemyCount = 1;
		return fly;
	}

	/**
	 * An item or boss part effect, falling.
	 */
	Sprite drop(int state, int y) {
		// spawnEffect's result indexes Sprite.effects, so the effect can be set up further.
		Sprite p = Sprite.effects[Sprite.spawnEffect((byte) state, 120, y, 0, 0, 0)];
		p.kind = 1;
		return p;
	}

	@Test
	public void fliesSpawnFlyDiagonallySplitNearThePlayerDiveAndLeave() {
		game.spawning = true;
		game.playerX = 8; // left of any spawn: the fly heads left, away from the player
		game.tick();
		game.spawning = false;
		game.playerX = 120;
		Sprite fly = Sprite.enemies[15];
		assertEquals(23, fly.state);
		assertEquals(1, fly.direction);
		assertTrue(fly.posX >= 32 - 4 && fly.posX <= 208 - 4); // spawned, then moved once
		assertEquals(1, game.enemyCount);
		// Stage 0 has 8 flies; one has spawned.
		assertEquals(7, game.spawnsLeft);

		fly.posX = 60;
		fly.posY = 100;
		fly.direction = 0;
		game.tick();
		// Direction 0 moves the fly 4 pixels right and 4 down per tick.
		assertEquals(64, fly.posX);
		assertEquals(104, fly.posY);

		fly.posX = game.playerX + 1;
		game.tick();
		// A fly passing the player's X splits into four flies in slots 12 to 15, with directions
		// 3, 2, 1 and 0.
		assertEquals(4, game.enemyCount);
		for (int i = 12; i < 16; i++) {
			assertEquals(1, Sprite.enemies[i].kind);
			assertEquals(15 - i, Sprite.enemies[i].direction);
		}
		game.tick();
		assertEquals(117, fly.posX);
		assertEquals(112, fly.posY);
		ticks(17);
		assertEquals(0, game.enemyCount);
		assertEquals(0, fly.state);
		// Seventeen more ticks take every fly off the screen without touching the player.
		assertEquals(1, game.playerState);
	}

	@Test
	public void eachReadyCannonFiresWithTheEscortsAndReArmsWhenItsShotsLeave() {
		game.escorts[0].state = 1;
		game.escorts[0].posX = 100;
		game.escorts[0].posY = 232;
		game.escortCount = 1;
		// One escort at X 100 fires with the player; both shots belong to cannon 0 and climb 16
		// pixels from 224 in the same tick.
		StartTest.press(game, fire);
		Sprite shot = Sprite.shots[23];
		assertEquals(0, shot.kind);
		assertEquals(120, shot.posX);
		assertEquals(224 - 16, shot.posY);
		assertEquals(100, Sprite.shots[22].posX);
		assertEquals(0, Sprite.shots[22].kind);
		assertFalse(game.cannonReady[0]);

		// Key 5 fires cannon 1, whose shot goes into slot 21.
		StartTest.press(game, Canvas.KEY_NUM5);
		assertEquals(1, Sprite.shots[21].kind);
		StartTest.press(game, fire);
		// Neither cannon 0 nor cannon 1 is ready, and slot 19 stays empty.
		assertEquals(0, Sprite.shots[19].state);

		ticks(13);
		assertEquals(2, shot.state);
		game.tick();
		// When cannon 0's shot leaves, both of its shots clear and it re-arms; cannon 1, fired
		// later, is still busy.
		assertEquals(0, shot.state);
		assertEquals(0, Sprite.shots[22].state);
		assertTrue(game.cannonReady[0]);
		assertFalse(game.cannonReady[1]);
	}

	@Test
	public void doubleShotFliesFasterAndHomingShotsFollowThePlayer() {
		game.doubleShot = true;
		game.homing = true;
		StartTest.press(game, fire);
		Sprite shot = Sprite.shots[23];
		// With doubleShot the climb is 20 pixels a tick.
		assertEquals(224 - 20, shot.posY);
		int left = game.getKeyCode(Canvas.LEFT);
		game.keyPressed(left);
		ticks(2);
		game.keyReleased(left);
		game.tick();
		// speedBoost is speed * 2 = 4: two held ticks move the player 8 to 112, and the tick after
		// release leaves it there. The homing shot follows it, having climbed 20 more in each of
		// the three ticks.
		assertEquals(112, game.playerX);
		assertEquals(112, shot.posX);
		assertEquals(224 - 80, shot.posY);
		game.keyPressed(left);
		ticks(30);
		game.keyReleased(left);
		// Thirty ticks at 4 would pass the left edge; play clamps X at 8.
		assertEquals(8, game.playerX); // inside the field
	}

	@Test
	public void aShotKillsAFlyThatExplodes() {
		Sprite fly = fly(129, 212);
		StartTest.press(game, fire);
		assertEquals(23, fly.state); // 9 pixels across: missed
		fly(120, 212);
		StartTest.press(game, fire);
		assertEquals(0, fly.state);
		assertEquals(0, game.enemyCount);
		// The second press fired cannon 1 into slot 22; the hit uses that shot up and re-arms
		// cannon 1.
		assertEquals(0, Sprite.shots[22].state);
		assertTrue(game.cannonReady[1]);
		assertEquals(2, Sprite.shots[23].state); // the other cannon's shot flies on
		Sprite boom = Sprite.effects[190];
		assertEquals(10, boom.state);
		assertEquals(212, boom.posY);
		ticks(11);
		// The explosion (effect 10, slot 190) lasts twelve ticks.
		assertEquals(10, boom.state);
		game.tick();
		assertEquals(0, boom.state);
	}

	@Test
	public void aFlyOnThePlayerCostsARoundThenTheGame() throws Exception {
		// Loads every sound so that track 10 has a player to play.
		while (game.sounds.initNextSound() != 0) {
		}
		game.playMusic(10);
		game.roundsLeft = 2;
		fly(120, 232);
		// A fly within 8 pixels on both axes kills the player and spawns death effect 22.
		game.tick();
		assertEquals(0, game.playerState);
		assertEquals(22, Sprite.effects[190].state);
		ticks(30);
		assertEquals(1, game.roundsLeft);
		assertEquals(1, game.playerState);
		assertEquals(27, Sprite.effects[190].state);
		assertTrue(game.playing);

		// Sets the menu as though a game had begun, so the test sees showLanguages clear lines[0]
		// and reload the items.
		MenuRenderer.lines[0] = new String[] { "NOW LOADING" }; // as the game started
		MenuRenderer.items[0] = null;
		fly(120, 232);
		// A fly still counted shows that newGame resets enemyCount.
		game.enemyCount = 2; // one more fly still out when the game ends
		ticks(31);
		// The last round lost sets mode 0 with nextMode 2, so play stops playing and the channels.
		assertFalse(game.playing);
		assertFalse(game.sounds.isPlaying(10));
		assertNull(MenuRenderer.lines[0]);
		assertEquals("ENGLISH", MenuRenderer.items[0][0]);

		StartTest.press(game, fire);
		game.tick();
		// All sounds are loaded already, so the first loading tick's initNextSound returns 0 and
		// newGame runs.
		assertTrue(game.playing);
		assertEquals(3, game.roundsLeft);
		assertEquals(0, game.enemyCount);
	}

	int endStage(int stage) {
		game.stage = stage;
		game.spawning = true;
		game.spawnsLeft = 0;
		// With spawning on and nothing left to spawn, play calls endEffect; it ticks until
		// startStage changes the stage, or 100 ticks at most, and returns the track the stage end
		// played.
		for (int i = 0; i < 100 && game.stage == stage; i++) {
			game.tick();
		}
		return game.pendingTrack;
	}

	@Test
	public void stageEndPicksItsModeFromStageDataThenTheNextStageStarts() {
		// Stage 0's column 9 is 0, so it ends in mode 4 with track 6; stage 1's is 1, so mode 11
		// with track 7.
		assertEquals(6, endStage(0)); // mode 4
		assertEquals(1, game.stage);
		assertEquals(12, game.spawnsLeft);
		game.spawning = false;
		ticks(90);
		// With spawning off, the stage does not end a second time.
		assertEquals(1, game.stage); // it ended once
		assertEquals(7, endStage(1)); // mode 11
		assertEquals(2, game.stage);
		assertEquals(6, endStage(2));
		// Stage 2 leads to stage 0, as startStage takes the next stage modulo 3.
		assertEquals(0, game.stage);
	}

	@Test
	public void itemsGiveTheirRewardOnLanding() {
		drop(15, 220);
		ticks(4);
		assertTrue(game.doubleShot);
		// Item 15, falling from Y 220, lands within four ticks.
		assertEquals(3 * game.speed, game.speedBoost);
		game.keyPressed(fire);
		ticks(2);
		game.keyReleased(fire);
		// Holding fire makes cannon 1 fire again without a new press.
		assertFalse(game.cannonReady[1]); // fired again, the key held

		drop(16, 220);
		ticks(4);
		assertTrue(game.sideShot);
		// Item 16 gives sideShot only; 18 gives homing; 17 sets hudTimer to 80.
		assertFalse(game.bonusCannon);
		drop(18, 220);
		ticks(4);
		assertTrue(game.homing);
		drop(17, 220);
		ticks(4);
		assertEquals(80, game.hudTimer);
	}

	void whileCharged() {
		// Ticks until chargeEffect is -1, at most 400 times.
		for (int i = 0; i < 400 && game.chargeEffect != -1; i++) {
			game.tick();
		}
	}

	@Test
	public void chargeAndBonusPlayTheirMusicThenResumeItAndRestoreParkedBullets() {
		game.playMusic(6);
		Sprite item = drop(13, 220);
		game.shieldEffect = 190;
		ticks(4);
		assertEquals(10, game.pendingTrack);
		// Item 13 switches the music to track 10 and the mode to 8; when the charge ends, track 6
		// and mode 6 return.
		assertEquals(8, game.mode);
		whileCharged();
		assertEquals(6, game.pendingTrack);
		assertEquals(6, game.mode);
		assertEquals(0, item.state);

		Bullet parked = game.bullets[3];
		parked.state = 1;
		parked.kind = 6;
		parked.savedKind = 1;
		// A bullet held as kind 6 holds the kind and timer to restore.
		parked.savedTimer = 7;
		drop(14, 220);
		ticks(4);
		assertEquals(11, game.pendingTrack);
		// Item 14 plays track 11 in mode 10; afterwards the held bullet gets its saved kind 1 and
		// timer 7 back.
		assertEquals(10, game.mode);
		whileCharged();
		assertEquals(6, game.pendingTrack);
		assertEquals(1, parked.kind);
		assertEquals(7, parked.timer);
		assertEquals(1, game.pickups);
	}

	@Test
	public void threeBossPartsGiveARound() {
		drop(28, 250);
		drop(29, 250);
		ticks(3);
		// Parts 28 and 29 clear their flags; part 30 completes the set, adds a round and sets all
		// three flags again.
		assertFalse(game.bossParts[0] || game.bossParts[1]);
		assertTrue(game.bossParts[2]);
		assertEquals(3, game.roundsLeft);
		drop(30, 250);
		ticks(3);
		assertEquals(4, game.roundsLeft);
		assertTrue(game.bossParts[0] && game.bossParts[1] && game.bossParts[2]);
	}
}
