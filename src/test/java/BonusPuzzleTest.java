import static org.junit.Assert.*;

import org.junit.Test;

/** The bonus puzzle of the first story row: opened from the map, left and resumed, solved, booked by the map; then a level needing goods. */
public class BonusPuzzleTest {

	@Test
	public void theFirstRowsBonusPuzzleIsSolvedAndBooked() throws Exception {
		LevelTest.toMainMenu();
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		// as if the first row of levels were played: the map's cursor waits on row 0's header, which opens the bonus puzzle
		GameState.questGame.progress = 8;
		for (int i = 0; i < 8; i++) {
			GameState.questGame.levelStatus[i] = 1;
		}
		GameRunner.frames(4);
		// Leaving and reopening the map makes it place its cursor from the new progress.
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map again", LevelTest.screenIs(GameState.questGame));
		GameRunner.frames(4);
		assertEquals(43, ((Integer) GameRunner.field(LevelMapScreen.class, GameState.questGame, "cursorIndex")).intValue());
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the bonus puzzle", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() instanceof BonusPuzzleScreen;
			}
		});
		BonusPuzzleScreen puzzle = (BonusPuzzleScreen) GameRunner.screen();
		assertEquals(4, puzzle.chapter); // row 0
		assertEquals(16, puzzle.tiles.length);
		assertTrue(puzzle.result < 0);

		// one wrong turn, then leave: the map offers to resume it
		int a = 0, b = 1;
		// Picks a second card with another picture, so the turn is a miss.
		while (puzzle.tiles[b] == puzzle.tiles[a]) {
			b++;
		}
		turn(puzzle, a);
		turn(puzzle, b);
		assertEquals(1, puzzle.score);
		// Leaving only once the cards are face down again.
		GameRunner.waitFor("the cards to turn back", new GameRunner.Check() {
			public boolean holds() {
				return ((BonusPuzzleScreen) GameRunner.screen()).stage == 0;
			}
		});
		GameRunner.key(GameRunner.SOFT_RIGHT);
		LevelTest.answerDialog(2, 0); // resume? yes
		GameRunner.waitFor("the bonus puzzle again", LevelTest.screenIs(puzzle));

		// a frame stalled over 4 s: the game is saved and the main menu shown; the map offers the puzzle again
		synchronized (Gamelet.canvas) {
			Thread.sleep(4500);
		}
		GameRunner.waitFor("the main menu after a stall", LevelTest.screenIs(GameState.mainScreen));
		GameRunner.frames(4);
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(2, 0);
		GameRunner.waitFor("the bonus puzzle after the stall", LevelTest.screenIs(puzzle));

		// a saved puzzle comes back from its chapter and flags, also when saved again before it is resumed
		byte[] saved = new LevelMapScreen(GameState.questGame.saveState()).saveState();
		byte[] blob = (byte[]) GameRunner.field(LevelMapScreen.class, new LevelMapScreen(saved), "savedPuzzleData");
		BonusPuzzleScreen copy = new BonusPuzzleScreen(blob);
		assertEquals(puzzle.chapter, copy.chapter);
		assertEquals(1, copy.score);
		assertArrayEquals(puzzle.tiles, copy.tiles);

		// Each of the 8 pictures lies on two cards; turning both copies of one picture in turn
		// matches every pair.
		for (int picture = 0; picture < puzzle.tiles.length / 2; picture++) {
			for (int k = 0; k < puzzle.tiles.length; k++) {
				if (puzzle.tiles[k] == picture) {
					turn(puzzle, k);
				}
			}
		}
		assertEquals(100, puzzle.completion);
		// 16 cards make 8 pairs, so the result is 9.
		assertEquals(1 + puzzle.tiles.length / 2, puzzle.result);
		assertEquals(1, GameRunner.field(ResultDialog.class, GameRunner.overlay(), "mode")); // the bonus layout
		GameState.questGame.progress = 9; // as if level 9 were played too
		GameState.questGame.levelStatus[8] = 2;
		LevelTest.leaveResult();
		GameRunner.waitFor("the map after the bonus puzzle", LevelTest.screenIs(GameState.questGame));
		assertEquals(0, GameState.questGame.bonusStatus[0]);
		assertEquals(1, GameState.currentProfile.score); // endless open
		assertNotNull(((int[][]) GameRunner.field(LevelMapScreen.class, GameState.questGame, "cursorPoints"))[11]); // level 9 open
		LevelTest.answerDialog(0, 0);

		// level 10 needs goods the player lacks: they are shown over the map, then a hint at the shop button, then the shop
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the goods needed", () -> GameRunner.overlay() instanceof GoodsNeededDialog && GameRunner.screen() == GameState.questGame);
		LevelTest.answerDialog(5, 0);
		LevelTest.answerDialog(6, 0);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(5, 0);
		GameRunner.waitFor("the town shop", LevelTest.screenIs(GameState.player));
	}

	static void turn(BonusPuzzleScreen puzzle, int k) throws Exception {
		int columns = ((Integer) GameRunner.field(BonusPuzzleScreen.class, puzzle, "columns")).intValue();
		// Column is cursor % columns, row cursor / columns: with 4 columns card 6 is row 1, column
		// 2.
		while (cursor(puzzle) % columns < k % columns) {
			GameRunner.key(GameRunner.RIGHT);
		}
		while (cursor(puzzle) % columns > k % columns) {
			GameRunner.key(GameRunner.LEFT);
		}
		while (cursor(puzzle) / columns < k / columns) {
			GameRunner.key(GameRunner.DOWN);
		}
		while (cursor(puzzle) / columns > k / columns) {
			GameRunner.key(GameRunner.UP);
		}
		GameRunner.key(GameRunner.FIRE);
	}

	static int cursor(BonusPuzzleScreen puzzle) {
		return ((Integer) GameRunner.field(BonusPuzzleScreen.class, puzzle, "cursor")).intValue();
	}
}
