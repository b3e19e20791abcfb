/**
 * A timed effect of a numeric kind on a target unit, run once per tick call while active and while
 * the target lacks flag 4. start sets timer 0 and duration 30 only when the effect is inactive, so
 * restarting it keeps the running timer. When byHero is set, kind 2 calls createUnit with 49 and
 * holds the target busy until the timer passes 20, kind 3 ends after duration, and kind 4 deals 10
 * damage every fourth tick until the timer passes 30. Otherwise kinds 0 and 1 restore HP or MP
 * from equipStats slots 7 and 8 every 50 ticks, and tick never ends them.
 */
public final class StatusEffect {
	static {
		String[] names = { "ES_BUFF_RETRIEVE_HP", "ES_BUFF_RETRIEVE_MP", "ES_DEBUFF_DIZZY", "ES_DEBUFF_SLOW", "ES_DEBUFF_TOXICOSIS", "ES_BUFF_DODGE", "ES_BUFF_PHY_CRIT", "ES_BUFF_MAG_CRIT" };
	}

	public short kind;
	public Unit target;
	public boolean active;
	public int timer;
	public int duration;
	public boolean byHero;

	public StatusEffect(int n) {
		this.kind = (short) n;
	}

	public final void start(Unit target, boolean byHero) {
		this.target = target;
		this.byHero = byHero;
		if (!this.active) {
			this.active = true;
			this.timer = 0;
			this.duration = 30;
		}
	}

	public static boolean isPositiveKind(int n) {
		if (n == 0) {
			return true;
		}
		if (n == 1) {
			return true;
		}
		if (n == 5) {
			return true;
		}
		if (n == 6) {
			return true;
		}
		if (n == 7) {
			return true;
		}
		return false;
	}

	public final void tick() {
		if (this.active && !this.target.hasFlag(4)) {
			if (this.byHero) {
				if (this.kind == 2) {
					if (this.timer == 0) {
						Game.createUnit(49, 0, true, this.target, null);
						this.target.setAction(0, true);
						this.target.busy = true;
					}
					if (this.timer++ > 20) {
						this.target.busy = false;
						this.active = false;
					}
				}
				if (kind == 3 && this.timer++ > duration) {
					this.target.busy = false;
					this.active = false;
				}
				if (this.kind == 4) {
					if (this.timer % 4 == 0) {
						this.target.takeDamage(10);
						Unit.launch(this.target, 10, false, false);
					}
					if (this.timer++ > 30) {
						this.active = false;
						return;
					}
				}
			} else {
				if (this.kind == 0 && this.timer++ % 50 == 0) {
					this.target.heal(this.target.equipStats()[7]);
				}
				if (this.kind == 1 && this.timer++ % 50 == 0) {
					this.target.restoreMp(this.target.equipStats()[8]);
				}
			}
			return;
		}
	}
}
