/*
 * Shows either a yes/no prompt or a list of choices, centred vertically, and turns key presses
 * into a single finish call with the answer. A prompt's text is wrapped into lines once in the
 * constructor; OK answers 1, and cancel answers 0 only when it is allowed. A list's cursor moves
 * with up and down and wraps around the ends; OK answers the cursor index and that choice's text.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A prompt, a caption and its text answered by OK (1) or cancel (0), or by OK alone; or a list of
 * choices answered by the index chosen.
 */
public final class ChoiceDialog extends Dialog {
	private String caption;
	private String text;
	private String[] lines;
	private String[] choices;
	private boolean cancel;
	private int cursor;

	public ChoiceDialog(GameConfig screen, String caption, String text, String[] choices, boolean cancel, Unit owner, String tag) {
		super(screen, caption, 0, 0, 240, 320);
		this.owner = owner;
		this.tag = tag;
		this.caption = caption;
		this.text = text;
		this.choices = choices;
		this.cancel = cancel;
		this.setStyle(choices == null ? 4 : 5, 0);
		this.y = (short) ((320 - this.height) / 2);
		// Wrapping to width minus 16 leaves room for the 8 px margins that paintContent draws on
		// each side.
		this.lines = text == null ? new String[0] : wrap(text, this.width - 16);
	}

	public void update() {
		if (this.choices != null) {
			if (Game.isKeyPressed(4)) {
				// Adding length - 1 before the modulo keeps the cursor non-negative: at 0 of 3
				// choices it becomes (0 + 2) % 3 = 2.
				this.cursor = (this.cursor + this.choices.length - 1) % this.choices.length;
			} else if (Game.isKeyPressed(8)) {
				this.cursor = (this.cursor + 1) % this.choices.length;
			} else if (Game.isKeyPressed(16 | 32)) {
				this.finish(this.cursor, this.choices[this.cursor]);
			}
		} else if (Game.isKeyPressed(16 | 32)) {
			this.finish(1, this.text);
		} else if (this.cancel && Game.isKeyPressed(64)) {
			this.finish(0, this.text);
		}
	}

	public void paintContent(Graphics g) {
		this.drawBox(g);
		int ty = this.y + 4;
		if (this.caption != null) {
			g.setColor(7021830);
			GameConfig.drawString(g, this.caption, this.x + 8, ty, 0);
			ty += GameConfig.fontHeight + 2;
		}
		g.setColor(3158064);
		for (int i = 0; i < this.lines.length; ++i) {
			GameConfig.drawString(g, this.lines[i], this.x + 8, ty, 0);
			ty += GameConfig.fontHeight;
		}
		if (this.choices != null) {
			for (int i = 0; i < this.choices.length; ++i) {
				g.setColor(i == this.cursor ? 13369344 : 3158064);
				GameConfig.drawString(g, (i == this.cursor ? "> " : "  ") + this.choices[i], this.x + 8, ty, 0);
				ty += GameConfig.fontHeight + 2;
			}
		}
		this.drawOkButton(g);
		if (this.cancel) {
			this.drawCancelButton(g);
		}
	}
}
