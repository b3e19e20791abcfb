import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's static state and logic: the data tables, the keys, the current map with its units,
 * camera and scripts, the hero's shared state, the dialogs the scripts open, quests and saving.
 */
public final class Game {
	public static final int TILE = 16;
	private static final Random random = new Random();

	// keys as bits: 1 left, 2 right, 4 up, 8 down, 16 attack, 32 and 64 the soft keys, 128 '*',
	// 256 to 2048 the skills, 4096 and 8192 the quick items
	private static int keysHeld;
	/**
	 * A press is kept here until latchKeys, even when the key is let go before the tick.
	 */
	private static int keysNew;
	private static int keysGone;
	private static int keysDown;
	private static int keysPressed;
	private static int keysReleased;
	public static boolean inputLocked;

	// data
	public static ItemTemplate[] items;
	public static short[] prices;
	public static Pokemon[] baseSkills;
	public static RecordData[] quests;
	public static String[] texts;
	public static int mapCount;

	// map
	public static int currentMap = -1;
	public static int mapWidth;
	public static int mapHeight;
	private static int cols;
	private static int rows;
	private static byte[][] layers;
	public static boolean altCollision;
	public static int boundLeft;
	public static int boundRight;
	public static int boundTop;
	public static int boundBottom;
	private static Image[] tileSheets = new Image[3];

	// camera
	public static Unit cameraTarget;
	private static int camX;
	private static int camY;
	private static int camGoalX;
	private static int camGoalY;
	private static final int CAMERA_SPEED = 8;
	public static int viewOffsetX;
	public static int viewOffsetY;
	private static int shake;
	private static int shakeTicks;
	private static Stack sceneStack = new Stack();

	// units
	public static ObjectList units = new ObjectList();
	/**
	 * Indexed by uid. The map's own units take 0 to fixedUnitCount - 1, and createUnit uses the
	 * slots above.
	 */
	public static Unit[] unitTable = new Unit[256];
	public static int unitCount;
	public static int fixedUnitCount;
	public static short[] unitBounds = new short[256 * 4];
	public static ObjectList guardUnits = new ObjectList();
	public static int groupCount;
	public static int[] groupSizes = new int[0];
	public static short[][] groupMembers = new short[0][];
	public static int activeGroup = -1;
	public static int[] killCounts = new int[128];

	// sprites and images
	public static SpriteFrames[] spriteSets = new SpriteFrames[128];
	public static Image[] images = new Image[256];
	public static int[] imageRefCounts = new int[256];
	public static int heroType = 17;
	public static int weaponStyle;
	private static Player[] sounds = new Player[64];

	// the hero and combat
	public static short[] heroStats;
	public static ObjectList heroInventory;
	public static ObjectList heroSkills;
	public static ItemTemplate[] heroEquipment;
	public static ItemTemplate[] quickItems = new ItemTemplate[2];
	public static ObjectList storage = new ObjectList();
	public static int money;
	public static int exp;
	public static int nextLevelExp = 120;
	public static int levelExpBase;
	public static int levelUps;
	public static int comboCount;
	public static int comboTimer;
	public static int maxCombo;
	public static ComboCounter comboHud = new ComboCounter();
	public static boolean hitFlash;
	public static int hitFlashTimer;
	public static boolean specialActive;
	public static int specialTimer;
	public static int specialFrame;
	public static int soundLoops = 1;
	public static boolean gameOver;
	private static String message;
	private static int messageColor;
	private static int messageTimer;
	private static boolean hudVisible = true;

	// scripts
	public static ObjectList scripts = new ObjectList();
	public static ObjectList scriptIds = new ObjectList();
	public static int scriptCount;
	public static short[] scriptVars = new short[100];
	public static boolean menuOpen;
	public static boolean cutscene;
	public static Unit cutsceneUnit;
	private static Unit scriptUnit;
	public static boolean autoPlay;

	// maps and warps
	public static int nextMap;
	public static int nextEntry;
	public static int warpX = -1;
	public static int warpY = -1;
	public static byte warpFacing;
	public static int warpEntry;
	public static boolean warpPending;
	public static boolean mapChanging;
	public static boolean loadedFromSave;

	public static GameConfig engine() {
		return GameConfig.instance;
	}

	/**
	 * Reads the items, skills, quests and texts once at start.
	 */
	public static void loadData() throws Exception {
		// The reads below must follow the file's layout field for field; one wrong width shifts
		// every later value.
		DataInputStream in = open("/data.bin");
		// Counts read as unsigned bytes allow up to 255 entries.
		items = new ItemTemplate[in.readUnsignedByte()];
		prices = new short[items.length];
		for (int i = 0; i < items.length; ++i) {
			ItemTemplate item = items[i] = new ItemTemplate();
			// The id is the index in items; saves store it and readItems looks it up here.
			item.id = (byte) i;
			item.name = in.readUTF();
			item.description = in.readUTF();
			item.type = in.readByte();
			item.subType = in.readByte();
			item.attack = in.readShort();
			item.defense = in.readShort();
			item.hp = in.readShort();
			item.mp = in.readShort();
			item.speed = in.readShort();
			item.value = in.readShort();
			item.reqLevel = in.readShort();
			prices[i] = in.readShort();
			item.materials = new byte[in.readByte()];
			in.readFully(item.materials);
			for (int k = 0; k < 8; ++k) {
				item.stats[k] = in.readShort();
			}
		}
		baseSkills = new Pokemon[in.readUnsignedByte()];
		for (int i = 0; i < baseSkills.length; ++i) {
			Pokemon skill = baseSkills[i] = new Pokemon();
			skill.kind = in.readByte();
			skill.name = in.readUTF();
			skill.description = in.readUTF();
			skill.cooldownTime = in.readShort();
			skill.hitInterval = in.readByte();
			skill.mpCost = in.readShort();
			skill.level = in.readByte();
			skill.soundTick = in.readByte();
			skill.soundId = in.readByte();
			skill.dizzyChance = in.readByte();
			skill.slowChance = in.readByte();
			skill.poisonChance = in.readByte();
		}
		quests = new RecordData[in.readUnsignedByte()];
		for (int i = 0; i < quests.length; ++i) {
			RecordData quest = quests[i] = new RecordData();
			quest.title = in.readUTF();
			quest.description = in.readUTF();
			quest.rewardMoney = in.readShort();
			quest.rewardItemIds = new byte[in.readByte()];
			in.readFully(quest.rewardItemIds);
			quest.rewardItemCounts = new byte[quest.rewardItemIds.length];
			in.readFully(quest.rewardItemCounts);
		}
		texts = new String[in.readShort()];
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = in.readUTF();
		}
		mapCount = in.readByte();
		// One sheet for each layer drawTiles draws: ground, decor and walls.
		for (int i = 0; i < tileSheets.length; ++i) {
			tileSheets[i] = Image.createImage("/t" + i + ".png");
		}
		in.close();
	}

	private static DataInputStream open(String name) {
		return new DataInputStream(Game.class.getResourceAsStream(name));
	}

	// ---- keys ----

	public static void keyEvent(int bit, boolean down) {
		if (down) {
			keysHeld |= bit;
			keysNew |= bit;
		} else {
			keysHeld &= ~bit;
			keysGone |= bit;
		}
	}

	/**
	 * Called once a tick: a key pressed and released between two ticks is down for one tick and
	 * released on the next.
	 */
	public static void latchKeys() {
		keysPressed = keysNew;
		keysNew = 0;
		// A key let go in the same tick it was first pressed is not reported released yet.
		keysReleased = keysGone & ~keysPressed;
		// That release stays pending and is reported on the next tick, after the key has been
		// pressed for one tick.
		keysGone &= keysPressed;
		// Keys pressed and already let go still count as down for this tick.
		keysDown = keysHeld | keysPressed;
	}

	public static boolean isKeyDown(int bit) {
		return (keysDown & bit) != 0;
	}

	public static boolean isKeyPressed(int bit) {
		return (keysPressed & bit) != 0;
	}

	public static boolean isKeyReleased(int bit) {
		return (keysReleased & bit) != 0;
	}

	public static void clearKeys() {
		keysHeld = keysNew = keysDown = keysPressed = 0;
	}

	public static void clearKey(int bit) {
		keysHeld &= ~bit;
		keysNew &= ~bit;
		keysDown &= ~bit;
		keysPressed &= ~bit;
	}

	/**
	 * Inclusive at both ends.
	 */
	public static int random(int min, int max) {
		// Also covers reversed bounds: random(5, 3) gives 5.
		if (max <= min) {
			return min;
		}
		// nextInt excludes its bound, hence the + 1: random(-2, 2) gives one of five values.
		return min + random.nextInt(max - min + 1);
	}

	// ---- map ----

	/**
	 * The value of a layer at a pixel, or at a cell when cell is set: 0 ground, 1 decor, 2 the
	 * collision layer (-1 blocks) and 3 its alternative, read when alt is set. Outside the map is
	 * -1.
	 */
	public static int tileAt(int x, int y, int layer, boolean alt, boolean cell) {
		if (!cell) {
			// Checked before dividing, because division rounds towards zero: x = -5 would
			// otherwise become cell 0.
			if (x < 0 || y < 0) {
				return -1;
			}
			x /= TILE;
			y /= TILE;
		}
		if (x < 0 || y < 0 || x >= cols || y >= rows) {
			return -1;
		}
		// With alt, layer 2 reads layer 3.
		return layers[alt ? layer + 1 : layer][y * cols + x];
	}

	/**
	 * Starts a new game on map 0, entry 0.
	 */
	public static void newGame() {
		// With no hero and loadedFromSave clear, the map load builds a fresh hero.
		Unit.hero = null;
		heroType = 17;
		weaponStyle = 0;
		nextMap = 0;
		nextEntry = 0;
		warpX = -1;
		warpY = -1;
		warpFacing = 0;
		warpPending = false;
		mapChanging = false;
		loadedFromSave = false;
		// Reloads the weapon image now that weaponStyle is back to 0.
		reloadHeroSprite(heroType);
		engine().changeState(GameConfig.LOAD_MAP, 7, null);
	}

	/**
	 * The fresh game state; the hero's initLevel calls it before he gets his starting items.
	 */
	public static void initNewGame() {
		money = 100;
		exp = 0;
		levelUps = 0;
		levelExpBase = 0;
		comboCount = 0;
		maxCombo = 0;
		quickItems = new ItemTemplate[2];
		storage = new ObjectList();
		scriptVars = new short[100];
		killCounts = new int[128];
		gameOver = false;
		GameConfig.heroName = "";
		for (int i = 0; i < quests.length; ++i) {
			quests[i].offered = false;
			quests[i].accepted = false;
			quests[i].met = false;
			quests[i].completed = false;
		}
	}

	/**
	 * State 10: loads Game.nextMap, or the current map again at warpEntry after a warp within
	 * it. Units are loaded first, then the map's script pages are registered, and then every
	 * unit is spawned, the hero through his initLevel.
	 */
	public static void enterMap() throws Exception {
		// A warp within the map reloads the map it is on and keeps the warpEntry that was set.
		int map = warpPending ? currentMap : nextMap;
		if (!warpPending) {
			warpEntry = nextEntry;
		}
		// Only the slots used on the previous map can hold units.
		for (int i = 0; i < unitCount; ++i) {
			unitTable[i] = null;
		}
		units.clear();
		guardUnits.clear();
		scripts.clear();
		scriptIds.clear();
		scriptCount = 0;
		Unit.talkMarker = null;
		cutscene = false;
		cutsceneUnit = null;
		inputLocked = false;
		activeGroup = -1;
		sceneStack.removeAllElements();
		DataInputStream in = open("/m" + map + ".bin");
		cols = in.readShort();
		rows = in.readShort();
		mapWidth = cols * TILE;
		mapHeight = rows * TILE;
		boundLeft = in.readShort();
		boundRight = in.readShort();
		boundTop = in.readShort();
		boundBottom = in.readShort();
		altCollision = in.readBoolean();
		layers = new byte[4][cols * rows];
		for (int i = 0; i < 4; ++i) {
			in.readFully(layers[i]);
		}
		// Units made later by createUnit get uids from this count upwards.
		fixedUnitCount = unitCount = in.readShort();
		for (int i = 0; i < fixedUnitCount; ++i) {
			(unitTable[i] = new Unit()).load(in, (short) i);
		}
		groupCount = in.readByte();
		groupSizes = new int[groupCount];
		groupMembers = new short[groupCount][];
		for (int i = 0; i < groupCount; ++i) {
			groupMembers[i] = new short[groupSizes[i] = in.readByte()];
			for (int j = 0; j < groupSizes[i]; ++j) {
				groupMembers[i][j] = in.readShort();
			}
		}
		// Each record is a uid and a page of rows, and each row is a byte count of shorts.
		for (int n = in.readShort(); n > 0; --n) {
			short uid = in.readShort();
			short[][] page = new short[in.readShort()][];
			for (int i = 0; i < page.length; ++i) {
				page[i] = new short[in.readByte()];
				for (int j = 0; j < page[i].length; ++j) {
					page[i][j] = in.readShort();
				}
			}
			registerScript(uid, page);
		}
		in.close();
		// Set only after the whole file has been read and before any unit spawns.
		currentMap = map;
		// Spawning waits until every unit and script page is loaded, so every uid of the map
		// already has its unit when any onSpawn runs.
		for (int i = 0; i < fixedUnitCount; ++i) {
			unitTable[i].onSpawn();
			refreshUnit(unitTable[i]);
		}
		loadedFromSave = false;
		// Some unit's spawn must have set Unit.hero by now, or the next line throws.
		cameraTarget = Unit.hero;
		// Immediate, so the view starts on the hero instead of scrolling from the last map's
		// place.
		scrollCameraX(Unit.hero.posX, 0, 0, true);
		scrollCameraY(Unit.hero.posY, 0, 0, true);
		updateCamera();
	}

	/**
	 * Every 16 px cell of the view: the ground, its decor and the walls of the collision layer in
	 * use, each from its own sheet.
	 */
	private static void drawTiles(Graphics g) {
		// The view offsets shift the whole map while the screen shakes.
		int ox = viewOffsetX - camX;
		int oy = viewOffsetY - camY;
		// 239 and 319 are the last pixels of the view, so a camera between cells gets the extra
		// cell: camY 8 draws rows 0 to 20.
		for (int row = camY / TILE; row <= (camY + 319) / TILE; ++row) {
			for (int col = camX / TILE; col <= (camX + 239) / TILE; ++col) {
				int x = col * TILE + ox;
				int y = row * TILE + oy;
				for (int layer = 0; layer < 3; ++layer) {
					int tile = tileAt(col, row, layer, layer == 2 && altCollision, true);
					if (layer == 2) {
						// Walls are drawn from tile 0 of the wall sheet wherever the collision
						// layer blocks. Cells outside the map read -1 and draw as walls too.
						tile = tile == -1 ? 0 : -1;
					} else if (layer == 1 && tile == 0) {
						// Decor 0 is an empty cell.
						tile = -1;
					}
					if (tile >= 0) {
						Image sheet = tileSheets[layer];
						int perRow = sheet.getWidth() / TILE;
						// With 8 tiles to a sheet row, tile 10 is cut from x 32, y 16.
						g.drawRegion(sheet, tile % perRow * TILE, tile / perRow * TILE, TILE, TILE, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	// ---- camera ----

	public static int cameraX() {
		return camX;
	}

	public static int cameraY() {
		return camY;
	}

	/**
	 * Sets where the camera heads so that pos + offset is in the middle of the view, reached at
	 * CAMERA_SPEED px a tick (every caller passes speed 0), or at once.
	 */
	public static void scrollCameraX(int pos, int offset, int speed, boolean immediate) {
		// Clamped to the map: on a map 480 wide, x 50 gives 0 and x 470 gives 240. On a map
		// narrower than the view, the max makes it 0.
		camGoalX = Math.max(0, Math.min(pos + offset - 120, mapWidth - 240));
		if (immediate) {
			camX = camGoalX;
		}
	}

	public static void scrollCameraY(int pos, int offset, int speed, boolean immediate) {
		camGoalY = Math.max(0, Math.min(pos + offset - 160, mapHeight - 320));
		if (immediate) {
			camY = camGoalY;
		}
	}

	/**
	 * Follows cameraTarget and steps towards the goal.
	 */
	public static void updateCamera() {
		if (cameraTarget != null) {
			scrollCameraX(cameraTarget.posX, 0, 0, false);
			scrollCameraY(cameraTarget.posY, 0, 0, false);
		}
		// At most CAMERA_SPEED a tick: a goal 20 px away is reached in steps of 8, 8 and 4.
		camX += Math.max(-CAMERA_SPEED, Math.min(CAMERA_SPEED, camGoalX - camX));
		camY += Math.max(-CAMERA_SPEED, Math.min(CAMERA_SPEED, camGoalY - camY));
	}

	public static boolean isOnScreen(int x, int y) {
		// Map pixel coordinates, not screen ones.
		return x >= camX && x < camX + 240 && y >= camY && y < camY + 320;
	}

	public static void shakeScreen(int n) {
		shake = n;
		shakeTicks = 6;
	}

	// ---- units and sprites ----

	public static Unit unitById(int uid) {
		return unitTable[uid];
	}

	/**
	 * units holds the units that are shown and updated: neither hidden (16) nor frozen (64).
	 */
	public static void refreshUnit(Unit unit) {
		// 80 is 16 | 64; either flag takes the unit out of units.
		boolean live = (unit.flags & 80) == 0;
		int index = units.indexOf(unit);
		if (live && index < 0) {
			units.add(unit);
		} else if (!live && index >= 0) {
			units.removeAt(index);
		}
	}

	/**
	 * A new unit in the first free uid after the map's own: one that is frozen (flag 64), or a new
	 * slot. It starts at its victim, with the skill as its target; skill units start summoned.
	 */
	public static Unit createUnit(int type, int state, boolean loop, Unit victim, Pokemon skill) {
		int uid = fixedUnitCount;
		// Only slots above the map's own are reused, and only those whose unit is frozen.
		while (uid < unitCount && !unitTable[uid].hasFlag(64)) {
			++uid;
		}
		if (uid == unitCount) {
			++unitCount;
		}
		Unit unit = unitTable[uid] = new Unit();
		unit.skill = skill;
		// The hooks run last, once the state, the victim and the copied fields are in place.
		unit.spawn(uid, type, state, 0);
		unit.setState(state, true, loop);
		unit.victim = victim;
		unit.summoned = skill != null;
		if (victim != null) {
			unit.copyFrom(victim);
		}
		unit.onSpawn();
		unit.onLoad();
		return unit;
	}

	/**
	 * The sprite file of a type with its images, loaded once; a hero type's weapon image follows
	 * weaponStyle.
	 */
	public static SpriteFrames loadSprite(int type) {
		SpriteFrames frames = spriteSets[type];
		if (frames == null) {
			frames = new SpriteFrames();
			try {
				frames.load(open("/s" + type + ".bin"));
				for (int i = 0; i < frames.imageIds.length; ++i) {
					int id = frames.imageIds[i];
					// Every sprite set using an image adds to its count. The file is read on the
					// first use, or again when both of its slots have been emptied.
					if (imageRefCounts[id]++ == 0 || images[id] == null && GameConfig.clipImages[id] == null) {
						Image image = Image.createImage("/i" + id + ".png");
						// Clipped sprite types keep the image and a mirrored copy in GameConfig
						// instead of images.
						if (GameConfig.isClippedSprite(type)) {
							GameConfig.clipImages[id] = image;
							GameConfig.clipMirrored[id] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
						} else {
							images[id] = image;
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("sprite " + type + ": " + e);
			}
			// Stored before reloadHeroSprite, which calls loadSprite again; otherwise that call
			// would find the slot empty and recurse without end.
			spriteSets[type] = frames;
			if (isHeroType(type)) {
				reloadHeroSprite(type);
			}
		}
		return frames;
	}

	public static void freeImage(int id) {
		images[id] = null;
		GameConfig.clipImages[id] = null;
		GameConfig.clipMirrored[id] = null;
	}

	public static void releaseSprite(int type) {
		SpriteFrames frames = spriteSets[type];
		if (frames != null) {
			spriteSets[type] = null;
			for (int i = 0; i < frames.imageIds.length; ++i) {
				int id = frames.imageIds[i];
				// The count is held at 0 so that a second release cannot take it below zero.
				if (--imageRefCounts[id] <= 0) {
					imageRefCounts[id] = 0;
					freeImage(id);
				}
			}
		}
	}

	/**
	 * Module 0 of the hero's sprites is his weapon: its image is the one of weaponStyle.
	 */
	public static void reloadHeroSprite(int type) {
		try {
			// Overwrites whatever image file module 0 loaded, so the sprite's own file for that id
			// is never shown.
			images[loadSprite(type).imageIds[0]] = Image.createImage("/w" + weaponStyle + ".png");
		} catch (Exception e) {
			throw new RuntimeException("weapon " + weaponStyle);
		}
	}

	public static boolean isHeroType(int type) {
		return type >= 17 && type <= 21;
	}

	/**
	 * The offset of an anchor (Graphics HCENTER, RIGHT, VCENTER, BOTTOM) in a box of width by
	 * height, plus top: x in the high 16 bits, y in the low 16.
	 */
	public static int packedOffset(int anchor, int top, int width, int height) {
		int x = (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
		int y = (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
		// HCENTER | VCENTER in a 30 by 10 box with top 0 gives x 15 and y 5, packed as 0x000F0005.
		// y keeps only its low 16 bits.
		return x << 16 | (top + y) & 0xffff;
	}

	/**
	 * Draws text with glyphs from a strip of w by h cells, one per character of chars.
	 */
	public static void drawNumber(Graphics g, Image strip, String text, String chars, int x, int y, int w, int h, int anchor, int spacing, int transform) {
		// The trailing gap is left out: three glyphs 8 wide with spacing 1 span 26 px.
		int offset = packedOffset(anchor, 0, text.length() * (w + spacing) - spacing, h);
		x -= offset >> 16;
		y -= offset & 0xffff;
		for (int i = 0; i < text.length(); ++i) {
			int glyph = chars.indexOf(text.charAt(i));
			// Characters not in chars draw nothing but still take their place.
			if (glyph >= 0) {
				g.drawRegion(strip, glyph * w, 0, w, h, transform, x + i * (w + spacing), y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// ---- the loop ----

	/**
	 * One tick of the map: every live unit updates, then the scripts of the map's units run.
	 */
	public static void tick() {
		// Works on a copy, so updates can add units to units or remove them while this runs.
		Unit[] list = new Unit[units.size];
		units.copyTo(list);
		for (int i = 0; i < list.length; ++i) {
			list[i].update();
		}
		// Only the map's own units run scripts, and none run once the game is over.
		for (int i = 0; i < fixedUnitCount && !gameOver; ++i) {
			Unit unit = unitTable[i];
			if (unit.pageIndex >= 0 && !unit.hasFlag(64)) {
				scriptUnit = unit;
				unit.tickScript();
			}
		}
		// Only counted up here: comboCount drops to 0 once comboTimer passes 40.
		if (++comboTimer > 40) {
			comboCount = 0;
		}
		comboHud.tick();
		if (specialActive && ++specialTimer > 8) {
			specialActive = false;
		}
		// Halved, so the border in render blinks every two ticks.
		specialFrame = specialTimer / 2;
		// Several level-ups in one tick still show a single message.
		if (levelUps > 0) {
			showMessage("\u7b49\u7ea7\u63d0\u5347\u5230 " + Unit.hero.stats[16], 16776960);
			levelUps = 0;
		}
		if (messageTimer > 0) {
			--messageTimer;
		}
		// Reset every tick, so the shake lasts only while shakeTicks runs.
		viewOffsetX = viewOffsetY = 0;
		if (shakeTicks > 0) {
			--shakeTicks;
			viewOffsetX = random(-shake, shake);
			viewOffsetY = random(-shake, shake);
		}
		updateCamera();
	}

	/**
	 * The map, its units by depth (posY), and the HUD.
	 */
	public static void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawTiles(g);
		Unit[] list = new Unit[units.size];
		units.copyTo(list);
		// Insertion sort by posY: units lower down draw later, in front, and equal posY keeps the
		// order of units.
		for (int i = 1; i < list.length; ++i) {
			Unit unit = list[i];
			int j = i;
			for (; j > 0 && list[j - 1].posY > unit.posY; --j) {
				list[j] = list[j - 1];
			}
			list[j] = unit;
		}
		for (int i = 0; i < list.length; ++i) {
			list[i].render(g);
		}
		if (specialActive && (specialFrame & 1) == 0) {
			g.setColor(16777215);
			g.drawRect(1, 1, 237, 317);
		}
		if (hudVisible && !cutscene) {
			drawHud(g);
		}
		if (messageTimer > 0) {
			g.setColor(messageColor);
			GameConfig.drawString(g, message, 120, 250, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawHud(Graphics g) {
		Unit hero = Unit.hero;
		short[] s = hero.stats;
		g.setColor(0);
		g.fillRect(0, 0, 240, 30);
		g.setColor(16777215);
		GameConfig.drawString(g, GameConfig.heroName + " Lv" + s[16], 2, 0, Graphics.TOP | Graphics.LEFT);
		GameConfig.drawString(g, "\u91d1 " + money, 238, 0, Graphics.RIGHT | Graphics.TOP);
		drawBar(g, 2, 18, s[2], s[4], 16711680);
		drawBar(g, 82, 18, s[3], s[5], 255);
		// Exp within the current level: exp 150, base 120 and next 200 fill 30 of 80.
		drawBar(g, 162, 18, exp - levelExpBase, nextLevelExp - levelExpBase, 16776960);
		comboHud.draw(g, 236, 34);
		for (int i = 0; i < 2; ++i) {
			if (quickItems[i] != null) {
				g.setColor(16777215);
				GameConfig.drawString(g, quickItems[i].name + " " + quickItems[i].quantity, i == 0 ? 2 : 238, 318, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(color);
		// Filled up to 76 px with the value clamped to 0..max: 30 of 80 gives 28 px. A max of 0
		// leaves the bar empty.
		g.fillRect(x, y, max > 0 ? Math.max(0, Math.min(value, max)) * 76 / max : 0, 8);
		g.setColor(16777215);
		g.drawRect(x, y, 76, 8);
	}

	// ---- combat and the hero ----

	public static void addMoney(int amount) {
		money += amount;
	}

	/**
	 * Plays sound id loops times; a missing sound device is ignored.
	 */
	public static void playEffect(int id, int loops) {
		try {
			if (sounds[id] == null) {
				// Created on first use and kept, and restarted from the start on each call.
				sounds[id] = Manager.createPlayer(Game.class.getResourceAsStream("/e" + id + ".wav"), "audio/x-wav");
				sounds[id].realize();
			}
			sounds[id].stop();
			sounds[id].setMediaTime(0);
			// A count of 0 or less plays once.
			sounds[id].setLoopCount(loops > 0 ? loops : 1);
			sounds[id].start();
		} catch (Throwable e) {
			// Dropping the player lets the next call try to create it again.
			sounds[id] = null;
		}
	}

	public static void showMessage(String text, int rgb) {
		message = text;
		messageColor = rgb;
		messageTimer = 40;
	}

	// ---- scripts ----

	public static void registerScript(int uid, short[][] page) {
		// scripts and scriptIds are parallel: a page and its uid share an index.
		scripts.add(page);
		scriptIds.add(new Short((short) uid));
		scriptCount = scripts.size;
	}

	/**
	 * A scene stops the hero and every unit but type 1 (Unit.update) and is driven by the script
	 * that began it, or by the unit that opcode 33 alerted; ending it moves that script on.
	 */
	public static void beginScene() {
		cutscene = true;
		// scriptUnit is the unit whose script tick is running now.
		cutsceneUnit = scriptUnit;
	}

	public static void endScene() {
		Unit unit = cutsceneUnit;
		// Cleared before advanceScript, so a scene begun by the next step is not cleared at once.
		cutscene = false;
		cutsceneUnit = null;
		cameraTarget = Unit.hero;
		if (unit != null) {
			unit.advanceScript();
		}
	}

	/**
	 * Keeps the unit the camera follows, for popScene to bring back.
	 */
	public static void pushScene() {
		sceneStack.push(cameraTarget);
	}

	public static void popScene() {
		if (!sceneStack.empty()) {
			cameraTarget = (Unit) sceneStack.pop();
		}
	}

	public static void setHudVisible(boolean visible) {
		hudVisible = visible;
	}

	/**
	 * Wakes the paused (flag 8) event unit of that uid, so that its page runs.
	 */
	public static void triggerEvent(int id) {
		if (id >= 0 && unitTable[id] != null) {
			unitTable[id].setFlag(8, false);
		}
	}

	/**
	 * Opens the cell at column col, row row of the collision layer in use, and clears its decor.
	 */
	public static void setSwitch(int col, int row) {
		layers[altCollision ? 3 : 2][row * cols + col] = 0;
		layers[1][row * cols + col] = 0;
	}

	/**
	 * Sets (enable) or clears the flag bits flag of the unit with uid id.
	 */
	public static void setEventFlag(int id, int flag, boolean enable) {
		unitTable[id].setFlag(flag, enable);
	}

	/**
	 * Starts status effect id on the unit unless it already has it: effects 0, 1 and 5 to 7 as
	 * its own, 2 to 4 as auras that wear off.
	 */
	public static boolean applyStatusEffect(byte id, Unit unit) {
		boolean positive = StatusEffect.isPositiveKind(id);
		// The arrays are made on first use; 8 slots indexed by id, so ids run 0 to 7.
		if (!positive && unit.auraEffects == null) {
			unit.auraEffects = new StatusEffect[8];
		} else if (positive && unit.statusEffects == null) {
			unit.statusEffects = new StatusEffect[8];
		}
		StatusEffect[] effects = positive ? unit.statusEffects : unit.auraEffects;
		if (effects[id] != null) {
			return false;
		}
		(effects[id] = new StatusEffect(id)).start(unit, !positive);
		return true;
	}

	// ---- dialogs ----

	public static void showTalk(GameConfig screen, String title, String text, int style, boolean top, Unit owner, String tag) {
		screen.addDialog(new TalkDialog(screen, title, text, style, top, owner, tag));
	}

	/**
	 * A prompt with OK and cancel (mode 0, answering 1 or 0) or OK alone (mode 1). The answer goes
	 * to scriptVars[variable] when it is not -1. With a tag the prompt answers the dialog under it
	 * (onMessage) instead of moving the owner's script on; overlay keeps that dialog shown.
	 */
	public static void showPrompt(GameConfig screen, String caption, String text, int variable, int mode, boolean overlay, Unit owner, String tag) {
		// Taken before adding, since the prompt is the current dialog afterwards.
		Dialog under = screen.currentDialog();
		ChoiceDialog prompt = new ChoiceDialog(screen, caption, text, null, mode == 0, owner, tag);
		prompt.variable = variable;
		screen.addDialog(prompt);
		if (overlay && under != null) {
			// Set after the prompt is added, so this decides whether the dialog under it shows.
			under.visible = true;
		}
	}

	public static void showChoices(GameConfig screen, String title, String[] choices, Unit owner, int variable) {
		ChoiceDialog dialog = new ChoiceDialog(screen, title, null, choices, false, owner, null);
		dialog.variable = variable;
		screen.addDialog(dialog);
	}

	public static void showPortraitTalk(GameConfig screen, String[] lines, Unit portrait, int state, boolean right, Unit owner, String tag) {
		// lines needs at least one entry. They are joined with newlines.
		StringBuffer text = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; ++i) {
			text.append('\n').append(lines[i]);
		}
		TalkDialog dialog = new TalkDialog(screen, null, text.toString(), 3, false, owner, tag);
		dialog.setPortrait(portrait, state, right);
		screen.addDialog(dialog);
	}

	public static void showTimedText(GameConfig screen, String text, int ticks, int y, Unit owner, String tag) {
		TalkDialog dialog = new TalkDialog(screen, null, text, 2, false, owner, tag);
		dialog.timeout = ticks;
		// Overrides the y the dialog would otherwise take.
		dialog.y = (short) y;
		screen.addDialog(dialog);
	}

	/**
	 * A shop of up to 40 goods (-1 ends the list), priced at rate percent, that also buys the
	 * hero's items when canSell.
	 */
	public static void showShop(GameConfig screen, boolean canSell, int rate, short[] goods, Unit owner, String tag) {
		screen.addDialog(new ItemDialog(screen, canSell ? ItemDialog.SHOP_SELL : ItemDialog.SHOP, goods, rate, owner));
	}

	/**
	 * A shop that only buys the hero's items.
	 */
	public static void openSellShop(Unit owner) {
		engine().addDialog(new ItemDialog(engine(), ItemDialog.SELL, null, 100, owner));
	}

	public static void openStorage(Unit owner) {
		engine().addDialog(new ItemDialog(engine(), ItemDialog.STORAGE, null, 100, owner));
	}

	public static void openMenu(GameConfig screen) {
		menuOpen = true;
		screen.addDialog(new ItemDialog(screen, ItemDialog.MENU, null, 100, null));
	}

	/**
	 * The making ("com") of one of up to six items (-1 for none) from its materials.
	 */
	public static void showCraft(GameConfig screen, short[] ids, Unit owner, String kind) {
		screen.addDialog(new ItemDialog(screen, ItemDialog.CRAFT, ids, 100, owner));
	}

	/**
	 * A quest's title, text and reward; done tells that it was completed.
	 */
	public static void showQuest(GameConfig screen, RecordData quest, boolean done, Unit owner, String tag) {
		StringBuffer text = new StringBuffer(quest.description).append("\n\u5956\u52b1: ").append(quest.rewardMoney).append("\u91d1");
		for (int i = 0; i < quest.rewardItemIds.length; ++i) {
			text.append(' ').append(items[quest.rewardItemIds[i]].name).append('x').append(quest.rewardItemCounts[i]);
		}
		screen.addDialog(new TalkDialog(screen, quest.title + (done ? " (\u5b8c\u6210)" : " (\u63a5\u53d7)"), text.toString(), 1, false, owner, tag));
	}

	// ---- quests: offered, accepted, met (its condition), completed ----

	public static void startQuest(RecordData quest) {
		quest.offered = true;
	}

	public static void acceptQuest(RecordData quest) {
		quest.accepted = true;
	}

	public static void setQuestState(RecordData quest, boolean met) {
		quest.met = met;
	}

	/**
	 * Marks the quest done and gives its reward: rewardMoney, and rewardItemCounts[i] of item
	 * rewardItemIds[i].
	 */
	public static void completeQuest(RecordData quest) {
		// The completed check keeps the reward from being given twice.
		if (!quest.completed) {
			quest.completed = true;
			addMoney(quest.rewardMoney);
			for (int i = 0; i < quest.rewardItemIds.length; ++i) {
				Unit.hero.addItemCount(quest.rewardItemIds[i], quest.rewardItemCounts[i]);
			}
		}
	}

	public static RecordData[] activeQuests() {
		ObjectList list = new ObjectList();
		for (int i = 0; i < quests.length; ++i) {
			if (quests[i].accepted && !quests[i].completed) {
				list.add(quests[i]);
			}
		}
		RecordData[] active = new RecordData[list.size];
		list.copyTo(active);
		return active;
	}

	// ---- saving ----

	private static String storeName(int slot) {
		return "save" + slot;
	}

	/**
	 * Writes the map, entry and place, the hero's stats, exp and money, items with counts,
	 * bindings and equipment, skills, quick items, storage, quests, script variables and name.
	 */
	public static void saveGame(int slot) {
		try {
			Unit hero = Unit.hero;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// This layout must match loadGame read for read.
			out.writeShort(currentMap);
			out.writeShort(warpEntry);
			out.writeShort(hero.posX);
			out.writeShort(hero.posY);
			out.writeByte(hero.facing);
			// loadGame reads exactly 17 stats, so heroStats must hold 17 to reload.
			for (int i = 0; i < heroStats.length; ++i) {
				out.writeShort(heroStats[i]);
			}
			out.writeInt(exp);
			out.writeInt(money);
			out.writeInt(nextLevelExp);
			out.writeByte(heroType);
			out.writeByte(weaponStyle);
			out.writeUTF(GameConfig.heroName);
			writeItems(out, heroInventory);
			// The equipment and quick slots of each item follow the list, so that loading can
			// point them at the copies it has just read.
			for (int i = 0; i < heroInventory.size; ++i) {
				ItemTemplate item = heroInventory.getEntry(i);
				int slotIndex = -1;
				// By identity; -1 when the item is not equipped.
				for (int k = 0; k < heroEquipment.length; ++k) {
					if (heroEquipment[k] == item) {
						slotIndex = k;
					}
				}
				out.writeByte(slotIndex);
				out.writeByte(item == quickItems[0] ? 0 : item == quickItems[1] ? 1 : -1);
			}
			out.writeByte(heroSkills.size);
			for (int i = 0; i < heroSkills.size; ++i) {
				out.writeByte(heroSkills.getRecord(i).kind);
				out.writeShort(heroSkills.getRecord(i).cooldown);
			}
			writeItems(out, storage);
			for (int i = 0; i < quests.length; ++i) {
				out.writeBoolean(quests[i].offered);
				out.writeBoolean(quests[i].accepted);
				out.writeBoolean(quests[i].met);
				out.writeBoolean(quests[i].completed);
			}
			for (int i = 0; i < scriptVars.length; ++i) {
				out.writeShort(scriptVars[i]);
			}
			out.writeInt(maxCombo);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName(slot), true);
			// One store per slot holding record 1: the first save adds it and later saves
			// overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			showMessage("\u4fdd\u5b58\u5931\u8d25", 16711680);
		}
	}

	private static void writeItems(DataOutputStream out, ObjectList list) throws Exception {
		out.writeShort(list.size);
		for (int i = 0; i < list.size; ++i) {
			ItemTemplate item = list.getEntry(i);
			out.writeByte(item.id);
			out.writeByte(item.quantity);
			out.writeBoolean(item.bound);
		}
	}

	private static ObjectList readItems(DataInputStream in) throws Exception {
		ObjectList list = new ObjectList();
		for (int n = in.readShort(); n > 0; --n) {
			// A copy, so the quantity and binding set here do not touch the table entry.
			ItemTemplate item = items[in.readByte()].copy();
			item.quantity = in.readByte();
			item.bound = in.readBoolean();
			list.add(item);
		}
		return list;
	}

	/**
	 * Reads a save back and enters its map with loadedFromSave, so that the hero's initLevel
	 * takes the saved state. False when there is no save.
	 */
	public static boolean loadGame(int slot) {
		byte[] data;
		try {
			RecordStore store = RecordStore.openRecordStore(storeName(slot), false);
			// Any failure here, such as a missing store, means there is no save.
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			nextMap = in.readShort();
			nextEntry = in.readShort();
			// The saved place becomes the warp place.
			warpX = in.readShort();
			warpY = in.readShort();
			warpFacing = in.readByte();
			heroStats = new short[17];
			for (int i = 0; i < heroStats.length; ++i) {
				heroStats[i] = in.readShort();
			}
			exp = in.readInt();
			money = in.readInt();
			nextLevelExp = in.readInt();
			heroType = in.readByte();
			weaponStyle = in.readByte();
			GameConfig.heroName = in.readUTF();
			heroInventory = readItems(in);
			// Six equipment slots; a saved slot index must be below 6.
			heroEquipment = new ItemTemplate[6];
			quickItems = new ItemTemplate[2];
			for (int i = 0; i < heroInventory.size; ++i) {
				int slotIndex = in.readByte();
				int quick = in.readByte();
				if (slotIndex >= 0) {
					heroEquipment[slotIndex] = heroInventory.getEntry(i);
				}
				if (quick >= 0) {
					quickItems[quick] = heroInventory.getEntry(i);
				}
			}
			heroSkills = new ObjectList();
			for (int n = in.readByte(); n > 0; --n) {
				Pokemon skill = baseSkills[in.readByte()].copy();
				skill.active = true;
				skill.cooldown = in.readShort();
				heroSkills.add(skill);
			}
			storage = readItems(in);
			for (int i = 0; i < quests.length; ++i) {
				quests[i].offered = in.readBoolean();
				quests[i].accepted = in.readBoolean();
				quests[i].met = in.readBoolean();
				quests[i].completed = in.readBoolean();
			}
			for (int i = 0; i < scriptVars.length; ++i) {
				scriptVars[i] = in.readShort();
			}
			maxCombo = in.readInt();
		} catch (Exception e) {
			return false;
		}
		// With the hero cleared and loadedFromSave set, the hero's initLevel takes the state read
		// above.
		Unit.hero = null;
		comboCount = 0;
		gameOver = false;
		loadedFromSave = true;
		reloadHeroSprite(heroType);
		// Cleared so that enterMap loads nextMap instead of reloading the current map.
		warpPending = false;
		mapChanging = false;
		engine().changeState(GameConfig.LOAD_MAP, 7, null);
		return true;
	}
}
