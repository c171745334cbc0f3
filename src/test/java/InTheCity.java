import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;

import static org.junit.Assert.assertSame;

/*
 * The game started once for the test class, and a new game in the city for each test
 */
public abstract class InTheCity {
	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void newGame() throws Exception {
		Phone.newGame();
		view = Phone.view;
	}

	static Sprite place(int type, int x, int y, int mode) {
		// x and y are given in whole units and stored as 24.8; angle and variant are 0.
		return new Sprite(SpriteSheet.sprites[type], x << 8, y << 8, 0, mode, 0);
	}

	static void moveTo(Sprite s, int x, int y, int angle) {
		s.x = x << 8;
		s.y = y << 8;
		s.angle = angle << 8;
	}

	/*
	 * The car stands at x, y; the player steps up from the north and gets in
	 */
	static void enter(Sprite car, int x, int y, int angle) throws Exception {
		moveTo(car, x, y, angle);
		// The player stands 12 units north, facing south towards the car.
		moveTo(view.activeSprite, x, y - 12, 0);
		Phone.press(Canvas.KEY_NUM5);
		// Fails if the press did not put the player in this car.
		assertSame(car, view.activeSprite);
	}
}
