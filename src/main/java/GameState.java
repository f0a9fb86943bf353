/*
 * Holds the game's shared static state and the code that fills it, saves it and moves play between
 * screens. initGame reads app properties and the "stage.d" table, then loads the "montmarket"
 * store, the "montefree" store (shared data and the profile list) and the current profile's own
 * store before picking a language. saveProfile and saveMontFree write those stores in the same
 * field order the load methods read back, so the two sides must change together. startMode,
 * resumeMode, saveCurrentGame and updateGame link the quest, endless and puzzle screens to their
 * saved bytes, and playSound, setSettings and stopAllSounds work on the sound and music players
 * through the settings array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so each screen reads and writes one shared copy, and the load and save
 * methods replace whole fields such as settings, player or profiles instead of changing them in
 * place.
 */
public final class GameState {
   public static boolean started;
   public static boolean freeSmsEnabled;
   public static boolean scrSmsEnabled;
   public static boolean globalScrEnabled;
   /**
    * Starts at 1 in the static block and is saved in "montefree"; ensureHash moves it from 1 to 0
    * at most once per stored value.
    */
   public static byte phase;
   public static boolean soundMuted;
   public static boolean unlocked;
   public static boolean v5SmsSent;
   public static boolean hasExtraSms;
   public static int bonusCount;
   public static boolean perSmsEnabled;
   public static int perSmsCount;
   public static int timerTick;
   public static boolean v100SmsSent;
   public static int moneyA;
   public static int moneyB;
   public static int moneyC;
   public static boolean dirtyFlag;
   public static String suffix;
   public static boolean loaded;
   /**
    * Sixteen stored upgrade levels: indices 0–6 map onto player.boughtLevelsA, 7–12 onto
    * boughtLevelsB and 13–15 onto boughtLevelsC, as applyMarket reads them.
    */
   public static int[] montMarket;
   public static boolean[] unlockedLevels;
   public static boolean endlessOver;
   public static int levelScore;
   public static boolean v5SmsDone;
   public static boolean litowEnabled;
   public static int speedMode;
   public static Image splashImage;
   public static int orientation;
   public static boolean landscape;
   public static int selectedSlot;
   public static int prevSelected;
   public static boolean inSplash;
   public static boolean vibraOn;
   public static boolean paused;
   public static boolean blocked;
   public static boolean smsRequested;
   public static String smsMsg;
   public static boolean translated;
   public static boolean v100Enabled;
   public static boolean ended;
   public static boolean showHints;
   private static int levelCount;
   public static BitmapFont[] stages;
   public static Image[] icons;
   public static int[] bestScores;
   private static Image backBuffer;
   private static Graphics backBufferGraphics;
   public static boolean loadingFlag;
   public static boolean ready;
   public static boolean touchMode;
   public static long startTime;
   public static long endTime;
   private static Graphics graphics;
   public static int levelIndex;
   public static int gameMode;
   /**
    * Seven {0, -1} pairs set in the static block; none of the methods here read or change them.
    */
   public static int[][] levelMap;
   public static int[][] tileMap;
   public static Image bgImage;
   public static int lives;
   public static int timeLimit;
   public static int langCount;
   public static boolean cheatEnabled;
   public static boolean restarted;
   public static boolean cheatPurchase;
   public static boolean fastMode;
   public static boolean autoMode;
   public static int speedLevel;
   public static boolean hintEnabled;
   public static boolean freeMode;
   public static boolean noAds;
   public static boolean loadedFromRecord;
   /**
    * Per-profile settings: index 0 sound on (1/0), 1 music on, 2 vibration, 3 chosen language (-1
    * until one is chosen), 4 sound volume, 5 music volume, as setSettings, setVibration and
    * setLanguage use them.
    */
   public static byte[] settings;
   /**
    * Index into profiles of the active profile; loadMontFree restores it and addProfile or
    * removeProfile move it.
    */
   public static int currentSlot;
   public static Profile currentProfile;
   public static Profile[] profiles;
   public static int offsetX;
   public static int offsetY;
   public static int scrollY;
   /**
    * Saved state of each game screen in bytes; startMode rebuilds a screen from these when the
    * screen object is null, and saveCurrentGame refreshes them from the live screen.
    */
   public static byte[] questData;
   public static byte[] endlessData;
   public static byte[] puzzleData;
   public static int score;
   public static int bonus;
   public static int combo;
   public static int excellentCount;
   public static int goodCount;
   public static int passedCount;
   public static int storyProgress;
   public static int bestEndlessScore;
   public static int puzzlesPlayed;
   public static int storySeconds;
   public static int lastEndless;
   public static int puzzleSeconds;
   public static MainScreen mainScreen;
   public static AchievementsScreen shop;
   public static HighScoreScreen stats;
   public static LevelMapScreen questGame;
   public static LevelScreen endlessGame;
   public static LevelMapScreen puzzleGame;
   public static TownGoodsScreen player;
   private static TownGoodsScreen backupPlayer;
   public static PlayersScreen menu;
   /**
    * Sound mode taken from LevelTables value 79 in initGame; startSound builds a SoundPlayer for
    * modes 0 and 2 and a MusicPlayer only for mode 2.
    */
   private static int mode;
   /**
    * Last requested effect index, kept even while sound is off so setSettings can replay it when
    * sound is turned back on; -1 means none.
    */
   public static int pendingSound;
   /**
    * Index most recently sent to the sound player; playSound skips replay when the request matches
    * it, and stopAllSounds resets it to -1 so the next request always plays.
    */
   private static int lastSound;
   public static SoundPlayer soundPlayer;
   private static MusicPlayer musicPlayer;
   private static String[] soundTitles;
   private static int[] soundIds;
   private static String[] soundFiles;
   private static int[] pendingIds;
   public static int[] levelTable;
   public static byte[] hintsShown;
   public static final int[] itemIds;
   /**
    * Guard for updateGame: once set, updateGame returns at once until resetIntro clears it.
    */
   public static boolean loading;
   public static int introTicks;
   public static boolean menuReady;
   public static boolean soundOnFlag;
   public static int timeoutMs;
   public static int lineWidth;
   public static boolean confirmed;
   public static String[] parsedInfo;
   public static final byte[] emptyBytes;
   private static String pendingText;
   public static boolean showFps;
   public static long frameTimeMs;
   private static String phoneNumber;
   private static byte[] propKey;
   public static String[] menuLabels;
   public static Hashtable props;
   public static long[] timestamps;
   public static String title;
   public static Object lock;
   /**
    * Eleven counters; initCounters and the end of initGame shift slots 0, 2 and 9, and fillCache
    * bumps slot 10 on each call.
    */
   public static final long[] counters;
   private static Object key;
   public static Object cache;
   public static final byte[][] tables;
   private static final int seed;
   /**
    * Two copies of the seed taken at class load; isTampered reports false only while both entries
    * are still equal.
    */
   private static final int[] guard;
   public static License license;
   
   /**
    * Screens and SpriteRenderer draw through the same Graphics, so both are switched together.
    */
   public static void setGraphics(Graphics target) {
      graphics = target;
      SpriteRenderer.graphics = target;
   }

   public static final Graphics getGraphics2() {
      return graphics;
   }

   /**
    * The buffer is sized from GameView once and reused on later calls even if the view size has
    * changed since.
    */
   public static void createBackBuffer() {
      if(backBuffer == null) {
         backBuffer = Image.createImage(GameView.width, GameView.height);
         backBufferGraphics = backBuffer.getGraphics();
      }

      // After this, drawing goes into the buffer; the caller must call setGraphics with the real
      // target before flushBackBuffer, which draws the buffer onto whatever graphics is current.
      setGraphics(backBufferGraphics);
   }

   public static void flushBackBuffer() {
      graphics.drawImage(backBuffer, 0, 0, 0);
   }

   /**
    * Relies on levelCount being set first, since initGame sets it to 6 only after reading the
    * stage table and calls this afterwards.
    */
   private static void initStages() {
      Localization.sizes[2] = Localization.readAppInfo(Localization.strings, new String(Localization.markerC), lineWidth);
      Localization.sizes[1] = BitmapFont.validateAppProperty(Gamelet.instance, Localization.strings, new String(Localization.markerB), lineWidth);
      // One font per directory "/0/", "/1/" and so on; the colour setup below indexes stages 0 to
      // 5, so levelCount must be at least 6.
      stages = new BitmapFont[levelCount];

      for(int i = 0; i < stages.length; ++i) {
         stages[i] = new BitmapFont();
         stages[i].load("/" + Integer.toString(i) + "/", false);
      }

      stages[0].textColor = BitmapFont.colorLight;
      stages[0].outlineColor = 0;
      stages[1].textColor = BitmapFont.colorLight;
      stages[1].outlineColor = 0;
      stages[2].fallbackFont = true;
      stages[3].textColor = BitmapFont.colorShadow;
      stages[3].outlineColor = BitmapFont.colorGold;
      stages[4].textColor = BitmapFont.colorBrown;
      stages[4].outlineColor = BitmapFont.colorSand;
      stages[5].textColor = BitmapFont.colorWhite;
      stages[5].outlineColor = BitmapFont.colorDarkBrown;
   }

   /**
    * With initGame run afterwards, slot 0 goes 0→1, slot 2 goes 17→7 (17 − 10) and slot 9 goes
    * 10→11 (10 + 1).
    */
   public static void initCounters() {
      counters[0] = 0L;
      counters[2] = 17L;
      counters[9] = 10L;
   }

   /**
    * Order matters here: property values are read first, then the stage table, then the stored
    * data, because loadProfile and setLanguage use settings, profiles and langCount set by the
    * steps before them.
    */
   public static void initGame() {
      try {
         Localization.loadStrings("translate", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Unless the Display object equals the string table, a value built from the negated
      // PlayersScreen.randomId() is stored under the key held in labelKeyE.
      if(!((Object)Display.getDisplay(Gamelet.instance)).equals(Localization.strings)) {
         Localization.put(new String(PlayersScreen.labelKeyE), new StringBuffer().append("").append(-PlayersScreen.randomId()).toString());
      }

      GameView.fireKeyA = Localization.getInt("KEY_FIRE", -6);
      GameView.fireKeyB = Localization.getInt("KEY_FIRE2", GameView.fireKeyA);
      GameView.backKeyA = Localization.getInt("KEY_BACK", -7);
      GameView.backKeyB = Localization.getInt("KEY_BACK2", GameView.backKeyA);
      orientation = Localization.getInt("ORIENT", 0);
      vibraOn = Localization.getInt("VIBRA", 0) == 1;
      speedMode = Localization.getInt("SCROLL_SPEED", 1);
      Localization.fastStepEnabled = Localization.getInt("USKOR", 0) == 1;
      if(Localization.fastStepEnabled) {
         Board.fastStepX = 100;
         Board.fastStepY = 100;
      }

      if(orientation == 1 && GameView.width > GameView.height || orientation == 2 && GameView.width < GameView.height) {
         landscape = true;
      }

      prevSelected = selectedSlot = -1;
      started = false;
      // Text line width is a third of the screen: a 240-pixel-wide screen gives 80, unless a
      // positive WIDTH property overrides the base width.
      lineWidth = GameView.width / 3;
      String widthKey = "WIDTH";
      if(Localization.getInt(widthKey, 0) > 0) {
         lineWidth = Localization.getInt(widthKey, 0) / 3;
      }

      showFps = Localization.getBoolean("SHOW_FPS", false);
      if(Localization.get("MORE_GAMES").equals("1")) {
         String url;
         if(!(url = Localization.get("DMGU")).startsWith("http://") && !url.startsWith("market://")) {
            try {
               Localization.put("DMGU", ((MIDlet)Gamelet.instance).getAppProperty(url));
               Localization.boolHasNet = true;
            } catch (Exception e) {
               Localization.boolHasNet = false;
            }
         } else {
            Localization.boolHasNet = true;
         }

         String downloadUrl;
         // Localization.get appears to hand back the key itself for a missing entry, so a value
         // equal to "DURL" is treated as not set; the same test is used for SMS_TEXT and
         // LANGUAGES.
         if((downloadUrl = Localization.get("DURL")) != null && downloadUrl.length() > 0 && !"DURL".equals(downloadUrl)) {
            Localization.downloadUrlSet = true;
         }
      }

      Localization.counter = Localization.getInt("YCRT", 0);
      // The YCRT counter is kept only when ONLINE is "1" and the value is positive; otherwise it
      // is zeroed.
      if(!Localization.get("ONLINE").equals("1") || Localization.counter <= 0) {
         Localization.counter = 0;
      }

      Localization.boolLoaded = Localization.getInt("VERIFY", 0) == 1;
      Localization.boolC = Localization.getInt("FRND", 0) == 1;
      Localization.boolD = Localization.getInt("OBSU", 0) == 1;
      freeSmsEnabled = Localization.getInt("IFREESMS_ENABLED", 0) == 1;
      scrSmsEnabled = Localization.getInt("SCR_SMS", 0) == 1;
      globalScrEnabled = Localization.getOrDefault("GLOB_SCR_URL", "").length() > 0;

      int i;
      // Each cost row has four tiers; the one special row (index 2 here and in goldCostsC, index 4
      // in goldCostsB) is 1.25 times the others, for example 96×1.25 = 120 and 360×1.25 = 450.
      for(i = 0; i < TownGoodsScreen.goldCostsA.length; ++i) {
         if(i == 2) {
            TownGoodsScreen.goldCostsA[i][0] = 120;
            TownGoodsScreen.goldCostsA[i][1] = 180;
            TownGoodsScreen.goldCostsA[i][2] = 300;
            TownGoodsScreen.goldCostsA[i][3] = 450;
         } else {
            TownGoodsScreen.goldCostsA[i][0] = 96;
            TownGoodsScreen.goldCostsA[i][1] = 144;
            TownGoodsScreen.goldCostsA[i][2] = 240;
            TownGoodsScreen.goldCostsA[i][3] = 360;
         }
      }

      for(i = 0; i < TownGoodsScreen.goldCostsB.length; ++i) {
         if(i == 4) {
            TownGoodsScreen.goldCostsB[i][0] = 120;
            TownGoodsScreen.goldCostsB[i][1] = 180;
            TownGoodsScreen.goldCostsB[i][2] = 300;
            TownGoodsScreen.goldCostsB[i][3] = 450;
         } else {
            TownGoodsScreen.goldCostsB[i][0] = 96;
            TownGoodsScreen.goldCostsB[i][1] = 144;
            TownGoodsScreen.goldCostsB[i][2] = 240;
            TownGoodsScreen.goldCostsB[i][3] = 360;
         }
      }

      for(i = 0; i < TownGoodsScreen.goldCostsC.length; ++i) {
         if(i == 2) {
            TownGoodsScreen.goldCostsC[i][0] = 120;
            TownGoodsScreen.goldCostsC[i][1] = 180;
            TownGoodsScreen.goldCostsC[i][2] = 300;
            TownGoodsScreen.goldCostsC[i][3] = 450;
         } else {
            TownGoodsScreen.goldCostsC[i][0] = 96;
            TownGoodsScreen.goldCostsC[i][1] = 144;
            TownGoodsScreen.goldCostsC[i][2] = 240;
            TownGoodsScreen.goldCostsC[i][3] = 360;
         }
      }

      // stage.d holds a count followed by that many ints
      byte[] stageBytes = SpriteRenderer.readFile("stage.d");
      // An empty or short stage.d leaves the count or values to whatever ByteReader returns; the
      // LevelTables indices read below (1, 63, 68–79, 108) assume the table is long enough.
      ByteReader stageReader = new ByteReader(stageBytes);
      int stageCount = stageReader.readInt();
      int[] stageData = new int[stageCount];

      for(i = 0; i < stageCount; ++i) {
         stageData[i] = stageReader.readInt();
      }

      LevelTables.setData(stageData);
      levelCount = 6;
      lives = 3;
      timeLimit = 30;
      touchMode = LevelTables.getValue(70) == 1;
      ready = true;
      fastMode = LevelTables.getValue(72) == 1;
      autoMode = LevelTables.getValue(73) == 1;
      speedLevel = LevelTables.getValue(74);
      loadingFlag = LevelTables.getValue(75) == 1;
      hintEnabled = LevelTables.getValue(77) == 1;
      Dialog.dialogEnabled = LevelTables.getValue(78) == 1;
      mode = LevelTables.getValue(79);
      freeMode = LevelTables.getValue(63) == 1;
      Localization.getInt("DRABO", 0);
      noAds = false;
      cheatEnabled = Localization.getInt("CHEAT", 0) == 1;
      cheatPurchase = Localization.getInt("CHEPU", 0) == 1;
      litowEnabled = Localization.getInt("LITOW", 0) == 1;

      try {
         GameView.targetWidth = LevelTables.getValue(68);
         GameView.targetHeight = LevelTables.getValue(69);
         // Centres the target area: a target width of 240 on a 176-wide screen gives offsetX = 32;
         // offsetY centres vertically only when stage value 1 is 0.
         offsetX = (GameView.targetWidth - GameView.width) / 2;
         if(LevelTables.getValue(1) == 0) {
            offsetY = (GameView.height - GameView.targetHeight) / 2;
         } else {
            offsetY = 0;
         }

         scrollY = 1;
         scrollY = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      initStages();
      // The label list is built only once and is reused on later calls; drawFps and buildStatus
      // read one flag per label from it.
      if(AchievementsScreen.labels == null) {
         AchievementsScreen.labels = new String[]{new String(PlayersScreen.labelKeyA), new String(PlayersScreen.labelKeyB), new String(PlayersScreen.labelKeyC), new String(PlayersScreen.labelKeyD), new String((byte[])Hash.keyBytes), new String(PlayersScreen.labelKeyE)};
      }

      try {
         // Loading the market first means that when loadMontFree has to create a first profile,
         // applyMarket inside resetState already sees the stored upgrades.
         loadMontMarket();
         loadMontFree();
         loadProfile(currentSlot);
         if(LevelTables.getValue(108) == 1) {
            bgImage = Image.createImage("/img/bg.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // When isTampered reports true, the VERIFY flag and the YCRT counter are cleared again after
      // being read above.
      if(isTampered()) {
         Localization.boolLoaded = false;
         Localization.counter = 0;
      }

      smsRequested = false;
      if(Localization.getInt("SMS", 0) != 0) {
         Localization.smsEnabled = true;
      }

      String smsText = Localization.get("SMS_TEXT");
      if(Localization.smsEnabled && smsText != null && smsText.length() > 0 && !"SMS_TEXT".equals(smsText)) {
         Localization.smsTextSet = true;
      }

      // Any leading '+' is removed so parseInfo can compare the number directly against plain
      // digit prefixes.
      if((phoneNumber = getPhoneNumber()) != null && phoneNumber.startsWith("+")) {
         phoneNumber = phoneNumber.substring(1);
      }

      // A failed decode or parse leaves parsedInfo unchanged, null by default.
      try {
         parsedInfo = parseInfo(Localization.get("INFO"));
      } catch (Exception e) {
         ;
      }

      String suffixText;
      String appSuffix;
      if((appSuffix = ((MIDlet)Gamelet.instance).getAppProperty("HC-MP-suffix")) != null) {
         suffixText = new StringBuffer().append(" ").append(appSuffix).toString();
      } else {
         suffixText = "";
      }

      // v100Enabled starts false, so on the first run this block always runs; each offer is
      // switched on only when SMS is enabled and initSmsNumbers left a non-empty number for it.
      if(!v100Enabled) {
         initSmsNumbers("V100_SMS_NUM", "V100_SMS_MSG", "V100_SMS_PR", suffixText);
         if(Localization.smsEnabled && Localization.getOrDefault("V100_SMS_NUM", "").length() > 0) {
            v100Enabled = true;
            v100SmsSent = true;
         } else {
            v100Enabled = false;
         }

         initSmsNumbers("V5_SMS_NUM", "V5_SMS_MSG", "V5_SMS_PR", suffixText);
         if(Localization.smsEnabled && Localization.getOrDefault("V5_SMS_NUM", "").length() > 0) {
            v5SmsSent = true;
            v5SmsDone = true;
            bonusCount = Localization.getInt("V5_SMS_KOL", 0);
            if(bonusCount > 0) {
               hasExtraSms = true;
            }

            perSmsCount = Localization.getInt("PER_SMS_KOL", 0);
            if(perSmsCount > 0) {
               perSmsEnabled = true;
            }
         }

         if(scrSmsEnabled) {
            initSmsNumbers("SCR_SMS_NUM", "SCR_SMS_PREF", "SCR_SMS_PR", suffixText);
            // initSmsNumbers clears the number when no phone prefix matches, and that empty number
            // turns off both score-SMS flags here.
            if(!Localization.smsEnabled || Localization.getOrDefault("SCR_SMS_NUM", "").length() <= 0) {
               scrSmsEnabled = false;
               globalScrEnabled = false;
            }
         }
      }

      suffix = ResourceLoader.getAppProperty2("suffix", (String)null);
      // The main screen is created and queued only when the orientation check did not set
      // landscape.
      if(!landscape) {
         inSplash = true;
         GameView.setPendingScreen(mainScreen = new MainScreen());
      }

      String languages;
      // Without a LANGUAGES entry there is one language and setLanguage(-1) loads the single
      // "lang" file.
      if((languages = Localization.get("LANGUAGES")).equals("LANGUAGES")) {
         langCount = 1;
         if(settings[3] == -1) {
            settings[3] = 0;
         }

         setLanguage(-1);
      } else {
         langCount = (Localization.langCodes = Localization.split(languages, ',')).length;
         Localization.langNames = new String[langCount];
         Localization.langIds = new int[langCount];

         for(i = 0; i < langCount; ++i) {
            Localization.langNames[i] = Localization.get("LANG_" + Localization.langCodes[i]);
            Localization.langIds[i] = Localization.getInt("ILANG_" + Localization.langCodes[i], 0);
         }

         // A language of -1 means none has been stored yet; since preferred is empty, the loop
         // only matches a language whose name is empty, so index 0 is used otherwise, and the
         // choice is written to the profile.
         if(settings[3] == -1) {
            translated = true;
            String preferred = "";

            for(i = 0; i < langCount; ++i) {
               if(Localization.langNames[i].equals(preferred)) {
                  settings[3] = (byte)i;
                  break;
               }
            }

            if(settings[3] == -1) {
               settings[3] = 0;
            }

            saveProfile(currentSlot);
         }

         setLanguage(settings[3]);
      }

      menuLabels = AchievementsScreen.labels;
      lock = "";
      props = Localization.strings;
      // The counters array is stored in the string table under the key held in lock, so other code
      // can reach it through the table.
      props.put(lock, counters);
      title = new String(PlayersScreen.labelKeyE);
      Localization.sizes[3] = TextDialog.buildText();
      Localization.sizes[0] = PlayersScreen.checkAppProperties(Gamelet.instance, Localization.strings, new String(Localization.markerA), lineWidth);
      // With initCounters called beforehand, these three steps leave counters[0] = 1, counters[2]
      // = 7 and counters[9] = 11.
      counters[0] += 1L;
      counters[2] -= counters[9];
      counters[9] += counters[0];
   }

   /**
    * Fewer than 5 bytes or no record means the store is unusable, so sixteen zero levels are
    * created and written straight back.
    */
   private static void loadMontMarket() {
      byte[] data;
      if((data = readRecord("montmarket")) != null && data.length >= 5) {
         montMarket = (new ByteReader(data)).readIntArray();
      } else {
         montMarket = new int[16];
         createMontMarket();
      }
   }

   public static void createMontMarket() {
      ByteReader writer = new ByteReader(200);
      writer.write(montMarket);
      writeRecord("montmarket", writer.toByteArray());
   }

   /**
    * Raises the player's bought levels to the stored market levels without lowering any, and adds
    * the gained steps to purchaseCount; for example boughtLevelsB[2] = 1 with montMarket[9] = 3
    * becomes 3 and purchaseCount grows by 2. A level already at 4 or more is left alone. Needs
    * player to be non-null, which resetState and loadProfile make sure of before calling.
    */
   public static void applyMarket() {
      if(montMarket != null) {
         for(int i = 0; i < montMarket.length; ++i) {
            if(montMarket[i] > 0) {
               int previous;
               if(i < 7) {
                  if(player.boughtLevelsA[i] < 4 && player.boughtLevelsA[i] < montMarket[i]) {
                     previous = player.boughtLevelsA[i];
                     player.boughtLevelsA[i] = montMarket[i];
                     player.purchaseCount += montMarket[i] - previous;
                  }
               } else if(i < 13) {
                  if(player.boughtLevelsB[i - 7] < 4 && player.boughtLevelsB[i - 7] < montMarket[i]) {
                     previous = player.boughtLevelsB[i - 7];
                     player.boughtLevelsB[i - 7] = montMarket[i];
                     player.purchaseCount += montMarket[i] - previous;
                  }
               } else if(player.boughtLevelsC[i - 13] < 4 && player.boughtLevelsC[i - 13] < montMarket[i]) {
                  previous = player.boughtLevelsC[i - 13];
                  player.boughtLevelsC[i - 13] = montMarket[i];
                  player.purchaseCount += montMarket[i] - previous;
               }
            }
         }
      }

   }

   /**
    * Gives a fresh profile empty saves and new screens, then applies the market; backupPlayer is
    * made new here but is not given the market levels.
    */
   private static void resetState() {
      questData = null;
      endlessData = null;
      puzzleData = null;
      score = 0;
      bonus = 0;
      combo = 0;
      excellentCount = 0;
      goodCount = 0;
      passedCount = 0;
      storyProgress = 0;
      bestEndlessScore = 0;
      puzzlesPlayed = 0;
      storySeconds = 0;
      lastEndless = 0;
      puzzleSeconds = 0;
      questGame = null;
      endlessGame = null;
      shop = new AchievementsScreen();
      puzzleGame = null;
      player = new TownGoodsScreen();
      applyMarket();
      backupPlayer = new TownGoodsScreen();
      hintsShown = new byte[32];
   }

   public static void restartGame() {
      resetState();
      restarted = true;
      currentProfile.score = 2;
   }

   /**
    * The field order here must match loadMontFree exactly: phase, three money ints, two flags, the
    * input seed, the level flags, stats bytes, a profile count as one byte, one byte block per
    * profile, then the current slot as one byte.
    */
   public static void saveMontFree() {
      ByteReader writer = new ByteReader(4249);
      writer.write(phase);
      writer.write(moneyA);
      writer.write(moneyB);
      writer.write(moneyC);
      writer.write(soundMuted);
      writer.write(unlocked);
      writer.write(Input.inputSeed);
      writer.write(unlockedLevels);
      writer.write(HighScoreScreen.serialize());
      // Count and current slot are written as single bytes, so they must stay within what a byte
      // holds for loadMontFree to read them back.
      int count = profiles.length;
      writer.write((byte)count);

      for(int i = 0; i < count; ++i) {
         Profile profile = profiles[i];
         ByteReader profileWriter;
         (profileWriter = new ByteReader(318)).write(profile.name);
         profileWriter.write(profile.id);
         profileWriter.write(profile.level);
         profileWriter.write(profile.score);
         profileWriter.write(profile.category);
         profileWriter.write(profile.subtitle);
         profileWriter.write(profile.enabled);
         profileWriter.write(profile.visible);
         profileWriter.write((short)profile.rank);
         profileWriter.write((short)profile.slot);
         profileWriter.write((short)profile.priority);
         writer.write(profileWriter.toByteArray());
      }

      writer.write((byte)currentSlot);
      writeRecord("montefree", writer.toByteArray());
   }

   /**
    * A first profile also seeds Input.inputSeed from the clock; masking with 2147483647 keeps the
    * low 31 bits, so the seed is never negative.
    */
   public static void addProfile(String name, int reserved) {
      if(profiles == null) {
         Input.inputSeed = (int)(System.currentTimeMillis() & 2147483647L);
         profiles = new Profile[1];
         profiles[0] = new Profile(name, 0);
         currentSlot = 0;
      } else {
         int count;
         Profile[] expanded = new Profile[(count = profiles.length) + 1];

         for(int i = 0; i < count; ++i) {
            expanded[i] = profiles[i];
         }

         expanded[count] = new Profile(name, 0);
         profiles = expanded;
         // The outgoing profile is saved under its old slot before currentSlot moves to the new
         // last entry, so its progress is not lost.
         saveProfile(currentSlot);
         currentSlot = count;
      }

      // Clears all per-profile fields so the new profile starts empty, then writes both the shared
      // store and the new profile's own store.
      resetState();
      currentProfile = profiles[currentSlot];
      saveMontFree();
      saveProfile(currentSlot);
   }

   /**
    * Does nothing when fewer than two profiles exist, so at least one always remains; index must
    * be between 0 and count − 1, otherwise the copy loop overruns the smaller array. Afterwards
    * the first profile becomes current.
    */
   public static void removeProfile(int index) {
      int count = profiles.length;
      if(count < 2) {
         return;
      } else {
         Profile[] remaining = new Profile[count - 1];
         int target = 0;

         for(int i = 0; i < count; ++i) {
            if(i != index) {
               remaining[target++] = profiles[i];
            }
         }

         profiles = remaining;
         currentProfile = remaining[0];
         currentSlot = 0;
         saveMontFree();
         loadProfile(currentSlot);
      }
   }

   /**
    * Reads the fields in the same order saveProfile writes them. currentProfile is taken from
    * currentSlot, not from index, so callers pass currentSlot. A missing record or one shorter
    * than 2 bytes gives a reset profile that is written back at once.
    */
   public static void loadProfile(int index) {
      dirtyFlag = false;
      byte[] data;
      if((data = readRecord(profiles[index].id)) != null && data.length >= 2) {
         ByteReader reader = new ByteReader(data);
         // The old sound and language settings are kept so that only a real change triggers
         // setSettings or a language reload below.
         byte oldLanguage = settings[3];
         byte oldSound = settings[0];
         settings = reader.readBytes();
         shop = new AchievementsScreen(reader.readBytes());
         // Live screens are dropped so that startMode rebuilds them from the loaded bytes and not
         // from the previous profile's objects.
         questGame = null;
         endlessGame = null;
         puzzleGame = null;
         questData = reader.readBytes();
         endlessData = reader.readBytes();
         puzzleData = reader.readBytes();
         byte[] playerData = reader.readBytes();
         player = new TownGoodsScreen(playerData);
         // Market upgrades are applied to the loaded player each time, so stored purchases cannot
         // fall below the market level.
         applyMarket();
         byte[] backupData = reader.readBytes();
         backupPlayer = new TownGoodsScreen(backupData);
         score = reader.readInt();
         bonus = reader.readInt();
         combo = reader.readInt();
         excellentCount = reader.readInt();
         goodCount = reader.readInt();
         passedCount = reader.readInt();
         storyProgress = reader.readInt();
         bestEndlessScore = reader.readInt();
         puzzlesPlayed = reader.readInt();
         storySeconds = reader.readInt();
         lastEndless = reader.readInt();
         puzzleSeconds = reader.readInt();
         hintsShown = reader.readBytes();
         currentProfile = profiles[currentSlot];
         if(oldSound != settings[0]) {
            setSettings(settings[0] == 1, settings[1] == 1, settings[4], settings[5]);
         }

         // A language change is applied only when more than one language exists; with one language
         // the file loaded at start stays.
         if(oldLanguage != settings[3] && langCount > 1) {
            setLanguage(settings[3]);
         }

         System.gc();
      } else {
         resetState();
         saveProfile(currentSlot);
         currentProfile = profiles[currentSlot];
         System.gc();
      }
   }

   /**
    * Writes the cached questData and puzzleData as they are; use saveProfileFull or
    * saveCurrentGame when the live screens hold newer progress. The order must match loadProfile.
    */
   public static void saveProfile(int index) {
      ByteReader writer = new ByteReader(8204);
      writer.write(settings);
      byte[] data = null;
      if(shop != null) {
         data = AchievementsScreen.serialize();
      }

      writer.write(data);
      data = null;
      writer.write(questData);
      writer.write(endlessData);
      writer.write(puzzleData);
      if(player != null) {
         data = player.saveState();
      }

      writer.write(data);
      data = null;
      if(backupPlayer != null) {
         data = backupPlayer.saveState();
      }

      writer.write(data);
      writer.write(score);
      writer.write(bonus);
      writer.write(combo);
      writer.write(excellentCount);
      writer.write(goodCount);
      writer.write(passedCount);
      writer.write(storyProgress);
      writer.write(bestEndlessScore);
      writer.write(puzzlesPlayed);
      writer.write(storySeconds);
      writer.write(lastEndless);
      writer.write(puzzleSeconds);
      writer.write(hintsShown);
      writeRecord(profiles[index].id, writer.toByteArray());
      System.gc();
   }

   /**
    * Same layout as saveProfile, but first refreshes questData and puzzleData from the live quest
    * and puzzle screens; endlessData is written as cached.
    */
   public static void saveProfileFull(int index) {
      ByteReader writer = new ByteReader(8204);
      writer.write(settings);
      byte[] data = null;
      if(shop != null) {
         data = AchievementsScreen.serialize();
      }

      writer.write(data);
      data = null;
      if(questGame != null) {
         questData = questGame.saveState();
      }

      writer.write(questData);
      writer.write(endlessData);
      if(puzzleGame != null) {
         puzzleData = puzzleGame.saveState();
      }

      writer.write(puzzleData);
      if(player != null) {
         data = player.saveState();
      }

      writer.write(data);
      data = null;
      if(backupPlayer != null) {
         data = backupPlayer.saveState();
      }

      writer.write(data);
      writer.write(score);
      writer.write(bonus);
      writer.write(combo);
      writer.write(excellentCount);
      writer.write(goodCount);
      writer.write(passedCount);
      writer.write(storyProgress);
      writer.write(bestEndlessScore);
      writer.write(puzzlesPlayed);
      writer.write(storySeconds);
      writer.write(lastEndless);
      writer.write(puzzleSeconds);
      writer.write(hintsShown);
      writeRecord(profiles[index].id, writer.toByteArray());
      System.gc();
   }

   /**
    * Each store keeps its data in record 1: the first save adds it and later saves overwrite it.
    * Every failure is swallowed, so a failed save leaves no sign to the caller.
    */
   private static void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            ;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      System.gc();
   }

   /**
    * Opening with create set to true makes an empty store for an unknown name; the caller then
    * gets null because record 1 does not exist.
    */
   private static byte[] readRecord(String name) {
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            data = store.getRecord(1);
         } catch (Exception e) {
            ;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      return data;
   }

   /**
    * Mode 0 is quest, 1 endless and 2 puzzle; each loads its data file, then reuses the live
    * screen, else rebuilds it from saved bytes, else starts it fresh. Other values only set
    * gameMode and dirtyFlag.
    */
   public static void startMode(int newMode) {
      dirtyFlag = true;
      gameMode = newMode;

      if(newMode == 0) {
         QuestData.load("quest.dat");
         if(questGame == null) {
            if(questData != null) {
               questGame = new LevelMapScreen(questData);
            } else {
               questGame = new LevelMapScreen(newMode);
            }
         }

         GameView.setPendingScreen(questGame);
      } else if(newMode == 1) {
         QuestData.load("endless.dat");
         if(endlessGame == null) {
            if(endlessData != null) {
               endlessGame = new LevelScreen(backupPlayer, endlessData);
            } else {
               // A fresh endless run gets a new backup goods screen, so it does not carry over an
               // earlier run's goods.
               backupPlayer = null;
               backupPlayer = new TownGoodsScreen();
               endlessGame = new LevelScreen(backupPlayer, 0);
            }
         }

         GameView.setPendingScreen(endlessGame);
      } else if(newMode == 2) {
         QuestData.load("puzzle.dat");
         // After puzzle.dat loads, column 14 of these records is overwritten on every start;
         // record 20 takes 4 in touch mode and 7 otherwise.
         QuestData.records[10][14] = 6;
         QuestData.records[11][14] = 7;
         QuestData.records[14][14] = 6;
         QuestData.records[15][14] = 6;
         QuestData.records[20][14] = touchMode?4:7;
         QuestData.records[22][14] = 9;
         QuestData.records[24][14] = 5;
         QuestData.records[25][14] = 10;
         QuestData.records[26][14] = 8;
         QuestData.records[27][14] = 10;
         QuestData.records[30][14] = 10;
         if(puzzleGame == null) {
            if(puzzleData != null) {
               puzzleGame = new LevelMapScreen(puzzleData);
            } else {
               puzzleGame = new LevelMapScreen(newMode);
            }
         }

         GameView.setPendingScreen(puzzleGame);
      }

   }

   public static void resumeMode() {
      int currentMode;
      if((currentMode = gameMode) == 0) {
         int levelNumber = questGame.levelNumber;
         // Past quest level 5, MainScreen.verifyKey runs before the quest screen is shown again.
         if(levelNumber > 5) {
            MainScreen.verifyKey();
         }

         GameView.setPendingScreen(questGame);
      } else if(currentMode == 1) {
         // Endless progress is saved and the screen dropped, so the next startMode(1) rebuilds it
         // from endlessData.
         saveCurrentGame();
         endlessGame = null;
         GameView.setPendingScreen(mainScreen);
      } else {
         if(currentMode == 2) {
            GameView.setPendingScreen(puzzleGame);
         }

      }
   }

   public static void saveCurrentGame() {
      int currentMode;
      // gameMode is -1 until a mode starts; then no screen is saved, but the profile and shared
      // stores are still written.
      if((currentMode = gameMode) >= 0) {
         if(currentMode == 0 && questGame != null) {
            // When isTampered reports true past quest level 6, the open level is cleared before
            // saving, so it is not stored.
            if(isTampered() && questGame.levelNumber > 6) {
               questGame.currentLevel = null;
            }

            questData = questGame.saveState();
         } else if(currentMode == 1 && endlessGame != null) {
            lastEndless = endlessGame.secondsPlayed;
            endlessData = endlessGame.saveState();
         } else if(currentMode == 2 && puzzleGame != null) {
            puzzleData = puzzleGame.saveState();
         }
      }

      saveProfile(currentSlot);
      saveMontFree();
   }

   /**
    * Sound players are created only for sound modes 0 and 2, and music only for mode 2; the stored
    * on/off flags and volumes are applied last.
    */
   public static void startSound() {
      SoundPlayer.active = true;
      SoundPlayer.active = true;
      SoundPlayer.ready = true;
      if(mode == 0 || mode == 2) {
         pendingSound = -1;
         lastSound = -1;
         if(mode == 2) {
            soundPlayer = new SoundPlayer(Gamelet.instance, null, soundTitles, Localization.getInt("SMTYPE", 0), false);
         }

         if(mode == 0) {
            soundPlayer = new SoundPlayer(Gamelet.instance, null, soundTitles, Localization.getInt("SMTYPE", 0), false);
            soundPlayer.setPriority(Localization.get("SOUND_PRIORITY"));
         }
      }

      if(mode == 2) {
         musicPlayer = new MusicPlayer(soundFiles);
      }

      setSettings(settings[0] == 1, settings[1] == 1, settings[4], settings[5]);
   }

   /**
    * Close errors are ignored so both players are always released and nulled.
    */
   public static void stopSound() {
      if(soundPlayer != null) {
         try {
            soundPlayer.close();
         } catch (Exception e) {
            ;
         }
      }

      if(musicPlayer != null) {
         try {
            musicPlayer.close();
         } catch (Exception e) {
            ;
         }
      }

      soundPlayer = null;
      musicPlayer = null;
      System.gc();
   }

   public static void setVibration(boolean enabled) {
      settings[2] = (byte)(enabled?1:0);
   }

   /**
    * Needs both the VIBRA property and the profile's vibration setting; each call vibrates for 100
    * ms.
    */
   public static void vibrate() {
      if(vibraOn && settings[2] != 0) {
         SoundPlayer.vibrate(100);
      }

   }

   private static void loadMontFree() {
      byte[] data;
      // Reads the fields in the order saveMontFree writes them; with no record, or one under 2
      // bytes, a first profile named "PLAYER" is created and saved instead.
      if((data = readRecord("montefree")) != null && data.length >= 2) {
         ByteReader reader = new ByteReader(data);
         GameState.phase = (byte)reader.readByte();
         moneyA = reader.readInt();
         moneyB = reader.readInt();
         moneyC = reader.readInt();
         soundMuted = reader.readBoolean();
         unlocked = reader.readBoolean();
         Input.inputSeed = reader.readInt();
         unlockedLevels = reader.readBooleanArray();
         byte[] statsData = reader.readBytes();
         stats = new HighScoreScreen(statsData);
         int count;
         profiles = new Profile[count = reader.readByte()];

         for(int i = 0; i < count; ++i) {
            profiles[i] = new Profile(reader.readBytes());
         }

         currentSlot = reader.readByte();
         // A stored currentSlot outside the profile count would make this lookup fail, so the slot
         // and count written by saveMontFree must agree.
         currentProfile = profiles[currentSlot];
      } else {
         currentSlot = 0;
         stats = new HighScoreScreen();
         addProfile("PLAYER", 0);
         loadedFromRecord = true;
      }

   }

   public static void openMenu() {
      if(menu == null) {
         menu = new PlayersScreen();
      }

      GameView.setPendingScreen(menu);
   }

   /**
    * A negative count stores 2 in SelectorScreen.count; any other value is stored as given.
    */
   public static void showMainScreen(int count) {
      if(count < 0) {
         SelectorScreen.count = 2;
      } else {
         SelectorScreen.count = count;
      }

      GameView.setPendingScreen(mainScreen);
   }

   /**
    * With several languages the language argument only matters when it is -1, which resets the
    * choice to 0; the file actually loaded is chosen by settings[3], clamped to 0 when it is past
    * the last language.
    */
   public static void setLanguage(int language) {
      try {
         String fileName = "lang";
         if(language == -1 && langCount == 1) {
            Localization.loadStrings(fileName, true);
         } else if(langCount == 1) {
            settings[3] = 0;
            saveMontFree();
            Localization.loadStrings(fileName, true);
         } else {
            if(language == -1) {
               settings[3] = 0;
            }

            if(settings[3] >= langCount) {
               settings[3] = 0;
            }

            Localization.loadLanguage(fileName, settings[3], true);
         }

         // Appends the build version and provider id to the T251 text.
         Localization.put("T251", new StringBuffer().append(Localization.get("T251")).append(" ").append(Gamelet.version).append(" (").append(Localization.get("PROV_ID")).append(")").toString());
         String text;
         int index;
         // Each enabled offer swaps the first "%pp%" in its text for a price, and some swap the
         // first "%kk%" for a count; for example "Get %kk% for %pp%" with bonusCount 50 and price
         // "1$" becomes "Get 50 for 1$".
         if(v100Enabled) {
            if((index = (text = Localization.get("VIP")).indexOf("%pp%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(Localization.get("V100_SMS_PR")).append(text.substring(index + "%pp%".length())).toString();
            }

            Localization.put("T540", text);
         }

         if(v5SmsDone) {
            if((index = (text = Localization.get("V5_SMS_QWE")).indexOf("%pp%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(Localization.get("V5_SMS_PR")).append(text.substring(index + "%pp%".length())).toString();
            }

            Localization.put("V5_SMS_QWE", text);
         }

         if(v5SmsSent) {
            if((index = (text = Localization.get("V5_SMS_TXT")).indexOf("%pp%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(Localization.get("V5_SMS_PR")).append(text.substring(index + "%pp%".length())).toString();
            }

            Localization.put("V5_SMS_TXT", text);
         }

         if(hasExtraSms) {
            if((index = (text = Localization.get("V5_BONUS_TXT")).indexOf("%pp%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(Localization.get("V5_SMS_PR")).append(text.substring(index + "%pp%".length())).toString();
            }

            if((index = text.indexOf("%kk%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(bonusCount).append(text.substring(index + "%kk%".length())).toString();
            }

            Localization.put("V5_BONUS_TXT", text);
         }

         if(perSmsEnabled) {
            if((index = (text = Localization.get("PER_SMS_TXT")).indexOf("%pp%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(Localization.get("V5_SMS_PR")).append(text.substring(index + "%pp%".length())).toString();
            }

            if((index = text.indexOf("%kk%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(perSmsCount).append(text.substring(index + "%kk%".length())).toString();
            }

            Localization.put("PER_SMS_TXT", text);
         }

         if(v100SmsSent) {
            if((index = (text = Localization.get("T550")).indexOf("%pp%")) != -1) {
               text = new StringBuffer().append(text.substring(0, index)).append(Localization.get("V100_SMS_PR")).append(text.substring(index + "%pp%".length())).toString();
            }

            Localization.put("T550", text);
         }

         // Any exception while loading or replacing text is swallowed, so the substitutions after
         // the failing step are skipped silently.
         showHints = Localization.getInt("ILANG", 0) != 9;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Picks the number, message and price for one SMS offer by matching the phone's number prefix
    * against SMS_PREFIXES. Without SMS_PREFIXES only the suffix is appended to the message. With
    * no phone known, or no prefix matching, the number key is emptied, which initGame reads as the
    * offer being off.
    */
   private static void initSmsNumbers(String numberKey, String messageKey, String extraKey, String suffixText) {
      String prefixes;
      if((prefixes = Localization.getOrDefault("SMS_PREFIXES", (String)null)) == null) {
         String message;
         if((message = Localization.getOrDefault(messageKey, (String)null)) != null) {
            Localization.strings.put(messageKey, new StringBuffer().append(message).append(suffixText).toString());
         }

         return;
      }

      String phone = null;

      try {
         // The phone value comes from the system property named by propKey; any failure, including
         // a security refusal, leaves it null so SMS_PHONE is tried.
         phone = System.getProperty(new String(propKey));
      } catch (Throwable e) {
         ;
      }

      if(phone == null && (phone = Localization.getOrDefault("SMS_PHONE", (String)null)) == null) {
         Localization.strings.put(numberKey, "");
         return;
      }

      if(phone.startsWith("+")) {
         phone = phone.substring(1);
      }

      if(Localization.getOrDefault(numberKey, "").length() == 0) {
         return;
      }

      // All four lists are split on '|' and used by position, so they need at least as many
      // entries as SMS_PREFIXES; with prefixes "7|38" and phone "380…", index 1 is used.
      String[] numbers = Localization.split(Localization.getOrDefault(numberKey, ""), '|');
      String[] messages = Localization.split(Localization.getOrDefault(messageKey, ""), '|');
      String[] prefixList = Localization.split(prefixes, '|');
      String[] extras = Localization.split(Localization.getOrDefault(extraKey, ""), '|');
      boolean found = false;

      int index;
      for(index = 0; index < prefixList.length; ++index) {
         if(phone.startsWith(prefixList[index])) {
            found = true;
            break;
         }
      }

      String fallbackPhone;
      // If the detected phone matches no prefix, the SMS_PHONE property is tried against the same
      // list.
      if(!found && (fallbackPhone = Localization.getOrDefault("SMS_PHONE", (String)null)) != null) {
         for(index = 0; index < prefixList.length; ++index) {
            if(fallbackPhone.startsWith(prefixList[index])) {
               found = true;
               break;
            }
         }
      }

      if(found) {
         Localization.strings.put(numberKey, numbers[index]);
         Localization.strings.put(messageKey, new StringBuffer().append(messages[index]).append(suffixText).toString());
         Localization.strings.put(extraKey, extras[index]);
         return;
      }

      Localization.strings.put(numberKey, "");
   }

   /**
    * Clearing loading lets updateGame run again; introTicks is set to 5 and menuReady to true.
    */
   public static void resetIntro() {
      loading = false;
      introTicks = 5;
      menuReady = true;
      System.gc();
   }

   /**
    * Runs its body only once until resetIntro clears loading. It stops all sound, saves progress
    * and then returns to the main screen or opens the current game's in-game menu, depending on
    * the screen type and mode.
    */
   public static void updateGame() {
      if(GameView.started) {
         if(!paused && !blocked) {
            if(loading) {
               return;
            }

            loading = true;
            if(musicPlayer != null) {
               musicPlayer.close();
            }

            if(GameView.started && mainScreen != null) {
               stopAllSounds();
               SoundPlayer.active = false;
               int screenType = GameView.currentScreenType();
               // Nothing more is done when SelectorScreen.count is below 2, the game has ended, or
               // the current screen is of type 0.
               if(SelectorScreen.count < 2 || ended || screenType == 0) {
                  return;
               }

               if(screenType == 2) {
                  saveCurrentGame();
                  SelectorScreen.count = 2;
                  GameView.setPendingScreen(mainScreen);
                  return;
               }

               // A finished endless run is not saved again, so its final state is not overwritten.
               if(!endlessOver) {
                  saveCurrentGame();
               }

               if(gameMode == 0) {
                  if(questGame.currentLevel != null) {
                     questGame.currentLevel.openMenu();
                     return;
                  }

                  GameView.setPendingScreen(mainScreen);
                  return;
               }

               if(gameMode == 2) {
                  if(puzzleGame.currentLevel != null) {
                     puzzleGame.currentLevel.openMenu();
                  } else {
                     GameView.setPendingScreen(mainScreen);
                  }
               } else {
                  endlessGame.openMenu();
               }
            }

         }
      }
   }

   /**
    * Saves first unless an endless run is over, then queues the main screen with the same count
    * rule as showMainScreen.
    */
   public static void startGameMode(int count) {
      if(!endlessOver) {
         saveCurrentGame();
      }

      if(count < 0) {
         SelectorScreen.count = 2;
      } else {
         SelectorScreen.count = count;
      }

      GameView.setPendingScreen(mainScreen);
   }

   public static void restartMenu() {
      startGameMode(-1);
   }

   /**
    * Volumes are stored first. Turning sound on from off sets settings[0] before calling
    * playSound, because playSound plays nothing while that flag is 0; turning it off stops every
    * player. The last two assignments store the final on/off values either way.
    */
   public static void setSettings(boolean soundOn, boolean musicOn, int soundVolume, int musicVolume) {
      settings[4] = (byte)soundVolume;
      settings[5] = (byte)musicVolume;
      if(soundOn) {
         if(settings[0] == 0) {
            settings[0] = 1;
            if(pendingSound >= 0) {
               playSound(pendingSound);
            }
         }
      } else {
         stopAllSounds();
      }

      if(musicOn) {
         if(settings[1] == 0) {
            settings[1] = 1;
         }
      }

      settings[0] = (byte)(soundOn?1:0);
      settings[1] = (byte)(musicOn?1:0);
      soundOnFlag = settings[0] == 1;
   }

   /**
    * The index must be below the six entries of soundIds. A request equal to lastSound does not
    * restart the sound; a different one stops the current players and waits 50 ms before playing.
    * With sound off the index is still kept in pendingSound.
    */
   public static void playSound(int sound) {
      pendingSound = sound;
      // With ONE_SOUND set to 1, every request plays effect 0.
      if(Localization.getInt("ONE_SOUND", 0) == 1) {
         pendingSound = 0;
      }

      if(settings[0] != 0) {
         if(soundPlayer != null) {
            if(pendingSound != lastSound) {
               stopAllSounds();

               try {
                  Thread.sleep(50L);
               } catch (Exception e) {
                  ;
               }

               soundPlayer.playAt(pendingSound, soundIds[pendingSound]);
            }

            lastSound = pendingSound;
         }

      }
   }

   public static void stopAllSounds() {
      lastSound = -1;
      if(soundPlayer != null) {
         soundPlayer.stop();
      }

      if(musicPlayer != null) {
         musicPlayer.stop();
      }

   }

   /**
    * Index 14 becomes 1 and also stores pendingText under the key made from Hash.keyBytes; every
    * other index is returned unchanged.
    */
   public static int mapIndex(int index) {
      if(index == 14) {
         index = 1;
         Localization.strings.put(new String((byte[])Hash.keyBytes), pendingText);
      }

      return index;
   }

   /**
    * Decodes the INFO property and reads one UTF string from it, split on '|'. With 7 or fewer
    * parts the result is null. Otherwise slots 0–1 hold parts 0–1; slot 4 (and 5) take parts 5–6
    * when SMS is on, or part 7 when it is off.
    */
   private static String[] parseInfo(String encoded) {
      String[] result = null;
      byte[] decoded = Decoder.decode(encoded, Hash.decodeKey, true);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded);
      DataInputStream dataStream = new DataInputStream(byteStream);

      String text;
      try {
         text = dataStream.readUTF();
      } catch (Exception e) {
         return null;
      } finally {
         try {
            dataStream.close();
            byteStream.close();
         } catch (Exception e) {
            ;
         }

      }

      String[] parts;
      if((parts = Localization.split(text, '|')).length > 7) {
         result = new String[6];
         result[0] = parts[0];
         result[1] = parts[1];
         if(Localization.smsEnabled) {
            result[4] = parts[5];
            result[5] = parts[6];
         } else {
            result[4] = parts[7];
         }

         // With exactly ten parts, parts 3, 4, 8 and 9 hold ';'-separated lists of numbers,
         // messages, prefixes and prices; the first prefix matching the phone picks one entry from
         // each list, for example prefixes "7;38" and phone "3806…" pick index 1. With no phone or
         // no match, null is returned.
         if(parts.length == 10) {
            String phone;
            if((phone = phoneNumber) == null) {
               return null;
            } else {
               if(phone.startsWith("+")) {
                  phone = phone.substring(1);
               }

               String[] numbers = Localization.split(parts[3], ';');
               String[] messages = Localization.split(parts[4], ';');
               String[] prefixes = Localization.split(parts[8], ';');
               String[] prices = Localization.split(parts[9], ';');

               for(int i = 0; i < prefixes.length; ++i) {
                  if(phone.startsWith(prefixes[i])) {
                     result[1] = new StringBuffer().append(result[1]).append(numbers[i]).append(" (").append(prices[i]).append(").").toString();
                     if(Localization.smsEnabled) {
                        result[1] = new StringBuffer().append(result[1]).append(" ").append(parts[2]).toString();
                     }

                     result[2] = numbers[i];
                     result[3] = messages[i];
                     return result;
                  }
               }

               return null;
            }
         }

         // Without per-prefix lists, SMS mode takes number and message straight from parts 3 and
         // 4; with SMS off, slots 2 and 3 stay null.
         if(Localization.smsEnabled) {
            result[1] = new StringBuffer().append(result[1]).append(" ").append(parts[2]).toString();
            result[2] = parts[3];
            result[3] = parts[4];
         }
      }

      return result;
   }

   private static String getPhoneNumber() {
      String number = null;

      try {
         number = System.getProperty(new String(propKey));
      } catch (Throwable e) {
         ;
      }

      return number;
   }

   /**
    * Shows one digit per label (1 when its value is above 0, with a missing value counting as 1),
    * then frameTimeMs in seconds, white on a black box at the top-left; anchor 20 is TOP|LEFT.
    */
   public static final void drawFps(Graphics g) {
      if(showFps && AchievementsScreen.labels != null) {
         String flags = "";

         for(int i = 0; i < AchievementsScreen.labels.length; ++i) {
            flags = new StringBuffer().append(flags).append(Localization.getInt(AchievementsScreen.labels[i], 1) > 0?1:0).toString();
         }

         String text = new StringBuffer().append(flags).append(" / ").append(frameTimeMs / 1000L).toString();
         int height = Font.getDefaultFont().getHeight();
         int width = Font.getDefaultFont().stringWidth(text) + 4;
         g.setColor(0);
         g.fillRect(5, 5, width, height);
         g.setColor(16777215);
         g.drawString(text, 7, 7, 20);
      }
   }

   /**
    * Deletes every profile's store and "montefree"; the "montmarket" store and all in-memory
    * fields are left as they are, and each failed delete is ignored.
    */
   public static void deleteAllRecords() {
      for(int i = 0; i < profiles.length; ++i) {
         try {
            RecordStore.deleteRecordStore(profiles[i].id);
         } catch (Exception e) {
            ;
         }
      }

      try {
         RecordStore.deleteRecordStore("montefree");
      } catch (Exception e) {
         ;
      }

      System.gc();
   }

   /**
    * On the first call, the first value the table's enumeration yields is taken as the key; after
    * that, each call stores the next value of counters[10] under that key. An empty table raises a
    * RuntimeException after increasing guard[1], which makes isTampered report true from then on.
    * The first call also waits in 40 ms steps until Localization.strings exists.
    */
   public static boolean fillCache(Object table) {
      if(key == null) {
         try {
            key = ((Hashtable)table).elements().nextElement();
         } catch (NoSuchElementException e) {
            throw new RuntimeException(new StringBuffer().append("").append(e).append(" ").append(new StringBuffer().append("").append(guard[1]++).toString()).toString());
         }

         while(Localization.strings == null) {
            try {
               Thread.sleep(40L);
            } catch (Exception e) {
               ;
            }
         }
      }

      ((Hashtable)table).put(key, new Long(counters[10] += 1L));
      return table == null && key == null?true:false;
   }

   /**
    * A missing label counts as 1 here, because its default value is i + 3, which is always above
    * 0.
    */
   public static String buildStatus() {
      String status = "";

      for(int i = 0; i < AchievementsScreen.labels.length; ++i) {
         status = new StringBuffer().append(status).append(Localization.getInt(AchievementsScreen.labels[i], i + 3) > 0?1:0).toString();
      }

      return status;
   }

   // Compares a fresh id against the values captured when the class was loaded
   public static final boolean isTampered() {
      int id;
      int sum;
      // False only when id + guard[0] is not negative and guard[1] equals guard[0]; for example id
      // 5 with guard {7, 7} gives 12 − 7 = 5, so false, but guard[1] = 8 gives 4, so true.
      if((sum = (id = PlayersScreen.randomId()) + guard[0]) >= 0 && sum - guard[1] == id) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Saves only on the move from phase 1 to 0, so repeated calls do not write the store again.
    */
   public static void ensureHash() {
      if(phase == 1) {
         phase = 0;
         saveMontFree();
      }

   }

   /**
    * The hash is taken over the name with " NULL+" already appended, so "PLAYER" becomes "PLAYER
    * NULL+" followed by the hash of "PLAYER NULL+".
    */
   public static String decorateName(String name) {
      String decorated = new StringBuffer().append(name).append(" NULL+").toString();
      return decorated + Hash.hash(decorated);
   }

   static {
      started = false;
      freeSmsEnabled = false;
      scrSmsEnabled = false;
      globalScrEnabled = false;
      // Phase starts at 1 so the first ensureHash call clears it and saves; a stored value from
      // "montefree" replaces it.
      phase = 1;
      soundMuted = false;
      unlocked = false;
      v5SmsSent = false;
      hasExtraSms = false;
      bonusCount = 0;
      perSmsEnabled = false;
      perSmsCount = 0;
      timerTick = 0;
      v100SmsSent = false;
      moneyA = 0;
      moneyB = 0;
      moneyC = 0;
      dirtyFlag = false;
      suffix = null;
      loaded = false;
      montMarket = null;
      unlockedLevels = new boolean[40];
      endlessOver = false;
      litowEnabled = false;
      speedMode = 1;
      splashImage = null;
      orientation = 0;
      landscape = false;
      selectedSlot = -1;
      prevSelected = -1;
      inSplash = false;
      vibraOn = false;
      paused = false;
      blocked = false;
      smsRequested = false;
      smsMsg = null;
      translated = false;
      ended = false;
      showHints = true;
      stages = null;
      icons = null;
      bestScores = null;
      backBuffer = null;
      backBufferGraphics = null;
      loadingFlag = false;
      gameMode = -1;
      levelMap = new int[][]{{0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}};
      tileMap = new int[][]{{0, -1}};
      bgImage = null;
      cheatEnabled = false;
      restarted = false;
      cheatPurchase = false;
      fastMode = false;
      autoMode = false;
      hintEnabled = false;
      freeMode = false;
      noAds = false;
      loadedFromRecord = false;
      // Defaults: sound, music and vibration on, no language chosen yet (-1), and both volumes at
      // 100.
      settings = new byte[]{1, 1, 1, -1, 100, 100};
      pendingSound = -1;
      lastSound = -1;
      soundTitles = new String[]{"/s/0.wav", "/s/1.wav", "/s/2.wav", "/s/3.wav", "/s/4.wav", "/s/5.wav"};
      soundIds = new int[]{-1, -1, -1, -1, -1, -1};
      soundFiles = new String[]{"/s/0.ogg", "/s/1.ogg", "/s/2.ogg", "/s/3.ogg", "/s/4.ogg", "/s/5.ogg", "/s/6.ogg", "/s/7.ogg", "/s/8.ogg", "/s/9.ogg", "/s/10.ogg", "/s/11.ogg", "/s/12.ogg", "/s/13.ogg", "/s/14.ogg", "/s/15.ogg"};
      pendingIds = new int[0];
      levelTable = new int[0];
      hintsShown = new byte[32];
      itemIds = new int[]{297, 298, 299, 300, 301, 302, 303, 304, 306, 307, 305, 308, 319, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330};
      loading = false;
      introTicks = 0;
      menuReady = false;
      soundOnFlag = false;
      timeoutMs = 900000;
      lineWidth = 0;
      confirmed = false;
      parsedInfo = null;
      emptyBytes = new byte[0];
      pendingText = "";
      showFps = false;
      frameTimeMs = 9999999L;
      phoneNumber = null;
      propKey = "wireless.messaging.sms.smsc".getBytes();
      menuLabels = null;
      props = null;
      timestamps = null;
      title = "";
      lock = null;
      counters = new long[11];
      key = null;
      cache = new byte[0];
      tables = new byte[0][];
      // Both guard entries start with the same value, which is the state isTampered needs in order
      // to report false.
      seed = PlayersScreen.randomId();
      guard = new int[]{seed, seed};
      new Vector();
      license = null;
   }
}
