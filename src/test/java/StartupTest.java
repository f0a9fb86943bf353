/*
 * Plays a new user's first start in order: the provider splash, loading bar and language picker,
 * each recognised by SelectorScreen.count, then the licence notice, name entry, profile editor and
 * sound question, ending on the main screen with count 2. It then checks each menu row's label and
 * opens menu items one after another through openAndLeave and openAndAnswer.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A new user's first start, from the provider splash to the main menu, and every main-menu item. */
public class StartupTest {

	@Test
	public void firstStartReachesTheMainMenuAndEveryItemOpens() throws Exception {
		GameRunner.start();
		GameRunner.waitFor("the provider splash", new GameRunner.Check() {
			public boolean holds() {
				return GameState.mainScreen != null && SelectorScreen.count == 0;
			}
		});
		GameRunner.waitFor("the loading bar", new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == 1;
			}
		});
		GameRunner.waitFor("the language picker", new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == 8;
			}
		});
		GameRunner.key(GameRunner.FIRE);
		GameRunner.answerDialog(2, 0); // licence notice: OK
		GameRunner.waitFor("the name entry", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.current() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) GameRunner.current();
		box.setString("Anna");
		GameRunner.command(Command.OK);
		GameRunner.answerDialog(1, 0); // the profile editor: OK
		GameRunner.answerDialog(3, 1); // sound question: No
		assertSame(GameState.mainScreen, GameRunner.screen());
		assertEquals(2, SelectorScreen.count);
		assertEquals("Anna", GameState.currentProfile.name);

		ListWidget menu = (ListWidget) GameRunner.field(MainScreen.class, GameState.mainScreen, "menuList");
		for (int i = 0; i < menu.rows.length; i++) {
			// Each label must differ from its key, "T" plus the row's first entry, and must
			// measure wider with the first stage than one pixel per character.
			String label = Localization.get("T" + menu.rows[i][0]);
			assertFalse("label of row " + i, label.equals("T" + menu.rows[i][0]));
			assertTrue("glyphs for " + label, GameState.stages[0].measureText(label) > label.length());
		}

		openAndLeave(0, screenIs(GameState.questGame));
		openAndAnswer(1, 12, 1); // endless is locked: the SMS offer, cancelled
		openAndAnswer(2, 13, 1); // puzzles are locked: the SMS offer, cancelled
		// Exit takes two dialogs: dialog 10 about sending the scores, then dialog 1 asking to
		// leave. Answering No to both keeps the game running for the items that follow.
		openAndAnswer(3, 10, 1); // exit offers to send the scores first: No
		GameRunner.answerDialog(1, 1); // then asks to exit: No
		openAndLeave(4, countIs(3));
		openAndLeave(5, countIs(4));
		openAndLeave(6, screenIs(GameState.shop));
		openAndLeave(7, screenIs(GameState.stats));
		openAndLeave(9, screenIs(GameState.menu));
		// After all the items above, the GameView loop thread must still be alive.
		assertTrue("the game loop runs", ((Thread) GameRunner.field(GameView.class, Gamelet.canvas, "loopThread")).isAlive());
	}

	private static GameRunner.Check screenIs(final Object screen) {
		return new GameRunner.Check() {
			public boolean holds() {
				// Because && binds tighter than ||, a given screen holds only when it is current,
				// and null holds once any screen other than the main screen shows.
				return screen != null && GameRunner.screen() == screen || screen == null && GameRunner.screen() != GameState.mainScreen;
			}
		};
	}

	private static GameRunner.Check countIs(final int count) {
		return new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == count;
			}
		};
	}

	/**
	 * Opens an item with FIRE and waits for it, presses FIRE at most five times while an overlay
	 * shows, then leaves with the right soft key. The wait that follows needs the main screen,
	 * count 2 and no overlay before the next item is opened.
	 */
	private static void openAndLeave(int action, GameRunner.Check opened) throws Exception {
		GameRunner.selectMenu(action);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("item " + action + " to open", opened);
		for (int step = 0; step < 5 && GameRunner.overlay() != null; step++) {
			GameRunner.key(GameRunner.FIRE);
		}
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu after item " + action, new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() == GameState.mainScreen && SelectorScreen.count == 2 && GameRunner.overlay() == null;
			}
		});
	}

	/**
	 * Waits for nothing itself, and leaves the item's outcome to the dialog answer given to
	 * GameRunner.answerDialog.
	 */
	private static void openAndAnswer(int action, int dialog, int button) throws Exception {
		GameRunner.selectMenu(action);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.answerDialog(dialog, button);
	}

}
