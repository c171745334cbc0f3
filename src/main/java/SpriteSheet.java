/*
 * A sprite type: what an object is, how it moves and how it looks
 */
public class SpriteSheet {
	/*
	 * All types, index = type id, and the poses (animation slots) the player figures take
	 */
	public static SpriteSheet[] sprites;
	public static int[] poses;

	/*
	 * The record of /kat.dat: kind, category, animation slot, speed (world units a second),
	 * max health, damage (shots), list (0 pickups, 1 enemies, 2 effects), range (shots)
	 */
	public short[] params;
	int id;

	/*
	 * 0 on foot, 1 a vehicle, 2 a shot, 3 a thing
	 */
	public int kind;
	public int category;
	int anim;
	public int speed;
	public int maxHealth;
	int damage;
	int list;
	int range;

	/*
	 * 24.8 world units; bounds are the four corners x, y of the unturned sprite
	 */
	public int radius;
	public int[] bounds;

	/*
	 * Size from the type's animation: the world is drawn at 2 pixels a world unit
	 */
	void init(GameView view) {
		// << 6 gives half the frame in 24.8 units at 2 pixels a unit. A 16-pixel frame gives 1024,
		// which is 4 << 8.
		int hw = view.animationWidth(anim) << 6;
		int hh = view.animationHeight(anim) << 6;
		// The radius is the larger half side.
		radius = Math.max(hw, hh);
		bounds = new int[] { -hw, -hh, hw, -hh, hw, hh, -hw, hh };
	}

	/*
	 * /kat.dat: a type count byte, a field count byte, then a record of big-endian shorts a type
	 */
	static void loadCategories(String name) {
		byte[] b = GameMidlet.readResource(name);
		// Both counts are signed bytes, so there can be at most 127 of each. fields must be at
		// least 8 for the reads below.
		int count = b[0], fields = b[1];
		sprites = new SpriteSheet[count];
		for (int i = 0; i < count; i++) {
			SpriteSheet t = new SpriteSheet();
			t.id = i;
			t.params = new short[fields];
			for (int f = 0; f < fields; f++) {
				// With 8 fields, field 0 of type 1 starts at byte 18.
				int k = 2 + (i * fields + f) * 2;
				// The high byte keeps its sign and the low one is masked: 0xFF 0x9C gives -100.
				t.params[f] = (short) ((b[k] << 8) | (b[k + 1] & 0xff));
			}
			t.kind = t.params[0];
			t.category = t.params[1];
			t.anim = t.params[2];
			// Stored in whole units and kept as 24.8.
			t.speed = t.params[3] << 8;
			t.maxHealth = t.params[4];
			t.damage = t.params[5];
			t.list = t.params[6];
			t.range = t.params[7];
			sprites[i] = t;
		}
	}

	/*
	 * /anim.dat: a pose count byte, then the animation slot of each pose
	 */
	static void loadAnimations(String name) {
		byte[] b = GameMidlet.readResource(name);
		// & 0xff reads the count unsigned, so up to 255 poses.
		poses = new int[b[0] & 0xff];
		for (int i = 0; i < poses.length; i++) {
			poses[i] = b[i + 1] & 0xff;
		}
	}

	/*
	 * Joins each 4 big-endian bytes into one int
	 */
	static int[] toInts(byte[] b) {
		// Bytes left over after the last full group of 4 are dropped.
		int[] v = new int[b.length / 4];
		for (int i = 0; i < v.length; i++) {
			// The first byte carries the sign.
			v[i] = (b[i * 4] << 24) | ((b[i * 4 + 1] & 0xff) << 16) | ((b[i * 4 + 2] & 0xff) << 8) | (b[i * 4 + 3] & 0xff);
		}
		return v;
	}
}
