/*
 * Each test starts a game with Play.newGame, places units by hand and presses key bits that match
 * GameConfig.keyBit: 16 for fire, 256 for key 1, 512 for key 3, 4096 for key 0 and 8192 for '#'.
 * It then advances ticks and checks hero stats, Game fields and the units present. count finds
 * effect units by their typeId in Game.units. Several tests set stats[2] back to stats[4] on each
 * tick, so the hero outlasts the fight.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
	/**
	 * This counts the entries of Game.units with the given typeId, for example type 3 for damage
	 * numbers and type 2 for sparks in the first test.
	 */
	private static int count(int type) {
		int n = 0;
		for (int i = 0; i < Game.units.size; ++i) {
			if (((Unit) Game.units.get(i)).typeId == type) {
				++n;
			}
		}
		return n;
	}

	private static Unit wolfBesideTheHero() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Unit wolf = Play.unit(7);
		// The hero is put 26 pixels to the right of the wolf on the same row, with posZ matching,
		// while key bit 1 (left) is held.
		hero.posX = wolf.posX + 26;
		hero.posY = hero.posZ = wolf.posY;
		Play.hold(1, 1);
		return wolf;
	}

	@Test
	public void attacksHitWithNumbersAndSparksUntilTheEnemyDiesGivesExpAndComesBack() throws Exception {
		Unit wolf = wolfBesideTheHero();
		Unit hero = Unit.hero;
		// The hero is 10 experience short of the next level, so the kill levels him up.
		Game.exp = Game.nextLevelExp - 10;
		boolean numbers = false;
		boolean sparks = false;
		for (int i = 0; i < 200 && !wolf.hasFlag(4); ++i) {
			hero.stats[2] = hero.stats[4];
			Play.press(16);
			Play.tick(1);
			numbers |= count(3) > 0;
			sparks |= count(2) > 0;
		}
		assertTrue(wolf.hasFlag(4));
		assertTrue(numbers && sparks);
		assertTrue(Game.maxCombo > 1);
		Play.tick(10);
		assertEquals(2, hero.stats[16]);
		// The surplus is kept. For example, a level 3 wolf gives 3 * 15 = 45 experience, which
		// leaves 35 after the 10 that were needed.
		assertEquals(wolf.stats[16] * 15 - 10, Game.exp);
		assertTrue(count(40) > 0);
		// At level 2 this stat is 35 + 9 * 2 = 53.
		assertEquals(35 + 9 * 2, hero.stats[6]);
		// After 320 more ticks the wolf is back with flag 4 cleared and full stats[2].
		Play.tick(320);
		assertFalse(wolf.hasFlag(4));
		assertEquals(wolf.stats[4], wolf.stats[2]);
	}

	@Test
	public void theLootOfAKillIsPickedUp() throws Exception {
		Unit wolf = wolfBesideTheHero();
		Unit hero = Unit.hero;
		Unit loot = null;
		// This tries up to 20 kills of 320 ticks each, until a type 9 loot unit appears.
		for (int kill = 0; kill < 20 && loot == null; ++kill) {
			wolf.stun();
			for (int t = 0; t < 320 && loot == null; ++t) {
				hero.stats[2] = hero.stats[4];
				Play.tick(1);
				for (int i = 0; i < Game.units.size; ++i) {
					if (((Unit) Game.units.get(i)).typeId == 9) {
						loot = (Unit) Game.units.get(i);
					}
				}
			}
		}
		int money = Game.money;
		Play.tick(20);
		hero.posX = loot.posX;
		hero.posY = hero.posZ = loot.posY;
		Play.tick(2);
		// A loot unit in state 4 counts as money; any other loot unit adds the item id in its
		// stats[2] to the inventory. Flag 64 marks the loot as picked up.
		assertTrue(loot.getState() == 4 ? Game.money > money : hero.indexOfId(loot.stats[2]) >= 0);
		assertTrue(loot.hasFlag(64));
	}

	@Test
	public void skillsSpendMpAndWaitForTheirCooldown() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Pokemon bolt = hero.skills.getRecord(0);
		Play.press(256);
		Play.tick(1);
		// Right after a new game the skill is still cooling down, so the press costs no MP.
		assertEquals(hero.stats[5], hero.stats[3]);
		Play.tick(bolt.cooldownTime);
		Play.press(256);
		Play.tick(1);
		assertEquals(hero.stats[5] - bolt.mpCost, hero.stats[3]);
		assertEquals(1, count(65));
		// Eight ticks after casting, the skill is still cooling down, so the second press is free.
		Play.tick(8);
		Play.press(256);
		Play.tick(1);
		assertEquals(hero.stats[5] - bolt.mpCost, hero.stats[3]);
		Play.tick(bolt.cooldownTime);
		// Being one MP short, the cast is refused and aiState stays 0.
		hero.stats[3] = (short) (bolt.mpCost - 1);
		Play.press(256);
		Play.tick(1);
		assertEquals(bolt.mpCost - 1, hero.stats[3]);
		assertEquals(0, hero.aiState);
	}

	@Test
	public void aSkillsEffectLandsOnWhatItHitsAndDizzinessShowsOverIt() throws Exception {
		Unit wolf = wolfBesideTheHero();
		Unit hero = Unit.hero;
		Pokemon shield = hero.skills.getRecord(1);
		// A chance of 100 makes every hit stun, so the test is not random.
		shield.dizzyChance = 100;
		Play.tick(shield.cooldownTime);
		for (int i = 0; i < 40 && count(48) == 0; ++i) {
			Play.press(512);
		}
		boolean dizzy = false;
		for (int i = 0; i < 15 && !dizzy; ++i) {
			Play.tick(1);
			// This holds only while the wolf is busy and exactly one type 49 marker is over it.
			dizzy = wolf.busy && count(49) == 1;
		}
		assertTrue(dizzy);
		Play.tick(30);
		assertFalse(wolf.busy);
		assertEquals(0, count(49));
	}

	@Test
	public void type23ShootsProjectilesThatHitTheHero() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Unit archer = Play.unit(9);
		// The hero stands 30 pixels to the left of the archer until his stats[2] drops.
		hero.posX = archer.posX - 30;
		hero.posY = hero.posZ = archer.posY;
		archer.stats[2] = 100;
		boolean shot = false;
		for (int i = 0; i < 200 && hero.stats[2] == hero.stats[4]; ++i) {
			Play.tick(1);
			shot |= count(59) > 0;
		}
		assertTrue(shot);
		assertTrue(hero.stats[2] < hero.stats[4]);
		assertEquals(100, archer.stats[2]);
	}

	@Test
	public void equipmentEffectsWork() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		hero.useItem(hero.inventory.getEntry(hero.indexOfId(13)));
		assertNotNull(hero.statusEffects[0]);
		hero.stats[2] = 100;
		Play.tick(50);
		// The effect adds stats[0] of item 13 at tick 50 and again at tick 51. For example, 5
		// gives 105 and then 110.
		assertEquals(100 + Game.items[13].stats[0], hero.stats[2]);
		Play.tick(1);
		assertEquals(100 + Game.items[13].stats[0] * 2, hero.stats[2]);
	}

	@Test
	public void quickItemsAreRefusedWhenFull() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		// At full life the quick item is refused and the quantity stays 5.
		Play.press(4096);
		assertEquals(5, Game.quickItems[0].quantity);
		hero.stats[2] = 100;
		Play.press(4096);
		assertEquals(100 + Game.items[35].hp, hero.stats[2]);
		assertEquals(4, Game.quickItems[0].quantity);
		hero.stats[3] = 0;
		Play.press(8192);
		assertEquals(Game.items[36].mp, hero.stats[3]);
		assertEquals(4, Game.quickItems[1].quantity);
	}

	@Test
	public void theHeroDiesLosesAFifthOfHisMoneyAndTheGameReturnsToTheTitle() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Game.money = 250;
		hero.stats[2] = 0;
		Play.tick(60);
		assertTrue(Game.gameOver);
		// A fifth of 250 is 50, which leaves 200.
		assertEquals(200, Game.money);
		assertEquals(GameConfig.GAME_OVER, Play.screen.state);
		Play.press(16);
		// Fire starts a transition of 7 ticks each way, and 14 ticks fit within the 16 advanced
		// here.
		Play.tick(16);
		assertEquals(GameConfig.TITLE, Play.screen.state);
	}
}
