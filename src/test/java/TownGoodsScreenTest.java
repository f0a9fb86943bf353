import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The town goods shop, reached from the story map, bought from with the gold of story levels. */
public class TownGoodsScreenTest {

	@Test
	public void goldFromStoryLevelsBuysAGoodsLevelAndTooLittleIsRefused() throws Exception {
		GameRunner.toMainMenu("Tom");
		GameRunner.selectMenu(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", onMap());
		while (GameState.questGame.progress < 1) {
			playStoryLevel();
		}
		final TownGoodsScreen shop = GameState.player;
		// The credit is above zero but below the price of goods 7, so the first purchase below
		// must be refused.
		assertTrue(shop.credit > 0 && shop.credit < TownGoodsScreen.getGoldCost(7, 0));

		// level 1 unlocked the sawmill: two hints, each shown once; the list starts with it
		GameRunner.key(GameRunner.SOFT_LEFT);
		for (int i = 0; i < 2; i++) {
			waitForDialog(5);
			assertTrue(GameRunner.overlay() instanceof HintDialog);
			// The first hint shown is 11 and the second is 14. Each one is marked as seen only
			// after fire and two frames.
			assertEquals(0, GameState.hintsShown[i == 0 ? 11 : 14]);
			GameRunner.key(GameRunner.FIRE);
			GameRunner.frames(2);
			assertEquals(1, GameState.hintsShown[i == 0 ? 11 : 14]);
		}
		assertNull(GameRunner.overlay());
		assertSame(shop, GameRunner.screen());
		assertEquals(1, shop.mode);
		// The shop shows both pools added together: the level gold in credit and the bought gold
		// in moneyC.
		assertEquals(shop.credit + GameState.moneyC, intField(shop, "displayedGold"));
		assertEquals(7, ((int[]) GameRunner.staticField(TownGoodsScreen.class, "goodsOrder"))[0]);

		// too little gold: the goods dialog shows level and price, buying is refused with its text
		GameRunner.key(GameRunner.FIRE);
		waitForDialog(2);
		assertEquals(Localization.get("T101") + " " + TownGoodsScreen.getGoldCost(7, 0), GameRunner.field(GoodsDialog.class, GameRunner.overlay(), "subtitleText"));
		// LEFT selects the gold buy; refusing it opens dialog 3 with text T17.
		GameRunner.key(GameRunner.LEFT);
		GameRunner.key(GameRunner.FIRE);
		waitForDialog(3);
		assertEquals(Localization.get("T17"), GameRunner.field(Dialog.class, GameRunner.overlay(), "text"));
		GameRunner.key(GameRunner.FIRE);
		waitForDialog(2);
		// the SMS buy: the billing stand-in does not send, its failure text is shown
		GameRunner.key(GameRunner.RIGHT);
		GameRunner.key(GameRunner.FIRE);
		// Cell.send answers not sent unless setSent(true) was called, so the level stays 0.
		GameRunner.answerDialog(4, 0);
		waitForDialog(6);
		assertEquals(Localization.get("sms_fail"), GameRunner.field(Dialog.class, GameRunner.overlay(), "text"));
		GameRunner.answerDialog(6, 0);
		assertEquals(0, shop.getGoodsLevel(7));

		// the key cursor walks the list and scrolls it
		GameRunner.keys(GameRunner.DOWN, 6);
		assertEquals(6, intField(shop, "cursorIndex"));
		assertTrue(intField(shop, "scrollPosition") > 0);
		GameRunner.keys(GameRunner.UP, 6);
		assertEquals(0, intField(shop, "cursorIndex"));
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the map again", onMap());

		// more levels, until the gold buys the sawmill
		final int goods = 7;
		// Bounded at six levels; if the gold still falls short, the purchase asserts below fail.
		for (int i = 0; i < 6 && shop.credit < TownGoodsScreen.getGoldCost(goods, 0); i++) {
			playStoryLevel();
		}
		int gold = shop.credit + GameState.moneyC;
		enterShop();
		while (((int[]) GameRunner.staticField(TownGoodsScreen.class, "goodsOrder"))[intField(shop, "cursorIndex")] != goods) {
			GameRunner.key(GameRunner.DOWN);
		}
		GameRunner.key(GameRunner.FIRE);
		// With enough gold, the goods dialog is id 1, not the id 2 shown when gold is short.
		waitForDialog(1);
		GameRunner.key(GameRunner.LEFT);
		GameRunner.key(GameRunner.FIRE);
		gold -= TownGoodsScreen.getGoldCost(goods, 0);
		assertEquals(1, shop.getGoodsLevel(goods));
		assertEquals(gold, shop.credit + GameState.moneyC);
		assertEquals(1, shop.purchaseCount);
		assertEquals(1, AchievementsScreen.itemStates[14][1]); // goods of group B bought

		// leaving and coming back shows the new level and the gold left
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the map again", onMap());
		enterShop();
		assertEquals(gold, intField(shop, "displayedGold"));
		assertEquals(1, shop.getGoodsLevel(goods));

		// what was bought and the hints seen were saved with the profile
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the map again", onMap());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
		// A new object is loaded, so the values checked next come from what was saved.
		GameState.loadProfile(GameState.currentSlot);
		assertNotSame(shop, GameState.player);
		assertEquals(1, GameState.player.getGoodsLevel(goods));
		assertEquals(gold, GameState.player.credit + GameState.moneyC);
		assertEquals(1, GameState.hintsShown[11]);
		assertEquals(1, GameState.hintsShown[14]);

		// a paid SMS (a test's own answer of the stand-in) raises the level and keeps it in montMarket
		Cell.setSent(true);
		GameRunner.selectMenu(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", onMap());
		enterShop();
		final int other = ((int[]) GameRunner.staticField(TownGoodsScreen.class, "goodsOrder"))[0];
		int level = GameState.player.getGoodsLevel(other) + 1;
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the goods dialog", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() instanceof GoodsDialog;
			}
		});
		GameRunner.key(GameRunner.RIGHT);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.answerDialog(4, 0);
		Cell.setSent(false);
		assertEquals(level, GameState.player.getGoodsLevel(other));
		assertEquals(level, GameState.montMarket[other]);
		RecordStore store = RecordStore.openRecordStore("montmarket", false);
		// Record 1 of "montmarket" holds one level per goods, indexed by goods number.
		assertEquals(level, new ByteReader(store.getRecord(1)).readIntArray()[other]);
		store.closeRecordStore();
	}

	@Test
	public void goodsLevelsUnlockWithStoryProgressAndSurviveSaving() {
		TownGoodsScreen shop = new TownGoodsScreen();
		shop.unlockGoodsForItem(9); // the first level of goods 4 and 6
		assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 0, 1 }, shop.wantedLevelsA);
		shop.unlockGoodsForItem(36);
		shop.unlockGoodsForItem(9); // an earlier step never lowers a level
		assertEquals(2, shop.wantedLevelsA[6]);
		// Goods 10 is index 3 of B (10 − 7) and goods 14 is index 1 of C (14 − 13), since A covers
		// goods 0 to 6, B 7 to 12 and C 13 to 15.
		shop.unlockGoodsForItem(35); // goods 10 level 2 and goods 14 level 4
		assertArrayEquals(new int[] { 0, 0, 0, 2, 0, 0 }, shop.wantedLevelsB);
		assertArrayEquals(new int[] { 0, 4, 0 }, shop.wantedLevelsC);
		shop.raiseGoodsLevel(14, 3);
		// A raise never lowers a level, so 3 then 1 leaves 3.
		shop.raiseGoodsLevel(14, 1);
		assertEquals(3, shop.getGoodsLevel(14));
		shop.credit = 321;
		shop.purchaseCount = 3;

		TownGoodsScreen copy = new TownGoodsScreen(shop.saveState());
		assertEquals(3, shop.boughtLevelsC[1]);
		assertEquals(321, copy.credit);
		assertEquals(3, copy.purchaseCount);
		assertArrayEquals(shop.wantedLevelsA, copy.wantedLevelsA);
		assertArrayEquals(shop.wantedLevelsB, copy.wantedLevelsB);
		assertArrayEquals(shop.wantedLevelsC, copy.wantedLevelsC);
		assertArrayEquals(new int[] { 0, 3, 0 }, copy.boughtLevelsC);
	}

	@Test
	public void goldIsTakenFromTheBoughtGoldFirstThenFromTheLevelGold() throws Exception {
		TownGoodsScreen shop = new TownGoodsScreen();
		Method pay = TownGoodsScreen.class.getDeclaredMethod("payGold", new Class[] { int.class });
		pay.setAccessible(true);
		shop.credit = 100;
		GameState.moneyC = 30;
		pay.invoke(shop, new Object[] { Integer.valueOf(20) });
		assertEquals(10, GameState.moneyC);
		assertEquals(100, shop.credit);
		// 10 comes from moneyC and the other 86 from credit: 100 − 86 = 14.
		pay.invoke(shop, new Object[] { Integer.valueOf(96) });
		assertEquals(0, GameState.moneyC);
		assertEquals(14, shop.credit);
		// moneyC is static and is reset so other tests start from zero.
		GameState.moneyC = 0;
	}

	// --- helpers (also used by AchievementsScreenTest) -----------------------------------------------------------

	/** From the story map: plays the level under the cursor with the arrows and fire, then answers the map's questions. */
	static void playStoryLevel() throws Exception {
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("a story level", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() instanceof LevelScreen && GameRunner.overlay() == null;
			}
		});
		final LevelScreen level = (LevelScreen) GameRunner.screen();
		// A separate board, so candidate swaps never touch the level's own board.
		Board scratch = new Board(5, 0, 0L, false);
		while (true) {
			GameRunner.waitFor("the board to settle", new GameRunner.Check() {
				public boolean holds() {
					return intField(level, "phase") == 0 || intField(level, "phase") == 5;
				}
			});
			// Phase 5 ends the level; phase 0 is when a move is taken.
			if (intField(level, "phase") == 5) {
				break;
			}
			// the swap that clears the most tiles, lowest first
			int[] cells = ((Board) GameRunner.field(LevelScreen.class, level, "board")).save();
			int best = 0, bx = 0, by = 0, down = 0;
			for (int i = 0; i < 128; i++) {
				// Bit 0 is the direction (1 = down), bits 1 to 3 are x and bits 4 to 6 are y. For
				// example, i = 37 gives d 1, x 2, y 2.
				int x = i >> 1 & 7, y = i >> 4, d = i & 1;
				if (x + 1 - d > 7 || y + d > 7) {
					continue;
				}
				scratch.load(cells, 0);
				// Tiles at STONE or above cannot be swapped.
				if (scratch.tiles[y][x] >= Board.STONE || scratch.tiles[y + d][x + 1 - d] >= Board.STONE) {
					continue;
				}
				scratch.swap(x, y, x + 1 - d, y + d);
				// A lower row breaks ties: three at y 5 scores 35 and beats three at y 2, which
				// scores 32. An equal score keeps the first swap found.
				int n = scratch.findRuns() * 10 + y;
				if (n > best && n >= 30) { // a run of three at least
					best = n;
					bx = x;
					by = y;
					down = d;
				}
			}
			assertTrue("a swap on the board", best > 0);
			while (intField(level, "cursorX") != bx) {
				GameRunner.key(intField(level, "cursorX") < bx ? GameRunner.RIGHT : GameRunner.LEFT);
			}
			while (intField(level, "cursorY") != by) {
				GameRunner.key(intField(level, "cursorY") < by ? GameRunner.DOWN : GameRunner.UP);
			}
			GameRunner.key(GameRunner.FIRE);
			// Fire picks the tile; the arrow then names the neighbour to swap it with.
			GameRunner.key(down == 1 ? GameRunner.DOWN : GameRunner.RIGHT);
		}
		while (GameRunner.screen() == level) {
			GameRunner.key(GameRunner.FIRE);
		}
		GameRunner.waitFor("the map after the level", onMap());
		GameRunner.frames(4);
		while (GameRunner.overlay() != null) {
			GameRunner.key(GameRunner.RIGHT); // the score questions: No
			GameRunner.key(GameRunner.FIRE);
			GameRunner.frames(2);
		}
	}

	/** The map's soft key opens the shop; a goods it suggests on its own is closed. */
	private static void enterShop() throws Exception {
		GameRunner.key(GameRunner.SOFT_LEFT);
		GameRunner.waitFor("the shop", screenIs(GameState.player));
		GameRunner.frames(2);
		// Closes a goods dialog that the shop opens on its own.
		if (GameRunner.overlay() instanceof GoodsDialog) {
			GameRunner.key(GameRunner.FIRE);
		}
		assertNull(GameRunner.overlay());
	}

	private static void waitForDialog(final int id) throws Exception {
		GameRunner.waitFor("dialog " + id, new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() != null && GameRunner.overlay().id == id;
			}
		});
	}

	static int intField(Object owner, String name) {
		return ((Integer) GameRunner.field(owner.getClass(), owner, name)).intValue();
	}

	static GameRunner.Check onMap() {
		return new GameRunner.Check() {
			public boolean holds() {
				return GameState.questGame != null && GameRunner.screen() == GameState.questGame;
			}
		};
	}

	/**
	 * Unlike StartupTest's version, a null screen never matches here.
	 */
	static GameRunner.Check screenIs(final Object screen) {
		return new GameRunner.Check() {
			public boolean holds() {
				return screen != null && GameRunner.screen() == screen;
			}
		};
	}
}
