import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/*
 * Runs the game in MicroEmulator's headless mode and drives it as the phone's keys would
 */
class Phone {
	static GameMidlet midlet;
	static GameView view;

	static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet" });
		attach();
	}

	/*
	 * The launcher starts the program again after it quit
	 */
	static void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
	}

	static void attach() throws Exception {
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		view = midlet.view;
		waitFor("the intro", () -> view.mode == 2 || view.state == 1, 30000);
		if (view.state != 1) press(Canvas.KEY_NUM5);
		waitFor("the main menu", () -> view.state == 1 && current() == view.mainMenu, 15000);
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/*
	 * A key goes down just after a frame, so the frame that clears the new presses does not eat it
	 */
	static void down(int code) throws Exception {
		afterFrame(5);
		view.keyPressed(code);
	}

	/*
	 * Waits (at most 200 ms, the menus have no frames) for the game thread to finish a frame, then
	 * settleMs more
	 */
	static void afterFrame(int settleMs) throws Exception {
		long frame = view.blinkClock;
		for (int i = 0; i < 20 && view.blinkClock == frame; i++) Thread.sleep(10);
		Thread.sleep(settleMs);
	}

	static void hold(int code, int ms) throws Exception {
		down(code);
		Thread.sleep(ms);
		view.keyReleased(code);
		Thread.sleep(150);
	}

	static void press(int code) throws Exception {
		hold(code, 120);
	}

	static void choose(List list, String entry) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i) == entry) {
				list.setSelectedIndex(i, true);
				view.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/*
	 * From the main menu (the right soft key leads there from the game) to a fresh game in the city
	 */
	static void newGame() throws Exception {
		if (view.state != 1 && view.state != 8) press(-7);
		waitFor("the main menu", () -> current() == view.mainMenu, 5000);
		if (view.mainMenu.getString(0) == view.startText && view.startText == midlet.getText(31)) {
			choose(view.mainMenu, view.startText);
		} else {
			choose(view.mainMenu, view.newGameText);
			view.commandAction(view.yesCommand, view.confirmForm);
		}
		play();
	}

	/*
	 * Into the city, past the help text that shows while the first mission is still ahead
	 */
	static void play() throws Exception {
		waitFor("the city", () -> view.state == 2 && (view.mode == 2 || view.mode == 0) && !view.needsLoad, 10000);
		if (view.mode == 2) press(Canvas.KEY_NUM5);
		waitFor("the game", () -> view.mode == 0, 5000);
	}

	/*
	 * What the view shows now, as RGB pixels
	 */
	static int[] screen() throws Exception {
		// between the game thread's frames, which paint through the same view
		afterFrame(30);
		int w = GameView.screenWidth, h = GameView.screenHeight;
		Image img = Image.createImage(w, h);
		view.paintGame(img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	static int at(int[] px, int x, int y) {
		return px[x + y * GameView.screenWidth] & 0xffffff;
	}

	/*
	 * The colours of the placeholder tiles
	 */
	static final int SIDEWALK = 0x9090a0, ROAD = 0x505050, BUILDING = 0xc0b0f0;
}
