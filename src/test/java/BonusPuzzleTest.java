import static org.junit.Assert.*;

import org.junit.Test;

/** The bonus puzzle of the first story row: opened from the map, left and resumed, solved, booked by the map. */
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
				return GameRunner.screen() instanceof GameplayScreen;
			}
		});
		GameplayScreen puzzle = (GameplayScreen) GameRunner.screen();
		assertEquals(4, puzzle.chapter); // row 0
		assertEquals(16, puzzle.tiles.length);
		assertTrue(puzzle.result < 0);

		// one wrong turn, then leave: the map offers to resume it
		int a = 0, b = 1;
		while (puzzle.tiles[b] == puzzle.tiles[a]) {
			b++;
		}
		turn(puzzle, a);
		turn(puzzle, b);
		assertEquals(1, puzzle.score);
		GameRunner.waitFor("the cards to turn back", new GameRunner.Check() {
			public boolean holds() {
				return ((GameplayScreen) GameRunner.screen()).stage == 0;
			}
		});
		GameRunner.key(GameRunner.SOFT_RIGHT);
		LevelTest.answerDialog(2, 0); // resume? yes
		GameRunner.waitFor("the bonus puzzle again", LevelTest.screenIs(puzzle));

		// a saved puzzle comes back from its chapter and flags
		byte[] saved = GameState.questGame.saveState();
		byte[] blob = (byte[]) GameRunner.field(LevelMapScreen.class, new LevelMapScreen(saved), "savedPuzzleData");
		GameplayScreen copy = new GameplayScreen(blob);
		assertEquals(puzzle.chapter, copy.chapter);
		assertEquals(1, copy.score);
		assertArrayEquals(puzzle.tiles, copy.tiles);

		for (int picture = 0; picture < puzzle.tiles.length / 2; picture++) {
			for (int k = 0; k < puzzle.tiles.length; k++) {
				if (puzzle.tiles[k] == picture) {
					turn(puzzle, k);
				}
			}
		}
		assertEquals(100, puzzle.completion);
		assertEquals(1 + puzzle.tiles.length / 2, puzzle.result);
		assertTrue(GameRunner.overlay() instanceof ResultScreen);
		LevelTest.leaveResult();
		GameRunner.waitFor("the map after the bonus puzzle", LevelTest.screenIs(GameState.questGame));
		assertEquals(0, GameState.questGame.bonusStatus[0]);
	}

	static void turn(GameplayScreen puzzle, int k) throws Exception {
		int columns = ((Integer) GameRunner.field(GameplayScreen.class, puzzle, "columns")).intValue();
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

	static int cursor(GameplayScreen puzzle) {
		return ((Integer) GameRunner.field(GameplayScreen.class, puzzle, "cursor")).intValue();
	}
}
