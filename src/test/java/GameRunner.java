import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Test helper: runs the game headless in MicroEmulator (one game per test JVM) and plays it through its keys. */
public final class GameRunner {
	/**
	 * Negative codes are the arrow, fire and soft keys as the emulator's display delivers them.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * One emulator per JVM: later start calls return at once, so every test in the JVM shares the
	 * same game and its state.
	 */
	private static boolean started;

	/** Starts the game as a player starts it, from its JAD (with empty record stores), and waits for its loop. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Set before the host thread starts, under the lock, so a second caller cannot launch a
		// second emulator.
		started = true;
		final String jad = GameRunner.class.getResource("/test.jad").getPath();
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "480", "320",
						"--propertiesjad", jad, "Gamelet" });
			}
		});
		// A daemon thread, so the emulator cannot keep the JVM alive after the tests end.
		host.setDaemon(true);
		host.start();
		waitFor("the game loop", new Check() {
			public boolean holds() {
				return GameView.started && screen() != null;
			}
		});
	}

	/** Plays a new user's first start (English, licence OK, name, sound off) up to the main menu. */
	public static void toMainMenu(String name) throws Exception {
		start();
		waitFor("the language picker", new Check() {
			public boolean holds() {
				// State 8 of the selector is the language picker, the same page the options'
				// language row opens.
				return SelectorScreen.count == 8;
			}
		});
		key(FIRE);
		answerDialog(2, 0);
		waitFor("the name entry", new Check() {
			public boolean holds() {
				return current() instanceof javax.microedition.lcdui.TextBox;
			}
		});
		((javax.microedition.lcdui.TextBox) current()).setString(name);
		command(Command.OK);
		answerDialog(1, 0);
		answerDialog(3, 0);
	}

	/** Waits for dialog {@code id}, moves to button {@code button} and presses fire. */
	public static void answerDialog(final int id, int button) throws Exception {
		waitFor("dialog " + id, new Check() {
			public boolean holds() {
				// The canvas must be the current displayable. While a system TextBox is shown,
				// keys would not reach the dialog.
				return overlay() != null && overlay().id == id && current() == Gamelet.canvas;
			}
		});
		// Buttons are reached from the first one with RIGHT presses, so button n takes n presses.
		keys(RIGHT, button);
		key(FIRE);
		waitFor("dialog " + id + " to close", new Check() {
			public boolean holds() {
				// Either closing or being replaced by another dialog counts as answered.
				return overlay() == null || overlay().id != id;
			}
		});
	}

	/** Moves the main menu's key cursor to the row with the given action, as a player does with the arrows. */
	public static void selectMenu(int action) throws Exception {
		ListWidget menu = (ListWidget) field(MainScreen.class, GameState.mainScreen, "menuList");
		int row = 0;
		while (menu.rows[row][1] != action) {
			row++;
		}
		// Bounded at 20 presses, so a cursor that stops moving fails the test instead of looping.
		for (int step = 0; step < 20 && menu.selected != row; step++) {
			key(menu.selected < row ? DOWN : UP);
		}
		if (menu.selected != row) {
			throw new AssertionError("cannot reach the menu row for action " + action);
		}
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	public static void key(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		// Frames between press and release let the game's loop see the key while it is held.
		frames(2);
		display.keyReleased(code);
		frames(2);
	}

	public static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	public static void frames(int count) throws InterruptedException {
		Thread.sleep(60L * count);
	}

	public static void waitFor(String what, Check check) throws Exception {
		// Polls every 50 ms for up to 20 s. An exception from the check counts as not yet, and
		// only the last poll's exception is reported.
		long end = System.currentTimeMillis() + 20000L;
		while (true) {
			Exception last = null;
			try {
				if (check.holds()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + (last != null ? ": " + last : ""));
			}
			Thread.sleep(50L);
		}
	}

	public static Object screen() {
		return staticField(GameView.class, "currentScreen");
	}

	public static Dialog overlay() {
		return (Dialog) staticField(GameView.class, "currentOverlay");
	}

	public static Displayable current() {
		return Display.getDisplay(Gamelet.instance).getCurrent();
	}

	/** Chooses the command of the given type (Command.OK, ...) on the system screen shown now, e.g. a TextBox. */
	public static void command(int type) throws Exception {
		Displayable shown = current();
		// getCommands is not public MIDP API, so it is read by reflection from the emulator's
		// Displayable.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(shown);
		for (int i = 0; i < list.size(); i++) {
			Command c = (Command) list.elementAt(i);
			if (c.getCommandType() == type) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, shown);
				return;
			}
		}
		throw new AssertionError("no command of type " + type);
	}

	public static Object staticField(Class<?> type, String name) {
		return field(type, null, name);
	}

	public static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			// A missing or renamed field fails the calling test at once.
			throw new AssertionError(e);
		}
	}
}
