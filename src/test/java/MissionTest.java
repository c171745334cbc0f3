/*
 * Checks the seventeen mission scripts and then plays missions through simulated key presses. Each
 * script is read as 16-byte records of eight big-endian shorts, and the test checks their opcodes,
 * slots, ranges and map positions. The game tests share one view. startMission needs the game
 * running (mode 0): it walks to the mission giver at (1000,830) and confirms the briefing. jumpTo
 * enters the cheat first, so every later test can begin at any mission. They then cover
 * completion, reward and saving, the three ways a mission fails, and the ending with its
 * highscore.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

/*
 * The missions: their scripts, starting, completing and failing them, the cheat and the game's end
 */
public class MissionTest extends InTheCity {
	@Test
	public void everyScriptIsWellFormed() {
		Set<Integer> used = new HashSet<>();
		// Missions 1 to 17 come from resources 161 to 177.
		for (int n = 1; n <= 17; n++) {
			byte[] b = GameMidlet.loadResource(160 + n);
			assertEquals(0, b.length % 16);
			boolean[] spawned = new boolean[10];
			for (int r = 0; r < b.length / 16; r++) {
				short[] w = new short[8];
				// The low byte is masked with 0xff so its sign does not spill into the high byte,
				// so bytes 0x01 and 0xF4 give 500.
				for (int i = 0; i < 8; i++) w[i] = (short) ((b[r * 16 + i * 2] << 8) | (b[r * 16 + i * 2 + 1] & 0xff));
				String at = "mission " + n + " record " + r;
				int op = w[0];
				used.add(op);
				assertTrue(at, op >= 0 && op <= 12 && op != 11);
				// The first record of a script must be opcode 12, whose operand has to name an
				// existing text.
				assertTrue(at, r > 0 || op == 12);
				assertTrue(at + ": a wait must not end a mission", op != 1 || r < b.length / 16 - 1);
				// These opcodes name a slot 0 to 9 in w[1]. Except for the spawning opcode 0, that
				// slot must have been filled earlier in the same script, because the spawned flags
				// start over for each mission.
				if (op == 0 || op == 1 || op == 2 || op == 4 || op == 8) {
					assertTrue(at, w[1] >= 0 && w[1] <= 9);
					assertTrue(at + ": slot not spawned", op == 0 || spawned[w[1]]);
				}
				if (op == 0) {
					spawned[w[1]] = true;
					assertTrue(at, w[2] >= 1 && w[2] <= 29);
					assertPassable(at, w[3], w[4]);
				}
				if (op == 2) assertPassable(at, w[2], w[3]);
				if (op == 3) assertPassable(at, w[1], w[2]);
				if (op == 9) assertTrue(at, w[1] >= 0 && w[1] <= 2);
				if (op == 10) assertTrue(at, w[1] == 0 || w[1] == 1);
				if (op == 12) assertNotNull(at, Phone.midlet.getText(w[1]));
			}
		}
		// Only twelve opcodes are allowed, so a size of 12 means each of them is used somewhere.
		assertEquals(12, used.size());
	}

	/**
	 * Positions are pixels on a 2000 by 2000 map of 20-pixel tiles, so (1190, 890) falls in tile
	 * (59, 44). A tile flag of 1 fails the check.
	 */
	static void assertPassable(String at, int x, int y) {
		assertTrue(at, x >= 0 && y >= 0 && x < 2000 && y < 2000);
		assertNotEquals(at, 1, view.getTileFlag(view.getTile(x / 20, y / 20)));
	}

	/**
	 * The message lines are joined with no separator, so a test can compare against the whole
	 * text. With no lines the result is empty.
	 */
	static String message() {
		StringBuffer b = new StringBuffer();
		String[] lines = view.messageLines;
		for (int i = 0; lines != null && i < view.totalLines; i++) b.append(lines[i]);
		return b.toString();
	}

	static void waitForMessage(String text) throws Exception {
		Phone.waitFor(text, () -> view.mode == 2 && message().equals(text), 3000);
	}

	/*
	 * Beside the mission giver, 5 starts the next mission and shows its briefing
	 */
	static void startMission(int n) throws Exception {
		moveTo(view.activeSprite, 1000, 830, 0);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(n, view.currentLevel);
		assertTrue(message().startsWith("Mission " + n));
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(0, view.mode);
	}

	/*
	 * The cheat jumps to mission n, which then starts at the mission giver
	 */
	static void jumpTo(int n) throws Exception {
		// Digits 7833343 followed by the two digits of n, so mission 5 adds 0, 5.
		for (int k : new int[] { 7, 8, 3, 3, 3, 4, 3, n / 10, n % 10 }) {
			Phone.press(Canvas.KEY_NUM0 + k);
		}
		assertEquals(n, view.progressLevel);
		Phone.waitFor("the game", () -> view.mode == 0, 1000);
		startMission(n);
	}

	@Test
	public void aMissionShowsItsWayAndCompletingItPaysSavesAndLeadsToTheNext() throws Exception {
		assertEquals(128, view.playerSounds[0]);
		assertNotNull(view.streams[0]);
		startMission(1);
		assertTrue(view.hasTarget);
		// Coordinates carry 8 fractional bits, so shifting by 8 gives whole pixels.
		assertEquals(1190, view.targetX >> 8);
		boolean arrow = false;
		// The arrow may not show in every frame, so up to twelve grabs are searched for yellow in
		// the column five pixels from the right edge.
		for (int i = 0; i < 12 && !arrow; i++) {
			int[] px = Phone.screen();
			for (int y = 0; y < GameView.screenHeight; y++) arrow |= Phone.at(px, GameView.screenWidth - 5, y) == 0xffff00;
		}
		assertTrue(arrow);

		// the pause menu's Mission shows the briefing again
		Phone.press(Canvas.KEY_STAR);
		// Key 8 moves down to Mission and key 5 opens it.
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(message().startsWith("Mission 1"));
		Phone.press(Canvas.KEY_NUM5);

		int money = view.money;
		moveTo(view.activeSprite, 1190, 890, 0);
		waitForMessage("Mission complete!");
		assertEquals(-1, view.currentLevel);
		assertEquals(money + 200, view.money);
		assertEquals(2, view.progressLevel);
		// After completion the last player sound is 129, not the 128 heard at the start.
		assertEquals(129, view.playerSounds[view.playerCount - 1]);
		Phone.press(Canvas.KEY_NUM5);
		// In the decoded save record, index 1 holds the money and index 2 the progress level.
		int[] saved = SpriteSheet.toInts(view.decodeBytes(Phone.midlet.readRecord("savegame")));
		assertEquals(money + 200, saved[1]);
		assertEquals(2, saved[2]);
		startMission(2);
	}

	@Test
	public void aTimerThatRunsOutFailsTheMission() throws Exception {
		jumpTo(5);
		assertTrue(view.timerMs > 55000);
		// Cutting the timer to 300 ms makes it run out quickly instead of after a minute.
		view.timerMs = 300;
		waitForMessage("Mission failed: time is up.");
		assertEquals(-1, view.currentLevel);
		assertEquals(5, view.progressLevel);
	}

	@Test
	public void leavingTheVehicleTooLongFailsTheMission() throws Exception {
		jumpTo(7);
		Sprite car = view.spareSprite;
		enter(car, 1190, 910, 192);
		Phone.waitFor("the alarm", () -> view.alarmLimit == 10000, 2000);
		// Key 5 only leaves the car once its control state drops below 3.
		Phone.waitFor("the pedal", () -> car.controlState < 3, 2000);
		Phone.press(Canvas.KEY_NUM5);
		assertSame(view.playerSprite, view.activeSprite);
		// The alarm counts down from its limit, then is cut to 100 ms to force the failure.
		Thread.sleep(500);
		assertTrue(view.alarmMs < 10000);
		view.alarmMs = 100;
		waitForMessage("Mission failed: you left the vehicle too long.");
		assertEquals(-1, view.currentLevel);
	}

	@Test
	public void losingWhatTheMissionNeedsFailsIt() throws Exception {
		jumpTo(4);
		Sprite van = view.scriptSprites[0];
		assertEquals(-2, van.tag);
		van.hit(1000, false);
		waitForMessage("Mission failed: someone or something the mission needs is gone.");
		assertEquals(-1, view.currentLevel);
	}

	@Test
	public void theLastMissionEndsTheGameWithAHighscore() throws Exception {
		jumpTo(17);
		view.money = 50000;
		// After finishing, the highscore records 52000, which is 2000 above the money, and the
		// save record is emptied.
		view.scriptSprites[0].hit(1000, true);
		waitForMessage("The city is yours.");
		Phone.press(Canvas.KEY_NUM5);
		Phone.waitFor("the highscores", () -> view.state == 3 && Phone.current() instanceof Form, 5000);
		assertEquals(52000, Phone.midlet.scoreValues[0]);
		assertEquals("", Phone.midlet.readRecord("savegame"));
		view.commandAction(view.okCommand, Phone.current());
	}
}
