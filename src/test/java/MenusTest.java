/*
 * Plays the menus around the game with key presses in the one shared headless emulator. The
 * @BeforeClass step brings a new player to the main menu once for the whole class, and it swaps
 * the emulator bridge for a proxy that logs every platformRequest argument into urls. The tests
 * share that game and that log, run in name order, and each returns to main-screen state 2 before
 * the next one starts. The helpers pick a menu action, press fire and then poll
 * SelectorScreen.count for the state number the action should reach.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menus around the game (options, help, about, statistics, links, exit), played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the exit test ends the MIDlet, so it runs last
public class MenusTest {
	/**
	 * Holds the URLs in the order the game requested them; the links test clears it before it
	 * counts.
	 */
	static final Vector urls = new Vector();

	/** A new user's main menu; the host's platformRequest is recorded and answers "not handled". */
	@BeforeClass
	public static void toMainMenu() throws Exception {
		GameRunner.toMainMenu("Anna");
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every method except platformRequest is forwarded to the original host, so the display
		// and lifecycle keep working.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							urls.addElement(args[0]);
							return Boolean.FALSE;
						}
						return method.invoke(host, args);
					}
				}));
	}

	@Test
	public void aOptionsSwitchLanguageSoundAndVibrationAndBackSavesThem() throws Exception {
		// Action 4 must land on state 3, the options page.
		open(4, 3);
		String english = Localization.get("T4");
		byte[] atStart = (byte[]) GameState.settings.clone();
		GameRunner.keys(GameRunner.DOWN, 2); // the language row
		GameRunner.key(GameRunner.FIRE);
		waitState(8);
		GameRunner.key(GameRunner.DOWN);
		GameRunner.key(GameRunner.FIRE); // the second language: its texts at once, back on the options page
		waitState(3);
		assertEquals(1, GameState.settings[3]);
		assertFalse(english.equals(Localization.get("T4")));
		GameRunner.keys(GameRunner.UP, 2); // sound
		GameRunner.key(GameRunner.FIRE);
		// Sound flips settings[0] between 0 and 1, so the expected value is 1 minus the starting
		// byte.
		assertEquals(1 - atStart[0], GameState.settings[0]);
		assertTrue(GameState.vibraOn);
		GameRunner.key(GameRunner.DOWN); // vibration (VIBRA=1)
		GameRunner.key(GameRunner.FIRE);
		assertEquals(1 - atStart[2], GameState.settings[2]);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		waitState(2);

		// a new start reads the player's record: the choices are there
		byte[] chosen = (byte[]) GameState.settings.clone();
		// Putting the starting bytes back before loadProfile means a pass proves the choices came
		// from the stored record, not from memory.
		GameState.settings = atStart;
		GameState.loadProfile(GameState.currentSlot);
		assertArrayEquals(chosen, GameState.settings);
		assertFalse(english.equals(Localization.get("T4")));
	}

	@Test
	public void bHelpPagesTurnBothWaysAndOpenTheAboutPage() throws Exception {
		open(5, LevelTables.helpPageIds[2][0]);
		turnPages(LevelTables.helpPageIds[2]);
		// From the last-but-one page, SOFT_LEFT must reach state 5, and SOFT_RIGHT there must go
		// back to the first help page.
		GameRunner.key(GameRunner.SOFT_LEFT);
		waitState(5);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		waitState(LevelTables.helpPageIds[2][0]);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		waitState(2);
	}

	@Test
	public void cStatisticsPagesTurnBothWays() throws Exception {
		ProfilesTest.openPlayers();
		ProfilesTest.press(ProfilesTest.slot(GameState.currentSlot)); // the current player: its statistics
		waitState(MainScreen.firstStatsPage);
		turnPages(LevelTables.statsPageIds[2]);
		GameRunner.key(GameRunner.SOFT_RIGHT);
		ProfilesTest.waitPlayers();
		GameRunner.key(GameRunner.SOFT_RIGHT);
		waitState(2);
	}

	@Test
	public void dLinksGoThroughPlatformRequestAndTellAFriendShowsTheBillingAnswer() throws Exception {
		urls.removeAllElements();
		open(8, 2);
		open(11, 2);
		GameState.globalScrEnabled = true; // a build with GLOB_SCR_URL: the high-score item asks, then opens it
		Localization.put("GLOB_SCR_URL", "http://localhost/global");
		// The three actions must produce exactly three requests in this order; action 7 sends its
		// URL only after dialog 17 gets its first button.
		open(7, 2);
		GameRunner.answerDialog(17, 0);
		GameState.globalScrEnabled = false;
		assertEquals(Localization.get("DDMGU"), urls.elementAt(0));
		assertEquals(Input.homeWebUrl(), urls.elementAt(1));
		assertEquals("http://localhost/global", urls.elementAt(2));
		assertEquals(3, urls.size());

		// tell a friend: the number asked in a text box; the billing stand-in answers unpaid
		friendNumber(Command.OK);
		GameRunner.waitFor("the SMS answer", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.overlay() != null && GameRunner.overlay().id == 7;
			}
		});
		// The dialog's private text field must hold the localized failure message.
		assertEquals(Localization.get("sms_fail"), GameRunner.field(Dialog.class, GameRunner.overlay(), "text"));
		GameRunner.answerDialog(7, 0);
		friendNumber(Command.CANCEL); // cancelled: nothing sent, no answer
		GameRunner.frames(5);
		assertNull(GameRunner.overlay());
		waitState(2);
	}

	@Test
	public void eArrowsPassOverAButtonOnTheSameSpot() {
		// Centers 0 and 1 share the spot (10, 10), so the expected answer is index 2 at (40, 10),
		// not index 1.
		int[][] centers = { { 10, 10 }, { 10, 10 }, { 40, 10 } };
		assertEquals(2, MathUtil.nearestPointInDirection(0, 0, centers, new int[] { 1, 1, 1, 1 }));
	}

	@Test
	public void zExitAsksAndYesEndsTheMidlet() throws Exception {
		// Answering "no" first (button 1) must leave the loop thread alive; only the second exit
		// with button 0 ends it.
		open(3, 2);
		GameRunner.answerDialog(1, 1);
		// The thread is read before the exit so it can still be polled after the game stops.
		final Thread loop = (Thread) GameRunner.field(GameView.class, Gamelet.canvas, "loopThread");
		GameRunner.frames(5);
		assertTrue(loop.isAlive());
		open(3, 2);
		GameRunner.answerDialog(1, 0);
		GameRunner.waitFor("the game loop to end", new GameRunner.Check() {
			public boolean holds() {
				return !loop.isAlive();
			}
		});
		assertEquals(Boolean.TRUE, GameRunner.field(MIDlet.class, Gamelet.instance, "destroyed"));
	}

	private static void friendNumber(int command) throws Exception {
		open(10, 2);
		GameRunner.answerDialog(6, 0);
		GameRunner.waitFor("the number entry", new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.current() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) GameRunner.current();
		// CONSTRAINT_MASK removes modifier flags, so only the base PHONENUMBER constraint is
		// compared.
		assertEquals(TextField.PHONENUMBER, box.getConstraints() & TextField.CONSTRAINT_MASK);
		box.setString("5551234");
		GameRunner.command(command);
	}

	/** Turns through the pages with right, past the last, then back one with left; none before the first. */
	private static void turnPages(int[] pages) throws Exception {
		// LEFT on the first page must stay there.
		GameRunner.key(GameRunner.LEFT);
		waitState(pages[0]);
		// The loop presses RIGHT once more than the page count. With three pages it expects p1, p2
		// and then p2 again, because Math.min clamps the index. The closing LEFT needs at least
		// two pages.
		for (int i = 1; i <= pages.length; i++) {
			GameRunner.key(GameRunner.RIGHT);
			waitState(pages[Math.min(i, pages.length - 1)]);
		}
		GameRunner.key(GameRunner.LEFT);
		waitState(pages[pages.length - 2]);
	}

	private static void open(int action, int state) throws Exception {
		GameRunner.selectMenu(action);
		GameRunner.key(GameRunner.FIRE);
		waitState(state);
	}

	static void waitState(final int state) throws Exception {
		// Polls for up to 20 seconds until the main screen is current and its state number
		// matches.
		GameRunner.waitFor("the main screen's state " + state, new GameRunner.Check() {
			public boolean holds() {
				return GameRunner.screen() == GameState.mainScreen && SelectorScreen.count == state;
			}
		});
	}
}
