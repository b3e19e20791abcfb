/*
 * The save round trip runs through the title's continue entry. A game is changed in many ways,
 * saved through NPC 6, replaced by a new game and then continued. With no record store named
 * save0, continuing leaves the title in place.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	/**
	 * Key 8 moves the title cursor to the second entry and 16 confirms it; sixteen ticks let a
	 * loaded map come in.
	 */
	private static void continueFromTheTitle() {
		Play.screen.changeState(GameConfig.TITLE, 1, null);
		Play.tick(3);
		Play.press(8);
		Play.press(16);
		Play.tick(16);
	}

	@Test
	public void continueWithoutASaveStaysOnTheTitle() throws Exception {
		Play.start();
		try {
			// Deleting throws when no save exists yet, and either way the store is absent
			// afterwards.
			RecordStore.deleteRecordStore("save0");
		} catch (Exception none) {
		}
		continueFromTheTitle();
		assertEquals(GameConfig.TITLE, Play.screen.state);
	}

	@Test
	public void aSaveReadBackRestoresTheGame() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Game.money = 777;
		Game.exp = 55;
		hero.addItemCount(18, 1);
		hero.addItemCount(2, 1);
		hero.useItem(hero.inventory.getEntry(hero.indexOfId(18)));
		hero.useItem(hero.inventory.getEntry(hero.indexOfId(2)));
		Game.storage.add(Game.items[26].copy());
		Game.startQuest(Game.quests[0]);
		Game.acceptQuest(Game.quests[0]);
		Game.scriptVars[10] = 1;
		GameConfig.heroName = "abc";
		hero.skills.getRecord(3).cooldown = 50;
		// Talking to NPC 6 and confirming twice writes the save that is read back below.
		Play.talkTo(6);
		Play.press(16);
		Play.press(16);
		assertTrue(Play.top() instanceof ChoiceDialog);
		int x = hero.posX;
		int y = hero.posY;
		short[] stats = (short[]) hero.stats.clone();
		ItemTemplate[] items = hero.listItems();

		// A new game resets money to 100, so every value checked after continuing has to come from
		// the save.
		Play.newGame();
		assertEquals(100, Game.money);
		continueFromTheTitle();
		hero = Unit.hero;
		assertEquals(GameConfig.PLAY, Play.screen.state);
		assertEquals(0, Game.currentMap);
		assertEquals(x, hero.posX);
		assertEquals(y, hero.posY);
		for (int i = 0; i < stats.length; ++i) {
			// Stat indices 2 and 3 are left out of the comparison.
			if (i != 2 && i != 3) {
				assertEquals(stats[i], hero.stats[i]);
			}
		}
		assertEquals(55, Game.exp);
		assertEquals(777, Game.money);
		assertEquals(items.length, hero.inventory.size);
		for (int i = 0; i < items.length; ++i) {
			ItemTemplate item = hero.inventory.getEntry(i);
			assertEquals(items[i].id, item.id);
			assertEquals(items[i].quantity, item.quantity);
			assertEquals(items[i].bound, item.bound);
		}
		assertEquals(18, hero.equipment[0].id);
		assertEquals(2, hero.equipment[1].id);
		// Restored equipment and quick items are the same objects as their inventory entries, as
		// assertSame proves.
		assertSame(hero.inventory.getEntry(hero.indexOfId(18)), hero.equipment[0]);
		assertEquals(18, hero.typeId);
		assertEquals(1, Game.weaponStyle);
		assertSame(hero.inventory.getEntry(0), Game.quickItems[0]);
		assertSame(hero.inventory.getEntry(1), Game.quickItems[1]);
		assertEquals(5, hero.skills.size);
		// The cooldown only has to be at least the saved 50.
		assertTrue(hero.skills.getRecord(3).cooldown >= 50);
		assertTrue(Game.quests[0].accepted);
		assertEquals(26, Game.storage.getEntry(0).id);
		assertEquals(1, Game.scriptVars[10]);
		assertEquals("abc", GameConfig.heroName);
	}
}
