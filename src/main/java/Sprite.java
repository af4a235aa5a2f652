/**
 * Runs the per-tick logic for three fixed pools of sprites held in static arrays: 16 enemies, 24
 * shots and 192 effects, where a slot is free when its state is 0. Spawning and firing claim the
 * highest-numbered free slot through the find helpers, and the update methods move or animate each
 * live slot and free it by setting its state back to 0. Every method reads and writes the shared
 * gaplus.game object, and most delays are frame counts divided by its speed, so timings shorten as
 * speed rises. Effect handlers also switch game mode, music and power-up flags, and they keep
 * effect slot indexes in the game object that are reset to -1 whenever those slots are freed. The
 * arrays must be filled with Sprite objects before any method runs, because every loop
 * dereferences each slot, including free ones.
 */
class Sprite {
    /**
     * Zero marks a free slot; any other value selects which handler updates the sprite.
     */
    byte  state;                // sprite state / kind
    /**
     * For shots this holds the cannon index 0-2 that fired them, and for effects it selects a
     * sub-mode inside the handler.
     */
    short kind;                 // enemy type or cannon slot
    int   posX, posY;           // position
    int   timer;                // counter
    int   frame;                // sprite frame
    /**
     * Enemy pieces store the slot index of the fly they split from. Shots store their launch X,
     * and destruction effects store an X offset added to worldX.
     */
    int   anchor;               // linked parent (for flies)
    /**
     * Enemies use it to select their movement path, shots use it to save the previous posY each
     * tick, and destruction effects use it as a world Y offset.
     */
    int   direction;            // or Y save for shots
    /**
     * Shots fired by the bonus cannon use 1, which exempts them from homing. Bonus and landing
     * effects grow this value up to 96.
     */
    int   phase;                // 0/1 extra data

    /**
     * The loops use literal bounds of 16, 24 and 192, so the array lengths must match them.
     */
    static Sprite[] enemies;    // 16
    static Sprite[] shots;      // 24
    static Sprite[] effects;    // 192

    static void updateEnemies() {
        // flies come down diagonally, then split into a group of four
        for (int i = 0; i < 16; ++i) {
            // A new piece placed in a higher slot is reached later in this same pass with a timer
            // of 0, so the timer check below keeps it still for that tick.
            Sprite p = enemies[i];
            if (p.state == 0) continue;
            switch (p.kind) {
            case 0:
                // The 0xfffe mask drops the low bit, so an X of 100 counts as aligned with a
                // player X of 101. While the fly is still diving, the frame cycles 0,1,2,1 as
                // timer&3 runs 0..3; for example, timer 2 gives 0 + ((0^1)&1)<<1 = 2.
                if ((p.posX & 0xfffe) != (gaplus.game.playerX & 0xfffe) && p.posY < 152) {
                    // calculate animation frame
                    p.frame = (p.timer & 1) +
                        ((((p.timer & 1)^((p.timer & 2) >> 1)) &
                        ((p.timer & 2) >> 1)) << 1);
                    // move down diagonally
                    if (p.direction == 0) {
                        // Direction 0 moves right and down, and direction 1 moves left and down,
                        // each by 2*speed per tick.
                        p.posX += 2*gaplus.game.speed; p.posY += 2*gaplus.game.speed;
                    } else {
                        p.posX -= 2*gaplus.game.speed; p.posY += 2*gaplus.game.speed;
                    }
                } else {
                    // aligned with player or low enough - split into four
                    p.state = 23; p.frame = 3; p.kind = 1;
                    // The original slot becomes the piece with direction 0 and keeps its place in
                    // enemyCount. Its anchor is its own index i, which is the same anchor given to
                    // the other pieces.
                    p.direction = 0; p.timer = 0; p.anchor = i;
                    for (int s = 1; s < 4; ++s) {
                        // If the pool is full, fewer than three extra pieces appear, and
                        // enemyCount grows only for the slots actually filled.
                        int t = findFreeEnemy();
                        if (t != -1) {
                            enemies[t].state = 23; enemies[t].posX = p.posX; enemies[t].posY = p.posY;
                            enemies[t].frame = 3; enemies[t].kind = 1; enemies[t].direction = s;
                            enemies[t].timer = 0; enemies[t].anchor = i;
                            ++gaplus.game.enemyCount;
                        }
                    }
                }
                break;
            case 1:
                // the four dive at different angles
                if (p.timer != 0) {
                    // At speed 1, directions 0-3 step X by -2, -1, +1 and +2 while Y always drops
                    // 4, which fans the four pieces out.
                    switch (p.direction) {
                    case 0: p.posX -= 2*gaplus.game.speed; p.posY += 4*gaplus.game.speed; break;
                    case 1: p.posX -= 1*gaplus.game.speed; p.posY += 4*gaplus.game.speed; break;
                    case 2: p.posX += 1*gaplus.game.speed; p.posY += 4*gaplus.game.speed; break;
                    case 3: p.posX += 2*gaplus.game.speed; p.posY += 4*gaplus.game.speed; break;
                    }
                }
                break;
            }
            // flew off screen, remove
            if (p.posY >= 248 || (p.posX <= -8 && p.kind == 0) ||
                (p.posX >= 248 && p.kind == 0))  {
                // Pieces of kind 1 are removed only at the bottom (posY >= 248), because the side
                // checks apply to kind 0 alone. Each removal pushes fireDelay back to 40/speed.
                --gaplus.game.enemyCount; p.state = 0;
                gaplus.game.fireDelay = 40/gaplus.game.speed;
            }
        }

        // Timers of free slots also advance, which is harmless because spawning resets them to 0.
        for (int i = 0; i < 16; ++i) enemies[i].timer++;
    }

    /**
     * Each call counts spawnDelay down until it reaches 0 or below. Then it spawns into a free
     * slot and resets the delay to 24/speed. If no slot is free, the delay keeps decreasing and
     * the spawn is retried on the next call.
     */
    static void spawnEnemy() {
        if (gaplus.game.spawning && gaplus.game.spawnsLeft > 0) {
            if (gaplus.game.spawnDelay <= 0) {
                int s = findFreeEnemy();
                if (s != -1) {
                    gaplus.game.playSound(20);
                    // Masking with 255 yields 0..255 even for negative ints. Values below 32 are
                    // moved to 144 and values above 208 to 96; for example, a roll of 20 spawns at
                    // X 144.
                    int p = gaplus.game.random.nextInt() & 255;
                    if (p < 32) p = 144;
                    else if (p > 208) p = 96;
                    // A fly spawned at or left of the player gets direction 0, so it moves right
                    // toward the player.
                    if (p <= gaplus.game.playerX) enemies[s].direction = 0;
                    else enemies[s].direction = 1;
                    enemies[s].posX = p;
                    // The value seed & 47 is either 0..15 or 32..47, so the start Y falls in
                    // 96..111 or 128..143.
                    enemies[s].posY = (gaplus.game.seed & 47) + 96; enemies[s].state = 23; enemies[s].kind = 0;
                    enemies[s].timer = 0; enemies[s].frame = 0;
                    enemies[s].anchor = -1; ++gaplus.game.enemyCount; --gaplus.game.spawnsLeft;
                    gaplus.game.spawnDelay = 24/gaplus.game.speed;
                    gaplus.game.fireDelay = 40/gaplus.game.speed;
                } else gaplus.game.spawnDelay--;
            } else gaplus.game.spawnDelay--;
        }
    }

    /**
     * Scans from slot 15 down and returns the highest free index. If no slot is free, the loop
     * ends with i at -1, which is returned.
     */
    static int findFreeEnemy() {
        int i = 15;
        for (; 0 <= i; --i)
            if (0 == enemies[i].state) break;
        return i;
    }

    /**
     * Only states are reset, and enemyCount is left unchanged.
     */
    static void clearEnemies() { for (int i = 0; i < 16; ++i) enemies[i].state = 0; }

    /**
     * Each live shot rises 10*speed per tick under doubleShot and 8*speed otherwise.
     */
    static void updateShots() {
        for (int i = 0; i < 24; ++i) {
            Sprite p = shots[i];
            if (p.state == 0) continue;
            p.timer++; p.direction = p.posY;
            if (gaplus.game.doubleShot) p.posY -= 10*gaplus.game.speed;
            else p.posY -= 8*gaplus.game.speed;
            // With homing, shots in phase 0 shift sideways by the player's movement since the last
            // frame, so they stay in line with the ship.
            if (gaplus.game.homing && p.phase == 0)
                p.posX = p.posX + (gaplus.game.playerX - gaplus.game.lastPlayerX);
            // shot went off screen. Terminate all with slot id
            if (p.posY + 32 < 0) {
                // Once any shot of a volley passes above Y -32, its cannon is ready again and
                // every shot with the same cannon index is freed, including escort shots still on
                // screen. For example, a non-double shot at speed 1 from Y 224 needs 33 ticks.
                gaplus.game.cannonReady[p.kind] = true;
                for (int j = 0; j < 24; ++j) {
                    if (shots[j].kind == p.kind) shots[j].state = 0;
                }
            }
        }
    }

    static void fireShots() {
        // Firing requires either key bit in the mask or fireHeld, and a nonzero playerState.
        if (((gaplus.game.keys & 0x100020) != 0 || gaplus.game.fireHeld) && gaplus.game.playerState != 0) {
            // The first ready cannon. Index 2 is considered only while bonusCannon is set,
            // and -1 means nothing can fire.
            int cannon = -1, b;
            // The lowest-numbered ready cannon wins.
            for (b = 0; b < 3; b++) {
                if (gaplus.game.cannonReady[b] && (b < 2 || gaplus.game.bonusCannon)) {
                    cannon = b; break;
                }
            }
            // one of the two regular cannons
            if (cannon < 2 && cannon != -1) {
                // A regular cannon fires one shot from the player plus one from each escort. All
                // of them are tagged with the cannon index, so updateShots frees them together.
                // The cannon is marked not ready whether or not slots were found.
                b = findFreeShot();
                if (b != -1) {
                    // main shot, with firing sound
                    if (!gaplus.game.doubleShot) gaplus.game.playSound(13);
                    else gaplus.game.playSound(14);
                    // State 2 marks a live shot, and anchor and direction record the launch point.
                    shots[b].state = 2; shots[b].kind = (short)cannon;
                    shots[b].posX = gaplus.game.playerX; shots[b].posY = gaplus.game.playerY-8;
                    shots[b].anchor = gaplus.game.playerX; shots[b].direction = gaplus.game.playerY-8;
                    shots[b].phase = 0; shots[b].timer = 0;
                }
                // fire shots from active escorts
                for (int i = 0; i < gaplus.game.escortCount; ++i) {
                    // Escorts 0 to escortCount-1 each fire while free shot slots remain.
                    int t = findFreeShot();
                    if (t != -1) {
                        shots[t].state = 2; shots[t].kind = (short)cannon;
                        shots[t].posX = gaplus.game.escorts[i].posX; shots[t].posY = gaplus.game.escorts[i].posY-8;
                        shots[t].anchor = gaplus.game.escorts[i].posX; shots[t].direction = gaplus.game.escorts[i].posY-8;
                        shots[t].phase = 0; shots[t].timer = 0;
                    }
                }
                gaplus.game.cannonReady[cannon] = false;
            } else if (cannon != -1) {
                // bonus cannon, player only
                b = findFreeShot();
                // The bonus cannon fires only from the player, and phase 1 keeps the shot off the
                // homing path.
                if (b != -1) {
                    // main shot, with firing sound
                    if (!gaplus.game.doubleShot) gaplus.game.playSound(13);
                    else gaplus.game.playSound(14);
                    shots[b].state = 2; shots[b].kind = (short)cannon;
                    shots[b].posX = gaplus.game.playerX; shots[b].posY = gaplus.game.playerY-8;
                    shots[b].anchor = gaplus.game.playerX; shots[b].direction = gaplus.game.playerY-8;
                    shots[b].phase = 1; shots[b].timer = 0;
                }
                gaplus.game.cannonReady[cannon] = false;
            }
        }
    }

    /**
     * Works like findFreeEnemy over the 24 shot slots and returns -1 when all are busy.
     */
    static int findFreeShot() {
        int i = 23;
        for (; 0 <= i; --i)
            if (0 == shots[i].state) break;
        return i;
    }
    /**
     * Frees the six escort slots and zeroes the count. It is called when the player's explosion
     * finishes.
     */
    static void clearEscorts() {
        for (int i = 0; i < 6; ++i) gaplus.game.escorts[i].state = 0;
        gaplus.game.escortCount = 0;
    }
    /**
     * Frees every shot and makes each cannon ready again.
     */
    static void resetShots() {
        for (int i = 0; i < 24; i++) shots[i].state = 0;
        for (int i = 0; i < gaplus.game.cannonReady.length; i++) gaplus.game.cannonReady[i] = true;
    }

    /**
     * Dispatches each effect slot on its state. States not listed, including 0 and the 21 that
     * clearEffects can preserve, are left untouched.
     */
    static void updateEffects() {
        GameState se = gaplus.game;
        for (int i = 0; i < 192; ++i) {
            Sprite p = effects[i];
            switch (p.state) {
                case 20:
                    updateBonusEffect(p);
                    break;
                case 19:
                    updateLandingEffect(p);
                    break;

                case 17:
                case 18:
                case 14:
                case 15:
                case 16:
                case 13: // power up falling
                    updatePowerUp(p);
                    break;

                case 35: // continue text
                    // This effect is never freed here, and its frame flickers with the low bit of
                    // seed.
                    p.timer++; p.frame = se.seed&1;
                    break;
                case 10: // enemy killed
                    // Timer 1..7 shows frames 0..6 and timer 8..11 shows frames 5..2. At timer 12
                    // the slot is freed and any of effectSlotA or effectSlotB pointing at it is
                    // reset.
                    p.timer++;
                    if (p.timer <= 7) p.frame = p.timer-1;
                    else if (p.timer < 12) p.frame = 13-p.timer;
                    else {
                        p.state = 0;
                        if (i == se.effectSlotA) se.effectSlotA = -1;
                        if (i == se.effectSlotB) se.effectSlotB = -1;
                    }
                    break;
                case 9: // click / hit
                    // Frames 0..5 play, and the slot is freed on the seventh tick.
                    p.timer++; p.frame = p.timer-1;
                    if (p.frame >= 6) {
                        se.fireDelay = 40/gaplus.game.speed;
                        p.state = 0;
                    }
                    break;

                case 28:
                case 29:
                case 30:
                    updateSpecialEffect(p);
                    break;
                case 11: /* enemy destruction */
                    updateEffect(i);
                    break;
                case 22: /* player death */
                    // The frame advances every 10/speed ticks, so at speed 1 the six frames take
                    // 60 ticks. A speed above 10 gives a threshold of 0, so the frame advances
                    // every tick.
                    p.timer++;
                    if (p.timer >= 10/se.speed) {
                        p.frame++; p.timer = 0;
                        // explosion done, destroy ship
                        if (p.frame >= 6) {
                            // When a life remains, the ship respawns at 120,232 with a 192/speed
                            // scroll delay. Otherwise nextMode becomes 2 and mode becomes 0.
                            p.state = 0; clearEscorts();
                            --se.roundsLeft;
                            // new player ship?
                            if (se.roundsLeft > 0) {
                                // set player state
                                se.playerState = 1; se.playerX = 120; se.playerY = 232;
                                // add vertical stage scroll
                                se.scrollDelay = 192/gaplus.game.speed;
                                // stage text, except for stage kinds 4 and 5
                                if (se.stageKind != 5 && se.stageKind != 4) {
                                    // Spawns the state-27 entry text at 96,128 and zeroes the
                                    // three power values. Stage kinds 4 and 5 switch straight to
                                    // mode 2 instead.
                                    spawnEffect((byte)27, 96, 128, 0, 0, 0);
                                    se.powerA = 0; se.powerB = 0; se.powerC = 0;
                                } else { se.mode = 2; se.modeTimer = 0; }
                            } else { se.nextMode = 2; se.mode = 0; se.modeTimer = 0; }
                        }
                    }
                    break;
                case 26: {
                    p.timer++;
                    // stage end
                    if (p.timer >= 160/se.speed) {
                        se.pendingTrack = -1; p.state = 0;
                        // Column 9 of the current stage's data chooses the path: 0 plays music 6
                        // and enters mode 4, and any other value starts scrolling in mode 11.
                        if (se.stageData[se.stage][9] == 0) {
                            se.playMusic(6); se.modeTimer = 0; se.mode = 4;
                        } else {
                            se.playMusic(7); se.bgOffset = 12*se.speed;
                            se.scrolling = true; se.modeTimer = 0; se.mode = 11;
                        }
                    }
                    break;
                }
                case 27: // display text when entering stage
                    // The background offset is pinned and scrolling held off every tick until
                    // 160/speed ticks have passed.
                    p.timer++; se.bgOffset = 12*se.speed; se.scrolling = false;
                    if (p.timer >= 160/se.speed) {
                        p.state = 0; se.stageOver = false; se.scrollDelay = 0;
                    }
                    break;
                case 24: // display num with explosion when killing
                    p.timer++;
                    // Lasts 40/speed ticks.
                    if (p.timer >= 40/se.speed) p.state = 0;
                    break;
                case 31:
                    p.timer++;
                    // After 160/speed ticks this switches to mode 14 and clears pendingTrack.
                    if (p.timer >= 160/se.speed) { se.modeTimer = 0; se.mode = 14; p.state = 0; se.pendingTrack = -1; }
                    break;
            }
        }
    }

    /**
     * Keeps the effect 8 pixels above the player with frames 0..3, and counts bonusTimer down,
     * clearing bonusFlag at 0. At speed 1, phase grows by 1 to 96 at tick 96, holds until tick 600
     * and shrinks to 0 by tick 695. On tick 696 the effect finishes and hands control to mode 6.
     */
    static void updateBonusEffect(Sprite p) {
        GameState se = gaplus.game;
        p.timer++;
        p.posX = se.playerX; p.posY = se.playerY-8;
        p.frame = p.timer % 4;
        if (se.bonusTimer > 0) {
            se.bonusTimer--;
        } else se.bonusFlag = 0;
        if (p.phase < 96 && p.timer < 512/se.speed) p.phase += gaplus.game.speed;
        else {
            if (p.timer < 600/se.speed) {
                p.phase = 96;
            } else if (0 < p.phase) {
                p.phase -= gaplus.game.speed;
            } else {
                // effect done
                se.playMusic(se.musicTrack);
                p.state = 0;

                // remove the attached power-up effect
                if (se.shieldEffect != -1) {
                    // The chargeEffect index points at this state-20 slot when updatePowerUp
                    // spawned it, and that slot was freed just above, so only the index is
                    // cleared.
                    effects[se.shieldEffect].state = 0;
                    se.shieldEffect = -1;
                }
                se.chargeEffect = -1;
                // set vertical scroll
                se.scrollDelay = 192/gaplus.game.speed;
                se.modeTimer = 0;
                se.mode = 6;
                // restore bullets held in kind 6
                for (int j = 0; j < 48; ++j) {
                    // Every live bullet held as kind 6 gets back its saved timer and kind, and
                    // each one restored as kind 1 adds a pickup.
                    Bullet b = se.bullets[j];
                    if (b.kind == 6 && b.state != 0) {
                        b.timer = b.savedTimer;
                        b.kind = b.savedKind;
                        if (b.savedKind == 1) ++se.pickups;
                    }
                }
            }
        }
    }

    /**
     * Tracks the player with frames 0..5 and grows phase by 2*speed up to 96. It ends on the
     * game's modeTimer rather than its own timer, so it relies on updatePowerUp zeroing modeTimer
     * when it enters mode 8.
     */
    static void updateLandingEffect(Sprite p) {
        GameState se = gaplus.game;
        Bullet[] bullets = se.bullets;
        p.timer++;
        p.posX = se.playerX; p.posY = se.playerY-8;
        p.frame = p.timer % 6;
        if (p.phase < 96) p.phase += 2*gaplus.game.speed;
        else p.phase = 96;
        if (se.modeTimer >= 512/se.speed) {
            se.playMusic(se.musicTrack);
            // count bullets held in kind 6
            int m = 0;
            for (int j = 0; j < 48; ++j) {
                if (bullets[j].state != 0 && bullets[j].kind == 6)
                    m++;
            }
            p.state = 0;

            // remove the attached power-up effect
            if (se.shieldEffect != -1) {
                effects[se.shieldEffect].state = 0;
                se.shieldEffect = -1;
            }
            se.chargeEffect = -1;
            // If any bullets are held as kind 6, this enters mode 9; otherwise it returns to mode
            // 6 with a vertical scroll.
            if (m != 0) {
                se.mode = 9;
                se.modeTimer = 0;
                se.landingTimer = 0;
            } else {
                se.landingTimer = 0;
                se.mode = 6;
                se.modeTimer = 0;
                // set vertical scroll
                se.scrollDelay = 192/gaplus.game.speed;
            }
        }
    }

    /**
     * Kind 0 rides 16 pixels above bullet 42 and frees itself, clearing shieldEffect, once that
     * bullet dies. Kind 1 falls, and kind 2 follows the player. Every call pushes fireDelay back
     * to 40/speed.
     */
    static void updatePowerUp(Sprite p) {
        GameState se = gaplus.game;
        Bullet[] bullets = se.bullets;
        switch (p.kind) {
            // following bullet 42
            case 0:
                if (bullets[42].state != 0) {
                    p.posX = bullets[42].posX;
                    p.posY = bullets[42].posY-16;
                    p.frame = bullets[42].frame;
                } else { p.state = 0; se.shieldEffect = -1; }
                break;
            // falling down
            case 1: {
                p.frame++;
                // The frame counts 0..11, jumps to 256, counts 256..267, and on reaching 268 (low
                // byte 12) returns to 0. Bit 8 therefore alternates between two 12-frame runs.
                if ((p.frame & 256) == 0 && p.frame >= 12) p.frame = 256;
                else if ((p.frame & 256) != 0 && (p.frame & 255) >= 12) p.frame = 0;
                p.posY += se.speed;
                // The effect falls speed pixels per tick and is clamped at 228. The landing
                // applies the effect of its state, and states 15 to 18 free the slot.
                if (p.posY >= 228) {
                    se.playSound(21);
                    p.posY = 228; p.frame = 0;
                    switch (p.state) {
                        case 13:
                            // A pendingTrack of 9 is never copied into musicTrack.
                            if (se.pendingTrack != 9) se.musicTrack = se.pendingTrack;
                            se.playMusic(10);
                            // remove power ups
                            se.powerC = 0; se.powerB = 0; se.powerA = 0;
                            // Kind 2 keeps this effect alive and following the player. A state-19
                            // effect is spawned only when chargeEffect is free, so landing twice
                            // does not stack them, and if the pool is full the index stays -1.
                            p.kind = 2;
                            // attach effect to player
                            if (se.chargeEffect == -1)  se.chargeEffect = spawnEffect((byte)19, se.playerX, se.playerY-4, 0, 0, 0);
                            se.modeTimer = 0; se.mode = 8;
                            break;
                        // double shot
                        case 15:
                            if (se.pendingTrack == 9)
                                se.playMusic(se.musicTrack);
                            // Speed boost is set to three times speed, along with rapid and double
                            // shot.
                            se.speedBoost = gaplus.game.speed*3; se.rapidFire = true;
                            se.doubleShot = true; se.scrollDelay = 192/gaplus.game.speed;
                            se.modeTimer = 0; se.mode = 6; p.state = 0;
                            break;
                        // side cannons
                        case 16:
                            if (se.pendingTrack == 9)
                                se.playMusic(se.musicTrack);
                            // The bonus cannon is granted only on stages 30 and 45. This landing
                            // also zeroes the score and every bullet's hit count.
                            se.sideShot = true; p.kind = 2;
                            se.scrollDelay = 192/gaplus.game.speed;
                            se.modeTimer = 0; se.mode = 6; p.state = 0;
                            if (se.stage == 30 || se.stage == 45)
                                se.bonusCannon = true;
                            se.score = 0;
                            // reset hit count of all bullets
                            for (int j = 0; j < 48; ++j) bullets[j].hits = 0;
                            break;
                        // homing shots
                        case 18:
                            if (se.pendingTrack == 9)
                                se.playMusic(se.musicTrack);
                            se.homing = true; se.scrollDelay = 192/gaplus.game.speed;
                            se.modeTimer = 0; se.mode = 6; p.state = 0;
                            break;
                        case 17:
                            if (se.pendingTrack == 9)
                                se.playMusic(se.musicTrack);
                            se.hudTimer = 80; se.scrollDelay = 192/gaplus.game.speed;
                            se.modeTimer = 0; se.mode = 6; p.state = 0;
                            break;
                        case 14:
                            if (se.pendingTrack != 9)
                                se.musicTrack = se.pendingTrack;
                            // Works like state 13 but plays music 11, spawns a state-20 effect
                            // handled by updateBonusEffect, enters mode 10 and zeroes bonusFlag
                            // and bonusTimer.
                            se.playMusic(11);
                            // remove power ups
                            se.powerC = 0; se.powerB = 0; se.powerA = 0;
                            p.kind = 2;
                            // attach effect to player
                            if (se.chargeEffect == -1)  se.chargeEffect = spawnEffect((byte)20, se.playerX, se.playerY-4, 0, 0, 0);
                            // switch mode
                            se.modeTimer = 0; se.mode = 10; se.bonusFlag = 0; se.bonusTimer = 0;
                            break;
                    }
                }
                break;
            }
            // following the player
            case 2:
                p.posX = se.playerX; p.posY = se.playerY-4;
                break;
        }
        // Runs for every live power-up effect whatever its kind, so firing stays held off while
        // one exists.
        se.fireDelay = 40/gaplus.game.speed;
    }

    /**
     * Handles states 28-30 as collectable parts. Kind 0 follows bullet 42, and kind 1 falls until
     * Y 256 with no clamp before it is collected. Other kinds only reset fireDelay.
     */
    static void updateSpecialEffect(Sprite p) {
        GameState se = gaplus.game;

        switch (p.kind) {
        case 0: // following bullet 42
            if (se.bullets[42].state != 0) {
                p.posX = se.bullets[42].posX; p.posY = se.bullets[42].posY-16; p.frame = 0;
            } else {
                p.state = 0; se.bossEffect = -1;
            }
            break;
        case 1: // falling down
            p.frame++;
            if ((p.frame & 256) == 0) {
                if (p.frame >= 12) p.frame = 256;
            } else if ((p.frame & 255) >= 12) p.frame = 0;
            p.posY += se.speed;
            if (p.posY >= 256) {
                if (se.pendingTrack == 9) se.playMusic(se.musicTrack);

                // States 28, 29 and 30 map to bossParts 0, 1 and 2; for example, state 29 clears
                // bossParts[1]. Once all three are cleared, a life is added and all three reset to
                // true, so the set can be collected again.
                se.bossParts[p.state-28] = false;
                if (!se.bossParts[0] && !se.bossParts[1] && !se.bossParts[2]) {
                    // all three collected
                    se.playSound(22);
                    ++se.roundsLeft;
                    se.bossParts[0] = true;
                    se.bossParts[1] = true;
                    se.bossParts[2] = true;
                }

                se.bossEffect = -1; p.state = 0;
            }
            break;
        }
        se.fireDelay = 40/gaplus.game.speed;
    }

    static void updateEffect(int i) {
        GameState se = gaplus.game;
        Sprite p = effects[i];
        // The world sums are fixed point with 8 fractional bits, so worldX + anchor = 25600 puts
        // the effect at X 100 and keeps it fixed in the world while the view scrolls.
        p.timer++; p.posX = (se.worldX+p.anchor)>>8; p.posY = (se.worldY+p.direction)>>8;
        // Plays the same 0..6, 5..2 frame sequence as state 10. When it ends, phase 1 calls
        // endEffect, and effectSlotC or effectSlotD pointing at this slot is reset.
        if (p.timer <= 7) p.frame = p.timer-1;
        else if (p.timer < 12) p.frame = 13-p.timer;
        else {
            // end of enemy destruction
            if (p.phase == 1)
                se.endEffect();

            p.state = 0;
            if (i == se.effectSlotC) se.effectSlotC = -1;
            if (i == se.effectSlotD) se.effectSlotD = -1;
        }
    }

    /**
     * Claims the highest free slot from 191 down and returns its index, or -1 with nothing written
     * when the pool is full. Kind and phase are zeroed, so each handler starts in its kind-0
     * branch.
     */
    static int spawnEffect(byte state, int x, int y, int anchor, int direction, int frame) {
        Sprite p = null; int j = 191;
        for (; 0 <= j; --j) { p = effects[j]; if (0 == p.state) break; }
        if (j != -1) {
            p.state = state; p.posX = x; p.posY = y;
            p.timer = 0; p.anchor = anchor; p.direction = direction;
            p.frame = frame; p.kind = 0; p.phase = 0;
        }
        return j;
    }

    static void clearEffects(boolean keepStageOver) {
        // go through all effect slots and clear them, optionally keeping state 21
        for (int i = 0; i < 192; ++i)
            if (effects[i].state != 21 || !keepStageOver)
                effects[i].state = 0;
        // The tracked indexes are reset even for slots kept in state 21. Without this reset,
        // handlers such as updateBonusEffect would later free whatever reused the slot at
        // shieldEffect.
        GameState se = gaplus.game;
        se.bossEffect = -1;
        se.effectSlotA = -1;
        se.effectSlotB = -1;
        se.effectSlotC = -1;
        se.effectSlotD = -1;
        se.shieldEffect = -1;
        se.chargeEffect = -1;
    }
}
