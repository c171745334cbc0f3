import java.util.Vector;

/*
 * An object of the game. x and y are 24.8 world units, angle is 8.8 (0 heads south, 64 east),
 * velX, velY and speed are 24.8 units a second.
 */
public class Sprite {
	/**
	 * Every method here reads the view through this field, so it must be set before any sprite is
	 * made, moved or drawn.
	 */
	public static GameView spriteFactory;

	/*
	 * hostile objects, everything else standing or moving, shots, and wrecks
	 */
	public static Vector enemies, pickups, effects, debris;

	/*
	 * While focusTimer runs the police chase the focus point
	 */
	public static int focusTimer, focusX, focusY;
	/**
	 * Milliseconds. Each offence restarts the timer at full.
	 */
	static final int FOCUS_MS = 15000;

	/*
	 * The throttle (controlState) of a vehicle, and the mark of one the player has left
	 */
	static final int MAX_GEAR = 8, MIN_GEAR = -4, LEFT = -666;

	/*
	 * Steering turns half a turn a second (8.8 angle units per ms)
	 */
	static final int TURN = 33;

	public SpriteSheet type;
	public int x, y, angle, health, mode, tag, controlState, velX, velY, variant, tileX, tileY;
	/**
	 * -1 draws the slot of the type; any other value is an animation slot used instead.
	 */
	int pose = -1;
	int speed;
	int steering;
	boolean pumped;
	int travelled;
	boolean removed, wrecked;

	public Sprite(SpriteSheet type, int x, int y, int angle, int mode, int variant) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.mode = mode;
		this.variant = variant;
		health = type.maxHealth;
		list().addElement(this);
	}

	Vector list() {
		// 1 selects enemies, 2 effects, and anything else pickups; debris is never chosen here.
		return type.list == 1 ? enemies : type.list == 2 ? effects : pickups;
	}

	public static void resetAll() {
		enemies = new Vector();
		pickups = new Vector();
		effects = new Vector();
		debris = new Vector();
		reset();
	}

	public static void reset() {
		focusTimer = 0;
		focusX = 0;
		focusY = 0;
	}

	/*
	 * Six ints: type, x, y, angle, health, and 1 while in the world
	 */
	public static Sprite load(int[] b, int k) {
		// The sprite is made in mode 1 with variant 0. One saved out of the world is added to its
		// list and then removed again.
		Sprite s = new Sprite(SpriteSheet.sprites[b[k]], b[k + 1], b[k + 2], b[k + 3], 1, 0);
		s.health = b[k + 4];
		if (b[k + 5] == 0) s.remove();
		return s;
	}

	public void save(int[] b, int k) {
		b[k] = type.id;
		b[k + 1] = x;
		b[k + 2] = y;
		b[k + 3] = angle;
		b[k + 4] = health;
		b[k + 5] = removed ? 0 : 1;
	}

	public static void updateAll(long dt) {
		update(enemies, (int) dt);
		update(pickups, (int) dt);
		update(effects, (int) dt);
	}

	static void update(Vector v, int dt) {
		// Updates work on a copy, because an update can remove sprites or move them to debris
		// while the loop runs.
		Sprite[] all = new Sprite[v.size()];
		v.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			if (!all[i].removed && !all[i].wrecked) all[i].update(dt);
		}
	}

	void update(int dt) {
		// Things (kind 3), and walkers in any other mode, stay still.
		if (type.kind == 2) {
			fly(dt);
		} else if (type.kind == 1) {
			drive(dt);
		} else if (type.kind == 0 && (mode == 4 || mode == 5)) {
			walk(dt);
		}
	}

	/*
	 * Wrecks first, then everything else
	 */
	public static void drawAll(int scrollX, int scrollY) {
		// Later lists paint over earlier ones.
		draw(debris, scrollX, scrollY);
		draw(pickups, scrollX, scrollY);
		draw(enemies, scrollX, scrollY);
		draw(effects, scrollX, scrollY);
	}

	static void draw(Vector v, int scrollX, int scrollY) {
		GameView view = spriteFactory;
		for (int i = 0; i < v.size(); i++) {
			Sprite s = (Sprite) v.elementAt(i);
			// >> 7 turns 24.8 units into pixels at 2 pixels a unit, so x = 100 << 8 lands on pixel
			// 200.
			int sx = (s.x >> 7) + scrollX;
			int sy = (s.y >> 7) + scrollY;
			// Each variant is three slots on from the type's own: variant 1 of slot 10 is slot 13.
			int slot = s.pose != -1 ? s.pose : s.type.anim + 3 * s.variant;
			int w = view.animationWidth(slot), h = view.animationHeight(slot);
			// The test allows a full width or height of margin, so a sprite partly on screen is
			// still drawn.
			if (sx + w > 0 && sy + h > 0 && sx - w < GameView.screenWidth && sy - h < GameView.screenHeight) {
				// The heading in whole units, 0 to 255.
				view.drawAnim(slot, sx, sy, w, h, (s.angle >> 8) & 255);
			}
		}
	}

	/**
	 * Floor of the square root, found bit by bit: sqrt(10) is 3. A negative n gives 0.
	 */
	public static int sqrt(int n) {
		int r = 0, bit = 1 << 30;
		while (bit > n) bit >>= 2;
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	/*
	 * Moves there unless the spot is blocked or taken by another object
	 */
	public boolean moveTo(int nx, int ny, int na) {
		// Nothing changes when the move fails.
		if (blocked(nx, ny, na) || collide(nx, ny) != null) return false;
		x = nx;
		y = ny;
		angle = na;
		return true;
	}

	public void setPose(int pose) {
		this.pose = pose;
	}

	/*
	 * The throttle is a pedal: each call pushes it one step, and it falls back to 0 while left alone
	 */
	public void accelerate(int dir) {
		if (controlState == LEFT) controlState = 0;
		// The throttle is clamped to -4..8. From LEFT it starts again from 0.
		controlState = Math.max(MIN_GEAR, Math.min(MAX_GEAR, controlState + dir));
		// Keeps drive from easing the pedal back during this step.
		pumped = true;
	}

	/*
	 * +1 turns left, -1 right, during the next step
	 */
	public void steer(int dir) {
		steering = dir;
	}

	public int exhaustX() {
		// bounds[5] is the half height set in init. Movement adds sinScale and cosScale, so
		// negating them puts the point behind the centre.
		return -spriteFactory.sinScale(type.bounds[5], angle);
	}

	public int exhaustY() {
		return -spriteFactory.cosScale(type.bounds[5], angle);
	}

	public int[] corners() {
		return corners(x, y, angle);
	}

	/*
	 * The bounds turned by na and placed at nx, ny
	 */
	int[] corners(int nx, int ny, int na) {
		GameView v = spriteFactory;
		int[] b = type.bounds;
		int[] c = new int[8];
		for (int i = 0; i < 8; i += 2) {
			// Each corner is turned by na, then offset by the new position.
			c[i] = nx + v.cosScale(b[i], na) + v.sinScale(b[i + 1], na);
			c[i + 1] = ny - v.sinScale(b[i], na) + v.cosScale(b[i + 1], na);
		}
		return c;
	}

	/*
	 * The objects within dist world units, nearest first
	 */
	public Vector nearby(int dist) {
		Vector v = new Vector();
		// Compared as squares of whole units. A dist above 46340 overflows its square.
		nearby(v, enemies, dist * dist);
		nearby(v, pickups, dist * dist);
		return v;
	}

	void nearby(Vector v, Vector from, int maxSq) {
		for (int i = 0; i < from.size(); i++) {
			Sprite s = (Sprite) from.elementAt(i);
			int d = distanceSq(s.x, s.y);
			if (d < maxSq) addNearby(v, s, d);
		}
	}

	public void addNearby(Vector v, Sprite s, int distSq) {
		int i = 0;
		while (i < v.size()) {
			Sprite o = (Sprite) v.elementAt(i);
			// Keeps v nearest first: a new sprite goes before the first one farther away and after
			// any equal ones.
			if (distanceSq(o.x, o.y) > distSq) break;
			i++;
		}
		v.insertElementAt(s, i);
	}

	public boolean canEnter() {
		// A police vehicle (category 3) on patrol (mode 3) cannot be entered.
		return type.kind == 1 && isAlive() && !(type.category == 3 && mode == 3);
	}

	/*
	 * The player takes this vehicle. The pedal starts at 3, so the press that got him in does not
	 * get him out again; it falls below 3 in the next steps.
	 */
	public void board() {
		mode = 1;
		controlState = 3;
	}

	/*
	 * This object becomes the one the player steers, back in the world if it was removed
	 */
	public void takeControl() {
		if (removed) {
			removed = false;
			// Rejoins its type's list at the end.
			list().addElement(this);
		}
		mode = 1;
		controlState = 0;
	}

	public boolean isAlive() {
		return !removed && health > 0;
	}

	public void remove() {
		removed = true;
		// Taken out of every list, whichever one held it.
		enemies.removeElement(this);
		pickups.removeElement(this);
		effects.removeElement(this);
		debris.removeElement(this);
	}

	public boolean isRemoved() {
		return removed;
	}

	/*
	 * Squared distance in world units to a 24.8 point
	 */
	public int distanceSq(int px, int py) {
		// Shifting to whole units before squaring keeps the sum in int range for distances below
		// about 32000 units.
		int dx = (x - px) >> 8;
		int dy = (y - py) >> 8;
		return dx * dx + dy * dy;
	}

	public int distanceTo(Sprite s) {
		return sqrt(distanceSq(s.x, s.y));
	}

	public int distanceToPoint(int px, int py) {
		return sqrt(distanceSq(px, py));
	}

	/*
	 * Damage; a destroyed object becomes a wreck. Hurting someone is an offence of the player's.
	 */
	void hit(int damage, boolean byPlayer) {
		// Wrecks take no more damage. Zero or negative damage, such as a slow crash, does nothing
		// and raises no alarm.
		if (wrecked || damage <= 0) return;
		health = Math.max(0, health - damage);
		// Only people and vehicles (kind 0 and 1) raise the alarm; the police then head for the
		// place it was raised.
		if (byPlayer && type.kind <= 1) {
			focusTimer = FOCUS_MS;
			focusX = x;
			focusY = y;
		}
		if (health == 0) {
			wrecked = true;
			speed = 0;
			velX = 0;
			velY = 0;
			// Moves to debris, so the wreck is drawn first and is no longer updated or collided
			// with.
			list().removeElement(this);
			debris.addElement(this);
		}
	}

	int tileAt(int px, int py) {
		GameView v = spriteFactory;
		// Whole units divided by tile size: x = 100 << 8 with 16-unit tiles is column 6.
		return v.getTile((px >> 8) / v.tileWidth, (py >> 8) / v.tileHeight);
	}

	/*
	 * True when the centre or a corner stands on a blocking tile
	 */
	boolean blocked(int nx, int ny, int na) {
		GameView v = spriteFactory;
		int[] c = corners(nx, ny, na);
		for (int i = 0; i < 8; i += 2) {
			if (v.getTileFlag(tileAt(c[i], c[i + 1])) == 1) return true;
		}
		// The centre is checked too.
		return v.getTileFlag(tileAt(nx, ny)) == 1;
	}

	/*
	 * The object this one would run into at nx, ny; a shot hits whatever it touches, anything
	 * else may still move away from what it touches.
	 */
	Sprite collide(int nx, int ny) {
		Sprite s = collide(enemies, nx, ny);
		return s != null ? s : collide(pickups, nx, ny);
	}

	Sprite collide(Vector v, int nx, int ny) {
		for (int i = 0; i < v.size(); i++) {
			Sprite s = (Sprite) v.elementAt(i);
			// >> 8 turns the radii into whole units, and long keeps the squares from overflowing.
			long r = (type.radius + s.type.radius) >> 8;
			long dx = (nx - s.x) >> 8, dy = (ny - s.y) >> 8;
			long d = dx * dx + dy * dy;
			// A non-shot collides only when the move brings it closer: d is measured from the new
			// spot and distanceSq from the current one, so it can back out of an overlap.
			if (s != this && d < r * r && (type.kind == 2 || d < distanceSq(s.x, s.y))) return s;
		}
		return null;
	}

	/*
	 * The heading (8.8) from this object towards a point
	 */
	int headingTo(int px, int py) {
		GameView v = spriteFactory;
		int dx = (px - x) >> 8, dy = (py - y) >> 8;
		int best = 0, bestDot = Integer.MIN_VALUE;
		// Tries every fourth heading, 64 in all, and keeps the one with the largest dot product,
		// so the result is always a multiple of 4 << 8.
		for (int a = 0; a < 256; a += 4) {
			int dot = dx * v.sineTable[a] + dy * v.sineTable[(a + 64) & 255];
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best << 8;
	}

	/*
	 * Shots fly straight, hit the first object they reach and vanish at a wall or after their range
	 */
	void fly(int dt) {
		GameView v = spriteFactory;
		int x0 = x, y0 = y;
		// For example, 100 units a second over 50 ms gives d = 5 << 8.
		int d = type.speed * dt / 1000;
		while (d > 0 && !removed) {
			// Steps are at most 4 whole units, so a fast shot cannot pass through a thin object or
			// wall.
			int step = Math.min(d, 1024);
			d -= step;
			travelled += step;
			x += v.sinScale(step, angle);
			y += v.cosScale(step, angle);
			Sprite s = collide(x, y);
			if (s != null) {
				s.hit(type.damage, true);
				remove();
			} else if (v.getTileFlag(tileAt(x, y)) == 1 || travelled >> 8 > type.range) {
				remove();
			}
		}
		// The line is recorded even when the shot vanished in this step.
		v.sparkLines.addElement(new int[] { x0, y0, x, y });
	}

	/*
	 * Vehicles: the player's follows its throttle, traffic its lane, the police the focus point
	 */
	void drive(int dt) {
		GameView v = spriteFactory;
		boolean chase = false;
		int target = 0;
		if (mode == 1) {
			if (controlState == LEFT) {
				// A vehicle the player has left rolls on until it stops; only then is its pedal
				// free again.
				if (speed == 0) controlState = 0;
			} else {
				// An unpumped pedal eases one step towards 0 on each update.
				if (!pumped && controlState != 0) controlState -= controlState > 0 ? 1 : -1;
				// Gear 8 is full speed and gear -4 is half speed in reverse. Gear 3 gives 3/8 of
				// type.speed.
				target = type.speed * controlState / MAX_GEAR;
			}
			pumped = false;
		} else if (mode == 3) {
			chase = type.category == 3 && focusTimer > 0;
			if (chase) {
				angle = headingTo(focusX, focusY);
				target = type.speed;
			} else {
				followLane();
				target = type.speed / 2;
			}
		}
		// heavier ground than a road slows it down
		target = target * 10 / v.tileWeights[tileAt(x, y)];
		// The speed changes by the full top speed over one second, so reaching full speed from 0
		// takes about a second.
		int acc = type.speed * dt / 1000;
		speed = speed < target ? Math.min(target, speed + acc) : Math.max(target, speed - acc);

		if (steering != 0 && speed != 0) {
			// In reverse the turn runs the other way.
			angle += (speed > 0 ? steering : -steering) * TURN * dt;
		}
		// Steering lasts one step, so steer has to be called again for every update.
		steering = 0;
		velX = v.sinScale(speed, angle);
		velY = v.cosScale(speed, angle);
		// Velocity is set before this return, so a vehicle at a standstill reports 0.
		if (speed == 0) return;

		int nx = x + velX * dt / 1000;
		int ny = y + velY * dt / 1000;
		Sprite s = collide(nx, ny);
		if (s == null && !blocked(nx, ny, angle)) {
			x = nx;
			y = ny;
			return;
		}
		// the police steer round what is not the player's
		for (int turn = 1; chase && s != v.activeSprite && turn <= 4; turn++) {
			// Turns 1 to 4 try +1, -1, +2, -2 times 32 << 8, an eighth turn each way, then a
			// quarter.
			int a = angle + ((turn & 1) == 0 ? -(turn >> 1) : (turn + 1) >> 1) * (32 << 8);
			nx = x + v.sinScale(speed, a) * dt / 1000;
			ny = y + v.cosScale(speed, a) * dt / 1000;
			if (collide(nx, ny) == null && !blocked(nx, ny, a)) {
				x = nx;
				y = ny;
				angle = a;
				return;
			}
		}
		// traffic waits; the player's vehicle and the police crash
		if (mode == 1 || chase) {
			// Damage grows with speed. 40 units a second gives 10; below 13 it is 0 or less, which
			// hit ignores.
			int damage = ((Math.abs(speed) >> 8) - 10) / 3;
			if (mode == 1) hit(damage, false);
			// Damage to the other object counts as the player's only when the active sprite did
			// the driving.
			if (s != null) s.hit(damage, this == v.activeSprite);
		}
		speed = 0;
		velX = 0;
		velY = 0;
	}

	/*
	 * Entering a lane tile takes that lane's heading
	 */
	void followLane() {
		GameView v = spriteFactory;
		int tx = (x >> 8) / v.tileWidth, ty = (y >> 8) / v.tileHeight;
		// Headings change only when the vehicle enters a new tile, not on every step.
		if (tx == tileX && ty == tileY) return;
		tileX = tx;
		tileY = ty;
		switch (v.getTile(tx, ty)) {
			case 1:
				// Tile 1 heads north (128), 2 east (64), 9 south (0) and 10 west (192).
				angle = 128 << 8;
				break;
			case 2:
				angle = 64 << 8;
				break;
			case 9:
				angle = 0;
				break;
			case 10:
				angle = 192 << 8;
				break;
			default:
				break;
		}
	}

	/*
	 * Pedestrians stroll about the pavements (tiles 3 and 6); mode 5 runs from the player
	 */
	void walk(int dt) {
		GameView v = spriteFactory;
		int d = type.speed * dt / 1000;
		if (mode == 5) {
			// Runs straight away from the player: the heading towards him plus half a turn.
			angle = headingTo(v.activeSprite.x, v.activeSprite.y) + (128 << 8);
		} else {
			// Strolling is at half speed, and each step has a 1 in 50 chance of picking one of
			// eight headings, each a multiple of 32 << 8.
			d >>= 1;
			if (GameMidlet.random(50) == 0) angle = GameMidlet.random(8) << 13;
		}
		int nx = x + v.sinScale(d, angle);
		int ny = y + v.cosScale(d, angle);
		int tile = tileAt(nx, ny);
		// A runner may leave the pavement. A stroller only steps onto tiles 3 and 6 and otherwise
		// turns at random.
		if ((mode == 5 || tile == 3 || tile == 6) && moveTo(nx, ny, angle)) {
			velX = v.sinScale(type.speed, angle);
			velY = v.cosScale(type.speed, angle);
		} else {
			angle = GameMidlet.random(8) << 13;
		}
	}
}
