import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * A story level's score goes to the local table and, through the game's client, to the score-server
 * stand-in (stubs/ScoreServer.java on the test JAD's port 18181), whose table the high-score screen shows online.
 */
public class OnlineScoresTest {

	/**
	 * The score table, registration and awards are checked against a live server, and the game
	 * must survive losing that server. The try/finally keeps the process from outliving a failed
	 * assertion.
	 */
	@Test
	public void storyScoresReachTheLocalAndOnlineTablesAndAStoppedServerShowsItsError() throws Exception {
		Process server = startServer();
		try {
			GameRunner.toMainMenu("Anna");
			// Anna's level: send it, register on the way (202: the other results are missing), then send those
			playStoryLevel();
			int anna = GameState.score;
			assertTrue(anna > 0);
			// Table 0 is the story table. With no other scores, Anna's entry is row 0 right after
			// her level.
			assertEquals("Anna", ((String[][]) GameRunner.staticField(HighScoreScreen.class, "names"))[0][0]);
			assertEquals(anna, ((int[][]) GameRunner.staticField(HighScoreScreen.class, "scores"))[0][0]);
			answer(7, 0, null); // send the score?
			answer(8, 0, null); // not registered: register now?
			// The dialog text is checked against a localized key, so this step asserts which
			// server outcome the game reported, not just that a dialog appeared.
			answer(9, 0, "er202");
			answer(10, 0, null); // send the other results?
			answer(9, 0, "er0");
			assertTrue(GameState.currentProfile.enabled);
			String annaId = GameState.currentProfile.id;
			showTables();
			// Registration gives the player a numeric id, and the local table entry carries that
			// id.
			assertEquals(Integer.parseInt(annaId), ((int[][]) GameRunner.staticField(HighScoreScreen.class, "playerIds"))[0][0]);
			assertOnline(new String[] { "Anna" }, anna);
			GameRunner.key(GameRunner.SOFT_RIGHT);

			// Ben: a new player, registered from the players screen, then his level's score is sent
			GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
			GameRunner.selectMenu(9);
			GameRunner.key(GameRunner.FIRE);
			GameRunner.waitFor("the players screen", screenIs(GameState.menu));
			GameRunner.key(GameRunner.FIRE); // new player
			GameRunner.waitFor("the name entry", new GameRunner.Check() {
				public boolean holds() {
					return GameRunner.current() instanceof TextBox;
				}
			});
			((TextBox) GameRunner.current()).setString("Ben");
			GameRunner.command(Command.OK);
			GameRunner.answerDialog(1, 0);
			assertEquals("Ben", GameState.currentProfile.name);
			GameRunner.keys(GameRunner.RIGHT, 3); // the online button
			GameRunner.key(GameRunner.FIRE);
			answer(3, 0, null); // register
			answer(4, 0, null); // the terms: yes
			answer(7, 0, null); // send the latest results?
			answer(5, 0, "er0");
			assertTrue(GameState.currentProfile.enabled);
			GameRunner.key(GameRunner.SOFT_RIGHT);
			playStoryLevel();
			int ben = GameState.score;
			answer(7, 0, null);
			answer(9, 0, "er0");
			showTables();
			// Ties keep Anna first (anna >= ben). Ben's local row is 1 unless he scored strictly
			// more.
			assertEquals(Integer.parseInt(GameState.currentProfile.id), ((int[][]) GameRunner.staticField(HighScoreScreen.class, "playerIds"))[0][anna >= ben ? 1 : 0]);
			// The online table follows the same order as the local one, so its top score is the
			// larger of the two.
			assertOnline(anna >= ben ? new String[] { "Anna", "Ben" } : new String[] { "Ben", "Anna" }, Math.max(anna, ben));
			GameRunner.key(GameRunner.SOFT_RIGHT);
			// his awards, sent from the awards screen
			GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
			GameRunner.selectMenu(6);
			GameRunner.key(GameRunner.FIRE);
			GameRunner.waitFor("the awards", screenIs(GameState.shop));
			GameRunner.key(GameRunner.SOFT_LEFT);
			answer(0, 0, null);
			answer(2, 0, "er0");
			GameRunner.key(GameRunner.SOFT_RIGHT);
		} finally {
			// The process is destroyed even when an assertion fails, so port 18181 is not left
			// held for later tests.
			server.destroy();
		}
		// Waiting for the process to end means the section below really runs with no server.
		server.waitFor();

		// no server: sending the results on the way out shows the error, and the game goes on
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
		GameRunner.selectMenu(3);
		GameRunner.key(GameRunner.FIRE);
		answer(10, 0, null);
		answer(9, 0, "er2");
		answer(1, 1, null); // quit? no
		// Answering "no" to quit must leave the game on the main menu, with its loop thread still
		// running after the failed send.
		assertSame(GameState.mainScreen, GameRunner.screen());
		assertTrue(((Thread) GameRunner.field(GameView.class, Gamelet.canvas, "loopThread")).isAlive());
	}

	/** Starts the stand-in on the test JAD's port, as the README's run command does, and waits for it. */
	static Process startServer() throws Exception {
		// The server is launched with the running JVM's own java binary, which runs the .java
		// source file directly, so nothing has to be compiled first.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/ScoreServer.java", "18181").redirectErrorStream(true).start();
		// Merging stderr into this stream makes a startup failure show up in the assertion
		// message. readLine blocks until the first line arrives, and returns null if the process
		// exits silently.
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertTrue("the score server: " + line, line != null && line.startsWith("ScoreServer ready"));
		return p;
	}

	/** From the main menu: story map, level 1 played to its end with the lowest swap the board offers, result OK. */
	private static void playStoryLevel() throws Exception {
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
		GameRunner.selectMenu(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", screenIs(GameState.questGame));
		GameRunner.frames(4);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("level 1", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() instanceof LevelScreen && GameRunner.overlay() == null;
			}
		});
		final LevelScreen level = (LevelScreen) GameRunner.screen();
		Board.fastStepX = Board.fastStepY = 100; // the game's fast animation setting (USKOR=1)
		// This is room for 64 candidate swaps of {row, column, direction}. The list is read up to
		// the first row whose first value is negative.
		int[][] swaps = new int[64][3];
		while (true) {
			GameRunner.waitFor("the board to settle", new GameRunner.Check() {
				public boolean holds() {
					return intField(level, "phase") == 0 || intField(level, "phase") == 5;
				}
			});
			// The loop waits for phase 0, when the next swap can be keyed. Phase 5 ends the loop.
			if (intField(level, "phase") == 5) {
				break;
			}
			Board board = (Board) GameRunner.field(LevelScreen.class, level, "board");
			new MoveSolver(Board.SIZE).listSwaps(board.tiles, new int[Board.SIZE][Board.SIZE], swaps);
			int s = 0;
			// This keeps the swap with the largest row, i.e. the lowest on the board. On a tie the
			// earlier swap wins.
			for (int i = 0; i < swaps.length && swaps[i][0] >= 0; i++) {
				s = swaps[i][0] > swaps[s][0] ? i : s;
			}
			int y = swaps[s][0], x = swaps[s][1];
			// The cursor is moved column first, then row. Fire picks the tile, and the arrow names
			// the neighbour: direction 0 swaps right, any other value swaps down.
			while (intField(level, "cursorX") != x) {
				GameRunner.key(intField(level, "cursorX") < x ? GameRunner.RIGHT : GameRunner.LEFT);
			}
			while (intField(level, "cursorY") != y) {
				GameRunner.key(intField(level, "cursorY") < y ? GameRunner.DOWN : GameRunner.UP);
			}
			GameRunner.key(GameRunner.FIRE);
			GameRunner.key(swaps[s][2] == 0 ? GameRunner.RIGHT : GameRunner.DOWN);
		}
		// An exit code below 3 is taken as a pass.
		assertTrue("level 1 passed", level.exitCode < 3);
		// Fire is pressed until the result screens give way to the map.
		while (GameRunner.screen() == level) {
			GameRunner.key(GameRunner.FIRE);
		}
		GameRunner.waitFor("the map after the level", screenIs(GameState.questGame));
	}

	/** Answers dialog {@code id} with {@code button} (after any SMS score offer, answered no), checking its text. */
	private static void answer(final int id, int button, String text) throws Exception {
		GameRunner.waitFor("dialog " + id, new GameRunner.Check() {
			public boolean holds() throws Exception {
				Dialog d = GameRunner.overlay();
				// Checking inside the wait answers the SMS offer (dialog 13) whenever it pops up
				// on the map. One press right, then fire, declines it.
				if (d != null && d.id == 13 && GameRunner.screen() == GameState.questGame) {
					GameRunner.keys(GameRunner.RIGHT, 1);
					GameRunner.key(GameRunner.FIRE);
				}
				return d != null && d.id == id;
			}
		});
		if (text != null) {
			assertEquals(Localization.get(text), GameRunner.field(Dialog.class, GameRunner.overlay(), "text"));
		}
		// Dialog 3 stacks its buttons, so it is stepped with DOWN. Every other dialog is stepped
		// with RIGHT, button times from the first button.
		GameRunner.keys(id == 3 ? GameRunner.DOWN : GameRunner.RIGHT, button);
		GameRunner.key(GameRunner.FIRE);
		// The two frames let the answered dialog close. Otherwise a following answer() with the
		// same id, such as two dialogs 9 in a row, could match the old one.
		GameRunner.frames(2);
	}

	/** Main menu -> high scores: the endless table, back to the story table. */
	private static void showTables() throws Exception {
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", screenIs(GameState.mainScreen));
		GameRunner.selectMenu(7);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the high scores", screenIs(GameState.stats));
		GameRunner.key(GameRunner.RIGHT);
		// This steps to the endless table and back, so the online view below opens from the story
		// table.
		assertEquals(1, intField(GameState.stats, "currentTable"));
		GameRunner.key(GameRunner.LEFT);
		assertEquals(0, intField(GameState.stats, "currentTable"));
	}

	private static void assertOnline(String[] names, int best) throws Exception {
		GameRunner.key(GameRunner.SOFT_LEFT);
		GameRunner.waitFor("the online table", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.staticField(HighScoreScreen.class, "inEntry") == Boolean.TRUE;
			}
		});
		assertEquals(names.length, Input.rowCount);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], Input.nameList[i]);
			// Only the current profile's row is marked as its own.
			assertEquals(names[i].equals(GameState.currentProfile.name), Input.ownRow[i]);
		}
		assertEquals("" + best, Input.scoreList[0]);
	}

	private static GameRunner.Check screenIs(final Object screen) {
		return new GameRunner.Check() {
			public boolean holds() {
				// The null check stops a screen that has not been created yet from matching while
				// no screen is current.
				return screen != null && GameRunner.screen() == screen;
			}
		};
	}

	static int intField(Object owner, String name) {
		return ((Integer) GameRunner.field(owner.getClass(), owner, name)).intValue();
	}
}
