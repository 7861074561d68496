import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the racing game as MainForm joins it: a RacerScreen on a 128 x 128 GameCanvasBase, fed
 * the handset's raw key codes, ticks and paints.
 */
public class RacerScreenTest {

	/**
	 * The store whose record 1 the tests read back and delete.
	 */
	private static final String STORE = "N40_EN_RoadRacerExtremeBronze";

	/**
	 * Raw key codes, fed to onKeyPressed directly.
	 */
	private static final int UP = -11, DOWN = -12, RIGHT = -13, LEFT = -14, FIRE = -16, RIGHT_SOFT = -18;

	private static GameCanvasBase canvas;

	private RacerScreen game;

	@BeforeClass
	public static void boot() throws Exception {
		// null keeps the JAD's portal.
		WRAPPER midlet = Emulator.start(null);
		canvas = new GameCanvasBase(midlet, (short) 128, (short) 128) {};
		// Paints go to an offscreen 128 × 128 image, so onPaint has somewhere to draw.
		canvas.getScreenBuffer().setGraphics(Image.createImage(128, 128).getGraphics());
	}

	/**
	 * Each test starts from a first run: no settings record yet, and rivals placed the same way
	 */
	@Before
	public void newGame() throws Exception {
		try {
			// A missing store throws; that is ignored, since the aim is a first run.
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
		}
		game = new RacerScreen(canvas);
		// Replaced after construction so rivals are placed the same way every run.
		field("rng").set(game, new Random(1));
	}

	@Test
	public void titleTrackAndCarSelectLeadToTheRace() throws Exception {
		// 52 ticks stay in state 0; the 53rd moves on.
		tick(52);
		assertEquals(0, field("state").getInt(game));
		tick(1);
		assertEquals(1, field("state").getInt(game));
		tick(2);
		assertEquals(9, field("state").getInt(game));
		press(FIRE); // NEW GAME
		assertEquals(3, field("state").getInt(game));
		// RIGHT moves the selection, but FIRE does not start a locked track.
		press(RIGHT, FIRE); // the second track is locked
		assertEquals(1, field("menuTrack").getInt(game));
		assertEquals(3, field("state").getInt(game));
		press(LEFT, FIRE);
		assertEquals(2, field("state").getInt(game));
		press(FIRE);
		assertEquals(4, field("state").getInt(game));
		tick(52);
		assertEquals(4, field("state").getInt(game));
		tick(1);
		assertEquals(5, field("state").getInt(game));
		game.onKeyPressed('2');
		tick(3);
		int speed = field("speed").getInt(game);
		assertTrue(speed > 0);
		game.onKeyReleased('2');
		game.onKeyPressed('5');
		tick(3);
		assertTrue(field("speed").getInt(game) > speed);
		game.onKeyReleased('5');
		game.onKeyPressed('6');
		tick(3);
		int offset = field("targetOffset").getInt(game);
		assertTrue(offset > 0);
		game.onKeyReleased('6');
		game.onKeyPressed('4');
		tick(3);
		assertTrue(field("targetOffset").getInt(game) < offset);
	}

	@Test
	public void pauseMenuResumesOpensSettingsAndLeavesForTheTitle() throws Exception {
		toRace();
		press(RIGHT_SOFT);
		assertEquals(8, field("state").getInt(game));
		press(FIRE); // RESUME
		assertEquals(5, field("state").getInt(game));
		press(RIGHT_SOFT, DOWN, FIRE); // SETTINGS
		assertEquals(12, field("state").getInt(game));
		press(RIGHT_SOFT); // CONFIRM goes back to the pause menu
		assertEquals(8, field("state").getInt(game));
		press(DOWN, DOWN, FIRE); // BACK TO TITLE
		assertEquals(9, field("state").getInt(game));
	}

	@Test
	public void threeLapsSaveTheBestTimeAndScoreAndUnlockTheNextTrack() throws Exception {
		toRace();
		laps(10, 20, 30);
		assertEquals(6, field("state").getInt(game));
		// The crossing tick counts toward the next lap: ticks 10, 20 and 30 give 10, 21 and 31.
		assertArrayEquals(new int[] { 10, 21, 31 }, (int[]) field("lapTimes").get(game));
		// best time 10, the fastest lap and not the last, score 3 * 100980 - 10 - 21 - 31
		assertEquals("true/true/1/10/100980/100980/302878/0/", record());
		press(FIRE);
		assertEquals(14, field("state").getInt(game));
		press(RIGHT_SOFT);
		assertEquals(3, field("state").getInt(game));
		press(RIGHT, FIRE); // the second track is open now
		assertEquals(2, field("state").getInt(game));
	}

	@Test
	public void eachRaceStartsItsBestLapAndScoreAfresh() throws Exception {
		field("unlockedTracks").setByte(game, (byte) 1);
		tick(55);
		press(FIRE, RIGHT, FIRE, FIRE); // the second track
		tick(53);
		laps(10, 10, 10); // laps 10, 11, 11: score 302908
		press(FIRE, RIGHT_SOFT, RIGHT, FIRE, FIRE);
		tick(53);
		laps(40, 40, 40); // a lower score on the same track
		press(FIRE, RIGHT_SOFT, FIRE, FIRE); // the first track
		tick(53);
		laps(40, 40, 40); // laps 40, 41, 41: score 302818
		// The second track keeps the higher of its two scores, 302908.
		assertEquals("true/true/2/40/10/100980/302818/302908/", record());
	}

	@Test
	public void runningOutOfFuelEndsTheRaceAsTimeUp() throws Exception {
		toRace();
		// One unit of fuel left.
		field("fuel").setByte(game, (byte) 1);
		tick(16);
		assertEquals(5, field("state").getInt(game));
		tick(1); // a unit of fuel lasts 17 ticks
		assertEquals(7, field("state").getInt(game));
		press(FIRE);
		assertEquals(9, field("state").getInt(game));
	}

	@Test
	public void settingsAreSavedAndLoadedBack() throws Exception {
		tick(55);
		press(DOWN, DOWN, FIRE); // SETTINGS
		assertEquals(12, field("state").getInt(game));
		press(FIRE, DOWN, FIRE, RIGHT_SOFT); // sound off, vibration off, CONFIRM
		assertEquals(9, field("state").getInt(game));
		// Sound and vibration off, no track unlocked yet.
		assertTrue(record(), record().startsWith("false/false/0/"));
		press(FIRE, UP, FIRE, RIGHT_SOFT); // SETTINGS again, sound on
		assertTrue(record(), record().startsWith("true/false/0/"));
		// Written straight to the store, then loaded by a new RacerScreen.
		new StringStore(STORE).saveString("true/false/1/90/100980/100980/500/7/", 1);
		game = new RacerScreen(canvas);
		tick(55);
		press(DOWN, DOWN, FIRE, RIGHT_SOFT); // confirms what it loaded, best scores and all
		assertEquals("true/false/1/90/100980/100980/500/7/", record());
	}

	@Test
	public void highScoresScrollOnlyWhileTextIsBelowOrAbove() throws Exception {
		tick(55);
		press(DOWN, FIRE); // HIGH SCORES
		assertEquals(13, field("state").getInt(game));
		assertEquals(2, field("textScrollFlags").getInt(game));
		for (int i = 0; i < 20; i++) {
			// Twenty presses are more than enough: 14 lines with 5 in view scroll at most 14 - 5 =
			// 9.
			press('8');
		}
		// 14 lines, 5 in view
		assertEquals(9, field("menuScroll").getInt(game));
		// Only bit 1, lines above, once the bottom is reached.
		assertEquals(1, field("textScrollFlags").getInt(game));
		for (int i = 0; i < 20; i++) {
			press('2');
		}
		assertEquals(0, field("menuScroll").getInt(game));
		press(RIGHT_SOFT);
		assertEquals(9, field("state").getInt(game));
	}

	@Test
	public void tracksAreAsLongAsTheirCurvesWithQuarterCheckpointsAndHazardPairs() throws Exception {
		field("unlockedTracks").setByte(game, (byte) 1);
		tick(55);
		press(FIRE, FIRE, FIRE);
		// Checkpoints sit at quarters of the length: 1633 / 4 = 408 in integer division, then 816
		// and 1224; 0 is the line.
		assertEquals(1633, field("trackLength").getInt(game));
		assertArrayEquals(new int[] { 408, 816, 1224, 0 }, (int[]) field("checkpoints").get(game));
		assertArrayEquals(new int[] { 85, 153, 805, 1121, 1354, 1402 }, (int[]) field("hazardSegments").get(game));
		tick(53);
		// pause, BACK TO TITLE, NEW GAME, the second track, its car
		press(RIGHT_SOFT, UP, FIRE, FIRE, RIGHT, FIRE, FIRE);
		assertEquals(1355, field("trackLength").getInt(game));
		assertArrayEquals(new int[] { 338, 676, 1014, 0 }, (int[]) field("checkpoints").get(game));
		assertArrayEquals(new int[] { 340, 360, 380, 400 }, (int[]) field("hazardSegments").get(game));
	}

	/**
	 * Splash, title, NEW GAME, the first track, the first car and the countdown
	 */
	private void toRace() throws Exception {
		tick(53);
		press(FIRE, FIRE, FIRE, FIRE);
		tick(53);
		assertEquals(5, field("state").getInt(game));
	}

	/**
	 * Races the laps, each that many ticks, then crosses the line
	 */
	private void laps(int... ticks) throws Exception {
		for (int lap = 0; lap < ticks.length; lap++) {
			tick(ticks[lap]);
			// Jumping to the last segment with distanceAccum at 1000 makes the next tick cross the
			// line without driving the lap.
			field("segmentIndex").setInt(game, field("trackLength").getInt(game) - 1);
			field("distanceAccum").setInt(game, 1000);
			tick(1);
		}
	}

	private void tick(int count) {
		for (int i = 0; i < count; i++) {
			game.onUpdate();
			game.onPaint(canvas.getScreenBuffer());
		}
	}

	private void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			game.onKeyPressed(keys[i]);
			game.onKeyReleased(keys[i]);
			// Repaints after each key so the screen matches the new state.
			game.onPaint(canvas.getScreenBuffer());
		}
	}

	private static String record() {
		// "*" characters are removed before comparing.
		return new StringStore(STORE).getString(1).replace("*", "");
	}

	private static Field field(String name) throws Exception {
		Field field = RacerScreen.class.getDeclaredField(name);
		// The fields are private; setAccessible lets reflection read and set them.
		field.setAccessible(true);
		return field;
	}
}
