import static org.junit.Assert.*;

import org.junit.Test;

public class ItemTemplateTest {
	/**
	 * The inventory holds copies: an equipped copy's speed (attack power), value (defence power)
	 * and reqLevel (max MP) count as the template's do.
	 */
	@Test
	public void equippedCopiesKeepTheirPowerBonuses() throws Exception {
		Play.newGame();
		Unit hero = Unit.hero;
		// MP is read before equipping so the expected total can add both items' mp and half their
		// reqLevel sum.
		int mp = hero.stats[5];
		hero.addItemCount(18, 1);
		hero.addItemCount(4, 1);
		hero.useItem(hero.inventory.getEntry(hero.indexOfId(18)));
		hero.useItem(hero.inventory.getEntry(hero.indexOfId(4)));
		ItemTemplate sword = Game.items[18];
		ItemTemplate robe = Game.items[4];
		assertEquals(sword.attack + robe.attack + (sword.speed + robe.speed) * 2, hero.attackPower());
		assertEquals(sword.defense + robe.defense + (sword.value + robe.value) * 2, hero.defensePower());
		// This is integer division, so a reqLevel sum of 5 adds 2.
		assertEquals(mp + sword.mp + robe.mp + (sword.reqLevel + robe.reqLevel) / 2, hero.stats[5]);
	}
}
