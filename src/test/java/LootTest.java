/*
 * A spawned type-52 unit is stunned up to 40 times, with 320 ticks after each, until a money drop
 * appears. If each stun is one roll at 35 in 100, forty misses in a row come about 3 times in 100
 * million.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class LootTest {
	/**
	 * Type 52's table rolls money (item 127), 35 in 100, for 200 to 500.
	 */
	@Test
	public void killsOfType52DropMoney() throws Exception {
		Play.newGame();
		Unit boar = Game.createUnit(52, 0, true, null, null);
		Vector seen = new Vector();
		int money = 0;
		for (int kill = 0; kill < 40 && money == 0; ++kill) {
			boar.stun();
			for (int t = 0; t < 320; ++t) {
				Play.tick(1);
				for (int i = 0; i < Game.unitCount; ++i) {
					Unit loot = Game.unitTable[i];
					// Recording each drop in seen stops the same unit being counted again on later
					// ticks.
					if (loot.typeId == 9 && !seen.contains(loot)) {
						seen.addElement(loot);
						if (loot.getState() == 4) {
							++money;
							assertTrue(loot.stats[3] >= 200 && loot.stats[3] <= 500);
						}
					}
				}
			}
		}
		assertTrue(money > 0);
	}
}
