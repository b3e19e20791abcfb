/**
 * Holds one skill's settings (kind, cost, timing, status chances, level) as public mutable fields,
 * and derives two values from them. computeAttack picks its formula by kind and reads the owning
 * Unit's stats. getMpCost scales the base cost by the shared GameConfig reduction percent. copy
 * duplicates the settings so a skill can be handed out separately from its template.
 */
public final class Pokemon {
    public byte kind;
    public String name;
    public String description;
    public byte form;
    public short cooldownTime;
    public byte hitInterval;
    public short mpCost;
    public short speed;
    public short defense;
    public byte level = 1;
    public boolean active;
    public byte soundTick;
    public byte soundId;
    public byte dizzyChance;
    public byte slowChance;
    public byte poisonChance;
    public byte critStage;
    /**
     * Counts up from 0 after a cast; the skill is ready again at cooldownTime.
     */
    public short cooldown;

    /**
     * Every field is copied except cooldown, which the new object leaves at its default of 0.
     */
    public final Pokemon copy() {
        Pokemon p = new Pokemon();
        p.kind = this.kind;
        p.name = this.name;
        p.description = this.description;
        p.form = this.form;
        p.cooldownTime = this.cooldownTime;
        p.hitInterval = this.hitInterval;
        p.mpCost = this.mpCost;
        p.speed = this.speed;
        p.defense = this.defense;
        p.level = this.level;
        p.active = this.active;
        p.soundTick = this.soundTick;
        p.soundId = this.soundId;
        p.dizzyChance = this.dizzyChance;
        p.slowChance = this.slowChance;
        p.poisonChance = this.poisonChance;
        p.critStage = this.critStage;
        return p;
    }

    /**
     * Division is integer and truncates; kinds 2 and 3 weight stat 6 by 35 percent, kinds 1 and 5
     * by 15. For kind 2 with stat 6 at 40, stat 8 at 100 and level 2, the result is (1400 + 8500)
     * / 100 + 20 = 119.
     */
    public final int computeAttack(Unit owner) {
        if (this.kind == 2) {
            return (owner.statTotal(6) * 35 + owner.statTotal(8) * 85) / 100 + this.level * 10;
        }
        if (this.kind == 3) {
            return (owner.statTotal(6) * 35 + owner.statTotal(8) * 85) / 100 + this.level * 10;
        }
        if (this.kind == 1) {
            return (owner.statTotal(6) * 15 + owner.statTotal(8) * 85) / 100 + this.level * 10;
        }
        if (this.kind == 5) {
            return (owner.statTotal(6) * 15 + owner.statTotal(8) * 85) / 100 + this.level * 10;
        }
        if (this.kind == 0) {
            // This reads the raw stats array rather than statTotal, so 100 gives 33.
            return owner.stats[0] / 3;
        }
        return 0;
    }

    // Applies the global percentage reduction; a negative result becomes 1.
    public final short getMpCost() {
        short cost = this.mpCost;
        int reduction = 0;
        if (GameConfig.mpCostReductionPercent != 0) {
            // With mpCostReductionPercent at 20 and cost 50, reduction is 10, so 40 is returned.
            reduction = cost * GameConfig.mpCostReductionPercent / 100;
        }
        // The product is computed in int before the division, so it cannot overflow short midway;
        // only a percent above 100 makes the result negative.
        cost = (short) (cost - reduction);
        return cost < 0 ? 1 : cost;
    }
}
