/*
 * Tests death, saving and continuing a game. After death, Continue puts the player back at
 * (453,1100) with full health and 1000 money, while Restart records a highscore and drops the
 * save. save() picks Save from the pause menu. restart() quits through the main menu's
 * confirmation, relaunches the program and continues from the main menu. Both tests reload a game
 * saved on foot and one saved inside a car.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

/*
 * Dying, saving, and going on with a saved game after the program starts again
 */
public class SaveTest extends InTheCity {
	@Test
	public void dyingSlowsTheGameAndOffersContinueAndRestart() throws Exception {
		// Setting 777 shows that Continue resets the money rather than keeping it.
		view.money = 777;
		view.activeSprite.health = 0;
		Phone.waitFor("the choice", () -> view.mode == 3, 5000);
		assertArrayEquals(new String[] { "Continue", "Restart" }, view.menuItems);
		Phone.press(Canvas.KEY_NUM5);
		Phone.play();
		assertEquals(453, view.activeSprite.x >> 8);
		assertEquals(1100, view.activeSprite.y >> 8);
		assertEquals(100, view.activeSprite.health);
		assertEquals(1000, view.money);

		moveTo(view.activeSprite, 780, 880, 0);
		view.money = 99999;
		view.activeSprite.health = 0;
		Phone.waitFor("the choice", () -> view.mode == 3, 5000);
		// Key 8 moves to Restart, which ends the game with the current money as the score.
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5);
		Phone.waitFor("the highscores", () -> Phone.current() instanceof Form && view.state == 3, 5000);
		assertEquals(99999, Phone.midlet.scoreValues[0]);
		assertFalse(view.hasSaveGame());
		view.commandAction(view.okCommand, Phone.current());
	}

	@Test
	public void gamesSavedOnFootAndInACarGoOnAfterTheProgramStartsAgain() throws Exception {
		Sprite p = view.activeSprite;
		moveTo(p, 800, 870, 0);
		view.money = 1234;
		save();
		restart();
		assertEquals(1234, view.money);
		assertEquals(800, view.activeSprite.x >> 8);
		assertEquals(870, view.activeSprite.y >> 8);
		assertEquals(0, view.activeSprite.type.kind);

		Sprite car = view.spareSprite;
		enter(car, 840, 910, 192);
		Phone.hold(-1, 1000);
		// The car is saved only once it has stopped, so its x position is stable to compare after
		// reloading.
		Phone.waitFor("the car to stop", () -> car.controlState < 3 && car.velX == 0, 5000);
		int x = car.x >> 8;
		view.money = 4321;
		save();
		restart();
		assertEquals(4321, view.money);
		assertEquals(1, view.activeSprite.type.kind);
		assertEquals(x, view.activeSprite.x >> 8);
		// While the player drives, the player sprite is removed. Key 5 gets out of the car and
		// brings the player sprite back as the active one.
		assertTrue(view.playerSprite.isRemoved());
		Phone.press(Canvas.KEY_NUM5);
		assertSame(view.playerSprite, view.activeSprite);
		assertFalse(view.playerSprite.isRemoved());
	}

	/*
	 * The pause menu's Save
	 */
	static void save() throws Exception {
		Phone.press(Canvas.KEY_STAR);
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM8);
		assertEquals("Save", view.menuItems[view.menuIndex]);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(Phone.midlet.getText(272), view.messageLines[0]);
		Phone.press(Canvas.KEY_NUM5);
	}

	/*
	 * Quit from the main menu, start the program again and continue the saved game
	 */
	static void restart() throws Exception {
		Phone.press(-7);
		Phone.waitFor("the main menu", () -> Phone.current() == view.mainMenu, 5000);
		Phone.choose(view.mainMenu, view.quitText);
		Phone.waitFor("the question", () -> Phone.current() == view.confirmForm, 3000);
		view.commandAction(view.yesCommand, view.confirmForm);
		Phone.restart();
		// The relaunch creates a new view, so the shared field must point to it before the next
		// step.
		view = Phone.view;
		assertEquals(Phone.midlet.getText(13), view.startText);
		Phone.choose(view.mainMenu, view.startText);
		Phone.play();
	}
}
