/**
 * Starts the MIDlet once in MicroEmulator's headless mode and drives the game a tick at a time:
 * the game thread is stopped, so every tick is the test's own.
 */
public final class Play {
	static GameConfig screen;

	static GameConfig start() throws Exception {
		// MicroEmulator starts only once per run; later calls reuse the same screen.
		if (screen == null) {
			org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "XConnection"});
			screen = GameConfig.instance;
			XConnection.screen = null;
			// The sleep lets the MIDlet start; join then waits for its game thread to end, so
			// every tick after this comes from the test.
			Thread.sleep(300);
			screen.thread.join();
		}
		return screen;
	}

	/**
	 * A new game from the title, ticked until the first map is in.
	 */
	static void newGame() throws Exception {
		start();
		GameConfig.resumeGame();
		screen.changeState(GameConfig.TITLE, 1, null);
		tick(3);
		press(16);
		tick(16);
	}

	static void tick(int n) {
		for (int i = 0; i < n; ++i) {
			screen.tick();
		}
	}

	/**
	 * A key pressed and released before the next tick.
	 */
	static void press(int bit) {
		Game.keyEvent(bit, true);
		// The press and the release both land before the one tick that reads them.
		Game.keyEvent(bit, false);
		screen.tick();
	}

	static void hold(int bit, int ticks) {
		Game.keyEvent(bit, true);
		tick(ticks);
		// One more tick lets the game take the release.
		Game.keyEvent(bit, false);
		tick(1);
	}

	/**
	 * Stands the hero below an NPC and presses the talk key.
	 */
	static void talkTo(int uid) {
		Unit npc = unit(uid);
		Unit.hero.posX = npc.posX;
		// A larger y is further down, as holding up lowers posY; posZ must match posY.
		Unit.hero.posY = Unit.hero.posZ = npc.posY + 20;
		tick(1);
		press(16);
		tick(1);
	}

	static Dialog top() {
		return screen.currentDialog();
	}

	static Unit unit(int uid) {
		return Game.unitTable[uid];
	}
}
