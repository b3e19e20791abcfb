/*
 * These tests drive the item screens the way a player would, using Play's key presses and ticks
 * from a fresh new game. Each one walks through the item menu, a shop, storage, an item maker or a
 * quest giver, then checks the hero, money and inventory. Cursor moves rely on the starting
 * inventory order (ids 35, 36, 13, 13, 15), with any items the test adds appended after it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest {
	/**
	 * Moves a list cursor down by pressing key bit 8 the given number of times, one tick per
	 * press.
	 */
	private static void down(int times) {
		for (int i = 0; i < times; ++i) {
			Play.press(8);
		}
	}

	@Test
	public void theMenuStopsTheMapAndUsesEquipsAndTakesOffItems() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		hero.addItemCount(18, 1);
		hero.addItemCount(2, 1);
		// Key bit 32 opens the item menu, which must hide the map view and set menuOpen.
		Play.press(32);
		assertTrue(Play.top() instanceof ItemDialog);
		assertTrue(Game.menuOpen);
		assertFalse(Play.screen.mainVisible);
		int y = hero.posY;
		// Holding key 4, which walks up outside menus, must leave posY unchanged while the menu is
		// open.
		Play.hold(4, 5);
		assertEquals(y, hero.posY);
		hero.stats[2] = 100;
		// The cursor starts on entry 0, item 35, so confirming uses one and adds its hp to
		// stats[2], for example 100 to 100 + items[35].hp.
		Play.press(16);
		assertEquals(100 + Game.items[35].hp, hero.stats[2]);
		// Entries 0 to 4 are the starting items, and 18 then 2 were appended, so five steps down
		// reach item 18 at index 5.
		down(5);
		Play.press(16);
		assertEquals(18, hero.equipment[0].id);
		assertEquals(1, Game.weaponStyle);
		assertSame(hero.kind, Game.spriteSets[17]);
		// One more step reaches item 2, and equipping it switches the hero's type and sprite set
		// to 18.
		Play.press(8);
		Play.press(16);
		assertEquals(18, Game.heroType);
		assertEquals(18, hero.typeId);
		assertSame(Game.spriteSets[18], hero.kind);
		assertTrue(hero.defensePower() > 0);
		// After key 2, two confirms take both pieces off, which restores type 17 and weapon style
		// 0.
		Play.press(2);
		Play.press(16);
		Play.press(16);
		assertEquals(17, Game.heroType);
		assertEquals(0, Game.weaponStyle);
		assertNull(hero.equipment[0]);
		assertNull(hero.equipment[1]);
		Play.press(64);
		assertFalse(Game.menuOpen);
		assertTrue(Play.screen.mainVisible);
		assertNull(Play.top());
	}

	@Test
	public void theShopSellsForMoneyRefusesWithoutItAndBuysBack() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		ItemTemplate worn = hero.inventory.getEntry(2);
		// Equipping entry 2, one of the two item 13 copies, lets the sell step below show that the
		// equipped copy is kept.
		hero.useItem(worn);
		Play.talkTo(2);
		Play.press(16);
		Play.press(16);
		assertTrue(Play.top() instanceof ItemDialog);
		Play.press(16);
		assertTrue(Play.top() instanceof ChoiceDialog);
		Play.press(16);
		// Buying item 35 raises the existing stack from 5 to 6 rather than adding an entry.
		assertEquals(100 - Game.prices[35], Game.money);
		assertEquals(6, hero.inventory.getEntry(0).quantity);
		// Entry 4 costs more than the money left, so confirming keeps the list open and changes
		// neither money nor inventory.
		down(4);
		Play.press(16);
		assertTrue(Play.top() instanceof ItemDialog);
		assertEquals(100 - Game.prices[35], Game.money);
		assertEquals(-1, hero.indexOfId(4));
		// Key 2 switches to the hero's own items, where index 3 is the unequipped item 13; selling
		// it for half its price drops the inventory from 5 to 4 entries.
		Play.press(2);
		down(3);
		Play.press(16);
		Play.press(16);
		assertEquals(100 - Game.prices[35] + Game.prices[13] / 2, Game.money);
		assertSame(worn, hero.equipment[0]);
		assertSame(worn, hero.inventory.getEntry(2));
		assertEquals(4, hero.inventory.size);
		Play.press(64);
		// Two ticks let the closing dialog finish, which releases the hero from busy.
		Play.tick(2);
		assertNull(Play.top());
		assertFalse(hero.busy);
	}

	@Test
	public void storageKeepsItemsUntilTheyAreTakenBack() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Play.talkTo(3);
		Play.press(16);
		// Index 4 is item 15 with quantity 2, and depositing moves the whole stack out of the
		// inventory.
		down(4);
		Play.press(16);
		assertEquals(-1, hero.indexOfId(15));
		assertEquals(15, Game.storage.getEntry(0).id);
		// Key 2 switches to the storage side, where confirming takes the stack back whole.
		Play.press(2);
		Play.press(16);
		assertEquals(0, Game.storage.size);
		assertEquals(2, hero.inventory.getEntry(hero.indexOfId(15)).quantity);
	}

	@Test
	public void makingAnItemNeedsItsMaterialsAndUsesThem() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Play.talkTo(4);
		Play.press(16);
		assertTrue(Play.top() instanceof ItemDialog);
		// Without item 1 in the inventory, confirming makes nothing.
		Play.press(16);
		assertEquals(-1, hero.indexOfId(18));
		hero.addItemCount(1, 1);
		Play.press(16);
		assertTrue(hero.indexOfId(18) >= 0);
		// Making item 18 used up the single item 1 and one of the two item 15s, leaving 1.
		assertEquals(-1, hero.indexOfId(1));
		assertEquals(1, hero.inventory.getEntry(hero.indexOfId(15)).quantity);
		Play.press(64);
		Play.tick(2);
		assertNull(Play.top());
	}

	@Test
	public void aQuestIsRefusedAcceptedMetAndRewarded() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		RecordData quest = Game.quests[0];
		Play.talkTo(5);
		assertTrue(quest.offered);
		// The refusal: confirm through the offer, step down to the second choice and confirm,
		// leaving accepted false.
		Play.press(16);
		Play.press(16);
		Play.tick(1);
		Play.press(8);
		Play.press(16);
		Play.tick(1);
		Play.press(16);
		Play.tick(2);
		assertFalse(quest.accepted);
		assertNull(Play.top());
		Play.talkTo(5);
		// Talking again and confirming straight through accepts the quest and lists it first among
		// the active quests.
		Play.press(16);
		Play.press(16);
		Play.tick(1);
		Play.press(16);
		Play.tick(1);
		assertTrue(quest.accepted);
		assertSame(quest, Game.activeQuests()[0]);
		Play.press(16);
		Play.tick(1);
		Play.press(16);
		// Forty ticks let the talk end, after which the door tile at (22, 12) reads 0.
		Play.tick(40);
		assertEquals(0, Game.tileAt(22, 12, 2, false, true));
		assertNull(Play.top());
		// the place the quest names is on the second map
		Game.scriptVars[40] = 1;
		// With scriptVars[40] set, x 454 carries the hero to map 1, where standing at (240, 160)
		// meets the quest; x 26 then leads back to map 0.
		Unit.hero.posX = 454;
		Play.tick(20);
		Unit.hero.posX = 240;
		Unit.hero.posY = Unit.hero.posZ = 160;
		Play.tick(45);
		assertTrue(quest.met);
		Unit.hero.posX = 26;
		Play.tick(20);
		assertEquals(0, Game.currentMap);
		int money = Game.money;
		int potions = Unit.hero.inventory.getEntry(0).quantity;
		// Talking to the giver again completes the quest, pays rewardMoney, adds 3 to the potion
		// stack, gives item 18 and empties the active list.
		Play.talkTo(5);
		assertTrue(quest.completed);
		assertEquals(money + quest.rewardMoney, Game.money);
		assertEquals(potions + 3, Unit.hero.inventory.getEntry(0).quantity);
		assertTrue(Unit.hero.indexOfId(18) >= 0);
		assertEquals(0, Game.activeQuests().length);
	}
}
