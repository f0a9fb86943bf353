import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A story level, a puzzle and an endless game played through the game's own keys. */
public class LevelTest {

	@Test
	public void storyPuzzleAndEndlessPlayThroughAndHandBack() throws Exception {
		toMainMenu();

		// story: the map, then level 1 (the cursor starts on it)
		select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", screenIs(GameState.questGame));
		GameRunner.frames(4);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("level 1", levelShown());
		final LevelScreen level = (LevelScreen) GameRunner.screen();
		assertEquals(0, level.levelIndex);
		assertEquals(QuestData.records[0][0], level.allowedSteps);

		// the pause menu: resume
		GameRunner.key(GameRunner.SOFT_RIGHT);
		answerDialog(1, 0);

		// a swap that makes no run is undone and not counted
		Board board = board(level);
		int[] before = board.save();
		int[] wrong = wrongSwap(board);
		// A board where every neighbour swap makes a run gives null, and then this check is
		// skipped.
		if (wrong != null) {
			swap(level, wrong);
			waitIdle(level);
			assertArrayEquals(before, board.save());
			assertEquals(0, level.stepsTaken);
		}

		// two moves, then help from the pause menu and back: the same level resumes as it was
		play(level, 2);
		assertEquals(2, level.stepsTaken);
		int score = level.score;
		int[] tiles = board.save();
		// the map's save keeps a level not resumed yet (a restart, then a save before the resume answer)
		byte[] saved = (byte[]) GameRunner.field(LevelMapScreen.class, new LevelMapScreen(new LevelMapScreen(GameState.questGame.saveState()).saveState()), "savedLevelData");
		GameRunner.key(GameRunner.SOFT_RIGHT);
		answerDialog(1, 1);
		GameRunner.waitFor("the help pages", helpShown());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the level again", screenIs(level));
		// -1 is the exit code of a level still running.
		assertEquals(-1, level.exitCode);
		assertEquals(score, level.score);
		assertArrayEquals(tiles, board.save());

		// a saved level restores where it was
		LevelScreen copy = new LevelScreen(GameState.player, saved);
		assertEquals(0, copy.levelIndex);
		assertEquals(score, copy.score);
		assertEquals(2, copy.stepsTaken);
		assertArrayEquals(tiles, board(copy).save());

		// play to the end: the result, then back to the map, which books the grade
		play(level, 1000);
		ResultDialog result = (ResultDialog) GameRunner.overlay();
		int grade = level.exitCode;
		int[] marks = QuestData.records[0];
		// Higher marks give better grades. A score of at least marks[3] is grade 0, at least
		// marks[2] is 1, at least marks[1] is 2, and anything lower is 3.
		assertEquals(level.score >= marks[3] ? 0 : level.score >= marks[2] ? 1 : level.score >= marks[1] ? 2 : 3, grade);
		assertEquals(level.allowedSteps, level.stepCount);
		GameRunner.key(GameRunner.FIRE); // the story rows at their final values
		int[] rows = { level.goldWon, level.maxCombo, level.hitRate, level.tilesCleared, level.stepCount };
		for (int i = 0; i < rows.length; i++) {
			String name = new String[] { "firstText", "secondText", "thirdText", "fourthText", "fifthText" }[i];
			assertEquals(name, Integer.toString(rows[i]), GameRunner.field(ResultDialog.class, result, name));
		}
		assertNull(level.saveState());
		leaveResult();
		GameRunner.waitFor("the map after the level", screenIs(GameState.questGame));
		assertTrue("level 1 passed", grade < 3);
		assertEquals(grade, GameState.questGame.levelStatus[0]);
		assertEquals(1, GameState.questGame.progress);
		assertEquals(level.score, GameState.score);
		// The credit is read backwards from index 6: grade 0 pays records[0][6], grade 2 pays
		// records[0][4].
		assertEquals(QuestData.records[0][6 - grade], GameState.player.credit);
		assertEquals(GameState.score, ((int[][]) GameRunner.staticField(HighScoreScreen.class, "scores"))[0][0]);
		assertEquals(1, AchievementsScreen.itemStates[9][1]); // levels passed in a row
		assertNotNull(((int[][]) GameRunner.field(LevelMapScreen.class, GameState.questGame, "cursorPoints"))[4]); // level 2 open
		assertNull(GameState.questGame.currentLevel);
		dismissDialogs();

		// level 2, quit from its pause menu: dropped (nothing to resume), and the run of passed levels is broken
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("level 2", levelShown());
		LevelScreen second = (LevelScreen) GameRunner.screen();
		play(second, 1);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		answerDialog(1, 2);
		GameRunner.waitFor("the map after quitting", screenIs(GameState.questGame));
		// A quit level gets exit code 3, the same as a failed one.
		assertEquals(3, second.exitCode);
		assertEquals(1, GameState.questGame.progress);
		assertEquals(0, AchievementsScreen.itemStates[9][1]);
		// A few frames first, so the map's handling of the quit has run before its fields are
		// checked.
		GameRunner.frames(4);
		assertNull(GameState.questGame.currentLevel);
		assertNull(GameRunner.overlay());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));

		// puzzle 1 (bought as a test's own call), solved with its reference solution
		GameState.soundMuted = true;
		select(2);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the puzzle map", screenIs(GameState.puzzleGame));
		GameRunner.frames(4);
		// With slots 1 to 7 already marked, solving slot 0 completes the row of eight. That is why
		// puzzlesPlayed is 8 and progress changes.
		for (int i = 1; i < 8; i++) {
			GameState.puzzleGame.levelStatus[i] = 1; // as if the rest of the first row were played
		}
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("puzzle 1", levelShown());
		final LevelScreen puzzle = (LevelScreen) GameRunner.screen();
		assertEquals(0, puzzle.levelIndex);
		byte[][] solution = MapData.levelLayout[0];
		assertEquals(solution.length, puzzle.allowedSteps);
		for (int m = 0; m < solution.length; m++) {
			int x = solution[m][0], y = solution[m][1], t = solution[m][2];
			// The layout's directions are 0 right, 1 left, 2 down, 3 up. This differs from
			// MoveSolver's 0 right, 1 down.
			swap(puzzle, new int[] { x, y, x + (t == 0 ? 1 : t == 1 ? -1 : 0), y + (t == 2 ? 1 : t == 3 ? -1 : 0) });
			waitIdle(puzzle);
		}
		assertTrue(board(puzzle).isCleared());
		assertEquals(0, puzzle.exitCode);
		assertTrue(GameRunner.overlay() instanceof ResultDialog);
		leaveResult();
		GameRunner.waitFor("the puzzle map after the puzzle", screenIs(GameState.puzzleGame));
		assertEquals(0, GameState.puzzleGame.levelStatus[0]);
		assertEquals(puzzle.score, GameState.combo);
		assertEquals(puzzle.score, ((int[][]) GameRunner.staticField(HighScoreScreen.class, "scores"))[2][0]);
		assertEquals(8, GameState.puzzlesPlayed);
		assertEquals(15, GameState.puzzleGame.progress); // a row of eight played opens the next
		assertEquals(1, AchievementsScreen.itemStates[20][1]);
		assertEquals(1, AchievementsScreen.itemStates[22][1]); // puzzles at grade 0
		dismissDialogs();
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));

		// endless (bought as a test's own call): two moves, quit, continue where it was
		GameState.unlocked = true;
		select(1);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("an endless game", levelShown());
		LevelScreen endless = (LevelScreen) GameRunner.screen();
		assertSame(GameState.endlessGame, endless);
		assertEquals(-1, endless.allowedSteps);
		play(endless, 2);
		int endlessScore = endless.score;
		assertEquals(endlessScore, GameState.bonus);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		answerDialog(1, 2);
		GameRunner.waitFor("the main menu after quitting", screenIs(GameState.mainScreen));
		assertNotNull(GameState.endlessData);
		select(1);
		GameRunner.key(GameRunner.FIRE);
		// Dialog 0 offers to continue the saved game; its first button continues.
		answerDialog(0, 0); // continue the saved game
		GameRunner.waitFor("the endless game again", levelShown());
		LevelScreen again = (LevelScreen) GameRunner.screen();
		assertEquals(endlessScore, again.score);
		assertEquals(2, again.stepsTaken);
	}

	// --- playing ---------------------------------------------------------------------------------------------

	static Board board(LevelScreen level) {
		return (Board) GameRunner.field(LevelScreen.class, level, "board");
	}

	static int phase(LevelScreen level) {
		return ((Integer) GameRunner.field(LevelScreen.class, level, "phase")).intValue();
	}

	static void waitIdle(final LevelScreen level) throws Exception {
		GameRunner.waitFor("the board to settle", new GameRunner.Check() {
			public boolean holds() {
				int p = phase(level);
				return p == 0 || p == 5 && GameRunner.overlay() != null;
			}
		});
	}

	/** Makes up to {@code moves} matching swaps (the one clearing most, lowest first), stopping when the level ends. */
	static void play(LevelScreen level, int moves) throws Exception {
		for (int i = 0; i < moves && phase(level) != 5; i++) {
			waitIdle(level);
			if (phase(level) == 5) {
				break;
			}
			int[][] swaps = new int[112][3];
			Board board = board(level), scratch = new Board(5, 0, 0L, false);
			// The solver works on copied rows, so the live board is not touched.
			int[][] tiles = new int[Board.SIZE][];
			for (int y = 0; y < Board.SIZE; y++) {
				tiles[y] = (int[]) board.tiles[y].clone();
			}
			new MoveSolver(8).listSwaps(tiles, new int[8][8], swaps);
			int[] best = null;
			for (int k = 0, most = 0; k < swaps.length && swaps[k][0] >= 0; k++) {
				int y = swaps[k][0], x = swaps[k][1];
				int[] s = { x, y, x + (swaps[k][2] == 0 ? 1 : 0), y + (swaps[k][2] == 1 ? 1 : 0) };
				// Reloads the live board before every trial, so each swap is tried on the same
				// position.
				scratch.load(board.save(), 0);
				scratch.swap(s[0], s[1], s[2], s[3]);
				if (scratch.findRuns() * 8 + y > most) {
					most = scratch.findRuns() * 8 + y;
					best = s;
				}
			}
			swap(level, best);
			waitIdle(level);
		}
	}

	/** A swap of two neighbours that makes no run, or null. */
	static int[] wrongSwap(Board board) {
		for (int y = 0; y < Board.SIZE; y++) {
			for (int x = 0; x + 1 < Board.SIZE; x++) {
				// Swaps on the live board and swaps back at once, leaving the tiles as they were.
				board.swap(x, y, x + 1, y);
				boolean run = board.findRuns() > 0;
				board.swap(x, y, x + 1, y);
				// Equal neighbours are skipped: swapping them changes nothing, so the undo could
				// not be seen.
				if (!run && board.tiles[y][x] != board.tiles[y][x + 1]) {
					return new int[] { x, y, x + 1, y };
				}
			}
		}
		return null;
	}

	/** Moves the key cursor to {x, y}, selects the tile with FIRE and swaps it with the arrow to {x2, y2}. */
	static void swap(LevelScreen level, int[] s) throws Exception {
		// Moves along x first, then y, reading the cursor again after each key.
		while (cursor(level, "cursorX") != s[0]) {
			GameRunner.key(cursor(level, "cursorX") < s[0] ? GameRunner.RIGHT : GameRunner.LEFT);
		}
		while (cursor(level, "cursorY") != s[1]) {
			GameRunner.key(cursor(level, "cursorY") < s[1] ? GameRunner.DOWN : GameRunner.UP);
		}
		GameRunner.key(GameRunner.FIRE);
		// The arrow comes from where {x2, y2} lies relative to {x, y}.
		GameRunner.key(s[2] > s[0] ? GameRunner.RIGHT : s[2] < s[0] ? GameRunner.LEFT : s[3] > s[1] ? GameRunner.DOWN : GameRunner.UP);
	}

	static int cursor(LevelScreen level, String name) {
		return ((Integer) GameRunner.field(LevelScreen.class, level, name)).intValue();
	}

	/** Answers the map's dialogs (score submission ...) with their last button. */
	static void dismissDialogs() throws Exception {
		GameRunner.frames(4);
		while (GameRunner.overlay() != null) {
			// Two RIGHT presses reach the third button, the last one of a three-button dialog.
			GameRunner.keys(GameRunner.RIGHT, 2);
			GameRunner.key(GameRunner.FIRE);
			GameRunner.frames(2);
		}
	}

	static void leaveResult() throws Exception {
		final Object shown = GameRunner.screen();
		// Keeps pressing FIRE until the screen changes. An earlier FIRE may only show the result
		// rows at their final values.
		while (GameRunner.screen() == shown) {
			GameRunner.key(GameRunner.FIRE);
			GameRunner.frames(2);
		}
	}

	// --- screens ---------------------------------------------------------------------------------------------

	static GameRunner.Check screenIs(final Object screen) {
		return new GameRunner.Check() {
			public boolean holds() {
				// A null expected screen never matches, even while no screen is shown yet.
				return GameRunner.screen() == screen && screen != null;
			}
		};
	}

	static GameRunner.Check levelShown() {
		return new GameRunner.Check() {
			public boolean holds() {
				// An open overlay means the level is not yet playable by keys.
				return GameRunner.screen() instanceof LevelScreen && GameRunner.overlay() == null;
			}
		};
	}

	static GameRunner.Check helpShown() {
		return new GameRunner.Check() {
			public boolean holds() {
				// State 4 of the main screen is the help pages.
				return GameRunner.screen() == GameState.mainScreen && SelectorScreen.count == 4;
			}
		};
	}

	static void toMainMenu() throws Exception {
		GameRunner.start();
		GameRunner.waitFor("the language picker", new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == 8;
			}
		});
		GameRunner.key(GameRunner.FIRE);
		answerDialog(2, 0);
		GameRunner.waitFor("the name entry", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.current() instanceof TextBox;
			}
		});
		((TextBox) GameRunner.current()).setString("Tester");
		GameRunner.command(Command.OK);
		answerDialog(1, 0);
		answerDialog(3, 1);
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
	}

	static void answerDialog(final int id, int button) throws Exception {
		GameRunner.waitFor("dialog " + id, new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() != null && GameRunner.overlay().id == id && GameRunner.current() == Gamelet.canvas;
			}
		});
		GameRunner.keys(GameRunner.RIGHT, button);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("dialog " + id + " to close", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() == null || GameRunner.overlay().id != id;
			}
		});
	}

	static void select(int action) throws Exception {
		ListWidget menu = (ListWidget) GameRunner.field(MainScreen.class, GameState.mainScreen, "menuList");
		int row = 0;
		while (menu.rows[row][1] != action) {
			row++;
		}
		while (menu.selected != row) {
			GameRunner.key(menu.selected < row ? GameRunner.DOWN : GameRunner.UP);
		}
	}
}
