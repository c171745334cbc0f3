/*
 * The tests share one started game and its GameView. They step through the main menu with
 * Phone.choose and direct commandAction calls, waiting with Phone.waitFor until the expected
 * screen is current. They check the loaded menu and texts, the help and about forms, highscore
 * ordering in GameMidlet.submitScore, and that the sound option and highscores outlast a quit. The
 * quitting test ends the program, so it needs Phone.restart before its final checks.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/*
 * The start, the main menu and its forms, options, highscores and quitting
 */
public class MenuTest {
	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		view = Phone.view;
	}

	/**
	 * The forms checked here carry their text as the first item, a StringItem.
	 */
	static String text(Form f) {
		return ((StringItem) f.get(0)).getText();
	}

	@Test
	public void loadingRunsToTheMainMenuWithAllItsEntries() {
		// Loading is complete: progress has reached 100 and the splash image has been dropped.
		assertEquals(100, view.loadProgress);
		assertNull(view.splashImage);
		String[] expected = { "Start", "Help", "Options", "Highscores", "About", "Quit" };
		assertEquals(expected.length, view.mainMenu.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], view.mainMenu.getString(i));
		}
		assertEquals("City", view.mainMenu.getTitle());
		// an id without a text has none; a text's line breaks reach the view
		assertNull(Phone.midlet.getText(7));
		assertTrue(Phone.midlet.getText(42).startsWith("City\nA top-down"));
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		Phone.choose(view.mainMenu, view.helpText);
		Phone.waitFor("help", () -> Phone.current() == view.helpForm, 3000);
		// The help text begins with text 200 followed by text 199.
		assertTrue(text(view.helpForm).startsWith(Phone.midlet.getText(200) + Phone.midlet.getText(199)));
		view.commandAction(view.okCommand, view.helpForm);
		Phone.waitFor("the main menu", () -> Phone.current() == view.mainMenu, 3000);

		Phone.choose(view.mainMenu, view.aboutText);
		Phone.waitFor("about", () -> Phone.current() == view.aboutForm, 3000);
		assertTrue(text(view.aboutForm).contains("Version 1.0.0"));
		view.commandAction(view.okCommand, view.aboutForm);
		Phone.waitFor("the main menu", () -> Phone.current() == view.mainMenu, 3000);
	}

	@Test
	public void highscoresKeepTheBestFiveAndListThem() throws Exception {
		GameMidlet m = Phone.midlet;
		// Each of the first five scores returns 3. Then 50 is below all five and returns 1. For
		// 250, i goes from 5 past 100 and 200 down to 3, and the shift drops 100, which gives 500,
		// 400, 300, 250, 200.
		for (int score = 100; score <= 500; score += 100) {
			assertEquals(3, m.submitScore(score));
		}
		assertEquals(1, m.submitScore(50));
		assertEquals(3, m.submitScore(250));
		assertEquals(5, m.scoreCount);
		assertArrayEquals(new int[] { 500, 400, 300, 250, 200 }, m.scoreValues);
		// A row's name is the date the score was submitted, with month and day padded to two
		// digits.
		assertTrue(m.scoreNames[0].matches("\\d{4}-\\d\\d-\\d\\d"));

		Phone.choose(view.mainMenu, view.scoresText);
		Phone.waitFor("highscores", () -> Phone.current() instanceof Form, 3000);
		String list = text((Form) Phone.current());
		// The list shows rank, name and value on each line.
		assertTrue(list, list.startsWith("1. " + m.scoreNames[0] + " 500\n2. "));
		assertTrue(list, list.contains("4. " + m.scoreNames[3] + " 250\n"));
		view.commandAction(view.okCommand, Phone.current());
		Phone.waitFor("the main menu", () -> Phone.current() == view.mainMenu, 3000);
	}

	@Test
	public void soundOptionAndHighscoresAreKeptAfterQuitAndStart() throws Exception {
		Phone.choose(view.mainMenu, view.optionsText);
		Phone.waitFor("options", () -> Phone.current() == view.optionsList, 3000);
		assertEquals("Sound", view.optionsList.getString(0));
		boolean before = view.isOptionOn(0);
		// Choosing the Sound entry flips it, and the midlet's soundEnabled follows at once.
		Phone.choose(view.optionsList, view.optionsList.getString(0));
		assertEquals(!before, view.isOptionOn(0));
		assertEquals(!before, Phone.midlet.soundEnabled);
		view.commandAction(view.okCommand, view.optionsList);
		Phone.waitFor("the main menu", () -> Phone.current() == view.mainMenu, 3000);
		int scores = Phone.midlet.scoreCount;

		// Quit asks first: No goes back, Yes ends the program
		Phone.choose(view.mainMenu, view.quitText);
		Phone.waitFor("the question", () -> Phone.current() == view.confirmForm, 3000);
		view.commandAction(view.noCommand, view.confirmForm);
		Phone.waitFor("the main menu", () -> Phone.current() == view.mainMenu, 3000);
		Phone.choose(view.mainMenu, view.quitText);
		Phone.waitFor("the question", () -> Phone.current() == view.confirmForm, 3000);
		view.commandAction(view.yesCommand, view.confirmForm);
		// Yes ends the program, so the current MIDlet is no longer a GameMidlet.
		Phone.waitFor("the program to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 3000);

		// After the restart, startApp reads the options and the scores record back through
		// loadOptions and loadScores, so the flipped option and the score count must match.
		Phone.restart();
		view = Phone.view;
		assertEquals(!before, view.isOptionOn(0));
		assertEquals(!before, Phone.midlet.soundEnabled);
		assertEquals(scores, Phone.midlet.scoreCount);
	}
}
