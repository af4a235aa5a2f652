import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {

	protected String[] soundFiles;

	protected int[] channelAssign;

	protected int[] priorities;

	protected int[] loopCounts;

	protected Player[] players;

	protected boolean[] looped;

	protected int[] channelSounds;

	protected int[] channelCounts;

	protected boolean enabled = true;

	protected boolean suspended = false;

	protected boolean loopEnabled = true;

	protected int nextIndex = 0;

	public SoundManager() {
		enabled = true;
	}

	/**
	 * priorities: higher is more important
	 * 
	 * loopCounts: 0 = looped, >1 = # of loops, all others = play once
	 */
	public void initSounds(String[] soundFile, int[] channelAssign, int[] priorities, int[] loopCounts, int[] reserved) throws IllegalArgumentException {
		// The arrays are kept, not copied, and soundFile can be changed below: entries with an
		// invalid channel are set to null.
		this.soundFiles = soundFile;
		this.channelAssign = channelAssign;
		this.priorities = priorities;
		this.loopCounts = loopCounts;

		// some basic error checking
		if (channelAssign != null && soundFile.length != channelAssign.length || priorities != null && soundFile.length != priorities.length || loopCounts != null && soundFile.length != loopCounts.length) { // array lengths do not match
			throw new IllegalArgumentException("initSounds: lengths of arrays do not match");
		}

		// init member vars
		players = new Player[soundFile.length];
		looped = new boolean[soundFile.length];
		// There are always four channels; channelSounds holds the sound id on each channel, or -1
		// when empty.
		channelSounds = new int[4];
		for (int i = 3; i >= 0; --i) { // default is -1 ==> no sound on channel
			channelSounds[i] = -1;
		}

		if (loopCounts == null) { // no looping possible
			loopEnabled = false;
		}

		// set channelCounts array & check for errors
		boolean dynamic = false; // dynamic assignment
		boolean missing = false; // missing channel
		if (channelAssign != null) {
			channelCounts = new int[4];
			for (int i = 3; i >= 0; --i) { // default is 0
				channelCounts[i] = 0;
			}
			for (int i = channelAssign.length - 1; i >= 0; --i) { // count sounds per channel
				if (channelAssign[i] >= 0 && channelAssign[i] < 4) { // channel assigned?
					channelCounts[channelAssign[i]]++; // increase count for that channel
				} else if (channelAssign[i] == -1) { // dynamic assignment
					dynamic = true;
				} else { // unknown assignment
					soundFile[i] = null; // remember to not be able to play this sound
				}
			}
			for (int i = 3; i >= 0; --i) { // check for channels without sounds
				if (channelCounts[i] == 0) {
					missing = true;
					break;
				}
			}
			// A channel with no fixed sounds must be left free for sounds with dynamic assignment
			// (-1).
			if (dynamic && !missing) { // no dynamic assignment possible
				throw new IllegalArgumentException("initSounds: dynamic assignment not possible");
			}
		}
	}

	/**
	 * Returns 0 if all sound files have been read in; returns 1 otherwise (also if the sound file is null)
	 */
	public int initNextSound() throws Exception {
		String type;
		// The index advances even when this returns, so a caller calls this repeatedly until it
		// gets 0.
		int id = this.nextIndex++;

		if (id >= soundFiles.length) {
			return 0;
		}
		if (soundFiles[id] == null) {
			return 1;
		}
		// Needs a '.' in the name; without one, lastIndexOf returns -1 and substring throws.
		type = soundFiles[id].substring(soundFiles[id].lastIndexOf('.')).toLowerCase();
		if (type.equals(".mid")) {
			type = "audio/midi";
		} else if (type.equals(".mmf") || type.equals(".spf")) {
			type = "application/x-smaf-phrase";
		} else if (type.equals(".mp3")) {
			type = "audio/mpeg";
		} else if (type.equals(".amr")) {
			type = "audio/amr";
		} else if (type.equals(".wav")) {
			type = "audio/x-wav";
		} else if (type.equals(".awb")) {
			type = "audio/amr-wb";
		} else {
			throw new Exception("initNextSound: Unsupported sound type: " + type);
		}

		players[id] = Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[id]), type);

		if (loopCounts != null) {
			if (loopCounts[id] == 0) { // "endless" looping
				// In the player API, -1 loops without end; a count of 1 or less leaves the default
				// of one play.
				players[id].setLoopCount(-1);
			} else if (loopCounts[id] > 1) { // specified loop count
				players[id].setLoopCount(loopCounts[id]);
			}
		}
		return 1;
	}

	/**
	 * Plays a sound on its assigned channel (or a free / lowest priority channel if assigned dynamically),
	 * replacing the channel's current sound unless that one is playing with a higher priority.
	 */
	public void playSound(int id, boolean fromStart) {
		if (suspended) {
			return;
		}
		if (players[id] != null) {
			int channel = channelAssign != null ? channelAssign[id] : -1;

			if (channel == -1) { // dynamic assignment
				int available = -1, lowest = -1;
				for (int i = 3; i >= 0; --i) {
					// Only channels that have no fixed sounds are considered, or every channel
					// when no assignment array was given.
					if (this.channelCounts == null || this.channelCounts[i] == 0) { // channel open for dynamic assignment
						// check for sounds that are already playing
						if (channelSounds[i] == id) { // found looped or continued sound
							channel = i;
							break;
						} else if (channelSounds[i] == -1 || players[channelSounds[i]].getState() != Player.STARTED) { // channel not playing
							available = i;
						} else if (priorities == null || lowest == -1 || priorities[channelSounds[i]] < priorities[channelSounds[lowest]]) { // remember lowest priority channel to override
							lowest = i;
						}
					}
				}
				if (channel == -1) {
					// If every open channel is busy, the lowest-priority one is replaced; if none
					// is open, channel stays -1 and the index below throws.
					channel = available != -1 ? available : lowest; // prefer a free channel
				}
			}

			int old = channelSounds[channel];
			boolean replace = true;

			try {
				if (old != -1 && players[old].getState() == Player.STARTED) { // already playing
					// The new sound is dropped only if the current one is still playing with
					// higher priority.
					if (priorities != null && priorities[id] < priorities[old]) { // has higher priority?
						replace = false; // no action needed
					}
				}
				if (replace) {
					if ((old != -1) && (id != old)) { // something was playing before?
						// Up to 10 tries, since stop or deallocate can throw; after the last
						// failure the new sound starts anyway.
						for (int tries = 9; tries >= 0; --tries) { // try several times to stop the old sound
							try {
								players[old].stop();
								players[old].deallocate();
								looped[old] = false;
								break; // successfull stop
							} catch (Exception e) { // try again
							}
						}
					}
					if (fromStart) {
						players[id].stop();
						players[id].realize();
						try {
							players[id].setMediaTime(0);
						} catch (Exception e) {
							// do nothing
						}
					}
					// When paused, the sound is still assigned to the channel without starting, so
					// restartLooped can pick it up later if it loops.
					if (this.enabled) {
						players[id].start();
					}
					channelSounds[channel] = id;
					// Reads loopCounts only when looping is enabled, which is false exactly when
					// loopCounts was null.
					if (loopEnabled && loopCounts[id] == 0) {
						looped[id] = true;
					}
				}
			} catch (Exception e) {

			}
		}
	}

	public void setActive(boolean b, Object source) {
		if (b) { // application has keyboard/mouse focus
			resume();
		} else { // application lost keyboard/mouse focus
			pause();
		}
	}

	public void resume() {
		enabled = true;
		// While suspended, resume only clears the paused flag; unsuspend restarts the looping
		// sounds later.
		if (!suspended) { // suspended before? don't resume in that case
			restartLooped();
		}
	}

	public void pause() {
		enabled = false;
		if (channelSounds == null) {
			return;
		}

		for (int i = 3; i >= 0; --i) {
			if (channelSounds[i] != -1) {
				try {
					players[channelSounds[i]].stop(); // looped or not, always stop for pause
				} catch (Exception e) {
				}
			}
		}
	}

	public void suspend() {
		suspended = true;
		if (channelSounds == null) {
			return;
		}
		// If already paused, pause has stopped the channels already.
		if (enabled) { // only stop when not already paused
			for (int i = 3; i >= 0; --i) {
				if (channelSounds[i] != -1) {
					try {
						players[channelSounds[i]].stop();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void unsuspend() {
		suspended = false;
		if (enabled) { // only unstop when not in paused state
			restartLooped(); // restart looped sounds still looping before pause
		}
	}

	public void stopChannels() {
		for (int i = 3; i >= 0; --i) {
			if (channelSounds[i] != -1) {
				try {
					players[channelSounds[i]].stop();
				} catch (Exception e) {
				}
			}
		}
		for (int i = looped.length - 1; i >= 0; --i) { // reset all playing sounds as not-playing
			looped[i] = false;
		}
	}

	private void restartLooped() {
		if (!loopEnabled) { // no endless looping at all
			return;
		}
		if (channelSounds == null) {
			return;
		}
		for (int i = 3; i >= 0; --i) { // only start sounds that are really paused
			// Only sounds marked as endless loops restart; sounds that play once stay stopped
			// after a pause.
			if ((channelSounds[i] != -1) && (looped[channelSounds[i]])) { // looped sound?
				try {
					players[channelSounds[i]].start();
				} catch (Exception e) {
				}
			}
		}
	}

	public void stopAllSounds() {
		for (int i = players.length - 1; i >= 0; --i) {
			if (players[i] != null) {
				try {
					players[i].stop();
					looped[i] = false;
				} catch (Exception e) {
				}
			}
		}
		// Also clears the suspended state, so playSound works again afterwards.
		suspended = false;
	}

	public boolean isPlaying(int id) {
		return players[id] != null && players[id].getState() == Player.STARTED;
	}

	public void stopSound(int id) {
		if (id >= 0 && id < players.length && players[id] != null) {
			looped[id] = false;
			try {
				players[id].stop();
			} catch (Exception e) {
			}
		}
	}
}
