import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds, one for each ModeSwitch mode, and vibrates the handset
 */
final class Indicator {

	/**
	 * These are static, so each new Indicator replaces the sounds and display that every setMode
	 * and vibrate call uses.
	 */
	private static Display display;
	private static Player[] sounds;
	private static Player playing;

	/**
	 * Loads sounds /0.mid up to count - 1; a sound that cannot load stays empty and is skipped
	 */
	public Indicator(short count, Display display) {
		Indicator.display = display;
		sounds = new Player[count];
		for (int i = 0; i < count; i++) {
			try {
				// Sound i is the resource /i.mid, so a mode number picks the file: mode 2 plays
				// /2.mid.
				sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
				sounds[i].realize();
			} catch (Exception ex) {
				sounds[i] = null;
			}
		}
	}

	/**
	 * Stops the playing sound and starts sound mode, looping for ever when loop is set
	 */
	public static void setMode(int mode, boolean loop) {
		stopSound();
		// The previous sound has already stopped, so a mode that is out of range or failed to load
		// leaves silence.
		if (sounds == null || mode < 0 || mode >= sounds.length || sounds[mode] == null) {
			return;
		}
		try {
			// A loop count of -1 repeats without end; 1 plays once.
			sounds[mode].setLoopCount(loop ? -1 : 1);
			sounds[mode].start();
			playing = sounds[mode];
		} catch (Exception ex) {
		}
	}

	public static void stopSound() {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Exception ex) {
			}
			playing = null;
		}
	}

	public static void vibrate() {
		if (display != null) {
			display.vibrate(200);
		}
	}
}
