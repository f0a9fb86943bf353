/*
 * Runs the game's frame loop on its own thread over a full-screen GameCanvas and routes all key
 * and pointer input. Screens and overlays live in static fields shared with other classes.
 * setPendingScreen only records a request, and the loop applies the switch at a frame boundary, so
 * the leave and activate callbacks run on the loop thread. Overlays form a two-level stack of
 * current and previous dialog; input goes to the current overlay if there is one, otherwise to the
 * active screen. Each frame handles first-time setup, resize, the intro sound sequence, screen
 * switching, render and update, then sleeps out a 50 ms frame and saves and pauses the game after
 * a long stall.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable, CommandListener {

	public static int width = 480;
	
	public static int height = 320;
	
	public static int targetWidth = 480;
	
	public static int targetHeight = 320;

	/**
	 * Raw key code that mapKeyToAction turns into action 8; the OK command presses fireKeyA.
	 */
	public static int fireKeyA;

	public static int fireKeyB;

	public static int backKeyA;

	public static int backKeyB;

	private static int[][] RESOLUTIONS = {
		new int[]{0, 0}, { 128, 128 },
		{ 128, 160 }, { 176, 220 },
		{ 208, 208 }, { 240, 320 },
		{ 400, 240 }, { 352, 416 },
		{ 220, 220 }, { 640, 360 },
		{ 480, 320 }, { 854, 480 }
	};

	private Graphics graphics;

	/**
	 * The loop runs only while this field names the running thread.
	 */
	private volatile Thread loopThread = null;	// This is where we track the game loop thread.

	private long lastFrameTime;		

	private static Screen currentScreen;

	private static Screen pendingScreen;

	/**
	 * Dialog drawn over the screen; previousOverlay holds the one it replaced, which hideOverlay
	 * restores.
	 */
	private static Dialog currentOverlay;

	private static Dialog previousOverlay = null;

	/**
	 * When 1, the screen keeps updating, with true, behind the overlay; otherwise it is frozen
	 * while the overlay is open.
	 */
	private static int overlayFlags;

	private static boolean firstShow = true;

	private Command okCommand = new Command("", Command.OK, 1);

	private Command backCommand = new Command("", Command.SCREEN, 2);

	public static boolean started = false;

	private boolean hasFocus = false;

	public static boolean readyToRun = false;

	/**
	 * pendingTransition asks the next frame to render the screen once into a back buffer;
	 * transitioning then keeps showing that buffer instead of re-rendering until hideOverlay
	 * clears it.
	 */
	private static boolean pendingTransition;

	private static boolean transitioning;

	public GameView() {
		super(false);
		setFullScreenMode(true);
		currentScreen = null;
		pendingScreen = null;
		loopThread = new Thread(this);
		loopThread.start();
	}

	/**
	 * Ignored when the screen is already current; otherwise the switch happens in the next frame
	 * of run, and a later call before then replaces the request.
	 */
	public static void setPendingScreen(Screen screen) {
		if (screen == currentScreen) {
			return;
		}
		pendingScreen = screen;
	}

	public static void showOverlay(Dialog overlay) {
		showOverlayWithFlags(overlay, 0);
	}

	/**
	 * Requests are dropped when null or while the game is paused and blocked. During loading a
	 * TextDialog goes to the current screen's onPromptWhileLoading instead, and a HintDialog is
	 * dropped. Only one earlier overlay is kept, so opening a third overlay over two discards the
	 * oldest.
	 */
	public static void showOverlayWithFlags(Dialog overlay, int flags) {
		if (overlay == null) {
			return;
		}
		
		if (GameState.paused && GameState.blocked) {
			return;
		}

		if (GameState.loading && (overlay instanceof TextDialog)) {
			currentScreen.onPromptWhileLoading();
			return;
		}

		if (GameState.loading  && (overlay instanceof HintDialog)) {
			return;
		}

		if (currentOverlay != null) {
			previousOverlay = currentOverlay;
		} else {
			previousOverlay = null;
		}

		overlayFlags = flags;
		currentOverlay = overlay;
		// A screen snapshot is taken only when the overlay opens while loadingFlag is set.
		pendingTransition = GameState.loadingFlag;
	}

	public static void notifyOverlayEvent(int event) {
		if (currentOverlay == null) {
			return;
		}
		currentOverlay.owner.onDialogResult(currentOverlay, event);
	}

	/**
	 * Pops one level: the saved previous overlay comes back if there is one. Either way the frozen
	 * back-buffer display ends.
	 */
	public static void hideOverlay() {
		if (previousOverlay != null) {
			currentOverlay = previousOverlay;
			previousOverlay = null;
			transitioning = false;
		} else {
			currentOverlay = null;
			transitioning = false;
		}
	}

	/**
	 * Explicit fire and back codes win; otherwise digits (ASCII 48 to 57) and then Canvas game
	 * actions are used. The digit pad mirrors the game actions: '2' and UP both give 2, '4' and
	 * LEFT 1, '6' and RIGHT 0, '8' and DOWN 3, '5' and FIRE 4. Keys '0', '1' and '3' map only when
	 * cheats are enabled; any other key returns -1.
	 */
	public final int mapKeyToAction(int keyCode) {
		int action = -1;
		if (keyCode == fireKeyA || keyCode == fireKeyB) {
			action = 8;
		} else if (keyCode == backKeyA || keyCode == backKeyB) {
			action = 6;
		}
		if (action == -1 && keyCode != 0) {
			int gameAction = 0;
			try {
				// getGameAction may throw for a code the device does not map; gameAction then
				// stays 0 and only the digit checks can match.
				gameAction = getGameAction(keyCode);
			} catch (Exception e) {
				
			}
			if (GameState.cheatEnabled && keyCode == 48) {
				action = 7;
			} else if (GameState.cheatEnabled && keyCode == 49) {
				action = 11;
			} else if (keyCode == 50) {
				action = 2;
			} else if (GameState.cheatEnabled && keyCode == 51) {
				action = 12;
			} else if (keyCode == 52) {
				action = 1;
			} else if (keyCode == 53) {
				action = 4;
			} else if (keyCode == 54) {
				action = 0;
			} else if (keyCode == 56) {
				action = 3;
			} else if (keyCode == 55) {
				action = 9;
			} else if (keyCode == 57) {
				action = 10;
			} else if (gameAction == 1) {
				action = 2;
			} else if (gameAction == 2) {
				action = 1;
			} else if (gameAction == 5) {
				action = 0;
			} else if (gameAction == 6) {
				action = 3;
			} else if (gameAction == 8) {
				action = 4;
			}
		}
		return action;
	}

	public final void run() {
		Thread.yield();

		// Until the display actually shows this canvas, it is cleared to black every 50 ms.
		do {
			Graphics screenGraphics;
			if ((screenGraphics = this.getGraphics()) != null) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 800, 500);
				this.flushGraphics();
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ignored) {
			}
		} while (Display.getDisplay(Gamelet.instance).getCurrent() != this);

		try {
			Thread.sleep(500L);
		} catch (InterruptedException ignored) {
		}

		this.graphics = this.getGraphics();

		width = this.getWidth();

		height = this.getHeight();

		GameState.setGraphics(this.graphics);

		try {
			while (Thread.currentThread() == loopThread) {
				long frameStart;
				GameState.startTime = frameStart = System.currentTimeMillis();
				// Nothing runs until showNotify first sets readyToRun; until then each pass only
				// sleeps.
				if (readyToRun) {
					if (!started) {
						GameState.initGame();
						started = true;
					}

					if (Gamelet.enabled) {
						Gamelet.quit();
						break;
					}

					// While landscape is set, only the centred /noflip.png (anchor 3 is both
					// centres) is shown every 100 ms. The continue skips the rest of the pass,
					// including the frame pacing and the stall check.
					if (GameState.landscape) {
						if (GameState.splashImage == null) {
							try {
								GameState.splashImage = Image.createImage("/noflip.png");
								Thread.sleep(50L);
							} catch (Throwable ignored) {
							}
						}
						this.graphics = this.getGraphics();
						int screenWidth = this.getWidth();
						int screenHeight = this.getHeight();
						this.graphics.setClip(0, 0, screenWidth, screenHeight);
						this.graphics.setColor(0);
						this.graphics.fillRect(0, 0, screenWidth, screenHeight);
						try {
							this.graphics.drawImage(GameState.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
						} catch (Throwable ignored) {
						}
						this.flushGraphics();
						try {
							Thread.sleep(100L);
						} catch (Throwable ignored) {
						}
						continue;
					}

					// A pending size arrives as selectedSlot and prevSelected; both are reset to
					// -1 so it is applied once.
					if (GameState.selectedSlot != -1 && GameState.prevSelected != -1) {
						width = GameState.selectedSlot;
						height = GameState.prevSelected;
						GameState.prevSelected = -1;
						GameState.selectedSlot = -1;
						this.graphics = this.getGraphics();
						GameState.setGraphics(this.graphics);
						// The first applied size also creates the main screen and queues it.
						if (!GameState.inSplash) {
							try {
								// Centres the target area: a 400-wide screen against the 480
								// target gives offsetX 40.
								GameState.offsetX = (targetWidth - width) / 2;
								if (LevelTables.getValue(1) == 0) {
									GameState.offsetY = (height - targetHeight) / 2;
								} else {
									GameState.offsetY = 0;
								}
								GameState.scrollY = 1;
								GameState.scrollY = 0;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							GameState.inSplash = true;
							GameState.mainScreen = new MainScreen();
							setPendingScreen(GameState.mainScreen);
						}
						if (currentOverlay != null) {
							currentOverlay.onResize();
						}
						if (currentScreen != null) {
							currentScreen.onResize();
						}
						GameState.resetIntro();
					}

					if (GameState.menuReady && !GameState.loading) {
						// Counts introTicks down once per frame; at zero the sound setup below
						// runs once, because menuReady is then cleared.
						if (GameState.introTicks == 0) {
							if (GameState.soundPlayer != null) {
								SoundPlayer.ready = true;
								int savedState;
								if (GameState.soundOnFlag && Localization.getInt("Z300", 0) == 1) {
									try {
										Thread.sleep(500L);
									} catch (Throwable ignored) {
									}
									GameState.settings[0] = 1;
									// pendingSound is saved before sound 5 plays and restored
									// after, so the queued sound is not lost.
									savedState = GameState.pendingSound;
									GameState.playSound(5);
									try {
										Thread.sleep(500L);
									} catch (Throwable ignored) {
									}
									GameState.stopAllSounds();
									try {
										Thread.sleep(500L);
									} catch (Throwable ignored) {
									}
									GameState.pendingSound = savedState;
								}
								if (GameState.soundOnFlag && Localization.getInt("KU990", 0) == 1) {
									GameState.stopAllSounds();
									try {
										Thread.sleep(500L);
									} catch (Throwable ignored) {
									}
								}
								GameState.settings[0] = 0;
								GameState.setSettings(GameState.soundOnFlag, GameState.settings[1] == 1, GameState.settings[4], GameState.settings[5]);
							}
							GameState.menuReady = false;
						} else if (GameState.introTicks > 0) {
							--GameState.introTicks;
						}
					}

					// Switch order: the old screen deactivates and leaves, one overlay level is
					// popped, then the new screen activates.
					if (currentScreen != pendingScreen) {
						if (currentScreen != null) {
							currentScreen.deactivate();
							currentScreen.onLeave();
						}
						if (currentOverlay != null) {
							hideOverlay();
						}
						if ((currentScreen = pendingScreen) != null) {
							currentScreen.activate();
						}
						// Restarting the timer makes the next endTime near zero instead of
						// counting the time spent switching.
						GameState.startTime = frameStart = System.currentTimeMillis();
						lastFrameTime = frameStart;
					}

					// Frame update
					synchronized (this) {
						// endTime holds the milliseconds since the previous frame.
						GameState.endTime = frameStart - lastFrameTime;
						lastFrameTime = frameStart;

						if (currentScreen != null && !transitioning) {
							if (pendingTransition) {
								pendingTransition = false;
								transitioning = true;
								Graphics savedGraphics = GameState.getGraphics2();
								// The screen renders once into a back buffer, then the real
								// graphics are restored so the overlay draws on screen.
								GameState.createBackBuffer();
								currentScreen.render();
								GameState.setGraphics(savedGraphics);
							} else {
								currentScreen.render();
							}
						}

						if (transitioning) {
							GameState.flushBackBuffer();
						}

						if (currentOverlay != null) {
							currentOverlay.drawDialog();
							currentOverlay.update(false);
						}

						// With an overlay open the screen updates only when overlayFlags is 1, and
						// then with true; otherwise only the overlay updates.
						if (currentScreen != null) {
							if (currentOverlay == null) {
								currentScreen.update(false);
							} else if (overlayFlags == 1) {
								currentScreen.update(true);
							}
						}
					}

					if (GameState.showFps) {
						GameState.drawFps(this.graphics);
					}
					this.flushGraphics();
				}

				long elapsed = System.currentTimeMillis() - frameStart;

				try {
					// Sleeps out the rest of a 50 ms frame, e.g. 20 ms after a 30 ms frame, or 5
					// ms when the frame overran.
					if (elapsed < 50L) {
						Thread.sleep(50L - elapsed);
					} else {
						Thread.sleep(5L);
					}
				} catch (Exception ignored) {
				}

				// After a long stall, save and pause the running game.
				long frameDuration = System.currentTimeMillis() - frameStart;
				// A pass longer than four seconds saves and leaves the game. It does nothing when
				// SelectorScreen.count is below 2, the game has ended, no level or map is showing,
				// or loading is in progress.
				if (frameDuration > 4000L) {
					int screenType = currentScreenType();
					if (SelectorScreen.count < 2 || GameState.ended || screenType == 0 || GameState.loading) {
						continue;
					}
					// On the level map the game is saved and the main screen is queued.
					if (screenType == 2) {
						GameState.saveCurrentGame();
						SelectorScreen.count = 2;
						setPendingScreen(GameState.mainScreen);
						continue;
					}
					// An endless game that is already over is not saved.
					if (!GameState.endlessOver) {
						GameState.saveCurrentGame();
					}
					// Modes 0 and 2 open the current level's menu, or return to the main screen
					// when there is no level; other modes open the endless menu.
					if (GameState.gameMode == 0) {
						if (GameState.questGame.currentLevel != null) {
							GameState.questGame.currentLevel.openMenu();
						} else {
							setPendingScreen(GameState.mainScreen);
						}
					} else if (GameState.gameMode == 2) {
						if (GameState.puzzleGame.currentLevel != null) {
							GameState.puzzleGame.currentLevel.openMenu();
						} else {
							setPendingScreen(GameState.mainScreen);
						}
					} else {
						GameState.endlessGame.openMenu();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Soft commands become key presses, so they follow the same routing as keys.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			keyPressed(fireKeyA);
		} else {
			if (command == backCommand) {
				keyPressed(backKeyA);
			}
		}
	}

	/**
	 * The overlay takes input exclusively; the screen gets it only when active.
	 */
	protected final void keyPressed(int keyCode) {
		if (currentOverlay != null) {
			currentOverlay.keyPressed(keyCode);
			return;
		}
		if (currentScreen != null && currentScreen.isActive()) {
			currentScreen.keyPressed(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (currentOverlay != null) {
			currentOverlay.keyReleased(keyCode);
			return;
		}
		if (currentScreen != null && currentScreen.isActive()) {
			currentScreen.keyReleased(keyCode);
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (currentOverlay != null) {
			currentOverlay.keyRepeated(keyCode);
			return;
		}
		if (currentScreen != null && currentScreen.isActive()) {
			currentScreen.keyRepeated(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		// While AchievementsScreen.skipUpdate is set, pointer input is dropped.
		if (AchievementsScreen.skipUpdate) {
			return;
		}
		if (currentOverlay != null) {
			currentOverlay.pointerPressed(x, y);
			return;
		}
		if (currentScreen != null && currentScreen.isActive()) {
			currentScreen.pointerPressed(x, y);
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (AchievementsScreen.skipUpdate) {
			return;
		}
		if (currentOverlay != null) {
			currentOverlay.pointerDragged(x, y);
			return;
		}
		if (currentScreen != null && currentScreen.isActive()) {
			currentScreen.pointerDragged(x, y);
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (AchievementsScreen.skipUpdate) {
			return;
		}
		if (currentOverlay != null) {
			currentOverlay.pointerReleased(x, y);
			return;
		}
		if (currentScreen != null && currentScreen.isActive()) {
			currentScreen.pointerReleased(x, y);
		}
	}

	public static boolean openUrl(String url) {
		boolean success = false;
		try {
			success = ((MIDlet) Gamelet.instance).platformRequest(url);
		} catch (Exception ignored) {
		}
		return success;
	}

	protected final void hideNotify() {
		GameState.updateGame();
	}

	/**
	 * Only the first show unlocks the loop; every show resets the intro.
	 */
	public final void showNotify() {
		if (firstShow) {
			readyToRun = true;
			firstShow = false;
		}
		GameState.resetIntro();
	}

	/**
	 * 1 for a level or bonus puzzle, 2 for the level map, 0 otherwise; any open overlay gives 0.
	 */
	public static int currentScreenType() {
		if ((currentScreen instanceof LevelScreen || currentScreen instanceof BonusPuzzleScreen) && currentOverlay == null) {
			return 1;
		}
		if (currentScreen instanceof LevelMapScreen && currentOverlay == null) {
			return 2;
		}
		return 0;
	}

	public final void sizeChanged(int w, int h) {
		// The new size is forwarded only when orientation is nonzero.
		if (GameState.orientation != 0) {
			Localization.updateScroll(w, h);
		}
	}

	/**
	 * Checks both levels of the overlay stack.
	 */
	public static boolean hasOverlayId(int overlayId) {
		if (currentOverlay != null && currentOverlay.id == overlayId) {
			return true;
		}
		if (previousOverlay != null && previousOverlay.id == overlayId) {
			return true;
		}
		return false;
	}
}
