import static org.junit.Assert.*;

import org.junit.Test;

/** The locked modes' SMS offer, an endless game played to its end, a puzzle that runs out of moves. */
public class EndlessPuzzleTest {

	@Test
	public void lockedModesStayLockedThenEndlessEndsAndAPuzzleRunsOutOfMoves() throws Exception {
		LevelTest.toMainMenu();

		// locked: the SMS offer, buying, the billing stand-in answers unpaid: the failure text, still locked
		for (int mode = 1; mode <= 2; mode++) {
			LevelTest.select(mode);
			GameRunner.key(GameRunner.FIRE);
			// Dialog ids follow the mode: mode 1 answers 12 and then 14, mode 2 answers 13 and
			// then 15. Button 0 goes on towards buying.
			LevelTest.answerDialog(11 + mode, 0);
			LevelTest.answerDialog(13 + mode, 0);
			GameRunner.waitFor("the SMS failure", dialogIs(16));
			assertEquals(Localization.get("sms_fail"), GameRunner.field(Dialog.class, GameRunner.overlay(), "text"));
			LevelTest.answerDialog(16, 0);
			// Opens the offer again and declines it with its second button, so the mode is left
			// locked and the next pass starts from the main menu.
			GameRunner.key(GameRunner.FIRE);
			LevelTest.answerDialog(11 + mode, 1);
		}
		assertFalse(GameState.unlocked || GameState.soundMuted);

		// endless (open, as after both bonus puzzles): a board that gets no new tiles soon has no swap left
		GameState.currentProfile.score = 2;
		LevelTest.select(1);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("an endless game", LevelTest.levelShown());
		LevelScreen endless = (LevelScreen) GameRunner.screen();
		// With refill off, cleared cells get no new tiles, so the board drains until no swap is
		// left. With refill on, playOut could keep finding swaps and never reach phase 5.
		java.lang.reflect.Field refill = Board.class.getDeclaredField("refill");
		refill.setAccessible(true);
		refill.setBoolean(LevelTest.board(endless), false);
		playOut(endless);
		assertFalse(LevelTest.board(endless).hasSwap());
		assertTrue(endless.score > 0 && endless.secondsPlayed > 0);
		ResultDialog result = (ResultDialog) GameRunner.overlay();
		assertEquals(Localization.get("T524"), GameRunner.field(Dialog.class, result, "title"));
		// -1 matches the allowedSteps of an endless game: it has no step limit.
		assertEquals(-1, field(result, "limitValue"));
		assertEquals(endless.score, GameState.bonus);
		assertEquals(endless.score, GameState.bestEndlessScore);
		assertEquals(endless.score, ((int[][]) GameRunner.staticField(HighScoreScreen.class, "scores"))[1][0]);
		LevelTest.leaveResult();
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		assertEquals(endless.secondsPlayed, GameState.lastEndless);
		assertNull(GameState.endlessData);
		// nothing to continue: a new game at once
		LevelTest.select(1);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("a new endless game", LevelTest.levelShown());
		assertNotSame(endless, GameRunner.screen());
		assertEquals(0, GameState.bonus);
		// help from the pause menu and back, then quit: the main menu, not the help pages
		Object again = GameRunner.screen();
		GameRunner.key(GameRunner.SOFT_RIGHT);
		LevelTest.answerDialog(1, 1);
		GameRunner.waitFor("the help pages", LevelTest.helpShown());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the endless game again", LevelTest.screenIs(again));
		GameRunner.key(GameRunner.SOFT_RIGHT);
		LevelTest.answerDialog(1, 2);
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		// State 2 of the main screen is its menu. The help pages are state 4.
		assertEquals(2, SelectorScreen.count);

		// puzzle 2 (index 1), played with swaps that are not its solution, runs out of moves unsolved
		LevelTest.select(2);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the puzzle map", LevelTest.screenIs(GameState.puzzleGame));
		// Lets the map run a few frames before its keys, as the other map entries do. RIGHT then
		// moves the cursor from index 0 to index 1.
		GameRunner.frames(4);
		GameRunner.key(GameRunner.RIGHT);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("puzzle 2", LevelTest.levelShown());
		LevelScreen puzzle = (LevelScreen) GameRunner.screen();
		assertEquals(1, puzzle.levelIndex);
		// A puzzle allows exactly as many steps as its layout has solution moves.
		assertEquals(MapData.levelLayout[1].length, puzzle.allowedSteps);
		playOut(puzzle);
		assertFalse(LevelTest.board(puzzle).isCleared());
		assertEquals(puzzle.allowedSteps, puzzle.stepsTaken);
		// 3 is the failing grade, the same code a quit level gets.
		assertEquals(3, puzzle.exitCode);
		assertEquals(Localization.get("T613"), puzzle.nameText);
		result = (ResultDialog) GameRunner.overlay();
		assertEquals(puzzle.allowedSteps, field(result, "countTarget"));
		assertEquals(puzzle.allowedSteps, field(result, "limitValue"));
		assertEquals(100, field(result, "thirdTarget"));
		LevelTest.leaveResult();
		GameRunner.waitFor("the puzzle map again", LevelTest.screenIs(GameState.puzzleGame));
		// -1 marks the puzzle as not passed. A failed try leaves it that way.
		assertEquals(-1, GameState.puzzleGame.levelStatus[1]);
		assertEquals(0, GameState.puzzlesPlayed);
		assertEquals(0, GameState.combo);
		assertEquals(7, GameState.puzzleGame.progress);
		assertNull(GameState.puzzleGame.currentLevel);
	}

	/** Makes the last swap the board offers (empty cells and stones cannot move) until the level ends. */
	static void playOut(LevelScreen level) throws Exception {
		// Phase 5 is the level's end, with its result dialog shown.
		while (LevelTest.phase(level) != 5) {
			Board board = LevelTest.board(level);
			// 112 rows is every neighbour pair on 8×8: 8×7 horizontal plus 7×8 vertical = 56 + 56.
			int[][] tiles = new int[8][], mask = new int[8][8], swaps = new int[112][3];
			for (int y = 0; y < 8; y++) {
				tiles[y] = (int[]) board.tiles[y].clone();
				for (int x = 0; x < 8; x++) {
					// -1 keeps empty cells and stones out of the listed swaps.
					mask[y][x] = tiles[y][x] == Board.EMPTY || tiles[y][x] == Board.STONE ? -1 : 0;
				}
			}
			new MoveSolver(8).listSwaps(tiles, mask, swaps);
			int k = 0;
			// The list ends at a row whose y is negative. This expects row 0 to hold a swap, and k
			// stops on the last real entry.
			while (swaps[k + 1][0] >= 0) {
				k++;
			}
			int y = swaps[k][0], x = swaps[k][1];
			// MoveSolver's direction 0 pairs the tile with its right neighbour, and 1 with the one
			// below. The array is {x, y, x2, y2}.
			LevelTest.swap(level, new int[] { x, y, x + (swaps[k][2] == 0 ? 1 : 0), y + (swaps[k][2] == 1 ? 1 : 0) });
			LevelTest.waitIdle(level);
		}
	}

	static int field(Object owner, String name) {
		return ((Integer) GameRunner.field(owner.getClass(), owner, name)).intValue();
	}

	static GameRunner.Check dialogIs(final int id) {
		return new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() != null && GameRunner.overlay().id == id;
			}
		};
	}
}
