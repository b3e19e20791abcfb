import javax.microedition.lcdui.Graphics;

/**
 * The combo counter over the map: Game.comboCount hits in a row and the best run, Game.maxCombo.
 * Each hit flashes it, and it blinks for a few ticks.
 */
public final class ComboCounter {
	private int blinks;

	/**
	 * Each flash is one bright tick and one plain tick, so times 3 sets 6. A running blink is kept
	 * unless restart is set.
	 */
	public final void flash(int times, boolean restart) {
		if (restart || this.blinks == 0) {
			this.blinks = times * 2;
		}
	}

	public final void tick() {
		if (this.blinks > 0) {
			--this.blinks;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (Game.comboCount > 0) {
			// Odd counts draw white, so the number blinks while blinks counts down.
			g.setColor((this.blinks & 1) != 0 ? 16777215 : 16750848);
			GameConfig.drawString(g, Game.comboCount + " \u8fde\u51fb", x, y, Graphics.RIGHT | Graphics.TOP);
			g.setColor(16750848);
			GameConfig.drawString(g, "\u6700\u9ad8 " + Game.maxCombo, x, y + GameConfig.fontHeight, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
