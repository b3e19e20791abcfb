/*
 * Models every on-map actor of the game in one class told apart by typeId: the hero, enemies,
 * talking characters, script holders, damage numbers, item drops, skill effects and projectiles.
 * update() is the per-tick entry: it advances the animation through tickPhysics, commits any
 * queued action with startAction, then hands control to heroTick, actorTick or a small per-type
 * handler, the two tick methods both ending in physicsStep. Actions are requested with queueAi and
 * only take effect when startAction reads the path, skill and cast tables, so queueing before
 * starting is the required order. Combat runs from scanTargets through hasEncounter and foe to
 * attackTarget and launch, while scripts run one command per tick through tickScript and runScript
 * with a call stack. Most state beyond the unit itself, such as the hero, money, scripts and quick
 * items, lives in static fields of Game.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Unit {
	/**
	 * The unit initLevel last set up as the player character. AI, pickups, talk triggers,
	 * damage-number placement and level-up markers all read it, so it must be set before any enemy
	 * or script unit ticks.
	 */
	public static Unit hero;
	/**
	 * The single marker unit shown over a talking character while the hero stands in its box.
	 * tickScript creates it at most once and removes it when the hero leaves the box of the unit
	 * whose victim link it holds.
	 */
	public static Unit talkMarker;
	public Unit parent;
	/**
	 * Non-null marks the unit as a skill effect: canAutoMove then returns false, onSpawn skips the
	 * AI tables, and the effect handlers in update read their sound and hit timing from it.
	 */
	public Pokemon skill;
	/**
	 * Set by scanTargets on the guard unit most recently hit; hitting one guard first clears it on
	 * every other guard.
	 */
	public boolean dead;
	/**
	 * Ticks left to show the HP bar: held at 127 while a hit plays in aiState 4, counted down in
	 * actorTick, and render draws the bar only while it is positive.
	 */
	public byte hpBarTimer;
	/**
	 * posX and posY are the ground position; posZ is the row the sprite is drawn at. A posZ
	 * smaller than posY means airborne, so render draws a shadow at posY and physicsStep drops
	 * posZ back onto posY while it falls.
	 */
	public int posX;
	public int posZ;
	public int posY;
	/**
	 * Sprite set for the type. Its version bits drive behaviour here: 2 makes the unit collide
	 * with others in physicsStep, 4 marks an actor (HP bar, actorTick, opposite side in
	 * scanTargets), 8 lets the unit be hit in scanTargets.
	 */
	public SpriteFrames kind;
	/**
	 * Frame id that drawAt shows instead of actionState[0] when it is not -1; setState puts it
	 * back to -1.
	 */
	private byte lastAnim = -1;
	/**
	 * Animation cursor handed to kind.advance: [0] current frame id, [1] action state, [2] frame
	 * index inside that state, [3] reset to 0 together with the others on every state change.
	 */
	public int[] actionState = new int[4];
	/**
	 * Result of the last kind.advance; the tick handlers take it as the end of the current action
	 * and queue the next one from it.
	 */
	public boolean actionReady;
	/**
	 * Image ids copied from the sprite set by loadFrames; a damage number copies entry 1 over
	 * entry 0 to switch the image its digits are cut from.
	 */
	public short[] frames;
	/**
	 * When set, insideBox and overlapsRect report no contact at all, so the unit can neither be
	 * touched, hit nor block.
	 */
	private boolean invulnerable;
	public boolean removed;
	/**
	 * Whether the current animation repeats; startAction sets it from column 1 of the path row.
	 */
	private boolean loop = true;
	/**
	 * Set by scanTargets when another unit's attack box covers this unit's body; the next heroTick
	 * or actorTick resolves the hit against foe and clears it. On a damage number it instead marks
	 * a critical hit.
	 */
	public boolean hasEncounter;
	/**
	 * Set by setState so the next tickPhysics skips one kind.advance and the first frame of a new
	 * state is shown for a full tick.
	 */
	public boolean moveLocked;
	/**
	 * True while a script-ordered walk toward targetX, targetY runs inside update.
	 */
	public boolean scriptWalking;
	/**
	 * uid of the script unit whose waiting command resumes, through skipScript, when the scripted
	 * walk reaches its target; -1 when nobody waits.
	 */
	private short walkWaiterUid = -1;
	/**
	 * Base action handed to setAction at the start of a scripted walk.
	 */
	private byte walkAction;
	/**
	 * Divisor turning a distance into a step count in stepToward and the scripted walk, so it is
	 * roughly the pixels covered per tick: a gap of 60 with a divisor of 6 gives 10 steps of 6 px.
	 */
	public byte moveSpeedDiv;
	/**
	 * Destination of stepToward and of a scripted walk; targetY is compared against posY.
	 */
	private short targetX;
	private short targetY;
	/**
	 * Units this one has already hit during its current action. scanTargets refuses a second hit
	 * on anything listed, startAction empties it for each new action, lasting skill effects empty
	 * it periodically, and a projectile is removed as soon as it holds one.
	 */
	public ObjectList pending = new ObjectList();
	/**
	 * Another unit this one is tied to, read by effects, damage numbers, loot, talk markers and
	 * skill damage; what the link means depends on typeId.
	 */
	public Unit victim;
	/**
	 * The unit whose attack scanTargets found on this one; it is used and cleared on the next
	 * tick.
	 */
	public Unit foe;
	/**
	 * Blocks input and AI decisions while set: think and applyInput return early, actorTick skips
	 * decideAi, and a busy hero takes no damage. Talk and scripts set it for the length of a
	 * conversation.
	 */
	public boolean busy = false;

	/**
	 * One of the DIR codes; setAction adds it to a base action to get the directional animation
	 * state.
	 */
	public byte facing = DIR_UP;
	// direction codes, also used as bits in orient
	public static byte DIR_UP = 0;
	public static byte DIR_DOWN = 1;
	public static byte DIR_RIGHT = 2;
	public static byte DIR_LEFT = 3;
	/**
	 * Selects the behaviour branch in onSpawn, onLoad, update and render; types 17 to 21 run
	 * heroTick, 22 and 23 and any other sprite with version bit 4 run actorTick.
	 */
	public int typeId;
	/**
	 * Bit set read through hasFlag: 1 mirrors the sprite, 4 means down (HP at 0 or stunned), 8
	 * holds the unit out of its own logic after animating, 32 makes a dead enemy vanish instead of
	 * respawning, 64 stops update altogether, and 256 at load files the unit in Game.guardUnits.
	 * Combined values are sums of bits, so 68 is 64 + 4 and 84 is 64 + 16 + 4.
	 */
	public int flags = 68;
	/**
	 * Ticks during which scanTargets ignores hits on this unit; counted down once per tick.
	 */
	public byte cooldown;
	/**
	 * Home point restored by respawn and used by the enemy leash and return walk. Loading stores
	 * the same row in spawnY and spawnZ; respawn writes spawnY to posZ and spawnZ to posY, and the
	 * AI reads spawnZ as the home row.
	 */
	public short spawnX;
	public short spawnY;
	public short spawnZ;
	/**
	 * Index of the unit in Game.unitTable and key for its script page; reset treats ids from
	 * Game.fixedUnitCount upward, or negative ones, as reusable.
	 */
	public short uid;
	/**
	 * Extra direction bits OR-ed in by effects and damage numbers; physicsStep reads them to
	 * choose which axis a collision blocks.
	 */
	public int orient;
	/**
	 * Per-unit speed from level data; a stored byte of 10 keeps the default of 1.
	 */
	public byte speed = 1;
	/**
	 * Only marks whether a scripted walk has set its animation yet (0 means not yet).
	 */
	public short stepTimer;
	/**
	 * Ticks since the last startAction, raised by one at the end of each update; sound cues,
	 * timeouts and AI pauses compare against it.
	 */
	public short stateTimer;
	/**
	 * Row of skillTable used by an attack (aiState 2) or of castTable used by a cast (aiState 3).
	 * For the hero it is the position in the attack combo.
	 */
	public byte skillIndex;
	/**
	 * Shorts read from level data after the position; entry 0 is the level an enemy starts at,
	 * with 0 read as 1. spawn fills it with -1s.
	 */
	private short[] spawnStats;
	/**
	 * Scratch arrays returned by hitBoxA, hitBoxB and attackBox. The same array comes back on
	 * every call, so a result must be used before the next call on the same unit.
	 */
	private short[] hitBoxTmp = new short[4];
	private short[] hitBoxTmp2 = new short[4];
	public short[] bounds = new short[4];
	public short[] boundsTmp = new short[4];
	public short velX;
	public short velY;
	public short velZ;
	public short accelX;
	public short accelY;
	public short accelZ;
	/**
	 * AI tables assigned in onSpawn or initLevel; pathAt, skillAt and castAt give their row
	 * layouts. A null pathTable makes startAction do nothing.
	 */
	public byte[] pathTable;
	public byte[] skillTable;
	public byte[] castTable;
	/**
	 * Current action: 0 idle, 1 walking, 2 attacking, 3 casting, 4 taking a hit, 5 dying, 6 dead,
	 * and for enemies 7 waiting to respawn. Item drops reuse it as their own phase counter.
	 */
	public byte aiState;
	/**
	 * Hero tables, also installed as the starting tables by initLevel.
	 */
	public static byte[] defaultPath;
	public static final byte[] defaultSkills;
	public static final byte[] defaultCastTable;

	/**
	 * Default enemy tables given to every actor type before the per-type switch in onSpawn
	 * overrides some of them.
	 */
	public static byte[] altPath;
	public static final byte[] altSkills;
	public static final short[] dropItems53;
	public static byte[] path52;
	public static final byte[] skills52;
	public static final byte[] cast52;
	public static final short[] dropItems52;
	public static byte[] path54;
	public static final byte[] skills54;
	public static final byte[] cast54;
	public static final short[] dropItems54;
	public static final short[] dropItems55;
	public static final short[] dropItems58;
	public static final short[] dropItems60;

	public static byte[] path61;
	public static final byte[] skills61;
	public static final short[] dropItems61;
	public static byte[] path62;
	public static final byte[] skills62;
	public static final byte[] cast62;
	public static final short[] dropItems62;
	public static final short[] dropItems64;
	public static final short[] dropItems63;
	public static final short[] dropItems6;
	public static final short[] dropItems5;

	public boolean lockedAi;
	/**
	 * Action waiting for startAction, or -1 when none. It starts equal to aiState, which is still
	 * 0 when this initializer runs, so a fresh unit enters idle on its first update.
	 */
	public byte nextAi = aiState;
	/**
	 * The force argument startAction passes on to setAction; queueAi sets it to true.
	 */
	public boolean nextAiFlag;
	/**
	 * Set by a physical crit and consumed when the hero's combo reaches step 3, where it starts
	 * the special effect.
	 */
	public boolean hasBonusSet;
	/**
	 * Crit rolls made in startAction and consumed by the next computeDamage, each adding a third
	 * to the damage.
	 */
	public boolean physicalCrit;
	public boolean magicCrit;
	/**
	 * aiState an enemy will attack with, 2 for a melee row or 3 for a cast, chosen by
	 * chooseAttackAi; -1 before any choice, which also keeps returnHomeAi from acting.
	 */
	public byte aiTarget = -1;
	/**
	 * Enemy decision phase in decideAi: 0 watching, 1 alert pause, 2 choosing how to reach the
	 * hero, 3 attacking, 5 walking home, 6 walking toward the hero.
	 */
	public byte aiMode;
	/**
	 * Stat block: 0 attack, 1 defense, 2 HP, 3 MP, 4 max HP, 5 max MP, 6 to 8 base stats from
	 * level, 9 to 15 equipment totals copied by refreshStats, 16 level. Effect and projectile
	 * units share their caster's array, a damage number keeps its amount in 2, and loot keeps its
	 * item id in 2 and money in 3.
	 */
	public short[] stats = new short[17];
	/**
	 * Position in Game.scripts of this unit's page, and the command within it; -1 until onSpawn
	 * finds a page for the uid.
	 */
	public int pageIndex = -1;
	public int pageStep = -1;
	/**
	 * True while a script page runs; waitingScript pauses it until a dialog, walk or cutscene
	 * calls back through advanceScript or skipScript.
	 */
	public boolean scripted = false;
	public boolean waitingScript;
	/**
	 * Return points for script calls, each an int[] of page index and the step to resume at.
	 */
	public Stack callStack = new Stack();
	/**
	 * Tick counter for the wait command, opcode 0.
	 */
	public short idleCounter;
	/**
	 * Keeps a touch-triggered script from restarting until the hero leaves the box, or for talkers
	 * until their script ends.
	 */
	public boolean triggered;
	/**
	 * When set on an attacker, scanTargets does not log its hits in pending, so it may hit the
	 * same target on every tick.
	 */
	public boolean summoned = false;
	/**
	 * Item and percent pairs read by rollDrop, with the last pair a money range used when item 127
	 * drops.
	 */
	public short[] dropTableItems;
	/**
	 * Effects indexed by kind 0 to 7: statusEffects are the unit's own, started by equipment or
	 * skills; auraEffects are copies caught from attackers and dropped once they expire.
	 */
	public StatusEffect[] statusEffects;
	public StatusEffect[] auraEffects;
	public ObjectList skills;
	/**
	 * Six equipment slots; equipStats and refreshStats total them into stats 9 to 15.
	 */
	public ItemTemplate[] equipment = new ItemTemplate[6];
	public ObjectList inventory;

	/**
	 * Makes sure the sprite set is loaded, then copies its image ids into a new frames array.
	 */
	public final void loadFrames(int typeId) {
		Game.loadSprite(typeId);
		SpriteFrames kind = Game.spriteSets[typeId];
		this.frames = new short[kind.imageIds.length];

		for (int i = 0; i < kind.imageIds.length; ++i) {
			if (this.frames == null) {
				Game.imageRefCounts[kind.imageIds[i]]++;
			}

			this.frames[i] = (short) kind.imageIds[i];
		}

	}

	/**
	 * Reads one unit record from level data: a skipped short, type, start state, flags, speed,
	 * stat count, position, four bound shorts and the stats. Type 17 is swapped for the hero's
	 * current type so a stored hero appears with the equipped look.
	 */
	public final void load(DataInputStream data, short index) throws Exception {
		this.uid = index;
		// Read only to keep the stream aligned with the record layout.
		data.readShort();
		this.typeId = data.readUnsignedByte();
		if (this.typeId == 17 && Game.heroType != this.typeId) {
			this.typeId = Game.heroType;
		}

		this.kind = Game.loadSprite(this.typeId);
		this.loadFrames(this.typeId);
		int targetState = data.readUnsignedByte();
		this.flags = data.readInt();
		// Flag 256 lists the unit in Game.guardUnits, which scanTargets uses for the dead marker.
		if ((this.flags & 256) != 0) {
			Game.guardUnits.add(this);
		}

		byte speedValue;
		// A stored 10 means no override, leaving speed at 1.
		if ((speedValue = data.readByte()) != 10) {
			this.speed = speedValue;
		}

		// The stored byte counts bytes, so halving gives shorts: a byte of 8 reads 4 stats.
		int statCount = data.readByte() >> 1;
		this.posX = data.readShort();
		this.spawnX = (short) this.posX;
		this.posY = data.readShort();
		this.spawnY = (short) this.posY;
		// The unit starts on the ground, with its draw row equal to its ground row.
		this.posZ = this.posY;
		this.spawnZ = (short) this.posZ;
		// The bound box is kept in the shared Game.unitBounds, four shorts per uid, and copied
		// below into this unit's own bounds.
		Game.unitBounds[index * 4] = data.readShort();
		Game.unitBounds[index * 4 + 1] = data.readShort();
		Game.unitBounds[index * 4 + 2] = data.readShort();
		Game.unitBounds[index * 4 + 3] = data.readShort();
		this.spawnStats = new short[statCount];

		for (int i = 0; i < statCount; ++i) {
			this.spawnStats[i] = data.readShort();
		}

		System.arraycopy(Game.unitBounds, index << 2, this.bounds, 0, 4);
		// Forced so the animation restarts even when the state matches the current one.
		this.setState(targetState, true, true);
		this.aiState = 0;
	}

	/**
	 * Sets up a unit created in code rather than loaded: spawn stats and bound box are all -1, the
	 * given flags are added and the given state is forced. Returns this for chaining.
	 */
	public final Unit spawn(int uid, int typeId, int state, int flagMask) {
		this.uid = (short) uid;
		this.typeId = typeId;
		if (typeId == 17 && Game.heroType != typeId) {
			typeId = Game.heroType;
		}

		this.kind = Game.loadSprite(typeId);
		this.loadFrames(typeId);
		this.spawnStats = new short[]{-1, -1, -1, -1};
		this.bounds = new short[]{-1, -1, -1, -1};
		this.setFlag(flagMask, true);
		this.setState(state, true, true);
		this.aiState = 0;
		return this;
	}

	/**
	 * Prepares a unit for reuse. Units with uid from 0 to Game.fixedUnitCount - 1 keep everything
	 * and only get flags 20 (16 + 4); any other is wiped back to defaults with flags 84 (64 + 16 +
	 * 4), so it neither updates nor counts as alive.
	 */
	public final void reset() {
		this.hpBarTimer = 0;
		if (this.uid >= Game.fixedUnitCount || this.uid < 0) {
			this.pathTable = null;
			this.aiState = 0;
			this.foe = null;
			this.hasEncounter = false;

			for (int i = 0; i < this.bounds.length; ++i) {
				this.bounds[i] = 0;
				this.boundsTmp[i] = 0;
			}

			this.uid = 0;
			this.stepTimer = 0;
			this.stateTimer = 0;
			this.typeId = 0;
			this.accelX = 0;
			this.accelY = 0;
			this.accelZ = 0;
			this.orient = 0;
			this.flags = 84;
			this.victim = null;
			this.speed = 1;
			this.spawnX = 0;
			this.spawnY = 0;
			this.spawnZ = 0;
			this.spawnStats = null;
			this.skillIndex = 0;
			this.actionReady = false;
			this.clearState();
			this.kind = null;
			this.frames = null;
			this.loop = true;
			this.invulnerable = false;
			this.posX = 0;
			this.posY = 0;
			this.posZ = 0;
			this.velX = 0;
			this.velY = 0;
			this.velZ = 0;
			this.auraEffects = null;
		} else {
			this.flags = 20;
		}
	}

	public final boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}

	/**
	 * Sets or clears every bit in flag. Any change touching bit 16 or 64 also informs Game through
	 * refreshUnit.
	 */
	public final void setFlag(int flag, boolean set) {
		if (set) {
			this.flags |= flag;
		} else {
			this.flags &= ~flag;
		}

		if ((flag & 16) != 0 || (flag & 64) != 0) {
			Game.refreshUnit(this);
		}
	}

	/**
	 * pathTable rows are 3 bytes per aiState: base action, loop flag (1 repeats), and for the
	 * attack row the number of skillTable rows the attack cycles through, -1 elsewhere. In
	 * defaultPath the attack row 6, 1, 4 chains four hits.
	 */
	private int pathAt(int row, int col) {
		return this.pathTable[row * 3 + col];
	}

	/**
	 * skillTable rows are 5 bytes: action, the tick at which a sound plays (also its first
	 * playEffect argument), the second playEffect argument or -1 for none, a byte not read here,
	 * and reach in tens of pixels. The hero row 15, 4, 0, 8, 4 plays effect (4, 0) on tick 4 and
	 * reaches 40 px.
	 */
	private int skillAt(int row, int col) {
		return this.skillTable[row * 5 + col];
	}

	/**
	 * castTable rows are 3 bytes: action, skill id and reach in tens of pixels. This table drives
	 * skill casting (aiState 3) and the hero's skill hotkeys.
	 */
	private int castAt(int row, int col) {
		return this.castTable[row * 3 + col];
	}

	/**
	 * Direction code toward a unit's ground position.
	 */
	private byte faceTo(Unit target) {
		return this.directionTo(target.posX, target.posY);
	}

	/**
	 * The horizontal axis decides between the LEFT and RIGHT codes and the vertical axis between UP
	 * and DOWN. The vertical code wins only when dy is strictly greater than dx. The mirror logic
	 * elsewhere (LEFT means flipped) depends on this mapping.
	 */
	private byte directionTo(int targetX, int targetY) {
		byte dir = 0;
		int dx = Math.abs(targetX - this.posX);
		int dy = Math.abs(targetY - this.posY);
		// Example: from (0, 0) to (-10, -30) dx is 10 and dy 30; the target lies left so LEFT is
		// set first, then it lies above with dx < dy, so UP wins. A target on the same spot gives
		// LEFT.
		if (this.posX >= targetX) {
			dir = DIR_LEFT;
		} else if (this.posX < targetX) {
			dir = DIR_RIGHT;
		}

		if (this.posY >= targetY) {
			if (dir == DIR_LEFT) {
				if (dx < dy) {
					dir = DIR_UP;
				}
			} else if (dx < dy) {
				dir = DIR_UP;
			}
		} else if (this.posY < targetY) {
			if (dir == DIR_LEFT) {
				if (dx < dy) {
					dir = DIR_DOWN;
				}
			} else if (dx < dy) {
				dir = DIR_DOWN;
			}
		}

		return dir;
	}

	/**
	 * Sets the hero up when it spawns. A fresh game builds stats, starting items and skills and
	 * publishes them to Game; after a warp or a load the hero takes Game's stored stats,
	 * inventory, equipment and skills instead, so its state carries over map changes. Either way
	 * the hero tables are installed and the warp fields are cleared at the end.
	 */
	private void initLevel() {
		this.skillIndex = 0;
		this.facing = DIR_UP;
		this.queueAi((byte) 0);
		this.pathTable = defaultPath;
		this.skillTable = defaultSkills;
		this.castTable = defaultCastTable;
		// A new map starts the combo count over.
		Game.comboCount = 0;
		if (!Game.mapChanging && !Game.warpPending && !Game.loadedFromSave) {
			// fresh game: build the hero's stats, items and skills
			this.statusEffects = new StatusEffect[8];
			// hero must point here before the bound starting items are added, because bindItem can
			// reach equip, which works on hero.
			hero = this;
			Game.initNewGame();
			this.equipment = new ItemTemplate[6];
			this.inventory = new ObjectList();
			this.skills = new ObjectList();

			for (int i = 0; i < 5; ++i) {
				this.learnSkill(Game.baseSkills[i]);
			}
			// The first two stacks of five are added bound, so they go to quick slots or are
			// equipped; the last two stay unbound.
			this.addItem(35, 5, true);
			this.addItem(36, 5, true);
			this.addItem(13, 2, false);
			this.addItem(15, 2, false);
			// setLevel(1, true) derives max HP and MP and fills them before the stats are
			// published.
			this.setLevel(1, true);
			Game.heroInventory = this.inventory;
			Game.heroSkills = this.skills;
			Game.heroStats = this.stats;
			Game.heroInventory = this.inventory;
			Game.heroSkills = this.skills;
			Game.heroEquipment = this.equipment;
			this.syncHp();
			this.syncMp();
		} else {
			// A warp without coordinates (warpX -1) keeps the position read from the level.
			if (Game.warpX != -1) {
				this.posX = Game.warpX;
				this.posY = Game.warpY;
				this.posZ = this.posY;
			}

			this.facing = Game.warpFacing;
			this.queueAi((byte) 0);
			if (Game.loadedFromSave) {
				// The hero works on Game's own arrays and lists, so changes made here are what
				// gets saved and carried to the next map.
				this.stats = Game.heroStats;
				this.inventory = Game.heroInventory;
				this.equipment = Game.heroEquipment;
				this.skills = Game.heroSkills;
				// Effects are rebuilt from the equipment rather than carried over.
				this.clearEffects();
				this.applyEquipmentEffects();
				this.stats[2] = Game.heroStats[2];
				this.stats[3] = Game.heroStats[3];
				hero = null;
				hero = this;
			} else {
				this.stats = Game.heroStats;
				this.inventory = Game.heroInventory;
				this.equipment = Game.heroEquipment;
				this.skills = Game.heroSkills;
				this.clearEffects();
				this.applyEquipmentEffects();
				this.stats[2] = Game.heroStats[2];
				this.stats[3] = Game.heroStats[3];
				hero = null;
				hero = this;
			}
		}
		// Clearing the warp state here keeps the next onSpawn from treating a later new game as a
		// warp.
		Game.warpPending = false;
		Game.mapChanging = false;
		Game.warpX = -1;
		Game.warpY = -1;
		// Arrival through entry 0 refills HP and MP.
		if (Game.warpEntry == 0) {
			hero.syncHp();
			hero.syncMp();
		}
	}

	/**
	 * Reads the pad for the idle or walking hero; key bits are 1 left, 2 right, 4 up, 8 down and
	 * 16 attack. It does nothing while down (flag 4) or busy, or while a dialog is open unless
	 * force is set, which heroTick uses to chain attacks.
	 */
	private void think(boolean force) {
		if (!force && Game.engine().currentDialog() != null || this.hasFlag(4)) {
			return;
		}
		if (this.busy) {
			return;
		}
		// From idle, a held direction starts the walk through the queue, so startAction sets
		// aiState 1 and its animation.
		if (this.aiState == 0) {
			if (Game.isKeyDown(1)) {
				this.facing = DIR_LEFT;
				this.queueAi((byte) 1);
				this.startAction();
			} else if (Game.isKeyDown(2)) {
				this.facing = DIR_RIGHT;
				this.queueAi((byte) 1);
				this.startAction();
			}

			if (Game.isKeyDown(4)) {
				this.facing = DIR_UP;
				this.queueAi((byte) 1);
				this.startAction();
			} else if (Game.isKeyDown(8)) {
				this.facing = DIR_DOWN;
				this.queueAi((byte) 1);
				this.startAction();
			}
		}

		// These states are written directly rather than through setAction: 5 for left/right with the
		// mirror flag, 3 for up and 4 for down. They match the directional states setAction
		// would compute for base 3.
		if (Game.isKeyDown(1)) {
			this.facing = DIR_LEFT;
			this.setFlag(1, true);
			this.applyMoveData(5);
			this.actionState[1] = 5;
			this.actionState[0] = this.kind.frameIdAt(this.actionState[1], this.actionState[2]);
		} else if (Game.isKeyDown(2)) {
			this.facing = DIR_RIGHT;
			this.setFlag(1, false);
			this.actionState[1] = 5;
			this.actionState[0] = this.kind.frameIdAt(this.actionState[1], this.actionState[2]);
			this.applyMoveData(5);
		}

		if (Game.isKeyDown(4)) {
			this.facing = DIR_UP;
			this.applyMoveData(3);
			this.actionState[1] = 3;
			this.actionState[0] = this.kind.frameIdAt(this.actionState[1], this.actionState[2]);
		} else if (Game.isKeyDown(8)) {
			this.facing = DIR_DOWN;
			this.applyMoveData(4);
			this.actionState[1] = 4;
			this.actionState[0] = this.kind.frameIdAt(this.actionState[1], this.actionState[2]);
		}

		// Releasing a key stops that axis; only when both axes are still does the hero return to
		// idle.
		if (Game.isKeyReleased(4)) {
			this.velY = 0;
			if (this.velX == 0) {
				this.queueAi((byte) 0);
				this.startAction();
			}
		}

		if (Game.isKeyReleased(8)) {
			this.velY = 0;
			if (this.velX == 0) {
				this.queueAi((byte) 0);
				this.startAction();
			}
		}

		if (Game.isKeyReleased(1)) {
			this.velX = 0;
			if (this.velY == 0) {
				this.queueAi((byte) 0);
				this.startAction();
			}
		}

		if (Game.isKeyReleased(2)) {
			this.velX = 0;
			if (this.velY == 0) {
				this.queueAi((byte) 0);
				this.startAction();
			}
		}

		// An attack press is ignored while Game.inputLocked is set; without a press the skill and
		// item keys are checked instead.
		if (Game.isKeyPressed(16)) {
			if (!Game.inputLocked) {
				this.queueAi((byte) 2);
			}
		} else {
			this.applyInput();
		}

	}

	/**
	 * Skill keys 256, 512, 1024 and 2048 cast castTable rows 0 to 3, and keys 4096 and 8192 use
	 * quick items 0 and 1. Key 128 is tested first and does nothing, so on a tick it is pressed
	 * the later keys are skipped. Nothing happens while busy or while input is locked.
	 */
	private void applyInput() {
		if (!this.busy) {
			if (!Game.inputLocked) {
				if (Game.isKeyPressed(128)) {

				} else if (Game.isKeyPressed(256)) {
					// The skill id in column 1 is used directly as a position in skills. canCast
					// returns 1 only when MP and cooldown allow, and shows the reason otherwise.
					int id = this.castAt(0, 1);
					boolean jump = false;
					if (this.canCast(this.skills.getRecord(id), true) == 1) {
						jump = true;
					}

					if (jump) {
						this.skillIndex = 0;
						this.queueAi((byte) 3);
					}
				} else if (Game.isKeyPressed(512)) {
					int id = this.castAt(1, 1);
					boolean jump = false;
					if (this.canCast(this.skills.getRecord(id), true) == 1) {
						jump = true;
					}

					if (jump) {
						this.skillIndex = 1;
						this.queueAi((byte) 3);
					}
				} else if (Game.isKeyPressed(1024)) {
					int id = this.castAt(2, 1);
					boolean jump = false;
					if (this.canCast(this.skills.getRecord(id), true) == 1) {
						jump = true;
					}

					if (jump) {
						this.skillIndex = 2;
						this.queueAi((byte) 3);
					}
				} else if (Game.isKeyPressed(2048)) {
					int id = this.castAt(3, 1);
					boolean jump = false;
					if (this.canCast(this.skills.getRecord(id), true) == 1) {
						jump = true;
					}

					if (jump) {
						this.skillIndex = 3;
						this.queueAi((byte) 3);
					}
				} else if (Game.isKeyPressed(4096)) {
					// Keys are cleared so one press uses one item.
					Game.clearKeys();
					if (Game.quickItems[0] != null) {
						this.useItem(Game.quickItems[0]);
					}
				} else if (Game.isKeyPressed(8192)) {
					Game.clearKeys();
					if (Game.quickItems[1] != null) {
						this.useItem(Game.quickItems[1]);
						return;
					}
				}
			}
		}
	}

	private boolean hasPending() {
		return this.pending.size > 0;
	}

	/**
	 * Per-tick hero logic in a fixed order: effects tick, hits are scanned, the combo flash and
	 * level-up are updated, cooldowns count up, a pending hit is resolved, death is checked, then
	 * the current aiState is handled and physicsStep moves the hero. Nothing runs during a
	 * cutscene.
	 */
	private void heroTick() {
		if (Game.cutscene) {
			return;
		}

		this.tickEffects();
		this.scanTargets();
		// pending holds units the hero hit in this action; each tick with a hit restarts the flash
		// timer, and 20 ticks without one reset the combo to its first step.
		if (this.hasPending()) {
			Game.hitFlashTimer = 0;
			Game.hitFlash = true;
		}

		if (Game.hitFlash) {
			++Game.hitFlashTimer;
			if (Game.hitFlashTimer > 20) {
				Game.hitFlash = false;
				this.skillIndex = 0;
			}
		}

		this.levelUpCheck();
		this.tickCooldowns();
		if (this.hasEncounter) {
			if (!this.hasFlag(4)) {
				// foe supplies the damage and this hero receives it; catching the foe's effects,
				// turning round and the hit reaction follow.
				attackTarget(this.foe, this);
				this.takeAttackerEffects(this.foe);
				this.queueAi((byte) 4);
				this.turnAround(this.foe);
				this.startAction();
				this.foe = null;
			}

			this.hasEncounter = false;
		}
		// A hit that empties HP switches straight to the dying action.
		if (!this.hasFlag(4)) {
			this.checkHp();
			if (this.hasFlag(4)) {
				this.queueAi((byte) 5);
				this.startAction();
			}
		}
		if (this.cooldown > 0) {
			--this.cooldown;
		}
		switch (this.aiState) {
			case 0:
				this.think(false);
				break;
			case 1:
				this.think(false);
				break;
			case 2:
				// Plays the attack row's sound on the tick named in its column 1.
				if (this.skillAt(this.skillIndex, 2) != -1 && this.stateTimer == this.skillAt(this.skillIndex, 1)) {
					Game.playEffect(this.skillAt(this.skillIndex, 1), this.skillAt(this.skillIndex, 2));
				}
				// At the end of an attack the hero goes idle, takes input at once (forced past
				// dialogs), and moves to the next combo row, wrapping to 0 at the count in column
				// 2 of the current path row.
				if (this.actionReady) {
					this.queueAi((byte) 0);
					this.think(true);
					++this.skillIndex;
					if (this.skillIndex >= this.pathAt(this.aiState, 2)) {
						this.skillIndex = 0;
					}
					break;
				}
				// near the end of the attack animation the next input may chain
				if (this.getFrameIndex() > this.getFrameCount() - 4) {
					this.applyInput();
				}
				break;
			case 3:
				if (this.actionReady) {
					this.queueAi((byte) 0);
				}
				break;
			case 4:
				if (this.actionReady) {
					this.queueAi((byte) 0);
				}
				break;
			case 5:
				if (this.actionReady) {
					this.queueAi((byte) 6);
				}
				break;
			case 6:
				// After 20 ticks down the game ends and 20 percent of the money is lost, rounded
				// down: 250 loses 50, 4 loses 0.
				if (this.stateTimer > 20) {
					Game.gameOver = true;
					int lost = Game.money * 20 / 100;
					Game.money -= lost;
					if (Game.money < 0) {
						Game.money = 0;
					}
				}
				break;
			default:
				break;
		}

		this.physicsStep();
	}

	/**
	 * Per-tick logic for enemies and other actors. Like heroTick, it resolves hits before deciding
	 * the next move.
	 */
	private void actorTick() {
		this.tickCooldowns();
		if (this.hpBarTimer > 0) {
			--this.hpBarTimer;
		}

		// Hits are scanned before effects tick here, the reverse of heroTick.
		this.scanTargets();
		this.tickEffects();
		if (this.hasEncounter) {
			if (!this.hasFlag(4)) {
				// foe supplies the damage and this unit receives it.
				attackTarget(this.foe, this);
				this.checkHp();
				if (this.hasFlag(4)) {
					// A killing blow pays out level x 15 through addExp, which adds to Game.exp,
					// so a level 3 enemy gives 45.
					addExp(this.expReward());
					this.queueAi((byte) 5);
				} else {
					// A surviving unit catches the attacker's effects and plays the hit action.
					this.takeAttackerEffects(this.foe);
					this.queueAi((byte) 4);
				}

				this.turnAround(this.foe);
				this.startAction();
			}

			// The screen shakes for every resolved encounter, even on a unit already down.
			Game.shakeScreen(2);
			this.hasEncounter = false;
			this.foe = null;
		}

		if (this.cooldown > 0) {
			--this.cooldown;
		}

		// A busy actor keeps its current action without new decisions.
		if (!this.busy) {
			this.decideAi();
		}

		switch (this.aiState) {
			case 2:
				// Type 23 fires a projectile at the hero on the first tick of each attack.
				if (this.stateTimer == 0 && this.typeId == 23) {
					this.fireProjectile(hero);
				}
				if (this.skillAt(this.skillIndex, 2) != -1 && this.stateTimer == this.skillAt(this.skillIndex, 1)) {
					Game.playEffect(this.skillAt(this.skillIndex, 1), this.skillAt(this.skillIndex, 2));
				}
				if (this.actionReady) {
					this.queueAi((byte) 0);
					++this.skillIndex;
					if (this.skillIndex >= this.pathAt(this.aiState, 2)) {
						this.skillIndex = 0;
					}
				}
				break;

			case 3:
				if (this.actionReady) {
					this.queueAi((byte) 0);
				}
				break;

			case 4:
				// The HP bar timer is held full while the hit plays and counts down afterwards.
				this.hpBarTimer = 127;
				if (this.actionReady) {
					this.queueAi((byte) 0);
				}
				break;

			case 5:
				if (this.actionReady) {
					this.queueAi((byte) 6);
				}
				break;

			case 6:
				// When death ends the kill is counted and loot rolled; flag 32 removes the unit,
				// otherwise it waits in aiState 7 and respawns after 300 ticks.
				if (this.actionReady) {
					Game.killCounts[this.typeId]++;
					dropLoot(this);
					this.removed = true;
					if (!this.hasFlag(32)) {
						this.queueAi((byte) 7);
						break;
					}
					this.remove();
				}
				break;

			case 7:
				if (this.stateTimer > 300) {
					this.respawn();
				}
				break;
			default:
				break;
		}

		this.physicsStep();
	}

	/**
	 * Faces opposite to the target's facing: LEFT gives RIGHT, RIGHT gives LEFT, DOWN gives UP,
	 * and UP gives DOWN.
	 */
	private void turnAround(Unit target) {
		if (target.facing == DIR_LEFT) {
			this.facing = DIR_RIGHT;
		} else if (target.facing == DIR_RIGHT) {
			this.facing = DIR_LEFT;
		} else if (target.facing == DIR_DOWN) {
			this.facing = DIR_UP;
		} else {
			this.facing = DIR_DOWN;
		}

	}

	/**
	 * Starts a cutscene centred on this unit: clears its flag 8, points the camera at target when
	 * one is given, makes active the group that lists this uid, and halts every member of every
	 * group. caller is not read.
	 */
	private void alertNearby(Unit caller, Unit target) {
		this.setFlag(8, false);

		Game.cutsceneUnit = this;
		Game.cutscene = true;

		if (target != null) {
			Game.cameraTarget = target;
			Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
			Game.scrollCameraY(Game.cameraTarget.posY, 0, 0, true);
			Game.updateCamera();
		}

		for (int i = 0; i < Game.groupCount; ++i) {
			for (int j = 0; j < Game.groupSizes[i]; ++j) {
				if (Game.groupMembers[i][j] == this.uid && Game.activeGroup != i) {
					Game.activeGroup = i;
				}
				this.accelY = 0;
				this.velZ = 0;
				this.velY = 0;
				this.velX = 0;
				Unit member = Game.unitById(Game.groupMembers[i][j]);
				member.accelY = 0;
				member.velZ = 0;
				member.velY = 0;
				member.velX = 0;
			}
		}

	}

	/**
	 * Marks the unit down and queues the dying action; the tick handlers carry it on from there.
	 */
	public final void stun() {
		this.setFlag(4, true);
		this.queueAi((byte) 5);
	}

	/**
	 * Returns an enemy to its spawn point, clears combat, AI and removal state, clears flags 84
	 * (64 + 16 + 4) so it updates and counts as alive again, and refills HP and MP.
	 */
	private void respawn() {
		this.posX = this.spawnX;
		this.posZ = this.spawnY;
		this.posY = this.spawnZ;
		this.hpBarTimer = 0;
		this.skill = null;
		this.lastAnim = -1;
		this.invulnerable = false;
		this.hasEncounter = false;
		this.dead = false;
		this.scriptWalking = false;
		this.busy = false;
		this.cooldown = 0;
		this.clearAi();
		this.lockedAi = false;
		this.removed = false;
		this.queueAi((byte) 0);
		this.setFlag(84, false);
		this.syncHp();
		this.syncMp();
	}

	/**
	 * Creates a type 2 unit at the given point, passing unit to createUnit, and runs onLoad, which
	 * for type 2 picks the animation in checkWarning.
	 */
	private static Unit spawnFrom(Unit unit, int x, int z, int y) {
		Unit spawned = Game.createUnit(2, 7, false, unit, null);
		spawned.posX = x;
		spawned.posZ = z;
		spawned.posY = y;
		spawned.onLoad();
		return spawned;
	}

	/**
	 * Sets up a type 2 unit from its victim: mirrored opposite to it, with an action chosen by the
	 * combo step of whoever hit the victim. Hits from the hero map steps 0 to 3 to actions 0 to 3;
	 * anything else uses action 7.
	 */
	private void checkWarning() {
		this.orient |= this.victim.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
		this.setFlag(1, !this.victim.hasFlag(1));
		if (this.victim.foe != null) {
			byte state = this.victim.foe.skillIndex;
			if (this.victim.foe == hero) {
				if (state == 0) {
					this.setAction(0, true);
				} else if (state == 1) {
					this.setAction(1, true);
				} else if (state == 2) {
					this.setAction(2, true);
				} else if (state == 3) {
					this.setAction(3, true);
				} else {
					this.setAction(7, true);
				}
			} else {
				this.setAction(7, true);
			}
		}

	}

	/**
	 * When its animation ends a type 2 unit sets flags 68 (64 + 4) and stops updating.
	 */
	private void restIfIdle() {
		if (this.actionReady) {
			this.setFlag(68, true);
		}
	}

	/**
	 * Creates the floating damage number (type 3) for victim, with the amount in stats[2]. When
	 * the victim's body box edge is over 80 px, actors show the number next to the hero instead, 30
	 * px to the side it faces.
	 */
	public static Unit launch(Unit victim, int param, boolean hasEncounter, boolean atkAnim) {
		// stats[2] carries the amount shown and hasEncounter marks a crit, which render draws with
		// an extra frame.
		Unit attack = Game.createUnit(3, 0, false, victim, null);
		attack.stats[2] = (short) param;
		attack.hasEncounter = hasEncounter;
		attack.onLoad();
		int offsetX = attack.victim.getFrame(0, false);
		int offsetY = attack.victim.getFrame(2, false);
		if (offsetX < 0) {
			offsetX = -offsetX;
		}

		if (offsetY < 0) {
			offsetY = -offsetY;
		}

		if (offsetX > 80 || offsetY > 80) {
			if ((attack.victim.kind.version & 4) != 0) {
				attack.copyFrom(hero);
				if (hero.hasFlag(1)) {
					attack.posX -= 30;
				} else {
					attack.posX += 30;
				}
			} else {
				attack.copyFrom(attack.victim);
			}
		} else {
			attack.copyFrom(attack.victim);
		}

		attack.orient |= attack.victim.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
		attack.setFlag(1, attack.victim.hasFlag(1));
		// The number sits 10 px below the victim's ground row and is drawn 46 px above that point.
		attack.posY += 10;
		attack.posZ = attack.posY - 46;
		// Replays the current state so the new facing and mirror take effect.
		attack.setAction(attack.getState(), true);
		// atkAnim also places a type 2 unit at the same spot.
		if (atkAnim) {
			spawnFrom(attack.victim, attack.posX, attack.posZ, attack.posY);
		}

		return attack;
	}

	/**
	 * Drives a damage number: state 0 lasts 2 ticks, then state 1, which draws from the second
	 * image, lasts 6 ticks before flags 68 stop the unit.
	 */
	private void updateDamageNumber() {
		switch (this.getState()) {
			case 0:
				if (this.stateTimer == 2) {
					this.setAction(1, true);
					this.stateTimer = 0;
				}
				break;
			case 1:
				this.frames[0] = this.frames[1];
				if (this.stateTimer == 6) {
					this.setFlag(68, true);
					this.stateTimer = 0;
				}
				break;
			default:
				break;
		}
		this.physicsStep();
	}

	/**
	 * Queues a warp. A map index at or past Game.mapCount ends the game; another valid map is
	 * loaded; the current map or a negative index reloads in place with warpPending and the given
	 * entry.
	 */
	private static void setTransition(short map, short entry, int x, int y, int facing) {
		Game.warpX = x;
		Game.warpY = y;
		Game.nextEntry = entry;
		Game.nextMap = map;
		Game.warpFacing = (byte) facing;
		Game.clearKeys();
		if (map >= Game.mapCount) {
			Game.engine().changeState(GameConfig.END, 7, null);
		} else {
			if (Game.currentMap != map && map >= 0) {
				Game.mapChanging = true;
				Game.engine().changeState(GameConfig.LOAD_MAP, 7, null);
			} else {
				Game.warpEntry = entry;
				Game.warpPending = true;
				Game.engine().changeState(GameConfig.LOAD_MAP, 7, null);
			}
		}
	}

	/**
	 * Commits the queued nextAi. A path row whose action is negative is refused and stays queued
	 * for the next call. Otherwise the timers restart, attacks take their animation from the skill
	 * row, casts from the cast row and fire the skill, other states use the path action directly,
	 * and pending is cleared so the new action can hit again.
	 */
	private void startAction() {
		if (this.nextAi >= 0 && this.pathTable != null) {
			int type = this.pathAt(this.nextAi, 0);
			if (type < 0) {
				return;
			}

			this.stepTimer = 0;
			this.stateTimer = 0;
			this.aiState = this.nextAi;
			if (this.aiState == 2) {
				this.physicalCrit = false;
				this.setAction(this.skillAt(this.skillIndex, 0), this.nextAiFlag);
				// Chance of a physical crit in percent, taken from equipment slot 13. Every slot of
				// that index uses the highest value, not the sum.
				if (Game.random(0, 99) < this.equipStats()[13]) {
					this.physicalCrit = true;
					this.hasBonusSet = true;
				}

				// A crit on the hero's fourth combo step starts the special effect; hasBonusSet
				// carries a crit from an earlier step until then.
				if (this.hasBonusSet && this == hero && this.skillIndex == 3) {
					Game.specialActive = true;
					Game.specialTimer = 0;
					Game.specialFrame = 0;
					this.hasBonusSet = false;
				}
			} else if (this.aiState == 3) {
				this.setAction(this.castAt(this.skillIndex, 0), this.nextAiFlag);
				this.castSkill(this.castAt(this.skillIndex, 1), this == hero);
				this.magicCrit = false;
				// The magic crit needs a skill target and status effect 7 on either the victim or
				// this unit. The chance comes from the victim's equipment slot 14, so victim must
				// be non-null whenever the caster's own effect 7 makes the check go on.
				if (this.skill != null && (this.victim != null && this.victim.statusEffects[7] != null || this.statusEffects[7] != null) && Game.random(0, 99) < this.victim.equipStats()[14]) {
					this.magicCrit = true;
				}
			} else {
				this.setAction(type, this.nextAiFlag);
			}

			// Looping is read from the row of the state just committed.
			this.loop = this.pathAt(this.aiState, 1) == 1;
			this.pending.clear();
			this.nextAi = -1;
		}
	}

	/**
	 * Queues an action with an explicit force flag; it waits for startAction.
	 */
	private void queueAiFlag(byte priority, boolean mode) {
		this.nextAi = priority;
		this.nextAiFlag = mode;
	}

	/**
	 * Queues with force and starts it at once when mode is true; the AI helpers pass true so the
	 * choice shows on the same tick.
	 */
	private void queueAiRun(byte priority, boolean mode) {
		this.nextAi = priority;
		this.nextAiFlag = true;
		if (mode) {
			this.startAction();
		}

	}

	/**
	 * Queues an action with force; nothing changes until startAction runs, which update calls
	 * every tick.
	 */
	public final void queueAi(byte type) {
		this.nextAi = type;
		this.nextAiFlag = true;
	}

	public final void setAction(int type, boolean force) {
		// Non-hero units without their own AI tables play the state unchanged. Only the mirror
		// flag follows a LEFT facing.
		if (!this.canAutoMove() && this != hero) {
			if (this.facing == DIR_LEFT) {
				this.setFlag(1, true);
			}
			this.setState(type, force, true);
			this.applyMoveData(type);
		} else {
			// Turns a base action into a directional state by adding the facing code. LEFT is pulled
			// back onto the RIGHT state and drawn mirrored through flag 1. For base 3, UP gives
			// 3, DOWN gives 4, and RIGHT and LEFT both give 5, which matches the states think() sets
			// directly.
			int state = type + this.facing;
			if (this.facing == DIR_LEFT) {
				--state;
				this.setFlag(1, true);
			} else {
				this.setFlag(1, false);
			}

			this.setState(state, force, true);
			this.applyMoveData(state);
		}
	}

	/**
	 * Like setAction, but takes the direction as an argument and stores it in facing.
	 */
	public final void moveAction(int type, boolean force, byte state) {
		int action = type + state;
		this.facing = state;
		if (state == DIR_LEFT) {
			--action;
			this.setFlag(1, true);
		} else {
			this.setFlag(1, false);
		}

		this.setState(action, force, true);
		this.applyMoveData(action);
	}

	/**
	 * Copies movement from the sprite set's 5-byte row for the state: a bit byte, then velX, velY,
	 * velZ and accelY. Bit 1 sets velX, negated when facing LEFT or mirrored, and bits 2, 4 and 8
	 * set the other three; values whose bit is clear keep what they had. accelX is always zeroed.
	 * For state 5 the row starts at byte 25.
	 */
	private void applyMoveData(int state) {
		byte[] table = this.kind.actionFlags;
		int off = state * 5;
		byte moveFlags;
		if (((moveFlags = table[0 + off]) & 1) != 0) {
			this.velX = table[1 + off];
			if (this.facing == DIR_LEFT || this.hasFlag(1)) {
				this.velX = (short) (-this.velX);
			}
		}

		if ((moveFlags & 2) != 0) {
			this.velY = table[2 + off];
		}

		if ((moveFlags & 4) != 0) {
			this.velZ = table[3 + off];
		}

		if ((moveFlags & 8) != 0) {
			this.accelY = table[4 + off];
		}

		if ((this.orient & DIR_UP) != 0 && (moveFlags & 2) != 0) {
			this.velY = (short) (-this.velY);
		}

		this.accelX = 0;
	}

	/**
	 * Looks for a unit whose attack box covers this unit's body box. Only units on opposite sides
	 * (exactly one with version bit 4) can hit each other, this unit needs version bit 8 and no
	 * cooldown, and a cheap 240 by 320 distance check runs before the box test. At most one hit is
	 * taken per tick.
	 */
	private void scanTargets() {
		for (int i = 0; i < Game.units.size; ++i) {
			Unit other = (Unit) Game.units.get(i);
			boolean selfActor = (this.kind.version & 4) != 0;
			boolean otherActor = (other.kind.version & 4) != 0;
			if (other != this && this.cooldown <= 0 && (this.kind.version & 8) != 0 && (selfActor ^ otherActor) && rectOverlap(other.posX, other.posY, this.posX, this.posY, 240, 320) && this.overlapsBox(other.hitBoxA(other.hasFlag(1)), this.hitBoxB(this.hasFlag(1)))) {
				// This attacker already hit this unit during its current action, so the scan stops
				// there.
				if (other.pending.indexOf(this) != -1) {
					return;
				}

				if (!this.hasEncounter) {
					this.hasEncounter = true;
					this.foe = other;
					// Logging the hit in the attacker's pending blocks repeats; summoned attackers
					// are not logged.
					if (!other.summoned) {
						other.pending.add(this);
					}

					// Among guard units only the one just hit keeps dead set.
					if (Game.guardUnits.indexOf(this) != -1) {
						for (int j = 0; j < Game.guardUnits.size; ++j) {
							((Unit) Game.guardUnits.get(j)).dead = false;
						}

						this.dead = true;
					}

					// Hits by the hero, or by a unit tied to the hero, raise the combo count and
					// the best combo.
					if (other == hero || other.victim == hero) {
						Game.comboTimer = 0;
						++Game.comboCount;
						Game.comboHud.flash(2, true);
						if (Game.comboCount > Game.maxCombo) {
							Game.maxCombo = Game.comboCount;
						}
					}
					return;
				}
			}
		}
	}

	private void clearAi() {
		this.stateTimer = 0;
		this.stepTimer = 0;
		this.aiTarget = -1;
		this.aiMode = 0;
	}

	/**
	 * Back to watching: turns to the hero and starts idle at once.
	 */
	private void idleAi() {
		this.stateTimer = 0;
		this.aiMode = 0;
		this.facing = this.faceTo(hero);
		this.queueAiRun((byte) 0, true);
	}

	/**
	 * Alert pause: like idleAi, but decideAi waits 18 ticks in mode 1 before watching again.
	 */
	private void alertAi() {
		this.stateTimer = 0;
		this.aiMode = 1;
		this.facing = this.faceTo(hero);
		this.queueAiRun((byte) 0, true);
	}

	/**
	 * Walks home at divisor 6; it acts only once an attack has been chosen, when aiTarget is no
	 * longer -1.
	 */
	private void returnHomeAi() {
		if (this.aiTarget != -1) {
			this.queueAiRun((byte) 1, true);
			this.stateTimer = 0;
			this.aiMode = 5;
			this.targetX = this.spawnX;
			this.targetY = this.spawnZ;
			this.moveSpeedDiv = 6;
			this.facing = this.directionTo(this.spawnX, this.spawnZ);
		}

	}

	/**
	 * Picks the attack: 10 percent of the time a random castTable row when the unit has one, else
	 * a melee row, random among the path's combo count when it exceeds 1. With path61 that count
	 * is 2, so skillIndex becomes 0 or 1; altPath has 1, leaving skillIndex as it was.
	 */
	private void chooseAttackAi() {
		this.aiMode = 2;
		this.stateTimer = 0;
		if (this.castTable != null && Game.random(0, 99) < 10) {
			this.aiTarget = 3;
			this.skillIndex = (byte) Game.random(0, this.castTable.length / 3 - 1);
		} else {
			this.aiTarget = 2;
			int count;
			if ((count = this.pathAt(this.aiTarget, 2)) > 1) {
				this.skillIndex = (byte) Game.random(0, count - 1);
			}
		}

	}

	/**
	 * Starts the chosen attack facing the hero, unless the hero is dying.
	 */
	private void attackAi() {
		if (hero.aiState != 5) {
			this.queueAiRun(this.aiTarget, true);
			this.aiMode = 3;
			this.facing = this.faceTo(hero);
		}

	}

	/**
	 * Walks toward the given point at divisor 4 while facing the hero.
	 */
	private void moveAi(int posX, int posY) {
		this.queueAiRun((byte) 1, true);
		this.stateTimer = 0;
		this.aiMode = 6;
		this.targetX = (short) posX;
		this.targetY = (short) posY;
		this.moveSpeedDiv = 4;
		this.facing = this.faceTo(hero);
	}

	/**
	 * True within 15 px of the home point on both axes.
	 */
	private boolean nearSpawn() {
		int dx = this.posX - this.spawnX;
		int dy = this.posY - this.spawnZ;
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		return dy < 16 && dx < 16;
	}

	/**
	 * Reach of the chosen row tested as a square: the hero must be within range px on both axes.
	 */
	private boolean reachable(Unit target, int aiTarget, int index) {
		int range = this.costOf(aiTarget, index);
		return this.inRange(target, range, range);
	}

	/**
	 * Leash: the hero counts as in territory within 120 px horizontally and 160 px vertically of
	 * the home point.
	 */
	private boolean withinRange(Unit other) {
		return rectOverlap(this.spawnX, this.spawnZ, other.posX, other.posY, 120, 160);
	}

	/**
	 * Sets velocity to cover the remaining gap in distance / moveSpeedDiv ticks and returns false;
	 * returns true once that count is 0, when the gap is shorter than the divisor. Facing follows
	 * the hero, not the target. If MathUtil.distance gives 60 and the divisor is 4, steps is 15
	 * and each tick covers a fifteenth of the gap.
	 */
	private boolean stepToward() {
		int steps;
		if ((steps = MathUtil.distance(Math.abs(this.targetX - this.posX), Math.abs(this.targetY - this.posY)) / this.moveSpeedDiv) > 0) {
			this.facing = hero.posX - this.posX < 0 ? DIR_LEFT : DIR_RIGHT;
			this.setFlag(1, this.facing == DIR_LEFT);
			this.velX = (short) ((this.targetX - this.posX) / steps);
			this.velY = (short) ((this.targetY - this.posY) / steps);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reach in px of a row: castTable column 2 for casts, skillTable column 4 for attacks, times
	 * 10; 0 for any other type.
	 */
	private int costOf(int type, int index) {
		int cost = 0;
		if (type == 3) {
			cost = this.castAt(index, 2) * 10;
		} else if (type == 2) {
			cost = this.skillAt(index, 4) * 10;
		}

		return cost;
	}

	/**
	 * Enemy brain, acting only in idle or walk states. Types 61 and 62 never walk: out of reach
	 * they go back to watching, and with a ranged row and the hero close they still attack instead
	 * of backing off. Other types chase, retreat and return home through the modes below.
	 */
	private void decideAi() {
		boolean longRange = false;
		if (this.aiTarget >= 0) {
			// A reach of 70 px or more counts as a ranged move, so a ranged enemy backs off
			// (returnHomeAi) when the hero is within 30 px.
			longRange = this.costOf(this.aiTarget, this.skillIndex) >= 70;
		}

		if (this.typeId != 62 && this.typeId != 61) {
			if (this.aiState == 0 || this.aiState == 1) {
				// Watching: after 2 ticks with the hero in territory, a ranged unit with the hero
				// within 30 px backs off 80 percent of the time; otherwise 80 percent choose an
				// attack (or, while the hero is dying, restart the wait at a random 0 to 4) and
				// the rest pause alert. Outside territory the unit heads home.
				if (this.aiMode == 0 && this.stateTimer >= 2) {
					if (this.withinRange(hero)) {
						if (longRange && this.inRange(hero, 30, 30) && Game.random(0, 99) < 80) {
							this.returnHomeAi();
						} else if (Game.random(0, 99) < 80) {
							if (hero.aiState != 5) {
								this.chooseAttackAi();
							} else {
								this.stateTimer = (short) Game.random(0, 4);
							}
						} else {
							this.alertAi();
						}
					} else if (!this.nearSpawn()) {
						this.returnHomeAi();
					}
				} else if (this.aiMode == 1) {
					if (this.stateTimer >= 18) {
						this.idleAi();
					}
				} else if (this.aiMode == 2) {
					if (this.reachable(hero, this.aiTarget, this.skillIndex)) {
						if (Game.random(0, 99) < 85) {
							this.attackAi();
						} else {
							this.idleAi();
						}
					} else {
						Game.random(0, 99);
						this.moveAi(hero.posX, hero.posY);
					}
				} else if (this.aiMode == 3) {
					if (this.aiState == 0) {
						this.idleAi();
					}
				} else if (this.aiMode == 4) {
					if (this.aiState == 0) {
						this.idleAi();
					}
				} else if (this.aiMode == 5) {
					// The walk home continues until arrival, unless the hero is back in territory
					// and actionReady is set, which turns it into an alert pause.
					if (!this.withinRange(hero) || !this.actionReady) {
						if (this.stepToward()) {
							this.idleAi();
						}
					} else {
						this.alertAi();
					}
				} else if (this.aiMode == 6) {
					// Chasing ends when actionReady is set or the target is reached; on arrival it
					// is 70 percent watch and 30 percent alert.
					if (this.actionReady) {
						this.idleAi();
					} else if (this.stepToward()) {
						if (Game.random(0, 99) < 70) {
							this.idleAi();
						} else {
							this.alertAi();
						}
					}
				}
			}
		} else if (this.aiState == 0 || this.aiState == 1) {
			if (this.aiMode == 0 && this.stateTimer >= 2) {
				if (this.withinRange(hero)) {
					if (longRange && this.inRange(hero, 30, 30) && Game.random(0, 99) < 80) {
						this.chooseAttackAi();
					} else if (Game.random(0, 99) < 80) {
						if (hero.aiState != 5) {
							this.chooseAttackAi();
						} else {
							this.stateTimer = (short) Game.random(0, 4);
						}
					} else {
						this.alertAi();
					}
				}
			} else if (this.aiMode == 1) {
				if (this.stateTimer >= 18) {
					this.idleAi();
				}
			} else if (this.aiMode == 2) {
				if (this.reachable(hero, this.aiTarget, this.skillIndex)) {
					if (Game.random(0, 99) < 85) {
						this.attackAi();
					} else {
						this.idleAi();
					}
				} else {
					this.idleAi();
				}
			} else if (this.aiMode == 3) {
				if (this.aiState == 0) {
					this.idleAi();
				}
			} else if (this.aiMode == 4 && this.aiState == 0) {
				this.idleAi();
			}
		}
	}

	/**
	 * HP at 0 or below marks the unit down with flag 4.
	 */
	private void checkHp() {
		if (this.stats[2] <= 0) {
			this.setFlag(4, true);
		}
	}

	/**
	 * Raises the three base stats and recomputes derived stats without refilling HP or MP.
	 */
	public final void addStat(int increase) {
		this.stats[6] += increase;
		this.stats[7] += increase;
		this.stats[8] += increase;
		this.setLevel(this.stats[16], false);
	}

	/**
	 * Recomputes derived stats for level; with flag, base stats come from setLevelStats and HP and
	 * MP are refilled. Attack is base stat 6 twice plus attackPower and defense base stat 7 twice
	 * plus defensePower. At level 1 without equipment attack is 88, max HP 795 for an actor and
	 * 735 otherwise, and max MP 305.
	 */
	private void setLevel(int level, boolean flag) {
		this.stats[16] = (short) level;
		if (flag) {
			this.setLevelStats(this.stats[16]);
		}

		this.refreshStats();
		this.stats[0] = (short) (this.stats[6] * 2 + this.attackPower());
		this.stats[1] = (short) (this.stats[7] * 2 + this.defensePower());
		if ((this.kind.version & 4) != 0) {
			this.stats[4] = (short) (this.stats[16] * 120 + 675 + this.stats[14]);
		} else {
			this.stats[4] = (short) (this.stats[16] * 60 + 675 + this.stats[14]);
		}

		this.stats[5] = (short) (this.stats[16] * 30 + 275 + this.stats[15] + this.stats[13] / 2);
		if (flag) {
			this.stats[2] = this.stats[4];
			this.stats[3] = this.stats[5];
		}

		// Only the hero updates the experience target.
		if (this == hero) {
			Game.nextLevelExp = expFor(level);
		}
	}

	/**
	 * Copies equipment totals 0, 1, 4, 5, 6, 2 and 3, in that order, into stats 9 to 15.
	 */
	private void refreshStats() {
		short[] bonus = this.equipStats();
		this.stats[9] = bonus[0];
		this.stats[10] = bonus[1];
		this.stats[11] = bonus[4];
		this.stats[12] = bonus[5];
		this.stats[13] = bonus[6];
		this.stats[14] = bonus[2];
		this.stats[15] = bonus[3];
	}

	public final int attackPower() {
		return this.stats[9] + this.stats[11] * 2;
	}

	public final int defensePower() {
		return this.stats[10] + this.stats[12] * 2;
	}

	public final int statTotal(int index) {
		return this.equipStats()[index] + this.stats[index];
	}

	/**
	 * Base stats grow linearly: level 1 gives 44, 3 and 32, and level 10 gives 125, 21 and 95.
	 */
	private void setLevelStats(short level) {
		this.stats[6] = (short) (35 + 9 * level);
		this.stats[7] = (short) (1 + 2 * level);
		this.stats[8] = (short) (25 + 7 * level);
	}

	/**
	 * Returns {damage, crit}. Damage starts from attack; a skill adds its computeAttack against
	 * victim and may crit by magic, otherwise a physical crit may apply. A crit adds a third, then
	 * up to an eighth is taken off at random: from 90 a crit makes 120 and the roll leaves 105 to
	 * 120. Crit flags are cleared once used.
	 */
	private int[] computeDamage() {
		int dmg = this.stats[0];
		int critFlag = 0;
		if (this.skill != null) {
			dmg += this.skill.computeAttack(this.victim);
			if (this.magicCrit) {
				dmg += dmg / 3;
				critFlag = 1;
				this.magicCrit = false;
			}
		} else if (this.physicalCrit) {
			dmg += dmg / 3;
			critFlag = 1;
			this.physicalCrit = false;
		}

		return new int[]{dmg + Game.random(-(dmg / 8), 0), critFlag};
	}

	private int defenseValue() {
		return this.stats[1];
	}

	/**
	 * victim supplies the damage through computeDamage and target receives it. Defense is
	 * subtracted, the result is halved when target has effect 5 and wins a roll against its
	 * equipment total 12, a busy hero takes nothing, and negatives become 0. Example: 120 against
	 * defense 30 gives 90, or 45 when halved. A damage number is always launched, marked as a crit
	 * from the roll.
	 */
	private static void attackTarget(Unit victim, Unit target) {
		int[] hit = victim.computeDamage();
		int damage = hit[0] - target.defenseValue();
		if (target.statusEffects[5] != null && Game.random(0, 99) < target.equipStats()[12]) {
			damage /= 2;
		}

		if (target == hero && hero.busy) {
			damage = 0;
		}

		if (damage < 0) {
			damage = 0;
		}

		target.takeDamage(damage);
		launch(target, damage, hit[1] == 1, true);
	}

	/**
	 * Experience needed for the next level: 120 at level 1, otherwise 60 per level plus 60, so 360
	 * at level 5.
	 */
	private static int expFor(int level) {
		if (level == 1) {
			Game.levelExpBase = 0;
			return 120;
		} else {
			return level * 60 + 60;
		}
	}

	private int expReward() {
		return this.stats[16] * 3 * 5;
	}

	private static void addExp(int amount) {
		Game.exp += amount;
	}

	/**
	 * Raises at most one level per call. At level 50 experience is pinned at the target. Spare
	 * experience carries over: 150 against 120 leaves 30, then setLevel sets the next target to
	 * 180. A type 40 unit marks the level-up at the hero, and HP and MP are refilled.
	 */
	private boolean levelUpCheck() {
		if (this.stats[16] >= 50) {
			Game.exp = Game.nextLevelExp;
			return false;
		} else if (Game.exp >= Game.nextLevelExp) {
			++Game.levelUps;
			this.stats[16]++;
			this.setLevelStats(this.stats[16]);
			if (Game.exp - Game.nextLevelExp > 0) {
				Game.exp -= Game.nextLevelExp;
			} else {
				Game.exp = 0;
			}
			this.setLevel(this.stats[16], false);

			Unit levelUp = Game.createUnit(40, 0, false, hero, null);
			levelUp.onSpawn();
			levelUp.onLoad();
			this.syncHp();
			this.syncMp();
			return true;
		} else {
			return false;
		}
	}

	private void syncHp() {
		this.stats[2] = this.stats[4];
	}

	private void syncMp() {
		this.stats[3] = this.stats[5];
	}

	/**
	 * Current HP and MP are clamped to their max here, and to 0 in takeDamage and spendMp.
	 */
	public final void heal(int amount) {
		this.stats[2] += amount;
		if (this.stats[2] >= this.stats[4]) {
			this.stats[2] = this.stats[4];
		}
	}

	public final void takeDamage(int amount) {
		this.stats[2] -= amount;
		if (this.stats[2] < 0) {
			this.stats[2] = 0;
		}

	}

	public final void restoreMp(int amount) {
		this.stats[3] += amount;
		if (this.stats[3] >= this.stats[5]) {
			this.stats[3] = this.stats[5];
		}

	}

	private void spendMp(int amount) {
		this.stats[3] -= amount;
		if (this.stats[3] < 0) {
			this.stats[3] = 0;
		}

	}

	/**
	 * Horizontal limits keep a 10 px margin inside Game.boundLeft and Game.boundRight; the
	 * vertical ones use no margin.
	 */
	private static boolean isLeftOfLimit(int posX) {
		return posX < Game.boundLeft + 10;
	}

	private static boolean isRightOfLimit(int posX) {
		return posX > Game.boundRight - 10;
	}

	private static boolean isAboveLimit(int posY) {
		return posY < Game.boundTop;
	}

	private static boolean isBelowLimit(int posY) {
		return posY > Game.boundBottom;
	}

	/**
	 * Moves the unit one tick. Slow (aura effect 3) halves velocity first. The map edge clamps
	 * everyone 10 px in, the camera bounds clamp only the hero horizontally but everyone
	 * vertically, units with sprite version bit 2 are blocked by other units' boxes, and a blocked
	 * tile (mapCell -1) stops that axis. Finally velocities are integrated and a falling posZ
	 * lands on posY.
	 */
	private void physicsStep() {
		int oldX = this.posX;
		int oldY = this.posY;
		if (this.hasEffect(3, true)) {
			this.velX /= 2;
			this.velY /= 2;
		}

		int nextX = this.posX + this.velX + this.accelX;
		int nextY = this.posY + this.velY + this.accelZ;
		boolean moveX = true;
		boolean moveY = true;
		if (this.posX < 10) {
			this.posX = 10;
			this.accelX = 0;
			this.velX = 0;
		} else if (this.posX > Game.mapWidth - 10) {
			this.posX = Game.mapWidth - 10;
			this.accelX = 0;
			this.velX = 0;
		}

		if (isLeftOfLimit(nextX) && this == hero) {
			this.posX = Game.boundLeft + 10;
			moveX = false;
		} else if (isRightOfLimit(nextX) && this == hero) {
			this.posX = Game.boundRight - 10;
			moveX = false;
		}

		if (isAboveLimit(nextY)) {
			this.posY = Game.boundTop + 1;
			moveY = false;
		} else if (isBelowLimit(nextY)) {
			this.posY = Game.boundBottom - 1;
			moveY = false;
		}

		// Solid units test their box at the tentative position, then move back; an overlap blocks
		// only the axis chosen from orient. The test is skipped while this unit has flag 4, 8 or
		// 16, and ignores its victim and units with a negative uid.
		if ((this.kind.version & 2) != 0) {
			this.posX = nextX;
			this.posY = nextY;

			for (int i = 0; i < Game.units.size; ++i) {
				Unit other;
				if ((other = (Unit) Game.units.get(i)) != this && other.uid > -1 && this.victim != other && !this.hasFlag(8) && !this.hasFlag(16) && !this.hasFlag(4) && this.overlapsBox(this.attackBox(), other.attackBox())) {
					if ((this.orient & DIR_UP) != 0 || (this.orient & DIR_DOWN) != 0) {
						moveY = false;
					} else if ((this.orient & DIR_LEFT) != 0 || (this.orient & DIR_RIGHT) != 0) {
						moveX = false;
					}
				}
			}

			this.posX = oldX;
			this.posY = oldY;
		}

		// Each axis is tested alone against the tiles, so moving along a wall still advances on
		// the free axis. A blocked vertical move also drops its velocity and acceleration.
		int tileY = mapCell(this.posX, nextY);
		int tileX = mapCell(nextX, this.posY);
		if (tileY == -1 && (this.velY != 0 || this.accelZ != 0)) {
			this.accelZ = 0;
			this.velY = 0;
			moveY = false;
		}

		if (tileX == -1 && (this.velX != 0 || this.accelX != 0)) {
			moveX = false;
		}

		if (moveX) {
			this.velX += this.accelX;
			this.posX += this.velX;
		}

		// Height moves with velZ and follows ground motion, so a jumping unit keeps its height
		// above a moving posY.
		this.velZ += this.accelY;
		this.posZ += this.velZ + (moveY ? this.velY : 0);
		if (moveY) {
			this.posY += this.velY;
		}

		if (this.posZ >= this.posY && this.velZ > 0) {
			this.posZ = this.posY;
		}

	}

	/**
	 * Runs once when a unit enters the map. It finds the unit's script page by uid, sets up the
	 * hero, and skips types 2, 3, 9, 49, 51 and 59. Actors without a skill get the default enemy
	 * tables, per-type overrides and a drop table, learn their cast skills and take the level in
	 * spawnStats[0]; actors with a skill only refresh stats for their level.
	 */
	public final void onSpawn() {
		this.triggered = false;
		this.busy = false;
		this.pageStep = 0;

		for (int i = 0; i < Game.scriptIds.size; ++i) {
			if (((Short) Game.scriptIds.get(i)).shortValue() == this.uid) {
				this.pageIndex = i;
				break;
			}
		}

		if (Game.isHeroType(this.typeId)) {
			this.initLevel();
		}

		switch (this.typeId) {
			case 2:
				return;
			case 3:
				return;
			case 9:
			case 49:
			case 51:
				return;
			case 59:
				return;
			default:
				if ((this.kind.version & 4) != 0) {
					this.facing = DIR_UP;
					this.clearEffects();
					if (this.skill == null) {
						this.pathTable = altPath;
						this.skillTable = altSkills;
						switch (this.typeId) {
							case 5:
								this.dropTableItems = dropItems5;
								break;
							case 6:
								this.dropTableItems = dropItems6;
								break;
							case 52:
								this.pathTable = path52;
								this.skillTable = skills52;
								this.castTable = cast52;
								this.dropTableItems = dropItems52;
								break;
							case 53:
								this.dropTableItems = dropItems53;
								break;
							case 54:
								this.pathTable = path54;
								this.skillTable = skills54;
								this.castTable = cast54;
								this.dropTableItems = dropItems54;
								break;
							case 55:
								this.dropTableItems = dropItems55;
								break;
							case 58:
								this.dropTableItems = dropItems58;
								break;
							case 60:
								this.dropTableItems = dropItems60;
								break;
							case 61:
								this.pathTable = path61;
								this.skillTable = skills61;
								this.dropTableItems = dropItems61;
								break;
							case 62:
								this.pathTable = path62;
								this.skillTable = skills62;
								this.castTable = cast62;
								this.dropTableItems = dropItems62;
								break;
							case 63:
								this.dropTableItems = dropItems63;
								break;
							case 64:
								this.dropTableItems = dropItems64;
								break;
							default:
								break;
						}

						// Teaches one skill per castTable row so that castSkill can find each
						// skill id.
						if (this.castTable != null) {
							for (int i = 0; i < this.castTable.length / 3; ++i) {
								this.learnSkill(Game.baseSkills[this.castTable[i * 3 + 1]]);
							}
						}

						if (this.spawnStats[0] == 0) {
							this.setLevel(1, true);
							return;
						}
						this.setLevel(this.spawnStats[0], true);
						return;
					}
					this.setLevel(this.stats[16], true);
				}
				return;
		}
	}

	/**
	 * Clears flags 92 (64 + 16 + 8 + 4) so the unit updates and counts as alive, then does
	 * per-type placement: type 2 picks its animation and type 40 moves onto the hero.
	 */
	public final void onLoad() {
		this.setFlag(92, false);
		switch (this.typeId) {
			case 2:
				this.checkWarning();
				return;
			case 3:
				return;
			case 9:
				return;
			case 40:
				this.posX = hero.posX;
				this.posZ = hero.posZ;
				this.posY = this.posZ;
				break;
			default:
				break;
		}
	}

	/**
	 * Per-tick entry. Nothing runs after game over or while flag 64 is set, and in a cutscene
	 * every unit except type 1 only animates. Otherwise the animation advances, a scripted walk
	 * moves the unit, flag 8 stops everything after the animation, the queued action is committed,
	 * the type handler runs and stateTimer counts up.
	 */
	public final void update() {
		if (!Game.gameOver && !this.hasFlag(64)) {
			if (Game.cutscene && this.typeId != 1) {
				this.tickPhysics();
				return;
			}
			if (this.scriptWalking) {
				// scripted walk towards (targetX, targetY)
				int distX = Math.abs(this.targetX - this.posX);
				int distY = Math.abs(this.targetY - this.posY);
				// A scripted walk ends on an exact hit of the target. It then wakes the script
				// unit waiting in walkWaiterUid.
				if (distX <= 0 && distY <= 0) {
					this.scriptWalking = false;
					this.queueAi((byte) 0);
					if (this.walkWaiterUid != -1) {
						Game.unitTable[this.walkWaiterUid].skipScript();
						this.walkWaiterUid = -1;
					}
				} else {
					// The walk animation is set once per walk, while stepTimer is still 0.
					if (this.stepTimer == 0) {
						this.setAction(this.walkAction, true);
						this.orient = this.targetX - this.posX < 0 ? DIR_LEFT : DIR_RIGHT;
						this.setFlag(1, this.facing == DIR_LEFT);
						this.stepTimer = 1;
					}

					int steps = 0;

					// steps is at least 1, so near the end the unit lands exactly on the target:
					// with a divisor of 6 a gap of 30 gives 5 steps of 6 px, and any gap under 12
					// closes in one step. A zero divisor throws ArithmeticException, which leaves
					// steps at 0 and the unit still.
					try {
						steps = Math.max(1, MathUtil.distance(distX, distY) / this.moveSpeedDiv);
					} catch (Exception ignored) {
					}

					if (steps > 0) {
						this.posX += (this.targetX - this.posX) / steps;
						this.posY += (this.targetY - this.posY) / steps;
						this.posZ = this.posY;
					}
				}

				this.velX = 0;
				this.velY = 0;
				// A walker held by flag 8 or busy runs its own script and animation here instead
				// of its normal tick.
				if (this.hasFlag(8) || this.busy) {
					this.tickScript();
					++this.stateTimer;
					this.tickPhysics();
					return;
				}
			}
			this.tickPhysics();
			if (this.hasFlag(8)) {
				return;
			}
			this.startAction();
			switch (this.typeId) {
				case 2:
					this.restIfIdle();
					break;
				case 3:
					this.updateDamageNumber();
					break;
				case 9:
					this.updateItemDrop();
					break;
				case 14:
				case 15:
					// Skill effects follow their caster and play the skill's sound on its set
					// tick. pending is emptied every (hitInterval + 1) ticks so a lasting effect hits
					// the same target again.
					if (this.stateTimer == this.skill.soundTick && this.stateTimer > 0) {
						Game.playEffect(this.skill.soundId, Game.soundLoops);
					}
					if (this.stateTimer % (this.skill.hitInterval + 1) == 0) {
						this.pending.clear();
					}
					this.posX = this.victim.posX;
					this.posZ = this.victim.posZ;
					this.posY = this.victim.posY;
					if (this.actionReady) {
						this.remove();
					}
					break;
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
					this.heroTick();
					break;
				case 22:
				case 23:
					this.actorTick();
					break;
				case 40:
					if (this.actionReady) {
						this.setFlag(80, true);
					}
					break;
				case 48:
					if (this.stateTimer == this.skill.soundTick && this.stateTimer > 0) {
						Game.playEffect(this.skill.soundId, Game.soundLoops);
					}
					if (this.actionReady) {
						this.remove();
					}
					break;
				// Type 49 stays only while its victim is busy and not removed.
				case 49:
					if (this.victim.busy && !this.victim.removed) {
						break;
					}
					this.remove();
					break;
				// Type 51 in state 0 throws a bolt at its victim every third tick for 20 ticks,
				// scattered up to 60 px around the hero or 120 px around anyone else; in other
				// states it plays a sound on tick 1 and ends with its animation.
				case 51:
					if (this.getState() == 0) {
						if (this.stateTimer > 20) {
							this.remove();
							break;
						}
						if (this.stateTimer % 3 == 0) {
							Unit bolt = this.castTo(this.skill, this.victim);
							int spread = 60;
							if (this.victim != hero) {
								spread = 120;
							}
							bolt.posX += Game.random(-spread, spread);
							bolt.posZ += Game.random(-spread, spread);
							bolt.posY = bolt.posZ;
						}
						break;
					}
					if (this.stateTimer == 1) {
						Game.playEffect(2, 0);
						break;
					}
					if (this.actionReady) {
						this.remove();
					}
					break;
				// A projectile flies while on screen and before its first hit, then removes
				// itself.
				case 59:
					if (Game.isOnScreen(this.posX, this.posY) && this.pending.size == 0) {
						this.posX += this.velX;
						this.posY += this.velY;
						this.posZ = this.posY;
					} else {
						this.remove();
					}
					if (this.posZ >= this.posY && this.velZ > 0) {
						this.posZ = this.posY;
					}
					break;
				case 65:
					if (this.actionReady) {
						this.remove();
					}
					break;
				default:
					if ((this.kind.version & 4) != 0) {
						this.actorTick();
					}
					break;
			}
			++this.stateTimer;
		}
	}

	/**
	 * True for actors that use AI tables: no skill, a path table, a sprite set and sprite version
	 * bit 4.
	 */
	private boolean canAutoMove() {
		return this.skill == null && this.pathTable != null && this.kind != null && (this.kind.version & 4) != 0;
	}

	public final boolean isNpcType() {
		if (this.typeId == 38) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fires a type 59 projectile that shares this unit's stats array, starting 40 px above it. Its
	 * velocity covers the gap in distance / 15 ticks, so it travels about 15 px per tick: 150 px
	 * gives 10 steps. A target closer than 15 px leaves the velocity untouched.
	 */
	private void fireProjectile(Unit target) {
		Unit pet = Game.createUnit(59, 0, true, this, null);
		pet.stats = this.stats;
		pet.copyPos(this, true);
		pet.posZ = this.posZ - 40;
		pet.setLevel(this.stats[16], false);
		int steps;
		if ((steps = MathUtil.distance(Math.abs(target.posX - this.posX), Math.abs(target.posY - this.posY)) / 15) > 0) {
			pet.facing = this.faceTo(target);
			pet.setFlag(1, this.facing == DIR_LEFT);
			pet.velX = (short) ((target.posX - this.posX) / steps);
			pet.velY = (short) ((target.posY - this.posY) / steps);
		}

	}

	/**
	 * Restarts the script at step 0 of page pageIndex; negative indexes are ignored.
	 */
	private void startPage(int pageIndex) {
		if (pageIndex >= 0) {
			this.scripted = true;
			this.pageIndex = pageIndex;
			this.pageStep = 0;
			this.waitingScript = false;
		}
	}

	/**
	 * Moves to the next command and runs it at once. The last row of a page is never run: reaching
	 * it returns to the caller or ends the script.
	 */
	public final void advanceScript() {
		this.waitingScript = false;
		++this.pageStep;
		short[][] page = (short[][]) Game.scripts.get(this.pageIndex);
		if (this.pageStep < page.length - 1) {
			this.runScript(page[this.pageStep]);
		} else {
			this.popScript(false);
		}

	}

	/**
	 * Like advanceScript but does not run the next command; tickScript runs it on the next tick.
	 */
	public final void skipScript() {
		this.waitingScript = false;
		++this.pageStep;
		short[][] page = (short[][]) Game.scripts.get(this.pageIndex);
		if (this.pageStep >= page.length - 1) {
			this.popScript(false);
		}

	}

	/**
	 * Returns from a script call. With all it unwinds every frame and then ends the script;
	 * without it resumes the most recent caller at its saved step, or ends the script when the
	 * stack is empty.
	 */
	private void popScript(boolean all) {
		if (all) {
			while (!this.callStack.empty()) {
				int[] frame = (int[]) this.callStack.pop();
				this.startPage(frame[0]);
				this.pageStep = frame[1];
			}

			this.callStack.removeAllElements();
		} else if (!this.callStack.empty()) {
			int[] frame = (int[]) this.callStack.pop();
			this.startPage(frame[0]);
			this.pageStep = frame[1];
			return;
		}

		this.scripted = false;
		this.waitingScript = true;
	}

	/**
	 * Starts and steps scripts. A type 0 unit starts its page whenever it is not held by flag 8.
	 * Other units trigger when the hero stands in their box: talkers (type 38) need the attack
	 * key, show talkMarker and make both sides busy, while anything else starts at once. A running
	 * script executes one command per tick, paused during transitions and while a menu is open.
	 */
	public final void tickScript() {
		if (!this.scripted) {
			if (this.typeId == 0) {
				if (!this.hasFlag(8) && !this.scripted) {
					this.startPage(this.pageIndex);
				}
			} else if (!this.triggered) {
				if (this.insideBox(hero.posX, hero.posY, this.attackBox())) {
					if (this.isNpcType()) {
						if (!hero.busy) {
							if (talkMarker == null) {
								talkMarker = Game.createUnit(46, 2, true, this, null);
								talkMarker.posZ = this.posY - 40;
								talkMarker.posY++;
							}

							if (Game.isKeyPressed(16)) {
								this.triggered = true;
								this.startPage(this.pageIndex);
								this.busy = true;
								hero.busy = true;
								this.setAction(0, true);
								hero.queueAi((byte) 0);
								hero.startAction();
							}
						}
					} else {
						this.triggered = true;
						this.startPage(this.pageIndex);
					}
				} else if (talkMarker != null && talkMarker.victim == this) {
					talkMarker.remove();
					talkMarker = null;
				}
			} else if (this.isNpcType()) {
				if (!this.scripted) {
					this.triggered = false;
					this.busy = false;
					hero.busy = false;
				}
			} else if (!this.insideBox(hero.posX, hero.posY, this.attackBox())) {
				this.triggered = false;
			}
		}

		if (this.scripted) {
			if (Game.engine().inTransition || Game.menuOpen) {
				return;
			}

			this.runScript(((short[][]) Game.scripts.get(this.pageIndex))[this.pageStep]);
		}

	}

	// executes one script command; data[0] is the opcode
	private void runScript(short[] data) {
		// Commands that break fall through to the advanceScript at the end; those that return have
		// advanced already or wait for a callback.
		if (!this.waitingScript) {
			switch (data[0]) {
				case -1:
					this.advanceScript();
					return;
				case 0:
					// Waits data[1] ticks before moving on: with 3, the fourth call passes.
					if (this.idleCounter++ >= data[1]) {
						this.idleCounter = 0;
					} else {
						return;
					}
					break;
				case 1:
					// With data[2] of 1 it waits until key 1 << data[1] is pressed; otherwise it
					// just clears that key.
					if (data[2] == 1) {
						if (Game.isKeyPressed(1 << data[1])) {
							Game.clearKey(1 << data[1]);
							Game.engine().resumeInput();
						} else {
							return;
						}
					} else {
						Game.clearKey(1 << data[1]);
						Game.engine().resumeInput();
					}
					break;
				case 2: {
					short id = data[1];
					short op = data[2];
					// data[3] picks the operand: 0 the literal data[4], 1 the variable data[5].
					switch (data[3]) {
						case 0:
							Game.scriptVars[id] = calcOp(Game.scriptVars[id], op, data[4]);
							break;
						case 1:
							Game.scriptVars[id] = calcOp(Game.scriptVars[id], op, Game.scriptVars[data[5]]);
							break;
						default:
							break;
					}
					this.advanceScript();
					return;
				}
				case 3: {
					boolean passed = false;
					short id = data[1];
					short compare = data[2];
					switch (data[3]) {
						case 0:
							passed = compareInts(Game.scriptVars[id], compare, data[4]);
							break;
						case 1:
							passed = compareInts(Game.scriptVars[id], compare, Game.scriptVars[data[5]]);
							break;
						default:
							break;
					}
					// On failure pageStep becomes the last element, and the advance at the end
					// then lands on the step after it, so a target of 7 runs step 8.
					if (passed) {
						break;
					}
					this.pageStep = data[data.length - 1];
					break;
				}
				case 4:
					// Jumps (4, 7 and 8) also pass through the final advance, so the command at
					// data[1] + 1 runs next.
					this.pageStep = data[1];
					break;
				case 5:
					this.advanceScript();
					return;
				case 6:
					this.advanceScript();
					return;
				case 7:
					this.pageStep = data[1];
					break;
				case 8:
					this.pageStep = data[1];
					break;
				case 9:
					if (data.length > 1) {
						this.popScript(data[1] == 1);
					} else {
						this.popScript(false);
					}
					return;
				case 10:
					// Calls the page of the unit whose uid is data[1], saving the step after this
					// one as the return point.
					for (int i = 0; i < Game.scriptIds.size; ++i) {
						if (((Short) Game.scriptIds.get(i)).shortValue() == data[1]) {
							this.callStack.push(new int[]{this.pageIndex, this.pageStep + 1});
							this.pageIndex = i;
							break;
						}
					}

					if (this.pageIndex >= 0) {
						this.startPage(this.pageIndex);
					}
					return;
				case 11:
					// A data[1] of -1 means no title; the script waits until the dialog calls
					// back.
					Game.showTalk(Game.engine(), data[1] == -1 ? null : Game.texts[data[1]], Game.texts[data[2]], data[3], data[4] == 1, this, null);
					this.waitingScript = true;
					return;
				case 12:
					this.waitingScript = true;
					Game.showPrompt(Game.engine(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", data[1], 0, false, this, null);
					return;
				case 14: {
					this.waitingScript = true;
					ObjectList options = new ObjectList();

					// Text ids run from data[1] to the second last entry, with -1 skipped; data[7]
					// goes to showChoices as its last argument.
					for (int i = 1; i < data.length - 1; ++i) {
						if (data[i] != -1) {
							options.add(Game.texts[data[i]]);
						}
					}
					String[] texts = new String[options.size];
					options.copyTo(texts);
					Game.showChoices(Game.engine(), null, texts, this, data[7]);
					return;
				}
				case 15: {
					this.waitingScript = true;
					// The shop receives the 40 entries that follow data[2].
					short[] goods = new short[40];

					for (int i = 0; i < goods.length; ++i) {
						goods[i] = data[i + 3];
					}
					Game.showShop(Game.engine(), data[1] == 0, data[2], goods, this, null);
					return;
				}
				case 16:
					this.advanceScript();
					return;
				case 17:
					Game.triggerEvent(data[1]);
					break;
				case 18:
					Game.engine().midlet.showScreen(1, this);
					return;
				case 19: {
					this.waitingScript = true;
					Unit portrait;
					if (data[1] != -1) {
						// A temporary unit of type data[1] serves as the portrait; blank lines pad
						// the text at top and bottom.
						portrait = new Unit().spawn(-1, data[1], 0, 0);
					} else {
						portrait = null;
					}
					ObjectList lines = new ObjectList();
					lines.add("");
					for (int i = 2; i <= 9; ++i) {
						if (data[i] != -1) {
							lines.add(Game.texts[data[i]]);
						}
					}
					lines.add("");
					String[] texts = new String[lines.size];
					lines.copyTo(texts);
					Game.showPortraitTalk(Game.engine(), texts, portrait, data[14], data[13] == 1, this, null);
					return;
				}
				case 20:
					this.waitingScript = true;
					Game.showTimedText(Game.engine(), Game.texts[data[1]], data[2], data[3], this, null);
					return;
				case 21:
					if (Game.engine().currentDialog() != null) {
						Game.engine().currentDialog().close();
					}
					this.advanceScript();
					return;
				case 22: {
					Unit unit = Game.unitTable[data[1]];
					// Holds the unit with flag 8; for the hero and actors the flag is lifted
					// again, and unless data[2] is 1 the unit is made busy instead.
					unit.setFlag(8, true);
					if (unit == hero || (unit.kind.version & 4) != 0) {
						if (data[2] == 1) {
							unit.setFlag(8, false);
						} else {
							unit.setFlag(8, false);
							unit.busy = true;
						}
					}
					unit.posZ = unit.posY;
					unit.queueAi((byte) 0);
					break;
				}
				case 23: {
					Unit unit = Game.unitTable[data[1]];
					// Releases a unit: plain units lose flag 8 without the refresh setFlag
					// performs, while the hero and actors also lose busy.
					if (unit != hero && (unit.kind.version & 4) == 0) {
						unit.flags &= ~8;
					} else {
						unit.busy = false;
						unit.setFlag(8, false);
					}
					this.advanceScript();
					return;
				}
				case 24: {
					Unit unit = Game.unitTable[data[1]];
					unit.setState(data[2], true, true);
					break;
				}
				case 25: {
					Unit unit = Game.unitTable[data[1]];
					unit.posX = data[2];
					unit.posZ = data[3];
					unit.posY = unit.posZ;
					break;
				}
				case 26: {
					Unit unit = Game.unitTable[data[1]];
					// Sets or clears bit data[2]; setting flag 8 (bit 3) also frees the unit from
					// busy.
					unit.setFlag(1 << data[2], data[3] == 1);
					if (1 << data[2] == 8 && data[3] == 1) {
						unit.busy = false;
					}
					this.advanceScript();
					return;
				}
				case 27: {
					// Creates a unit of type data[2], links it to unit data[1] unless that is -1,
					// then runs respawn on it.
					Unit unit = Game.createUnit(data[2], 0, true, null, null);
					if (data[1] != -1) {
						unit.victim = Game.unitTable[data[1]];
					}
					unit.posX = data[3];
					unit.posZ = data[4];
					unit.posY = unit.posZ;
					unit.respawn();
					break;
				}
				case 28:
					// Stores Game.unitCount - 1 in variable 1.
					Game.scriptVars[1] = (short) (Game.unitCount - 1);
					break;
				case 29: {
					Game.scriptVars[data[3]] = 0;
					Unit unit = Game.unitTable[data[1]];
					if (unit.hasFlag(1 << data[2])) {
						Game.scriptVars[data[3]] = 1;
					}
					this.advanceScript();
					return;
				}
				case 30: {
					// Starts a scripted walk of unit data[1] to (data[4], data[5]) with action
					// data[2] and divisor data[3]. With data[6] of 1 this script waits until the
					// walk ends and calls skipScript.
					Unit mover = Game.unitTable[data[1]];
					mover.targetX = data[4];
					mover.targetY = data[5];
					mover.scriptWalking = true;
					mover.moveSpeedDiv = (byte) data[3];
					mover.walkAction = (byte) data[2];
					mover.stepTimer = 0;
					if (data[6] == 1) {
						this.waitingScript = true;
						mover.walkWaiterUid = this.uid;
						return;
					}

					this.advanceScript();
					return;
				}
				case 31: {
					Unit unit = Game.unitTable[data[1]];
					unit.respawn();
					unit.setFlag(8, data[2] != 1);
					break;
				}
				case 32: {
					Unit unit = Game.unitTable[data[1]];
					// Kills the unit outright and queues its dying action.
					unit.stats[2] = 0;
					unit.checkHp();
					unit.queueAi((byte) 5);
					break;
				}
				case 33: {
					this.waitingScript = true;
					Unit unit = Game.unitTable[data[1]];
					// Waits until the cutscene started by alertNearby calls back.
					unit.alertNearby(this, Game.unitTable[data[2]]);
					return;
				}
				case 34:
					Game.setSwitch(data[1], data[2]);
					break;
				case 35:
					Game.beginScene();
					break;
				case 36:
					Game.endScene();
					return;
				case 37:
					this.waitingScript = true;
					Game.openStorage(this);
					return;
				case 38:
					this.waitingScript = true;
					Game.openSellShop(this);
					return;
				case 39:
					Game.autoPlay = true;
					break;
				case 40:
					Game.autoPlay = false;
					break;
				case 41:
					setTransition(data[3], data[4], data[5], data[6], data[7]);
					break;
				case 42:
					Game.engine().setEnabled(false);
					break;
				case 43:
					if (data[2] == 0) {
						Game.cameraTarget = Game.unitTable[data[1]];
						if (Game.cameraTarget == null) {
							Game.cameraTarget = hero;
						}

						Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
						Game.scrollCameraY(Game.cameraTarget.posY, 0, 0, true);
						Game.updateCamera();
					} else {
						Game.cameraTarget = Game.unitTable[data[1]];
						if (Game.cameraTarget == null) {
							Game.cameraTarget = hero;
						}

						Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, false);
						Game.scrollCameraY(Game.cameraTarget.posY, 0, 0, false);
						Game.updateCamera();
					}
					break;
				case 44: {
					int deadCount = 0;
					int total = 0;
					// Sets the variable in the last element to 1 when every listed unit that
					// exists is down; -1 entries and missing units are skipped, so a list with
					// none gives 1.
					Game.scriptVars[data[data.length - 1]] = 0;

					for (int i = 1; i <= data.length - 2; ++i) {
						Unit unit;
						if (data[i] != -1 && (unit = Game.unitTable[data[i]]) != null) {
							total++;
							if (unit.hasFlag(4)) {
								deadCount++;
							}
						}
					}
					if (total == deadCount) {
						Game.scriptVars[data[data.length - 1]] = 1;
					}
					this.advanceScript();
					return;
				}
				case 45: {
					// Sets the variable to 1 when no AI actor in the table is still alive.
					Game.scriptVars[data[data.length - 1]] = 0;
					int alive = 0;

					for (int i = 0; i < Game.unitCount; ++i) {
						Unit unit;
						if ((unit = Game.unitTable[i]) != null && unit.pathTable != null && (unit.kind.version & 4) != 0 && !unit.hasFlag(4)) {
							++alive;
						}
					}

					if (alive == 0) {
						Game.scriptVars[data[data.length - 1]] = 1;
					}
					this.advanceScript();
					return;
				}
				case 46:
					Game.setHudVisible(data[1] == 1);
					break;
				case 47:
					Game.pushScene();
					break;
				case 48:
					Game.popScene();
					break;
				case 52:
					this.advanceScript();
					return;
				case 53: {
					Unit unit = Game.unitTable[data[1]];
					short itemId = data[2];
					// data[4] of 1 adds the item bound (quick slot or equipped), otherwise
					// unbound; data[5] of 1 shows a prompt and waits.
					if (data[4] == 1) {
						unit.addItem(itemId, data[3], true);
					} else {
						unit.addItemCount(itemId, data[3]);
					}
					if (data[5] == 1) {
						this.waitingScript = true;
						Game.showPrompt(Game.engine(), "\u5f97\u5230", Game.items[itemId].name + " " + data[3], -1, 1, false, this, null);
						return;
					}
					this.advanceScript();
					return;
				}
				case 54: {
					short itemId = data[1];
					// Takes data[2] of item data[1] from the hero; data[3] of 1 shows a prompt and
					// waits.
					hero.consumeId(itemId, data[2]);
					if (data[3] == 1) {
						this.waitingScript = true;
						Game.showPrompt(Game.engine(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this, null);
						return;
					}
					this.advanceScript();
					return;
				}
				case 55: {
					short eventId = data[2];
					boolean enable = data[1] == 1;
					Game.setEventFlag(eventId, data[3], enable);
					break;
				}
				case 56:
					Game.playEffect(data[1], data[2]);
					break;
				case 57:
					// Forces an action on the hero (57) or on unit data[1] (58) with the given
					// combo row; startAction commits it.
					hero.queueAiFlag((byte) data[1], true);
					hero.skillIndex = (byte) data[2];
					break;
				case 58: {
					Unit unit = Game.unitTable[data[1]];
					unit.queueAiFlag((byte) data[2], true);
					unit.skillIndex = (byte) data[3];
					break;
				}
				case 59:
					Game.scriptVars[data[1]] = (short) Game.random(data[2], data[3]);
					break;
				case 60:
					Game.startQuest(Game.quests[data[1]]);
					break;
				case 61:
					Game.setQuestState(Game.quests[data[1]], data[2] == 1);
					break;
				case 62: {
					Unit unit = Game.unitTable[data[1]];

					// Tries each listed effect in turn and stops at the first that applies.
					for (int i = 2; i < data.length && !Game.applyStatusEffect((byte) data[i], unit); ++i) {
					}
					this.advanceScript();
					return;
				}
				case 63:
					Game.scriptVars[data[1]] = (short) (Game.quests[data[2]].accepted ? 1 : 0);
					break;
				case 64:
					Game.scriptVars[data[1]] = (short) (Game.quests[data[2]].met ? 1 : 0);
					break;
				case 65:
					Game.scriptVars[data[1]] = (short) (Game.quests[data[2]].met && !Game.quests[data[2]].completed ? 1 : 0);
					break;
				case 66:
					Game.scriptVars[data[1]] = (short) (Game.quests[data[2]].completed ? 1 : 0);
					break;
				case 67: {
					int found = 0;
					RecordData[] active = Game.activeQuests();

					// Variable gets 1 when the quest is among the active ones.
					for (int i = 0; i < active.length; ++i) {
						if (active[i] == Game.quests[data[2]]) {
							found = 1;
							break;
						}
					}
					Game.scriptVars[data[1]] = (short) found;
					break;
				}
				case 68:
					Game.scriptVars[data[1]] = (short) (Game.quests[data[2]].offered ? 1 : 0);
					break;
				case 69: {
					RecordData quest;
					Game.acceptQuest(quest = Game.quests[data[1]]);
					if (data[2] == 1) {
						Game.showQuest(Game.engine(), quest, false, this, null);
						this.waitingScript = true;
						return;
					}
					this.advanceScript();
					return;
				}
				case 70: {
					RecordData quest;
					Game.completeQuest(quest = Game.quests[data[1]]);
					if (data[2] == 1) {
						Game.showQuest(Game.engine(), quest, true, this, null);
						this.waitingScript = true;
						return;
					}
					this.advanceScript();
					return;
				}
				case 71: {
					RecordData quest = Game.quests[data[1]];
					quest.met = true;
					break;
				}
				case 72: {
					// builds a temporary script page for a quest giver and runs it
					RecordData quest = Game.quests[data[29]];
					if (quest.offered && !quest.accepted && !quest.completed) {
						Unit holder = Game.createUnit(1, 0, true, null, null);
						ObjectList lines = new ObjectList();

						for (int i = 0; i < 3; ++i) {
							int base = 1 + i * 4;
							if (data[base + 2] != -1) {
								lines.add(new short[]{11, data[base + 1], data[base + 2], data[base + 0], data[base + 3]});
							}
						}

						lines.add(new short[]{73});
						// Branches on variable 69: a value of 1 runs the next talk and ends the
						// script with {9, 1}; any other value jumps to index lines.size + 4 and
						// the advance lands one past it, on the {5} row that moves on to the
						// accept command.
						lines.add(new short[]{3, 69, 4, 0, 1, -1, (short) (lines.size + 4)});
						lines.add(new short[]{11, data[18], data[19], data[17], 0});
						// Bit 6 sets flag 64 on the holder so it stops updating; 23 frees the
						// hero.
						lines.add(new short[]{26, holder.uid, 6, 1});
						lines.add(new short[]{23, hero.uid});
						lines.add(new short[]{9, 1});
						lines.add(new short[]{5});
						lines.add(new short[]{69, data[29], 1});
						if (data[15] != -1) {
							lines.add(new short[]{11, data[14], data[15], data[13], 0});
						}

						lines.add(new short[]{17, data[31]});
						lines.add(new short[]{17, data[32]});
						lines.add(new short[]{26, holder.uid, 6, 1});
						lines.add(new short[]{23, hero.uid});
						if (data[30] == 1) {
							lines.add(new short[]{9, 1});
						}

						lines.add(new short[]{-1});
						if (lines.size > 0) {
							short[][] page = new short[lines.size][];

							for (int i = 0; i < page.length; ++i) {
								page[i] = (short[]) lines.get(i);
							}

							this.callStack.push(new int[]{this.pageIndex, this.pageStep + 1});
							// The generated page takes the next script index and is registered
							// under the holder's uid.
							holder.pageIndex = Game.scriptCount;
							this.pageIndex = holder.pageIndex;
							Game.registerScript(holder.uid, page);
							this.waitingScript = true;
							this.startPage(holder.pageIndex);
							return;
						}

						this.advanceScript();
						return;
					}

					if (quest.offered && quest.accepted && !quest.met) {
						Unit holder = Game.createUnit(1, 0, true, this, null);
						ObjectList lines = new ObjectList();

						for (int i = 0; i < 2; ++i) {
							int base = 21 + i * 4;
							if (data[base + 2] != -1) {
								lines.add(new short[]{11, data[base + 1], data[base + 2], data[base + 0], data[base + 3]});
							}
						}

						lines.add(new short[]{26, holder.uid, 6, 1});
						lines.add(new short[]{23, hero.uid});
						if (data[30] == 1) {
							lines.add(new short[]{9, 1});
						}

						lines.add(new short[]{-1});
						if (lines.size > 0) {
							short[][] page = new short[lines.size][];

							for (int i = 0; i < page.length; ++i) {
								page[i] = (short[]) lines.get(i);
							}

							this.callStack.push(new int[]{this.pageIndex, this.pageStep + 1});
							holder.pageIndex = Game.scriptCount;
							this.pageIndex = holder.pageIndex;
							Game.registerScript(holder.uid, page);
							this.waitingScript = true;
							this.startPage(holder.pageIndex);
							return;
						}

						this.advanceScript();
						return;
					}

					this.advanceScript();
					return;
				}
				case 73:
					// 69 is passed as data[7] is in opcode 14, and the generated branch reads
					// variable 69.
					Game.showChoices(Game.engine(), null, new String[]{"\u63a5\u53d7\u4efb\u52a1", "\u4e0d\u63a5\u53d7\u4efb\u52a1"}, this, 69);
					this.waitingScript = true;
					return;
				case 78:
					// The hero is put back to idle before the menu opens.
					if (hero != null && hero.aiState != 0) {
						hero.queueAi((byte) 0);
						hero.startAction();
					}

					Game.openMenu(Game.engine());
					break;
				case 79: {
					this.waitingScript = true;
					short[] options = new short[6];

					for (int i = 0; i < options.length; ++i) {
						options[i] = data[i + 1];
					}

					Game.showCraft(Game.engine(), options, this, "com");
					return;
				}
				case 80:
					// Saves with data[1]; data[2] of 1 also shows a prompt, without waiting.
					Game.saveGame(data[1]);
					if (data[2] == 1) {
						Game.showPrompt(Game.engine(), "\u63d0\u793a", "\u4fdd\u5b58\u6210\u529f", -1, 1, false, this, "tipSaveFinish");
					}

					this.advanceScript();
					return;
				default:
					break;
			}

			this.advanceScript();
		}
	}

	/**
	 * Comparison codes 0 to 5 are <, <=, >, >=, == and !=; any other fails.
	 */
	private static boolean compareInts(int id, int compare, int param) {
		switch (compare) {
			case 0:
				return id < param;
			case 1:
				return id <= param;
			case 2:
				return id > param;
			case 3:
				return id >= param;
			case 4:
				return id == param;
			case 5:
				return id != param;
			default:
				return false;
		}
	}

	/**
	 * Applies op to a script variable: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5
	 * remainder, 7 absolute of operand, 8 to 10 and, or, xor, 11 not of operand, 12 and 13 shifts;
	 * others keep input. A result above 32767 throws, while one below -32768 wraps in the short
	 * cast, so 30000 + 5000 throws.
	 */
	private static short calcOp(int input, int op, int operand) {
		int result = input;
		switch (op) {
			case 0:
				result = operand;
				break;
			case 1:
				result = input + operand;
				break;
			case 2:
				result = input - operand;
				break;
			case 3:
				result = input * operand;
				break;
			case 4:
				result = input / operand;
				break;
			case 5:
				result = input % operand;
				break;
			case 6:
				result = input + operand;
				break;
			case 7:
				result = Math.abs(operand);
				break;
			case 8:
				result = input & operand;
				break;
			case 9:
				result = input | operand;
				break;
			case 10:
				result = input ^ operand;
				break;
			case 11:
				result = ~operand;
				break;
			case 12:
				result = input << operand;
				break;
			case 13:
				result = input >> operand;
				break;
			default:
				break;
		}

		if (result > 32767) {
			throw new NumberFormatException("script");
		} else {
			return (short) result;
		}
	}

	/**
	 * Draws at the camera-relative position, using posZ for height. A damage number of 0 draws
	 * frame 4 instead of digits; a crit draws frame 3 behind the digits, which are cut from an
	 * image ten glyphs wide. Other units get a shadow when airborne, then their sprite, and actors
	 * a 40 px HP bar while hpBarTimer runs: 300 of 735 HP fills 16 px.
	 */
	public final void render(Graphics g) {
		if (!this.removed) {
			int dx = this.posX - Game.cameraX() + Game.viewOffsetX;
			int dz = this.posZ - Game.cameraY() + Game.viewOffsetY;
			switch (this.typeId) {
				case 3:
					Game.loadSprite(3);
					if (this.stats[2] == 0) {
						this.drawSprite(g, dx - 80, dz, 4, false, false);
						return;
					}
					if (this.hasEncounter) {
						this.drawSprite(g, dx - 80, dz, 3, false, false);
					}

					Game.drawNumber(g, Game.images[this.frames[0]], String.valueOf(this.stats[2]), "0123456789", dx, dz, Game.images[this.frames[0]].getWidth() / 10, Game.images[this.frames[0]].getHeight(), Graphics.HCENTER | Graphics.TOP, 1, 0);
					return;

				default:
					// shadow under airborne units
					if (this.posZ != this.posY && this.typeId != 46 && this.typeId != 2) {
						g.setColor(4736858);
						g.fillRoundRect(dx - 12, this.posY - Game.cameraY() + Game.viewOffsetY - 5, 24, 5, 8, 8);
					}

					this.drawAt(g, dx, dz, this.hasFlag(1), false);

					if ((this.kind.version & 4) != 0 && this.stats[4] > 0 && this.hpBarTimer > 0) {
						short hp = this.stats[2] > this.stats[4] ? this.stats[4] : this.stats[2];
						int barWidth = hp * 40 / this.stats[4];
						g.setColor(16711680);
						g.fillRect(dx - 12, dz - 60, barWidth, 5);
						g.setColor(16777215);
						g.drawRect(dx - 12, dz - 60, 40, 5);
					}
					break;
			}
		}
	}

	/**
	 * Rolls a drop. All pairs but the last are item id and percent, laid into 100 slots with the
	 * rest left empty, so the percents must sum to 100 or less. dropItems53 gives item 30 35 slots
	 * and items 35 and 36 10 each, leaving 45 empty, so 45 percent of kills drop nothing. Returns
	 * -1 for no drop or no table.
	 */
	private int rollDrop() {
		if (this.dropTableItems == null) {
			return -1;
		}
		int nDrops = this.dropTableItems.length / 2 - 1;
		System.out.println("nDropItemIds=" + nDrops);

		short[] dropItemIDs = new short[nDrops];
		short[] dropItemsProb = new short[nDrops];
		for (int i = 0; i < nDrops; i++) {
			dropItemIDs[i] = this.dropTableItems[i * 2];
			System.out.println("dropItemIDs[i]= " + dropItemIDs[i]);
			dropItemsProb[i] = this.dropTableItems[i * 2 + 1];
			System.out.println("dropItemsProb[i]=" + dropItemsProb[i]);
		}

		// one slot per percent of drop chance
		int cp = 0;
		byte[] slots = new byte[100];
		for (byte i = 0; i < dropItemsProb.length; i++) {
			for (byte j = 0; j < dropItemsProb[i]; j++) {
				slots[cp] = i;
				cp++;
			}
		}

		for (; cp < 100; cp++) {
			slots[cp] = -1;
		}
		byte idx;
		if ((idx = slots[Game.random(0, 99)]) != -1) {
			return dropItemIDs[idx];
		}

		return idx;
	}

	/**
	 * Spawns the rolled item as a type 9 unit at the source. Item 127 is money: it uses state 4
	 * and an amount within the table's last pair, 200 to 500 for dropItems52; other items use
	 * their item type as state. The drop is clamped inside the camera bounds.
	 */
	private static void dropLoot(Unit source) {
		int itemID;
		if ((itemID = source.rollDrop()) < 0) {
			return;
		}

		boolean isDropMoney = itemID == 127;
		Unit loot = Game.createUnit(9, isDropMoney ? 4 : Game.items[itemID].type, true, null, null);
		System.out.println("isDropMoney=  " + isDropMoney);
		loot.copyFrom(source);
		loot.stats[2] = (short) itemID;
		if (isDropMoney) {
			int length = source.dropTableItems.length;
			loot.stats[3] = (short) Game.random(source.dropTableItems[length - 2], source.dropTableItems[length - 1]);
		}

		loot.victim = source;
		loot.copyFrom(source);
		loot.aiState = 0;
		loot.onLoad();
		loot.bounds = new short[]{-10, -10, 10, 10};
		if (isLeftOfLimit(loot.posX)) {
			loot.posX = Game.boundLeft + 10;
		} else if (isRightOfLimit(loot.posX)) {
			loot.posX = Game.boundRight - 10;
		}
	}

	/**
	 * Drop phases kept in aiState: 0 launches upward (velZ -20, gravity 3), peaking about 57 px up
	 * and landing about 13 ticks later; 1 waits to land; 2 waits for the hero to touch it or for
	 * 300 ticks; 3 and 4 remove it.
	 */
	private void updateItemDrop() {
		switch (this.aiState) {
			case 0:
				this.velZ = -20;
				this.accelY = 3;
				this.aiState = 1;
				break;
			case 1:
				if (this.posZ >= this.posY && this.velZ > 0) {
					this.dropSettle();
					this.aiState = 2;
				}
				break;
			case 2:
				if (this.insideBox(hero.posX, hero.posY, this.attackBox())) {
					// State 4 marks money; anything else is an item added to the hero unbound.
					if (this.getState() == 4) {
						Game.addMoney(this.stats[3]);
						Game.showMessage("\u5f97\u5230" + this.stats[3] + "\u91d1", 65280);
					} else {
						if (hero.addItemCount(this.stats[2], 1)) {
							Game.showMessage("\u5f97\u5230" + Game.items[this.stats[2]].name, 65280);
						} else {
							Game.showMessage(Game.items[this.stats[2]].name + "\u8fc7\u591a", 16711680);
						}
					}
					this.aiState = 4;
				} else if (this.stateTimer > 300) {
					this.stateTimer = 0;
					this.aiState = 3;
				}
				break;
			case 3:
				this.remove();
				break;
			case 4:
				this.remove();
				break;
			default:
				break;
		}

		this.velX += this.accelX;
		this.posX += this.velX;
		this.velZ += this.accelY;
		this.posZ += this.velZ + this.velY;
		this.posY += this.velY;
		if (this.posZ >= this.posY && this.velZ > 0) {
			this.posZ = this.posY;
		}
	}

	private void dropSettle() {
		this.accelY = 0;
		this.velZ = 0;
	}

	/**
	 * Sets flags 68 (64 + 4): the unit stops updating and counts as down.
	 */
	private void remove() {
		this.setFlag(68, true);
		this.busy = false;
	}

	/**
	 * Static box from bounds placed at the ground position (posY), unlike the frame boxes, which
	 * use posZ.
	 */
	private short[] attackBox() {
		this.boundsTmp[0] = (short) (this.bounds[0] + this.posX);
		this.boundsTmp[1] = (short) (this.bounds[1] + this.posY);
		this.boundsTmp[2] = (short) (this.bounds[2] + this.posX);
		this.boundsTmp[3] = (short) (this.bounds[3] + this.posY);
		return this.boundsTmp;
	}

	private boolean overlapsBox(short[] boxA, short[] boxB) {
		return this.overlapsRect(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]);
	}

	/**
	 * Compares this unit's posZ with the other unit's posY.
	 */
	private boolean inRange(Unit other, int ox, int oy) {
		return rectOverlap(this.posX, this.posZ, other.posX, other.posY, ox, oy);
	}

	/**
	 * True when the points lie within hw horizontally and hh vertically, edges included.
	 */
	private static boolean rectOverlap(int x, int y, int x2, int y2, int hw, int hh) {
		int dx = x2 - x;
		int dy = y2 - y;
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		return dy <= hh && dx <= hw;
	}

	/**
	 * Inclusive point-in-box test, false while this unit is invulnerable.
	 */
	private boolean insideBox(int x, int y, short[] box) {
		return !this.invulnerable && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1];
	}

	/**
	 * Tile lookup on layer 2; -1 blocks movement in physicsStep.
	 */
	private static int mapCell(int posX, int posY) {
		if (Game.altCollision) {
			return Game.tileAt(posX, posY, 2, true, false);
		} else {
			return Game.tileAt(posX, posY, 2, false, false);
		}
	}

	/**
	 * Copies position; saveOrigin stores spawnY from posZ and spawnZ from posY, otherwise the
	 * other unit's spawn point is copied.
	 */
	private void copyPos(Unit other, boolean saveOrigin) {
		this.posX = other.posX;
		this.posY = other.posY;
		this.posZ = other.posZ;
		if (saveOrigin) {
			this.spawnX = (short) this.posX;
			this.spawnY = (short) this.posZ;
			this.spawnZ = (short) this.posY;
		} else {
			this.spawnX = other.spawnX;
			this.spawnY = other.spawnY;
			this.spawnZ = other.spawnZ;
		}

	}

	public final void copyFrom(Unit other) {
		this.copyPos(other, false);
	}

	/**
	 * Switches the animation state when forced or different, restarting at frame 0, clearing
	 * lastAnim and actionReady, and setting moveLocked so the first frame stays for a full tick.
	 * The same state without force keeps running.
	 */
	public final void setState(int state, boolean force, boolean loop) {
		if (force | state != this.actionState[1]) {
			this.actionState[1] = state;
			this.actionState[3] = 0;
			this.actionState[2] = 0;
			this.actionState[0] = this.kind.frameIdAt(this.actionState[1], this.actionState[2]);
			this.actionReady = false;
			this.lastAnim = -1;
			this.loop = loop;
			this.moveLocked = true;
		}
	}

	/**
	 * Advances the animation one frame unless setState just ran.
	 */
	public final void tickPhysics() {
		if (this.moveLocked) {
			this.moveLocked = false;
		} else {
			this.actionReady = this.kind.advance(this.actionState, this.loop);
		}
	}

	public final void drawAt(Graphics g, int x, int y, boolean mirror, boolean flipY) {
		this.drawSprite(g, x, y, this.lastAnim != -1 ? this.lastAnim : this.actionState[0], mirror, flipY);
	}

	/**
	 * A non-zero anchor shifts the drawing by a packed offset: x in the high 16 bits and y in
	 * the low 16 bits.
	 */
	public final void drawFrame(Graphics g, int x, int y, int state, int anchor, boolean mirror, boolean flip) {
		this.setState(state, false, true);
		if (anchor != 0) {
			int offset = Game.packedOffset(anchor, 0, this.kind.actionFlags[1 + state * 5] & 255, 1);
			x -= (offset & ~0xffff) >> 16;
			y -= offset & 0xffff;
		}
		this.drawAt(g, x, y, mirror, flip);
	}

	public final void drawSprite(Graphics g, int x, int y, int frameId, boolean mirror, boolean flipY) {
		this.kind.draw(g, this, x, y, frameId, mirror, flipY);
	}

	public final int getState() {
		return this.actionState[1];
	}

	private int getFrameIndex() {
		return this.actionState[2];
	}

	/**
	 * Frame count of the current state, from the sprite set.
	 */
	private int getFrameCount() {
		return this.kind.frameCounts[this.actionState[1]];
	}

	/**
	 * Returns an edge of the current frame's body box. launch uses edges 0 and 2 to decide whether a
	 * sprite is too large to show the number on.
	 */
	private int getFrame(int partA, boolean flipY) {
		return this.kind.getBodyBox(this.actionState[0], partA, flipY);
	}

	/**
	 * Attack box of the current frame, placed at posX and posZ.
	 */
	private short[] hitBoxA(boolean flipY) {
		int frame = this.actionState[0];
		this.hitBoxTmp[0] = (short) (this.kind.getAttackBox(frame, 0, flipY) + this.posX);
		this.hitBoxTmp[1] = (short) (this.kind.getAttackBox(frame, 1, flipY) + this.posZ);
		this.hitBoxTmp[2] = (short) (this.kind.getAttackBox(frame, 2, flipY) + this.posX);
		this.hitBoxTmp[3] = (short) (this.kind.getAttackBox(frame, 3, flipY) + this.posZ);
		return this.hitBoxTmp;
	}

	/**
	 * Body box of the current frame, placed the same way.
	 */
	private short[] hitBoxB(boolean flipY) {
		int frame = this.actionState[0];
		this.hitBoxTmp2[0] = (short) (this.kind.getBodyBox(frame, 0, flipY) + this.posX);
		this.hitBoxTmp2[1] = (short) (this.kind.getBodyBox(frame, 1, flipY) + this.posZ);
		this.hitBoxTmp2[2] = (short) (this.kind.getBodyBox(frame, 2, flipY) + this.posX);
		this.hitBoxTmp2[3] = (short) (this.kind.getBodyBox(frame, 3, flipY) + this.posZ);
		return this.hitBoxTmp2;
	}

	/**
	 * Boxes are corners (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4). Touching edges do not count, a
	 * box whose two corners coincide never overlaps, and an invulnerable unit never overlaps.
	 */
	private boolean overlapsRect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		if (this.invulnerable) {
			return false;
		} else if (x1 == x2 && y1 == y2 || x3 == x4 && y3 == y4) {
			return false;
		} else {
			return x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1;
		}
	}

	private void clearState() {
		this.actionState[0] = 0;
		this.actionState[1] = 0;
		this.actionState[2] = 0;
		this.actionState[3] = 0;
		this.moveLocked = false;
	}

	private void clearEffects() {
		this.statusEffects = new StatusEffect[8];
	}

	/**
	 * Starts an effect for each kind 0 to 7 that any equipped item has non-zero, unless one of
	 * that kind already runs.
	 */
	private void applyEquipmentEffects() {
		for (int i = 0; i < this.equipment.length; ++i) {
			if (this.equipment[i] != null) {
				for (short kind = 0; kind < 8; ++kind) {
					if (this.equipment[i].stats[kind] != 0 && this.statusEffects[kind] == null) {
						this.statusEffects[kind] = new StatusEffect(kind);
						this.statusEffects[kind].start(this, false);
					}
				}
			}
		}

	}

	/**
	 * Each status effect the attacker carries is started on this unit as an aura. Auras expire on
	 * their own in tickEffects.
	 */
	private void takeAttackerEffects(Unit victim) {
		if (!this.hasFlag(4)) {
			if (this.auraEffects == null) {
				this.auraEffects = new StatusEffect[8];
			}
			if (victim != null && victim.statusEffects != null) {
				for (int i = 0; i < 8; ++i) {
					if (victim.statusEffects[i] != null) {
						if (this.auraEffects[i] == null) {
							this.auraEffects[i] = new StatusEffect(i);
						}
						this.auraEffects[i].start(this, true);
					}
				}
			}
		}
	}

	/**
	 * With flag, reports a caught aura of that kind only if the kind is not positive; without,
	 * reports the unit's own effect only if it is positive. physicsStep asks for (3, true) to
	 * apply slowing.
	 */
	private boolean hasEffect(int state, boolean flag) {
		if (flag) {
			if (this.auraEffects != null && this.auraEffects[state] != null) {
				return !StatusEffect.isPositiveKind(state);
			} else {
				return false;
			}
		} else {
			return this.statusEffects != null && this.statusEffects[state] != null && StatusEffect.isPositiveKind(state);
		}
	}

	/**
	 * Own effects tick but stay in place; auras are dropped once they go inactive.
	 */
	private void tickEffects() {
		if (this.statusEffects != null) {
			for (int i = 0; i < this.statusEffects.length; ++i) {
				if (this.statusEffects[i] != null) {
					this.statusEffects[i].tick();
				}
			}
		}

		if (this.auraEffects != null) {
			for (int i = 0; i < this.auraEffects.length; ++i) {
				if (this.auraEffects[i] != null) {
					this.auraEffects[i].tick();
					if (!this.auraEffects[i].active) {
						this.auraEffects[i] = null;
					}
				}
			}
		}

	}

	/**
	 * Adds a copy of the skill marked active, so cooldowns are kept per unit; returns null when a
	 * skill of the same kind is already known.
	 */
	private Pokemon learnSkill(Pokemon skill) {
		if (this.skills == null) {
			this.skills = new ObjectList();
		}

		if (this.findSkillSlot(skill.kind) == -1) {
			Pokemon learned;
			(learned = skill.copy()).active = true;
			this.skills.add(learned);
			return learned;
		} else {
			return null;
		}
	}

	private int findSkillSlot(int skillId) {
		for (int i = 0; i < this.skills.size; ++i) {
			if (skillId == this.skills.getRecord(i).kind) {
				return i;
			}
		}

		return -1;
	}

	private void castSkill(int skillId, boolean checkResources) {
		int slot;
		if ((slot = this.findSkillSlot(skillId)) == -1) {
			return;
		}

		Pokemon skill = this.skills.getRecord(slot);
		if (checkResources) {
			// Return codes above 1 (no MP, still cooling) cancel the cast; otherwise MP is spent.
			// startAction checks only for the hero, so enemies cast for free.
			if (this.canCast(skill, this == hero) > 1) {
				return;
			}

			this.spendMp(skill.getMpCost());
		}

		// Cooldown counts up from 0 to cooldownTime, and a skill is ready only at cooldownTime.
		// tickCooldowns adds one per tick.
		skill.cooldown = 0;
		this.queueAi((byte) 3);
		// Kinds 0 to 3 and 5 create their effect units; others only queue the cast action.
		switch (skill.kind) {
			case 0:
				this.castBolt(skill);
				return;
			case 1:
				this.castShield(skill);
				return;
			case 2:
				this.castHeal(skill);
				return;
			case 3:
				this.castWard(skill);
				return;
			case 5:
				this.castSummon(skill);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns 1 when castable, 2 when MP is short and 3 while cooling, checking MP first. The
	 * player gets a message for either failure.
	 */
	private int canCast(Pokemon skill, boolean isPlayer) {
		if (this.stats[3] < skill.getMpCost()) {
			if (isPlayer) {
				Game.showMessage("\u6cd5\u529b\u4e0d\u8db3", 16711680);
			}

			return 2;
		} else if (skill.cooldown < skill.cooldownTime) {
			if (isPlayer) {
				Game.showMessage("\u9b54\u6cd5\u672a\u51b7\u5374", 16711680);
			}

			return 3;
		} else {
			return 1;
		}
	}

	/**
	 * Counts each skill's cooldown up by one per tick until it reaches cooldownTime.
	 */
	private void tickCooldowns() {
		if (this.skills != null) {
			for (int i = 0; i < this.skills.size; ++i) {
				Pokemon skill;
				if ((skill = this.skills.getRecord(i)).cooldown < skill.cooldownTime) {
					++skill.cooldown;
				}
			}
		}

	}

	/**
	 * Puts every skill back at the start of its cooldown.
	 */
	private void resetCooldowns() {
		for (int i = 0; i < this.skills.size; ++i) {
			this.skills.getRecord(i).cooldown = 0;
		}

	}

	/**
	 * Type 65 effect facing and mirrored like the caster and sharing its stats; update removes it
	 * when its animation ends.
	 */
	private void castBolt(Pokemon skill) {
		Unit caster = this;
		Unit bolt;
		(bolt = Game.createUnit(65, 0, true, caster, skill)).facing = this.facing;
		bolt.setAction(0, true);
		bolt.setFlag(1, this.hasFlag(1));
		bolt.aiState = 0;
		bolt.stats = caster.stats;
	}

	/**
	 * Type 14 effect tied to this unit and sharing its stats; it is drawn unmirrored, since flag 1
	 * is cleared last.
	 */
	private void castHeal(Pokemon skill) {
		Unit effect;
		(effect = Game.createUnit(14, 0, true, this, skill)).orient = this.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
		effect.setFlag(1, this.hasFlag(1));
		effect.aiState = 0;
		effect.summoned = false;
		effect.setFlag(1, false);
		effect.stats = this.stats;
	}

	/**
	 * Type 48 effect sharing the caster's stats; the skill's status chances are rolled onto the
	 * effect unit.
	 */
	private void castShield(Pokemon skill) {
		Unit caster = this;
		Unit effect;
		(effect = Game.createUnit(48, 0, true, caster, skill)).stats = caster.stats;
		rollSkillEffects(caster, effect, skill);
	}

	/**
	 * Type 51 unit with sprite version bit 4 cleared, so it does not count as an actor.
	 */
	private void castWard(Pokemon skill) {
		Unit effect;
		(effect = Game.createUnit(51, 0, true, this, skill)).kind.version &= ~4;
	}

	/**
	 * A type 51 unit in state 1 at target, sharing target's stats, with the skill's status chances
	 * rolled onto it; type 51 units throw these as bolts.
	 */
	private Unit castTo(Pokemon skill, Unit target) {
		Unit effect;
		(effect = Game.createUnit(51, 1, true, target, skill)).orient = target.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
		effect.setFlag(1, target.hasFlag(1));
		effect.aiState = 0;
		effect.summoned = false;
		effect.setFlag(1, false);
		effect.stats = target.stats;
		rollSkillEffects(target, effect, skill);
		return effect;
	}

	/**
	 * Type 15 effect sharing the caster's stats; update keeps it on its victim and empties its hit
	 * list each hitInterval.
	 */
	private Unit castSummon(Pokemon skill) {
		Unit caster = this;
		Unit summon;
		(summon = Game.createUnit(15, 1, true, caster, skill)).stats = caster.stats;
		summon.summoned = false;
		rollSkillEffects(caster, summon, skill);
		return summon;
	}

	/**
	 * Each chance is an independent percent roll: dizzy into kind 2, slow into 3, poison into 4; a
	 * success replaces any effect of that kind.
	 */
	private static void rollSkillEffects(Unit caster, Unit recipient, Pokemon skill) {
		if (Game.random(0, 99) < skill.dizzyChance) {
			if (recipient.statusEffects == null) {
				recipient.statusEffects = new StatusEffect[8];
			}

			recipient.statusEffects[2] = new StatusEffect(2);
			recipient.statusEffects[2].start(caster, false);
		}

		if (Game.random(0, 99) < skill.slowChance) {
			if (recipient.statusEffects == null) {
				recipient.statusEffects = new StatusEffect[8];
			}

			recipient.statusEffects[3] = new StatusEffect(3);
			recipient.statusEffects[3].start(caster, false);
		}

		if (Game.random(0, 99) < skill.poisonChance) {
			if (recipient.statusEffects == null) {
				recipient.statusEffects = new StatusEffect[8];
			}

			recipient.statusEffects[4] = new StatusEffect(4);
			recipient.statusEffects[4].start(caster, false);
		}

	}

	/**
	 * Stackable entries keep their count in quantity, capped at 99. Other items get one
	 * inventory entry per copy, with a count of 0 read as 1. Passing bind also binds the
	 * item through bindItem.
	 */
	private boolean addItem(int itemId, int count, boolean bind) {
		if (this.inventory == null) {
			this.inventory = new ObjectList();
		}

		if (this.inventory == null) {
			return false;
		} else {
			ItemTemplate template = Game.items[itemId];
			int index;
			if (template.isStackable()) {
				if ((index = this.indexOfItem(template)) == -1) {
					ItemTemplate copy = template.copy();
					copy.quantity += count;
					this.inventory.add(copy);
					if (bind) {
						this.bindItem(copy, -1);
					}
				} else {
					ItemTemplate existing = this.inventory.getEntry(index);
					existing.quantity += count;
					if (bind) {
						this.bindItem(existing, -1);
					}
					// The cap is applied after adding, so a stack of 97 plus 5 ends at 99.
					if (existing.quantity > 99) {
						existing.quantity = 99;
					}
				}
			} else {
				if (count == 0) {
					count = 1;
				}

				for (int i = 0; i < count; ++i) {
					ItemTemplate copy = template.copy();
					this.inventory.add(copy);
					if (bind) {
						this.bindItem(copy, -1);
					}
				}
			}

			return true;
		}
	}

	/**
	 * addItem without binding, used by pickups and scripts; every path returns true.
	 */
	public final boolean addItemCount(int itemId, int count) {
		if (this.inventory == null) {
			this.inventory = new ObjectList();
		}

		if (this.inventory == null) {
			return false;
		} else {
			ItemTemplate template = Game.items[itemId];
			int index;
			if (template.isStackable()) {
				if ((index = this.indexOfItem(template)) == -1) {
					ItemTemplate copy = template.copy();
					copy.quantity += count;
					this.inventory.add(copy);
				} else {
					ItemTemplate existing = this.inventory.getEntry(index);
					existing.quantity += count;
					if (existing.quantity > 99) {
						existing.quantity = 99;
					}
				}
			} else {
				if (count == 0) {
					count = 1;
				}

				for (int i = 0; i < count; ++i) {
					this.inventory.add(template.copy());
				}
			}

			return true;
		}
	}

	/**
	 * Type 1 items restore HP and MP. Use is refused when every stat the item
	 * restores is already full.
	 */
	public final boolean useItem(ItemTemplate item) {
		if (item.type == 1) {
			if (item.quantity <= 0) {
				return false;
			}

			boolean restoresHp = item.hp > 0;
			boolean restoresMp = item.mp > 0;
			if (restoresHp && restoresMp && this.stats[2] == this.stats[4] && this.stats[3] == this.stats[5]) {
				return false;
			}

			if (restoresHp && !restoresMp && this.stats[2] == this.stats[4]) {
				return false;
			}

			if (restoresMp && !restoresHp && this.stats[3] == this.stats[5]) {
				return false;
			}

			// The item is spent before healing, and amounts beyond the max are clipped.
			this.consumeItem(item, 1);
			this.heal(item.hp);
			this.restoreMp(item.mp);
		} else if (item.isEquipment()) {
			// Equipment is equipped rather than consumed.
			this.bindItem(item, -1);
		} else {
			this.consumeItem(item, 1);
		}

		return true;
	}

	/**
	 * Binds an item. Type 1 items go to quick slot
	 * 0 for HP or 1 for MP. Equipment is equipped into the given slot, or the first free one when
	 * slot is negative. Nothing changes if the item is not in the inventory.
	 */
	public final void bindItem(ItemTemplate item, int slot) {
		int itemIndex;
		if ((itemIndex = this.indexOfItem(item)) == -1) {
			System.out.println("!!!!!\u5217\u8868\u4e2d\u76f8\u540c\u5bf9\u8c61\u4e0d\u5b58\u5728" + item.name);
			return;
		}
		if (item.type == 1) {
			if (item.hp != 0) {
				if (Game.quickItems[0] != null) {
					Game.quickItems[0].bound = false;
				}

				Game.quickItems[0] = item;
			} else {
				if (Game.quickItems[1] != null) {
					Game.quickItems[1].bound = false;
				}

				Game.quickItems[1] = item;
			}
		}

		if (item.isEquipment()) {
			item.bound = true;
			if (slot >= 0) {
				// An occupied slot is emptied through unequip first.
				if (this.equipment[slot] != null) {
					this.unequip(this.equipment[slot]);
				}

				this.equipment[slot] = item;
				this.equip(item);
				this.setLevel(this.stats[16], false);
				this.applyEquipmentEffects();
				return;
			}
			int freeSlot = -1;

			// Without a free slot the item stays marked bound but is not equipped.
			for (int i = 0; i < this.equipment.length; ++i) {
				if (this.equipment[i] == null) {
					freeSlot = i;
					break;
				}
			}

			if (freeSlot != -1) {
				this.equipment[freeSlot] = item;
				this.equip(item);
				System.out.println(freeSlot + " add+ " + item.name);
				this.setLevel(this.stats[16], false);
				this.applyEquipmentEffects();
				return;
			}
			return;
		}
		item.bound = true;
	}

	/**
	 * Only the hero's slots, quick items and sprite are changed here; every unit then recomputes
	 * stats and rebuilds effects from what remains. Removing a weapon resets the weapon style;
	 * removing other equipment returns the hero to sprite type 17.
	 */
	public final void unequip(ItemTemplate item) {
		if (this == hero) {
			for (int i = 0; i < this.equipment.length; ++i) {
				if (this.equipment[i] == item) {
					this.equipment[i] = null;
					break;
				}
			}

			if (item.type == 1) {
				if (item.hp != 0) {
					Game.quickItems[0] = null;
				} else {
					Game.quickItems[1] = null;
				}
			}
			if (item.isEquipment()) {
				if (item.isWeapon()) {
					Game.freeImage(Game.spriteSets[Game.heroType].imageIds[0]);
					Game.weaponStyle = 0;
					Game.reloadHeroSprite(hero.typeId);
				} else if (Game.heroType != 17) {
					Game.releaseSprite(Game.heroType);
					Game.heroType = 17;
					SpriteFrames frameSet = Game.loadSprite(17);
					hero.typeId = 17;
					Game.images[hero.frames[1]] = null;
					hero.loadFrames(17);
					hero.kind = frameSet;
					System.gc();
				}
			}

		}
		item.bound = false;
		this.setLevel(this.stats[16], false);
		this.clearEffects();
		this.applyEquipmentEffects();
	}

	/**
	 * Stackables lose count and leave the inventory at 0; others leave at once. Both pass through
	 * unequip to release any slot or quick binding.
	 */
	private void consumeItem(ItemTemplate item, int count) {
		if (item.isStackable()) {
			if (item.quantity > 0) {
				item.quantity -= count;
			}

			if (item.quantity <= 0) {
				this.unequip(item);
				item.quantity = 0;
				this.inventory.remove(item);
				item.bound = false;
			}
		} else {
			this.unequip(item);
			item.bound = false;
			this.inventory.remove(item);
		}

	}

	/**
	 * Consumes from the first inventory entry with the item's id; nothing happens when none
	 * exists.
	 */
	public final void consumeId(int itemId, int count) {
		int index;
		if ((index = this.indexOfItem(Game.items[itemId])) > -1) {
			this.consumeItem(this.inventory.getEntry(index), count);
		}
	}

	/**
	 * Snapshot array of the inventory, or null when it is empty.
	 */
	public final ItemTemplate[] listItems() {
		if (this.inventory != null && this.inventory.size != 0) {
			ItemTemplate[] list = new ItemTemplate[this.inventory.size];

			for (int i = 0; i < list.length; ++i) {
				list[i] = this.inventory.getEntry(i);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Items match by id, so any copy of the same item counts as found.
	 */
	private int indexOfItem(ItemTemplate item) {
		for (int i = 0; i < this.inventory.size; ++i) {
			if (item.id == this.inventory.getEntry(i).id) {
				return i;
			}
		}

		return -1;
	}

	public final int indexOfId(int itemId) {
		for (int i = 0; i < this.inventory.size; ++i) {
			if (itemId == this.inventory.getEntry(i).id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the owned entry with itemId, or the shared template from Game.items when the item is
	 * not owned.
	 */
	public static ItemTemplate findItem(ObjectList inventory, int itemId) {
		int count = inventory.size;

		for (int i = 0; i < count; ++i) {
			ItemTemplate entry = inventory.getEntry(i);
			if (itemId == entry.id) {
				return entry;
			}
		}

		return Game.items[itemId];
	}

	// switches the hero's sprite set to match the equipped weapon
	private void equip(ItemTemplate item) {
		if (item.isEquipment()) {
			if (item.isWeapon()) {
				int style = 0;
				// Weapon ids 18, 20, 21, 22 and 23 select styles 1 to 5; any other weapon uses 0.
				switch (item.id) {
					case 18:
						style = 1;
						break;
					case 20:
						style = 2;
						break;
					case 21:
						style = 3;
						break;
					case 22:
						style = 4;
						break;
					case 23:
						style = 5;
						break;
					default:
						break;
				}
				Game.freeImage(Game.spriteSets[Game.heroType].imageIds[0]);
				Game.weaponStyle = style;
				Game.reloadHeroSprite(hero.typeId);
				System.gc();
				return;
			}
			// Armour ids pick a hero sprite: 2 gives 18, 3 gives 19, 4 and 5 give 20, 6 and 25
			// give 21, others 17.
			int spriteType = 17;
			if (item.id == 2) {
				spriteType = 18;
			} else if (item.id == 3) {
				spriteType = 19;
			} else if (item.id != 4 && item.id != 5) {
				if (item.id == 6 || item.id == 25) {
					spriteType = 21;
				}
			} else {
				spriteType = 20;
			}

			// A sprite change frees the old set, loads the new one and restarts every skill
			// cooldown.
			if (Game.heroType != spriteType) {
				Game.freeImage(Game.spriteSets[Game.heroType].imageIds[1]);
				Game.releaseSprite(Game.heroType);
				System.gc();
				Game.heroType = spriteType;
				SpriteFrames frameSet = Game.loadSprite(spriteType);
				hero.loadFrames(spriteType);
				hero.typeId = spriteType;
				hero.kind = frameSet;
				this.resetCooldowns();
			}
		}
	}

	/**
	 * Totals over all equipped items by index: attack, defense, HP, MP, speed, value, reqLevel,
	 * then item stats 0 to 7 at 7 to 14. Entries 9, 12, 13 and 14 take the highest item value
	 * rather than the sum, so items with 10 and 15 in stats[6] give 15 at entry 13.
	 */
	public final short[] equipStats() {
		short[] total = new short[15];

		for (int i = 0; i < this.equipment.length; ++i) {
			if (this.equipment[i] != null) {
				total[0] += this.equipment[i].attack;
				total[1] += this.equipment[i].defense;
				total[2] += this.equipment[i].hp;
				total[3] += this.equipment[i].mp;
				total[4] += this.equipment[i].speed;
				total[5] += this.equipment[i].value;
				total[6] += this.equipment[i].reqLevel;
				total[7] += this.equipment[i].stats[0];
				total[8] += this.equipment[i].stats[1];
				total[9] = (short) Math.max(total[9], this.equipment[i].stats[2]);
				total[10] += this.equipment[i].stats[3];
				total[11] += this.equipment[i].stats[4];
				total[12] = (short) Math.max(total[12], this.equipment[i].stats[5]);
				total[13] = (short) Math.max(total[13], this.equipment[i].stats[6]);
				total[14] = (short) Math.max(total[14], this.equipment[i].stats[7]);
			}
		}

		return total;
	}

	/**
	 * Counts each material found at least once in the list; a material listed twice is satisfied
	 * by one copy.
	 */
	private static boolean hasRequiredIn(ObjectList list, ItemTemplate target) {
		int matched = 0;

		for (int i = 0; i < target.materials.length; ++i) {
			for (int j = 0; j < list.size; ++j) {
				if (target.materials[i] == list.getEntry(j).id) {
					++matched;
					break;
				}
			}
		}
		return matched == target.materials.length;
	}

	/**
	 * When every material is present, one of each listed id is consumed and one target item is
	 * added unbound.
	 */
	public final boolean craft(ItemTemplate target) {
		if (hasRequiredIn(this.inventory, target)) {
			for (int i = 0; i < target.materials.length; ++i) {
				this.consumeId(target.materials[i], 1);
			}

			this.addItem(target.id, 1, false);
			return true;
		} else {
			return false;
		}
	}

	static {
		// AI tables in the row layouts described at pathAt, skillAt and castAt. Path tables have 8
		// rows, one per aiState 0 to 7.
		defaultPath = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 4, 24, 1, 4, 18, 1, -1, 21, 1, -1, 21, 1, -1, 21, 1, -1};
		// Drop tables hold item and percent pairs followed by a money range for item 127, as read
		// by rollDrop and dropLoot. dropItems58 drops 127 at 35 percent and item 31 at 35, with
		// money from 30 to 100.
		defaultSkills = new byte[]{6, -1, -1, -1, 4, 9, -1, -1, -1, 4, 12, -1, -1, -1, 4, 15, 4, 0, 8, 4};
		// Hero cast rows for the four skill keys: actions 24, 27, 30 and 27 for skills 0 to 3,
		// each reaching 100 px.
		defaultCastTable = new byte[]{24, 0, 10, 27, 1, 10, 30, 2, 10, 27, 3, 10};
		altPath = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
		// A single melee row: action 6, no sound, reach 40 px.
		altSkills = new byte[]{6, -1, -1, -1, 4};
		dropItems53 = new short[]{30, 35, 35, 10, 36, 10, 30, 100};
		path52 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
		skills52 = new byte[]{6, -1, -1, -1, 6};
		cast52 = new byte[]{15, 3, 10};
		dropItems52 = new short[]{127, 35, 28, 35, 26, 25, 200, 500};
		path54 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
		skills54 = new byte[]{6, -1, -1, -1, 6};
		cast54 = new byte[]{15, 5, 10};
		dropItems54 = new short[]{127, 35, 27, 45, 22, 10, 30, 500};
		dropItems55 = new short[]{127, 25, 26, 30, 19, 40, 200, 400};
		dropItems58 = new short[]{127, 35, 31, 35, 30, 100};
		dropItems60 = new short[]{127, 35, 34, 25, 38, 10, 30, 100};
		path61 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 2, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
		skills61 = new byte[]{6, -1, -1, -1, 6, 15, 8, 0, 8, 8};
		dropItems61 = new short[]{127, 15, 39, 25, 1, 45, 30, 100};
		path62 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
		skills62 = new byte[]{6, -1, -1, -1, 6};
		cast62 = new byte[]{15, 1, 10};
		dropItems62 = new short[]{127, 35, 37, 25, 38, 35, 30, 100};
		dropItems64 = new short[]{127, 15, 37, 25, 30, 45, 60, 200};
		dropItems63 = new short[]{127, 25, 38, 25, 29, 45, 60, 200};
		dropItems6 = new short[]{127, 25, 35, 25, 32, 45, 30, 100};
		dropItems5 = new short[]{127, 35, 33, 25, 33, 35, 30, 100};
		String[] actionSummary = {"\u76d1\u89c6", "\u8b66\u89c9", "\u9009\u62e9\u5408\u9002\u7684\u653b\u51fb\u4f4d\u7f6e",
				"\u653b\u51fb", "\u7b49\u5f85", "\u56de\u539f\u5730", "\u79fb\u52a8\u4e2d"};
	}

}
