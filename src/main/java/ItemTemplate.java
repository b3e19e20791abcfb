/**
 * Holds one item's data: texts, type codes, combat numbers, a stats array, materials and stack
 * state. copy builds a new instance that shares the strings but gets its own stats and materials
 * arrays, so changes to the copy's arrays leave the source alone. The three predicates classify an
 * item by its type code, and isWeapon also looks at defense.
 */
public final class ItemTemplate {
	public byte id;
	public String name;
	public String description;
	public byte type;
	public byte subType;
	public short attack;
	public short defense;
	public short hp;
	public short mp;
	public short speed;
	public short value;
	public short reqLevel;
	public byte[] materials;
	/**
	 * Every instance starts with eight stats, and copy writes into that fixed array, so stats must
	 * not grow past eight entries.
	 */
	public short[] stats  = new short[8];
	public int count;
	public boolean bound;
	public byte quantity = 0;

	public final ItemTemplate copy() {
		// materials must be non-null, and stats and materials are copied element by element.
		ItemTemplate i = new ItemTemplate();
		i.name = this.name;
		i.description = this.description;
		i.type = this.type;
		i.subType = this.subType;
		i.id = this.id;
		i.attack = this.attack;
		i.defense = this.defense;
		i.hp = this.hp;
		i.mp = this.mp;
		i.speed = this.speed;
		i.value = this.value;
		i.reqLevel = this.reqLevel;
		for (int n = 0; n < this.stats.length; ++n) {
			i.stats[n] = this.stats[n];
		}
		i.count = this.count;
		i.bound = this.bound;
		i.quantity = this.quantity;
		i.materials = new byte[this.materials.length];
		for (int n = 0; n < this.materials.length; ++n) {
			i.materials[n] = this.materials[n];
		}
		return i;
	}

	public final boolean isWeapon() {
		// A weapon is type 0 with defense above zero; isEquipment accepts any type 0.
		if (this.type == 0 && this.defense > 0) {
			return true;
		}
		return false;
	}

	public final boolean isEquipment() {
		if (this.type == 0) {
			return true;
		}
		return false;
	}

	public final boolean isStackable() {
		// Types 1 and 3 stack.
		if (this.type != 1 && this.type != 3) {
			return false;
		}
		return true;
	}
}
