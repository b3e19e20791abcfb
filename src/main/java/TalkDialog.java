import javax.microedition.lcdui.Graphics;

/**
 * Text in a box, a page of lines at a time, moved on by the OK and fire keys (or by itself in
 * auto play): a talk, a quest, a talk beside a portrait, and a timed text that closes by itself
 * after timeout ticks.
 */
public final class TalkDialog extends Dialog {
	private String title;
	private String[] lines;
	private int line;
	private int pageLines;
	private Unit portrait;
	private int portraitState;
	private boolean right;
	public int timeout;
	private int ticks;

	/**
	 * style is the box (an action of sprite 41); top puts it at the top of the screen instead of
	 * the bottom.
	 */
	public TalkDialog(GameConfig screen, String title, String text, int style, boolean top, Unit owner, String tag) {
		super(screen, text, 0, 0, 240, 320);
		this.owner = owner;
		this.tag = tag;
		this.title = title;
		this.setStyle(style, 0);
		// At the top the box starts at y 34; at the bottom its lower edge sits at y 316.
		this.y = (short) (top ? 34 : 316 - this.height);
		this.lines = wrap(text, this.width - 16);
		// The title takes one line. A page holds at least one line, so paging always moves
		// forward.
		this.pageLines = Math.max(1, (this.height - 8 - GameConfig.fontHeight * (title != null ? 2 : 1)) / GameConfig.fontHeight);
	}

	public final void setPortrait(Unit portrait, int state, boolean right) {
		this.portrait = portrait;
		this.portraitState = state;
		this.right = right;
	}

	public void update() {
		++this.ticks;
		// A timed text ignores keys and closes when its ticks run out.
		if (this.timeout > 0) {
			if (this.ticks >= this.timeout) {
				this.finish(0, null);
			}
		} else if (Game.isKeyPressed(16 | 32) || Game.autoPlay && this.ticks > 40) {
			Game.clearKeys();
			this.ticks = 0;
			if (this.line + this.pageLines < this.lines.length) {
				this.line += this.pageLines;
			} else {
				this.finish(0, null);
			}
		}
	}

	public void paintContent(Graphics g) {
		if (this.portrait != null) {
			// The portrait is drawn before the box, so the box covers its lower part.
			this.portrait.drawFrame(g, this.right ? this.x + this.width - 40 : this.x + 40, this.y, this.portraitState, 0, this.right, false);
		}
		this.drawBox(g);
		int ty = this.y + 4;
		if (this.title != null) {
			g.setColor(7021830);
			GameConfig.drawString(g, this.title, this.x + 8, ty, 0);
			ty += GameConfig.fontHeight;
		}
		g.setColor(3158064);
		for (int i = this.line; i < this.line + this.pageLines && i < this.lines.length; ++i) {
			GameConfig.drawString(g, this.lines[i], this.x + 8, ty, 0);
			ty += GameConfig.fontHeight;
		}
		// Only text that waits for a key shows the OK button.
		if (this.timeout == 0) {
			this.drawOkButton(g);
		}
	}
}
