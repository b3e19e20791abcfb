/*
 * The hero and then unit 7 are poisoned, and the ticks until aura slot 4 clears are counted on
 * each. Both counts must match and exceed 30, and the hero must lose hp meanwhile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatusEffectTest {
	private static int ticksUntilCured(Unit unit) {
		int ticks = 0;
		// The 200-tick cap ends the loop if the poison never clears.
		while (unit.auraEffects[4] != null && ticks < 200) {
			Play.tick(1);
			++ticks;
		}
		return ticks;
	}

	@Test
	public void poisonLastsAsLongOnTheHeroAsOnAnEnemy() throws Exception {
		Play.newGame();
		Unit wolf = Play.unit(7);
		assertTrue(Game.applyStatusEffect((byte) 4, Unit.hero));
		int hp = Unit.hero.stats[2];
		int heroTicks = ticksUntilCured(Unit.hero);
		assertTrue(Unit.hero.stats[2] < hp);
		assertTrue(Game.applyStatusEffect((byte) 4, wolf));
		assertEquals(heroTicks, ticksUntilCured(wolf));
		assertTrue(heroTicks > 30);
	}
}
