import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
	boolean soundEnabled = true;

	// sound player
	static String[] soundFiles = {
		"/fwd.mid",
		"/back.mid",
		"/fanfare.mid",
		"/build.wav",
		"/title.mid",
		"/win.mid",
		"/lose.mid",
		"/setback.mid" };

	/**
	 * Parallel to soundFiles: a sound id indexes both.
	 */
	static boolean[] soundLoops = { false, false, false, true, true, false,
		false, false };

	/**
	 * Four player slots; lastUsedTime, soundIds and useCounts hold each slot's state at the same
	 * index.
	 */
	private Player[] players = new Player[4];
	private long[] lastUsedTime = new long[4];
	private int[] soundIds = new int[4];
	private int[] useCounts = new int[4];
	private int currentPlayer;
	private int pendingPlayer = -1;

	/**
	 * Pausing remembers the playing slot and stops it; resuming restarts that slot. Any other call
	 * leaves nothing pending.
	 */
	final void setPaused(boolean paused) {
		if (paused && currentPlayer >= 0) {
			pendingPlayer = currentPlayer;
			stopAllSounds();
			return;
		} else if (!paused && pendingPlayer >= 0) {
			try {
				players[pendingPlayer].start();
			} catch (Exception e) {}
			currentPlayer = pendingPlayer;
		}
		pendingPlayer = -1;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Looping is decided by the sound in the slot of the player that reached its end,
			// which rewinds to 0 and starts again.
			if (PlayerListener.END_OF_MEDIA == event) {
				int slot = 0;
				while (players[slot] != player)
					slot++;
				if (soundLoops[soundIds[slot]]) {
					player.setMediaTime(0);
					player.start();
				} else {
					player.stop();
					currentPlayer = -1;
				}
			}
		} catch (Exception e) {}


	}

	public final void reset() {
		for (int i = 0; i < 4; i++)
			soundIds[i] = -1;
		currentPlayer = -1;

		loadSound(4); // preload the title music
	}

	private int loadSound(int id) {
		int slot = -1;
		try {
			long oldestAge = Long.MAX_VALUE;
			// Picks the least recently used slot; ties go to the lowest index, and never-played
			// slots (time 0) are filled first.
			for (int i = 0; i < players.length; i++) {
				if (lastUsedTime[i] < oldestAge) {
					oldestAge = lastUsedTime[i];
					slot = i;
				}
			}

			if (players[slot] != null) {
				players[slot].close();
			}

			// A leading "/" resolves the name from the root of the application's resources.
			InputStream inputStream = "a".getClass().getResourceAsStream(
					soundFiles[id]);

			if (soundFiles[id].endsWith(".wav")) {
				players[slot] = Manager.createPlayer(inputStream,
						"audio/x-wav");
			} else if (soundFiles[id].endsWith(".mid")) {
				 players[slot] = Manager.createPlayer(inputStream,	"audio/midi");
			}

			soundIds[slot] = id;
			useCounts[slot] = 0;
			// Each player gets the listener once, when it is made.
			players[slot].addPlayerListener(this);

			// Realizing and prefetching here lets start() begin with less delay.
			players[slot].realize();
			players[slot].prefetch();

		} catch (Exception e) {
			System.out.println("loadSound: " + e);
			// A sound that fails to load gets no slot, so the slot's old player is not started
			// in its place.
			slot = -1;
		}
		return slot;

	}

	final void playSound2(final int id) {
		playSoundLooped(id, 1);
	}

	final void playSoundLooped(final int id, final int loops) {
		if (!soundEnabled || id < 0)
			return;

		try {
			int use = -1;

			for (int i = 0; i < soundIds.length; i++) {
				if (soundIds[i] == id) {
					use = i;

					// after more than 10 uses, or once the host has closed the player at its end,
					// load a fresh copy; the old slot no longer holds the sound
					if (++useCounts[i] > 10 || players[i].getState() == Player.CLOSED) {
						soundIds[i] = -1;
						use = loadSound(id);
					}
					break;
				}
			}

			if (use == -1) {
				use = loadSound(id);
			} else if (use == currentPlayer) {
				// A sound whose slot is already current is not restarted.
				return;
			}

			if (use > -1) {

				// Only looping sounds stop the current one; a one-shot plays over it, and
				// currentPlayer then points at the new slot.
				if (soundLoops[id])
					stopAllSounds();

				// Marks the slot most recently used so loadSound evicts it last.
				lastUsedTime[use] = System.currentTimeMillis();
				// A looping sound is looped by the host, which may close a player at its end.
				if (soundLoops[id])
					players[use].setLoopCount(-1);

				players[use].start();

				currentPlayer = use;
			}
		} catch (Exception e) {
			stopAllSounds();
			// On failure the slot holding this id is closed and emptied; time 0 makes it the first
			// pick for the next load.
			for (int i = 0; i < soundIds.length; i++) {
				if (soundIds[i] == id) {
					soundIds[i] = -1;
					lastUsedTime[i] = 0;
					try {
						players[i].close();
					} catch (Exception e2) {}
					players[i] = null;
					return;
				}
			}
		}
	}

	final void stopSound(int id) {
		if (currentPlayer < 0) return;

		try {
			// Stops only if the current slot holds id, but clears currentPlayer either way.
			if (id == soundIds[currentPlayer])
				players[currentPlayer].stop();
		} catch (Exception e) {
			System.out.println("stopSound: " + e);
		}
		currentPlayer = -1;
	}

	final void stopAllSounds() {
		try {
			if (currentPlayer < 0) return;

			players[currentPlayer].stop();
		} catch (Exception e) {
			System.out.println("stopAllSounds: " + e);
		}
		currentPlayer = -1;
	}

}
