/*
 * ItemDialog's constructor hides the map and builds the first tab, and each key in update()
 * changes the tab, the cursor or the hero's items, followed by refresh(). refresh() rebuilds
 * either the list, which the cursor moves over, or info, which holds plain text lines. act() works
 * on the entry under the cursor. Buying and selling only open a prompt: the item waits in chosen
 * until onMessage gets the answer. paintContent draws info when it is set; otherwise it draws the
 * part of the list that starts at first and is rows() tall.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The item screens, each a row of tabs over a list that left and right switch, up and down
 * move in, OK or fire acts on and '*' explains: the menu (the hero's items to use, equip or bind,
 * his equipment to take off, his state and skills, his quests), a shop (goods to buy, the hero's
 * items to sell), storage (put in, take out) and making an item from its materials.
 */
public final class ItemDialog extends Dialog {
	public static final int MENU = 0;
	public static final int SHOP = 1;
	public static final int SHOP_SELL = 2;
	public static final int SELL = 3;
	public static final int STORAGE = 4;
	public static final int CRAFT = 5;
	/**
	 * The rows are indexed by mode. refresh, act and paintContent tell tabs apart by comparing
	 * these exact strings, so any tab text must match the literals used there.
	 */
	private static final String[][] TABS = {{"\u7269\u54c1", "\u88c5\u5907", "\u72b6\u6001", "\u4efb\u52a1"}, {"\u8d2d\u4e70"}, {"\u8d2d\u4e70", "\u51fa\u552e"}, {"\u51fa\u552e"}, {"\u5b58\u5165", "\u53d6\u51fa"}, {"\u5408\u6210"}};

	private int mode;
	private int tab;
	private int cursor;
	/**
	 * This is the index of the top visible row, and refresh keeps the cursor inside the visible
	 * window.
	 */
	private int first;
	private short[] goods;
	private int rate;
	private ItemTemplate[] list;
	private String[] info;
	/**
	 * This holds the item of the last OK, which onMessage uses once the buy or sell prompt is
	 * answered.
	 */
	private ItemTemplate chosen;
	private String note;
	private Unit preview;

	/**
	 * goods are item ids (-1 for none) for a shop or for making; rate is the shop's price in
	 * percent of Game.prices.
	 */
	public ItemDialog(GameConfig screen, int mode, short[] goods, int rate, Unit owner) {
		super(screen, null, 0, 0, 240, 320);
		this.mode = mode;
		this.goods = goods;
		this.rate = rate;
		this.owner = owner;
		this.setStyle(6, 34);
		// With mainVisible false, GameConfig.tick skips Game.tick and paint skips Game.render
		// while this screen covers the map.
		screen.mainVisible = false;
		// This must run before the first update or paint, because both read list.
		this.refresh();
	}

	private String tabName() {
		return TABS[this.mode][this.tab];
	}

	private int rows() {
		// Four font lines plus 8 pixels are kept off the list. For example, a height of 320 with a
		// font height of 16 gives (320 - 8 - 64) / 16 = 15 rows.
		return (this.height - 8 - GameConfig.fontHeight * 4) / GameConfig.fontHeight;
	}

	/**
	 * Rebuilds the list of the current tab after a change.
	 */
	private void refresh() {
		Unit hero = Unit.hero;
		ObjectList entries = new ObjectList();
		String name = this.tabName();
		// Text tabs leave entries empty, so their list has no entries and the OK and '*' keys do
		// nothing there.
		this.info = null;
		if (name.equals("\u88c5\u5907")) {
			for (int i = 0; i < hero.equipment.length; ++i) {
				entries.add(hero.equipment[i]);
			}
		} else if (name.equals("\u8d2d\u4e70") || name.equals("\u5408\u6210")) {
			for (int i = 0; i < this.goods.length; ++i) {
				if (this.goods[i] >= 0) {
					// Entries of -1 in goods are skipped; the other entries index Game.items.
					entries.add(Game.items[this.goods[i]]);
				}
			}
		} else if (name.equals("\u53d6\u51fa")) {
			for (int i = 0; i < Game.storage.size; ++i) {
				entries.add(Game.storage.get(i));
			}
		} else if (name.equals("\u72b6\u6001")) {
			short[] s = hero.stats;
			ObjectList lines = new ObjectList();
			lines.add("\u7b49\u7ea7 " + s[16] + "  \u7ecf\u9a8c " + Game.exp + "/" + Game.nextLevelExp);
			lines.add("\u751f\u547d " + s[2] + "/" + s[4] + "  \u6cd5\u529b " + s[3] + "/" + s[5]);
			lines.add("\u653b\u51fb " + s[0] + " (\u88c5\u5907 " + hero.attackPower() + ")");
			lines.add("\u9632\u5fa1 " + s[1] + " (\u88c5\u5907 " + hero.defensePower() + ")");
			lines.add("\u91d1 " + Game.money + "  \u6700\u9ad8\u8fde\u51fb " + Game.maxCombo);
			for (int i = 0; i < hero.skills.size; ++i) {
				Pokemon skill = hero.skills.getRecord(i);
				lines.add(skill.name + " \u6cd5\u529b" + skill.getMpCost());
			}
			this.info = new String[lines.size];
			lines.copyTo(this.info);
			// A new Unit is made on every refresh of this tab, and it is only drawn as the picture
			// in paintContent.
			this.preview = new Unit().spawn(0, 17, 0, 0);
		} else if (name.equals("\u4efb\u52a1")) {
			RecordData[] quests = Game.activeQuests();
			StringBuffer text = new StringBuffer(quests.length == 0 ? "\u6ca1\u6709\u4efb\u52a1" : "");
			for (int i = 0; i < quests.length; ++i) {
				text.append(quests[i].title).append(quests[i].met ? " (\u5df2\u8fbe\u6210)\n" : "\n").append(quests[i].description).append('\n');
			}
			// The width minus 16 matches the 8-pixel margins that paintContent draws at.
			this.info = wrap(text.toString(), this.width - 16);
		} else {
			ItemTemplate[] items = hero.listItems();
			// A null from listItems is treated as an empty list.
			for (int i = 0; items != null && i < items.length; ++i) {
				entries.add(items[i]);
			}
		}
		this.list = new ItemTemplate[entries.size];
		entries.copyTo(this.list);
		// The cursor is clamped to the last entry, or to 0 when the list is empty.
		if (this.cursor >= this.list.length) {
			this.cursor = Math.max(0, this.list.length - 1);
		}
		// The window first scrolls up to the cursor, then down so the cursor sits on the bottom
		// row. For example, with 15 rows, cursor 20 and first 0, first becomes 20 - 15 + 1 = 6.
		this.first = Math.max(0, Math.min(this.first, this.cursor));
		if (this.cursor >= this.first + this.rows()) {
			this.first = this.cursor - this.rows() + 1;
		}
	}

	private int buyPrice(ItemTemplate item) {
		// Integer division rounds down. For example, a price of 75 at a rate of 120 gives 90, and
		// at a rate of 50 gives 37.
		return Game.prices[item.id] * this.rate / 100;
	}

	public void update() {
		int tabs = TABS[this.mode].length;
		// Key bit 64 is the right soft key (-7 in GameConfig.keyBit). Only the menu mode clears
		// Game.menuOpen when it closes.
		if (Game.isKeyPressed(64)) {
			if (this.mode == MENU) {
				Game.menuOpen = false;
			}
			this.finish(0, null);
		} else if (Game.isKeyPressed(1) || Game.isKeyPressed(2)) {
			// Adding tabs - 1 steps back one tab modulo tabs. With 4 tabs, pressing left on tab 0
			// goes to 3, while modes with one tab stay on 0.
			this.tab = (this.tab + (Game.isKeyPressed(1) ? tabs - 1 : 1)) % tabs;
			this.cursor = 0;
			this.note = null;
			this.refresh();
		} else if (Game.isKeyPressed(4) && this.cursor > 0) {
			--this.cursor;
			// This refresh is what moves first, so the new cursor stays visible.
			this.refresh();
		} else if (Game.isKeyPressed(8) && this.cursor < this.list.length - 1) {
			++this.cursor;
			this.refresh();
		} else if (this.cursor < this.list.length && this.list[this.cursor] != null) {
			ItemTemplate item = this.list[this.cursor];
			// Key bit 128 is '*'.
			if (Game.isKeyPressed(128)) {
				Game.clearKeys();
				Game.showPrompt(this.screen, item.name, item.description, -1, 1, true, null, "info");
			} else if (Game.isKeyPressed(16 | 32)) {
				Game.clearKeys();
				this.act(item);
				this.refresh();
			}
		}
	}

	/**
	 * What OK does on an item of the current tab; buying and selling ask first.
	 */
	private void act(ItemTemplate item) {
		Unit hero = Unit.hero;
		String name = this.tabName();
		this.note = null;
		this.chosen = item;
		if (name.equals("\u7269\u54c1")) {
			// Order matters here. Equipped gear is taken off. An unbound type-1 item is first
			// bound as a quick item, and OK uses it only once it is bound. Type-0 items are used
			// straight away, and a note is shown when useItem refuses. Any other unbound item does
			// nothing.
			if (item.bound && item.isEquipment()) {
				hero.unequip(item);
			} else if (item.type == 1 && !item.bound) {
				hero.bindItem(item, -1);
				this.note = item.name + " \u5df2\u8bbe\u4e3a\u5feb\u6377";
			} else if ((item.type == 0 || item.type == 1) && !hero.useItem(item)) {
				this.note = "\u65e0\u6cd5\u4f7f\u7528";
			}
		} else if (name.equals("\u88c5\u5907")) {
			hero.unequip(item);
		} else if (name.equals("\u8d2d\u4e70")) {
			// Money is checked here before the prompt opens, and onMessage takes buyPrice again at
			// the same rate.
			if (Game.money < this.buyPrice(item)) {
				this.note = "\u91d1\u94b1\u4e0d\u8db3";
			} else {
				Game.showPrompt(this.screen, "\u8d2d\u4e70", item.name + " " + this.buyPrice(item) + "\u91d1?", -1, 0, true, null, "buy");
			}
		} else if (name.equals("\u51fa\u552e")) {
			// The selling price is half of Game.prices, rounded down and independent of rate. For
			// example, 75 sells for 37.
			Game.showPrompt(this.screen, "\u51fa\u552e", item.name + " " + Game.prices[item.id] / 2 + "\u91d1?", -1, 0, true, null, "sell");
		} else if (name.equals("\u5b58\u5165")) {
			// The whole entry moves into storage, and it leaves the hero first.
			this.takeFromHero(item);
			Game.storage.add(item);
		} else if (name.equals("\u53d6\u51fa")) {
			Game.storage.remove(item);
			// A stackable entry returns its full quantity; any other entry returns one item.
			hero.addItemCount(item.id, item.isStackable() ? item.quantity : 1);
		} else if (name.equals("\u5408\u6210")) {
			this.note = hero.craft(item) ? item.name + " \u5408\u6210\u6210\u529f" : "\u6750\u6599\u4e0d\u8db3";
		}
	}

	/**
	 * Takes this very entry, a whole stack, out of the hero's items, equipped or not.
	 */
	private void takeFromHero(ItemTemplate item) {
		// An equipped entry is taken off before it is removed from the inventory.
		if (item.bound) {
			Unit.hero.unequip(item);
		}
		Unit.hero.inventory.remove(item);
	}

	/**
	 * The answer of a buy or sell prompt: 1 goes ahead.
	 */
	public void onMessage(String caption, String text, short action) {
		// Only a buy or sell answer of 1 changes money. Any other answer, or any other caption,
		// just refreshes.
		if (action == 1 && caption.equals("buy")) {
			Game.money -= this.buyPrice(this.chosen);
			Unit.hero.addItemCount(this.chosen.id, 1);
			this.note = "\u5f97\u5230" + this.chosen.name;
		} else if (action == 1 && caption.equals("sell")) {
			Game.money += Game.prices[this.chosen.id] / 2;
			if (this.chosen.isStackable()) {
				// A stackable item sells one unit from its stack, while any other item removes the
				// chosen entry itself.
				Unit.hero.consumeId(this.chosen.id, 1);
			} else {
				this.takeFromHero(this.chosen);
			}
			this.note = "\u5356\u51fa" + this.chosen.name;
		}
		this.refresh();
	}

	public void paintContent(Graphics g) {
		this.drawBox(g);
		int ty = this.y + 4;
		for (int i = 0; i < TABS[this.mode].length; ++i) {
			g.setColor(i == this.tab ? 13369344 : 7021830);
			// Tabs are drawn 48 pixels apart from the left margin.
			GameConfig.drawString(g, TABS[this.mode][i], this.x + 8 + i * 48, ty, 0);
		}
		g.setColor(7021830);
		GameConfig.drawString(g, "\u91d1 " + Game.money, this.x + this.width - 6, ty, Graphics.RIGHT | Graphics.TOP);
		ty += GameConfig.fontHeight + 4;
		g.setColor(3158064);
		if (this.info != null) {
			// Text tabs do not scroll: only the first rows() + 1 lines are drawn.
			for (int i = 0; i < this.info.length && i < this.rows() + 1; ++i) {
				GameConfig.drawString(g, this.info[i], this.x + 8, ty + i * GameConfig.fontHeight, 0);
			}
			if (this.tabName().equals("\u72b6\u6001")) {
				this.preview.drawFrame(g, this.x + this.width - 30, this.y + this.height - 30, 2, 0, false, false);
			}
		} else {
			// Only entries first to first + rows() - 1 are drawn, and their rows are offset by
			// first.
			for (int i = this.first; i < this.list.length && i < this.first + this.rows(); ++i) {
				ItemTemplate item = this.list[i];
				String row = item == null ? "-" : item.name;
				if (item != null && item.isStackable() && item.quantity > 0) {
					row += " x" + item.quantity;
				}
				if (item != null && item.bound) {
					row += " [E]";
				}
				if (this.mode == CRAFT) {
					// In craft mode, the materials are named in parentheses after the item, taken
					// from Game.items.
					for (int k = 0; k < item.materials.length; ++k) {
						row += (k == 0 ? " (" : " ") + Game.items[item.materials[k]].name + (k == item.materials.length - 1 ? ")" : "");
					}
				}
				g.setColor(i == this.cursor ? 13369344 : 3158064);
				GameConfig.drawString(g, (i == this.cursor ? "> " : "  ") + row, this.x + 8, ty + (i - this.first) * GameConfig.fontHeight, 0);
				if (item != null && this.mode != MENU && this.mode != STORAGE) {
					String tabName = this.tabName();
					// The price column appears only in shop modes. The buy tab shows the rate
					// price and the sell tab shows half price, while -1 on other tabs hides it.
					int price = tabName.equals("\u8d2d\u4e70") ? this.buyPrice(item) : tabName.equals("\u51fa\u552e") ? Game.prices[item.id] / 2 : -1;
					if (price >= 0) {
						GameConfig.drawString(g, price + "\u91d1", this.x + this.width - 6, ty + (i - this.first) * GameConfig.fontHeight, Graphics.RIGHT | Graphics.TOP);
					}
				}
			}
			this.drawKeyHint(g);
		}
		if (this.note != null) {
			g.setColor(13369344);
			// The note sits three font lines above the bottom, below the list.
			GameConfig.drawString(g, this.note, this.x + 8, this.y + this.height - GameConfig.fontHeight * 3, 0);
		}
		this.drawOkButton(g);
		this.drawCloseButton(g);
	}
}
