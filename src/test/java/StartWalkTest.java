/*
 * These tests check a fresh game's start state and the hero's walking. The hero moves 4 pixels for
 * each tick a key is held, so 25 ticks of key 4 take posY from 380 to 280, and five ticks of key 8
 * bring it back to 300.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartWalkTest {
	@Test
	public void newGameFromTheTitleLoadsTheFirstMapAndTheHerosStart() throws Exception {
		Play.newGame();
		assertEquals(GameConfig.PLAY, Play.screen.state);
		assertEquals(0, Game.currentMap);
		Unit hero = Unit.hero;
		assertSame(Play.unit(0), hero);
		assertEquals(240, hero.posX);
		assertEquals(380, hero.posY);
		// The starting inventory as id and quantity pairs, in order; the first two entries are
		// also the quick items.
		int[][] items = {{35, 5}, {36, 5}, {13, 0}, {13, 0}, {15, 2}};
		assertEquals(items.length, hero.inventory.size);
		for (int i = 0; i < items.length; ++i) {
			assertEquals(items[i][0], hero.inventory.getEntry(i).id);
			assertEquals(items[i][1], hero.inventory.getEntry(i).quantity);
		}
		assertSame(hero.inventory.getEntry(0), Game.quickItems[0]);
		assertSame(hero.inventory.getEntry(1), Game.quickItems[1]);
		assertEquals(5, hero.skills.size);
		for (int i = 0; i < 5; ++i) {
			assertEquals(i, hero.skills.getRecord(i).kind);
		}
		assertEquals(1, hero.stats[16]);
		assertEquals(hero.stats[4], hero.stats[2]);
	}

	@Test
	public void theKeysWalkTheHeroAndTheCameraFollows() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		int camY = Game.cameraY();
		Play.hold(4, 25);
		assertEquals(280, hero.posY);
		assertEquals(Unit.DIR_UP, hero.facing);
		assertTrue(Game.cameraY() < camY);
		Play.hold(8, 5);
		assertEquals(300, hero.posY);
		assertEquals(Unit.DIR_DOWN, hero.facing);
		Play.hold(2, 5);
		assertEquals(260, hero.posX);
		assertFalse(hero.hasFlag(1));
		// Holding key 1 puts the hero in state 5 with flag 1, and after release the hero is at x
		// 240 in state 2.
		Game.keyEvent(1, true);
		Play.tick(5);
		assertEquals(5, hero.getState());
		assertTrue(hero.hasFlag(1));
		Game.keyEvent(1, false);
		Play.tick(1);
		assertEquals(240, hero.posX);
		assertEquals(2, hero.getState());
	}

	@Test
	public void aWallTileAndTheMapEdgeStopTheHero() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Play.hold(4, 60);
		// Walking up stops at y 208 because the tile 4 pixels above reads -1.
		assertEquals(208, hero.posY);
		assertEquals(-1, Game.tileAt(hero.posX, hero.posY - 4, 2, false, false));
		Play.hold(2, 80);
		// Walking right stops 10 pixels inside boundRight.
		assertEquals(Game.boundRight - 10, hero.posX);
	}
}
