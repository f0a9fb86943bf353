import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The players screen (PlayersScreen), played with keys: each player keeps its own progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfilesTest {
	/**
	 * These are the players screen's first entries, as indices into its collisionBoxes and
	 * selected.
	 */
	static final int ADD = 0, RENAME = 1, REMOVE = 2;

	/**
	 * The NAME_ASCENDING order runs this first. The "b" test relies on the single player it leaves
	 * behind.
	 */
	@Test
	public void aSecondPlayerIsAddedNamedAndPlaysWhileTheFirstKeepsItsProgress() throws Exception {
		GameRunner.toMainMenu("Anna");
		openPlayers();
		press(ADD);
		edit("Bob", 1, true);
		assertEquals(2, GameState.profiles.length);
		assertEquals(1, GameState.currentSlot);
		assertEquals("Bob", GameState.currentProfile.name);
		// Each right press in the editor toggles level between 0 and 1, so one flip gives 1.
		assertEquals(1, GameState.currentProfile.level);

		// Bob plays story level 1 to its end
		GameRunner.key(GameRunner.SOFT_RIGHT);
		MenusTest.waitState(2);
		GameRunner.selectMenu(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", LevelTest.screenIs(GameState.questGame));
		GameRunner.frames(4);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("level 1", LevelTest.levelShown());
		LevelTest.play((LevelScreen) GameRunner.screen(), 1000);
		LevelTest.leaveResult();
		LevelTest.dismissDialogs();
		int time = GameState.storySeconds, score = GameState.score;
		assertTrue(time > 0);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		MenusTest.waitState(2);

		// Anna chosen: her own progress and statistics, untouched; then Bob's again
		openPlayers();
		// The first press makes the slot current. Pressing the already current slot opens that
		// player's statistics page.
		press(slot(0));
		assertEquals("Anna", GameState.currentProfile.name);
		assertEquals(0, GameState.score);
		assertNull(GameState.questData);
		press(slot(0));
		MenusTest.waitState(MainScreen.firstStatsPage);
		// Anna has never played, so her play time shows as zero seconds.
		assertEquals(MathUtil.formatDayTime(0), timeShown());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		waitPlayers();
		press(slot(1));
		assertEquals(score, GameState.score);
		assertNotNull(GameState.questData);
		press(slot(1));
		MenusTest.waitState(MainScreen.firstStatsPage);
		assertEquals(MathUtil.formatDayTime(time), timeShown());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		waitPlayers();

		// removing asks first: no keeps Bob, yes removes him; the last player is never removed
		press(REMOVE);
		// Button 1 is "no", so Bob stays.
		GameRunner.answerDialog(0, 1);
		assertEquals(2, GameState.profiles.length);
		press(REMOVE);
		GameRunner.answerDialog(0, 0);
		// The removal takes effect a few frames later, hence the wait rather than an immediate
		// assert.
		GameRunner.waitFor("Bob removed", new GameRunner.Check() {
			public boolean holds() {
				return GameState.profiles.length == 1;
			}
		});
		assertEquals("Anna", GameState.currentProfile.name);
		assertEquals(0, GameState.score);
		// With one player left, remove does nothing. The five frames give a confirmation dialog
		// time to appear if one wrongly would.
		press(REMOVE);
		GameRunner.frames(5);
		assertNull(GameRunner.overlay());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		MenusTest.waitState(2);
	}

	@Test
	public void bRenameKeepsOrUndoesAndTheSlotsBoundThePlayers() throws Exception {
		openPlayers();
		int avatar = GameState.currentProfile.level;
		press(RENAME);
		edit("Zed", 1, false);
		assertEquals("Anna", GameState.currentProfile.name);
		assertEquals(avatar, GameState.currentProfile.level);
		press(RENAME);
		edit("Ann", 1, true);
		assertEquals("Ann", GameState.currentProfile.name);
		// The second rename flipped the avatar once, so 0 becomes 1 and 1 becomes 0.
		assertEquals(1 - avatar, GameState.currentProfile.level);

		int slots = ((int[][]) GameRunner.field(PlayersScreen.class, GameState.menu, "bounds")).length;
		while (GameState.profiles.length < slots) {
			press(ADD);
			// Zero flips keep the editor's starting avatar.
			edit("P" + GameState.profiles.length, 0, true);
		}
		press(ADD); // every slot taken: no new player, no editor
		GameRunner.frames(5);
		assertEquals(slots, GameState.profiles.length);
		assertNull(GameRunner.overlay());
	}

	/** The story statistics page's play time (text record 10). */
	static String timeShown() {
		return ((MainScreen) GameState.mainScreen).formatLabel(MainScreen.firstStatsPage, 10, new int[6]);
	}

	static void openPlayers() throws Exception {
		MenusTest.waitState(2);
		GameRunner.selectMenu(9);
		GameRunner.key(GameRunner.FIRE);
		waitPlayers();
	}

	static void waitPlayers() throws Exception {
		GameRunner.waitFor("the players screen", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() == GameState.menu && GameState.menu != null;
			}
		});
	}

	/** The key cursor's entry of player slot i (after add, rename, remove and the online button). */
	static int slot(int i) {
		// Slot entries follow the fixed ones. There are three fixed entries when
		// Localization.counter is 0 and four otherwise.
		return (Localization.counter == 0 ? 3 : 4) + i;
	}

	/** Moves the players screen's key cursor to an entry with the arrows and presses fire. */
	static void press(int entry) throws Exception {
		int[][] at = (int[][]) GameRunner.field(PlayersScreen.class, GameState.menu, "collisionBoxes");
		// The step count is capped at 10, so an entry the arrows never reach fails the assertion
		// instead of looping forever.
		for (int step = 0; step < 10 && selected() != entry; step++) {
			int dx = at[entry][0] - at[selected()][0], dy = at[entry][1] - at[selected()][1];
			// The code moves vertically first, then horizontally, comparing the boxes' y ([1]) and
			// x ([0]) positions.
			GameRunner.key(dy < 0 ? GameRunner.UP : dy > 0 ? GameRunner.DOWN : dx < 0 ? GameRunner.LEFT : GameRunner.RIGHT);
		}
		assertEquals(entry, selected());
		GameRunner.key(GameRunner.FIRE);
	}

	static int selected() {
		return ((Integer) GameRunner.field(PlayersScreen.class, GameState.menu, "selected")).intValue();
	}

	/** Answers the player editor: the name in its text box, the avatar flipped with right, then OK or back. */
	static void edit(String name, int flips, boolean ok) throws Exception {
		GameRunner.waitFor("the name entry", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.current() instanceof TextBox;
			}
		});
		((TextBox) GameRunner.current()).setString(name);
		GameRunner.command(Command.OK);
		GameRunner.waitFor("the player editor", new GameRunner.Check() {
			public boolean holds() {
				// The editor is ready once the name box has given the display back to the canvas
				// and the editor dialog is open.
				return GameRunner.overlay() instanceof TextDialog && GameRunner.current() == Gamelet.canvas;
			}
		});
		GameRunner.keys(GameRunner.RIGHT, flips);
		// Fire keeps the edit. The right soft key discards it, so an old name and avatar stay.
		GameRunner.key(ok ? GameRunner.FIRE : GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the editor to close", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() == null;
			}
		});
	}
}
