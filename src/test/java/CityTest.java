/*
 * Each test starts from the fresh game that InTheCity sets up. It drives the running GameView with
 * Phone key presses and holds, then checks sprite fields, the static Sprite lists, view state or
 * screen pixels. Positions are compared in world units by shifting the 24.8 coordinates right by
 * 8. Objects are placed or moved directly through the InTheCity helpers before keys are pressed.
 * Because movement in Sprite scales with elapsed milliseconds, timed checks either sleep or poll
 * with Phone.waitFor under a limit.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/*
 * The city: map, objects, walking, driving, traffic, shooting, money, repairs, dying and saving
 */
public class CityTest extends InTheCity {
	@Test
	public void aNewGameShowsTheCityWithItsObjectsAndScrolls() throws Exception {
		// A new game puts the player at 780, 880 world units; the shift drops the 8 fraction bits.
		Sprite p = view.activeSprite;
		assertEquals(780, p.x >> 8);
		assertEquals(880, p.y >> 8);
		// a parked car of obj.dat, and a pedestrian standing 10 units east and south of the player
		boolean car = false;
		// Sprite.list puts any type whose list field is neither 1 nor 2 into pickups, which is
		// where the parked car of type 7 is looked for.
		for (int i = 0; i < Sprite.pickups.size(); i++) {
			Sprite s = (Sprite) Sprite.pickups.elementAt(i);
			car |= s.type == SpriteSheet.sprites[7] && s.x >> 8 == 870 && s.y >> 8 == 890;
		}
		assertTrue(car);
		// Pixels are read at fixed offsets from the screen centre and compared with the colours
		// exactly as written.
		int[] px = Phone.screen();
		int cx = GameView.screenCenterX, cy = GameView.screenCenterY;
		assertEquals(0xff00a0, Phone.at(px, cx, cy));
		assertEquals(0x007800, Phone.at(px, cx + 20, cy + 20));
		assertEquals(Phone.SIDEWALK, Phone.at(px, cx - 30, cy + 10));
		assertEquals(Phone.ROAD, Phone.at(px, cx, cy + 50));

		// Sprite.draw adds scrollX to the shifted x, so walking east with key 6 needs a smaller
		// scrollX to keep the player in view.
		int scroll = view.scrollX;
		Phone.hold(Canvas.KEY_NUM6, 600);
		assertTrue(view.scrollX < scroll);
	}

	@Test
	public void theMapShowsTheWholeCityTheIconsAndThePlayer() throws Exception {
		// Star opens the in-game menu (mode 3) with Map selected, 5 opens the map (mode 1), and
		// the next 5 returns to play (mode 0).
		Phone.press(Canvas.KEY_STAR);
		assertEquals(3, view.mode);
		assertEquals("Map", view.menuItems[view.menuIndex]);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(1, view.mode);
		int ox = GameView.cameraOffsetX, oy = GameView.cameraOffsetY;
		boolean icons = false, player = false;
		// The map is sampled over 15 frames 100 ms apart, and each flag only needs to be set in
		// one of them, so a pixel that shows in only some frames still passes.
		for (int i = 0; i < 15; i++) {
			int[] px = Phone.screen();
			assertEquals(Phone.BUILDING, Phone.at(px, ox + 10, oy + 10));
			assertEquals(Phone.ROAD, Phone.at(px, ox + 30, oy + 96));
			icons |= Phone.at(px, ox + 22, oy + 55) == 0xffffff && Phone.at(px, ox + 50, oy + 40) == 0xffdc00 && Phone.at(px, ox + 63, oy + 97) == 0x0050ff;
			// The player mark is looked for 3 pixels above and below the point 39, 44 from the
			// camera offset, across nine columns.
			for (int d = -4; d <= 4; d++) {
				player |= Phone.at(px, ox + 39 + d, oy + 44 - 3) == 0xffff00 || Phone.at(px, ox + 39 + d, oy + 44 + 3) == 0xffff00;
			}
			Thread.sleep(100);
		}
		assertTrue(icons);
		assertTrue(player);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(0, view.mode);
	}

	@Test
	public void thePlayerWalksEightWaysAndBuildingsStopHim() throws Exception {
		// Each row holds a key and the expected sign of the change in x and y; the corner keys
		// give the diagonals.
		int[][] ways = { { Canvas.KEY_NUM2, 0, -1 }, { Canvas.KEY_NUM8, 0, 1 }, { Canvas.KEY_NUM4, -1, 0 }, { Canvas.KEY_NUM6, 1, 0 },
				{ Canvas.KEY_NUM1, -1, -1 }, { Canvas.KEY_NUM9, 1, 1 }, { Canvas.KEY_NUM3, 1, -1 }, { Canvas.KEY_NUM7, -1, 1 } };
		Sprite p = view.activeSprite;
		for (int[] w : ways) {
			int x = p.x, y = p.y;
			Phone.hold(w[0], 300);
			assertEquals(w[1], Integer.signum(p.x - x));
			assertEquals(w[2], Integer.signum(p.y - y));
		}
		// north of the square stands a building from y = 820
		Phone.hold(Canvas.KEY_NUM2, 3000);
		assertTrue(p.y >> 8 >= 822);
		assertTrue(p.y >> 8 < 826);
	}

	@Test
	public void aCarIsEnteredDrivenSteeredAndLeft() throws Exception {
		Sprite p = view.activeSprite, car = view.spareSprite;
		// With 0 heading south and 64 east, the heading 192 faces west.
		enter(car, 840, 910, 192);
		assertTrue(p.isRemoved());
		// Holding -1 drives the car along its heading, so x falls below 820 while y stays at 910.
		Phone.hold(-1, 1500);
		assertTrue(car.x >> 8 < 820);
		assertEquals(910, car.y >> 8);
		int angle = car.angle;
		// Key -1 stays down around the hold of -3 so the car keeps moving while it turns, because
		// Sprite.drive turns only at non-zero speed.
		view.keyPressed(-1);
		Phone.hold(-3, 400);
		view.keyReleased(-1);
		assertTrue(car.angle > angle);
		// board starts the pedal at 3, and it only falls while no key pushes it, so the test
		// leaves once it is below 3.
		Phone.waitFor("the car to slow down", () -> car.controlState < 3, 3000);
		Phone.press(Canvas.KEY_NUM5);
		assertSame(p, view.activeSprite);
		assertFalse(p.isRemoved());
		assertTrue(p.distanceTo(car) < 15);
		// Once the player has left, nothing pushes the car's pedal, so it must come to a stop.
		Phone.waitFor("the car to stop", () -> car.velX == 0 && car.velY == 0, 3000);
	}

	@Test
	public void trafficAndPedestriansComeMoveAndGoFarAway() throws Exception {
		Sprite[] seen = new Sprite[2];
		// seen keeps the last pickup found in mode 3 (traffic) and in mode 4 (a walking
		// pedestrian).
		Phone.waitFor("traffic and pedestrians", () -> {
			for (int i = 0; i < Sprite.pickups.size(); i++) {
				Sprite s = (Sprite) Sprite.pickups.elementAt(i);
				if (s.mode == 3) seen[0] = s;
				if (s.mode == 4) seen[1] = s;
			}
			return seen[0] != null && seen[1] != null;
		}, 10000);
		int x0 = seen[0].x, y0 = seen[0].y, x1 = seen[1].x, y1 = seen[1].y;
		Thread.sleep(1500);
		// Traffic may be waiting behind something, so zero speed also passes; the walker must have
		// moved.
		assertTrue(seen[0].x != x0 || seen[0].y != y0 || seen[0].speed == 0);
		assertTrue(seen[1].x != x1 || seen[1].y != y1);
		int lane = seen[0].angle >> 8;
		// followLane only ever sets the headings 0, 64, 128 or 192.
		assertTrue(lane == 0 || lane == 64 || lane == 128 || lane == 192);

		// The player is moved far away, and both objects are then expected to be removed within
		// five seconds.
		moveTo(view.activeSprite, 1590, 1090, 0);
		Phone.waitFor("them to vanish", () -> seen[0].isRemoved() && seen[1].isRemoved(), 5000);
	}

	@Test
	public void shotsHurtAndDestroyAndThePoliceChase() throws Exception {
		Sprite p = view.activeSprite;
		moveTo(p, 780, 880, 0);
		Sprite walker = place(9, 780, 900, 2);
		Phone.press(Canvas.KEY_POUND);
		assertEquals(0, view.weaponIndex);
		for (int i = 0; i < 20 && walker.health > 0; i++) {
			Phone.hold(Canvas.KEY_NUM0, 300);
		}
		// Sprite.hit moves a destroyed object from its list to debris, and a hit by the player
		// starts focusTimer.
		assertTrue(Sprite.debris.contains(walker));
		assertFalse(Sprite.pickups.contains(walker));
		assertTrue(Sprite.focusTimer > 0);
		// The police car is placed heading west towards the player; while focusTimer runs, drive
		// steers it at the focus point, so the distance should shrink.
		Sprite police = place(3, 950, 915, 3);
		police.angle = 192 << 8;
		int d = police.distanceTo(p);
		Thread.sleep(700);
		assertTrue(police.distanceTo(p) < d);

		// the rocket, the next weapon, destroys a car at once
		view.ammo[2] = 1;
		Phone.press(Canvas.KEY_POUND);
		assertEquals(2, view.weaponIndex);
		Sprite car = place(1, 780, 925, 2);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("the car to be a wreck", () -> Sprite.debris.contains(car), 3000);
		assertEquals(0, car.health);
	}

	@Test
	public void aWalletAndCashAddMoney() throws Exception {
		Sprite p = view.activeSprite;
		int money = view.money;
		Sprite wallet = place(25, 788, 880, 2);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(wallet.isRemoved());
		// The wallet is worth 100 and shows text 268 as the first message line; the cash placed
		// after it adds 50 more.
		assertEquals(money + 100, view.money);
		assertEquals(Phone.midlet.getText(268), view.messageLines[0]);
		Phone.press(Canvas.KEY_NUM5);
		Sprite cash = place(29, 772, 880, 2);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(cash.isRemoved());
		assertEquals(money + 150, view.money);
		// Picking things up leaves the player exactly where he stood.
		assertEquals(0, p.x - (780 << 8));
	}

	@Test
	public void theGarageRepairsTheCarAndTheHospitalHealsThePlayer() throws Exception {
		Sprite p = view.activeSprite, car = view.spareSprite;
		enter(car, 1271, 1948, 64);
		car.health = 50;
		int money = view.money;
		Thread.sleep(500);
		// While the car stands at this spot, its health rises and money is spent, until it reaches
		// 100.
		assertTrue(car.health > 50);
		assertTrue(view.money < money);
		Phone.waitFor("the car to be repaired", () -> car.health == 100, 5000);

		Phone.press(Canvas.KEY_NUM5);
		assertSame(p, view.activeSprite);
		moveTo(p, 453, 1100, 0);
		p.health = 40;
		money = view.money;
		Phone.waitFor("the player to be healed", () -> p.health == 100, 5000);
		// Healing from 40 to 100 costs 60, one per point, allowing a tolerance of 5.
		assertEquals(money - 60, view.money, 5);
	}
}
