import javax.microedition.lcdui.Graphics;

public class Dialog {
	public GameConfig screen;
	public short x;
	public short y;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;
	public boolean visible = true;
	public Unit hero;

	/**
	 * The string argument is not stored.
	 */
	public Dialog(GameConfig screen, String string, int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		this.screen = screen;
		this.initHero();
	}

	private void initHero() {
		// Sprite 41 is loaded before the hero unit is spawned with it.
		GameConfig.loadSprite(41);
		if (this.hero == null) {
			(this.hero = new Unit()).spawn(0, 41, 0, 0);
		}
	}

	public final int getWidth() {
		// Width and height come from flags 1 and 2 of the hero's current action in the
		// five-byte-per-action table, read as unsigned.
		return this.hero.kind.actionFlags[1 + (this.hero.getState()  * 5)] & 255;
	}

	public final int getHeight() {
		return this.hero.kind.actionFlags[2+ (this.hero.getState()  *5)] & 255;
	}

	public final void drawOkButton(Graphics g) {
		this.drawOkAt(g, this.y + this.getHeight() - GameConfig.fontHeight - 1);
	}

	public final void drawCancelButton(Graphics g) {
		this.drawCancelAt(g, this.y + this.getHeight() - GameConfig.fontHeight - 1);
	}

	public final void drawCloseButton(Graphics g) {
		this.drawCloseAt(g, this.y + this.getHeight() - GameConfig.fontHeight - 1);
	}

	public final void drawKeyHint(Graphics g) {
		g.setColor(7021830);
		// Shifting right by one halves the free width, centring the hint; the precedence makes the
		// subtraction happen first.
		GameConfig.drawString(g, "*键查看说明", this.x + (this.getWidth() - GameConfig.stringWidth("*键查看说明") >> 1), this.y + this.getHeight() - GameConfig.fontHeight - 2, 20);
	}

	public final void drawOkAt(Graphics g, int y) {
		int color = g.getColor();
		g.setColor(7021830);
		GameConfig.drawString(g, "确定", this.x + 4, y, 0);
		g.setColor(color);
	}

	public final void drawCancelAt(Graphics g, int y) {
		int color = g.getColor();
		g.setColor(7021830);
		GameConfig.drawString(g, "取消", this.x + this.getWidth() - 3 - GameConfig.charWidth * 2, y, 0);
		g.setColor(color);
	}

	public final void drawCloseAt(Graphics g, int y) {
		int color = g.getColor();
		g.setColor(7021830);
		GameConfig.drawString(g, "关闭", this.x + this.getWidth() - 3 - GameConfig.charWidth * 2, y, 0);
		g.setColor(color);
	}

	public final void paintDialog(Graphics g) {
		if (this.visible) {
			this.paintContent(g);
		}
		// The clip is reset to the full screen after painting so later drawing is not limited by
		// clip regions the content set.
		g.setClip(0, 0, 240, 320);
	}

	public void paintContent(Graphics g) {
	}

	public void update() {
	}

	/**
	 * After removal the dialog now on top becomes visible, or the main screen if no dialogs
	 * remain.
	 */
	public final void close() {
		this.screen.removeDialog(this);
		if (this.screen.dialogCount > 0) {
			this.screen.dialogs[this.screen.dialogCount - 1].visible = true;
		} else {
			this.screen.mainVisible = true;
		}
		GameConfig.refreshScreen();
	}

	public void onMessage(String caption, String text, short action) {
	}


}
