/*
 * Runs a MIDP game on a GameCanvas. It shows a splash screen and load progress, drives the LCDUI
 * menus and forms, and switches between numbered screen states through changeState, which stops
 * the running thread and starts a menu, game or command thread that run() tells apart by identity.
 * The game thread calls update and then paintGame at a set frame rate. update dispatches on mode
 * to play, the map view, message scrolling, an in-game menu or the death slowdown, and runScript
 * steps through a mission script made of eight-short records. Key events become bit masks kept as
 * a held set (inputState) and a per-frame pressed set (inputHeld), and sounds use a pool of
 * players with least-used eviction under count and byte budgets. Progress is saved as an int array
 * packed into letter pairs in the "savegame" record.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/*
 * Main game canvas
 */
public class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	/**
	 * Midlet that owns the canvas: it supplies texts, records and score submission, and holds the
	 * sound, music, vibration and light flags. The midlet field further down is set to the same
	 * object in attachMidlet, after prepare has already run with this one.
	 */
	public GameMidlet app;
	private Graphics screenGraphics;
	/**
	 * Int pixel buffer of bufferWidth by bufferHeight+1 entries. ensureBuffers creates it lazily,
	 * and drawTiles and drawScaledTiles write into it, skipping palette colour 0 so that it acts
	 * as transparency.
	 */
	public int [] frameBuffer;

	/*
	 * If useRowBuffer is true, this array holds a single row of the buffer
	 */
	public int [] rowBuffer;

	/*
	 * size and screen position of the pixel buffer
	 */
	public int bufferWidth, bufferHeight, viewX, viewY;

	/**
	 * Set by both tile blitters after they write into frameBuffer.
	 */
	public boolean frameDirty;

	/*
	 * When set, ensureBuffers also allocates a one-row buffer.
	 */
	protected boolean useRowBuffer = true;

	/**
	 * One bit per keyCodes entry. keyToMask ORs bitMasks[i] for each index whose code matches, so
	 * the 25 entries must stay in step with the 25 keyCodes.
	 */
	private static final int [] bitMasks = new int[25];
	static {
		// Precalc: bitMasks[i] = (1 << i)
		int k=1;
		for (int i = 0; i < bitMasks.length; i += 1){
			bitMasks[i]=k;
			k<<=1;
		}
	}

	/**
	 * Game loop thread. gameLoop and runLoop keep running only while the current thread is still
	 * the one stored here, so stopThreads ends them by clearing the field.
	 */
	protected Thread gameThread;
	/**
	 * Target milliseconds per frame, set by setFps; 15 fps gives 1000/15 = 66 ms. When it is zero,
	 * gameLoop yields instead of sleeping.
	 */
	private int frameDelayMs;
	/**
	 * Static flags read by gameLoop. restartRequested makes the next iteration submit the score
	 * and change state. resumeRequested lets a paused game continue instead of going to the menu.
	 */
	public static boolean restartRequested, resumeRequested;
	/**
	 * Sine lookup loaded from resource 5 and indexed with the high byte of a 16-bit angle masked
	 * to 0..255. sinScale and cosScale shift the product right by 7, so an entry of 128 returns
	 * the input unchanged.
	 */
	public byte[] sineTable;

	Thread menuThread;
	public Image splashImage, progressBarImage, soundIcon;
	public int loadProgress;
	boolean initDone;
	/**
	 * Screen state numbers used by changeState. 7 is the splash and loading screen that paintFrame
	 * draws itself, and lastState is where resumeState and the confirm dialog return.
	 */
	int state=7, lastState=7;
	boolean gameStarted;
	protected int progressColor, progressX, progressY, progressWidth, progressHeight, backgroundColor;
	int soundIconX, soundIconY, soundIconWidth, soundIconHeight;
	boolean blinkPhase;

	/**
	 * Key code per input bit: index i maps to bit i through bitMasks, and indices 22 to 24 repeat
	 * star, 0 and pound, so those keys also set bits 22, 23 and 24. configure rewrites every entry
	 * except index 18, which keeps -1 from this list.
	 */
	private int[] keyCodes = {
			/* keypad */
			Canvas.KEY_NUM0,
			Canvas.KEY_NUM1,
			Canvas.KEY_NUM2,
			Canvas.KEY_NUM3,
			Canvas.KEY_NUM4,
			Canvas.KEY_NUM5,
			Canvas.KEY_NUM6,
			Canvas.KEY_NUM7,
			Canvas.KEY_NUM8,
			Canvas.KEY_NUM9,
			Canvas.KEY_STAR,
			Canvas.KEY_POUND,NO_CODE,

			/* device key codes */
			-12, 0, 0, -3, -4, -1, -2, -5, -5,

			Canvas.KEY_STAR,
			Canvas.KEY_NUM0,
			Canvas.KEY_POUND,
	};

	/**
	 * A zero mask means the code matched no key; keyPressed and keyReleased then skip their
	 * callbacks.
	 */
	private static final int NO_CODE = 0;
	/**
	 * Extra bits ORed in for the first twelve keyCodes (digits, star, pound), which lay the keypad
	 * onto the direction and action bits. For example, index 4 (KEY_NUM4) adds 0x10000, which
	 * updateGame reads as moveX = 1, and index 5 adds 0x100000, the use bit. configure writes the
	 * same values again.
	 */
	private int [] keyMasks = {
			8388608, 327680, 262144, 393216, 65536, 1048576,
			131072, 589824, 524288, 655360, 4194304, 16777216
	};

	/*
	 * Command buttons
	 */
	Command backCommand, exitCommand;

	/**
	 * Index into optionStates for each built-in option, or -1 when the option is absent.
	 * initOptionSlots assigns only sfxOption, so the others stay -1 and buildOptionsList leaves
	 * them out.
	 */
	int musicOption=-1, sfxOption=-1, vibrateOption=-1, lightOption=-1;
	String [] extraOptions;
	boolean[] optionStates;

	/**
	 * The last digits typed, one per hex nibble, compared against cheatCodes in keyPressed.
	 */
	private int keySequence;
	/**
	 * Sequences that call onKey(i) when matched. Only the first cheatCount entries are checked,
	 * and configure sets the count to 0.
	 */
	private int[] cheatCodes;
	private int cheatCount;

	/**
	 * Total milliseconds accumulated by gameLoop; it is used to derive blinkPhase.
	 */
	long elapsedMs;
	long lastTickMs;
	boolean onDisplay;

	/*
	 * Keys currently down, and keys pressed since the last frame
	 */
	protected long inputState,inputHeld;

	/**
	 * State saved by pauseGame while the canvas is hidden, or -1 when nothing is pending.
	 * showNotify uses it to restart the right thread, and gameLoop, on seeing 2, decides between
	 * resuming and returning to the menu.
	 */
	int pendingState;

	/**
	 * Parallel tables: a sound found under extension soundExtensions[i] is played with
	 * soundMimeTypes[i], and mimeIndex stores that i per player slot.
	 */
	static final String[] soundExtensions = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3" };
	static final String[] soundMimeTypes=new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };

	/**
	 * Player pool as parallel arrays indexed by slot and grown together by growPlayerArrays.
	 * playerSounds holds the resource id in a slot, with 0 marking it free. playerUseCount counts
	 * starts and picks eviction victims. streams keep the sound bytes so that a closed player can
	 * be recreated.
	 */
	Player [] players;
	InputStream [] streams;
	int [] mimeIndex;
	short[] playerSounds, playerUseCount;
	boolean[] playerLoop;
	/**
	 * Capacity of the slot arrays versus slots in use. Every lookup stops at playerCount, so slots
	 * past it are ignored.
	 */
	int playerCapacity;
	int playerCount;
	/**
	 * Budgets for prefetchPlayer: at most maxPlayers players are prefetched at once, and
	 * bytesLoaded, the sum of loaded sound sizes, is pushed back under maxMemory by eviction.
	 */
	public int maxPlayers;
	public int preparedCount;
	public int maxMemory;
	public int bytesLoaded;
	/*
	 * Deallocate players to save memory?
	 */
	boolean allowEvict;
	/**
	 * Cleared when a player stops or reaches the end. loopRemaining counts the plays left for
	 * looping sounds, with -1 meaning endless.
	 */
	boolean soundPlaying;
	int loopRemaining;

	/*
	 * Strings, Menu Items, Buttons and Forms
	 */
	String startText, newGameText, helpText, aboutText, scoresText, optionsText, quitText;

	public Command okCommand, yesCommand, noCommand, extraMenuCommand, menuCommand;

	Form aboutForm, helpForm, confirmForm;
	List optionsList;
	public List mainMenu;
	Image [] menuIcons;
	String selectedText;
	Thread commandThread;
	int nextState;
	GameMidlet midlet;

	/*
	 * Game Data
	 */
	public byte [] mapTiles, extraTiles;
	public int mapWidth, mapHeight;
	/**
	 * Map bytes above this value are reduced by it, in place by renderMapTiles and on read by
	 * getTile, so tile numbers stay small enough to index tileFlags and minimapColors.
	 */
	int tileOffset = 40;
	byte[] tileWeights = {10, 10, 10, 40, 10, 10, 100, 10, 10, 10, 10, 10, 10, 10, 40, 40, 10, 10, 10, 10, 10, 40, 10, 10, 10,
			10, 10, 10, 10, 40, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
	/**
	 * Per-tile flags read through getTileFlag, indexed by the tile number after the offset is
	 * removed.
	 */
	byte[] tileFlags = {1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 2, 3, 0, 0, 0, 0, 0, 4, 1, 1, 0, 0, 0, 0, 0, 5, 1, 1, 0, 1,
			1, 1, 1, 1, 1, 1, 1};

	// Object grid: each cell is 100x100 units
	int gridWidth;
	/**
	 * cellData[cell][0] is a spawned flag (0 or 1). Each further group of four bytes is one
	 * object: x offset, y offset, sprite index, and angle minus 128. The cell index is x + y *
	 * gridWidth.
	 */
	int gridHeight;
	byte[][] cellData;

	/**
	 * Minimap colour per tile, stored as four 4-bit channels. loadLevelData widens each to 8-bit
	 * channels in place, so that for example 0xF8A4 becomes 0xF080A040, and drawMinimap picks the
	 * entry with getTile.
	 */
	public static final int[] minimapColors = {-833, -2731, -2731, -1638, -3, -3, -3952, -3188, -2458, -2731, -2731, -833, -3294,
			-3294, -2731, -2731, -2458, -2731, -2731, -2731, -2731, -2731, -833, -833, -2458, -2731, -2731, -2731,
			-2731, -2731, -833, -833, -2458, -68, -68, -68, -68, -833, -833, -833, -833};

	/**
	 * Top-left of the minimap on screen. loadLevelData centres it and updateMapView pans it.
	 */
	public static int cameraOffsetX, cameraOffsetY;
	/**
	 * Minimap size in pixels, set to the map size in tiles, so one tile is one pixel.
	 */
	public static int mapPixelWidth, mapPixelHeight;
	public static int screenWidth, screenHeight, screenCenterX, screenCenterY;
	int lineHeight;

	/**
	 * Icon resource per weapon index, loaded by selectWeapon.
	 */
	static final short[] weaponSprites = new short[]{79, 72, 96};

	public static final int textMarginX = 0;
	public static final int textMarginY = 0;
	public static final int wrapMargin = 0;
	public static final int bottomMargin = 0;
	/**
	 * Number of cells kept live around the active sprite in each direction, so updateCamera keeps
	 * a 3 by 3 block of 100-unit cells spawned.
	 */
	public static final int chunkRadius = 1;
	public static final int frameSleepMs = 0;

	/*
	 * Game variables
	 */
	int mode=-1;

	/**
	 * Milliseconds until the next shot is allowed. It is reduced by the frame time and set from
	 * the weapon's cooldown after firing.
	 */
	int shootCooldown = 0;

	/*
	 * -1 -> no weapon
	 */
	int weaponIndex=-1;

	/*
	 * -1 -> not available
	 */
	short[] ammo = {-1, -1, -1, -1, -1};

	/**
	 * progressLevel is the next mission to play, and above 17 the game is complete. currentLevel
	 * is the mission running; 0 or -1 means the hub, where isTitleLevel is true.
	 */
	int progressLevel = 0;
	int currentLevel = 0;

	/*
	 * Script stuff
	 */
	int scriptPos=0;
	boolean hasTarget = false;
	public int targetX = 0;
	public int targetY = 0;
	/**
	 * Countdown timers in ms, -1 when off. timerMs fails the mission at zero. alarmMs counts down
	 * only while the active sprite is not alarmOwner, and is refilled to alarmLimit while it is.
	 */
	int timerMs = -1;
	int alarmMs = -1;
	int alarmLimit = -1;
	Sprite alarmOwner;
	/**
	 * Sprites created by script spawn records, indexed by the slot number in the record.
	 */
	Sprite[] scriptSprites;

	/**
	 * Corner marks that paintGame draws around the sprite the player could use now. setHighlight
	 * supplies centre and radius in screen-scale units.
	 */
	boolean highlighted;
	int highlightX;
	int highlightY;
	int highlightRadius;

	/**
	 * Mission script as 8-short records; scriptPos indexes the current record, and runScript and
	 * updateGame advance it by 8.
	 */
	short[] script;
	int scriptSpriteCount = 0;
	/**
	 * playerSprite is one of the two vehicles entries and is the sprite the player walks as.
	 * activeSprite is what the player controls now: playerSprite or a boarded vehicle.
	 * anchorSprite marks the mission start point on the hub. spareSprite is kept across saves and
	 * moved clear of script spawns.
	 */
	public Sprite spareSprite,playerSprite;
	public Sprite [] vehicles = new Sprite[2];
	public Sprite activeSprite,anchorSprite;

	/**
	 * scrollX and scrollY are the screen offset of the world, computed in paintGame. World
	 * coordinates carry 8 fractional bits and are drawn at two screen pixels per unit, hence the
	 * >> 7 there. smoothX and smoothY follow half the velocity so the camera leads.
	 */
	int scrollX = 0;
	int scrollY = 0;
	int smoothX = 0;
	int smoothY = 0;
	int money;

	/**
	 * Cell of the last updateCamera call. -3 is far enough outside any real cell that the first
	 * call spawns the whole 3 by 3 block.
	 */
	int lastTileX=-3;
	int lastTileY=-3;
	/**
	 * Set by the menu paths so that update runs startLevel at the start of the next frame.
	 * isNewGame ignores the save; isContinue puts the player back at the heal point with full
	 * health.
	 */
	boolean needsLoad=false;
	boolean isNewGame=false;
	boolean isContinue=false;

	// mode=2
	String [] messageLines;
	/**
	 * Lines of the current message (up to 60), the first line shown, how many lines fit on screen
	 * and how many were produced.
	 */
	int messageScroll;
	int visibleLines;
	int totalLines;

	// mode=3
	String[] menuItems;
	/**
	 * In-game menu entries, the selected row, and which menu it is (4 for the pause menu, 5 after
	 * death).
	 */
	int menuIndex;
	int menuKind;
	int frameTime;
	/**
	 * Counts updateGame calls. Even frames run one of eight housekeeping tasks chosen by
	 * (frameCounter >> 1) % 8.
	 */
	int frameCounter=0;
	/**
	 * True while update runs; paintGame then only clears the screen instead of drawing a
	 * half-updated world.
	 */
	boolean updating=false;

	/*
	 * Images
	 */
	public Image arrowIcon;
	public Image beaconIcon;
	public Image targetIcon;
	public Image weaponIcon;
	/**
	 * Text id of the last script message, which the pause menu can show again.
	 */
	int scriptStrIndex=0;
	/**
	 * Counts of foot spawns and passing traffic. They are recounted every 16 frames and capped at
	 * 7 by the spawner in updateGame.
	 */
	int spawnCount;
	int passerbyCount;
	int idleMs;

	/*
	 * Input
	 */
	long inputNow;
	/**
	 * Per-frame snapshots: inputNow holds the keys held down, and heldKeys the keys pressed since
	 * the previous frame.
	 */
	long heldKeys;

	/**
	 * Milliseconds since death in mode 4. It drives the slowdown and the closing black bars.
	 */
	int deathTimer;
	int animTick;
	public int hideTicks = 0;
	/**
	 * Save strings store each nibble as the character saveCharBase + n, so they use only 'A' to
	 * 'P'.
	 */
	static final int saveCharBase = 'A';
	int reservedCount = 0;
	boolean loadingLevel = false;
	/**
	 * Digits that must be pressed in order before two more digits select the cheat. cheatIndex
	 * counts matched digits and cheatValue collects the trailing number.
	 */
	int[] cheatSequence = {7, 8, 3, 3, 3, 4, 3};
	int cheatIndex = 0;
	int cheatValue = 0;

	/**
	 * The previous frame's held keys and how long any of them has stayed held. updateGame uses
	 * this to tell a long press from a tap.
	 */
	public long inputPrev, sameInputMs;
	/*
	 * Total time, used for blinking
	 */
	public long blinkClock;

	public int tileWidth, tileHeight;
	public Graphics drawGraphics;
	/**
	 * Line segments as int[4] in world units. paintGame draws them once and then clears the list
	 * each frame.
	 */
	Vector sparkLines = new Vector();
	/**
	 * Fifteen particles of six ints each: x, y, x speed, y speed, remaining ms and colour. A slot
	 * is free when its remaining time is 0 or less.
	 */
	int[] particles = new int[90];

	Animation[] animations;
	Renderer renderer;
	Image[] iconsA = new Image[2], iconsB = new Image[2];
	int unusedScaleX = 100;
	int unusedScaleY = 100;

	// scaled tile dimensions
	int scaledTileWidth;
	/**
	 * Tile size on screen, twice tileWidth and tileHeight because the world is drawn at two pixels
	 * per unit.
	 */
	int scaledTileHeight;
	/**
	 * When set, loadSprite returns this image instead of loading one; loadFrame uses it so that a
	 * duplicate frame shares an earlier image.
	 */
	Image overrideImage;
	/**
	 * Maps an animation index to a frame id while loadFrameTable runs, with 0 meaning no
	 * animation. It is dropped afterwards.
	 */
	int[] frameIndexTable;

	/**
	 * Switches to full screen and sizes the pixel buffer to the canvas. Because getHeight is
	 * overridden, the buffer is 160 rows whatever the device.
	 */
	public void init(GameMidlet app){
		this.app = app;
		setFullScreenMode(true);
		setViewport(0,0,getWidth(),getHeight());
		screenGraphics = super.getGraphics();
	}

	/**
	 * Draws one frame to the off-screen graphics and shows it. If anything throws, the graphics
	 * object is fetched again and that frame is lost.
	 */
	public void flushFrame(){
		try{
			paintGame(screenGraphics);
			flushGraphics();
		}catch(Exception e){
			screenGraphics = super.getGraphics();
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Dropping both buffers on a size change is what makes ensureBuffers allocate at the new size
	 * on the next draw.
	 */
	public void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;

		// make sure, that the buffer is the proper size!
		if (w != bufferWidth || h != bufferHeight) {
			rowBuffer = null;
			frameBuffer = null;
		}
		bufferWidth 		= w;
		bufferHeight 		= h;
	}

	protected void ensureBuffers() {
		if (frameBuffer == null) {
			// One spare row is allocated below the visible area.
			frameBuffer = new int[bufferWidth * (bufferHeight+1)];

			if (useRowBuffer) {
				rowBuffer = new int[bufferWidth];
			}
		}
	}

	/**
	 * Copy pixel data into the frame buffer, skipping colour 0.
	 * @param g The {@link Graphics} whose translation is applied.
	 * @param data The pixel data.
	 * @param packed Whether the data is packed (2 pixels per byte) or not (1 pixel per byte).
	 * @param width The width of the data in pixels.
	 * @param height The height of the data in pixels.
	 * @param palette Maps pixel values to colours.
	 * @param x The x position of the top left corner.
	 * @param y The y position of the top left corner.
	 */
	public void drawTiles(Graphics g, byte[] data, boolean packed, int width, int height, int[] palette, int x, int y, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		int srcY = 0;
		int srcX = 0;
		final int fullWidth = width;
		final int fullHeight = height;
		x += g.getTranslateX();
		y += g.getTranslateY();
		// From here on all positions are relative to the buffer's top-left corner, and the clip
		// rectangle is clamped to the buffer so that writes stay inside frameBuffer.
		int startx = x - viewX;
		int starty = y - viewY;
		int clipMinX = clipLeft - viewX;
		int clipMinY = clipTop - viewY;
		int clipMaxX = clipRight - viewX;
		int clipMaxY = clipBottom - viewY;

		if (clipMinX < 0) {
			clipMinX = 0;
		}

		if (clipMaxX > bufferWidth) {
			clipMaxX = bufferWidth;
		}

		if (clipMinY < 0) {
			clipMinY = 0;
		}

		if (clipMaxY > bufferHeight) {
			clipMaxY = bufferHeight;
		}

		// Clip at the top
		if (starty < clipMinY) {
			// Worked case: with clipMinY 0, a tile of height 10 placed at starty -3 keeps height
			// 7, reads from source row 3 and is written from buffer row 0.
			height += starty - clipMinY;
			if (height <= 0) return;
			srcY = -(starty - clipMinY);

			starty = clipMinY;
		}

		// Clip the height at the bottom
		if (starty + height > clipMaxY) {
			height = clipMaxY - starty;
			if (height <= 0) return;
		}

		if (startx < clipMinX) {
			width += startx - clipMinX;
			if (width <= 0) return;
			srcX = -(startx - clipMinX);

			startx = clipMinX;
		}

		// Clip the width at the right
		if (startx + width > clipMaxX) {
			width = clipMaxX - startx;
			if (width <= 0) return;
		}

		// offs is the buffer index of the first pixel. mod is what must be added after each row of
		// width pixels to land on the next buffer row.
		int offs = starty * bufferWidth+startx;
		final int mod = bufferWidth - width;

		ensureBuffers();

		// A flipped axis reads the source from its far end. With fullWidth 8 and srcX 2 after
		// clipping, the first read is column 5 and the loop walks leftwards.
		if (flipY) srcY = fullHeight - 1 - srcY;
		if (flipX) srcX = fullWidth - 1 - srcX;

		// Packed data holds two pixels per byte, with the left pixel in the high nibble. The
		// palette is indexed by the nibble in place, so it needs entries at 0..15 for low nibbles
		// and at multiples of 16 up to 240 for high nibbles.
		if (packed) {
			// oddStart is set when the first column falls on a low nibble, and oddEnd when the
			// last column falls on a high nibble. Those half bytes are drawn outside the pair
			// loop.
			int oddStart = (srcX & 0x1) == 1 ? 1 : 0;
			int oddEnd = ((srcX + width) & 0x1) == 1 ? 1 : 0;
			// Bytes per source row, rounded up: 5 pixels take 3 bytes.
			final int pwidth = (fullWidth + 1) >> 1;
			int pairs;
			int modData;
			if (!flipX) {
				// Bytes touched per row. With srcX 1 and width 4 this is (1+4+1)>>1 = 3. oddStart
				// and oddEnd are both 1, so pairs drops to 1 and the row is a low nibble, one full
				// byte and a high nibble, 4 pixels in all.
				pairs = ((srcX & 0x1) + width + 1) >> 1;
				if (!flipY) {
					// modData moves the source pointer from the end of a row to the start of the
					// next row, or of the previous row when reading bottom-up.
					modData = pwidth - pairs;
				} else {
					modData = -pwidth - pairs;
				}
			} else {
				// Reading right to left, the pointer ends pairs bytes left of the row start, so
				// adding pwidth + pairs reaches the same column of the next row. Within each byte
				// the low nibble now comes first.
				pairs = (1 - (srcX & 0x1) + width + 1) >> 1;
				modData = pwidth + pairs;
				// half-byte edges swap sides when flipped
				oddStart = oddStart == 0 ? 1 : 0;
				oddEnd = oddEnd == 0 ? 1 : 0;
			}
			int offsetSrc = srcY * pwidth + (srcX >> 1);
			if (oddStart != 0) pairs--;
			if (oddEnd != 0) pairs--;

			if (!flipX) {
				for (int row = height; row > 0; row--) {
					int color;
					if (oddStart != 0) {
						if ((color = palette[data[offsetSrc++] & 0xf]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					for (int p = pairs; p > 0; p--) {
						byte pixel = data[offsetSrc++];
						if ((color = palette[pixel & 0xf0]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
						if ((color = palette[pixel & 0xf]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					if (oddEnd != 0) {
						if ((color = palette[data[offsetSrc++] & 0xf0]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					offs += mod;
					offsetSrc += modData;
				}
			} else {
				for (int row = height; row > 0; row--) {
					int color;
					if (oddStart != 0) {
						if ((color = palette[data[offsetSrc--] & 0xf0]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					for (int p = pairs; p > 0; p--) {
						byte pixel = data[offsetSrc--];
						if ((color = palette[pixel & 0xf]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
						if ((color = palette[pixel & 0xf0]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					if (oddEnd != 0) {
						if ((color = palette[data[offsetSrc--] & 0xf]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					offs += mod;
					offsetSrc += modData;
				}
			}
		} else {
			// Unpacked data is one palette index per byte.
			final int modData;
			if (!flipX) {
				if (!flipY) {
					modData = fullWidth - width;
				} else {
					modData = -fullWidth - width;
				}
			} else {
				modData = fullWidth + width;
			}

			int offsetSrc = srcY * fullWidth + srcX;

			if (!flipX) {
				for (int sy = height; sy > 0; sy--) {
					for (int sx = width; sx > 0; sx--) {
						int color;
						if ((color = palette[data[offsetSrc++]]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					offs += mod;
					offsetSrc += modData;
				}
			} else {
				for (int sy = height; sy > 0; sy--) {
					for (int sx = width; sx > 0; sx--) {
						int color;
						if ((color = palette[data[offsetSrc--]]) != 0) {
							frameBuffer[offs] = color;
						}
						offs++;
					}
					offs += mod;
					offsetSrc += modData;
				}
			}
		}

		frameDirty = true;
	}

	/**
	 * Copy scaled pixel data into the frame buffer, skipping colour 0.
	 * @param g The {@link Graphics} whose translation is applied.
	 * @param data The pixel data.
	 * @param packed Whether the data is packed (2 pixels per byte) or not (1 pixel per byte).
	 * @param width The width of the data in pixels.
	 * @param height The height of the data in pixels.
	 * @param palette Maps pixel values to colours.
	 * @param x The x position of the top left corner.
	 * @param y The y position of the top left corner.
	 */
	public void drawScaledTiles(Graphics g, byte[] data, boolean packed, int width, int height, int[] palette, int x, int y, int outputWidth, int outputHeight, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		// A zero output size would divide by zero in the step calculation, so nothing is drawn.
		if (outputWidth == 0 || outputHeight == 0) return;

		int ySrcOffs = 0;
		int xSrcOffs = 0;

		// Calculate the step in the source (16.16 fixed point)
		int step = height * 65536 / outputHeight;
		// Example: 16 source pixels drawn 32 wide give xstep 16*65536/32 = 32768, which is half a
		// source pixel per output pixel.
		int xstep = width * 65536 / outputWidth;

		x += g.getTranslateX();
		y += g.getTranslateY();

		int startx = x - viewX;
		int starty = y - viewY;
		int clipMinX = clipLeft - viewX;
		int clipMinY = clipTop - viewY;
		int clipMaxX = clipRight - viewX;
		int clipMaxY = clipBottom - viewY;

		if (clipMinX < 0) {
			clipMinX = 0;
		}

		if (clipMaxX > bufferWidth) {
			clipMaxX = bufferWidth;
		}

		if (clipMinY < 0) {
			clipMinY = 0;
		}

		if (clipMaxY > bufferHeight) {
			clipMaxY = bufferHeight;
		}

		// Clip at the top
		if (starty < clipMinY) {
			outputHeight += starty - clipMinY;
			if (outputHeight <= 0) return;
			// Skipped output rows advance the source by the same number of steps, so clipping does
			// not shift the image.
			ySrcOffs += (clipMinY - starty) * step;

			starty = clipMinY;
		}

		// Clip the height at the bottom
		if (starty + outputHeight > clipMaxY) {
			outputHeight = clipMaxY - starty;
			if (outputHeight <= 0) return;
		}

		if (startx < clipMinX) {
			outputWidth += startx - clipMinX;
			if (outputWidth <= 0) return;
			xSrcOffs += (clipMinX - startx) * xstep;

			startx = clipMinX;
		}

		// Clip the width at the right
		if (startx + outputWidth > clipMaxX) {
			outputWidth = clipMaxX - startx;
			if (outputWidth <= 0) return;
		}

		int offs = starty * bufferWidth+startx;
		final int mod = bufferWidth - outputWidth;

		// Mirroring starts at the far edge of the last source pixel, ((width-1) << 16) + 0xffff,
		// minus any clip offset, and walks back with a negated step.
		if (flipX) {
			xSrcOffs = ((width - 1) << 16) + 0xffff - xSrcOffs;
			xstep = -xstep;
		} else if (flipY) {
			ySrcOffs = ((height - 1) << 16) + 0xffff - ySrcOffs;
			step = -step;
		}

		ensureBuffers();

		if (packed) {
			final int pwidth = (width + 1) >> 1;
			for (int sy = outputHeight; sy > 0; sy--) {
				// The integer part of the source y picks the row. In packed data srcX >> 17 is the
				// byte (pixel / 2), and bit 16, the pixel's lowest bit, picks the high nibble for
				// even pixels and the low nibble for odd ones.
				int rowStart = (ySrcOffs >> 16) * pwidth;
				int srcX = xSrcOffs;
				for (int sx = outputWidth; sx > 0; sx--) {
					int color;
					if ((srcX & 0x10000) == 0) {
						color = palette[data[rowStart + (srcX >> 17)] & 0xf0];
					} else {
						color = palette[data[rowStart + (srcX >> 17)] & 0xf];
					}
					if (color != 0) {
						frameBuffer[offs] = color;
					}
					offs++;
					srcX += xstep;
				}
				ySrcOffs += step;
				offs += mod;
			}
		} else {
			for (int sy = outputHeight; sy > 0; sy--) {
				int rowStart = (ySrcOffs >> 16) * width;
				int srcX = xSrcOffs;
				for (int sx = outputWidth; sx > 0; sx--) {
					int color;
					if ((color = palette[data[rowStart + (srcX >> 16)]]) != 0) {
						frameBuffer[offs] = color;
					}
					offs++;
					srcX += xstep;
				}
				ySrcOffs += step;
				offs += mod;
			}
		}

		frameDirty = true;
	}

	public int getWidth() {
		return super.getWidth();
	}

	/**
	 * A fixed height of 160 pixels is used by all layout, the frame buffer and the message area,
	 * whatever the canvas reports.
	 */
	public int getHeight() {
		return 160;
	}

	/**
	 * Backlight control does nothing here, though setOption still calls it for the light option.
	 */
	public void setBacklight(int n, boolean on) {
	}

	/**
	 * Loads the sine table and lays out the screen: the progress bar sits in the middle third of
	 * the width, 20 pixels above the bottom, and the sound icon goes in the bottom-right corner.
	 * It then writes the key tables again and sizes the option array.
	 */
	public void configure(GameMidlet app) {
		init(app);
		sineTable=GameMidlet.loadResource(5);

		progressX = getWidth()/3;
		progressY = getHeight() - 20;
		progressWidth = getWidth()/3;
		progressHeight=6;
		progressColor = 0xffffff;
		backgroundColor = 0;
		soundIconWidth = 10;
		soundIconHeight= 7;
		soundIconX = getWidth()-soundIconWidth;
		soundIconY = getHeight()-soundIconHeight;
		keyMasks[0]=8388608;
		keyMasks[1]=327680;
		keyMasks[2]=262144;
		keyMasks[3]=393216;
		keyMasks[4]=65536;
		keyMasks[5]=1048576;
		keyMasks[6]=131072;
		keyMasks[7]=589824;
		keyMasks[8]=524288;
		keyMasks[9]=655360;
		keyMasks[10]=4194304;
		keyMasks[11]=16777216;
		keyCodes[0]=Canvas.KEY_NUM0;
		keyCodes[1]=Canvas.KEY_NUM1;
		keyCodes[2]=Canvas.KEY_NUM2;
		keyCodes[3]=Canvas.KEY_NUM3;
		keyCodes[4]=Canvas.KEY_NUM4;
		keyCodes[5]=Canvas.KEY_NUM5;
		keyCodes[6]=Canvas.KEY_NUM6;
		keyCodes[7]=Canvas.KEY_NUM7;
		keyCodes[8]=Canvas.KEY_NUM8;
		keyCodes[9]=Canvas.KEY_NUM9;
		keyCodes[10]=Canvas.KEY_STAR;
		keyCodes[11]=Canvas.KEY_POUND;
		keyCodes[12]=NO_CODE;
		keyCodes[13]=-11;
		keyCodes[14]=-7;
		keyCodes[15]=-6;
		keyCodes[16]=-3;
		keyCodes[17]=-4;
		// Index 18 is skipped, so it keeps -1 from the field initializer.
		keyCodes[19]=-2;
		keyCodes[20]=-5;
		keyCodes[21]=-8;
		keyCodes[22]=Canvas.KEY_STAR;
		keyCodes[23]=Canvas.KEY_NUM0;
		keyCodes[24]=Canvas.KEY_POUND;
		cheatCount=0;
		cheatCodes = new int[10];
		initOptionSlots();
	}

	/**
	 * Numbers the option slots: sound effects take slot 0 and any extraOptions follow. The
	 * returned length sizes optionStates.
	 */
	int initOptionSlots() {
		int len = 0;
		sfxOption = len++;
		if (extraOptions != null) len += extraOptions.length;

		optionStates= new boolean[len];
		return len;
	}

	public boolean[] getOptionStates() {
		return optionStates;
	}

	/**
	 * Reads the saved flags from the "cfg" record, one '1' or '0' per option, falling back to all
	 * on. Extra characters are ignored, and options beyond the string's length stay false.
	 */
	void loadOptions() {
		int i;
		String opts = app.readRecord("cfg");
		if (opts == null) {
			opts = "1111";
		}

		for (i=0;i<Math.min(opts.length(),optionStates.length);i++){
			optionStates[i] = opts.charAt(i) == '1';
		}
		applyOptions(optionStates);
	}

	/**
	 * Writes optionStates back in the same one-character-per-option form that loadOptions reads.
	 */
	void saveOptions() {
		StringBuffer opts;
		int i;

		opts = new StringBuffer();
		for (i=0;i<optionStates.length;i++){
			opts.append(optionStates[i] ? '1' : '0');
		}
		app.writeRecord("cfg",opts.toString(),true);
	}

	/**
	 * Runs every option through updateOption, from the last index down, so that the music/sound
	 * exclusion and the list icons are refreshed.
	 */
	public void applyOptions(boolean [] optionStates){
		int i;
		for (i=optionStates.length-1;i>=0;i--){
			updateOption(i,optionStates[i]);
		}
	}

	/**
	 * Stores the flag and mirrors it into the midlet. Turning music or sound effects on turns the
	 * other off through updateOption, which also updates its list icon; turning either off stops
	 * the players.
	 */
	public void setOption(int i, boolean on){
		optionStates[i] = on;
		if (i==musicOption) {
			app.musicEnabled=on;
			/*
			 * Entweder Music oder SFX
			 */
			if (on && sfxOption != -1 && app.soundEnabled) {
				updateOption(sfxOption,false);
			}

			if (!on) stopSounds(1);
		}
		else if (i==sfxOption){
			app.soundEnabled=on;
			/*
			 * Entweder Music oder SFX
			 */
			if (on && musicOption != -1 && app.musicEnabled) {
				updateOption(musicOption,false);
			}

			if (!on) stopSounds(0);
		} else if (i==vibrateOption) {
			app.vibrationEnabled=on;
		} else if (i==lightOption) {
			app.lightEnabled=on;
			setBacklight(0,on);
		}
	}

	public boolean isOptionOn(int i) {
		return optionStates[i];
	}

	/**
	 * Tries the resource as a PNG by name first. If that fails, it loads the raw bytes by number
	 * and decodes them, and throws IOException when neither gives an image.
	 */
	public Image loadImage(int n) throws IOException {
		try{
			Image img = Image.createImage(GameMidlet.resourceName(n,"png"));
			if (img != null) return img;
		}catch (Exception e){}
		byte [] im = GameMidlet.loadResource(n);
		if (im != null){
			return Image.createImage(im,0,im.length);
		}
		throw new IOException();
	}

	/**
	 * fps must be above 0. 15 gives 66 ms because of integer division.
	 */
	public void setFps(int fps){
		frameDelayMs=1000 / fps;
	}

	/**
	 * Body of both long-lived threads, chosen by identity. The first menu thread shows the splash
	 * and then loads everything; loadLevelData ends with changeState(1), which clears menuThread,
	 * so after a successful load the blink loop below exits at once. Later menu threads skip
	 * loading and redraw every 250 ms with the blink toggled.
	 */
	public void runLoop(){
		Thread current=Thread.currentThread();

		if (current==menuThread){
			if (!initDone) {
				buildProgressImages();
				try {
					loadLevelData();
					initDone=true;
				} catch (Exception e) {
				}
				if (exitCommand != null) addCommand(exitCommand);
			}
			while (Thread.currentThread()==menuThread) {
				try{
					Thread.sleep(250);
				}catch(Exception e){}
				blinkPhase=!blinkPhase;

				flushFrame();
			}
		} else if (current==gameThread) {
			// Splash-only images are dropped under the canvas lock, so the synchronized paintFrame
			// cannot run in the middle of the release, and memory is reclaimed before play starts.
			synchronized(this){
				soundIcon=null;
				progressBarImage=null;
				System.gc();
			}
			gameLoop();
		}
	}

	/**
	 * Redraws immediately so that the bar advances while loading runs on the same thread.
	 */
	public void setLoadProgress(int percent) {
		loadProgress=percent;
		flushFrame();
	}

	public void paintState(Graphics g){
	}

	private final void drawSplash(Graphics g){
		g.setColor(backgroundColor);
		g.fillRect(0,0,getWidth(),getHeight());
		if (splashImage != null){
			g.drawImage(splashImage,(getWidth()-splashImage.getWidth())/2, (getHeight()-splashImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * In the splash state, once loading is done, the saved crop in progressBarImage covers the bar
	 * area and the sound prompt is drawn.
	 */
	public synchronized void paintFrame(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		if (state == 7) {
			if (splashImage != null) {
				drawSplash(g);
			}

			if (initDone) {
				if (progressBarImage != null) {
					g.drawImage(progressBarImage, progressX, progressY, Graphics.TOP | Graphics.LEFT);
				}
				drawSoundIcon(g);
			} else {
				/*
				 * Draw Load progress
				 */
				if (loadProgress > 0) {
					g.setColor(progressColor);
					// The fill is (percent-1)/100 of the bar width. With a 60-pixel bar, 50
					// percent fills 49*60/100 = 29 pixels.
					g.fillRect(progressX,progressY,((loadProgress-1)*progressWidth)/100,progressHeight);
					g.setColor(backgroundColor);
					g.drawRect(progressX, progressY, progressWidth-1, progressHeight-1);
				}
			}
		} else {
			paintState(g);
		}
	}

	/**
	 * Switches with blinkPhase between a small downward triangle (five shrinking lines, each with
	 * a one-pixel shadow) and the saved background crop in soundIcon. The triangle appears only
	 * while backCommand is null.
	 */
	public void drawSoundIcon(Graphics g) {
		int i;
		if (blinkPhase && backCommand == null) {
			for (i=0;i<5;i++) {
				/*
				 * Draw the arrow
				 */
				g.setColor(backgroundColor);
				g.drawLine(soundIconX+i+1,soundIconY+i+1,soundIconX+9-i,soundIconY+i+1);
				g.setColor(progressColor);
				g.drawLine(soundIconX+i,soundIconY+i,soundIconX+8-i,soundIconY+i);
			}
		} else {
			if (soundIcon != null){
				g.drawImage(soundIcon, soundIconX, soundIconY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Shows splash 0 for four seconds, then splash 2, and copies from it the regions behind the
	 * progress bar and the sound icon into small images. Drawing those images later covers the bar
	 * and the triangle with the splash pixels that were there. Failures are ignored and leave the
	 * images null.
	 */
	public void buildProgressImages() {
		try {
			splashImage=loadSprite(0);
			flushFrame();
			Thread.sleep(4000);
		} catch (Exception e) {

		}
		try {
			splashImage=loadSprite(2);
			progressBarImage = Image.createImage(progressWidth,progressHeight);
			Graphics g= progressBarImage.getGraphics();
			g.setColor(backgroundColor);
			g.fillRect(0,0,progressWidth,progressHeight);
			g.drawImage(splashImage,(getWidth()-splashImage.getWidth())/2-progressX, (getHeight()-splashImage.getHeight())/2 - progressY, Graphics.TOP | Graphics.LEFT);

			soundIcon = Image.createImage(soundIconWidth,soundIconHeight);
			g= soundIcon.getGraphics();
			g.setColor(backgroundColor);
			g.fillRect(0,0,soundIconWidth,soundIconHeight);
			g.drawImage(splashImage,(getWidth()-splashImage.getWidth())/2 - soundIconX, (getHeight()-splashImage.getHeight())/2 - soundIconY, Graphics.TOP | Graphics.LEFT);

			flushFrame();
		} catch (Exception e) {
			/*
			 * Ignore it
			 */
		}
	}

	/**
	 * The state to enter after a restart comes from the midlet's score submission with the current
	 * money.
	 */
	public int getRestartState() {
		return app.submitScore(getScore());
	}

	public void resetTimer() {
		lastTickMs=System.currentTimeMillis();
	}

	/**
	 * Per-frame loop of the game thread. A thread started after a pause, with pendingState 2, goes
	 * to the menu state 8 unless resumeRequested was set.
	 */
	public void gameLoop(){
		resetTimer();

		if (pendingState == 2) {
			pendingState=-1;
			if (!resumeRequested) {
				changeState(8);
				return;
			}
			resumeRequested = false;
		}

		while(Thread.currentThread()==gameThread){
			long startMs=System.currentTimeMillis();

			// dt is measured between frame starts, so it includes sleep and drawing time.
			long dt=(int)(startMs-lastTickMs);
			lastTickMs=startMs;

			elapsedMs+=dt;

			// toggles every 250ms
			blinkPhase = ((elapsedMs / 250) & 1)== 0;

			if (restartRequested) {
				changeState(getRestartState());
				lastState=1;
				return;
			}

			try{
				update(dt);
			}catch(Exception e){
				return;
			}

			// Pressed-key bits are cleared after each update, so a press is seen as an event by a
			// single update.
			inputHeld=0;

			flushFrame();

			try{
				if (frameDelayMs >0){
					// Sleeps for what is left of the frame, but at least 5 ms. With 66 ms per
					// frame, a 20 ms frame sleeps 46 ms and a 70 ms frame still sleeps 5.
					Thread.sleep(Math.max(5L,frameDelayMs-(System.currentTimeMillis() - startMs)));
					continue;
				}
				Thread.yield();
			}catch(Exception e){}
		}
	}

	public int getState(){
		return state;
	}

	/**
	 * Does nothing if d is already shown. Otherwise it records whether the canvas itself is now on
	 * screen, which pauseGame checks.
	 */
	public void setDisplay(Displayable d) {
		Display display=Display.getDisplay(app);
		if (display.getCurrent()==d) return;

		onDisplay = (d == this);

		if (display!=null){
			display.setCurrent(d);
		}
	}

	/**
	 * Stops the running threads by clearing their fields and drops all key state before switching.
	 * Case 1 swaps the exit command for back and falls into 8 (main menu). Case 9 loads the
	 * splash, shows it and falls into 7, which starts a new menu thread. state is assigned last,
	 * except that case 9 sets it early so that flushFrame paints the splash.
	 */
	public void changeState(int state){
		lastState=this.state;
		stopThreads();
		inputHeld=0;
		inputState=0;
		restartRequested=false;

		switch(state){
			case 1:
				if (exitCommand != null) {
					removeCommand(exitCommand);
					addCommand(backCommand);
				}
			case 8:
				splashImage=null;
				buildMainMenu();
				showMainMenu();
				break;
			case 2:
				// The first entry into play picks new game or continue based on whether a save
				// exists; re-entry calls onResume instead.
				if (!gameStarted) {
					if (!hasSaveGame()) {
						setNewGameFlags();
					} else {
						setContinueFlags();
					}
				} else {
					onResume();
				}

				// Leaving play later returns to the main menu state.
				lastState=8;

				gameStarted=true;

				startThread();
				showCanvas();
				break;
			case 3:
				buildScoresForm();
				break;
			case 4:
				showHelp();
				break;
			case 5:
				showCredits();
				break;
			case 6:
				buildOptionsList();
				break;
			case 9:
				try {
					splashImage = loadSprite(-1);
				}
				catch (Exception e){}
				this.state=state;
				flushFrame();

				/* no break here!*/
			case 7:
				setDisplay(this);
				menuThread=new Thread(this);
				menuThread.start();
				break;
			default:
				break;
		}
		this.state=state;
	}

	public void onResume() {
	}

	public void onKeysPressed(long keys){
		handleKeys(keys);
	}

	public void onKeysReleased(long keys) {
	}

	/**
	 * During the splash, a key goes to the main menu once loading is done. In play, bit 0x4000 or
	 * 0x2000 leaves for the menu; the back and exit commands send 0x4000.
	 */
	public void handleKeys(long keys) {
		if (state == 7) {
			if (initDone) {
				changeState(1);
			}
		} else if (state == 2) {
			if ((keys & 0x4000L)>0 || (keys & 0x2000L)>0){
				changeState(8);
			}
		}
	}

	public long getInputState() { return inputState;}
	public long getInputHeld() { return inputHeld;}

	/**
	 * Builds the mask from every index whose code matches, plus keyMasks for the first twelve.
	 * KEY_NUM5 gives bit 5 (0x20) from bitMasks and 0x100000 from keyMasks, so 5 counts both as
	 * digit 5 and as the use key. KEY_STAR matches indices 10 and 22.
	 */
	int keyToMask(int code){
		int i,res;
		res=0;
		for(i=0;i<keyCodes.length;i ++) {
			if (code == keyCodes[i]) res|=bitMasks[i];
		}
		for(i=0;i<keyMasks.length;i ++) {
			if (code == keyCodes[i]) res|=keyMasks[i];
		}
		return res;
	}

	/**
	 * Digits shift into keySequence one nibble at a time, so pressing 1, 2, 3 gives 0x123. Any
	 * other key clears the sequence, and because key stays 0 the shift then stores 0.
	 */
	public void keyPressed(int code) {
		int key=0;
		switch(code){
			case Canvas.KEY_POUND: key=11;break;
			case Canvas.KEY_STAR: key=10;break;
			case Canvas.KEY_NUM0:key=0;break;
			case Canvas.KEY_NUM1:key=1;break;
			case Canvas.KEY_NUM2:key=2;break;
			case Canvas.KEY_NUM3:key=3;break;
			case Canvas.KEY_NUM4:key=4;break;
			case Canvas.KEY_NUM5:key=5;break;
			case Canvas.KEY_NUM6:key=6;break;
			case Canvas.KEY_NUM7:key=7;break;
			case Canvas.KEY_NUM8:key=8;break;
			case Canvas.KEY_NUM9:key=9;break;
			default:keySequence=0;break;
		}
		// remember the last keys, one per nibble
		keySequence = keySequence << 4 | key;
		for (int i=0;i<cheatCount;i ++){
			if (cheatCodes[i] == keySequence){
				onKey(i);
				keySequence=0;
				break;
			}
		}

		// The mask goes into both sets: inputHeld until the frame's update has read it, and
		// inputState until the key is released.
		int mask = keyToMask(code);
		inputHeld|=mask;
		inputState|=mask;

		if (mask!=NO_CODE) onKeysPressed(mask);
	}

	public void onKey(int i){
	}

	/**
	 * Only the held set is cleared, so a press released before the next frame is still seen once
	 * through inputHeld.
	 */
	public void keyReleased(int code) {
		int mask = keyToMask(code);
		inputState&=~mask;

		if (mask!=NO_CODE) onKeysReleased(mask);
	}

	void startThread() {
		gameThread=new Thread(this);
		gameThread.setPriority(Thread.MIN_PRIORITY);
		gameThread.start();
	}

	public void resumeState() {
		changeState(lastState);
	}

	/**
	 * Threads are not interrupted. Their loops compare the current thread with these fields and
	 * finish at the next check.
	 */
	public void stopThreads() {
		gameThread=null;
		menuThread=null;
	}

	public void quitApp() {
		app.destroyApp(true);
	}

	/**
	 * On return to the screen, a paused splash (7 or 9) gets a new menu thread. A paused game gets
	 * a new game thread if none is running, and gameLoop then handles the pending state.
	 */
	public void showNotify() {
		if (initDone) {
			if (pendingState != 7 && pendingState != 9) {
				if (pendingState == 2 && gameThread==null) {
					startThread();
				}
			} else {
				menuThread=new Thread(this);
				menuThread.start();
				pendingState=-1;
			}
		}
	}

	/**
	 * Acts only when loading is done and the canvas was on screen, and remembers the state for
	 * showNotify.
	 */
	public void pauseGame() {
		if (initDone && onDisplay) {
			stopThreads();
			pendingState=state;
			onDisplay = false;
		}
	}

	public String getText(int n){
		return app.getText(n);
	}

	/**
	 * gameLoop picks this up on its next iteration.
	 */
	public void requestRestart(){
		gameStarted=false;
		restartRequested=true;
	}

	public void handleCommand(Command c, Displayable d) {
		if (c == backCommand || c == exitCommand) handleKeys(16384L);
	}

	/**
	 * Sets up the player pool with five slots, one prefetched player at a time, eviction allowed
	 * and a 32000-byte budget for loaded sounds.
	 */
	public void start(GameMidlet app){
		configure(app);
		this.app = app;
		growPlayerArrays(5);
		maxPlayers=1;
		allowEvict=true;
		maxMemory=32000;
	}

	public void playSound(int channel, int id, int loops, boolean loop){
		playSound(channel,id,loops,loop,100);
	}

	/**
	 * Channel 0 plays only with sound effects on, and channel 1 or above only with music on; a
	 * negative channel plays when either is on. Any playing sound is stopped first, and all
	 * failures are swallowed.
	 */
	public void playSound(int channel, int id, int loops, boolean loop, int volume){
		if (channel == 0 && !app.soundEnabled
				|| channel >= 1 && !app.musicEnabled
				|| !app.soundEnabled
				&& !app.musicEnabled
				) return;

		try {
			stopAllSounds();
			int playerId=preparePlayer(id);

			playerLoop[playerId]=loop;
			loopRemaining = loops;
			// loops becomes the player's loop count and is also kept in loopRemaining for
			// playerUpdate.
			players[playerId].setLoopCount(loops);

			if (volume < 100) {
				try {
					VolumeControl vc=(VolumeControl)players[playerId].getControl("VolumeControl");
					vc.setLevel(volume);
				}catch(Exception e){}
			}

			try {
				players[playerId].setMediaTime(0);
			}catch(Exception e){}
			players[playerId].start();
			playerUseCount[playerId]++;

			soundPlaying=true;
		}
		catch (Exception e) {}

	}

	/**
	 * Stops every pooled player and clears the playing flag.
	 */
	public void stopSounds(int n){
		loopRemaining=0;
		for (int i=0;i<playerCount;i++){
			Player p=players[i];
			if (p != null) {
				try {
					p.stop();
				} catch (MediaException e) {}
			}
		}
		soundPlaying=false;
	}

	public void stopAllSounds(){
		stopSounds(0);
	}

	/**
	 * For looping slots, an end of media with loopRemaining -1 is ignored. Any other end or stop
	 * counts one play down and releases the slot when none remain. playJingle passes loops 1 with
	 * loop true, so the first end releases the slot and its memory.
	 */
	public void playerUpdate(Player p, String event, Object eventData) {
		int i;

		if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.DEVICE_UNAVAILABLE)
				|| event.equals(PlayerListener.CLOSED)
				) {
			for(i=0;i<playerCount;i ++){
				if (players[i]==p) break;
			}
			if (i < playerCount) {
				if (playerLoop[i]){

					if (event.equals(PlayerListener.END_OF_MEDIA) && loopRemaining == -1){
						return;
					} else {
						loopRemaining--;
						if (loopRemaining > 0) {
							return;
						} else {
							playerLoop[i]=false;
							releasePlayer(playerSounds[i]);
						}
					}
				}
			}
			soundPlaying=false;
		}
	}

	/**
	 * Returns the slot for a sound id, loading the bytes once. Bytes found by number use the
	 * midlet's sound format minus 3 as the MIME index; otherwise each extension is tried in table
	 * order and the first hit sets it. The stream is rewound so a recreated player reads from the
	 * start, and the timer is reset so load time is not passed to the next update as frame time.
	 */
	public int preparePlayer(int id) throws MediaException, IOException {
		int slot = findPlayer(id);
		if (slot == -1) {
			slot = allocPlayerSlot();
			playerSounds[slot] = (short) id;
			playerUseCount[slot] = 0;
		}
		if (streams[slot] == null) {
			byte[] bytes = GameMidlet.loadResource(id);
			int format;
			if (bytes == null) {
				for (format = 0; format < soundExtensions.length; format++) {
					bytes = GameMidlet.readResource(GameMidlet.resourceName(id, soundExtensions[format]));
					if (bytes != null) {
						break;
					}
				}
				if (bytes == null) {
					throw new IOException();
				}
			} else {
				format = app.soundFormat() - 3;
			}
			bytesLoaded += bytes.length;
			streams[slot] = new ByteArrayInputStream(bytes);
			mimeIndex[slot] = format;
		}
		streams[slot].reset();
		if (players[slot] == null) {
			players[slot] = Manager.createPlayer(streams[slot], soundMimeTypes[mimeIndex[slot]]);
			players[slot].addPlayerListener(this);
		}
		prefetchPlayer(slot);
		resetTimer();
		return slot;
	}

	/**
	 * Closes the slot's player and subtracts the stream's full size from the budget, since a
	 * rewound byte-array stream reports all its bytes as available. An id of 0 frees the slot for
	 * reuse, and playerCount shrinks only when it was the last slot.
	 */
	public void releasePlayer(int id) {
		int slot = findPlayer(id);
		if (slot != -1) {
			try {
				freePlayer(slot, false);
				if (streams[slot] != null) {
					streams[slot].reset();
					bytesLoaded -= streams[slot].available();
				}
				streams[slot] = null;
				playerSounds[slot] = 0;
				if (slot == playerCount - 1) {
					playerCount--;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Copies the first playerCount entries into new arrays of size n.
	 */
	private void growPlayerArrays(int n) {
		Player [] oldPlayers=players;
		boolean [] oldPlayerLoops=playerLoop;
		short[] oldPlayerSounds=playerSounds;
		short[] oldPlayerUseCount=playerUseCount;
		InputStream [] oldStreams=streams;
		int [] oldMimeIndex=mimeIndex;

		players= new Player[n];
		playerSounds=new short[n];
		playerLoop=new boolean[n];
		playerUseCount=new short[n];
		streams=new InputStream[n];
		mimeIndex=new int[n];

		if (oldPlayers != null) {
			System.arraycopy(oldPlayers,0,players,0,playerCount);
			System.arraycopy(oldPlayerLoops,0,playerLoop,0,playerCount);
			System.arraycopy(oldPlayerSounds,0,playerSounds,0,playerCount);
			System.arraycopy(oldPlayerUseCount,0,playerUseCount,0,playerCount);
			System.arraycopy(oldStreams,0,streams,0,playerCount);
			System.arraycopy(oldMimeIndex,0,mimeIndex,0,playerCount);
		}
		playerCapacity=n;
	}

	private int findPlayer(int id) {
		int i;
		for (i = 0; i < playerCount && playerSounds[i] != id; i++) {}
		if (i < playerCount) {
			return i;
		}
		return -1;
	}

	/**
	 * Reuses the first slot whose id is 0 or below; otherwise it appends a slot, growing the
	 * arrays by five when they are full.
	 */
	private int allocPlayerSlot() {
		int i;
		for (i = 0; i < playerCount && playerSounds[i] > 0; i++) {}
		if (i == playerCount) {
			if (playerCount == playerCapacity) {
				growPlayerArrays(playerCapacity + 5);
			}
			playerCount++;
		}
		return i;
	}

	/**
	 * Before prefetching, evicts the least-used other player while the prefetched count is at
	 * maxPlayers or bytes are over budget. Normally only prefetched or started players qualify,
	 * but over budget any player does, and with no victim left it returns without prefetching.
	 * With maxPlayers 1 and one prefetched player, preparing a second sound frees the first.
	 */
	private void prefetchPlayer(int slot) {
		int playerState = players[slot].getState();
		if (playerState != Player.PREFETCHED && playerState != Player.STARTED) {
			// free the least used players until there is room
			while (preparedCount >= maxPlayers || bytesLoaded > maxMemory) {
				int victim = -1;
				int minUse = Integer.MAX_VALUE;
				for (int i = 0; i < playerCount; i++) {
					if (slot != i && players[i] != null) {
						int otherState = players[i].getState();
						if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || bytesLoaded > maxMemory)
								&& playerUseCount[i] < minUse) {
							victim = i;
							minUse = playerUseCount[i];
						}
					}
				}
				if (victim == -1) {
					return;
				}
				freePlayer(victim, allowEvict);
			}
			try {
				players[slot].prefetch();
				preparedCount++;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With keep, the player is stopped and deallocated but kept; otherwise it is closed and its
	 * slot cleared. Being over the byte budget forces the close and also drops the stream bytes.
	 */
	private void freePlayer(int slot, boolean keep) {
		int playerState = players[slot].getState();
		if (playerState == Player.PREFETCHED || playerState == Player.STARTED) {
			preparedCount--;
		}
		if (bytesLoaded > maxMemory) {
			keep = false;
		}
		if (keep) {
			try {
				players[slot].stop();
				players[slot].deallocate();
			} catch (Exception e) {}
		} else {
			players[slot].close();
			players[slot] = null;
		}
		if (bytesLoaded > maxMemory) {
			try {
				streams[slot].reset();
				bytesLoaded -= streams[slot].available();
				streams[slot] = null;
			} catch (Exception e) {}
		}
	}

	/**
	 * Sets up sound, commands, menu texts and icons, and the confirm form. It builds help text
	 * from ids 200, 199 and 198 in that order, and the about form with the version from the
	 * application properties.
	 */
	public void loadStrings(GameMidlet app) {
		start(app);
		createCommands();
		helpText = app.getText(2);
		optionsText = app.getText(19);
		scoresText = app.getText(1);
		quitText = app.getText(9);
		newGameText = app.getText(40);
		buildConfirmForm();
		// Seven menu icons from resources 6 to 12; a failed load leaves a null entry.
		menuIcons = new Image[7];
		for (int i = 0; i < menuIcons.length; i++) {
			menuIcons[i] = loadIcon(6 + i);
		}
		String text = app.getText(200);
		String text1 = app.getText(199);
		String text2 = app.getText(198);
		if (text1 != null) {
			text = new StringBuffer().append(text).append(text1).toString();
		}
		if (text2 != null) {
			text = new StringBuffer().append(text).append(text2).toString();
		}
		buildHelpForm(text);
		aboutText = app.getText(10);
		aboutForm = new Form(app.getText(10));
		appendText(aboutForm, new StringBuffer().append(app.getText(42)).append(app.getAppProperty("MIDlet-Version"))
				.append("\n(2005/03/11 18:29h)").toString());
		aboutForm.setCommandListener(this);
		aboutForm.addCommand(okCommand);
	}

	public void buildConfirmForm() {
		confirmForm = new Form(app.getText(40));
		confirmForm.append(app.getText(41));
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
	}

	public void createCommands() {
		yesCommand = new Command(app.getText(35), Command.OK, 0);
		noCommand = new Command(app.getText(12), Command.BACK, 0);
		okCommand = new Command(app.getText(12), Command.BACK, 0);
	}

	/**
	 * Rebuilds the main list each time. The first entry's text depends on gameStarted and whether
	 * a save exists. commandAction matches entries with == against these String fields.
	 */
	public synchronized void buildMainMenu() {
		boolean saved = hasSaveGame();
		mainMenu = new List(app.getText(201), List.IMPLICIT);
		startText = app.getText(gameStarted ? 0 : saved ? 13 : 31);
		mainMenu.append(startText, menuIcons[0]);
		if (saved || gameStarted) {
			mainMenu.append(newGameText, menuIcons[0]);
		}
		// entries come in triples: text, icon, flags
		Vector items = getExtraMenuItems();
		if (items != null) {
			for (int i = 0; i < items.size() / 3; i++) {
				int flags = ((Integer) items.elementAt(i * 3 + 2)).intValue();
				// Flag bit 1 shows an extra entry before a game starts, and bit 2 while one runs.
				if (!gameStarted && (flags & 1) == 1 || gameStarted && (flags & 2) == 2) {
					mainMenu.append((String) items.elementAt(i * 3), (Image) items.elementAt(i * 3 + 1));
				}
			}
		}
		mainMenu.append(helpText, menuIcons[1]);
		mainMenu.append(optionsText, menuIcons[2]);
		mainMenu.append(scoresText, menuIcons[3]);
		mainMenu.append(aboutText, menuIcons[1]);
		mainMenu.append(quitText, menuIcons[4]);
		mainMenu.setCommandListener(this);
		if (extraMenuCommand != null) {
			mainMenu.addCommand(extraMenuCommand);
		}
	}

	public Vector getExtraMenuItems() {
		return null;
	}

	Image loadIcon(int i) {
		try {
			return loadSprite(i);
		} catch (Exception e) {
			return null;
		}
	}

	public void showConfirm() {
		setDisplay(confirmForm);
	}

	public void buildScoresForm() {
		Form form = new Form(app.getText(1));
		StringBuffer buffer = new StringBuffer();
		// One line per stored score: rank, name and value.
		for (int i = 0; i < app.scoreCount; i++) {
			buffer.append(i + 1);
			buffer.append(". ");
			buffer.append(app.scoreNames[i]);
			buffer.append(" ");
			buffer.append(app.scoreValues[i]);
			buffer.append("\n");
		}
		form.append(buffer.toString());
		form.addCommand(okCommand);
		form.setCommandListener(this);
		setDisplay(form);
	}

	public void buildHelpForm(String text) {
		helpForm = new Form(app.getText(2));
		appendText(helpForm, text);
		helpForm.setCommandListener(this);
		helpForm.addCommand(okCommand);
	}

	void appendText(Form form, String text) {
		try {
			form.append(text);
		} catch (Exception e) {}
	}

	public void showMainMenu() {
		setDisplay(mainMenu);
	}

	public void showCanvas() {
		setDisplay(this);
	}

	public void showHelpForm() {
		Item item = helpForm.get(0);
		helpForm.delete(0);
		helpForm.append(item);
		setDisplay(helpForm);
	}

	public void showCredits() {
		setDisplay(aboutForm);
	}

	/**
	 * Appends entries in option order. updateOption uses the option index as the list position,
	 * which matches while the present options have consecutive indices from 0. After showing the
	 * list, applyOptions sets each entry's on or off icon.
	 */
	public void buildOptionsList() {
		optionsList = new List(app.getText(19), List.IMPLICIT);
		if (musicOption != -1) {
			optionsList.append(app.getText(3), null);
		}
		if (sfxOption != -1) {
			optionsList.append(app.getText(4), null);
		}
		if (vibrateOption != -1) {
			optionsList.append(app.getText(5), null);
		}
		if (lightOption != -1) {
			optionsList.append(app.getText(6), null);
		}
		if (extraOptions != null) {
			for (int i = 0; i < extraOptions.length; i++) {
				optionsList.append(extraOptions[i], null);
			}
		}
		optionsList.setCommandListener(this);
		optionsList.addCommand(okCommand);
		setDisplay(optionsList);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {}
		applyOptions(optionStates);
	}

	/**
	 * menuIcons[6] marks an option as on and menuIcons[5] as off.
	 */
	public void updateOption(int i, boolean on) {
		setOption(i, on);
		if (optionsList != null) {
			String string = optionsList.getString(i);
			optionsList.set(i, string, menuIcons[on ? 6 : 5]);
		}
	}

	public void onMenuItem(String item) {}

	/**
	 * Quit, from the list or from menuCommand before a game, shows the confirm form titled with
	 * the quit text; yes quits, and no returns to lastState and restores the title. Yes on the
	 * new-game confirm starts a fresh game. List picks become state changes on a separate thread,
	 * and OK or no returns to lastState.
	 */
	public void commandAction(Command command, Displayable displayable) {
		handleCommand(command, displayable);
		if (displayable == mainMenu) {
			selectedText = mainMenu.getString(mainMenu.getSelectedIndex());
		}
		if (displayable == mainMenu && selectedText == quitText || command == menuCommand && !gameStarted && state != 7) {
			lastState = state;
			selectedText = quitText;
			confirmForm.setTitle(quitText);
			setDisplay(confirmForm);
			return;
		}
		if (displayable == confirmForm && selectedText == quitText) {
			if (command == yesCommand) {
				quitApp();
			} else {
				changeState(lastState);
				confirmForm.setTitle(app.getText(40));
			}
			return;
		}
		if (command != okCommand && command != noCommand) {
			if (command == yesCommand) {
				if (displayable == confirmForm) {
					setNewGameFlags();
					gameStarted = true;
					switchStateAsync(2);
				} else {
					changeState(1);
				}
			}
			if (displayable == optionsList) {
				int selectedIndex = optionsList.getSelectedIndex();
				if (command != List.SELECT_COMMAND) {
					return;
				}
				updateOption(selectedIndex, !isOptionOn(selectedIndex));
			} else if (displayable == mainMenu) {
				String string = mainMenu.getString(mainMenu.getSelectedIndex());
				if (string == startText) {
					switchStateAsync(2);
				} else if (string == newGameText) {
					lastState = 1;
					showConfirm();
				} else if (string == helpText) {
					switchStateAsync(4);
				} else if (string == scoresText) {
					switchStateAsync(3);
				} else if (string == aboutText) {
					switchStateAsync(5);
				} else if (string == optionsText) {
					switchStateAsync(6);
				} else if (string == quitText) {
					quitApp();
				} else {
					onMenuItem(string);
				}
			}
			return;
		}
		switchStateAsync(lastState);
	}

	/**
	 * changeState runs on a new thread so the command callback returns at once; run sends that
	 * thread to changeState.
	 */
	void switchStateAsync(int state) {
		nextState = state;
		commandThread = new Thread(this);
		commandThread.start();
	}

	public void run() {
		if (Thread.currentThread() == commandThread) {
			changeState(nextState);
		} else {
			runLoop();
		}
	}

	public void prepare(GameMidlet app) {
		loadStrings(app);
	}

	public int getScore() {
		return money;
	}

	/**
	 * A save counts only if the record exists, holds more than five characters, and progressLevel
	 * is 17 or less. The empty string written by deleteSave fails this check.
	 */
	public boolean hasSaveGame(){
		String gameStr = midlet.readRecord("savegame");
		return  gameStr != null && progressLevel <= 17 && gameStr.length() > 5;
	}

	public void hideNotify(){
		pauseGame();
		hideTicks = 0;
	}

	public void setContinueFlags(){
		needsLoad=true;
		isNewGame=false;
		isContinue=false;
	}

	public void setNewGameFlags() {
		needsLoad=true;
		isNewGame=true;
		isContinue=false;
	}

	/**
	 * prepare runs before midlet is assigned. This view is then registered as the sprite factory
	 * and on the midlet.
	 */
	public void attachMidlet(GameMidlet midlet) throws IOException{
		prepare(midlet);
		this.midlet=midlet;
		Sprite.spriteFactory = this;

		this.midlet.view=this;
	}

	/**
	 * Plays the sound once and lets playerUpdate release it afterwards.
	 */
	void playJingle(int id, int channel) {
		resetLevel();
		noop();
		playSound(channel, id, 1, true);
	}

	/**
	 * Money is kept at 0 or above.
	 */
	public void addMoney(int amount) {
		money += amount;
		if (money < 0) money = 0;
	}

	void wrapText(String msg) {
		mode = 2;
		int pos = 0;
		int line = -1;
		int wordPos = 0;
		int col = screenWidth + 1;
		try {
			messageLines = new String[60];
			messageScroll = 0;
			Font f = Font.getDefaultFont();

			// Number of lines that fit between the margins, trimmed below to the number produced.
			visibleLines = (screenHeight - textMarginY - bottomMargin)/lineHeight;

			while (pos < msg.length()) {
				if (col > screenWidth - textMarginX - wrapMargin) {
					// move the last partial word to a new line
					if (line != -1) {
						messageLines[line] = messageLines[line].substring(0, messageLines[line].length()-(pos - wordPos));
					}

					line++;
					messageLines[line] = "";
					col = 0;
					pos = wordPos;
					continue;
				}

				char ch = msg.charAt(pos);
				pos++;

				switch (ch) {
				default:
					messageLines[line] = new StringBuffer()
					.append(messageLines[line])
					.append(ch).toString();
					col += f.charWidth(ch);
					if (ch == ' ' || ch == '-') {
						wordPos = pos;
					}
					break;
				// Newline char
				case 0x0A:
					line++;
					messageLines[line] = "";
					col = 0;
					break;
				}
			}
			totalLines = line + 1;
			if (visibleLines > totalLines) visibleLines = totalLines;
		} catch (Exception e) {
			messageLines[0] = "Error";
		}
	}

	/**
	 * Each byte becomes two letters, high nibble first. 0x3F gives "DP", and -1 gives "PP" because
	 * the masks drop the sign.
	 */
	String encodeBytes(byte[] bytes) {
		int i;
		String s = new String();
		for (i = 0; i < bytes.length; i++) {
			int h = (bytes[i] >> 4) & 0xf;
			int l = (bytes[i]) & 0xf;
			s = new StringBuffer().append(s)
			.append(String.valueOf((char) (h + saveCharBase)))
			.append(String.valueOf((char) (l + saveCharBase)))
			.toString();
		}
		return s;
	}

	/**
	 * Inverse of encodeBytes: each pair of letters gives one byte.
	 */
	byte[] decodeBytes(String s) {
		int i;
		byte[] bytes = new byte[s.length() / 2];
		for (i = 0; i < s.length(); i += 2) {
			bytes[i >> 1] =
				(byte) (((s.charAt(i) - saveCharBase) << 4)
						+ (s.charAt(i + 1) - saveCharBase));
		}
		return bytes;
	}

	/**
	 * Saves only on the hub unless forced, never in mode -1 or mode 5, and only while both the
	 * player and the controlled sprite are alive.
	 */
	void saveGame(boolean force) {
		int i;

		if (!isTitleLevel() && !force) return;
		if (mode == -1 || mode == 5) return;
		if (playerSprite.health <= 0) return;
		if (activeSprite.health <= 0) return;

		// stores weapon, money, progressLevel, ammo and vehicles
		int[] bytes = new int[35];
		// Layout: 0 weapon, 1 money, 2 progressLevel, 3-5 ammo, 6-11 vehicles[0], 12-17
		// vehicles[1], 18 which of them is the player, 19-24 spareSprite, 25 active type, 26-31
		// the active sprite. 32 of the 35 ints are used, and startLevel reads them in the same
		// order.
		int k = 0;
		bytes[k++] = weaponIndex;
		bytes[k++] = money;
		bytes[k++] = progressLevel;

		for (i = 0; i < 3; i++)
			bytes[k + i] = ammo[i];

		k += 3;

		vehicles[0].save(bytes, k);
		k += 6;

		vehicles[1].save(bytes, k);
		k += 6;

		bytes[k++] = playerSprite == vehicles[0] ? 0 : 1;
		spareSprite.save(bytes, k);
		k += 6;

		/*
		 * 0: player, 1: spare, 2: any other sprite
		 */
		int activeType = 2;
		if (activeSprite == playerSprite) activeType = 0;
		if (activeSprite == spareSprite) activeType = 1;
		bytes[k++] = activeType;
		if (activeType == 2) activeSprite.save(bytes, k);
		k += 6;

		// Each int becomes four bytes, most significant first, so the record is 140 bytes, or 280
		// letters.
		byte[] bytes2 = new byte[bytes.length * 4];
		for (i = 0; i < bytes2.length; i += 4) {
			int v = bytes[i >> 2];
			bytes2[i + 0] = (byte) ((0xFF000000 & v) >> 24);
			bytes2[i + 1] = (byte) ((0x00FF0000 & v) >> 16);
			bytes2[i + 2] = (byte) ((0x0000FF00 & v) >> 8);
			bytes2[i + 3] = (byte) ((0x000000FF & v) >> 0);
		}
		midlet.writeRecord("savegame", encodeBytes(bytes2),
				true);
	}

	/**
	 * Resets cells, sprite lists and scrolling and places the hub marker, then restores the save
	 * or sets up a new game. With resume, the controlled sprite is put back at the heal point with
	 * full health.
	 */
	void startLevel(boolean newGame, boolean resume) {
		int i;
		needsLoad = false;
		lastTileX = -3;
		lastTileY = -3;
		scrollX = 0;
		scrollY = 0;

		// Clearing each cell's spawned flag lets updateCamera spawn the cell again.
		for (i = 0; i < cellData.length; i++) {
			cellData[i][0] = 0;
		}

		Sprite.enemies = new Vector();
		Sprite.pickups = new Vector();
		Sprite.effects = new Vector();
		Sprite.debris = new Vector();
		Sprite.reset();
		prepareLevel();
		sparkLines = new Vector();
		scriptSprites = new Sprite[10];

		anchorSprite = new Sprite(SpriteSheet.sprites[24], -100, -100, 0, 2, 0);
		anchorSprite.x = 256000;
		anchorSprite.y = 207360;

		if (hasSaveGame() && !newGame) {
			int[] bytes = SpriteSheet.toInts(decodeBytes(midlet.readRecord("savegame")));
			int k = 0;

			selectWeapon(bytes[k++]);
			money = bytes[k++];
			progressLevel = bytes[k++];
			currentLevel = -1;

			for (i = 0; i < 3; i++)
				ammo[i] = (short) bytes[k + i];

			k += 3;

			vehicles[0] = Sprite.load(bytes, k);
			k += 6;

			vehicles[1] = Sprite.load(bytes, k);
			k += 6;

			// Slot 18 picks the player sprite. A continue after death (resume) ignores the saved
			// active sprite and hands control to the player.
			playerSprite = vehicles[bytes[k++] == 0 ? 0 : 1];
			spareSprite = Sprite.load(bytes, k);
			spareSprite.tag = -1;
			k += 6;

			int t = bytes[k++];
			if (t != 0 && !resume) {
				if (t == 1) {
					activeSprite = spareSprite;
				} else {
					activeSprite = Sprite.load(bytes, k);
				}
			} else {
				activeSprite = playerSprite;
				activeSprite.takeControl();
			}
			k += 6;
		} else {
			// New game: vehicles[0] is parked far off the map and vehicles[1] is the player, with
			// 1000 money, only weapon 0 owned and no weapon selected.
			vehicles[0] = new Sprite(SpriteSheet.sprites[8], -10000, -10000, 0, 1, 0);
			Sprite player = new Sprite(SpriteSheet.sprites[8], 199680, 225280, 0, 1, 0);
			activeSprite = player;
			playerSprite = player;
			vehicles[1] = player;
			spareSprite = new Sprite(SpriteSheet.sprites[4], 215040, 232960, 0, 1, 0);
			spareSprite.tag = -1;

			for (i = 0; i < 3; i++)
				ammo[i] = -1;
			ammo[0] = 1;
			money = 1000;
			weaponIndex = -1;
			weaponIcon = null;
			progressLevel = 1;
			currentLevel = -1;
			saveGame(false);
		}

		mode = 0;

		updateCamera();

		if (resume) {
			if (spareSprite != null) {
				spareSprite.x = 107520;
				spareSprite.y = 267520;
				spareSprite.angle = 0;
			}
			activeSprite.x = 115968;
			activeSprite.y = 281600;
			activeSprite.health = activeSprite.type.maxHealth;
		}
	}

	/**
	 * Numbers below 1 return to the hub. Script sprites are removed, with control going back to
	 * the player first if it was in one, and the target points at the hub marker until all 17
	 * missions are done. Other numbers load resource 160 + n as the mission script, and any
	 * failure also leaves the player on the hub.
	 */
	void loadLevel(int n) {
		resetLevel();
		noop();
		try {
			currentLevel = n;
			scriptPos = 0;
			alarmLimit = -1;
			alarmMs = -1;
			timerMs = -1;
			if (n < 1) {
				currentLevel = -1;

				// Unassign script data
				alarmOwner = null;
				scriptSpriteCount = 0;
				for (int i = 0; i < scriptSprites.length; i++) {
					if (scriptSprites[i] != null) {
						if (scriptSprites[i] == activeSprite) {
							retargetPlayer();
						}

						scriptSprites[i].remove();
						scriptSprites[i].tag = 0;
					}
				}

				if (progressLevel > 17) {
					hasTarget = false;
					return;
				}
				hasTarget = true;
				targetX = 256000;
				targetY = 207360;
				return;
			}

			byte[] scriptData = GameMidlet.loadResource(160 + n);

			script = new short[scriptData.length / 2];
			// Two bytes per short, high byte first, so 0x01 0x2C gives 300.
			for (int i = 0; i < scriptData.length / 2; i++) {
				// big endian
				script[i] =
					(short)
					((0xff & scriptData[i * 2 + 1])
							+ ((0xff & scriptData[i * 2 + 0]) << 8));
			}
		} catch (Exception e) {
			currentLevel = -1;
		} catch (Error e) {
			currentLevel = -1;
		}
	}

	/**
	 * Aborts the mission: returns to the hub, shows text 262 followed by the reason, and plays
	 * sound 130.
	 */
	void failMission(String str) {
		resetLevel();
		noop();
		loadLevel(-1);
		wrapText(new StringBuffer().append(midlet.getText(262)).append(str).toString());
		playJingle(130, 0);
	}

	boolean isTitleLevel() {
		return currentLevel <= 0;
	}

	/**
	 * Mode 5 blocks further saves. The empty record makes hasSaveGame false, and requestRestart
	 * ends the current game.
	 */
	void deleteSave() {
		mode = 5;
		midlet.writeRecord("savegame", "", true);
		requestRestart();
	}

	public void showHelp() {
		showHelpForm();
	}

	/**
	 * Runs once per game frame during a mission. It fails the mission when a must-survive sprite
	 * (tag -2) dies or a timer runs out, then executes the record at scriptPos: the op is in slot
	 * 0 and its arguments in slots 1 to 7, with coordinates shifted left 8 into world units. Ops
	 * 1, 2, 3 and 8 set the target marker and wait for their condition. Once the last record is
	 * passed, the next mission is unlocked and saved.
	 */
	public void runScript(long dtPrevMs) {
		if (isTitleLevel()) return;

		hasTarget = false;

		for (int i = 0; i < scriptSprites.length; i++) {
			if (scriptSprites[i] != null && scriptSprites[i].tag == -2 && !scriptSprites[i].isAlive()) {
				failMission(midlet.getText(263));
				return;
			}
		}

		if (timerMs >= 0) {
			timerMs = (int) (timerMs - dtPrevMs);
			if (timerMs < 0) {
				timerMs = -1;
				failMission(midlet.getText(264));
				return;
			}
		}

		if (alarmLimit >= 0) {
			if (alarmOwner != activeSprite) {
				// The alarm counts down while the player controls a different sprite from the one
				// that set it, and going back to that sprite refills it.
				alarmMs = (int) (alarmMs - dtPrevMs);
				if (alarmMs < 0) {
					alarmMs = -1;
					failMission(midlet.getText(265));
					return;
				}
			} else {
				alarmMs = alarmLimit;
			}
		}

		if (script[scriptPos] == 0) {
			// Op 0 spawns a sprite: [1] slot, [2] sprite type, [3] and [4] position, [5] angle,
			// [6] passed to the constructor, and [7] non-zero to make it one that must survive
			// (tag -2).
			int x = script[scriptPos + 3] << 8;
			int y = script[scriptPos + 4] << 8;

			// move the spare vehicle away from the spawn point
			if (spareSprite != null && spareSprite.distanceSq(x, y) < 2500) {
				// Within 50 units (squared distance 2500) the spare sprite is moved away so that
				// the spawn does not overlap it.
				spareSprite.x = 320000;
				spareSprite.y = 477696;
				spareSprite.angle = 0;
			}

			Sprite s = new Sprite(
					SpriteSheet.sprites[script[scriptPos + 2]], x, y,
					script[scriptPos + 5] << 8, script[scriptPos + 6],
					0);

			s.tag = script[scriptPos + 7] == 0 ? -1 : -2;
			scriptSprites[script[scriptPos + 1]] = s;
			scriptSpriteCount++;
			scriptPos += 8;
		} else if (script[scriptPos] == 1) {
			Sprite s = scriptSprites[script[scriptPos + 1]];

			if (!s.isAlive()) {
				failMission(midlet.getText(263));
				return;
			}
			hasTarget = true;
			targetX = s.x;
			targetY = s.y;
		} else if (script[scriptPos] == 2) {
			Sprite s = scriptSprites[script[scriptPos + 1]];
			if (!s.isAlive() || script[scriptPos + 5] != 0 && s.health != s.type.maxHealth) {
				failMission(midlet.getText(263));
				return;
			}
			boolean inRange = s.distanceToPoint(script[scriptPos + 2] << 8,
					script[scriptPos + 3] << 8) < script[scriptPos + 4];

			hasTarget = true;
			targetX = script[scriptPos + 2] << 8;
			targetY = script[scriptPos + 3] << 8;
			if (inRange
					&& (script[scriptPos + 6] == 0 || activeSprite != s)) {
				scriptPos += 8;
			}
		} else if (script[scriptPos] == 4) {
			Sprite s = scriptSprites[script[scriptPos + 1]];
			s.tag = 0;
			s.remove();
			scriptPos += 8;
		} else if (script[scriptPos] == 3) {
			boolean inRange = activeSprite.distanceToPoint(
					script[scriptPos + 1] << 8,
					script[scriptPos + 2] << 8) < script[scriptPos + 3];

			hasTarget = true;
			targetX = script[scriptPos + 1] << 8;
			targetY = script[scriptPos + 2] << 8;
			if (inRange
					&& (script[scriptPos + 4] == 0 || activeSprite.type.kind == 1)) {
				scriptPos += 8;
			}
		} else if (script[scriptPos] == 5) {
			addMoney(script[scriptPos + 1]);
			scriptPos += 8;
		} else if (script[scriptPos] == 6) {
			// Ops 6 and 7 take seconds, so 30 becomes 30000 ms.
			timerMs = script[scriptPos + 1] * 1000;
			scriptPos += 8;
		} else if (script[scriptPos] == 7) {
			alarmLimit = alarmMs = script[scriptPos + 1] * 1000;
			alarmOwner = activeSprite;
			scriptPos += 8;
		} else if (script[scriptPos] == 9) {
			short weapon = script[scriptPos + 1];
			boolean activate = script[scriptPos + 2] != 0;
			ammo[weapon] = (short) (activate ? 1 : -1);
			scriptPos += 8;
		} else if (script[scriptPos] == 10) {
			short vehicle = script[scriptPos + 1];
			boolean first = (playerSprite == vehicles[0]);
			if (first != (vehicle == 0)) {
				// switch vehicles!
				Sprite tmp = playerSprite;
				activeSprite = playerSprite = vehicles[vehicle];
				tmp.remove();
				playerSprite.x = tmp.x;
				playerSprite.y = tmp.y;
				playerSprite.angle = tmp.angle;
				playerSprite.takeControl();
				saveGame(true);
			}
			scriptPos += 8;
		} else if (script[scriptPos] == 8) {
			Sprite s = scriptSprites[script[scriptPos + 1]];
			s.tag = -1;
			hasTarget = true;
			targetX = s.x;
			targetY = s.y;
			if (!s.isAlive()) {
				hasTarget = false;
				scriptPos += 8;
				scriptSpriteCount--;
			}
		} else if (script[scriptPos] == 12) {
			wrapText(midlet.getText(scriptStrIndex = script[scriptPos + 1]));
			scriptPos += 8;
		}

		// Finishing the script unlocks currentLevel + 1. Beyond 17, the save is deleted and the
		// game restarts.
		if (scriptPos >= script.length) {
			playJingle(129, 0);
			progressLevel = currentLevel + 1;

			loadLevel(-1);
			saveGame(false);

			if (progressLevel > 17) {
				deleteSave();
				return;
			}
			wrapText(midlet.getText(296));
		}
	}

	/**
	 * Sets the weapon and its icon; a failed icon load keeps the previous icon.
	 */
	void selectWeapon(int index) {
		weaponIndex = index;
		try {
			weaponIcon = loadSprite(weaponSprites[index]);
		} catch (Exception e) {
		}
	}

	/**
	 * The cell is found by dividing by 100, so offsets 0 to 99 fit in a signed byte. The angle is
	 * stored minus 128, and spawnCell adds the 128 back.
	 */
	void addCellEntry(int x, int y, int angle, int sprite) {
		int nx = x / 100;
		int ny = y / 100;

		if (nx >= 0 && ny >= 0 && nx < gridWidth && ny < gridHeight) {
			int cell = nx + ny * gridWidth;
			int len = cellData[cell].length;
			byte[] nd = new byte[len + 4];
			System.arraycopy(cellData[cell], 0, nd, 0,
					len);
			nd[len + 0] = (byte) (x - nx * 100);
			nd[len + 1] = (byte) (y - ny * 100);
			nd[len + 2] = (byte) (sprite);
			nd[len + 3] = (byte) (angle - 128);

			cellData[cell] = nd;
		}
	}

	public byte getTileFlag(int i) {
		return tileFlags[i];
	}

	/**
	 * Map file: width and height in the first two bytes (signed, so at most 127), then one tile
	 * byte per cell, row by row.
	 */
	public void loadMap(String name) {
		int x, y;
		byte[] map = GameMidlet.readResource(name);
		int k = 0;

		mapWidth = map[k++];
		mapHeight = map[k++];

		mapTiles = new byte[mapWidth * mapHeight];

		for (y = 0; y < mapHeight; y++) {
			int rowStart = y * mapWidth;

			for (x = 0; x < mapWidth; x++) {
				mapTiles[rowStart + x] = map[k++];
			}
		}
	}

	/**
	 * Object file: grid width and height, then for each cell a count followed by four bytes per
	 * object (x and y offset within the cell, angle, sprite).
	 */
	void loadObjects(String name) {
		int gx, gy, x, y;
		byte[] map = GameMidlet.readResource(name);
		int k = 0;

		gridWidth = map[k++];
		gridHeight = map[k++];
		cellData = new byte[gridWidth * gridHeight][1];

		for (gy = 0; gy < gridHeight; gy++) {
			for (gx = 0; gx < gridWidth; gx++) {
				byte count = map[k++];

				int xo = gx * 100;
				int yo = gy * 100;

				// Append Map objects
				for (int i = 0; i < count; i++) {
					x = xo + map[k++];
					y = yo + map[k++];

					byte angle = map[k++];
					byte sprite = map[k++];
					addCellEntry(x, y, angle, sprite);
				}
			}
		}
	}

	/**
	 * Loads all game data while progress goes from 1 to 100. It then shows text 297 for up to 7
	 * seconds, running update at 100 ms steps so that select can dismiss it, and finally enters
	 * the main menu.
	 */
	public void loadLevelData() throws IOException {
		setLoadProgress(1);
		playJingle(128, -1);
		screenWidth = getWidth();
		screenHeight = getHeight();

		screenCenterX = screenWidth >> 1;
		screenCenterY = screenHeight >> 1;

		Sprite.resetAll();
		lineHeight = Font.getDefaultFont().getHeight();

		setFps(15);

		// expand 4-bit colour channels to 8 bits
		for (int i = 0; i < minimapColors.length; i++) {
			int col12 = minimapColors[i];
			minimapColors[i] = (((col12 >> 12) & 15) << 28) + (((col12 >> 8) & 15) << 20) + (((col12 >> 4) & 15) << 12) + (((col12 >> 0) & 15) << 4);
		}

		arrowIcon = loadSprite(199);
		targetIcon = loadSprite(200);
		beaconIcon = loadSprite(201);

		setLoadProgress(5);

		loadMap("/map.dat");
		setLoadProgress(10);

		SpriteSheet.loadAnimations("/anim.dat");
		setLoadProgress(15);

		SpriteSheet.loadCategories("/kat.dat");
		setLoadProgress(20);

		renderMapTiles(mapTiles, extraTiles);

		setLoadProgress(30);

		loadObjects("/obj.dat");

		loadFrameTable();

		int spriteCount = SpriteSheet.sprites.length;
		for (int i = 1; i < spriteCount; i++) {
			SpriteSheet.sprites[i].init(this);
		}

		// Centres the minimap, which draws one pixel per tile.
		cameraOffsetX = screenWidth - mapWidth >> 1;
		cameraOffsetY = screenHeight - mapHeight >> 1;

		mapPixelWidth = mapWidth;
		mapPixelHeight = mapHeight;

		setLoadProgress(100);

		wrapText(midlet.getText(297));

		// While this is set, paintGame draws only the message.
		loadingLevel = true;

		try {
			long timerStart = System.currentTimeMillis();
			for (long t = 0; mode == 2 && t < 7000; t = System.currentTimeMillis() - timerStart) {
				flushFrame();
				update(100);
				inputHeld = 0;
			}
		} catch (Exception e) {
		}

		loadingLevel = false;
		mode = -1;
		changeState(1);
	}

	/**
	 * Spawns a cell's objects once; the flag stops repeats. Positions are (cell*100 + offset) <<
	 * 8, and the tag records the cell so deactivateCell can find them.
	 */
	void spawnCell(int cx, int cy) {
		int cell = cx + cy * gridWidth;
		byte[] data = cellData[cell];
		if (data[0] == 1) return; // already spawned

		data[0] = 1;
		for (int i = 1; i < data.length; i += 4) {
			byte sprite = data[i + 2];
			new Sprite(SpriteSheet.sprites[sprite], cx * 100 + data[i + 0] << 8, cy * 100 + data[i + 1] << 8, data[i + 3] + 128 << 8, 2, 0).tag = cell;
		}
	}

	/**
	 * Only pickups are matched to a cell here. Those farther than 70 are removed, and nearer ones
	 * get tag 0 so that despawnFar removes them once they are far away.
	 */
	void deactivateCell(int cx, int cy) {
		int i, cell = cx + cy * gridWidth;
		Sprite s;
		byte[] data = cellData[cell];
		if (data[0] == 0) return; // not spawned
		data[0] = 0;

		for (i = 0; i < Sprite.pickups.size(); i++) {
			s = (Sprite) Sprite.pickups.elementAt(i);
			if (s.tag == cell) {
				if (activeSprite.distanceTo(s) > 70L) {
					s.remove();
				} else {
					// detach from the cell
					s.tag = 0;
				}
			}
		}
	}

	/**
	 * Angles use 65536 per turn, so >> 8 gives the table index; cosScale adds a quarter turn (64).
	 */
	int sinScale(int a, int b) {
		return (a * sineTable[(b >> 8) & 255]) >> 7;
	}

	int cosScale(int a, int b) {
		return (a * sineTable[((b >> 8) + 64) & 255]) >> 7;
	}

	/**
	 * Removes sprites of v that have tag 0 and are farther than maxDist. Script sprites and cell
	 * objects carry other tags and stay.
	 */
	void despawnFar(Vector v, int maxDist) {
		int i;
		Sprite s;
		for (i = 0; i < v.size(); i++) {
			s = (Sprite) v.elementAt(i);
			if (s.tag == 0 && activeSprite.distanceTo(s) > maxDist) s.remove();
		}
	}

	void setMenuMode(int kind, String[] items) {
		mode = 3;
		menuKind = kind;
		menuIndex = 0;
		menuItems = items;
	}

	/**
	 * Puts the player back on foot next to the controlled sprite. It tries the four probe points
	 * in order, and the first point where the removed player sprite can be placed wins; the
	 * vehicle gets controlState -666 and the player takes control.
	 */
	void retargetPlayer() {
		int i, savedMode, x, y;
		int[] pts = computeProbePoints(activeSprite);
		for (i = 0; i < 8; i += 2) {
			x = pts[i];
			y = pts[i + 1];
			savedMode = playerSprite.mode;

			if (playerSprite.isRemoved()) {
				playerSprite.mode = 1;
				if (playerSprite.moveTo(x, y, playerSprite.angle)) {
					playerSprite.mode = savedMode;
					activeSprite.controlState = -666;
					activeSprite = playerSprite;
					activeSprite.takeControl();
					return;
				}
				playerSprite.mode = savedMode;
			}
		}
	}

	// Spawns and removes object cells around the active sprite
	void updateCamera() {
		// The cell is clamped so the 3 by 3 block stays inside the grid. When it changes, cells in
		// the new block but not the old are spawned and cells in the old block but not the new are
		// deactivated: moving from cell 5 to 6 spawns column 7 and deactivates column 4. With the
		// initial -3, lx is negative, so nothing is deactivated.
		int tx = (activeSprite.x >> 8) / 100;
		int ty = (activeSprite.y >> 8) / 100;

		if (tx < chunkRadius) tx = chunkRadius;
		if (ty < chunkRadius) ty = chunkRadius;

		if (tx > gridWidth - 1 - chunkRadius) {
			tx = gridWidth - chunkRadius - 1;
		}

		if (ty > gridHeight - 1 - chunkRadius) {
			ty = gridHeight - chunkRadius - 1;
		}

		if (tx != lastTileX || ty != lastTileY) {
			int x, y;
			for (y = -chunkRadius; y <= chunkRadius; y++) {
				for (x = -chunkRadius; x <= chunkRadius; x++) {
					int ax = tx + x;
					int ay = ty + y;
					int lx = lastTileX + x;
					int ly = lastTileY + y;

					if (ax < lastTileX - chunkRadius
							|| ax > lastTileX + chunkRadius
							|| ay < lastTileY - chunkRadius
							|| ay > lastTileY + chunkRadius) {
						spawnCell(ax, ay);
					}
					if (lx >= 0
							&& (lx < tx - chunkRadius
							|| lx > tx + chunkRadius
							|| ly < ty - chunkRadius || ly > ty + chunkRadius)) {
						deactivateCell(lx, ly);
					}
				}
			}
		}
		lastTileX = tx;
		lastTileY = ty;
	}

	/**
	 * The centre is the average of the corners, (sum/4) >> 7 written as >> 9, in the same screen
	 * scale as scrollX. The radius is half the bounds diagonal plus 1.
	 */
	void setHighlight(Sprite s) {
		int[] corners = s.corners();
		int hx = corners[0] + corners[2] + corners[4] + corners[6] >> 9;
		int hy = corners[1] + corners[3] + corners[5] + corners[7] >> 9;
		int dx = s.type.bounds[0] - s.type.bounds[4] >> 7;
		int dy = s.type.bounds[1] - s.type.bounds[5] >> 7;
		int radius = (Sprite.sqrt(dx * dx + dy * dy) >> 1) + 1;
		highlighted = true;
		highlightX = hx;
		highlightY = hy;
		highlightRadius = radius;
	}

	// Points beside each edge of the sprite where the player may get out
	int[] computeProbePoints(Sprite s) {
		// Sides are tried in the order 1, 3, 0, 2. Each point is the midpoint of corners side and
		// side+1 (the & 7 wraps back to corner 0), pushed out by three times the player radius
		// along the side's direction taken from the sine table.
		int[] order = {1, 3, 0, 2};
		int[] corners = s.corners();
		int[] pts = new int[8];
		for (int i = 0; i < 4; i++) {
			int side = order[i];
			int mx = corners[0 + 2 * side] + corners[2 + 2 * side & 7] >> 1;
			int my = corners[1 + 2 * side] + corners[3 + 2 * side & 7] >> 1;
			int k = i << 1;
			pts[k] = mx + (playerSprite.type.radius >> 8) * sineTable[(s.angle >> 8) - 64 * side + 128 & 0xff] * 3;
			pts[k + 1] = my + (playerSprite.type.radius >> 8) * sineTable[(s.angle >> 8) - 64 * side + 128 + 64 & 0xff] * 3;
		}
		return pts;
	}

	/**
	 * One frame of play. It reads input and cheat digits, then moves the sprite on foot or in a
	 * vehicle. It handles use and firing, healing, and traffic spawning. It ends with
	 * housekeeping, the death check and runScript, and exceptions end the frame silently.
	 */
	void updateGame(long dtPrevMs) {
		Sprite s;
		frameCounter++;

		try {
			int moveX = 0, moveY = 0, useRequest = 0, fire = 0;
			int number = -1;
			if ((heldKeys & 0x1L) != 0) number = 0;
			if ((heldKeys & 0x2L) != 0) number = 1;
			if ((heldKeys & 0x4L) != 0) number = 2;
			if ((heldKeys & 0x8L) != 0) number = 3;
			if ((heldKeys & 0x10L) != 0) number = 4;
			if ((heldKeys & 0x20L) != 0) number = 5;
			if ((heldKeys & 0x40L) != 0) number = 6;
			if ((heldKeys & 0x80L) != 0) number = 7;
			if ((heldKeys & 0x100L) != 0) number = 8;
			if ((heldKeys & 0x200L) != 0) number = 9;

			// After the seven-digit sequence, two more digits form cheatValue. 0 then 0 gives
			// 100000 money and all three weapons, and any other value sets progressLevel and
			// returns to the hub. A wrong digit during the sequence starts over.
			if (number != -1) {
				if (cheatIndex < cheatSequence.length) {
					if (number == cheatSequence[cheatIndex]) {
						cheatIndex++;
					} else {
						cheatIndex = 0;
						cheatValue = 0;
					}
				} else {
					cheatValue *= 10;
					cheatValue += number;
					cheatIndex++;
					if (cheatIndex == cheatSequence.length + 2) {
						cheatIndex = 0;
						if (cheatValue == 0) {
							money = 100000;
							ammo[0] = 1;
							ammo[1] = 1;
							ammo[2] = 1;
						} else {
							progressLevel = cheatValue;
							loadLevel(-1);
						}
					}
				}
			}

			int turnDir = 0;

			// In a vehicle, throttle reads newly pressed keys, while steering and turning read
			// held keys.
			long inpDirs = inputNow;
			if (activeSprite.type.kind == 1) {
				inpDirs = heldKeys;
			}

			if ((inputNow & 0x10000L) != 0) moveX = 1;
			if ((inputNow & 0x20000L) != 0) moveX = -1;

			if ((inpDirs & 0x40000L) != 0) moveY = 1;
			if ((inpDirs & 0x80000L) != 0) moveY = -1;
			if ((inputNow & 0x40000L) != 0) turnDir = 1;
			if ((inputNow & 0x80000L) != 0) turnDir = -1;

			// Star (bit 0x400) opens the pause menu, which has an extra save entry on the hub.
			if ((heldKeys & 0x400L) != 0) {
				boolean title = isTitleLevel();
				String[] arr = new String[3 + (title ? 1 : 0)];
				arr[0] = midlet.getText(259);
				arr[1] = midlet.getText(260);
				if (title) {
					arr[2] = midlet.getText(271);
					arr[3] = midlet.getText(255);
				} else {
					arr[2] = midlet.getText(255);
				}

				setMenuMode(4, arr);
			}

			// Use counts only when no vertical direction is pressed in the same frame.
			if ((heldKeys & 0x100000L) != 0 && moveY == 0) useRequest = 1;

			if ((inputNow & 0x1L) != 0) fire = 1;

			// Pound cycles to the next owned weapon among the three, wrapping around.
			if ((heldKeys & 0x800L) != 0) {
				int value = weaponIndex;
				for (int i = 0; i < 3; i++) {
					value = (value + 1) % 3;
					if (ammo[value] != -1) {
						weaponIndex = value;
						selectWeapon(value);
						break;
					}
				}
			}

			if (activeSprite.type.kind == 0) {
				/*
				 * Walking
				 */
				int maxSpeed = (int) (activeSprite.type.speed * dtPrevMs / 1000L);

				// The step for this frame is speed per second times ms: speed 12800 at 66 ms gives
				// 844 units. dir uses 256 steps per turn and is shifted to 16 bits for moveTo;
				// moveX 1 alone gives 192.
				int dir = 0;
				if (moveX == 1 && moveY == 0) dir = 192;
				if (moveX == 1 && moveY == 1) dir = 160;
				if (moveX == 0 && moveY == 1) dir = 128;
				if (moveX == -1 && moveY == 1) dir = 96;
				if (moveX == -1 && moveY == 0) dir = 64;
				if (moveX == -1 && moveY == -1) dir = 32;
				if (moveX == 0 && moveY == -1) dir = 0;
				if (moveX == 1 && moveY == -1) dir = 224;
				int poseBase = playerSprite == vehicles[0] ? 0 : 49;

				if (moveY == 0 && moveX == 0) {
					activeSprite.setPose(SpriteSheet.poses[poseBase + 2]);
				} else {
					activeSprite.moveTo(
							activeSprite.x - moveX * maxSpeed,
							activeSprite.y - moveY * maxSpeed,
							dir << 8);
					activeSprite.setPose(SpriteSheet.poses[poseBase + (moveY == 1 ? 0 : 1)]);
				}
			} else {
				/*
				 * Vehicle control
				 */
				if (sameInputMs > 500L) {
					// After a key has been held over 500 ms, acceleration follows the held
					// direction every frame; otherwise each new press accelerates once.
					if (turnDir != 0) {
						activeSprite.accelerate(turnDir);
					}
				} else if (moveY != 0) {
					activeSprite.accelerate(moveY);
				}

				if (moveX != 0) {
					activeSprite.steer(moveX);
				}
			}

			highlighted = false;
			if (activeSprite.type.kind == 0) {
				// Looks at sprites within 25 and at the hub marker within 25 (squared 625). The
				// first usable one is highlighted and the loop stops there, so the order decides
				// which one is used.
				Vector v = activeSprite.nearby(25);
				int anchorDist = anchorSprite.distanceSq(activeSprite.x, activeSprite.y);
				if (anchorDist < 625) activeSprite.addNearby(v, anchorSprite, anchorDist);

				for (int i = 0; i < v.size(); i++) {
					s = (Sprite) v.elementAt(i);
					int dist = (int) activeSprite.distanceTo(s);
					if (activeSprite != s) {
						// A sprite named by a waiting op 1 is used by advancing the script. If
						// that record's [2] is 0 the loop stops; otherwise the checks below also
						// run.
						if (!isTitleLevel()
								&& script[scriptPos] == 1
								&& scriptSprites[script[scriptPos + 1]] == s) {
							setHighlight(s);
							if (useRequest != 1) {
								break;
							}
							scriptPos += 8;
							if (script[scriptPos + 2 - 8] == 0) {
								break;
							}
						}
						// Using the hub marker starts the next mission if the spare sprite is
						// alive, buys a new one for 3000 if it is not, or shows text 274 when
						// money is short. Each step resets the timer so that load time is not
						// counted as a frame.
						if (s == anchorSprite && isTitleLevel()) {
							setHighlight(s);
							if (useRequest != 1) {
								break;
							}
							if (progressLevel <= 17) {
								if (spareSprite.health > 0) {
									resetTimer();
									saveGame(false);
									resetTimer();
									loadLevel(-1);
									resetTimer();
									Sprite.updateAll(1L);
									resetTimer();
									loadLevel(progressLevel);
									resetTimer();
									break;
								}
								if (money >= 3000) {
									wrapText(midlet.getText(273));
									addMoney(-3000);
									spareSprite = new Sprite(SpriteSheet.sprites[4], 320000, 477696, 0, 1, 0);
									spareSprite.tag = -1;
									break;
								}
								wrapText(midlet.getText(274));
								break;
							}
						}
						// Vehicles can be boarded unless they are category 3 in mode 3. Boarding
						// removes the walking sprite and hands control to the vehicle.
						if (s.type.kind == 1
								&& (s.type.category != 3 || s.mode != 3)) {
							setHighlight(s);
							if (useRequest == 1 && s != null && s.canEnter()) {
								playerSprite.remove();
								activeSprite = s;
								activeSprite.board();
							}
							break;
						}
						// Category 25 within 15: using it gives 100. In mode 4 there is a
						// one-in-two chance that it moves to mode 5 instead, and then it no longer
						// qualifies.
						if (s.type.category == 25 && dist < 15
								&& s.mode != 5) {
							setHighlight(s);
							if (useRequest == 1) {
								int collect = 1;
								if (s.mode == 4
										&& GameMidlet.random(2) == 0) {
									collect = 0;
									s.mode = 5;
								}
								if (collect != 0) {
									s.remove();
									addMoney(100);
									wrapText(getText(268));
								}
							}
							break;
						}
						if (s.type.category == 29
								&& dist < 15) {
							setHighlight(s);
							if (useRequest == 1) {
								addMoney(50);
								s.remove();
							}
							break;
						}
					}
				}
			}

			// leave the vehicle
			if (useRequest == 1
					&& activeSprite.type.kind == 1
					&& activeSprite.controlState < 3) {
				// Use in a vehicle whose controlState is under 3 gets the player out.
				retargetPlayer();
			}

			shootCooldown = (int) (shootCooldown - dtPrevMs);
			if (shootCooldown < 0) shootCooldown = 0;

			// Firing needs a selected, owned weapon and no cooldown left. Cooldowns are 600, 200
			// and 2000 ms for weapons 0 to 2.
			if (fire == 1 && weaponIndex != -1 && ammo[weaponIndex] > 0
					&& shootCooldown <= 0) {
				SpriteSheet bullet = null;
				int cooldown = 0;
				switch (weaponIndex) {
					case 0:
						bullet = SpriteSheet.sprites[28];
						cooldown = 600;
						break;
					case 1:
						bullet = SpriteSheet.sprites[28];
						cooldown = 200;
						break;
					case 2:
						bullet = SpriteSheet.sprites[10];
						cooldown = 2000;
						break;
					default:
						break;
				}

				if (activeSprite == playerSprite) {
					// On foot, the shot starts one and a half summed radii ahead along the facing;
					// in a vehicle it starts 4352 units out at an angle offset of 5120.
					int d = (activeSprite.type.radius + bullet.radius) * 3 / 2;
					int offx = sinScale(d, activeSprite.angle);
					int offy = cosScale(d, activeSprite.angle);
					new Sprite(bullet,
							activeSprite.x + offx,
							activeSprite.y + offy,
							activeSprite.angle, 1, 0);
				} else {
					int d = 4352;
					int offx = sinScale(d, activeSprite.angle + 5120);
					int offy = cosScale(d, activeSprite.angle + 5120);
					new Sprite(bullet,
							activeSprite.x + offx,
							activeSprite.y + offy,
							activeSprite.angle, 1, 0);
				}
				shootCooldown = cooldown;
			}

			Sprite.updateAll(dtPrevMs);
			updateParticles((int) dtPrevMs);

			if (activeSprite.type.kind == 1) {
				addParticle(
						activeSprite.x + activeSprite.exhaustX(),
						activeSprite.y + activeSprite.exhaustY(),
						activeSprite.velX / 2 + GameMidlet.random(4096) - 2048,
						activeSprite.velY / 2 + GameMidlet.random(4096) - 2048,
						1000, 0);
			}

			if (Sprite.focusTimer > 0) {
				Sprite.focusTimer = (int) (Sprite.focusTimer - dtPrevMs);
				if (Sprite.focusTimer <= 0) Sprite.focusTimer = 0;

				Sprite.focusX = activeSprite.x;
				Sprite.focusY = activeSprite.y;
			}

			// repair vehicle
			if (activeSprite.type.kind == 1
					&& activeSprite.distanceToPoint(325376, 498688) < 30L) {
				// At the repair point, a vehicle within 30 gains dt/40 health (at least 1) per
				// frame for twice dt/40 in money, so at 333 ms that is 8 health for 16.
				int max = activeSprite.type.maxHealth;
				if (max - activeSprite.health > 0) {
					int value = (int) dtPrevMs / 40;
					int price = value * 2;
					if (value < 1) value = 1;

					if (money >= price) {
						activeSprite.health += value;
						if (activeSprite.health > max) {
							activeSprite.health = max;
						}
						addMoney(-price);
					}
				}
			}

			// heal the player
			if (activeSprite == playerSprite
					&& activeSprite.distanceToPoint(115968, 281600) < 30L) {
				// Heal point for the player on foot, at one money per health point.
				int max = activeSprite.type.maxHealth;
				if (max - activeSprite.health > 0) {
					int value = (int) dtPrevMs / 40;
					int price = value * 1;
					if (value < 1) value = 1;

					if (money >= price) {
						activeSprite.health += value;
						if (activeSprite.health > max) {
							activeSprite.health = max;
						}
						addMoney(-price);
					}
				}
			}

			// random traffic and pedestrians around the screen centre
			int cx = (-scrollX + screenCenterX >> 1) / tileWidth;
			int cy = (-scrollY + screenCenterY >> 1) / tileHeight;

			// cx and cy are the screen centre as a tile, with screen pixels halved to world units
			// and then divided by the tile size. Candidates are tiles 6 or 7 away in x or y from
			// that centre and inside the map.
			int dx = GameMidlet.random(15) - 7;
			int dy = GameMidlet.random(15) - 7;
			int tx = cx + dx;
			int ty = cy + dy;

			if ((dx < -5 || dx > 5 || dy < -5 || dy > 5) && tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight) {
				int tile = getTile(tx, ty);
				if (tile != 3 && tile != 6) {
					if (passerbyCount < 7) {
						boolean spawn = false;
						int x = 0, y = 0, dir = 0;

						// Road tiles 1, 2, 9 and 10 each spawn traffic at a fixed offset and
						// heading. The chance of type 3 is 5 + progressLevel percent.
						if (tile == 1) {
							spawn = true;
							x = tx * tileWidth + 5 << 8;
							y = ty * tileHeight + 25 << 8;
							dir = 32768;
						} else if (tile == 2) {
							spawn = true;
							x = tx * tileWidth - 5 << 8;
							y = ty * tileHeight + 5 << 8;
							dir = 16384;
						} else if (tile == 9) {
							spawn = true;
							x = tx * tileWidth + 15 << 8;
							y = ty * tileHeight - 5 << 8;
							dir = 0;
						} else if (tile == 10) {
							spawn = true;
							x = tx * tileWidth + 25 << 8;
							y = ty * tileHeight + 15 << 8;
							dir = 49152;
						}

						if (spawn) {
							passerbyCount++;
							int[] set = new int[]{1, 2, 5, 6, 7};
							int index = set[GameMidlet.random(set.length)];
							if (GameMidlet.random(100) < 5 + progressLevel) {
								index = 3;
							}
							s = new Sprite(SpriteSheet.sprites[index], x,
									y, dir, 2, 0);
							s.mode = 3;
							s.tileX = tx;
							s.tileY = ty;
						}
					}
				} else if (spawnCount < 7 - (scriptSpriteCount >> 1)) {
					int x = tx * tileWidth + (tileWidth >> 1) << 8;
					int y = ty * tileHeight + (tileHeight >> 1) << 8;
					if (GameMidlet.random(10) == 0) {
						new Sprite(SpriteSheet.sprites[29], x, y,
								0, 2, 0);
						spawnCount++;
					} else if (GameMidlet.random(8) == 0) {
						s = new Sprite(SpriteSheet.sprites[25], x, y,
								0, 4, 0);
						spawnCount++;
						if (s != null) s.variant = 3;
					} else {
						s = new Sprite(SpriteSheet.sprites[9], x, y, 0,
								4, 0);
						spawnCount++;
						if (s != null) s.variant = GameMidlet.random(3);
					}
				}
			}

			updateCamera();

			// spread housekeeping over several frames
			if ((frameCounter & 1) == 0) {
				// Each of the eight tasks runs every 16 frames. Task 6 recounts traffic and foot
				// sprites for the spawn caps, and task 7 trims debris toward 10.
				switch ((frameCounter >> 1) % 8) {
					case 0:
						despawnFar(Sprite.enemies, 200);
						break;
					case 1:
						despawnFar(Sprite.pickups, 200);
						break;
					case 2:
						resetLevel();
						break;
					case 3:
						despawnFar(Sprite.effects, 200);
						break;
					case 4:
						despawnFar(Sprite.debris, 200);
						break;
					case 5:
						noop();
						break;
					case 6:
						passerbyCount = 0;
						spawnCount = 0;
						for (int i = 0; i < Sprite.enemies.size(); i++) {
							s = (Sprite) Sprite.enemies.elementAt(i);
							if (s.type.kind == 1) passerbyCount++;
							if (s.type.kind == 0) spawnCount++;
						}

						for (int i = 0; i < Sprite.pickups.size(); i++) {
							s = (Sprite) Sprite.pickups.elementAt(i);
							if (s.type.kind == 1) passerbyCount++;
							if (s.type.kind == 0 || s.type.category == 29) spawnCount++;
						}
						break;
					case 7:
						if (Sprite.debris.size() > 10) {
							Sprite.debris.removeElementAt(0);
						}
						break;
					default:
						break;
				}
			}

			// player dead
			if (playerSprite.health <= 0
					|| activeSprite.health == 0) {
				// Death plays sound 130 and switches to mode 4.
				playJingle(130, 0);
				mode = 4;
			}
			runScript(dtPrevMs);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 outside the map.
	 */
	public int getTile(int cx, int cy) {
		if (cx >= 0 && cy >= 0 && cx < mapWidth && cy < mapHeight) {
			int tile = mapTiles[cx + cy * mapWidth];
			if (tile > tileOffset) {
				tile -= tileOffset;
			}
			return tile;
		}
		return 0;
	}

	/* Map view: scroll with the direction keys */
	void updateMapView() {
		// Select or star returns to play. When the map is larger than the screen, the directions
		// pan it 8 pixels per frame, clamped between screen size minus map size and 0.
		if ((heldKeys & 0x100400L) != 0) mode = 0;
		if (mapPixelWidth > screenWidth) {
			if ((inputNow & 0x10000L) != 0) {
				cameraOffsetX += 8;
			}

			if ((inputNow & 0x20000L) != 0) {
				cameraOffsetX -= 8;
			}

			int min = screenWidth - mapPixelWidth;
			if (cameraOffsetX < min) cameraOffsetX = min;

			if (cameraOffsetX > 0) cameraOffsetX = 0;
		}

		if (mapPixelHeight > screenHeight) {
			if ((inputNow & 0x80000L) != 0) {
				cameraOffsetY -= 8;
			}

			if ((inputNow & 0x40000L) != 0) {
				cameraOffsetY += 8;
			}

			int min = screenHeight - mapPixelHeight;
			if (cameraOffsetY < min) cameraOffsetY = min;

			if (cameraOffsetY > 0) cameraOffsetY = 0;
		}
	}

	/* Scroll using up/down keys; select leaves the message */
	void scrollMessages() {
		// Select leaves the message. Up and down scroll one line per frame within 0 to totalLines
		// - visibleLines.
		if ((heldKeys & 0x100000L) != 0) {
			mode = 0;
			messageLines = null;
		}

		if ((inputNow & 0x80000L) != 0 && messageScroll < totalLines - visibleLines) {
			messageScroll++;
		}

		if ((inputNow & 0x40000L) != 0 && messageScroll > 0) {
			messageScroll--;
		}
	}

	/*
	 * Slow down the game after the player died, then ask to continue
	 */
	public void updateDeath(long dtPrevMs) {
		// World speed falls linearly, so at 1500 ms updates run at half speed. After 3 s the
		// continue menu opens.
		deathTimer = (int) (deathTimer + dtPrevMs);
		if (deathTimer < 3000) {
			Sprite.updateAll(dtPrevMs * (3000 - deathTimer) / 3000L);
		} else {
			deathTimer = 0;
			setMenuMode(5, new String[]{midlet.getText(269),
					midlet.getText(270)});
		}
	}

	/**
	 * Up and down wrap around the list. In menu 4, entry 0 opens the map, 1 shows the briefing
	 * again (text 220 on the hub), 2 saves on the hub, and any other entry returns to play. In
	 * menu 5, entry 0 reloads at the heal point and entry 1 deletes the save and restarts.
	 */
	public void handleMenuInput() {
		if ((heldKeys & 0x80000L) != 0) {
			menuIndex++;
			if (menuIndex >= menuItems.length) menuIndex = 0;
		}
		if ((heldKeys & 0x40000L) != 0) {
			menuIndex--;
			if (menuIndex < 0) menuIndex = menuItems.length - 1;
		}

		if ((heldKeys & 0x100000L) != 0) {
			if (menuKind == 4) {
				if (menuIndex == 0)
					mode = 1;
				else if (menuIndex == 1) {
					wrapText(midlet.getText(isTitleLevel() ? 220 : scriptStrIndex));
				} else if (menuIndex == 2 && isTitleLevel()) {
					saveGame(false);
					wrapText(midlet.getText(272));
				} else
					mode = 0;
			} else if (menuKind == 5) {
				if (menuIndex == 0) {
					needsLoad = true;
					isNewGame = false;
					isContinue = true;
				}

				if (menuIndex == 1) {
					deleteSave();
				}
			}
		}
	}

	/*
	 * Called every frame with the time elapsed since the last frame.
	 */
	public void update(long dtPrevMs) {
		// Called once per frame by gameLoop, and with 100 ms steps during the loading message.
		updating = true;
		try {
			try {
				if (frameSleepMs != 0) {
					Thread.sleep(frameSleepMs);
				}

				// A pending load runs here on the game thread before input is read. The level then
				// starts on the hub, and text 220 is shown up to the first mission.
				if (needsLoad) {
					needsLoad = false;
					startLevel(isNewGame, isContinue);
					isContinue = false;
					loadLevel(-1);

					if (progressLevel <= 1) wrapText(midlet
							.getText(220));
				}

				// Long frames are capped at 333 ms so that movement does not jump after a pause or
				// load.
				if (dtPrevMs > 333L) dtPrevMs = 333L;

				blinkClock += dtPrevMs;

				inputPrev = inputNow;
				inputNow = getInputState();

				// sameInputMs grows while any key stays held over consecutive frames.
				if ((inputNow & inputPrev) != 0)
					sameInputMs += dtPrevMs;
				else
					sameInputMs = 0;

				heldKeys = getInputHeld();

				if (inputNow != 0)
					idleMs = (int) (idleMs + dtPrevMs);

				// idleMs goes back to 0 after passing 500 ms.
				if (idleMs > 500) idleMs = 0;

				frameTime = (int) dtPrevMs;

				switch (mode) {
					case 0:
						updateGame(dtPrevMs);
						break;
					case 1:
						updateMapView();
						break;
					case 2:
						scrollMessages();
						break;
					case 3:
						handleMenuInput();
						break;
					case 4:
						updateDeath(dtPrevMs);
						break;
					default:
						break;
				}
			} catch (Exception e) {
			}
		} catch (Error e) {
			// Errors such as running out of memory end the frame after calling the reset hooks.
			resetLevel();
			noop();
		}

		updating = false;
	}

	/**
	 * Minimap position: world units (>> 8) are scaled by map pixels over map width in units. With
	 * tiles of 20, x = 256000 is unit 1000, tile 50, which is pixel 50 plus the offset.
	 */
	void drawMarker(int x, int y) {
		int sx = (x >> 8) * mapPixelWidth / (tileWidth * mapWidth)
				+ cameraOffsetX;
		int sy = (y >> 8) * mapPixelHeight / (tileHeight * mapHeight)
				+ cameraOffsetY;
		int r = 3;
		drawGraphics.drawLine(sx - r, sy - r, sx + r, sy + r);
		drawGraphics.drawLine(sx - r, sy + r, sx + r, sy - r);
	}

	void drawCircle(int x, int y) {
		int sx = (x >> 8) * mapPixelWidth / (tileWidth * mapWidth)
				+ cameraOffsetX;
		int sy = (y >> 8) * mapPixelHeight / (tileHeight * mapHeight)
				+ cameraOffsetY;
		int r = 3;

		drawGraphics.drawArc(sx - r, sy - r, r + r, r + r, 0, 360);
	}

	void drawOutlinedText(Graphics g, int x, int y, String s) {
		g.setColor(0, 0, 0);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void clearScreen(Graphics g, boolean explicit) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xc8, 0xb8, 0xf8);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * x and y are world units; dividing by the tile size gives a minimap pixel, and the image is
	 * centred there.
	 */
	void drawSpriteAt(Image img, int x, int y) {
		drawGraphics.drawImage(img, cameraOffsetX + x / tileWidth - (img.getWidth() >> 1), cameraOffsetY + y / tileHeight - (img.getHeight() >> 1), 0);
	}

	public void drawMessages(Graphics g) {
		g.setFont(Font.getDefaultFont());

		clearScreen(g, false);

		int i;
		g.setColor(0, 0, 0);

		// Stops at the first line that would pass the 160-pixel height.
		for (i = 0; i < visibleLines; i++) {
			if ((i + 1) * lineHeight > getHeight()) break;
			g.drawString(messageLines[i
			                          + messageScroll], textMarginX,
			                          i * lineHeight + textMarginY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Paints by priority: the loading message, a blank screen while a load or update is pending,
	 * the splash outside play, then the world and overlays for the current mode.
	 */
	public void paintGame(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);

			if (loadingLevel) {
				drawMessages(g);
				return;
			}
			if (needsLoad || updating) {
				clearScreen(g, false);
				return;
			}
			if (getState() != 2) {
				// not in the game yet
				paintFrame(g);
				return;
			}

			animTick++;
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

			// camera leads in the direction of movement
			smoothX = (smoothX * 7 + activeSprite.velX / 2) / 8;
			smoothY = (smoothY * 7 + activeSprite.velY / 2) / 8;
			// Each frame the lead moves one eighth of the way toward half the velocity. The scroll
			// then centres the sprite plus the lead at two pixels per world unit.
			scrollX = (-(activeSprite.x + smoothX) >> 7) + screenCenterX;
			scrollY = (-(activeSprite.y + smoothY) >> 7) + screenCenterY;

			if (scrollX > 0) scrollX = 0;
			if (scrollY > 0) scrollY = 0;

			// The scroll is clamped so that the far edges of the map, drawn at twice the tile
			// size, do not move inside the screen.
			int minX = -mapWidth * tileWidth * 2 + screenWidth;
			int minY = -mapHeight * tileHeight * 2 + screenHeight;

			if (scrollX < minX) {
				scrollX = minX;
			}

			if (scrollY < minY) {
				scrollY = minY;
			}

			if (mode == 0 || mode == 4 || mode == 1) {
				setGraphics(g, 0, 0, screenWidth, screenHeight);

				if (mode != 0 && mode != 4) {
					if (mode == 1) {
						drawMinimap();
					}
				} else {
					try {
						renderMap(scrollX, scrollY, mapTiles, mapWidth, mapHeight);
					} catch (Exception e) {
					}
					Sprite.drawAll(scrollX, scrollY);
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);

			if (mode == 4) {
				int size = deathTimer * screenCenterX / 3000;
				if (size > screenCenterY) size = screenCenterY;

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, size);
				g.fillRect(0, screenHeight - size, screenWidth, size);
			}

			if (mode == 0) {
				// fade runs from 0 to 511 across health. Below 256 the bar is red with rising
				// green, above that green with falling red, so at half health fade is 255 and the
				// bar is yellow. The bar is up to 30 pixels tall.
				int fade = activeSprite.health * 511 / activeSprite.type.maxHealth;
				int barHeight = activeSprite.health * 30 / activeSprite.type.maxHealth;

				// Draw Health
				g.setColor(0);
				g.fillRect(3, -4 + screenHeight - 30 - 1, 5, 32);
				if (fade < 256) {
					g.setColor(255, fade, 0);
				} else {
					g.setColor(255 - (fade - 256), 255, 0);
				}
				g.fillRect(4, -4 + screenHeight - barHeight, 3, barHeight);

				drawParticles(scrollX, scrollY);

				if (highlighted) {
					int hx = highlightX + scrollX;
					int hy = highlightY + scrollY;
					// The corner marks pulse in and out by up to 2 pixels over 8 frames.
					int pulse = animTick % 8;
					if (pulse > 4) pulse = 8 - pulse;
					int hr = highlightRadius + (2 - pulse);
					g.setColor(0x00ff00);
					int pin = 3; // length of pins
					g.drawLine(hx - hr, hy - hr, hx - hr + pin, hy - hr);
					g.drawLine(hx - hr, hy - hr, hx - hr, hy - hr + pin);
					g.drawLine(hx + hr, hy - hr, hx + hr - pin, hy - hr);
					g.drawLine(hx + hr, hy - hr, hx + hr, hy - hr + pin);
					g.drawLine(hx + hr, hy + hr, hx + hr - pin, hy + hr);
					g.drawLine(hx + hr, hy + hr, hx + hr, hy + hr - pin);
					g.drawLine(hx - hr, hy + hr, hx - hr + pin, hy + hr);
					g.drawLine(hx - hr, hy + hr, hx - hr, hy + hr - pin);
				}
				g.setColor(0);
				for (int i = 0; i < sparkLines.size(); i++) {
					int[] line = (int[]) sparkLines.elementAt(i);
					g.drawLine((line[0] >> 7)
							+ scrollX, (line[1] >> 7)
							+ scrollY, (line[2] >> 7)
							+ scrollX, (line[3] >> 7) + scrollY);
				}
				sparkLines.removeAllElements();

				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				drawOutlinedText(g, 4, 4, new StringBuffer().append("$").append(String.valueOf(money)).toString());

				if (weaponIcon != null && weaponIndex != -1) {
					g.drawImage(weaponIcon, screenWidth
							- 4 - weaponIcon.getWidth(), screenHeight
							- 4 - weaponIcon.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}

				// Countdown
				int timer = -1;
				// A running alarm (below its limit) is shown instead of the mission timer, and
				// under 10 seconds the number flashes red.
				if (alarmMs != alarmLimit) {
					timer = alarmMs;
				} else if (timerMs >= 0) {
					timer = timerMs;
				}

				if (timer != -1) {
					int seconds = timer / 1000;
					String txt = new StringBuffer().append("").append(seconds).toString();
					if (seconds < 10 && (animTick & 0x3) < 2) {
						g.setColor(255, 0, 0);
					}
					drawOutlinedText(g, screenWidth - 30, 4, txt);
				}

				// target marker, or an arrow at the screen edge
				if (hasTarget && (animTick & 0x7) < 2) {
					g.setColor(255, 255, 0);

					// Inside an op 2 target area, a circle of its radius is drawn. An on-screen
					// target gets a small wedge above it. Otherwise the wedge goes on the screen
					// edge that the line from the centre toward the target crosses: dx*height is
					// compared against dy*width and -dy*width to pick the edge, and the crossing
					// point comes from similar triangles, e.g. y = dy*centreX/dx + centreY on the
					// right edge.
					int dx = targetX - activeSprite.x;
					int dy = targetY - activeSprite.y;
					int a = 9;
					int b = 18;
					int r = 10;
					int sx = (targetX >> 7) + scrollX;
					int sy = (targetY >> 7) + scrollY;
					boolean inRange = false;
					if (!isTitleLevel() && script[scriptPos] == 2
							&& activeSprite.distanceToPoint(script[scriptPos + 2] << 8,
									script[scriptPos + 3] << 8) < script[scriptPos + 4]) {
						inRange = true;
					}

					if (inRange) {
						short radius = script[scriptPos + 4];
						int dia = radius * 2;
						g.drawArc(sx - radius, sy - radius, dia, dia, 0, 360);
					} else if (sx > 0 && sy > 0 && sx < screenWidth && sy < screenHeight) {
						g.setColor(0, 0, 0);
						g.fillArc(sx - b - 5, sy + 2 - a - 9, b * 2 + 10, a * 2 + 10, 270 - r, r * 2);
						g.setColor(255, 255, 0);
						g.fillArc(sx - b, sy + 2 - a, b * 2, a * 2, 270 - r, r * 2);
					} else if (dx * screenHeight > -dy * screenWidth) {
						if (dx * screenHeight > dy * screenWidth) {
							// right edge
							int y = dy * screenCenterX / dx + screenCenterY;

							g.setColor(0, 0, 0);
							g.fillArc(-3 + screenWidth - a - 1, y - b - 5, a * 2 + 10, b * 2 + 10, 180 - r,
									r * 2);
							g.setColor(255, 255, 0);
							g.fillArc(-3 + screenWidth - a, y - b, a * 2, b * 2, 180 - r, r * 2);
						} else {
							// bottom edge
							int x = dx * screenCenterY / dy + screenCenterX;

							g.setColor(0, 0, 0);
							g.fillArc(x - b - 5, -3 + screenHeight - a - 1, b * 2 + 10, a * 2 + 10, 90 - r,
									r * 2);
							g.setColor(255, 255, 0);
							g.fillArc(x - b, -3 + screenHeight - a, b * 2, a * 2, 90 - r, r * 2);
						}
					} else if (dx * screenHeight > dy * screenWidth) {
						// top edge
						int x = dx * screenCenterY / -dy + screenCenterX;

						g.setColor(0, 0, 0);
						g.fillArc(x - b - 5, 2 - a - 9, b * 2 + 10, a * 2 + 10, 270 - r, r * 2);
						g.setColor(255, 255, 0);
						g.fillArc(x - b, 2 - a, b * 2, a * 2, 270 - r, r * 2);
					} else {
						// left edge
						int y = dy * screenCenterX / -dx + screenCenterY;

						g.setColor(0, 0, 0);
						g.fillArc(2 - a - 9, y - b - 5, a * 2 + 10, b * 2 + 10, 0 - r, r * 2);
						g.setColor(255, 255, 0);
						g.fillArc(2 - a, y - b, a * 2, b * 2, 0 - r, r * 2);
					}
				}
			} else if (mode == 1) {
				// The map view alternates every half second between the player and target markers
				// and three fixed icons.
				if (blinkClock % 1000L < 500L) {
					g.setColor(255, 255, 0);
					drawCircle(activeSprite.x, activeSprite.y);
					if (hasTarget)
						drawMarker(targetX, targetY);
				} else {
					drawSpriteAt(arrowIcon, 453, 1100);
					drawSpriteAt(targetIcon, 1000, 810);
					drawSpriteAt(beaconIcon, 1271, 1948);
				}
			} else if (mode == 2) {
				drawMessages(g);
			} else if (mode == 3) {
				clearScreen(g, false);

				g.setColor(128, 128, 255);
				g.fillRect(2, 4 + menuIndex * lineHeight, screenWidth - 4, lineHeight);

				g.setColor(0, 0, 0);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 4, 4 + i * lineHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}

		} catch (Error e) {
			resetLevel();
			noop();
		} catch (Exception e) {
		}
	}

	/**
	 * Passing false lets key events reach keyPressed and keyReleased.
	 */
	public GameView(GameMidlet midlet) throws IOException {
		super(false);
		attachMidlet(midlet);
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/**
	 * Takes the first free slot; the particle is dropped when all 15 are busy.
	 */
	public void addParticle(int x, int y, int vx, int vy, int timeLeft, int col) {
		int i;
		for (i = 0; i < particles.length; i += 6) {
			if (particles[i + 4] <= 0) {
				particles[i + 0] = x;
				particles[i + 1] = y;
				particles[i + 2] = vx;
				particles[i + 3] = vy;
				particles[i + 4] = timeLeft;
				particles[i + 5] = col;
				break;
			}
		}
	}

	/**
	 * Speeds are per second, so 2048 units/s over 66 ms moves 135 units.
	 */
	public void updateParticles(int dt) {
		int i;
		for (i = 0; i < particles.length; i += 6) {
			if (particles[i + 4] > 0) {
				particles[i + 0] += (particles[i + 2] * dt) / 1000;
				particles[i + 1] += (particles[i + 3] * dt) / 1000;
				particles[i + 4] -= dt;
			}
		}
	}

	public void drawParticles(int x0, int y0) {
		int i;
		for (i = 0; i < particles.length; i += 6) {
			if (particles[i + 4] > 0) {
				int x = x0 + (particles[i + 0] >> 8);
				int y = y0 + (particles[i + 1] >> 8);
				drawGraphics.setColor(particles[i + 5]);
				drawGraphics.drawLine(x, y, x, y);
			}
		}
	}

	public void setGraphics(Graphics g, int x, int y, int screenWidth, int screenHeight) {
		drawGraphics = g;
	}

	public void renderMap(int x, int y, byte[] tiles, int columns, int rows) {
		renderer.draw(drawGraphics, x, y);
	}

	void initAnimations(int l) {
		animations = new Animation[l + 1];
	}

	public Image loadSprite(int i) throws IOException {
		return overrideImage != null ? overrideImage : loadImage(i);
	}

	/**
	 * Loads animation i from its frame id, where 0 means none. If an earlier index has the same
	 * id, that animation's first image becomes overrideImage, which loadSprite returns instead of
	 * loading while Animation.load runs. On failure memory is reclaimed, half a second passes and
	 * the slot stays empty, and overrideImage is cleared at the end.
	 */
	void loadFrame(int i) {
		try {
			int frameID = frameIndexTable[i];
			if (frameID == 0) {
				return;
			}

			// see if this frame is a duplicate
			for (int k = 0; k < i; k++) {
				if (frameID == frameIndexTable[k]) {
					// reuse the earlier image
					overrideImage = animations[k].getImage(0);
					break;
				}
			}
			animations[i] = Animation.load(this, i);
			overrideImage = null;
		} catch (Exception e) {
			try {
				System.gc();
				Thread.sleep(500);
			} catch (Exception e2) {
			}
		} catch (Error e) {
			try {
				System.gc();
				Thread.sleep(500);
			} catch (Exception e3) {
			}
		}

		overrideImage = null;
	}

	public void prepareLevel() {
	}

	public void resetLevel() {
	}

	/**
	 * Picks the frame from the angle's low byte with a half-frame offset, so each frame is centred
	 * on its direction. With 8 frames, angles 240 to 15 give frame 0 and 16 to 47 give frame 1.
	 */
	public void drawAnim(int id, int x, int y, int width, int height, int angle) {
		Animation anim = animations[id];
		if (anim != null) {
			int fc = anim.frameCount();
			anim.setFrame(((angle + 128 / fc) & 0x000000ff) * fc >> 8);
			anim.draw(drawGraphics, x, y);
		}
	}

	public int animationWidth(int i) {
		return animations[i] == null ? 0 : animations[i].getWidth();
	}

	public int animationHeight(int i) {
		return animations[i] == null ? 0 : animations[i].getHeight();
	}

	/**
	 * Animations 16 to 116 are loaded while the bar moves from 30 to 95 percent, and the table is
	 * dropped afterwards.
	 */
	public void loadFrameTable() {
		int i, size = 116, start = 16;

		initAnimations(size);
		frameIndexTable = new int[128];

		frameIndexTable[16] = 122;
		frameIndexTable[17] = 145;
		frameIndexTable[18] = 156;
		frameIndexTable[19] = 155;
		frameIndexTable[20] = 146;
		frameIndexTable[21] = 146;
		frameIndexTable[22] = 146;
		frameIndexTable[23] = 146;
		frameIndexTable[24] = 146;
		frameIndexTable[25] = 146;
		frameIndexTable[26] = 146;
		frameIndexTable[27] = 196;
		frameIndexTable[36] = 147;
		frameIndexTable[39] = 147;
		frameIndexTable[42] = 147;
		frameIndexTable[45] = 119;
		frameIndexTable[46] = 131;
		frameIndexTable[47] = 152;
		frameIndexTable[48] = 143;
		frameIndexTable[49] = 148;
		frameIndexTable[52] = 148;
		frameIndexTable[55] = 148;

		frameIndexTable[56] = 149;
		frameIndexTable[59] = 149;
		frameIndexTable[62] = 149;
		frameIndexTable[63] = 150;
		frameIndexTable[66] = 150;
		frameIndexTable[69] = 150;
		frameIndexTable[70] = 118;
		frameIndexTable[51] = 195;
		frameIndexTable[54] = 195;
		frameIndexTable[57] = 195;

		frameIndexTable[73] = 192;
		frameIndexTable[74] = 123;
		frameIndexTable[75] = 140;
		frameIndexTable[76] = 141;
		frameIndexTable[77] = 194;

		frameIndexTable[78] = 139;
		frameIndexTable[80] = 193;
		frameIndexTable[83] = 193;
		frameIndexTable[86] = 193;
		frameIndexTable[87] = 132;

		frameIndexTable[89] = 151;
		frameIndexTable[92] = 151;
		frameIndexTable[95] = 151;
		frameIndexTable[97] = 121;
		frameIndexTable[98] = 137;
		frameIndexTable[99] = 135;
		frameIndexTable[100] = 133;
		frameIndexTable[101] = 136;
		frameIndexTable[102] = 134;
		frameIndexTable[103] = 120;
		frameIndexTable[104] = 138;
		frameIndexTable[105] = 144;
		frameIndexTable[106] = 153;
		frameIndexTable[115] = 154;
		frameIndexTable[116] = 142;

		for (i = start; i <= size; i++) {
			loadFrame(i);
			setLoadProgress(30 + (i - start) * 65 / (size - start));
		}

		frameIndexTable = null;
	}

	/**
	 * Tiles are 20 units and drawn 40 pixels wide. Tile values above the offset are reduced in
	 * place before the Renderer gets the map, and failures leave renderer unset.
	 */
	public void renderMapTiles(byte[] map, byte[] layout) {
		System.gc();

		tileWidth = 20;
		tileHeight = 20;

		try {
			Image mapImg;
			scaledTileWidth = tileWidth;
			scaledTileHeight = tileHeight;

			scaledTileWidth <<= 1;
			scaledTileHeight <<= 1;

			for (int i = 0; i < map.length; i++) {
				if (map[i] > tileOffset) {
					map[i] -= tileOffset;
				}
			}
			mapImg = loadSprite(117);

			renderer = new Renderer(100, 100, mapImg, scaledTileWidth, scaledTileHeight, map);
		} catch (Exception e) {
		}
	}

	public void noop() {
	}

	/**
	 * Draws a one-pixel border, then one pixel per tile in that tile's minimap colour, at the
	 * camera offset.
	 */
	public void drawMinimap() {
		int i, k;
		drawGraphics.setClip(0, 0, screenWidth, screenHeight);
		clearScreen(drawGraphics, true);
		drawGraphics.setColor(0);

		// Draw boundaries of the map
		drawGraphics.fillRect(cameraOffsetX - 1, cameraOffsetY - 1, mapPixelWidth + 2, 1);
		drawGraphics.fillRect(cameraOffsetX - 1, cameraOffsetY + mapPixelHeight, mapPixelWidth + 2, 1);
		drawGraphics.fillRect(cameraOffsetX - 1, cameraOffsetY, 1, mapPixelHeight);
		drawGraphics.fillRect(cameraOffsetX + mapPixelWidth, cameraOffsetY, 1, mapPixelHeight);

		for (i = 0; i < mapHeight; i++) {
			for (k = 0; k < mapWidth; k++) {
				int block = getTile(k, i);
				drawGraphics.setColor(minimapColors[block]);
				int x = cameraOffsetX + k;
				int y = cameraOffsetY + i;
				drawGraphics.fillRect(x, y, 1, 1);
			}
		}
	}
}
