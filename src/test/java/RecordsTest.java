/*
 * Round-trips three kinds of saved data through GameState's own save and load code: the montfree
 * store (every profile, the high score tables and shared flags), the montmarket store (bought
 * goods levels) and one player's record. Each test first brings the game to its language picker.
 * Then, inside one block synchronized on the canvas, it sets known values, saves them, overwrites
 * or clears them, and loads them back, reaching private load methods by reflection through
 * SaveResumeTest.call. The assertions then check what the load rebuilt.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Each record store written by GameState is read back by its own load code with every value kept. */
public class RecordsTest {

	@Test
	public void montefreeKeepsEveryPlayerEntryTheHighScoresAndTheSharedFlags() throws Exception {
		start();
		byte[] scores;
		synchronized (Gamelet.canvas) {
			Profile a = GameState.profiles[0];
			// Non-ASCII letters in the name check that the text encoding keeps them.
			a.name = "Zo\u00eb \u00dcnal-\u00c7";
			a.level = 1;
			a.score = 2;
			a.category = "cat";
			a.subtitle = "sub";
			a.enabled = true;
			a.rank = 1234;
			a.priority = 32000;
			Profile b = new Profile("Bob", 0);
			// visible and slot are set only on b, and rank only on a, so the assertions show that
			// each entry keeps its own fields.
			b.visible = true;
			b.slot = 7;
			GameState.profiles = new Profile[] { a, b };
			GameState.currentSlot = 1;
			GameState.currentProfile = b;
			// Table 2 gets a score; its serialized bytes, taken before saving, are compared with
			// the loaded tables.
			HighScoreScreen.insertScore(2, 4321);
			scores = HighScoreScreen.serialize();
			GameState.phase = 3;
			GameState.moneyA = 100000;
			// A negative value checks that the sign survives the record.
			GameState.moneyB = -5;
			GameState.moneyC = 77;
			GameState.soundMuted = true;
			GameState.unlocked = false;
			Input.inputSeed = 123456789;
			GameState.unlockedLevels = new boolean[40];
			GameState.unlockedLevels[39] = true;
			GameState.saveMontFree();

			// Every saved value is replaced by a different one (unlocked flips to true) so that
			// each assertion can pass only if loadMontFree restores it.
			GameState.profiles = null;
			GameState.currentProfile = null;
			GameState.currentSlot = 0;
			GameState.phase = 0;
			GameState.moneyA = GameState.moneyB = GameState.moneyC = 0;
			GameState.soundMuted = false;
			GameState.unlocked = true;
			Input.inputSeed = 0;
			GameState.unlockedLevels = null;
			// Empty high score tables before the load, as the restart helper builds them.
			new HighScoreScreen();
			SaveResumeTest.call("loadMontFree");
		}
		assertEquals(2, GameState.profiles.length);
		Profile a = GameState.profiles[0], b = GameState.profiles[1];
		assertEquals("Zo\u00eb \u00dcnal-\u00c7", a.name);
		assertEquals(1, a.level);
		assertEquals(2, a.score);
		assertEquals("cat", a.category);
		assertEquals("sub", a.subtitle);
		assertTrue(a.enabled);
		// a.visible, a.slot and b.rank were never set above; the loaded entries hold false and -1
		// for them.
		assertFalse(a.visible);
		assertEquals(1234, a.rank);
		assertEquals(-1, a.slot);
		assertEquals(32000, a.priority);
		assertEquals("Bob", b.name);
		assertTrue(b.visible);
		assertEquals(-1, b.rank);
		assertEquals(7, b.slot);
		assertEquals(1, GameState.currentSlot);
		assertSame(b, GameState.currentProfile);
		assertArrayEquals(scores, HighScoreScreen.serialize());
		assertEquals(4321, ((int[][]) GameRunner.staticField(HighScoreScreen.class, "scores"))[2][0]);
		assertEquals(3, GameState.phase);
		assertEquals(100000, GameState.moneyA);
		assertEquals(-5, GameState.moneyB);
		assertEquals(77, GameState.moneyC);
		assertTrue(GameState.soundMuted);
		assertFalse(GameState.unlocked);
		assertEquals(123456789, Input.inputSeed);
		assertEquals(40, GameState.unlockedLevels.length);
		// Only index 39 was set, so index 0 must come back false.
		assertTrue(GameState.unlockedLevels[39] && !GameState.unlockedLevels[0]);
	}

	@Test
	public void montmarketStartsEmptyThenKeepsTheBoughtGoodsLevelsEveryNewPlayerGets() throws Exception {
		start();
		synchronized (Gamelet.canvas) {
			// With the store deleted, loading meets the missing-store case and must yield 16
			// zeros.
			RecordStore.deleteRecordStore("montmarket");
			GameState.montMarket = null;
			SaveResumeTest.call("loadMontMarket");
			assertArrayEquals(new int[16], GameState.montMarket);
			GameState.montMarket[0] = 4;
			GameState.montMarket[12] = 2;
			GameState.montMarket[15] = 3;
			// createMontMarket is called after the three entries are set, and the reload must
			// return them.
			GameState.createMontMarket();
			GameState.montMarket = null;
			SaveResumeTest.call("loadMontMarket");
			SaveResumeTest.call("resetState"); // a new player's goods
		}
		int[] market = new int[16];
		market[0] = 4;
		market[12] = 2;
		market[15] = 3;
		assertArrayEquals(market, GameState.montMarket);
		// Market entries 0, 12 and 15 land in boughtLevelsA[0], boughtLevelsB[5] and
		// boughtLevelsC[2]; 9 is their sum, 4 + 2 + 3.
		assertEquals(4, GameState.player.boughtLevelsA[0]);
		assertEquals(2, GameState.player.boughtLevelsB[5]);
		assertEquals(3, GameState.player.boughtLevelsC[2]);
		assertEquals(9, GameState.player.purchaseCount);
	}

	@Test
	public void aPlayersRecordKeepsSettingsAwardsGamesGoodsAndCounters() throws Exception {
		start();
		byte[] quest = new LevelMapScreen(0).saveState();
		// Distinct values make any swap of two counters fail the final array comparison.
		int[] counters = { 11, 22, 33, 4, 5, 6, 7, 8, 9, 10, 12, 13 };
		synchronized (Gamelet.canvas) {
			GameState.settings = new byte[] { 0, 1, 0, 0, 50, 70 };
			AchievementsScreen.itemStates[3] = new int[] { 1, 7 };
			AchievementsScreen.itemStates[28] = new int[] { 0, 99 };
			GameState.questData = quest;
			GameState.endlessData = null;
			GameState.puzzleData = new byte[] { 1, 2, 3 };
			GameState.player.credit = 1234;
			GameState.player.boughtLevelsA[1] = 2;
			GameState.player.wantedLevelsA[1] = 3;
			GameState.hintsShown[10] = 1;
			setCounters(counters);
			GameState.saveProfile(GameState.currentSlot);

			// The settings are overwritten with the restart defaults, so only the loaded record
			// can bring back {0, 1, 0, 0, 50, 70}.
			GameState.settings = new byte[] { 1, 1, 1, -1, 100, 100 };
			SaveResumeTest.call("resetState");
			// A non-null value before the load checks that a saved null comes back null instead of
			// being left as found.
			GameState.endlessData = new byte[1];
			GameState.loadProfile(GameState.currentSlot);
		}
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 50, 70 }, GameState.settings);
		assertArrayEquals(new int[] { 1, 7 }, AchievementsScreen.itemStates[3]);
		assertArrayEquals(new int[] { 0, 99 }, AchievementsScreen.itemStates[28]);
		assertArrayEquals(quest, GameState.questData);
		assertNull(GameState.endlessData);
		assertArrayEquals(new byte[] { 1, 2, 3 }, GameState.puzzleData);
		assertEquals(1234, GameState.player.credit);
		assertEquals(2, GameState.player.boughtLevelsA[1]);
		assertEquals(3, GameState.player.wantedLevelsA[1]);
		assertEquals(1, GameState.hintsShown[10]);
		// The order here matches setCounters' index order.
		assertArrayEquals(counters, new int[] { GameState.score, GameState.bonus, GameState.combo, GameState.excellentCount, GameState.goodCount,
				GameState.passedCount, GameState.storyProgress, GameState.bestEndlessScore, GameState.puzzlesPlayed, GameState.storySeconds, GameState.lastEndless, GameState.puzzleSeconds });
	}

	static void setCounters(int[] c) {
		GameState.score = c[0];
		GameState.bonus = c[1];
		GameState.combo = c[2];
		GameState.excellentCount = c[3];
		GameState.goodCount = c[4];
		GameState.passedCount = c[5];
		GameState.storyProgress = c[6];
		GameState.bestEndlessScore = c[7];
		GameState.puzzlesPlayed = c[8];
		GameState.storySeconds = c[9];
		GameState.lastEndless = c[10];
		GameState.puzzleSeconds = c[11];
	}

	/** The game up to its language picker, where it waits and writes nothing more on its own. */
	static void start() throws Exception {
		GameRunner.start();
		GameRunner.waitFor("the language picker", new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == 8;
			}
		});
	}
}
