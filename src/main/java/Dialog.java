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
	public Unit box;
	public Unit owner;
	public String tag;
	public int variable = -1;

	/**
	 * The string argument is not stored.
	 */
	public Dialog(GameConfig screen, String string, int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		this.screen = screen;
		this.initBox();
	}

	private void initBox() {
		// Sprite 41 is loaded before the box unit is spawned with it.
		Game.loadSprite(41);
		if (this.box == null) {
			(this.box = new Unit()).spawn(0, 41, 0, 0);
		}
	}

	public final int getWidth() {
		// Width and height come from flags 1 and 2 of the box's current action in the
		// five-byte-per-action table, read as unsigned.
		return this.box.kind.actionFlags[1 + (this.box.getState()  * 5)] & 255;
	}

	public final int getHeight() {
		return this.box.kind.actionFlags[2+ (this.box.getState()  *5)] & 255;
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
		GameConfig.drawString(g, "*键查看说明", this.x + (this.getWidth() - GameConfig.stringWidth("*键查看说明") >> 1), this.y + this.getHeight() - GameConfig.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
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

	/**
	 * The box of a style, an action of sprite 41 whose flags 1 and 2 are its size, centred
	 * across the screen at y.
	 */
	public final void setStyle(int style, int y) {
		this.box.setState(style, true, true);
		this.width = (short) this.getWidth();
		this.height = (short) this.getHeight();
		this.x = (short) ((240 - this.width) / 2);
		this.y = (short) y;
	}

	public final void drawBox(Graphics g) {
		this.box.drawFrame(g, this.x, this.y, this.box.getState(), 0, false, false);
	}

	/**
	 * Closes with a result, which goes to scriptVars[variable] when one is named. A dialog with a
	 * tag answers the dialog under it through onMessage; any other moves its owner's script on.
	 */
	public final void finish(int result, String text) {
		Game.clearKeys();
		if (this.variable >= 0) {
			Game.scriptVars[this.variable] = (short) result;
		}
		this.close();
		if (this.tag != null) {
			if (this.screen.currentDialog() != null) {
				this.screen.currentDialog().onMessage(this.tag, text, (short) result);
			}
		} else if (this.owner != null) {
			this.owner.advanceScript();
		}
	}

	/**
	 * Breaks text into lines no wider than width, at each '\n' and where a line is full.
	 */
	public static String[] wrap(String text, int width) {
		ObjectList lines = new ObjectList();
		int start = 0;
		for (int i = 0; i <= text.length(); ++i) {
			if (i == text.length() || text.charAt(i) == '\n') {
				lines.add(text.substring(start, i));
				start = i + 1;
			} else if (GameConfig.stringWidth(text.substring(start, i + 1)) > width) {
				lines.add(text.substring(start, i));
				start = i;
			}
		}
		String[] result = new String[lines.size];
		lines.copyTo(result);
		return result;
	}


}
