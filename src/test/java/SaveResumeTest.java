import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Profiles, progress and a game left midway come back after a restart; hiding the program pauses a level.
 * A restart: the program's state is cleared and read back from the record stores by GameState's own load code,
 * in the order a new start runs it (GameState.initGame).
 */
public class SaveResumeTest {

	/**
	 * This is static, so only the first test in the JVM goes through the first-start dialogs.
	 */
	private static boolean firstStartDone;

	@Test
	public void profilesProgressAndSettingsComeBackAfterARestart() throws Exception {
		toMainMenu();
		// a second player, added on the players screen, is the one who plays
		LevelTest.select(9);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the players screen", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() instanceof PlayersScreen;
			}
		});
		GameRunner.key(GameRunner.FIRE);
		typeName("Max");
		LevelTest.answerDialog(1, 0);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		GameRunner.frames(4);
		TownGoodsScreenTest.playStoryLevel();
		assertEquals("level 1 passed", 1, GameState.questGame.progress);
		int grade = GameState.questGame.levelStatus[0];
		int score = GameState.score;
		int gold = GameState.player.credit;
		// These are copies, so the comparison after the restart uses values from before it, even
		// if the same arrays are reused.
		int[][] awards = copy(AchievementsScreen.itemStates);
		byte[] settings = (byte[]) GameState.settings.clone();
		String id = GameState.currentProfile.id;
		assertTrue(score > 0 && gold > 0);

		restart();
		assertEquals(2, GameState.profiles.length);
		// The first start picked the avatar with one LEFT, and the profile's level holds that
		// avatar.
		assertEquals("Zo\u00eb", GameState.profiles[0].name);
		assertEquals(1, GameState.profiles[0].level); // the avatar picked
		assertEquals("Max", GameState.profiles[1].name);
		assertEquals(0, GameState.profiles[1].level);
		assertSame(GameState.profiles[1], GameState.currentProfile);
		assertEquals(id, GameState.currentProfile.id);
		assertArrayEquals(settings, GameState.settings);
		assertEquals(0, GameState.settings[0]); // sound off, as answered at the first start
		assertEquals(score, GameState.score);
		assertEquals(gold, GameState.player.credit);
		for (int i = 0; i < awards.length; i++) {
			assertArrayEquals("award " + i, awards[i], AchievementsScreen.itemStates[i]);
		}
		assertEquals(score, ((int[][]) GameRunner.staticField(HighScoreScreen.class, "scores"))[0][0]);
		assertEquals(Integer.parseInt(id), ((int[][]) GameRunner.staticField(HighScoreScreen.class, "playerIds"))[0][0]);
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		assertEquals(1, GameState.questGame.progress);
		assertEquals(grade, GameState.questGame.levelStatus[0]);
		GameRunner.frames(4);
		// A level that was finished leaves no saved game, so the map offers nothing to resume.
		assertNull("nothing to resume", GameRunner.overlay());
	}

	@Test
	public void aGameLeftMidwayIsSavedPausedAndOfferedAgainAndDecliningDiscardsIt() throws Exception {
		toMainMenu();
		// a story level: the program hidden opens its pause menu and saves it; shown again, it plays on
		LevelScreen level = startLevel();
		LevelTest.play(level, 2);
		hide();
		// An exit code below 0 means the level is still open, paused rather than ended.
		assertTrue(level.exitCode < 0);
		// The saved bytes are read back through a map built from questData, as a restart would
		// read them.
		assertArrayEquals(level.saveState(), (byte[]) GameRunner.field(LevelMapScreen.class, new LevelMapScreen(GameState.questData), "savedLevelData"));
		int score = level.score;
		// Ten frames pass with the pause menu open, and the score must not move.
		GameRunner.frames(10);
		assertEquals(score, level.score);
		show();
		LevelTest.answerDialog(1, 0); // resume
		LevelTest.play(level, 1);
		// Two steps before hiding plus one after gives 3.
		assertEquals(3, level.stepsTaken);
		int[] tiles = LevelTest.board(level).save();
		hide();
		// after a restart its map offers it; yes resumes it where it was
		restart();
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(2, 0); // resume? yes
		GameRunner.waitFor("the level again", LevelTest.levelShown());
		LevelScreen again = (LevelScreen) GameRunner.screen();
		assertEquals(level.levelIndex, again.levelIndex);
		assertEquals(level.score, again.score);
		assertEquals(3, again.stepsTaken);
		assertArrayEquals(tiles, LevelTest.board(again).save());
		hide();
		restart();
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(2, 1); // resume? no
		// A further restart shows that declining removed the saved game from the records, not just
		// from memory.
		restart();
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		GameRunner.frames(4);
		assertNull("declined: nothing to resume", GameRunner.overlay());

		// the row's bonus puzzle (as if the row were played), left with the program hidden
		GameState.questGame.progress = 9;
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		GameRunner.frames(4);
		GameRunner.key(GameRunner.UP);
		GameRunner.keys(GameRunner.LEFT, 2);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the bonus puzzle", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() instanceof BonusPuzzleScreen;
			}
		});
		BonusPuzzleScreen puzzle = (BonusPuzzleScreen) GameRunner.screen();
		BonusPuzzleTest.turn(puzzle, 0);
		BonusPuzzleTest.turn(puzzle, puzzle.tiles[1] != puzzle.tiles[0] ? 1 : 2);
		// When the program is hidden, a bonus puzzle leaves to the main menu instead of pausing.
		// So the wait is for that menu.
		Display.getDisplay(Gamelet.instance).setCurrent(new Form("call"));
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		show();
		restart();
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(2, 0);
		GameRunner.waitFor("the bonus puzzle again", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() instanceof BonusPuzzleScreen;
			}
		});
		BonusPuzzleScreen resumed = (BonusPuzzleScreen) GameRunner.screen();
		assertEquals(puzzle.chapter, resumed.chapter);
		assertEquals(1, resumed.score);

		// puzzles, bought (the billing stand-in answers "sent"), then a puzzle left with the program hidden
		Cell.setSent(true);
		restart();
		LevelTest.select(2);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(13, 0);
		LevelTest.answerDialog(15, 0);
		GameRunner.waitFor("the puzzle map", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() == GameState.puzzleGame && GameState.puzzleGame != null;
			}
		});
		GameRunner.frames(4);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("puzzle 1", LevelTest.levelShown());
		level = (LevelScreen) GameRunner.screen();
		byte[] move = MapData.levelLayout[0][0];
		// move holds {x, y, direction}. Direction 0 targets x+1, 1 targets x-1, 2 targets y+1 and
		// 3 targets y-1. For {2, 3, 1} the swap is (2,3) with (1,3).
		LevelTest.swap(level, new int[] { move[0], move[1], move[0] + (move[2] == 0 ? 1 : move[2] == 1 ? -1 : 0), move[1] + (move[2] == 2 ? 1 : move[2] == 3 ? -1 : 0) });
		LevelTest.waitIdle(level);
		tiles = LevelTest.board(level).save();
		hide();
		restart();
		LevelTest.select(2);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(2, 0);
		GameRunner.waitFor("the puzzle again", LevelTest.levelShown());
		again = (LevelScreen) GameRunner.screen();
		assertEquals(0, again.levelIndex);
		assertEquals(1, again.stepsTaken);
		assertArrayEquals(tiles, LevelTest.board(again).save());

		// the endless game, bought, then left from its pause menu: continue, then a new game
		restart();
		LevelTest.select(1);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(12, 0);
		LevelTest.answerDialog(14, 0);
		GameRunner.waitFor("an endless game", LevelTest.levelShown());
		level = (LevelScreen) GameRunner.screen();
		LevelTest.play(level, 2);
		score = level.score;
		GameRunner.key(GameRunner.SOFT_RIGHT);
		// Button 2 of the pause menu is quit, which keeps the endless game for "continue".
		LevelTest.answerDialog(1, 2); // quit
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
		restart();
		LevelTest.select(1);
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(0, 0); // continue
		GameRunner.waitFor("the endless game again", LevelTest.levelShown());
		assertEquals(score, ((LevelScreen) GameRunner.screen()).score);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		LevelTest.answerDialog(1, 2);
		restart();
		LevelTest.select(1);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the continue question", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() != null && GameRunner.overlay().id == 0;
			}
		});
		// Dialog 0 stacks its buttons, so DOWN reaches the second one.
		GameRunner.key(GameRunner.DOWN); // its buttons are stacked: new game
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("a new endless game", LevelTest.levelShown());
		assertEquals(0, ((LevelScreen) GameRunner.screen()).stepsTaken);
		Cell.setSent(false);
	}

	// --- helpers -----------------------------------------------------------------------------------------------

	/** Clears what a new start does not hold yet, then reads the records as GameState.initGame does; main menu. */
	static void restart() throws Exception {
		// The canvas is made current and loading allowed to finish first, so a pending pause save
		// cannot land after the state is cleared.
		show();
		synchronized (Gamelet.canvas) {
			GameState.profiles = null;
			GameState.currentProfile = null;
			GameState.currentSlot = 0;
			// These are the settings a fresh start holds before its records are read.
			GameState.settings = new byte[] { 1, 1, 1, -1, 100, 100 };
			call("resetState"); // map, level, scores, awards, gold, goods
			GameState.montMarket = null;
			GameState.phase = 0;
			GameState.moneyA = GameState.moneyB = GameState.moneyC = 0;
			GameState.soundMuted = GameState.unlocked = false;
			GameState.unlockedLevels = null;
			Input.inputSeed = 0;
			new HighScoreScreen(); // empty tables
			// The load order follows GameState.initGame: market, then the shared record that sets
			// currentSlot, then that slot's profile.
			call("loadMontMarket");
			call("loadMontFree");
			GameState.loadProfile(GameState.currentSlot);
			SelectorScreen.count = 2;
			GameView.setPendingScreen(GameState.mainScreen);
		}
		GameRunner.waitFor("the main menu after a restart", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() == GameState.mainScreen && GameRunner.overlay() == null;
			}
		});
		GameRunner.frames(6);
	}

	static void call(String name) throws Exception {
		// getDeclaredMethod also finds the private load methods. invoke gets null because they are
		// static. An exception they throw comes back wrapped in InvocationTargetException.
		Method m = GameState.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	/** The program is hidden (another screen takes the display, e.g. a call): a level opens its pause menu. */
	static void hide() throws Exception {
		final Object level = GameRunner.screen();
		Display.getDisplay(Gamelet.instance).setCurrent(new Form("call"));
		GameRunner.waitFor("the pause menu", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() == level && GameRunner.overlay() != null && GameRunner.overlay().id == 1;
			}
		});
		// GameState.loading stays true while the program is hidden. show() waits for it to clear.
		assertTrue(GameState.loading);
	}

	static void show() throws Exception {
		if (GameRunner.current() != Gamelet.canvas) {
			Display.getDisplay(Gamelet.instance).setCurrent(Gamelet.canvas);
		}
		GameRunner.waitFor("the program shown again", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.current() == Gamelet.canvas && !GameState.loading;
			}
		});
	}

	/** First start (once per JVM): player "Zoë" with the second avatar, sound off; later calls restart. */
	static void toMainMenu() throws Exception {
		if (firstStartDone) {
			restart();
			return;
		}
		firstStartDone = true;
		GameRunner.start();
		GameRunner.waitFor("the language picker", new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == 8;
			}
		});
		GameRunner.key(GameRunner.FIRE);
		LevelTest.answerDialog(2, 0);
		typeName("Zo\u00eb");
		GameRunner.waitFor("the player editor", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() instanceof TextDialog && GameRunner.current() == Gamelet.canvas;
			}
		});
		// One LEFT in the editor selects the second avatar (level 1).
		GameRunner.key(GameRunner.LEFT);
		LevelTest.answerDialog(1, 0);
		// Button 0 of this dialog turns sound off, which is why settings[0] is 0 after a restart.
		LevelTest.answerDialog(3, 0); // sound off
		GameRunner.waitFor("the main menu", LevelTest.screenIs(GameState.mainScreen));
	}

	static void typeName(String name) throws Exception {
		GameRunner.waitFor("the name entry", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.current() instanceof TextBox;
			}
		});
		((TextBox) GameRunner.current()).setString(name);
		GameRunner.command(Command.OK);
	}

	/** Opens the story map and the level under its cursor (the next to play). */
	static LevelScreen startLevel() throws Exception {
		LevelTest.select(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		GameRunner.frames(4);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("a story level", LevelTest.levelShown());
		return (LevelScreen) GameRunner.screen();
	}

	static int[][] copy(int[][] table) {
		int[][] c = new int[table.length][];
		for (int i = 0; i < table.length; i++) {
			// Each row is cloned, because cloning only the outer array would share the rows with
			// the live table.
			c[i] = (int[]) table[i].clone();
		}
		return c;
	}
}
