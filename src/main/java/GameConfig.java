import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's screen: the Canvas with the game thread (a tick, then a repaint), the keys turned
 * into Game's key bits, the title, the map with its stack of dialogs, state changes with their
 * transition, and the end screens.
 */
public final class GameConfig extends Canvas implements Runnable {
	public static final int TITLE = 0;
	public static final int PLAY = 1;
	public static final int GAME_OVER = 2;
	public static final int END = 4;
	public static final int LOAD_MAP = 10;
	/**
	 * Portraits are drawn part by part through clips (drawClipRegion), their images kept in
	 * clipImages with their mirrored copies in clipMirrored.
	 */
	public static final int PORTRAIT_TYPE = 42;

	public static GameConfig instance;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	public static int charWidth = font.charWidth('\u4e2d');
	public static String heroName = "";
	public static int mpCostReductionPercent;
	public static Image[] clipImages = new Image[256];
	public static Image[] clipMirrored = new Image[256];
	private static int boundsX;
	private static int boundsY;
	private static int boundsWidth;
	private static int boundsHeight;
	private static boolean paused;

	public XConnection midlet;
	Thread thread;
	private boolean started;
	public Dialog[] dialogs = new Dialog[8];
	public int dialogCount;
	public boolean mainVisible = true;
	public boolean inTransition;
	public int state = TITLE;
	private int nextState;
	private int transitionTicks;
	private int transitionTimer;
	private int cursor;
	private String notice;

	public GameConfig(XConnection midlet) {
		this.midlet = midlet;
		instance = this;
		this.setFullScreenMode(true);
		try {
			Game.loadData();
		} catch (Exception e) {
			throw new RuntimeException("data: " + e);
		}
		this.thread = new Thread(this);
	}

	/**
	 * The game thread, made with the MIDlet, starts when the screen is first shown.
	 */
	protected void showNotify() {
		if (!this.started) {
			this.started = true;
			this.thread.start();
		}
	}

	/**
	 * Runs while this is the MIDlet's screen; XConnection.exit ends it.
	 */
	public void run() {
		// Every pass is one tick and one painted frame, paced at 66 ms. If a frame takes 50 ms it
		// sleeps 16; if it takes 80 it still sleeps 5, so key and paint calls get a turn.
		while (XConnection.screen == this) {
			long start = System.currentTimeMillis();
			this.tick();
			this.repaint();
			this.serviceRepaints();
			long rest = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Synchronized with paint, so a frame never shows a tick half done.
	 */
	public final synchronized void tick() {
		Game.latchKeys();
		if (this.inTransition) {
			// The state switches at the midpoint, when the screen is fully covered. With 7 ticks
			// it switches on tick 7, and the band opens again until tick 14.
			if (++this.transitionTimer == this.transitionTicks) {
				this.enterState(this.nextState);
			}
			if (this.transitionTimer >= this.transitionTicks * 2) {
				this.inTransition = false;
			}
			// Keys are still latched during a transition but nothing acts on them.
			return;
		}
		if (this.state == TITLE) {
			this.titleTick();
		} else if (this.state == PLAY) {
			if (Game.gameOver) {
				this.changeState(GAME_OVER, 7, null);
			} else if (!paused) {
				Dialog top = this.currentDialog();
				if (top != null) {
					top.update();
				}
				if (this.mainVisible) {
					// The left soft key opens the menu only with no dialog up and no cutscene. The
					// keys are cleared first so the menu does not take the same press.
					if (top == null && Game.isKeyPressed(32) && !Game.cutscene) {
						Game.clearKeys();
						Game.openMenu(this);
					} else {
						Game.tick();
					}
				}
			}
		} else if (Game.isKeyPressed(16 | 32)) {
			this.changeState(TITLE, 7, null);
		}
	}

	private void titleTick() {
		if (Game.isKeyPressed(4)) {
			// Adding 2 modulo 3 moves up by one with wrap-around: 0 goes to 2.
			this.cursor = (this.cursor + 2) % 3;
		} else if (Game.isKeyPressed(8)) {
			this.cursor = (this.cursor + 1) % 3;
		} else if (Game.isKeyPressed(16 | 32)) {
			Game.clearKeys();
			this.notice = null;
			if (this.cursor == 0) {
				Game.newGame();
			} else if (this.cursor == 1) {
				if (!Game.loadGame(0)) {
					this.notice = "\u6ca1\u6709\u5b58\u6863";
				}
			} else {
				this.midlet.exit();
			}
		}
	}

	/**
	 * Moves to a state through a transition of that many ticks each way; inTransition stays true
	 * until it ends. 10 loads a map, 4 ends the game, 2 is game over, 0 the title; none of them
	 * takes data.
	 */
	public final void changeState(int state, int transition, Object data) {
		this.nextState = state;
		// A length of zero or less becomes 1, so paint never divides by zero and the timer still
		// reaches the midpoint.
		this.transitionTicks = transition > 0 ? transition : 1;
		this.transitionTimer = 0;
		this.inTransition = true;
	}

	private void enterState(int state) {
		// Entering any state drops every dialog and the menu and clears the keys, so nothing from
		// the old state carries over.
		this.dialogCount = 0;
		this.mainVisible = true;
		Game.menuOpen = false;
		Game.clearKeys();
		if (state == LOAD_MAP) {
			try {
				Game.enterMap();
			} catch (Exception e) {
				throw new RuntimeException("map " + Game.nextMap + ": " + e);
			}
			// A map load ends in play; a failure is rethrown with the map number.
			state = PLAY;
		}
		if (state == TITLE) {
			this.cursor = 0;
		}
		this.state = state;
	}

	/**
	 * Pushes a dialog; the one under it is hidden until it is on top again (Dialog.close).
	 */
	public final void addDialog(Dialog dialog) {
		if (this.dialogCount > 0) {
			this.dialogs[this.dialogCount - 1].visible = false;
		}
		// The stack holds at most 8 dialogs; a ninth push goes past the array.
		this.dialogs[this.dialogCount++] = dialog;
	}

	public final void removeDialog(Dialog dialog) {
		for (int i = 0; i < this.dialogCount; ++i) {
			if (this.dialogs[i] == dialog) {
				// Later dialogs shift down, so stacking order is kept and the freed top slot is
				// cleared. A dialog that is not on the stack is ignored.
				System.arraycopy(this.dialogs, i + 1, this.dialogs, i, this.dialogCount - i - 1);
				this.dialogs[--this.dialogCount] = null;
				return;
			}
		}
	}

	public final Dialog currentDialog() {
		return this.dialogCount > 0 ? this.dialogs[this.dialogCount - 1] : null;
	}

	/**
	 * Locks (false) or unlocks the hero's attack, skill and item keys.
	 */
	public final void setEnabled(boolean enabled) {
		Game.inputLocked = !enabled;
	}

	public final void resumeInput() {
		this.setEnabled(true);
	}

	protected final synchronized void paint(Graphics g) {
		// The clip is reset to the whole screen because dialogs and clipped sprites may have
		// narrowed it in the last frame.
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.state == PLAY) {
			if (this.mainVisible) {
				Game.render(g);
			}
			for (int i = 0; i < this.dialogCount; ++i) {
				this.dialogs[i].paintDialog(g);
			}
			if (paused) {
				g.setColor(16777215);
				drawString(g, "\u6682\u505c", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
			}
		} else if (this.state == TITLE) {
			g.setColor(16777215);
			drawString(g, "XConnection", 120, 80, Graphics.HCENTER | Graphics.TOP);
			String[] entries = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9000\u51fa"};
			for (int i = 0; i < entries.length; ++i) {
				g.setColor(i == this.cursor ? 16776960 : 16777215);
				drawString(g, entries[i], 120, 160 + i * (fontHeight + 8), Graphics.HCENTER | Graphics.TOP);
			}
			if (this.notice != null) {
				g.setColor(16711680);
				drawString(g, this.notice, 120, 270, Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			g.setColor(16777215);
			drawString(g, this.state == GAME_OVER ? "\u4f60\u88ab\u6253\u8d25\u4e86" : "\u6e38\u620f\u7ed3\u675f", 120, 150, Graphics.HCENTER | Graphics.TOP);
		}
		if (this.inTransition) {
			// t rises from 0 to transitionTicks and then falls back. The black band is centred on
			// y 160 and is 2h high: with 7 ticks at timer 3, h is 68 and the band runs from 92 to
			// 228.
			int t = this.transitionTimer <= this.transitionTicks ? this.transitionTimer : this.transitionTicks * 2 - this.transitionTimer;
			int h = 160 * t / this.transitionTicks;
			g.setColor(0);
			g.fillRect(0, 160 - h, 240, h * 2);
		}
	}

	protected final void keyPressed(int keyCode) {
		// Any key resumes a paused game, and the same key is still passed on.
		if (paused && this.isShown()) {
			resumeGame();
		}
		Game.keyEvent(this.keyBit(keyCode), true);
	}

	protected final void keyReleased(int keyCode) {
		Game.keyEvent(this.keyBit(keyCode), false);
	}

	/**
	 * Soft keys -6 and -7, '*', the skill keys 1 3 7 9 and the quick item keys 0 and '#' by code;
	 * the arrows and fire by game action.
	 */
	private int keyBit(int keyCode) {
		// Each key is one bit, so checks can combine keys: 16 | 32 is fire or the left soft key.
		// Unmapped keys give 0.
		switch (keyCode) {
			case -6:
				return 32;
			case -7:
				return 64;
			case KEY_STAR:
				return 128;
			case KEY_NUM1:
				return 256;
			case KEY_NUM3:
				return 512;
			case KEY_NUM7:
				return 1024;
			case KEY_NUM9:
				return 2048;
			case KEY_NUM0:
				return 4096;
			case KEY_POUND:
				return 8192;
			default:
				break;
		}
		switch (this.getGameAction(keyCode)) {
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case UP:
				return 4;
			case DOWN:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}

	protected void hideNotify() {
		pauseGame();
	}

	public static void pauseGame() {
		paused = true;
	}

	public static void resumeGame() {
		paused = false;
	}

	public static void refreshScreen() {
		if (instance != null) {
			instance.repaint();
		}
	}

	/**
	 * Shows the hero's name anew after it was entered.
	 */
	public static void refreshPlayer() {
		Game.showMessage(heroName, 16777215);
		refreshScreen();
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		// An anchor of 0 is taken as TOP | LEFT, so callers may pass 0.
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public static boolean isClippedSprite(int type) {
		return type == PORTRAIT_TYPE;
	}

	/**
	 * The box a clipped sprite's frame covers; its parts are drawn only inside it.
	 */
	public static void setDrawBounds(int x, int y, int w, int h) {
		boundsX = x;
		boundsY = y;
		boundsWidth = w;
		boundsHeight = h;
	}

	/**
	 * Draws the w by h region at srcX, srcY of image at x, y by clipping the whole image to it:
	 * mirrored (Sprite.TRANS_MIRROR) from its mirrored copy, any other transform through drawRegion.
	 */
	public static void drawClipRegion(Graphics g, Image image, int x, int y, int transform, Image mirrored, int srcX, int srcY, int w, int h) {
		// Parts are drawn only where the sprite's bounds box and the target rectangle overlap.
		g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
		g.clipRect(x, y, w, h);
		if (transform == Sprite.TRANS_NONE) {
			g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		} else if (transform == Sprite.TRANS_MIRROR) {
			// In the mirrored copy, the region sits at width - srcX - w. With width 100, srcX 10
			// and w 30, it starts at 60, so the copy is drawn at x - 60.
			g.drawImage(mirrored, x - (image.getWidth() - srcX - w), y - srcY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
		// This resets to the full screen, not to the clip that was set before the call.
		g.setClip(0, 0, 240, 320);
	}
}
