/*
 * Manages player profiles on one screen. It tiles a background, draws three action buttons (add,
 * rename, remove) and, when Localization.counter is positive, a fourth button, then lists every
 * profile with its level frame and name. Keyboard focus moves through the centre points that
 * rebuildCollisionBoxes derives, while touch input tracks selectedIndex and hoverIndex over the
 * layout and bounds rectangles. Actions open dialogs through openDialog, and onDialogResult chains
 * one dialog into the next. Some results are deferred through pendingStep and pendingAction, which
 * update advances one frame at a time. Static helpers at the end compare application properties
 * with a decoded localized value and record the outcome in a table.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class PlayersScreen extends Screen {
  // Counts frames before a deferred action runs; -1 when idle.
  private int pendingStep = -1;
  /**
   * Chooses the deferred work run when pendingStep reaches 2. Value 1 reads a key and picks dialog
   * 3, 7 or 5 from it; value 2 reads with Input.readKey(true) and always opens dialog 5.
   */
  private int pendingAction = 0;
  /**
   * Item ids for the dialog 3 menu, built by the constructor. Entry 0 is switched between 503 and
   * 504 before each display, and the last index marks the button that does nothing in
   * onDialogResult.
   */
  private static int[] menuItems;
  /**
   * Mapped result of a key read; dialog 5 shows the localized text "er" + errorCode.
   */
  private static int errorCode;
  /**
   * Profile rectangles {x0, y0, x1, y1} from sprite set 6. Its length also caps how many profiles
   * addPlayer allows.
   */
  private int[][] bounds;
  /**
   * Centre points {x, y} for keyboard navigation. The first 3 or 4 entries are buttons and the
   * rest are profiles in slot order, so a profile's slot is selected minus the button count.
   */
  private int[][] collisionBoxes;
  private int selected;
  /**
   * Frame counter advanced by update; it drives the bobbing of the current profile and the
   * blinking of the cursor.
   */
  private int ticks;
  /**
   * previewW and previewH are the size of background tile 17 of set 1; titleW is the width of set
   * 4 frame 5, used to centre profile icons.
   */
  private int previewW;
  private int previewH;
  private int titleW;
  /**
   * Set when removal is confirmed in dialog 0. The next update then removes the current profile
   * and rebuilds the boxes, so removal happens outside the dialog callback.
   */
  private boolean needsLayout;
  /**
   * True from openDialog until onDialogResult; while set, the keyboard cursor is hidden.
   */
  private boolean dialogActive;
  /**
   * Extra shift applied to ticks for the cursor blink. With 1, (ticks >> 1 >> 1) & 1 flips the
   * frame every 4 ticks.
   */
  private int touchActive = 1;
  /**
   * Screen passed to showMainScreen when leaving. The value -1 means unset, and onEnter then fills
   * it from SelectorScreen.count.
   */
  private int returnState = -1;
  /**
   * These strings are stored as byte arrays and only turned into Strings with new String(...) at
   * the point of use.
   */
  static byte[] SYS_PROP_KEY;
  static byte[] SYS_PROP_VERSION;
  static byte[] SYS_PROP_MICROEDITION;
  static byte[] SYS_PROP_PLATFORM;
  static byte[] SYS_PROP_SYSVERSION;
  static byte[] SYS_PROP_CONFIG;
  static byte[] SYS_PROP_JARSIZE;
  static byte[] SYS_PROP_JARURL;
  static byte[] SYS_PROP_PROFILE;
  static byte[] MANIFEST_PATH;
  static byte[] SCHEME_FILE;
  static byte[] SCHEME_HTTP;
  static byte[] SCHEME_HTTPS;
  static byte[] PROP_AUDIO;
  /**
   * Aliases assigned in the static block to the arrays below; none of them is read elsewhere in
   * this class.
   */
  static byte[] labelKeyA, labelKeyB, labelKeyC, labelKeyD, labelKeyE, codeTag, platformKey, versionKey, versionValue;
  /**
   * Seeded from the current time and used only by randomId.
   */
  private static Random rng;

  static {
    // This local array is reachable afterwards only through labelKeyC.
    byte[] heapSizeKey = { 77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45,
        83, 105, 122, 101 };
    SYS_PROP_KEY = new byte[] { 77,
        73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114 };
    SYS_PROP_VERSION = new byte[] { 77,
        105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110,
        46, 86, 101, 114, 115, 105, 111, 110 };
    SYS_PROP_MICROEDITION = new byte[] {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105,
        111, 110, 46, 83, 68, 75 };
    SYS_PROP_PLATFORM = new byte[] { 109,
        105, 99, 114, 111, 101, 100, 105, 116, 105, 111,
        110, 46, 112, 108, 97, 116, 102, 111, 114, 109 };
    SYS_PROP_SYSVERSION = new byte[] {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 114,
        115, 105, 111, 110 };
    SYS_PROP_CONFIG = new byte[] { 77,
        73, 68, 108, 101, 116, 45, 67, 76, 68, 67 };
    SYS_PROP_JARSIZE = new byte[] { 77,
        73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83,
        105, 122, 101 };
    SYS_PROP_JARURL = new byte[] { 77,
        73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85,
        82, 76 };
    SYS_PROP_PROFILE = new byte[] { 77,
        73, 68, 108, 101, 116, 45, 77, 73, 68, 80 };
    // This local array is reachable afterwards only through codeTag.
    byte[] maskedTag = { 15, 18, 81,
        9, 14, 21, 34, 30, 97, 17 };
    MANIFEST_PATH = new byte[] {
        47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78,
        73, 70, 69, 83, 84, 46, 77, 70 };
    SCHEME_FILE = new byte[] { 102, 105,
        108, 101, 58, 47, 47 };
    SCHEME_HTTP = new byte[] { 104, 116,
        116, 112, 58, 47, 47 };
    SCHEME_HTTPS = new byte[] { 104, 116,
        116, 112, 115, 58, 47, 47 };
    PROP_AUDIO = new byte[] { 65, 67, 68,
        70, 78 };
    labelKeyA = SYS_PROP_KEY; platformKey = labelKeyB = SYS_PROP_PLATFORM; labelKeyC = heapSizeKey; labelKeyD = SYS_PROP_JARSIZE;
    labelKeyE = SYS_PROP_VERSION; codeTag = maskedTag; versionKey = SYS_PROP_SYSVERSION; versionValue = SYS_PROP_JARURL;
    rng = new Random(System.currentTimeMillis());
  }

  /**
   * Builds menuItems only when counter > 0. With counter 1 it holds {503, 3}, with counter 2 {503,
   * 505, 3}, and with counter 3 or more {503, 3, 0}, since only counter 2 fills the third slot.
   */
  public PlayersScreen() {
    if (Localization.counter > 0) {
      int count = 3;
      if (Localization.counter == 1) {
        count--;
      }
      menuItems = new int[count];
      menuItems[0] = 503;
      if (Localization.counter == 2) {
        menuItems[1] = 505;
        menuItems[2] = 3;
        return;
      }
      menuItems[1] = 3;
    }
  }

  public void onCreate() {
    this.active = true;
  }

  /**
   * Each centre is x0 + ((x1 - x0) >> 1); the subtraction binds before the shift. For example,
   * {10, 20, 50, 40} gives (30, 30). Buttons use layout entries 1 to 3, and the fourth uses entry
   * 5 because entry 4 is the hint text area. Call this only after layout and bounds are loaded,
   * and again after any change in the profile count.
   */
  private void rebuildCollisionBoxes() {
    int i;
    if (Localization.counter == 0) {
      i = 3;
    } else {
      i = 4;
    }

    int i1 = GameState.profiles.length;
    this.collisionBoxes = new int[i + i1][2];
    int i2 = 0;
    for (int i3 = 0; i3 < i; i3++) {
      if (i3 == 3) {
        this.collisionBoxes[i2][0] = this.layout[5][0] + (this.layout[5][2] - this.layout[5][0] >> 1);
        this.collisionBoxes[i2][1] = this.layout[5][1] + (this.layout[5][3] - this.layout[5][1] >> 1);
      } else {
        this.collisionBoxes[i2][0] = this.layout[i3 + 1][0] + (this.layout[i3 + 1][2] - this.layout[i3 + 1][0] >> 1);
        this.collisionBoxes[i2][1] = this.layout[i3 + 1][1] + (this.layout[i3 + 1][3] - this.layout[i3 + 1][1] >> 1);
      }
      i2++;
    }

    for (int i4 = 0; i4 < i1; i4++) {
      this.collisionBoxes[i2][0] = this.bounds[i4][0] + (this.bounds[i4][2] - this.bounds[i4][0] >> 1);
      this.collisionBoxes[i2][1] = this.bounds[i4][1] + (this.bounds[i4][3] - this.bounds[i4][1] >> 1);
      i2++;
    }

  }

  public void onEnter() {
    // The layout is read once and then kept for later entries.
    SpriteRenderer.loadLevel("/f.l", 5);
    if (this.layout == null) {
      this.layout = SpriteRenderer.readCollisionBoxes(0, GameState.scrollY);
      // Moves entry 0 to the bottom-right corner while keeping its size, and stretches it to the
      // screen's bottom edge.
      this.layout[0][0] = this.width - (this.layout[0][2] - this.layout[0][0]);
      this.layout[0][1] = this.height - (this.layout[0][3] - this.layout[0][1]);
      this.layout[0][3] = this.height;
      // Keeps entry 4 the same distance from the bottom as from GameView.targetHeight. For
      // example, a target of 320, y 300 and height 360 give 340.
      this.layout[4][1] = this.height - (GameView.targetHeight - this.layout[4][1]);
      int[][] tileBox = SpriteRenderer.readCollisionBoxes(1, 17);
      this.previewW = tileBox[0][2];
      this.previewH = tileBox[0][3];
      this.bounds = SpriteRenderer.readCollisionBoxes(6, 0);
      this.titleW = SpriteRenderer.readCollisionBoxes(4, 5)[0][2];
    }
    this.rebuildCollisionBoxes();
    this.needsLayout = false;
    // A return state that is already set survives re-entry; it is reset to -1 only when the screen
    // is left.
    if (this.returnState < 0) {
      this.returnState = SelectorScreen.count;
    }
    SpriteRenderer.setPrimaryImage(1);
    // A profile loaded from a record forces the rename dialog at once. Its result then returns to
    // main screen 2.
    if (GameState.loadedFromRecord) {
      this.returnState = 2;
      this.openDialog(1);
    }
  }

  public void draw() {
    int i = 0;
    // One extra tile covers the partial edge. For example, width 240 with 32-pixel tiles gives 8
    // columns, covering 256 pixels.
    int i1 = this.width / this.previewW + 1;
    int i2 = this.height / this.previewH + 1;
    int i3 = 0;
    for (int i4 = 0; i4 < i2; i4++) {
      int i5 = 0;
      for (int i6 = 0; i6 < i1; i6++) {
        SpriteRenderer.drawFrame(1, 17, i5, i3);
        i5 += this.previewW;
      }
      i3 += this.previewH;
    }
    // Value 86 selects a two-part header with the second part at the bottom; otherwise a single
    // header frame is chosen by scrollY.
    if (LevelTables.getValue(86) == 1) {
      SpriteRenderer.drawFrame(3, 0, 0, 0);
      SpriteRenderer.drawFrame(3, 1, 0, GameView.height - GameView.targetHeight);
    } else {
      SpriteRenderer.drawFrame(3, GameState.scrollY, 0, 0);
    }
    BitmapFont[] fonts = GameState.stages;
    // Each button draws a highlight frame (0 or 1) and then its icon frame i7 + 2. Touch mode
    // compares the layout index i7 + 1, and keyboard mode compares selected with i7.
    for (int i7 = 0; i7 < 3; i7++) {
      int i8 = 0;
      if (GameState.touchMode) {
        if (this.selectedIndex == i7 + 1) {
          i8 = 1;
        }
      } else if (this.selected == i7) {
        i8 = 1;
      }
      SpriteRenderer.drawFrame(4, i8, this.layout[i7 + 1][0], this.layout[i7 + 1][1]);
      SpriteRenderer.drawFrame(4, i7 + 2, this.layout[i7 + 1][0], this.layout[i7 + 1][1]);
    }

    if (Localization.counter > 0) {
      int i9 = 0;
      if (GameState.touchMode) {
        if (this.selectedIndex == 5) {
          i9 = 1;
        }
      } else if (this.selected == 3) {
        i9 = 1;
      }
      SpriteRenderer.drawFrame(4, i9, this.layout[5][0], this.layout[5][1]);
      SpriteRenderer.drawFrame(4, 7, this.layout[5][0], this.layout[5][1]);
    }

    // Hint keys T254 to T256 match the buttons. Touch index 1 to 3 plus 253 reaches the same keys
    // as keyboard index 0 to 2 plus 254.
    if (GameState.touchMode) {
      if (this.selectedIndex > 0 && this.selectedIndex < 4) {
        fonts[4].drawText(Localization.get("T" + (253 + this.selectedIndex)), this.layout[4][0], this.layout[4][1], 0);
      }
      if (this.selectedIndex == 5 && Localization.counter > 0) {
        fonts[4].drawText(Localization.get("T502"), this.layout[4][0], this.layout[4][1], 0);
      }
    } else {
      if (this.selected >= 0 && this.selected < 3) {
        fonts[4].drawText(Localization.get("T" + (254 + this.selected)), this.layout[4][0], this.layout[4][1], 0);
      }
      if (this.selected == 3 && Localization.counter > 0) {
        fonts[4].drawText(Localization.get("T502"), this.layout[4][0], this.layout[4][1], 0);
      }
    }

    int i10 = GameState.profiles.length;
    int i11 = GameState.currentSlot;
    for (int i12 = 0; i12 < i10; i12++) {
      int i13 = 0;
      if (i12 == i11) {
        // Only the current slot bobs. Using ticks modulo the table length keeps the index in
        // range, and the product is divided by 1024.
        i13 = LevelTables.getValue(92) * LevelTables.sinTable[this.ticks % LevelTables.sinTable.length] / 1024;
      }

      int i14 = this.bounds[i12][0] + (this.bounds[i12][2] - this.bounds[i12][0] >> 1);
      // Each icon is centred with titleW and uses frame 5 + level. The name is drawn at the
      // rectangle's bottom edge with alignment 3.
      SpriteRenderer.drawFrame(4, 5 + GameState.profiles[i12].level, i14 - (this.titleW >> 1), this.bounds[i12][1] + i13);
      if (i12 == i11) {
        SpriteRenderer.drawFrame(4, 8, i14 - (this.titleW >> 1), this.bounds[i12][1]);
      }
      i = this.bounds[i12][3];
      fonts[4].drawText(GameState.profiles[i12].name, i14, i, 3);
    }

    // The cursor appears only in keyboard mode with no dialog open, offset by values 39 and 40.
    if (!GameState.touchMode && !this.dialogActive)
      SpriteRenderer.drawFrame(7, this.ticks >> this.touchActive >> 1 & 1, this.collisionBoxes[this.selected][0] + LevelTables.getValue(39), this.collisionBoxes[this.selected][1] + LevelTables.getValue(40));
    SpriteRenderer.drawFrame(2, this.selectedIndex == 0 ? 1 : 0, this.layout[0][0], this.layout[0][1]);
  }

  public void update() {
    // Deferred sequence: step 0 disables dialogs and shows dialog 8 unless it is already present,
    // step 1 only counts, and step 2 runs pendingAction. The work therefore lands on the third
    // update after pendingStep is set to 0.
    if (this.pendingStep >= 0) {
      Dialog.dialogEnabled = false;
      if (this.pendingStep == 0) {
        if (!GameView.hasOverlayId(8))
          this.openDialog(8);
        this.pendingStep++;
        return;
      }

      if (this.pendingStep >= 2) {
        this.pendingStep = -1;
        // Re-enables dialogs only if value 78 equals 1.
        Dialog.dialogEnabled = LevelTables.getValue(78) == 1;
        if (this.pendingAction == 1) {
          GameState.ended = true;
          int i = Input.readKey();
          GameView.hideOverlay();
          // A result of 9191 returns to the menu, 0 asks for confirmation in dialog 7, and any
          // other value is shown as a mapped error.
          if (i == 9191)
            this.openDialog(3);
          else if (i == 0) {
            this.openDialog(7);
          } else {
            errorCode = i;
            errorCode = GameState.mapIndex(i);
            this.openDialog(5);
          }
          GameState.ended = false;
          return;
        }
        if (this.pendingAction == 2) {
          GameState.ended = true;
          errorCode = Input.readKey(true);
          errorCode = GameState.mapIndex(errorCode);
          GameView.hideOverlay();
          this.openDialog(5);
          GameState.ended = false;
          return;
        }
      } else {
        this.pendingStep++;
      }
      return;
    }
    // Performs the removal confirmed in dialog 0, then re-derives the navigation points for the
    // shorter list.
    if (this.needsLayout) {
      GameState.removeProfile(GameState.currentSlot);
      this.needsLayout = false;
      this.rebuildCollisionBoxes();
    }
    this.ticks++;
  }

  /**
   * Picking the current slot opens the main screen at the first stats page and changes nothing
   * else. Out-of-range slots are ignored. Otherwise the outgoing profile is saved before the
   * incoming one is loaded.
   */
  private static void switchPlayer(int slot) {
    if (slot == GameState.currentSlot) {
      GameState.showMainScreen(MainScreen.firstStatsPage);
    }
    if (slot >= GameState.profiles.length || slot == GameState.currentSlot)
      return;
    GameState.vibrate();
    GameState.saveProfile(GameState.currentSlot);
    GameState.currentSlot = slot;
    GameState.loadProfile(slot);
    GameState.saveMontFree();
  }

  /**
   * Does nothing once every rectangle in bounds is used. The new name counts existing profiles, so
   * with 2 profiles it is "PLAYER2". The rename dialog then edits GameState.currentProfile.
   */
  private void addPlayer() {
    if (GameState.profiles.length >= this.bounds.length)
      return;
    GameState.addProfile(
      "PLAYER" + Integer.toString(GameState.profiles.length), 0);
    this.rebuildCollisionBoxes();
    this.openDialog(1);
  }

  /**
   * Always keeps at least one profile. This only asks for confirmation; update does the removal.
   */
  private void removePlayer() {
    if (GameState.profiles.length <= 1) {
      return;
    }
    this.needsLayout = false;
    this.openDialog(0);
  }

  /**
   * Dialog ids used: 0 confirms removal, 1 edits name and level, 3 is the menu, 4 and 7 confirm, 5
   * shows an error, 6 is a notice, and 8 is shown while deferred work runs. Ids 3 to 6 display
   * nothing when counter is 0.
   */
  private void openDialog(int id) {
    this.dialogActive = true;
    if (id == 0) {
      Dialog dialog = new Dialog(this, this.width >> 1, this.height / 3,
        Localization.get("T258"), Localization.get("T259"),
        new int[] { 14, 15 }, id);
      GameView.showOverlay(dialog);
    } else if (id == 1) {
      TextDialog textdialog = new TextDialog(this,
          5, 1);
      textdialog.text = GameState.currentProfile.name;
      textdialog.value = GameState.currentProfile.level;
      GameView.showOverlay(textdialog);
    } else if (id == 3) {
      if (Localization.counter > 0) {
        // The first menu item reflects whether the current profile is enabled.
        if (GameState.currentProfile.enabled) {
          menuItems[0] = 504;
        } else {
          menuItems[0] = 503;
        }
        Dialog dialog = new Dialog(this, 0, 0,
          Localization.get("T502"), null, menuItems, null, null, 1, 0, id);
        GameView.showOverlay(dialog);
      }
    } else if (id == 4) {
      if (Localization.counter > 0) {
        Dialog dialog = new Dialog(this, this.width,
          this.height << 1, Localization.get("T502"), Localization.get("YCR_TXT"),
          new int[] { 14, 15 }, id);
        GameView.showOverlay(dialog);
      }
    } else if (id == 5) {
      if (Localization.counter > 0) {
        Dialog dialog = new Dialog(this, this.width >> 1,
          this.height / 3, Localization.get("T502"),
          Localization.get("er" + errorCode), new int[] { 104 },
          id);
        GameView.showOverlay(dialog);
      }
    } else if (id == 6) {
      if (Localization.counter > 0) {
        Dialog dialog = new Dialog(this, this.width >> 1,
          this.height / 3, Localization.get("T502"),
          Localization.get("T513"), new int[] { 104 },
          id);
        GameView.showOverlay(dialog);
      }
    } else if (id == 7) {
      Dialog dialog = new Dialog(this, this.width >> 1,
        this.height / 3, Localization.get("T502"), Localization.get("T522"),
        new int[] { 14, 15 }, id);
      GameView.showOverlay(dialog);
    } else if (id == 8) {
      Dialog dialog = new Dialog(this,
          LevelTables.getValue(101), this.height >> 2,
          Localization.get("T502"), Localization.get("T314"),
          0, id);
      GameView.showOverlayWithFlags(dialog, 1);
    }
  }

  /**
   * Command 6 leaves the screen, 4 activates the focused item, and 0 to 3 move focus to the
   * nearest point in that direction.
   */
  public void setAction(int key) {
    int command = Gamelet.canvas.mapKeyToAction(key);
    if (command == 6) {
      GameState.vibrate();
      GameState.showMainScreen(this.returnState);
      this.returnState = -1;
      return;
    }
    if (command == 4) {
      if (this.selected == 0) {
        GameState.vibrate();
        this.addPlayer();
      } else if (this.selected == 1) {
        GameState.vibrate();
        this.openDialog(1);
      } else if (this.selected == 2) {
        GameState.vibrate();
        this.removePlayer();
      } else if (this.selected == 3
          && Localization.counter != 0) {
        GameState.vibrate();
        this.openDialog(3);
      } else {
        // Turns focus into a slot by removing the button count. For example, with counter > 0 and
        // selected 5, the slot is 1.
        int i = 3;
        if (Localization.counter != 0)
          i++;
        switchPlayer(this.selected - i);
      }
    } else if ((command == 1
        || command == 0
        || command == 2
        || command == 3)) {
      this.selected = MathUtil.nearestPointInDirection(this.selected, command, this.collisionBoxes,
          new int[] { 1, 1, 1, 1 });
    }
  }

  /**
   * Button hits only mark the pressed entry, and entry 5 is ignored without the fourth button. A
   * press outside the buttons that lands on a profile switches to it at once.
   */
  public void updateHover(int i, int j) {
    this.selectedIndex = SpriteRenderer.findBestMatch(this.layout, i, j);
    if (Localization.counter <= 0 && this.selectedIndex == 5) {
      this.selectedIndex = -1;
    }
    if (this.selectedIndex < 0) {
      int k = SpriteRenderer.findBestMatch(this.bounds, i, j);
      if (k >= 0) {
        switchPlayer(k);
      }
    }
    if (this.selectedIndex >= 0) {
      GameState.vibrate();
    }
  }

  public void onPointerRelease(int i, int j) {
    // An action fires only when the release lands on the same layout entry as the press; any
    // mismatch becomes -1. Entry 4 has no action.
    this.hoverIndex = SpriteRenderer.findBestMatch(this.layout, i, j);
    if (Localization.counter <= 0 && this.hoverIndex == 5) {
      this.selectedIndex = -1;
    }
    if (this.hoverIndex != this.selectedIndex) {
      this.hoverIndex = -1;
    }
    if (this.hoverIndex == 0) {
      GameState.showMainScreen(this.returnState);
      this.returnState = -1;
    } else if (this.hoverIndex > 0) {
      if (this.hoverIndex == 1) {
        this.addPlayer();
      } else if (this.hoverIndex == 2) {
        this.openDialog(1);
      } else if (this.hoverIndex == 3) {
        this.removePlayer();
      } else if (this.hoverIndex == 5) {
        if (Localization.counter != 0)
          this.openDialog(3);
      }
    }
    this.selectedIndex = -1;
  }

  /**
   * Every result first clears dialogActive and hides the overlay, so a dialog opened below
   * replaces it.
   */
  public void onDialogResult(Dialog dialog, int buttonId) {
    this.dialogActive = false;
    GameView.hideOverlay();
    if (dialog.id == 0) {
      if (buttonId == 0) {
        this.needsLayout = true;
      }
    } else if (dialog.id == 1) {
      String s = ((TextDialog) dialog).text;
      // The restart happens before the name is stored, and the name and level are still saved
      // afterwards.
      if (s.equals("IDKFA") && GameState.cheatEnabled) {
        GameState.restartGame();
      }
      GameState.currentProfile.name = s;
      GameState.currentProfile.level = ((TextDialog) dialog).value;
      GameState.saveMontFree();
      if (GameState.loadedFromRecord) {
        GameState.loadedFromRecord = false;
        MainScreen.showDialog = true;
        GameState.showMainScreen(this.returnState);
        this.returnState = -1;
      }
    } else if (dialog.id == 3) {
      // Button 0 asks for confirmation, the last button just closes, and any other button either
      // opens the player URL or shows notice 6 when the profile is disabled. A successful open
      // ends the application.
      if (buttonId == 0) {
        this.openDialog(4);
      } else if (buttonId != menuItems.length - 1) {
        if (GameState.currentProfile.enabled) {
          GameState.ended = true;
          String s1 = Input.playerWebUrl();
          if (s1 != null
              && GameView.openUrl(s1)) {
            Gamelet.instance.destroyApp(false);
          }
          GameState.ended = false;
        } else {
          this.openDialog(6);
        }
      }
    } else if (dialog.id == 4) {
      if (buttonId == 0) {
        this.pendingStep = 0;
        this.pendingAction = 1;
      } else if (buttonId == 1) {
        this.openDialog(3);
      }
    } else if (dialog.id == 5) {
      // The error dialog returns to the menu only when counter equals 2.
      if (buttonId == 0 && Localization.counter == 2) {
        this.openDialog(3);
      }
    } else if (dialog.id == 6) {
      if (buttonId == 0) {
        this.openDialog(3);
      }
    }
    // This check is separate from the chain above: button 0 schedules deferred action 2, and any
    // other button returns to the menu.
    if (dialog.id == 7) {
      if (buttonId == 0) {
        this.pendingStep = 0;
        this.pendingAction = 2;
      } else {
        this.openDialog(3);
      }
    }
  }

  /**
   * The remainder lies in -30110 to 30110, so the result lies in 290876 to 320986.
   */
  public static final int randomId() {
    return Math.abs(rng.nextInt() % 30111) + 290876;
  }

  /**
   * The result is the smaller of randomId and timeoutMs >> 2; for example, 4000 gives 1000. A
   * non-positive result returns 10. If the property named by SYS_PROP_KEY equals the decoded
   * localized entry, the positive result is stored. If instead the property named by
   * SYS_PROP_MICROEDITION matches, the negated result is stored. An exception stores a negated
   * result only if the localized lookup never produced a value.
   */
  static int checkAppProperties(MIDlet midlet, Hashtable table,
      String entryKey, int seed) {
    int result = Math.min(Math.abs(randomId()),
        GameState.timeoutMs >> 2);
    String stored = null;
    try {
      String key = new String(SYS_PROP_KEY);
      String current = midlet.getAppProperty(key);
      stored = (String) Localization.strings.get(entryKey);
      String expected = new String(
          Decoder.decode(stored, seed, false));
      if (result <= 0) {
        return 10;
      }
      if (current.equals(expected)) {
        table.put(key, result + "");
        applyVendorProperties(midlet, table, key);
      } else {
        String sdkValue = midlet.getAppProperty(new String(SYS_PROP_MICROEDITION));
        if (sdkValue.equals(expected)) {
          table.put(key, -result + "");
        }
      }
    } catch (Exception e) {
      if (stored == null) {
        result = -result;
        table.put(new String(SYS_PROP_KEY), result + "");
      }
    }
    return result;
  }

  /**
   * Both puts use the same key, so the second replaces the first. The stored value ends up "1.0"
   * or "2.0", depending only on the property named by SYS_PROP_PROFILE. A missing property throws,
   * and the caller's catch handles it.
   */
  private static void applyVendorProperties(MIDlet midlet, Hashtable table,
      String key) {
    if (midlet.getAppProperty(new String(SYS_PROP_CONFIG)
        ).equals("1.1")) {
      table.put(key, "1.1");
    } else {
      table.put(key, "1.0");
    }
    if (midlet.getAppProperty(new String(SYS_PROP_PROFILE)
        ).equals("1.0"))
      table.put(key, "1.0");
    else
      table.put(key, "2.0");
  }

}
