// Level selection map with tier tabs and per-level result icons
public final class LevelMapScreen extends Screen {
    /** Frames to wait before the pending network action runs; -1 when nothing is queued. */
    private int dialogStage = -1;
    private int pendingAction = 0;
    /**
     * Static, so all instances share it. It holds the mapped result of the last network call. The
     * server-result dialog builds its text key as "er" plus this value, and dialog 9 compares it
     * with 202.
     */
    private static int lastErrorCode;
    /**
     * Indices 0-39 hold the level cells, row by row with eight per row. Indices 40-44 hold the row
     * header of row 0-4, and buildLayout fills them only in auto-mode story play.
     */
    private int[][] hitRects; // hit boxes of the level cells (45 entries)
    private int[][] headerRects; // boxes of the row header graphic
    private int headerX; // x-offset for cells positioning
    private int rowHeight; // y-offset for cells positioning
    /**
     * The tab picks the block of levels shown: tier * 40 up to tier * 40 + 39.
     */
    private int tier; // selected tab of the level map: 0, 1 or 2
    private int pendingCell; // index of the cell chosen to be opened
    /**
     * This stays set after a level returns so that onEnter can read its exitCode. It is cleared
     * once the result has been applied.
     */
    public LevelScreen currentLevel;
    /**
     * Bytes of an unfinished level loaded from a save. resumeGame turns them into a LevelScreen
     * and drops them.
     */
    private byte[] savedLevelData;
    private BonusPuzzleScreen currentPuzzle;
    private byte[] savedPuzzleData;
    /**
     * Set when a level exits with code 4. While it is set, onEnter only resumes, draw paints
     * nothing, and the next update clears it.
     */
    private boolean resumeRequested;
    private int gameMode; // 0 - story, 2 - puzzles
    /**
     * In puzzle mode this is the highest open index instead: the constructor sets 7, which opens
     * the first row of eight.
     */
    public int progress; // index of the next level to unlock in the current game mode
    public int levelNumber; // level number of the currently opening level or puzzle
    private int itemId; // item required to play the level
    private int itemCost; // quantity of the required item
    /** Level results; -1 not played yet, otherwise 0 (best) to 2 (lowest) */
    public int[] levelStatus = new int[120];
    /** Bonus puzzle results; -1 not completed yet, 0 completed */
    public int[] bonusStatus = new int[5];
    /**
     * Reused buffer; only element 0 is filled before each achievement call.
     */
    private int[] eventArgs = new int[10]; // arguments for achievement checks
    /**
     * Slots 0-2 are the tabs, 3-42 are cells 0-39, and 43-47 are row headers 0-4. Locked entries
     * stay null.
     */
    private int[][] cursorPoints; // centre points of the tabs and cells for cursor focusing
    private int cursorIndex;
    private boolean dialogOpen; // true while an overlay (confirm/talk) is showing
    private int tickCount;
    /**
     * The cursor frame is (tickCount >> blinkShift >> 1) & 1. With 1 it flips every 4 ticks.
     */
    private int blinkShift = 1;
    private int pendingSlot = -1; // hint slot awaiting confirmation
    
    /**
     * Starts a fresh map with every level and bonus puzzle marked unplayed (-1). In puzzle mode
     * progress 7 opens cells 0-7, the first row.
     */
    public LevelMapScreen(int mode){
    	this.gameMode = mode;
    	if (mode == 2)
    		this.progress = 7;
        this.pendingCell = -1; // no opening selected yet.
        this.tier = 0;
        int arg0 = levelStatus.length;
        for (int j=0; j<arg0; j++)
        	levelStatus[j] = -1;
        int arg1 = bonusStatus.length;
        for (int j=0; j<arg1; j++)
        	bonusStatus[j] = -1;
    }
    
    /**
     * Reads the fields in exactly the order saveState writes them. Tier and cursor are not stored;
     * onCreate and buildCursorPoints derive them again.
     */
    public LevelMapScreen(byte[] data){
    	this.pendingCell = -1; // no opening selected yet.
    	ByteReader r = new ByteReader(data);
    	// Mode and progress are single bytes, which is enough for progress up to 120.
    	gameMode = (int)r.readByte();
    	progress = (int)r.readByte();
    	levelStatus = r.readIntArray();
    	bonusStatus = r.readIntArray();
    	savedLevelData = r.readBytes();
    	savedPuzzleData = r.readBytes();
    }
    
    public final byte[] saveState(){
    	/* Saved layout: game mode, progress, level results, bonus results,
    	 * the level being played (or null) and the bonus puzzle being played (or null).
    	 */
    	ByteReader data = new ByteReader(8196);
		data.writeByte((byte)gameMode);
		data.writeByte((byte)progress);
		data.writeIntArray(levelStatus);
		data.writeIntArray(bonusStatus);	
		// A live level's own state wins over stored bytes. Stored bytes that were never resumed
		// pass through unchanged.
		byte[] levelData = savedLevelData;
		if (currentLevel !=null)
			levelData = currentLevel.saveState();
		data.writeBytes(levelData);
		byte[] puzzleData = savedPuzzleData;
		// The puzzle is encoded here only in story mode; in other modes savedPuzzleData is written
		// back as it was.
		if (gameMode == 0 && currentPuzzle !=null){
			BonusPuzzleScreen chaper = currentPuzzle;
			ByteReader chapterPStat = new ByteReader(512);
			// Layout: chapter, score and stage as ints, then a tile count byte and one byte per
			// tile. resumeGame passes this blob to BonusPuzzleScreen(byte[]).
			chapterPStat.writeInt(chaper.chapter);
			chapterPStat.writeInt(chaper.score);
			chapterPStat.writeInt(chaper.stage);
			int arg0 = chaper.tiles.length;
			chapterPStat.writeByte((byte)arg0);
			for (int k=0; k<arg0;k++){
				// Bit 0 marks a solved tile and bit 1 a flagged one, so a tile that is both
				// becomes 3.
				int record = 0;
				if (chaper.solved[k])
					record = 1;
				if (chaper.flagged[k])
					record |= 2;
				chapterPStat.writeByte((byte)record);
			}
			puzzleData = chapterPStat.toByteArray();
		}
		data.writeBytes(puzzleData);
		
		return data.toByteArray();
    }
    
    /**
     * A set restarted flag opens every level of the mode. The starting tab is then the highest one
     * reached. For example, progress 45 in auto mode with bonus puzzle 4 unsolved stays on tier 0;
     * without auto mode it opens tier 1.
     */
    public final void onCreate() {
        boolean gameRestarted = (boolean)GameState.restarted;
        if (gameRestarted) {
            if (gameMode == 0) {
                progress = 120; // all opened
            } else if (gameMode == 2) {
                progress = 40; // all opened
            }
        }
        tier = 0; // default to the first tab
        if (gameMode == 0) {
            if (progress >= 80) {
                tier = 2;
            } else if (progress >= 40 && (!GameState.autoMode || bonusStatus[4] >= 0)) {
                tier = 1;
            }
        }
        if (gameMode == 2) {
            // The cursor goes to the first cell of the row holding progress. Progress 13 gives 13
            // & 0xf8 = 8, so slot 11, which is cell 8.
            cursorIndex = (progress & 0xf8) + 3; // row in cursorPoints
        }
        active = true;
    }
    
    /**
     * Collects the centre of every reachable tab, cell and row header for key navigation, then
     * places the cursor. It reads layout and hitRects, so buildLayout must have run first.
     */
    private void buildCursorPoints() {
        int arg0 = 3;
        // Story auto mode on tier 0 also gets the five row header slots (43-47), for 48 in total;
        // otherwise there are 43.
        arg0 = ((GameState.gameMode == 0 && tier == 0 && GameState.autoMode) // 3 tab points, then 40 level cells (plus 5 row headers)
                ? arg0 + 45 : arg0 + 40);
        cursorPoints = new int[arg0][];
        int index = 0;
        if (GameState.gameMode == 0) {
            // Tabs are layout boxes 2-4, and arg2 is the tab number 0-2.
            for (int tabId = 2; tabId < 5; tabId++) {
                int arg2 = tabId - 2;
                // When table value 41 is 1, only the first tab gets a point. draw then shows a
                // single tab title with arrows.
                if (LevelTables.getValue(41) == 1 && arg2 > 0)
                    break;
                // These unlock rules match the lock icons in draw. Tab 1 needs bonus puzzle 4 in
                // auto mode (unless restarted), or else progress 40. Tab 2 needs progress 80.
                boolean unlocked = true;
                if (arg2 == 1) {
                    if (GameState.autoMode) {
                        if (bonusStatus[4] < 0 && !GameState.restarted)
                            unlocked = false;
                    } else if (progress < 40)
                        unlocked = false;
                } else if (arg2 == 2 && progress < 80)
                    unlocked = false;
                // Locked tabs stay null, but index still advances so that tabs keep fixed slots
                // 0-2.
                if (unlocked)
                    cursorPoints[index] = new int[]{layout[tabId][0] + (layout[tabId][2] - layout[tabId][0] >> 1),
                            layout[tabId][1] + (layout[tabId][3] - layout[tabId][1] >> 1)};
                index++;
            }
        }
        int tabIndex = 3;
        for (int i = 0; i < 40; i++) {
            // The check uses the absolute level number, while the slot is 3 + the on-screen cell.
            if (isLevelUnlocked(tier * 40 + i))
                cursorPoints[tabIndex] = new int[]{hitRects[i][0] + (hitRects[i][2] - hitRects[i][0] >> 1), hitRects[i][1] + (hitRects[i][3] - hitRects[i][1] >> 1)};
            tabIndex++;
        }
        // A row's header gets a point only after all eight of its levels are passed. progress >> 3
        // is the number of finished rows, so progress 17 enables headers 0 and 1.
        if (GameState.gameMode == 0 && tier == 0 && GameState.autoMode) {
            int textY = 0;
            while (textY < 5) {
                if (progress >> 3 > textY)
                    cursorPoints[tabIndex] = new int[]{hitRects[textY + 40][0] + (hitRects[textY + 40][2] - hitRects[textY + 40][0] >> 1), hitRects[textY + 40][1] + (hitRects[textY + 40][3] - hitRects[textY + 40][1] >> 1)};
                tabIndex++;
                textY++;
            }
        }
        // The cursor goes to the progress cell inside its tier. Progress 45 gives 45 - 40 + 3 = 8,
        // which is cell 5.
        if (GameState.gameMode == 0) {
        	if (progress >= 80){
        		cursorIndex = progress - 80 + 3;
        	} else if (progress >= 40){
        		cursorIndex = progress - 40 + 3;
        	} else cursorIndex = progress + 3;
        }
        // Progress 120 would give 43, the first header slot, so it is pulled back to the last
        // cell.
        if (cursorIndex > 42)
        	cursorIndex = 42;
        // If the frontier cell is locked because it waits for a bonus puzzle, the cursor moves to
        // that row's header. Progress 16 gives 42 + 2 = 44, header 1, whose puzzle gates level 16.
        if (cursorPoints[cursorIndex] == null && tier == 0 && progress >= 8) // the row waits for its bonus puzzle
        	cursorIndex = 42 + (progress >> 3);
    }
    
    /**
     * Runs each time the map becomes active. It first applies whatever the returning level or
     * puzzle left, then rebuilds layout and cursor. It may queue dialogs for a new rank, score
     * submission or resume.
     */
    public final void onEnter() {
        if (this.currentLevel != null) { // a level has been played
            int result = this.currentLevel.exitCode; // 0 - best score; 1 - medium score; 2 - low score; 3 - quit; 4 - resume
            // Exit codes 0-2 mean finished, with 0 the best result.
            if (result >= 0 && result < 3) {
                levelNumber = currentLevel.levelIndex;
                if (GameState.gameMode == 0) {
                    if (result == 0) {
                        GameState.excellentCount++;
                        // A first clear at the best result fires all three achievements. Improving
                        // an older 1 or 2 fires 13 and 28. Repeating a 0 fires none.
                        if (levelStatus[levelNumber] < 0) {
                            AchievementsScreen.updateAchievement(11, null);
                            AchievementsScreen.updateAchievement(13, null);
                            AchievementsScreen.updateAchievement(28, null);
                        } else if (levelStatus[levelNumber] > 0) {
                            AchievementsScreen.updateAchievement(13, null);
                            AchievementsScreen.updateAchievement(28, null);
                        }
                    } else if (result == 1) {
                        GameState.goodCount++;
                        // Fires only when this beats an unplayed level or an earlier 2.
                        if (levelStatus[levelNumber] < 0 || levelStatus[levelNumber] > 1)
                            AchievementsScreen.updateAchievement(11, null);
                    } else {
                        GameState.passedCount++;
                    }          
                    // Reports one more finished level.
                    eventArgs[0] = 1;
                    AchievementsScreen.updateAchievement(9, eventArgs);
                }
                // Lower is better, so only improvements are kept. A stored 2 and a result of 1
                // gives 1; a stored 0 stays 0.
                if (levelStatus[levelNumber] < 0 || // not solved yet
                        result < levelStatus[levelNumber]) { // better than the previous result
                    levelStatus[levelNumber] = result;
                }
                if (GameState.gameMode == 0) {
                    GameState.score += currentLevel.earnedScore; // current levels score plus previously collected
                    HighScoreScreen.insertScore(GameState.gameMode, GameState.score);
                    GameState.player.credit += currentLevel.earnedGold;
                    // Only clearing the frontier level moves progress; replaying older levels does
                    // not.
                    if (this.levelNumber == this.progress) {
                        this.progress++;
                        GameState.storyProgress = this.progress;
                        GameState.player.unlockGoodsForItem(this.progress);
                        if (!GameState.autoMode) {
                            // Without auto mode, reaching progress 8 or 16 raises the profile
                            // score and shows the rank dialog.
                            if (this.progress == 8) {
                                GameState.currentProfile.score = 1;
                                showDialog(0);
                            } else if (this.progress == 16) {
                                GameState.currentProfile.score = 2;
                                showDialog(0);
                            }
                        }
                        if (this.progress == 40)
                            AchievementsScreen.updateAchievement(26, null);
                        if (this.progress == 120)
                            AchievementsScreen.updateAchievement(27, null);
                        // adjust current tier
                        if (this.progress >= 80) {
                            tier = 2;
                        } else if (this.progress >= 40) {
                            if (!GameState.autoMode || bonusStatus[4] >= 0)
                                tier = 1;
                        } else tier = 0;
                    }
                    // "%ss%" becomes the score and "%pp%" becomes the SCR_SMS_PR text. For
                    // example, "Got %ss%" with score 350 becomes "Got 350". The result is shown as
                    // dialog 13.
                    if (GameState.score > 0 && GameState.scrSmsEnabled ) {
                        String arg0 = Localization.get("SCR_SMS_QWE");
                        String arg1 = "%ss%";
                        // score insertion into SMS text
                        int pos = arg0.indexOf(arg1);
                        if (pos != -1) {
                            arg0 = new StringBuffer().append(arg0.substring(0, pos)).append("").append(GameState.score).append(arg0.substring(pos + arg1.length())).toString();
                        }
                        String arg2 = "%pp%";
                        int prefIndex = arg0.indexOf(arg2);
                        if (prefIndex != -1) {
                            arg0 = new StringBuffer().append(arg0.substring(0, prefIndex)).append(Localization.get("SCR_SMS_PR")).append(arg0.substring(prefIndex + arg2.length())).toString();
                        }
                        Dialog arg21 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T7"), arg0, new int[]{14, 15}, 13);
                        GameView.showOverlay(arg21);
                    }
                    // Dialog 7 offers to submit the score; onDialogResult routes its answer.
                    if (GameState.score > 0 && Localization.counter > 0) {
                        String msg = Localization.get("T515");
                        String arg7 = "%ss%";
                        int iscore = msg.indexOf(arg7);
                        if (iscore != -1) {
                            msg = new StringBuffer().append(msg.substring(0, iscore)).append("").append(GameState.score).append(msg.substring(iscore + arg7.length())).toString();
                        }
                        Dialog arg8 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T7"), msg, new int[]{14, 15}, 7);
                        GameView.showOverlay(arg8);
                    }
                } else if (GameState.gameMode == 2) {
                    // arg0 counts played puzzles and arg1 counts best results among the 40.
                    int arg0 = 0;
                    int arg1 = 0;
                    for (int i = 0; i < 40; i++) {
                        if (levelStatus[i] >= 0)
                            arg0++; // played
                        if (levelStatus[i] == 0)
                            arg1++; // best score
                    }
                    GameState.puzzlesPlayed = arg0;
                    GameState.combo += currentLevel.earnedScore;
                    HighScoreScreen.insertScore(GameState.gameMode, GameState.combo);
                    int arg2 = this.progress;
                    if (GameState.restarted) {
                        this.progress = 40; // all levels open
                    } else this.progress = 8 + (arg0 & 0xf8) - 1;
                    if (this.progress > 40)
                        this.progress = 40;
                    // The cursor jumps only when a row was opened. Progress 15 puts it on slot 8 +
                    // 3 = 11.
                    if (this.progress > arg2)
                        cursorIndex = (this.progress & 0xf8) + 3; // move the cursor to the newly opened row
                    AchievementsScreen.updateAchievement(20, null);
                    eventArgs[0] = arg1;
                    AchievementsScreen.updateAchievement(22, eventArgs);
                    if (GameState.combo > 0 && Localization.counter > 0) {
                        String msg = Localization.get("T515");
                        String arg7 = "%ss%";
                        int iscore = msg.indexOf(arg7);
                        if (iscore != -1) {
                            msg = new StringBuffer().append(msg.substring(0, iscore)).append("").append(GameState.combo).append(msg.substring(iscore + arg7.length())).toString();
                        }
                        Dialog arg8 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T7"), msg, new int[]{14, 15}, 7);
                        GameView.showOverlay(arg8);
                    }
                }               
                // Dropping both the live level and its bytes means the next save records no level
                // in progress.
                currentLevel = null;
                savedLevelData = null;
                GameState.saveCurrentGame();
            } else if (result == 3) { // level quit
                currentLevel = null;
                savedLevelData = null;
                GameState.saveCurrentGame();
            } else if (result == 4) { // resume request from GameMenu
                resumeRequested = true;
            }
        } else if (currentPuzzle != null) { // bonus puzzle returned
            int arg0 = currentPuzzle.result; // negative while unfinished
            if (arg0 >= 0) {
                int chapterId = currentPuzzle.chapter;
                // This maps the puzzle chapter back to the row it belongs to, the inverse of
                // startLevel's table. Chapter 0 is row 4, 1 is row 3, 2 is row 1, 3 is row 2 and 4
                // is row 0.
                switch (chapterId) {
                    case 0:
                        chapterId = 4;
                        break;
                    case 1:
                        chapterId = 3;
                        break;
                    case 2:
                        chapterId = 1;
                        break;
                    case 3:
                        chapterId = 2;
                        break;
                    case 4:
                        chapterId = 0;
                        break;
                }             
                if (!GameState.restarted) {
                    // On a first clear, rows 0 and 1 raise the profile score to 1 and 2 and show
                    // the rank dialog.
                    if (chapterId == 0 && bonusStatus[0] < 0) {
                        GameState.currentProfile.score = 1;
                        showDialog(0);
                    } else if (chapterId == 1 && bonusStatus[1] < 0) {
                        GameState.currentProfile.score = 2;
                        showDialog(0);
                    }
                }              
                // Clearing row 4's puzzle for the first time opens tier 1 right away.
                if (chapterId == 4 && bonusStatus[chapterId] < 0) {
                    tier = 1;
                }
                // Any completion counts as 0, so clearing it again changes nothing.
                bonusStatus[chapterId] = 0;              
                eventArgs[0] = currentPuzzle.score;
                AchievementsScreen.updateAchievement(10, eventArgs);
                currentPuzzle = null;
                savedPuzzleData = null;
                GameState.saveCurrentGame();
            }
        }
        // A resume skips the layout, the resume question and the sound.
        if (resumeRequested) { // resume request from GameMenu
        	resumeGame();
            return;
        }
        // Layout must exist before the cursor points, which read layout and hitRects.
        buildLayout();
        buildCursorPoints();
       // An unfinished level or puzzle, live or restored from a save, triggers the resume question
       // (dialog 2).
       if (this.currentLevel != null || savedLevelData != null) {
            showDialog(2); // offer to resume the saved game
        } else if (currentPuzzle != null || savedPuzzleData != null) {
            showDialog(2);
        }
        GameState.playSound(1);
    }
    
    /**
     * Boxes are read and placed only once, while layout is null. The images are selected again on
     * every call.
     */
    private void buildLayout() {
        SpriteRenderer.loadLevel("/b.l", 3);
        if (layout == null) {
            layout = SpriteRenderer.readCollisionBoxes(0, GameState.scrollY); // buttons and tabs
            // Button 0 is moved to sit against the bottom-right corner and button 1 against the
            // bottom-left. Their bottom edges are set to the screen height.
            layout[0][0] = this.width - (layout[0][2] - layout[0][0]);
            layout[0][1] = this.height - (layout[0][3] - layout[0][1]);
            layout[0][3] = this.height;
            layout[1][0] = 0;
            layout[1][1] = this.height - (layout[1][3] - layout[1][1]);
            layout[1][3] = this.height;
            MathUtil.offsetPoints(layout, 2, 0, GameState.offsetY);
            int arg0 = 9;       
            headerRects = SpriteRenderer.readCollisionBoxes(1, 1);
            // Minus binds before >>, so rows are centred: a width of 240 and a header 200 wide
            // give 20.
            headerX = this.width - headerRects[0][2] >> 1; // rows are centred horizontally
            rowHeight = headerRects[0][3];
            int[][] solute;
            // In story auto mode the template has nine boxes, and the ninth is the row header.
            if (gameMode == 0 && GameState.autoMode) {
                solute = SpriteRenderer.readCollisionBoxes(1, 0); // 8 cells plus a row header cell
            } else {
                arg0 = 8;
                solute = SpriteRenderer.readCollisionBoxes(1, 2); // 8 cells per row
            }
            // All 45 slots exist in every mode; the header slots stay zero unless the nine-box
            // template is used.
            hitRects = new int[45][4]; // main clickable area
            int index = 0;
            // Rows start below the bottom edge of the tab box.
            int textY = layout[2][3];
            for (int i = 0; i < 5; i++) {
                for (int tabId = 0; tabId < arg0; tabId++) {
                    int arg2 = index;
                    // The header box goes to slot 40 + row without advancing index, so cells stay
                    // numbered 0-39. Row 2, column 3 is cell 19.
                    if (tabId == 8) {
                        arg2 = i + 40;
                    } else {
                        index++;
                    }
                    hitRects[arg2][0] = this.headerX + solute[tabId][0];
                    hitRects[arg2][1] = (textY + solute[tabId][1]);
                    hitRects[arg2][2] = this.headerX + solute[tabId][2];
                    hitRects[arg2][3] = (textY + solute[tabId][3]);
                }
                textY += rowHeight;
            }
        }
        SpriteRenderer.setPrimaryImage(3);
        SpriteRenderer.setSlotImage(1, 7);
    }
    
    public final void draw() {
    	// Nothing is painted while the map hands over to a resumed game.
    	if (this.resumeRequested)
    		return;
    	if (LevelTables.getValue(108) == 1) {
    		SpriteRenderer.drawImage(GameState.bgImage, 0, 0, 0);
    	}   	
    	SpriteRenderer.drawFrame(6, GameState.scrollY, 0, 0); // background
    	if (GameState.gameMode == 0) {
    		// The tab strip frame is chosen by the tier, which highlights the current tab.
    		SpriteRenderer.drawFrame(2, tier , layout[2][0] , layout[2][1] ); // tab highlight
    		int arg0 = layout[5][1];
    		if (LevelTables.getValue(41) == 0) {
    			// After a restart every tab is open, so no locks are drawn.
    			if (!GameState.restarted)
    			{
    				if (GameState.autoMode) {
    					if (this.bonusStatus[4] < 0)
    						SpriteRenderer.drawFrame(2, 22, layout[3][0], layout[3][1]); // lock icon
    				} else if (progress < 40)
    					SpriteRenderer.drawFrame(2, 22, layout[3][0], layout[3][1]); // lock icon
    				if (progress < 80)
    					SpriteRenderer.drawFrame(2, 22, layout[4][0], layout[4][1]); // lock icon
    			}
    			for (int tabId = 0; tabId < 3; tabId++) {
    				int arg2 = layout[tabId + 2][0] + (layout[tabId + 2][2] - layout[tabId + 2][0] >> 1);
    				// Tab titles use keys T106 to T108.
    				GameState.stages[1].drawText(Localization.get(new StringBuffer().append("T").append(tabId + 106).toString()), arg2, arg0, 1); // tab titles
    			}

    		} else {
    			// In the single-tab variant, only the current tier's title is drawn, with arrows
    			// to step between tiers.
    			int arg2 = layout[2][0] + (layout[2][2] - layout[2][0] >> 1);
    			GameState.stages[1].drawText(Localization.get(new StringBuffer().append("T").append(106 + tier).toString()), arg2, arg0, 1);
    			int arg3 = 0;
    			if (GameState.touchMode || cursorIndex == 0){
    				if (progress >= 40){
    					// tickCount steps through sinTable so the arrows drift to and fro;
    					// dividing by 1024 scales the table entry.
    					arg3 = LevelTables.getValue(43)
    							* LevelTables.sinTable[tickCount % LevelTables.sinTable.length]
    									/ 1024; // oscillating offset of the arrows
    				}
    			}
    			// The up arrow shows on any tier above 0. The down arrow shows when progress has
    			// reached the next tier.
    			boolean upshow = false;
    			boolean downshow = false;
    			if (tier == 0) {
    				if (progress >= 40) 
    					downshow = true;
    			} else if (tier == 1) {
    				upshow = true;
    				if (progress >= 80)
    					downshow = true;
    			} else if (tier == 2)
    				upshow = true;
    			if (upshow)
    				SpriteRenderer.drawFrame(2, 23, layout[6][0] - arg3, layout[6][1]);
    			if (downshow)
    				SpriteRenderer.drawFrame(2, 24, layout[7][0] + arg3, layout[7][1]);
    		}
        }
    	// arg6 counts on-screen cells (hitRects index). arg8 is the absolute level number,
    	// starting at arg7.
    	int arg6 = 0;
    	int arg7 = 0;
    	if (tier == 1) {
    		arg7 = 40;
    	} else if (tier == 2) {
    		arg7 = 80;
    	}
    	int arg8 = arg7;
    	int arg9 = layout[2][3];
    	int arg10 = 0;
    	while (arg10 < 5) {
    		int arg11 = 0;
    		int arg12 = 0;
    		// Frame 3 or 4 shows whether a row is finished. After a restart every row counts as
    		// finished. In auto mode tier 0 it depends on the row's bonus puzzle. Otherwise it
    		// depends on progress within the tier: 53 on tier 1 gives (53 - 40) / 8 = 1, so only
    		// row 0.
    		if (GameState.restarted) {
    			arg12 = 1;
    			arg11 = 1;
    		} else if (tier == 0 && gameMode == 0 && GameState.autoMode) {
    			arg11 = bonusStatus[arg10] >= 0 ? 1 : 0;
    		} else {
    			arg12 = (progress - arg7) / 8 > arg10 ? 1 : 0;
    			arg11 = arg12;
    		}
    		SpriteRenderer.drawFrame(2, arg11 + 3, this.headerX, arg9);
    		SpriteRenderer.drawFrame(2, arg10 + 5, this.headerX, arg9);
    		for (int tabId = 0; tabId < 8; tabId++) {
    			
    			// Frame 11 is an unplayed open level, 12-14 are results 0-2, and 10 is locked.
    			if (isLevelUnlocked(arg8)) { // active
    				int arg14 = levelStatus[arg8];
    				if (arg14 < 0) { // not played
    					SpriteRenderer.drawFrame(2, 11, hitRects[arg6][0], hitRects[arg6][1]);
    				} else SpriteRenderer.drawFrame(2, arg14 + 12, hitRects[arg6][0], hitRects[arg6][1]); // 12-14
    			} else SpriteRenderer.drawFrame(2, 10, hitRects[arg6][0], hitRects[arg6][1]); // locked (inactive)
    			
    			arg6++;
    			if (tier > 0 && tabId == 8 && gameMode == 0)
    				continue;
    			arg8++;
    		}
    		// Header cells on tier 0 in auto mode: frame 15 + row once the row is finished, with
    		// 21 on top when its puzzle is cleared. Frame 20 shows a row not yet reached.
    		if (tier == 0 && gameMode == 0 && GameState.autoMode) {
    			if (progress >> 3 > arg10) {
    				SpriteRenderer.drawFrame(2, arg10 + 15, this.headerX, arg9);
    				if (bonusStatus[arg10] >= 0) {
    					SpriteRenderer.drawFrame(2, 21, this.headerX, arg9);
    				}
    			} else SpriteRenderer.drawFrame(2, 20, this.headerX, arg9);
    		}
    		arg9 += this.rowHeight;
    		arg10++;
    	}     	
		// The cursor is only for key play and is hidden while a dialog is open.
		if (!GameState.touchMode && !this.dialogOpen){
			SpriteRenderer.drawFrame(8, tickCount >> blinkShift >> 1 & 1,
					cursorPoints[cursorIndex][0], cursorPoints[cursorIndex][1]); // blinking cursor
		}
		// The second button exists only in story mode. Both buttons draw their pressed frame while
		// selected.
		if (gameMode == 0){
			SpriteRenderer.drawFrame(5, this.selectedIndex == 1 ? 1 : 0,
					layout[1][0], layout[1][1]);
		}	
		SpriteRenderer.drawFrame(4, this.selectedIndex == 0 ? 1 : 0,
				layout[0][0], layout[0][1]);
	}
    
    /**
     * On tier 0, numbers 40-44 mean the row headers. On other tiers any number up to progress is
     * open. Callers pass absolute numbers, except update, which passes on-screen cells only on
     * tier 0, where they are equal.
     */
    private boolean isLevelUnlocked(int i) {
        if (tier == 0) {
            if (i >= 40) { // row header cells
                // Row r's header opens once progress reaches 8 * (r + 1), and only in auto mode.
                // Header 41 needs progress 16.
                if (i - 40 + 1 << 3 <= progress && GameState.autoMode) {
                    return true;
                }
                return false;
            }
            if (i > progress)
                return false;
            // In story auto mode, the first level of rows 1-4 also needs the previous row's bonus
            // puzzle. Level 24 needs bonusStatus[2].
            if ((i == 8 || i == 16 || i == 24 || i == 32) && gameMode == 0) { // first level of a row
                if (!GameState.restarted && GameState.autoMode) {
                    if (this.bonusStatus[(i >> 3) - 1] >= 0) { // previous row's bonus puzzle completed
                        return true;
                    }
                    return false;
                }
                return true;
            }
        } else if (i > progress) {
            return false;
        }
        return true;
    }
    
    /**
     * Tier 0 is always accepted. A locked tier is ignored, but the cursor is still rebuilt and
     * moved.
     */
    private void setTier(int t) {
    	if (t == 0)
    	  this.tier = t;
        if (t == 1 && this.progress >= 40 && (this.bonusStatus[4] >= 0 || GameState.restarted || !GameState.autoMode)) {
        	this.tier = t; // switch only if this tier enabled
        } else if (t == 2 && this.progress >= 80) {
        	this.tier = t; // switch only if this tier enabled
        }                 
        // With keys, the points are rebuilt for the tier now shown. The cursor returns to the tab
        // in the single-tab layout, or else to the first cell.
        if (!GameState.touchMode) {
        	buildCursorPoints(); // for reselected tier 
        	if (LevelTables.getValue(41) == 1){
	        	cursorIndex = 0;
	        	return;
	        } else cursorIndex = 3;
        }
    }
    
    /**
     * Runs every frame. It first drives the queued network step, then clears a resume flag, then
     * opens any chosen cell, one per frame.
     */
    public final void update() {
    	// Stage 0 shows the wait dialog (id 11) unless it is already up. Stage 1 only counts.
    	// Stage 2 runs the step and resets to -1, so the call comes on the third frame with the
    	// wait dialog already drawn.
    	if (this.dialogStage >= 0) { // a network action is queued
            Dialog.dialogEnabled = false;
            if (this.dialogStage == 0) {
                if (!GameView.hasOverlayId(11)) {
                    showDialog(11);
                }            
                dialogStage++;
                return;
            } else {
                if (this.dialogStage >= 2) {
                    this.dialogStage = -1;
                    // Dialogs are enabled again according to table value 78.
                    Dialog.dialogEnabled = (LevelTables.getValue(78) == 1);      
                    if (this.pendingAction == 1) {
                        GameState.ended = true;
                        int arg0 = 0;
                        if (GameState.gameMode == 0) {
                            arg0 = GameState.score;
                        } else if (GameState.gameMode == 2) {
                            arg0 = GameState.combo;
                        } else if (GameState.gameMode == 1) {
                            arg0 = GameState.bonus;
                        }                       
                        // The score sent depends on the mode: story score, puzzle combo or bonus.
                        // The raw answer is mapped before it picks the error text.
                        this.lastErrorCode = GameState.mapIndex(this.lastErrorCode = Input.submitScore(GameState.gameMode, arg0));
                        Dialog arg1 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T502"), Localization.get(new StringBuffer().append("er").append(this.lastErrorCode).toString()), new int[]{104}, 9);
                        GameView.hideOverlay();
                        GameView.showOverlay(arg1);
                        GameState.ended = false;
                    } else if (this.pendingAction == 2) {
                        GameState.ended = true;
                        // 9191 leads to a plain submit (step 3). 0 leads to step 5, and any other
                        // code shows its error. Both chained steps restart at stage 0, so the wait
                        // dialog runs again first.
                        this.lastErrorCode = GameState.mapIndex(this.lastErrorCode = Input.readKey());
                        if (this.lastErrorCode != 9191) {
                            if (this.lastErrorCode == 0) {
                                this.dialogStage = 0;
                                this.pendingAction = 5;
                                return;
                            }
                            Dialog arg2 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T502"), Localization.get(new StringBuffer().append("er").append(this.lastErrorCode).toString()), new int[]{104}, 9);
                            GameView.hideOverlay();
                            GameView.showOverlay(arg2);
                            GameState.ended = false;
                            return;
                        }
                        this.dialogStage = 0;
                        this.pendingAction = 3;
                    } else if (this.pendingAction == 3) {
                        GameState.ended = true;
                        int arg3 = 0;
                        if (GameState.gameMode == 0) {
                            arg3 = GameState.score;
                        } else if (GameState.gameMode == 2) {
                            arg3 = GameState.combo;
                        } else if (GameState.gameMode == 1) {
                            arg3 = GameState.bonus;
                        }
                        this.lastErrorCode = GameState.mapIndex(this.lastErrorCode = Input.submitScore(GameState.gameMode, arg3));
                        Dialog arg2 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T502"), Localization.get(new StringBuffer().append("er").append(this.lastErrorCode).toString()), new int[]{104}, 9);
                        GameView.hideOverlay();
                        GameView.showOverlay(arg2);
                        GameState.ended = false;
                    } else if (this.pendingAction == 4) {
                        GameState.ended = true;
                        this.lastErrorCode = (GameState.mapIndex(this.lastErrorCode = Input.readKey(true)));
                        Dialog arg2 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T502"), Localization.get(new StringBuffer().append("er").append(this.lastErrorCode).toString()), new int[]{104}, 9);
                        GameView.hideOverlay();
                        GameView.showOverlay(arg2);
                        GameState.ended = false;
                    } else if (this.pendingAction == 5) {
                        GameState.ended = true;
                        int arg4 = 0;
                        if (GameState.gameMode == 0) {
                            arg4 = GameState.score;
                        } else if (GameState.gameMode == 2) {
                            arg4 = GameState.combo;
                        } else if (GameState.gameMode == 1) {
                            arg4 = GameState.bonus;
                        }
                        this.lastErrorCode = GameState.mapIndex(this.lastErrorCode = Input.submitScore(GameState.gameMode, arg4));
                        Dialog arg2 = new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T502"), Localization.get(new StringBuffer().append("er").append(this.lastErrorCode).toString()), new int[]{104}, 9);
                        GameView.hideOverlay();
                        GameView.showOverlay(arg2);
                        GameState.ended = false;
                    }
                } else {
                    this.dialogStage++;
                }
            return;
            }
        }
        // The frame after a resume request does nothing more.
        if (this.resumeRequested) {
            this.resumeRequested = false;
            return;
        }
        // pendingCell comes from the key cursor (slot - 3) or a touched hit box, so it is relative
        // to the tier shown.
        if (this.pendingCell >= 0) {
            if (this.gameMode == 0) {
                if (this.tier == 0) {
                    if (isLevelUnlocked(this.pendingCell)) {
                        // Header cells open their bonus puzzle with no item check.
                        if (this.pendingCell >= 40) {
                            startLevel(this.pendingCell);
                        } else {
                        	int skip = 5;
                            if (this.pendingCell >= ((long[]) Localization.strings.get(GameState.lock))[2]) {
                            	skip += 100;
                            } else skip -= 5;
                            ((long[]) Localization.strings.get(GameState.lock))[10] += skip;
                            // Fields 12 and 13 of a level's record give the required item and
                            // count; a negative id means none. Too few of that item opens dialog 5
                            // instead of the level.
                            this.itemId = QuestData.records[this.pendingCell][12];
                            this.itemCost = QuestData.records[this.pendingCell][13];
                            if (this.itemId >= 0 && GameState.player.getGoodsLevel(this.itemId) < this.itemCost) {
                                showDialog(5);
                            } else {
                                startLevel(this.pendingCell);
                            }
                        }
                    }
                } else if (this.pendingCell + this.tier * 40 <= this.progress) {
                    this.pendingCell += this.tier * 40;
                    startLevel(this.pendingCell);
                }
            } else if (this.gameMode == 2 && this.pendingCell <= this.progress) {
                startLevel(this.pendingCell);
            }      
            // The choice is dropped whether it opened or not, so a locked cell needs a new press.
            this.pendingCell = -1; // clear after switch or not
        }
        this.hoverIndex = -1;
        tickCount++;
    }
    
    private void startLevel(int n1) {
        if (GameState.gameMode == 0) {
            if ((this.tier == 0 && n1 < 40) || this.tier != 0) {
                new StringBuffer().append("/Adventure/LevelStart").append(n1).toString();
            }
        } else if (GameState.gameMode == 2) {
            new StringBuffer().append("/Puzzle/LevelStart").append(n1).toString();
        }
		this.levelNumber = n1;
        // Old screens are released before gc so that only the new one stays referenced.
        currentLevel = null;
        currentPuzzle = null;      
        System.gc();
        Screen next = null;
        if (tier == 0) {
            if (n1 < 40) {
            	this.currentLevel = new LevelScreen(GameState.player, this.levelNumber);
                next = currentLevel;
            } else {
            	// The header row picks the puzzle chapter: row 0 is chapter 4, 1 is 2, 2 is 3, 3
            	// is 1 and 4 is 0. onEnter maps chapters back the same way.
            	int index = (int)n1 - 40 ;
            	switch (index){
	            	case 0: index = 4;break;
	            	case 1: index = 2;break;
	            	case 2: index = 3;break;
	            	case 3: index = 1;break;
	            	case 4: index = 0;break;
            	}
            	this.currentPuzzle = new BonusPuzzleScreen(index);
                next = currentPuzzle;
            }
        } else {
        	this.currentLevel = new LevelScreen(GameState.player, this.levelNumber);
            next = currentLevel;
        }        
        System.out.println(new StringBuffer().append("newGame: ").append(n1).toString());  
        // The switch happens later, through GameView.
        GameView.setPendingScreen(next);
    }
    
    /**
     * Order of preference: the live level, then the saved level, then the live puzzle, then the
     * saved puzzle. Only the first one found is shown.
     */
    private void resumeGame() {
        if (currentLevel != null) {
            GameView.setPendingScreen(currentLevel);
            return;
        }
        if (savedLevelData != null) {
        	currentLevel = new LevelScreen(GameState.player, savedLevelData);
        	savedLevelData = null;
            GameView.setPendingScreen(currentLevel);
            return;
        }
        if (currentPuzzle != null) {
            GameView.setPendingScreen(currentPuzzle);
            return;
        }
        if (savedPuzzleData != null) {
        	currentPuzzle = new BonusPuzzleScreen(savedPuzzleData);
            GameView.setPendingScreen(currentPuzzle);
        }
    }

    public final void setAction(int action) {
        int mapped = Gamelet.canvas.mapKeyToAction(action);
        // Action 8 leaves to the player screen in story mode. Action 6 goes to the main screen.
        // Action 4 selects. Actions 0-3 move, and anything else is ignored.
        if (mapped == 8) {
            if (gameMode == 0) {
                GameState.vibrate();
                TownGoodsScreen.failStreak++;
                GameView.setPendingScreen(GameState.player);
            }
            return;
        }
        if (mapped == 6) {
            GameState.vibrate();
            SelectorScreen.count = 2;
            GameView.setPendingScreen(GameState.mainScreen);
            return;
        }
        if (mapped == 4) {
            GameState.vibrate();
            // Select on a tab slot switches tier; on any other slot it picks a cell, and slots
            // 43-47 become cells 40-44.
            if (cursorIndex < 3 && LevelTables.getValue(41) != 1) {
            	setTier(cursorIndex);
                return;
            }
            pendingCell = cursorIndex - 3;
            return;
        }
        if (mapped != 1 && mapped != 0 && mapped != 2 && mapped != 3) {
            return;
        }
        // In the single-tab layout slot 0 is the tab. Actions 1 and 0 step the tier down and up,
        // and action 3 leaves the tab, trying direction 1 if the search stays on slot 0.
        if (LevelTables.getValue(41) == 1) {
            if (cursorIndex == 0) {
                if (mapped == 1 && tier > 0) {
                	setTier(tier - 1);
                    return;
                }
                if (mapped == 0 && tier < 2) {
                	setTier(tier + 1);
                    return;
                }
                if (mapped == 3) {
                    cursorIndex = MathUtil.nearestPointInDirection(cursorIndex, mapped, cursorPoints, new int[]{1, 1, 1, 1});
                    if (cursorIndex == 0) {
                        cursorIndex = MathUtil.nearestPointInDirection(cursorIndex, 1, cursorPoints, new int[]{1, 1, 1, 1});
                        return;
                    }
                }
            } else {
                // From the first row of cells (slots 3-10), action 2 jumps back to the tab in
                // story mode.
                if (cursorIndex > 2 && cursorIndex < 11 && mapped == 2) {
                    if (GameState.gameMode == 0) {
                        cursorIndex = 0;
                        return;
                    }
                } else {
                    cursorIndex = MathUtil.nearestPointInDirection(cursorIndex, mapped, cursorPoints, new int[]{1, 1, 1, 1});
                    return;
                }
            }
        } else cursorIndex = MathUtil.nearestPointInDirection(cursorIndex, mapped, cursorPoints, new int[]{1, 1, 1, 1});
    }
    
    /**
     * Finds the cell under the touch. Header cells exist only on tier 0, so other tiers ignore
     * hits above 39. With no cell hit, the layout boxes are tested instead.
     */
    public final void updateHover(int x, int y) {
        pendingCell = SpriteRenderer.findBestMatch(hitRects, x, y);
        if (tier > 0 && pendingCell >= 40) {
            pendingCell = -1;
        }
        if (pendingCell < 0) {
            this.selectedIndex = SpriteRenderer.findBestMatch(layout, x, y);
        }
        if (this.selectedIndex >= 0) {
            GameState.vibrate();
        }
        // Box 5 counts as the first tab. In story mode a hit on a tab box switches tier at once.
        // In the arrow layout, boxes 6 and 7 step the tier.
        if (LevelTables.getValue(41) == 0) {
            if (this.selectedIndex == 5) {
                this.selectedIndex = 2;
            }
            if (this.selectedIndex > 1 && GameState.gameMode == 0) {
            	int tabId = this.selectedIndex - 2;
                this.selectedIndex = -1;
                setTier(tabId);
                return;
            }
        } else {
            if (this.selectedIndex == 6 && LevelTables.getValue(41) == 1) {
            	setTier(tier - 1);
                return;
            }
            if (this.selectedIndex == 7 && LevelTables.getValue(41) == 1) {
            	setTier(tier + 1);
            }
        }
    }
    
    /**
     * A button fires only if the release lands on the same box that was pressed. Box 0 restarts
     * the menu, and box 1 goes to the player screen in story mode.
     */
    public final void onPointerRelease(int x, int y) {
        this.hoverIndex = SpriteRenderer.findBestMatch(layout, x, y);
        if (hoverIndex != this.selectedIndex) {
            this.hoverIndex = -1;
        }
        if (hoverIndex == 0) {
        	GameState.restartMenu();
        } else if (hoverIndex == 1 && gameMode == 0) {
        	TownGoodsScreen.failStreak++;
        	GameView.setPendingScreen(GameState.player);
        }
        this.selectedIndex = -1;
    }
    
    /**
     * Each id becomes the dialog's id, which onDialogResult uses to route the answer. dialogOpen
     * hides the cursor until then.
     */
    private void showDialog(int i) {
    	this.dialogOpen = true;
    	if (i == 0) {
			Dialog dlg = new Dialog(this, width >> 1,
					height / 3, Localization
							.get("T102"),
					Localization.get("T103"), new int[]{104},
					0);
			GameView.showOverlay(dlg);
			return;
		}
        if (i == 2) {
	        // resume question
	        Dialog dlg = new Dialog(this, width >> 1,
	                this.height / 3,
	                (Localization.get("T112")),
	                (Localization.get("T113")), new int[]{14, 15}, 2);
	        GameView.showOverlay(dlg);
	        return;
        }
        if (i == 5) {
            GameView.showOverlay(new GoodsNeededDialog(this, LevelTables.getValue(52), LevelTables.getValue(53), this.itemId, this.itemCost, 1, 5));
            return;
        }
        if (i == 11) {
            // The wait dialog has no buttons and is shown with overlay flag 1.
            Dialog dlg = new Dialog(this, LevelTables.getValue(101), this.height >> 2, Localization.get("T502"), Localization.get("T314"), 0, 11);
            GameView.showOverlayWithFlags(dlg, 1);
        }
    }
    
    public final void onDialogResult(Dialog dialog, int button) {
        // Any answer cancels a pending cell, so the tap that closed the dialog cannot start a
        // level.
        this.pendingCell = -1;
        this.dialogOpen = false;
        int dlgId = dialog.id;
        GameView.hideOverlay();
        // Button 0 resumes. Any other answer discards the unfinished level and puzzle and saves.
        if (dlgId == 2) { // resume
            if (button == 0) {
                resumeGame();
            } else {
                currentLevel = null;
                currentPuzzle = null;
                savedLevelData = null;
                savedPuzzleData = null;
                GameState.saveCurrentGame();
            }
            return;
        } else if (dlgId == 5) { // required item missing
            // In early story play (storyProgress below 18), the first time this happens shows hint
            // 10 next to button 1 instead of leaving. After that, the player is sent to the player
            // screen.
            if (GameState.hintsShown[10] == 0 && GameState.storyProgress < 18) {
            	int index = 10;
                if (!GameState.loading) {
                    pendingSlot = index;
                    if (GameState.hintsShown[index] != 0)
                        return;
                    int slotCellCentX = this.layout[1][0] + (this.layout[1][2] - this.layout[1][0]) / 2;
                    int slotCellCentY = this.layout[1][1] + (this.layout[1][3] - this.layout[1][1]) / 2;
                    GameView.showOverlay(new HintDialog(this, slotCellCentX, slotCellCentY, LevelTables.getValue(95), LevelTables.getValue(96), GameState.itemIds[index], 9, 6));
                    return;
                }
                return;
            }
            if (gameMode == 0) {
                TownGoodsScreen.failStreak = 0;
                GameView.setPendingScreen(GameState.player);
            }
            return;
        } else if (dlgId == 6) { // hint shown
            // Marking the slot stops the same hint from appearing again.
            GameState.hintsShown[pendingSlot] = 1;
            pendingSlot = -1;
            return;
        } else if (dlgId == 7) { // scores submitting
            // Yes on dialog 7 submits at once for an enabled profile. Otherwise it asks via dialog
            // 8.
            if (button == 0) {
                if (GameState.currentProfile.enabled) {
                    this.dialogStage = 0;
                    this.pendingAction = 1; // submit scores
                    return;
                }
                Dialog dlg = new Dialog(this, width >> 1,
				        height / 3,
				        (Localization.get("T502")),
				        (Localization.get("T514")), new int[]{14, 15},
				        8);
		        GameView.showOverlay(dlg);
                return;
            }
            return;
        } else if (dlgId == 8) {
            // Dialog 8: button 0 reads a key before submitting (step 2), and button 1 submits
            // directly (step 3).
            if (button == 0) {
                this.dialogStage = 0;
                this.pendingAction = 2;
                return;
            } else if (button == 1) {
                this.dialogStage = 0;
                this.pendingAction = 3;
                return;
            }
            return;
        } else if (dlgId == 9) { // server result
            // After error code 202 with an enabled profile, dialog 10 can queue step 4.
            if (button == 0 && GameState.currentProfile.enabled && this.lastErrorCode == 202) {
                Dialog dlg = new Dialog(this, width >> 1,
				        height / 3,
				        (Localization.get("T502")),
				        (Localization.get("T522")), new int[]{14, 15},
				        10);
		        GameView.showOverlay(dlg);
                return;
            }
            return;
        } else if (dlgId == 10) {
            if (button == 0) {
                this.dialogStage = 0;
                this.pendingAction = 4;
                return;
            }
            return;
        } else if (dlgId == 13) {
            if (button == 1) {
                return;
            }
            if (button == 0) {
                // With free SMS, the body gets the score, rank, "NULL" and "+", then a hash of
                // everything so far. The suffix goes after the hash. A failed send shows dialog
                // 12.
                String text = Localization.get("SCR_SMS_PREF");
                if (GameState.freeSmsEnabled) {
                    text = new StringBuffer().append(text).append(" ").append(GameState.score).append("+S ").append(GameState.currentProfile.rank).toString();
                    text = new StringBuffer().append(text).append(" ").append("NULL").toString();
                    text = new StringBuffer().append(text).append("+").toString();
                    text = new StringBuffer().append(text).append(Hash.hash(text)).toString();
                }
                if (GameState.suffix != null) {
                    text = new StringBuffer().append(text).append(GameState.suffix).toString();
                }
                if (Cell.send(Localization.get("SCR_SMS_NUM"), text)) {
                    GameState.ensureHash();
                    return;
                }
		        GameView.showOverlay(new Dialog(this, this.width >> 1, this.height / 3, Localization.get("T286"), Localization.get("sms_fail"), new int[]{19}, 12));
                return;
            }
            return;
        }
    }
    
    /**
     * Forgets the pending hint slot so that a later result cannot mark it.
     */
    public final void onLeave() {
        pendingSlot = -1;
    }
}
