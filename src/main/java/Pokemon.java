public final class Pokemon {
    public byte kind;
    public String nickname;
    public String species;
    public byte form;
    public short maxHp;
    public byte gender;
    public short hp;
    public short speed;
    public short defense;
    public byte level = 1;
    public boolean active;
    public byte attackStage;
    public byte defenseStage;
    public byte speedStage;
    public byte accuracyStage;
    public byte evasionStage;
    public byte critStage;
    /**
     * Counts up from 0 after a cast; the skill is ready again at maxHp.
     */
    public short cooldown;

    /**
     * Field-by-field copy; the two strings are shared, not duplicated.
     */
    public final Pokemon copy() {
        Pokemon p = new Pokemon();
        p.kind = this.kind;
        p.nickname = this.nickname;
        p.species = this.species;
        p.form = this.form;
        p.maxHp = this.maxHp;
        p.gender = this.gender;
        p.hp = this.hp;
        p.speed = this.speed;
        p.defense = this.defense;
        p.level = this.level;
        p.active = this.active;
        p.attackStage = this.attackStage;
        p.defenseStage = this.defenseStage;
        p.speedStage = this.speedStage;
        p.accuracyStage = this.accuracyStage;
        p.evasionStage = this.evasionStage;
        p.critStage = this.critStage;
        return p;
    }

    /**
     * Kinds 2 and 3 weight statTotal(6) at 35%, kinds 1 and 5 at 15%, all with statTotal(8) at
     * 85%, plus 10 per level; any other kind except 0 yields 0. Example: totals 100 and 200 at
     * level 5 give (3500+17000)/100+50 = 255 for kind 2.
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
            // Kind 0 ignores level and uses a third of the owner's first stat, truncated.
            return owner.stats[0] / 3;
        }
        return 0;
    }

    // Applies the global percentage reduction; a negative result becomes 1.
    public final short getReducedHp() {
        short hp = this.hp;
        int percent = 0;
        if (GameConfig.hpReductionPercent != 0) {
            // With hpReductionPercent at 20 and hp 50, percent is 10, so 40 is returned.
            percent = hp * GameConfig.hpReductionPercent / 100;
        }
        hp = (short) (hp - percent);
        // A zero result is returned as 0; only negatives become 1.
        return hp < 0 ? (short)1 : hp;
    }
}
