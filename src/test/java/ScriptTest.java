/*
 * NPC 1's talk asks for a name through an LCDUI form shown outside the game screen, and the warps
 * lead between maps. Name input is set on the emulator's display and sent through the MIDlet's OK
 * command, so a test must wait for the form to appear before filling it in.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ScriptTest {
	/**
	 * What the display shows once it has taken the last change.
	 */
	private static Object shown(Class kind) throws Exception {
		// Polls up to 50 times at 20 ms, about one second, and returns the last displayable seen
		// even if it never matched, so callers check its type.
		Object current = null;
		for (int i = 0; i < 50 && !kind.isInstance(current); ++i) {
			Thread.sleep(20);
			current = Display.getDisplay(Play.screen.midlet).getCurrent();
		}
		return current;
	}

	/**
	 * Enters a name in the name form, as its OK command does.
	 */
	private static void enterName(String name) throws Exception {
		XConnection midlet = Play.screen.midlet;
		Form form = (Form) shown(Form.class);
		((TextField) form.get(0)).setString(name);
		// Calls commandAction directly with the form as its source, as pressing OK would.
		midlet.commandAction(midlet.okCommand, form);
	}

	@Test
	public void theChiefsTalkAsksANameShowsAPortraitAndOffersChoices() throws Exception {
		Play.newGame();
		Play.talkTo(1);
		assertTrue(Play.top() instanceof TalkDialog);
		assertTrue(Unit.hero.busy);
		Play.press(16);
		Play.press(16);
		Play.tick(1);
		assertNull(Play.top());
		// After an empty name the form shows again and the page stays at step 3.
		enterName("");
		Play.tick(5);
		assertTrue(shown(Form.class) instanceof Form);
		assertEquals(3, Play.unit(1).pageStep);
		enterName("abc");
		assertEquals("abc", GameConfig.heroName);
		Play.tick(2);
		assertTrue(Play.top() instanceof TalkDialog);
		Play.press(16);
		Play.tick(1);
		assertTrue(Play.top() instanceof ChoiceDialog);
		// The first choice leads to a closing talk; forty-five ticks later the hero is no longer
		// busy.
		Play.press(16);
		Play.tick(1);
		assertTrue(Play.top() instanceof TalkDialog);
		Play.tick(45);
		assertNull(Play.top());
		assertFalse(Unit.hero.busy);
		// named already: the second talk goes straight to the choices
		Play.talkTo(1);
		Play.press(16);
		Play.tick(1);
		assertTrue(Play.top() instanceof ChoiceDialog);
		// Two steps down pick the third choice, which stores 2 in scriptVars[11].
		Play.press(8);
		Play.press(8);
		Play.press(16);
		Play.tick(2);
		assertNull(Play.top());
		assertEquals(2, Game.scriptVars[11]);
	}

	@Test
	public void warpsKeepTheHeroAndLeadBackAndPastTheLastMapEndTheGame() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		Game.money = 345;
		hero.stats[2] = 200;
		ObjectList items = hero.inventory;
		Play.talkTo(1);
		Play.press(16);
		Play.press(16);
		Play.tick(1);
		enterName("abc");
		Play.tick(2);
		Play.press(16);
		Play.tick(1);
		// The second choice leads to a ChoiceDialog whose first option warps to map 1.
		Play.press(8);
		Play.press(16);
		Play.tick(1);
		assertTrue(Play.top() instanceof ChoiceDialog);
		Play.press(16);
		Play.tick(20);
		assertEquals(1, Game.currentMap);
		// The warp creates a new hero unit but keeps its hp, the same inventory list object, the
		// money and the name.
		assertNotSame(hero, Unit.hero);
		assertEquals(40, Unit.hero.posX);
		assertEquals(200, Unit.hero.stats[2]);
		assertSame(items, Unit.hero.inventory);
		assertEquals(345, Game.money);
		assertEquals("abc", GameConfig.heroName);
		// the way back: the west edge
		Game.scriptVars[40] = 1;
		// On map 1, x 26 leads back to map 0 at (430, 380).
		Unit.hero.posX = 26;
		Play.tick(20);
		assertEquals(0, Game.currentMap);
		assertEquals(430, Unit.hero.posX);
		assertEquals(380, Unit.hero.posY);
		// the east edge of map 1 leads past the last map
		Unit.hero.posX = 454;
		Play.tick(20);
		assertEquals(1, Game.currentMap);
		// On map 1, x 454 plus a confirm ends the game, and another confirm returns to the title.
		Unit.hero.posX = 454;
		Play.tick(2);
		Play.press(16);
		Play.tick(20);
		assertEquals(GameConfig.END, Play.screen.state);
		Play.press(16);
		Play.tick(16);
		assertEquals(GameConfig.TITLE, Play.screen.state);
	}
}
