/*
 * Hand-built script pages run through the map's event unit 11, and each test checks what the steps
 * leave behind: tiles, unit flags and auras, the camera, input locks, auto play and script
 * variables. run newGame first, while run0 reuses the current game so earlier state, such as a
 * shown dialog, stays in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptRulesTest {
	private static Unit run(short[][] steps) throws Exception {
		Play.newGame();
		return run0(steps);
	}

	/**
	 * Gives the map's paused event unit (uid 11, type 0) a page and wakes it: type 0 runs its
	 * page at once, and again whenever it ends, so the page pauses it (flag 8) at its end.
	 */
	private static Unit run0(short[][] steps) {
		Unit event = Play.unit(11);
		// The page has two slots more than the steps: one for the pausing step and one for the -1
		// end marker.
		short[][] page = new short[steps.length + 2][];
		System.arraycopy(steps, 0, page, 0, steps.length);
		page[steps.length] = new short[]{26, 11, 3, 1};
		page[steps.length + 1] = new short[]{-1};
		Game.registerScript(event.uid, page);
		// The page just registered is the last script, at index scriptCount - 1.
		event.pageIndex = Game.scriptCount - 1;
		Game.triggerEvent(event.uid);
		Play.tick(1);
		return event;
	}

	@Test
	public void theDoorEventOpensItsWallWhenTriggered() throws Exception {
		Play.newGame();
		// The wall at tile (22, 12) stays shut until the event is triggered, even after five
		// ticks.
		assertEquals(-1, Game.tileAt(22, 12, 2, false, true));
		Play.tick(5);
		assertEquals(-1, Game.tileAt(22, 12, 2, false, true));
		Game.triggerEvent(11);
		Play.tick(1);
		assertEquals(0, Game.tileAt(22, 12, 2, false, true));
		assertTrue(Play.screen.currentDialog() instanceof TalkDialog);
		Play.tick(40);
		// Forty ticks let the talk end, after which the event carries flag 8 and is no longer
		// scripted.
		assertTrue(Play.unit(11).hasFlag(8));
		assertFalse(Play.unit(11).scripted);
	}

	@Test
	public void switchesFlagsAndBuffsStopAtTheFirstThatTakes() throws Exception {
		// The three identical aura steps on unit 7 leave auras 2 and 4 set and aura 3 empty.
		run(new short[][]{{34, 3, 12}, {55, 1, 7, 32}, {62, 7, 2, 4}, {62, 7, 2, 4}, {62, 7, 2, 4}});
		assertEquals(0, Game.tileAt(3, 12, 2, false, true));
		Unit wolf = Play.unit(7);
		assertTrue(wolf.hasFlag(32));
		assertNotNull(wolf.auraEffects[2]);
		assertNotNull(wolf.auraEffects[4]);
		assertNull(wolf.auraEffects[3]);
	}

	@Test
	public void aSceneHoldsTheCameraOnAUnitUntilItEnds() throws Exception {
		Unit event = run(new short[][]{{35}, {47}, {43, 7, 0}, {46, 0}, {0, 5}, {48}, {46, 1}, {36}, {2, 50, 0, 0, 1}});
		assertTrue(Game.cutscene);
		assertSame(Play.unit(7), Game.cameraTarget);
		int heroX = Unit.hero.posX;
		// During the scene, key 1 must not move the hero.
		Game.keyEvent(1, true);
		Play.tick(3);
		assertEquals(heroX, Unit.hero.posX);
		Game.keyEvent(1, false);
		// Ten more ticks let the page finish, which hands the camera back to the hero and sets
		// scriptVars[50] to 1.
		Play.tick(10);
		assertFalse(Game.cutscene);
		assertSame(Unit.hero, Game.cameraTarget);
		assertEquals(1, Game.scriptVars[50]);
		assertFalse(event.scripted);
	}

	@Test
	public void lockedInputWaitsForTheNamedKey() throws Exception {
		run(new short[][]{{42}, {1, 4, 1}, {2, 51, 0, 0, 1}});
		// Three ticks later the page is still waiting: input is locked and scriptVars[51] is unset
		// until key 16 is pressed.
		Play.tick(3);
		assertTrue(Game.inputLocked);
		assertEquals(0, Game.scriptVars[51]);
		Play.press(16);
		Play.tick(1);
		assertFalse(Game.inputLocked);
		assertEquals(1, Game.scriptVars[51]);
		assertEquals(0, Unit.hero.aiState);
	}

	@Test
	public void autoPlayMovesTalksOnAndOpcode21ClosesTheDialogOnTop() throws Exception {
		run(new short[][]{{39}, {11, -1, 0, 0, 0}, {40}, {2, 52, 0, 0, 1}});
		assertTrue(Play.screen.currentDialog() instanceof TalkDialog);
		// With autoPlay on, the talk closes by itself within forty-five ticks, and scriptVars[52]
		// being 1 shows the page ran past it.
		Play.tick(45);
		assertNull(Play.screen.currentDialog());
		assertFalse(Game.autoPlay);
		assertEquals(1, Game.scriptVars[52]);
		Game.showTalk(Play.screen, null, "x", 0, false, null, null);
		// run0 keeps the talk shown just before, so step 21 has a dialog to close.
		run0(new short[][]{{21}});
		assertNull(Play.screen.currentDialog());
	}

	@Test
	public void scriptsPlaceWalkKillAndCountUnits() throws Exception {
		run(new short[][]{{59, 55, 4, 4}, {22, 7, 0}, {25, 7, 300, 150}, {30, 7, 3, 4, 320, 150, 1}, {23, 7}, {32, 7}, {44, 7, 9, -1, 53}, {45, 54}, {28}});
		Unit wolf = Play.unit(7);
		assertEquals(300, wolf.posX);
		// The wolf is at x 300 at once, and twelve ticks let it walk to (320, 150).
		Play.tick(12);
		assertEquals(320, wolf.posX);
		assertEquals(150, wolf.posY);
		assertTrue(wolf.hasFlag(4));
		// After the page, scriptVars[53] and [54] are 0, [55] is 4, and [1] holds unitCount - 1.
		assertEquals(0, Game.scriptVars[53]);
		assertEquals(0, Game.scriptVars[54]);
		assertEquals(4, Game.scriptVars[55]);
		assertEquals(Game.unitCount - 1, Game.scriptVars[1]);
	}

	@Test
	public void alertingAGroupStartsASceneThatItsUnitEnds() throws Exception {
		Play.newGame();
		// Unit 7 gets its own page, a single step 36 followed by the end marker.
		Game.registerScript(7, new short[][]{{36}, {-1}});
		Play.unit(7).pageIndex = Game.scriptCount - 1;
		run0(new short[][]{{33, 7, 8}});
		assertTrue(Game.cutscene);
		assertSame(Play.unit(8), Game.cameraTarget);
		assertEquals(0, Game.activeGroup);
		Unit.hero.posX = Play.unit(7).posX;
		Unit.hero.posY = Unit.hero.posZ = Play.unit(7).posY;
		// Two ticks with the hero standing on unit 7 end the scene that step 33 started.
		Play.tick(2);
		assertFalse(Game.cutscene);
	}
}
