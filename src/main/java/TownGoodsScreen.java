/*
 * Runs a shop screen for 16 goods, numbered 0..15 and stored in three groups of 7, 6 and 3, where
 * each goods has a bought level and an unlocked level from 0 to 4. onCreate picks a grid (mode 0)
 * or a scrolling list (mode 1) and must run before onEnter, which reads the layout boxes once,
 * places the cursor and may auto-select a suggested goods; update and draw then animate and paint
 * that state. Key and pointer input turn a cursor position into an index for selectGoods, which
 * opens a dialog whose answer reaches onDialogResult and from there buyGoods, paying with gold
 * through payGold or by SMS. Every purchase attempt rebuilds the cursor targets or the static
 * goodsOrder list and saves the game, and the byte[] constructor and saveState share a
 * nibble-packed format.
 */
import javax.microedition.lcdui.Image;

/**
 * Town goods shop screen.
 */
public final class TownGoodsScreen extends Screen {

    /**
     * Read only in onEnter: at 3 or more it may auto-select a random goods, and it is reset to 0
     * both when a goods is suggested and when the current quest goods still needs levels; nothing
     * in this class increments it.
     */
    public static int failStreak = 0;
    /**
     * Lazily sized to 16 in onEnter and shared by every instance; after a fill only the first
     * count entries are meaningful, later ones keep ids from earlier calls.
     */
    private static int[] affordableGoods = null; // reusable temp buffer

    // Layout mode: 0 = grid of goods, 1 = scrolling list
    public int mode;

    // Gold stored with this screen
    public int credit;

    // Number of level upgrades bought so far
    public int purchaseCount;

    // Goods levels that were actually bought (groups: 0..6)
    public int[] boughtLevelsA = new int[7];
    // Goods levels that were actually bought (groups: 7..12)
    public int[] boughtLevelsB = new int[6];
    // Goods levels that were actually bought (groups: 13..15)
    public int[] boughtLevelsC = new int[3];

    // Highest unlocked level per goods
    public int[] wantedLevelsA = new int[7];
    /**
     * Unlocked levels for goods 7..12, in the same index layout as boughtLevelsB; a goods counts
     * as upgradeable wherever its unlocked level is above its bought level.
     */
    public int[] wantedLevelsB = new int[6];
    /**
     * Unlocked levels for goods 13..15; onCreate sets all three groups to 4 after a restart, and
     * unlockGoodsForItem only ever raises them.
     */
    public int[] wantedLevelsC = new int[3];

    /**
     * Code of the dialog last shown by openDialog, -1 before any; openDialog copies it into
     * previousDialog before overwriting it.
     */
    private int currentDialog;
    /**
     * Lets the SMS confirmation (dialog 4) go back to whichever of dialogs 0..2 opened it when its
     * button 1 is chosen.
     */
    private int previousDialog;

    // Gold price per goods level, indexed [goods][level]
    public static int[][] goldCostsA = {
            {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300},
            {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}
    };
    /**
     * Rows are goods, columns the current bought level, so column L is the price of going from
     * level L to L+1: level 0 to 1 costs 80 and 3 to 4 costs 300. There is no column for level 4,
     * so callers check that the level is below 4 first.
     */
    public static int[][] goldCostsB = {
            {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300},
            {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}
    };
    /**
     * Same indexing as the other price tables: row is goods - 13, column the bought level before
     * the purchase.
     */
    public static int[][] goldCostsC = {
            {80, 120, 200, 300}, {80, 120, 200, 300}, {80, 120, 200, 300}
    };

    public static final int[][] levelRequirements = {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {6, 9, 12, 15}, {0, 3, 7, 10}, {1000, 1500, 2500, 3000}, {9, 36, 56, 83}
    };

    public static final int[][] unlockCosts = {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {3, 5, 7, 10}, {10, 15, 20, 25}, {15000, 20000, 25000, 30000}
    };

    /**
     * Within this class only element [1][0] is read: the 15000 added to GameState.moneyC after the
     * SMS sent from dialog 8 succeeds.
     */
    public static final int[][] shopRewards = {
            {5, 6, 7, 8}, {15000, 20000, 25000, 30000}, {10, 15, 50, 60}
    };

    // Item IDs that unlock each goods level, indexed [goods][level]
    private static int[][] goodsItemIdsA = {
            {25, 41, 70, 96}, {2, 23, 27, 77}, {7, 17, 47, 81},
            {24, 33, 63, 85}, {9, 20, 38, 76}, {21, 30, 58, 87}, {9, 36, 56, 83}
    };
    /**
     * Scanned by unlockGoodsForItem, where a match in column L unlocks level L+1. Ids repeat
     * across goods, for example 14 sits in rows 3 and 5 here and 9 in rows 4 and 6 of
     * goodsItemIdsA, so one item can unlock several goods at once.
     */
    private static int[][] goodsItemIdsB = {
            {1, 8, 29, 60}, {12, 21, 43, 91}, {3, 16, 45, 80},
            {14, 35, 68, 90}, {6, 26, 66, 88}, {14, 49, 74, 93}
    };
    /**
     * Ids here also appear in the other tables (2 is first in goodsItemIdsA row 1 and in row 0
     * here), so such an item raises goods in two groups.
     */
    private static int[][] goodsItemIdsC = {
            {2, 12, 22, 32}, {5, 15, 25, 35}, {3, 13, 23, 33}
    };

    // Display order of the goods
    private static int[] goodsOrder = {13, 14, 5, 6, 10, 11, 3, 0, 12, 2, 8, 9, 1, 15, 4, 7};

    // Positions of the bought goods sprites
    private int[][] slotRects;
    /**
     * Per-goods vertical offset of the bought sprite in grid mode, indexed by goods id; negative
     * while the drop-in runs and 0 at rest. Allocated in onCreate, so onEnter and update need
     * onCreate to have run.
     */
    private int[] slideOffsets;
    /**
     * Fall speed per goods, added into slideOffsets each frame and increased by four screen
     * heights per 1000 units of GameState.endTime; reset to 1 when a drop ends.
     */
    private int[] slideSpeeds;
    /**
     * Goods id 0..15 chosen by selectGoods, or -1; openDialog and onDialogResult read it to build
     * the SMS text and to tell buyGoods what to raise.
     */
    private int selectedGoods;

    // Boxes of the level labels
    private int[][] labelRects;
    /**
     * Grid mode: half the width of the first label box, added to each label's left edge to centre
     * the level digit. List mode: distance from a row's left edge to the centre of its label box.
     */
    private int labelOffsetX;
    /**
     * Vertical counterpart of labelOffsetX, derived the same way in each mode.
     */
    private int labelOffsetY;

    /**
     * Loaded in onEnter only for grid mode and only while still null; draw in grid mode paints it
     * first.
     */
    private Image backgroundImage;

    // Cursor targets: buttons first, then the labels of bought goods
    private int[][] slotCenters;
    /**
     * Grid mode: index into slotCenters, where entries below 16 are goods buttons and 16 upward
     * the labels of bought goods, or -1 when nothing is selectable. List mode: a row index 0..15
     * into goodsOrder.
     */
    private int cursorIndex;

    /**
     * Static, so it is shared across instances; set by openDialog and cleared by onDialogResult,
     * and while set draw hides the grid cursor and the back button.
     */
    private static boolean dialogOpen;

    /**
     * Frame counter advanced once per update; sparkle, cursor blink and blinkStep are all derived
     * from it.
     */
    private int tick;
    /**
     * Shift applied to tick for animation speed; with the value 1 both constructors set, sparkle
     * frames advance every second update and cycle through 11 frames.
     */
    private int blinkShift;
    /**
     * Gold figure shown on screen; equals credit plus GameState.moneyC except while a purchase is
     * being counted down.
     */
    private int displayedGold;
    /**
     * Gold still to subtract from displayedGold; buyGoods adds each price here and update drains
     * it in steps.
     */
    private int pendingGoldDeduction;
    /**
     * Screen position of the gold text, fixed in grid mode and relative to layout box 3 in list
     * mode.
     */
    private int goldTextX;
    private int goldTextY;

    // Scrolling
    private int[] scrollArea;
    /**
     * Left edge of the list panel (layout box 2), the origin for the row, name and scrollbar
     * offsets read from sprite 25.
     */
    private int rowX;
    /**
     * Rows that fit in the list panel, from table value 64 or 8 under litowEnabled; decides the
     * scrollArea height and maxScroll.
     */
    private int visibleRows;
    private int listX;
    private int listY;
    private int listWidth;
    /**
     * Height of one row in pixels; scrollPosition divided by it gives the first visible row, so
     * list mode needs it above 0.
     */
    private int rowHeight;
    /**
     * Left edge of the goods name; together with buttonWidth it bounds the name between the name
     * area and the level label.
     */
    private int buttonX;
    private int buttonWidth;
    /**
     * Offset from a row's top to its icon.
     */
    private int rowTextOffsetY;
    /**
     * Icon box size, reported by getSlotSize in list mode and used to aim the hint arrow at the
     * first row.
     */
    private int detailWidth;
    private int detailHeight;
    private int scrollbarX;
    private int scrollbarHeight;
    /**
     * Thumb travel: visible list height minus thumb height; paintList maps scrollPosition from
     * 0..maxScroll onto 0..scrollbarRange.
     */
    private int scrollbarRange;
    /**
     * True from a press inside scrollArea until release or until the finger leaves that area.
     */
    private boolean dragging;
    /**
     * Set once the finger has moved more than 10 pixels since the press; only then does dragging
     * change scrollPosition.
     */
    private boolean scrollingActive;
    /**
     * Pixel offset of the list, clamped to 0..maxScroll; while it is not a multiple of rowHeight,
     * update snaps it to a row.
     */
    private int scrollPosition;
    /**
     * rowHeight times the rows that do not fit, e.g. 16 rows with 4 visible and height 40 give
     * 480.
     */
    private int maxScroll;

    /**
     * Latest pointer y from press, drag or release.
     */
    private int touchY;
    /**
     * The y already applied to scrollPosition; update scrolls by lastTouchY minus touchY, so
     * moving the finger up scrolls toward later rows.
     */
    private int lastTouchY;
    /**
     * Last nonzero per-frame drag delta; its sign sets the direction the list snaps after release,
     * and keyPressed sets it to 4 or -4 so the snap scrolls one row.
     */
    private int dragStep;
    /**
     * Per-frame snap step, seeded from dragStep and doubled each frame until a row boundary is
     * reached, then reset to 0; key moves in list mode wait for it to be 0.
     */
    private int momentum;
    /**
     * Set on a press inside the list and cleared when the drag passes 10 pixels; if still set on
     * release, the pressed row is selected.
     */
    private boolean tapPending;

    // Hint to show, -1 when none
    private int pendingReward;
    /**
     * Grows by one on each update where bit blinkShift of tick is set, i.e. on half of all frames;
     * bit 2 of it toggles the quest highlight frame.
     */
    private int blinkStep;

    /**
     * Creates an empty shop: no goods bought or unlocked, no purchases and no dialog; credit keeps
     * its default 0 unless onCreate sees a restart.
     */
    public TownGoodsScreen() {
        blinkStep = 0;
        pendingReward = -1;
        currentDialog = -1;
        blinkShift = 1;
        purchaseCount = 0;
        for (int i = 0; i < 7; i++) {
            boughtLevelsA[i] = 0;
            wantedLevelsA[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            boughtLevelsB[i] = 0;
            wantedLevelsB[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            boughtLevelsC[i] = 0;
            wantedLevelsC[i] = 0;
        }
    }

    /** Restore from save data */
    public TownGoodsScreen(byte[] data) {
        pendingReward = -1;
        currentDialog = -1;
        blinkShift = 1;
        // Reads the fields in the order saveState writes them: credit, purchaseCount, then the
        // three packed level arrays. The read arrays replace the field arrays while the wanted
        // arrays keep lengths 7, 6 and 3, so the loops below expect the saved arrays to be at
        // least that long.
        ByteReader reader = new ByteReader(data);
        credit = reader.readInt();
        purchaseCount = reader.readInt();
        boughtLevelsA = reader.readIntArray();
        boughtLevelsB = reader.readIntArray();
        boughtLevelsC = reader.readIntArray();

        // High nibble holds the unlocked level, low nibble the bought level
        for (int i = 0; i < 7; i++) {
            // Each entry packs unlocked level << 4 | bought level; a negative entry is read as 0.
            if (boughtLevelsA[i] < 0) boughtLevelsA[i] = 0;
            // For example a stored 50 (0x32) gives unlocked level 3 and bought level 2.
            wantedLevelsA[i] = boughtLevelsA[i] >> 4;
            boughtLevelsA[i] = boughtLevelsA[i] & 0xF;
            // Keeps unlocked at least bought: a stored 3 has no high nibble, so unlocked would be
            // 0 and is raised to 3.
            if (wantedLevelsA[i] < boughtLevelsA[i]) wantedLevelsA[i] = boughtLevelsA[i];
        }
        for (int i = 0; i < 6; i++) {
            if (boughtLevelsB[i] < 0) boughtLevelsB[i] = 0;
            wantedLevelsB[i] = boughtLevelsB[i] >> 4;
            boughtLevelsB[i] = boughtLevelsB[i] & 0xF;
            if (wantedLevelsB[i] < boughtLevelsB[i]) wantedLevelsB[i] = boughtLevelsB[i];
        }
        for (int i = 0; i < 3; i++) {
            if (boughtLevelsC[i] < 0) boughtLevelsC[i] = 0;
            wantedLevelsC[i] = boughtLevelsC[i] >> 4;
            boughtLevelsC[i] = boughtLevelsC[i] & 0xF;
            if (wantedLevelsC[i] < boughtLevelsC[i]) wantedLevelsC[i] = boughtLevelsC[i];
        }
    }

    /**
     * Packs each unlocked level into bits 4..7 of the bought arrays in place, writes credit,
     * purchaseCount and the three arrays, then masks the arrays back to their low nibble so the
     * live state matches what it was before. Levels must stay within 0..15 to survive the packing,
     * and the field order must match the byte[] constructor.
     */
    public final byte[] saveState() {
        ByteReader writer = new ByteReader(512);
        // Pack levels into nibbles
        for (int i = 0; i < 7; i++) boughtLevelsA[i] = boughtLevelsA[i] | (wantedLevelsA[i] << 4);
        for (int i = 0; i < 6; i++) boughtLevelsB[i] = boughtLevelsB[i] | (wantedLevelsB[i] << 4);
        for (int i = 0; i < 3; i++) boughtLevelsC[i] = boughtLevelsC[i] | (wantedLevelsC[i] << 4);

        // Here bought level 2 with unlocked level 3 is held as 2 | 48 = 50.
        writer.writeInt(credit);
        writer.writeInt(purchaseCount);
        writer.writeIntArray(boughtLevelsA);
        writer.writeIntArray(boughtLevelsB);
        writer.writeIntArray(boughtLevelsC);

        // Unpack
        for (int i = 0; i < 7; i++) boughtLevelsA[i] = boughtLevelsA[i] & 0xF;
        for (int i = 0; i < 6; i++) boughtLevelsB[i] = boughtLevelsB[i] & 0xF;
        for (int i = 0; i < 3; i++) boughtLevelsC[i] = boughtLevelsC[i] & 0xF;
        return writer.toByteArray();
    }

    /**
     * Chooses grid (0) or list (1) layout from table value 58, with litowEnabled forcing the list,
     * and allocates the slide arrays that onEnter resets, so it must run before onEnter. After
     * GameState.restarted it sets credit to 20000 and unlocks every goods to level 4 without
     * buying any, then marks the screen active.
     */
    public final void onCreate() {
        mode = LevelTables.getValue(58);
        if (GameState.litowEnabled) mode = 1;

        slideOffsets = new int[16];
        slideSpeeds = new int[16];

        if (GameState.restarted) {
            credit = 20000;
            for (int i = 0; i < 7; i++) wantedLevelsA[i] = 4;
            for (int i = 0; i < 6; i++) wantedLevelsB[i] = 4;
            for (int i = 0; i < 3; i++) wantedLevelsC[i] = 4;
        }
        active = true;
    }

    /**
     * Builds cursor targets in two parts: the centres of layout boxes 1 onward, then one entry per
     * slot box holding the centre of its label box only when the goods has been bought and has no
     * newer unlocked level, otherwise null. keyPressed and buyGoods treat entries below 16 as
     * buttons and 16 upward as labels, which lines up when layout holds 17 boxes. Centres use half
     * sizes, so a box spanning 10..30 gives 20.
     */
    private void computeSlotCenters() {
        int layoutLen = layout.length;
        int slotsLen = slotRects.length;
        slotCenters = new int[layoutLen - 1 + slotsLen][];
        int idx = 0;

        for (int i = 1; i < layoutLen; i++) {
            slotCenters[idx] = new int[]{
                    layout[i][0] + ((layout[i][2] - layout[i][0]) >> 1),
                    layout[i][1] + ((layout[i][3] - layout[i][1]) >> 1)
            };
            idx++;
        }

        for (int i = 0; i < slotsLen; i++) {
            boolean shouldShow = false;
            if (i < 7) {
                // Mirrors draw: a goods with a newer unlocked level, or with nothing bought, shows
                // its shop button instead of a label, so its label is not a target.
                if (boughtLevelsA[i] > 0 && wantedLevelsA[i] <= boughtLevelsA[i]) {
                    shouldShow = true;
                }
            } else if (i < 13) {
                int idx2 = i - 7;
                if (boughtLevelsB[idx2] > 0 && wantedLevelsB[idx2] <= boughtLevelsB[idx2]) {
                    shouldShow = true;
                }
            } else {
                int idx2 = i - 13;
                if (boughtLevelsC[idx2] > 0 && wantedLevelsC[idx2] <= boughtLevelsC[idx2]) {
                    shouldShow = true;
                }
            }
            if (shouldShow) {
                slotCenters[idx] = new int[]{
                        labelRects[i][0] + ((labelRects[i][2] - labelRects[i][0]) >> 1),
                        labelRects[i][1] + ((labelRects[i][3] - labelRects[i][1]) >> 1)
                };
            }
            idx++;
        }

        // Picks the first non-null target; button entries are never null, so this is 0 whenever
        // layout has more than one box, and -1 only when there are no targets at all.
        cursorIndex = -1;
        for (int i = 0; i < idx; i++) {
            if (slotCenters[i] != null) {
                cursorIndex = i;
                return;
            }
        }
    }

    /**
     * Prepares the screen each time it is shown. Layout boxes are read and adjusted only while
     * layout is null, so later entries reuse them; scroll and slide state, the displayed gold and
     * the cursor are reset every time. In grid mode the cursor may jump to the goods a quest asks
     * for, in list mode goodsOrder is rebuilt; then, after three failures, a suggested goods may
     * be selected at once, which skips the hint check at the end.
     */
    public final void onEnter() {
        SpriteRenderer.loadLevel("/a.l", 4);
        if (layout == null) {
            layout = SpriteRenderer.readCollisionBoxes(0, GameState.scrollY);
            // An empty box set for scrollY 1 falls back to set 0.
            if (layout.length == 0 && GameState.scrollY == 1) {
                layout = SpriteRenderer.readCollisionBoxes(0, 0);
            }
            // Moves box 0 (the back button) to the bottom-right corner keeping its width and
            // height: on a 240-wide screen a 40-wide box gets left edge 200.
            layout[0][0] = width - (layout[0][2] - layout[0][0]);
            layout[0][1] = height - (layout[0][3] - layout[0][1]);
            layout[0][3] = height;

            if (mode == 0) {
                MathUtil.offsetPoints(layout, 1, 0, GameState.offsetY);
                // Slot and label boxes come from sets 2 and 4, shifted by scrollY like the layout
                // set, and get the same offsetPoints adjustment.
                slotRects = SpriteRenderer.readCollisionBoxes(0, 2 + GameState.scrollY);
                MathUtil.offsetPoints(slotRects, 0, 0, GameState.offsetY);
                labelRects = SpriteRenderer.readCollisionBoxes(0, 4 + GameState.scrollY);
                MathUtil.offsetPoints(labelRects, 0, 0, GameState.offsetY);
                // Shift binds looser than minus, so this is (right - left) >> 1; the first label's
                // half size is used for every label.
                labelOffsetX = labelRects[0][2] - labelRects[0][0] >> 1;
                labelOffsetY = labelRects[0][3] - labelRects[0][1] >> 1;

                // Gold text position: fixed 42,17 under litowEnabled, otherwise table values 6 and
                // 7.
                if (GameState.litowEnabled) {
                    goldTextX = 42;
                    goldTextY = 17;
                } else {
                    goldTextX = LevelTables.getValue(6);
                    goldTextY = LevelTables.getValue(7);
                }
            } else {
                // List mode: box 1, whose release selects the cursor row, goes to the bottom-left
                // corner, and box 2 (the list panel) is shifted by offsetY.
                layout[1][0] = 0;
                layout[1][1] = height - (layout[1][3] - layout[1][1]);
                layout[1][3] = height;
                layout[2][1] += GameState.offsetY;
                layout[2][3] += GameState.offsetY;
                // Box 3 (the gold box) keeps its distance from the bottom of a
                // GameView.targetHeight screen: with target 320, a top at 280 and height 400 it
                // becomes 360.
                layout[3][1] = height - (GameView.targetHeight - layout[3][1]);
                layout[3][3] = height - (GameView.targetHeight - layout[3][3]);

                // Row template from sprite 25: box 0 is the row, box 1 the icon, box 2 the level
                // label and box 3 the start of the name area, all relative to the panel's left
                // edge.
                int[][] rowData = SpriteRenderer.readCollisionBoxes(25, 0);
                rowX = layout[2][0];
                visibleRows = LevelTables.getValue(64);
                if (GameState.litowEnabled) visibleRows = 8;

                listX = rowX + rowData[0][0];
                listY = layout[2][1] + rowData[0][1];
                listWidth = rowData[0][2] - rowData[0][0];
                rowHeight = rowData[0][3] - rowData[0][1];
                rowTextOffsetY = rowData[1][1] - rowData[0][1];
                detailWidth = rowData[1][2] - rowData[1][0];
                detailHeight = rowData[1][3] - rowData[1][1];
                // Offset from the row's left edge to the label centre: label left minus row left
                // plus half the label width.
                labelOffsetX = rowData[2][0] - rowData[0][0] + (rowData[2][2] - rowData[2][0] >> 1);
                labelOffsetY = rowData[2][1] - rowData[0][1] + (rowData[2][3] - rowData[2][1] >> 1);
                buttonX = rowX + rowData[3][0];
                // Name text wraps between the name area's left edge and the label's left edge.
                buttonWidth = rowData[2][0] - rowData[3][0];

                scrollArea = new int[4];
                scrollArea[0] = listX;
                scrollArea[1] = listY;
                scrollArea[2] = listX + listWidth;
                // scrollArea spans exactly visibleRows rows and is the clip, hit and drag area of
                // the list.
                scrollArea[3] = listY + rowHeight * visibleRows;

                int totalRows = 16;
                int hiddenRows = totalRows - visibleRows;
                // All 16 goods are rows, so maxScroll is the height of the rows that do not fit: 4
                // visible rows of 40 pixels give 12 * 40 = 480.
                maxScroll = rowHeight * hiddenRows;

                int[][] scrollData = SpriteRenderer.readCollisionBoxes(25, 3);
                scrollbarX = rowX + scrollData[0][0];
                scrollbarHeight = scrollData[0][3] - scrollData[0][1];
                // For example a 160-pixel list with a 20-pixel thumb leaves 140 pixels of travel.
                scrollbarRange = scrollArea[3] - scrollArea[1] - scrollbarHeight;

                // Table value 91 picks the reference point for the gold text offsets: 0 measures
                // from the gold box's top-left corner, anything else from its centre; paintList
                // switches the text anchor from 2 to 3 when it is 1.
                if (LevelTables.getValue(91) == 0) {
                    // Relative to the top-left corner of the gold box
                    if (GameState.litowEnabled) {
                        goldTextX = layout[3][0] + 42;
                        goldTextY = layout[3][1] + 17;
                    } else {
                        goldTextX = layout[3][0] + LevelTables.getValue(6);
                        goldTextY = layout[3][1] + LevelTables.getValue(7);
                    }
                } else {
                    // Relative to the center of the gold box
                    if (GameState.litowEnabled) {
                        goldTextX = layout[3][0] + (layout[3][2] - layout[3][0] >> 1) + 42;
                        goldTextY = layout[3][1] + (layout[3][3] - layout[3][1] >> 1) + 17;
                    } else {
                        goldTextX = layout[3][0] + (layout[3][2] - layout[3][0] >> 1) + LevelTables.getValue(6);
                        goldTextY = layout[3][1] + (layout[3][3] - layout[3][1] >> 1) + LevelTables.getValue(7);
                    }
                }
            }
        }

        // Every entry starts the list at the top with no drag or snap in progress.
        dragging = false;
        scrollingActive = false;
        scrollPosition = 0;
        momentum = 0;

        // A failed load leaves backgroundImage null, and the load is tried again on the next
        // entry.
        if (mode == 0 && backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/img/b1.png");
            } catch (Exception e) {
            }
        }

        // Cancels any drop-in still running, putting bought sprites at rest.
        for (int i = 0; i < 16; i++) {
            slideOffsets[i] = 0;
        }

        // The shown figure is the sum of both gold pools; clearing the deduction stops any
        // countdown from a previous visit.
        displayedGold = credit + GameState.moneyC;
        pendingGoldDeduction = 0;

        if (mode == 0) {
            computeSlotCenters();

            // Put the cursor on the goods the current quest asks for, while it still needs levels
            int questLevel;
            // Quests 9, 17, 25, 28 and 31 expect goods 7, 9, 3, 11 and 7. The expected goods
            // doubles as the cursor index, since button targets are in goods order. The cursor
            // moves only when the quest record names that goods and its bought level is below the
            // record's target: for quest 17 with target 3 and goods 9 at level 1 the cursor goes
            // to 9.
            if ((questLevel = GameState.questGame.progress) == 9 || questLevel == 17 ||
                    questLevel == 25 || questLevel == 28 || questLevel == 31) {
                int goodsId = QuestData.records[questLevel][12];
                int targetLevel = QuestData.records[questLevel][13];
                int cursorTarget = 0;
                if (questLevel == 9) cursorTarget = 7;
                if (questLevel == 17) cursorTarget = 9;
                if (questLevel == 25) cursorTarget = 3;
                if (questLevel == 28) cursorTarget = 11;
                if (questLevel == 31) cursorTarget = 7;

                if (goodsId >= 0 && goodsId == cursorTarget) {
                    int currentLevel = getGoodsLevel(goodsId);
                    if (currentLevel < targetLevel) {
                        cursorIndex = cursorTarget;
                    }
                }
            }
        } else {
            // The list cursor starts on the first row, and the order is rebuilt so quest-relevant
            // goods lead.
            cursorIndex = 0;
            collectUpgradeableGoods();
        }

        SpriteRenderer.setPrimaryImage(1);
        SpriteRenderer.setSlotImage(1, 22);

        // From three failures on, offer a random goods that can still be upgraded,
        // unless the current quest goods still needs levels
        if (failStreak >= 3) {
            int suggested;
            // The labelled block lets the quest case leave early with suggested set to -1,
            // skipping the random pick.
            pickSuggestion:
            {
                int quest;
                // progress is bounds-checked because it indexes QuestData.records.
                if ((quest = GameState.questGame.progress) >= 0 && quest < QuestData.records.length) {
                    int questGoods = QuestData.records[quest][12];
                    int questTarget = QuestData.records[quest][13];
                    if (questGoods >= 0 && getGoodsLevel(questGoods) < questTarget) {
                        failStreak = 0;
                        suggested = -1;
                        break pickSuggestion;
                    }
                }
                if (affordableGoods == null) {
                    affordableGoods = new int[16];
                }
                int count = 0;
                // Candidates are collected in goodsOrder's current order; the only test is a
                // bought level below 4, and neither unlocked level nor gold is checked.
                for (int i = 0; i < 16; i++) {
                    int goods;
                    if ((goods = goodsOrder[i]) < 7) {
                        if (boughtLevelsA[goods] < 4) {
                            affordableGoods[count++] = goods;
                        }
                    } else if (goods < 13) {
                        if (boughtLevelsB[goods - 7] < 4) {
                            affordableGoods[count++] = goods;
                        }
                    } else if (boughtLevelsC[goods - 13] < 4) {
                        affordableGoods[count++] = goods;
                    }
                }
                // No candidates (every goods at level 4) gives -1, and the failure streak stays as
                // it is.
                suggested = count < 1 ? -1 : affordableGoods[MathUtil.randomBelow(count)];
            }
            if (suggested != -1) {
                failStreak = 0;
                // selectGoods takes goods + 1; returning here also skips the hint check below.
                selectGoods(suggested + 1);
                return;
            }
        }

        // Hint once the first goods of the second group is unlocked but not bought
        if (GameState.hintsShown[11] == 0 && wantedLevelsB[0] > boughtLevelsB[0]) {
            // Hint 11 appears while it has not been shown and goods 7 has an unlocked level not
            // yet bought.
            showRewardHint(11);
        }
    }

    // Rebuilds the list order: unlocked but not bought first, then bought, then locked
    private void sortGoodsOrder() {
        // Three passes, each in ascending goods id: goods with an unlocked level above the bought
        // one, then bought goods with nothing new unlocked, then goods with neither. Levels are
        // never negative, so every goods matches exactly one pass, count ends at 16 and goodsOrder
        // is fully rewritten.
        int count = 0;
        for (int goods = 0; goods < 16; goods++) {
            if (goods < 7) {
                if (wantedLevelsA[goods] > boughtLevelsA[goods]) {
                    goodsOrder[count++] = goods;
                }
            } else if (goods < 13) {
                if (wantedLevelsB[goods - 7] > boughtLevelsB[goods - 7]) {
                    goodsOrder[count++] = goods;
                }
            } else if (wantedLevelsC[goods - 13] > boughtLevelsC[goods - 13]) {
                goodsOrder[count++] = goods;
            }
        }
        if (count < 16) {
            for (int goods = 0; goods < 16; goods++) {
                if (goods < 7) {
                    if (wantedLevelsA[goods] <= boughtLevelsA[goods] && boughtLevelsA[goods] > 0) {
                        goodsOrder[count++] = goods;
                    }
                } else if (goods < 13) {
                    if (wantedLevelsB[goods - 7] <= boughtLevelsB[goods - 7] && boughtLevelsB[goods - 7] > 0) {
                        goodsOrder[count++] = goods;
                    }
                } else if (wantedLevelsC[goods - 13] <= boughtLevelsC[goods - 13] && boughtLevelsC[goods - 13] > 0) {
                    goodsOrder[count++] = goods;
                }
            }
        }
        if (count < 16) {
            for (int goods = 0; goods < 16; goods++) {
                if (goods < 7) {
                    if (wantedLevelsA[goods] < 1 && boughtLevelsA[goods] < 1) {
                        goodsOrder[count++] = goods;
                    }
                } else if (goods < 13) {
                    if (wantedLevelsB[goods - 7] < 1 && boughtLevelsB[goods - 7] < 1) {
                        goodsOrder[count++] = goods;
                    }
                } else if (wantedLevelsC[goods - 13] < 1 && boughtLevelsC[goods - 13] < 1) {
                    goodsOrder[count++] = goods;
                }
            }
        }
    }

    /**
     * Paints list mode: a backdrop centred vertically by table value 65 (400 under litowEnabled),
     * the panel, the visible rows clipped to scrollArea, the scrollbar thumb, the gold box and
     * amount, and box 1 pressed while selectedIndex is 1.
     */
    private void paintList() {
        if (GameState.litowEnabled) {
            SpriteRenderer.drawFrame(26, 0, 0, (height - 400) / 2);
        } else {
            SpriteRenderer.drawFrame(26, 0, 0, (height - LevelTables.getValue(65)) / 2);
        }
        SpriteRenderer.drawFrame(25, 5, layout[2][0], layout[2][1]);
        BitmapFont[] fonts;
        BitmapFont levelFont = (fonts = GameState.stages)[LevelTables.getValue(16)];
        int nameFontIndex = LevelTables.getValue(59);
        if (GameState.litowEnabled) {
            nameFontIndex = 1;
        }
        BitmapFont nameFont = fonts[nameFontIndex];
        // Splits the pixel scroll into a whole row and a remainder: rowHeight 40 and
        // scrollPosition 100 give row 2 drawn 20 pixels above listY, plus one extra row to fill
        // the gap at the bottom.
        int firstRow = scrollPosition / rowHeight;
        int rowOffset = scrollPosition % rowHeight;
        int rowY = listY - rowOffset;
        int rowsToDraw = visibleRows;
        if (rowOffset != 0) {
            rowsToDraw++;
        }
        SpriteRenderer.pushClip(scrollArea[0], scrollArea[1], scrollArea[2] - scrollArea[0], scrollArea[3] - scrollArea[1]);
        int x = listX;
        int sparkleFrame = (tick >> blinkShift) % 11;
        int quest = GameState.questGame.progress;
        int row;
        // Because scrollPosition is clamped to maxScroll, row stays at most 15 and goodsOrder is
        // not read past its end.
        for (int r = 0; r < rowsToDraw && (row = firstRow + r) <= 16; r++) {
            // cursorIndex is a row, not a goods id, so the highlighted frame follows the row under
            // the cursor.
            SpriteRenderer.drawFrame(25, row == cursorIndex ? 2 : 1, x, rowY);
            int goods = goodsOrder[row];
            int iconY = rowY + rowTextOffsetY;
            int highlight = 0;
            if (quest >= 0 && quest < QuestData.records.length) {
                int questGoods = QuestData.records[quest][12];
                int questTarget = QuestData.records[quest][13];
                if (questGoods >= 0 && questGoods == goods && getGoodsLevel(questGoods) < questTarget) {
                    // Quest goods still below the target level blink between two background
                    // frames, switching every four blinkStep increments.
                    highlight = blinkStep >> 2 & 1;
                }
            }
            if (goods < 7) {
                // Never unlocked and never bought: only the placeholder frame of sprite 4 is
                // drawn.
                if (wantedLevelsA[goods] == 0 && boughtLevelsA[goods] == 0) {
                    SpriteRenderer.drawFrame(4, boughtLevelsA[goods], x, iconY);
                } else {
                    SpriteRenderer.drawFrame(29, highlight, x, iconY);
                    // An unlocked but unbought level previews that level's picture with the
                    // sparkle overlay; otherwise the bought level is shown.
                    if (wantedLevelsA[goods] > boughtLevelsA[goods]) {
                        SpriteRenderer.drawFrame(goods + 4, wantedLevelsA[goods], x, iconY);
                        SpriteRenderer.drawFrame(23, sparkleFrame, x, iconY);
                    } else {
                        SpriteRenderer.drawFrame(goods + 4, boughtLevelsA[goods], x, iconY);
                    }
                    if (boughtLevelsA[goods] > 0) {
                        levelFont.drawText(Integer.toString(boughtLevelsA[goods]), x + labelOffsetX, rowY + labelOffsetY, 3);
                    }
                }
            } else if (goods < 13) {
                int index = goods - 7;
                if (wantedLevelsB[index] == 0 && boughtLevelsB[index] == 0) {
                    SpriteRenderer.drawFrame(11, boughtLevelsB[index], x, iconY);
                } else {
                    SpriteRenderer.drawFrame(29, highlight + 2, x, iconY);
                    if (wantedLevelsB[index] > boughtLevelsB[index]) {
                        SpriteRenderer.drawFrame(index + 11, wantedLevelsB[index], x, iconY);
                        SpriteRenderer.drawFrame(23, sparkleFrame, x, iconY);
                    } else {
                        SpriteRenderer.drawFrame(index + 11, boughtLevelsB[index], x, iconY);
                    }
                    if (boughtLevelsB[index] > 0) {
                        levelFont.drawText(Integer.toString(boughtLevelsB[index]), x + labelOffsetX, rowY + labelOffsetY, 3);
                    }
                }
            } else {
                int index = goods - 13;
                // Group C gets its background only once bought, and an unbought unlocked level
                // always previews frame 1 over the current picture.
                if (boughtLevelsC[index] > 0) {
                    SpriteRenderer.drawFrame(29, 4, x, iconY);
                    SpriteRenderer.drawFrame(index + 17, boughtLevelsC[index], x, iconY);
                    levelFont.drawText(Integer.toString(boughtLevelsC[index]), x + labelOffsetX, rowY + labelOffsetY, 3);
                } else {
                    SpriteRenderer.drawFrame(index + 17, boughtLevelsC[index], x, iconY);
                }
                if (wantedLevelsC[index] > boughtLevelsC[index]) {
                    SpriteRenderer.drawFrame(index + 17, 1, x, iconY);
                    SpriteRenderer.drawFrame(23, sparkleFrame, x, iconY);
                }
            }
            // Goods name, centered vertically in the row
            int textHeight = SpriteRenderer.measureWrappedLines(Localization.get(new StringBuffer().append("T").append(20 + goods * 5).toString()),
                    nameFontIndex, buttonWidth) * nameFont.getLineHeight();
            // Name keys are T followed by 20 + goods * 5, e.g. goods 3 uses T35; the text block is
            // centred by (rowHeight - textHeight) >> 1.
            SpriteRenderer.drawWrappedText(Localization.get(new StringBuffer().append("T").append(20 + goods * 5).toString()),
                    nameFontIndex, buttonX, rowY + (rowHeight - textHeight >> 1), 0, buttonWidth, 0);
            rowY += rowHeight;
        }
        SpriteRenderer.popClip();
        if (maxScroll > 0) {
            // Thumb y is proportional: with range 140 and maxScroll 480, scrollPosition 240 puts
            // it 70 pixels below the top. Skipped when nothing scrolls, which also avoids dividing
            // by 0.
            SpriteRenderer.drawFrame(25, 4, scrollbarX, scrollArea[1] + scrollPosition * scrollbarRange / maxScroll);
        }
        SpriteRenderer.drawFrame(20, 0, layout[3][0], layout[3][1]);
        int anchor = 2;
        if (LevelTables.getValue(91) == 1) {
            anchor = 3;
        }
        // Gold is shown as 0 when the sum of both pools is negative.
        fonts[LevelTables.getValue(17)].drawText(Integer.toString(displayedGold < 0 ? 0 : displayedGold), goldTextX, goldTextY, anchor);
        SpriteRenderer.drawFrame(27, selectedIndex == 1 ? 1 : 0, layout[1][0], layout[1][1]);
    }

    /**
     * Grid mode paints the background, the bought goods with their level labels in goodsOrder, a
     * shop button for each goods that has something to buy or nothing bought, the gold amount and,
     * in key mode, the blinking cursor; list mode hands over to paintList. Both modes then draw
     * the purchase progress bar and, unless a dialog is open, the back button.
     */
    public final void draw() {
        if (mode == 0) {
            int imageX = 0;
            int imageY = 0;
            // These locals shadow the screen fields, so the screen size is read through this.width
            // and this.height below.
            int width = backgroundImage.getWidth();
            int height = backgroundImage.getHeight();
            int align;
            // Table value 27 is a bit set: 1 centres horizontally, 2 vertically, 8 aligns right
            // and 32 bottom, with the later tests winning, so 9 puts the image at the right edge.
            if (((align = LevelTables.getValue(27)) & 1) == 1) {
                imageX = this.width - width >> 1;
            }
            if ((align & 2) == 2) {
                imageY = this.height - height >> 1;
            }
            if ((align & 8) == 8) {
                imageX = this.width - width;
            }
            if ((align & 0x20) == 32) {
                imageY = this.height - height;
            }
            SpriteRenderer.drawImage(backgroundImage, imageX, imageY, 0);
            BitmapFont[] fonts;
            BitmapFont levelFont = (fonts = GameState.stages)[LevelTables.getValue(16)];

            // Bought goods with their level labels
            for (int i = 0; i < 16; i++) {
                // goodsOrder sets the paint order, so later goods overlap earlier ones; group C
                // sprites ignore slideOffsets and appear without the drop-in.
                int goods = goodsOrder[i];
                int x = slotRects[goods][0];
                int y = slotRects[goods][1];
                if (goods < 7) {
                    if (boughtLevelsA[goods] > 0) {
                        SpriteRenderer.drawFrame(goods + 4, boughtLevelsA[goods], x, y + slideOffsets[goods]);
                        SpriteRenderer.drawFrame(3, 47, labelRects[goods][0], labelRects[goods][1]);
                        levelFont.drawText(Integer.toString(boughtLevelsA[goods]), labelRects[goods][0] + labelOffsetX,
                                labelRects[goods][1] + labelOffsetY, 3);
                    }
                } else if (goods < 13) {
                    if (boughtLevelsB[goods - 7] > 0) {
                        int index;
                        SpriteRenderer.drawFrame((index = goods - 7) + 11, boughtLevelsB[index], x, y + slideOffsets[goods]);
                        SpriteRenderer.drawFrame(3, 47, labelRects[goods][0], labelRects[goods][1]);
                        levelFont.drawText(Integer.toString(boughtLevelsB[index]), labelRects[goods][0] + labelOffsetX,
                                labelRects[goods][1] + labelOffsetY, 3);
                    }
                } else if (boughtLevelsC[goods - 13] > 0) {
                    int index;
                    SpriteRenderer.drawFrame((index = goods - 13) + 17, boughtLevelsC[index], x, y);
                    SpriteRenderer.drawFrame(3, 47, labelRects[goods][0], labelRects[goods][1]);
                    levelFont.drawText(Integer.toString(boughtLevelsC[index]), labelRects[goods][0] + labelOffsetX,
                            labelRects[goods][1] + labelOffsetY, 3);
                }
            }

            // Shop buttons for goods that are unlocked but not bought, or not owned at all
            for (int goods = 0; goods < 16; goods++) {
                int x = layout[goods + 1][0];
                int y = layout[goods + 1][1];
                int sparkleFrame = (tick >> blinkShift) % 11;
                int highlight = 0;
                int quest;
                if ((quest = GameState.questGame.progress) >= 0 && quest < QuestData.records.length) {
                    int questGoods = QuestData.records[quest][12];
                    int questTarget = QuestData.records[quest][13];
                    if (questGoods >= 0 && questGoods == goods && getGoodsLevel(questGoods) < questTarget) {
                        highlight = blinkStep >> 2 & 1;
                    }
                }
                if (mode == 0) {
                    if (goods < 7) {
                        // A button shows when an unlocked level is still unbought or nothing is
                        // bought; its background alternates with the quest highlight and its icon
                        // frame is (goods << 1) + 8, e.g. 12 for goods 2.
                        if (wantedLevelsA[goods] > boughtLevelsA[goods] || boughtLevelsA[goods] == 0) {
                            SpriteRenderer.drawFrame(3, highlight == 0 ? 1 : 48, x, y);
                            SpriteRenderer.drawFrame(3, (goods << 1) + 7 + 1, x, y);
                            SpriteRenderer.drawFrame(23, sparkleFrame, x, y);
                        }
                    } else if (goods < 13) {
                        int index = goods - 7;
                        if (wantedLevelsB[index] > boughtLevelsB[index] || boughtLevelsB[index] == 0) {
                            SpriteRenderer.drawFrame(3, highlight == 0 ? 3 : 49, x, y);
                            // Goods 10 picks its icon by unlocked level (frame 39 + level - 1, so
                            // level 2 gives 40), and goods 8 adds an overlay at 43 + level - 1.
                            if (index == 3) {
                                SpriteRenderer.drawFrame(3, wantedLevelsB[index] - 1 + 39, x, y);
                            } else {
                                SpriteRenderer.drawFrame(3, (index << 1) + 21 + 1, x, y);
                            }
                            if (index == 1) {
                                SpriteRenderer.drawFrame(3, wantedLevelsB[index] - 1 + 43, x, y);
                            }
                            SpriteRenderer.drawFrame(23, sparkleFrame, x, y);
                        }
                    } else {
                        int index = goods - 13;
                        if (wantedLevelsC[index] > boughtLevelsC[index] || boughtLevelsC[index] == 0) {
                            SpriteRenderer.drawFrame(3, highlight == 0 ? 5 : 50, x, y);
                            SpriteRenderer.drawFrame(3, (index << 1) + 33 + 1, x, y);
                            SpriteRenderer.drawFrame(23, sparkleFrame, x, y);
                        }
                    }
                } else if (goods < 7) {
                    if (boughtLevelsA[goods] > 0) {
                        SpriteRenderer.drawFrame(goods + 4, boughtLevelsA[goods], x, y);
                    } else {
                        SpriteRenderer.drawFrame(4, boughtLevelsA[goods], x, y);
                    }
                    if (wantedLevelsA[goods] > boughtLevelsA[goods]) {
                        SpriteRenderer.drawFrame(23, sparkleFrame, x, y);
                    }
                } else if (goods < 13) {
                    int index = goods - 7;
                    if (boughtLevelsB[index] > 0) {
                        SpriteRenderer.drawFrame(index + 11, boughtLevelsB[index], x, y);
                    } else {
                        SpriteRenderer.drawFrame(11, boughtLevelsB[index], x, y);
                    }
                    if (wantedLevelsB[index] > boughtLevelsB[index]) {
                        SpriteRenderer.drawFrame(23, sparkleFrame, x, y);
                    }
                } else {
                    int index = goods - 13;
                    if (boughtLevelsC[index] > 0) {
                        SpriteRenderer.drawFrame(index + 17, boughtLevelsC[index], x, y);
                    } else {
                        SpriteRenderer.drawFrame(index + 17, boughtLevelsC[index], x, y);
                    }
                    if (wantedLevelsC[index] > boughtLevelsC[index]) {
                        SpriteRenderer.drawFrame(23, sparkleFrame, x, y);
                    }
                }
            }
            SpriteRenderer.drawFrame(20, 0, 0, 0);
            fonts[LevelTables.getValue(17)].drawText(Integer.toString(displayedGold < 0 ? 0 : displayedGold), goldTextX, goldTextY, 2);
            // The cursor needs key mode, no open dialog and a target; it blinks on bit 0 of tick
            // >> blinkShift >> 1, i.e. every four frames.
            if (!GameState.touchMode && !dialogOpen && cursorIndex >= 0) {
                SpriteRenderer.drawFrame(24, tick >> blinkShift >> 1 & 1, slotCenters[cursorIndex][0], slotCenters[cursorIndex][1]);
            }
        } else {
            paintList();
        }

        // Purchase progress bar
        int barY = 0;
        int barX;
        // Grid mode puts the bar at the top, table value 20 pixels left of the right edge; list
        // mode uses layout box 4.
        if (mode == 0) {
            barX = width - LevelTables.getValue(20);
        } else {
            barX = layout[4][0];
            barY = layout[4][1];
        }
        SpriteRenderer.drawFrame(21, 0, barX, barY);
        int barWidth = LevelTables.getValue(21);
        // Three fill segments: the first fills over purchases 1..15 as (count - 1) / 14, the
        // second over 17..31, the third over 33..63 as (count - 33) / 30. For example 8 purchases
        // fill the first segment 7/14, half of barWidth, and 16 purchases fill it completely.
        if (purchaseCount > 0) {
            int filled;
            if ((filled = purchaseCount - 1) > 14) {
                SpriteRenderer.drawAnimFrame(21, 1, barX, barY, barWidth, -1, -1);
            } else {
                SpriteRenderer.drawAnimFrame(21, 1, barX, barY, barWidth * filled / 14, -1, -1);
            }
        }
        if (purchaseCount > 16) {
            int filled;
            if ((filled = purchaseCount - 17) > 14) {
                SpriteRenderer.drawAnimFrame(21, 2, barX, barY, barWidth, -1, -1);
            } else {
                SpriteRenderer.drawAnimFrame(21, 2, barX, barY, barWidth * filled / 14, -1, -1);
            }
        }
        if (purchaseCount > 32) {
            int filled;
            if ((filled = purchaseCount - 33) > 30) {
                SpriteRenderer.drawAnimFrame(21, 3, barX, barY, barWidth, -1, -1);
            } else {
                SpriteRenderer.drawAnimFrame(21, 3, barX, barY, barWidth * filled / 30, -1, -1);
            }
        }
        // End marker by tier: none, 1..15, 16..31, 32..63, and 64, which is every level of all 16
        // goods.
        if (purchaseCount == 0) {
            SpriteRenderer.drawFrame(21, 4, barX, barY);
        } else if (purchaseCount < 16) {
            SpriteRenderer.drawFrame(21, 5, barX, barY);
        } else if (purchaseCount < 32) {
            SpriteRenderer.drawFrame(21, 6, barX, barY);
        } else if (purchaseCount < 64) {
            SpriteRenderer.drawFrame(21, 7, barX, barY);
        } else {
            SpriteRenderer.drawFrame(21, 8, barX, barY);
        }
        // The back button looks pressed while selectedIndex is 0.
        if (!dialogOpen) {
            SpriteRenderer.drawFrame(2, selectedIndex == 0 ? 1 : 0, layout[0][0], layout[0][1]);
        }
    }

    /**
     * Per-frame step: advances the blink counters, then in grid mode moves falling sprites, in
     * list mode either follows the finger or snaps the list to a row boundary, and finally counts
     * the displayed gold toward the real total.
     */
    public final void update() {
        tick++;
        blinkStep += tick >> blinkShift & 1;
        if (mode == 0) {
            // Drop-in animation of freshly bought goods
            long frameTime = GameState.endTime;
            // Drop-in motion: offsets and speeds scale by GameState.endTime / 1000, with an
            // acceleration of four screen heights per 1000 units; once a sprite reaches 0 it stops
            // there with speed 1, ready for the next purchase.
            for (int i = 0; i < 16; i++) {
                if (slideOffsets[i] < 0) {
                    slideOffsets[i] = (int) (slideOffsets[i] + slideSpeeds[i] * frameTime / 1000L);
                    slideSpeeds[i] = (int) (slideSpeeds[i] + (height << 2) * frameTime / 1000L);
                    if (slideOffsets[i] >= 0) {
                        slideOffsets[i] = 0;
                        slideSpeeds[i] = 1;
                    }
                }
            }
        } else if (dragging) {
            int delta;
            // Before scrolling starts lastTouchY stays at the press point, so delta is the total
            // movement: at 5 pixels nothing happens, at 12 scrolling starts and all 12 are applied
            // at once.
            if ((delta = lastTouchY - touchY) != 0) {
                dragStep = delta;
            }
            if (!scrollingActive && MathUtil.abs(delta) > 10) {
                scrollingActive = true;
                tapPending = false;
                lastTouchY = touchY;
            }
            if (scrollingActive) {
                scrollPosition += delta;
                if (scrollPosition < 0) {
                    scrollPosition = 0;
                } else if (scrollPosition >= maxScroll) {
                    scrollPosition = maxScroll;
                }
                lastTouchY = touchY;
            }
        } else {
            int offset;
            // Row aligned: the snap is over, and the cursor is pulled into the visible window of
            // rows firstRow..firstRow + 3 (7 under litowEnabled).
            if ((offset = scrollPosition % rowHeight) == 0) {
                // Row aligned: keep the cursor inside the visible rows
                momentum = 0;
                int firstRow = scrollPosition / rowHeight;
                int lastRowOffset = 3;
                if (GameState.litowEnabled) {
                    lastRowOffset = 7;
                }
                if (cursorIndex < firstRow) {
                    cursorIndex = firstRow;
                } else if (cursorIndex > firstRow + lastRowOffset) {
                    cursorIndex = firstRow + lastRowOffset;
                }
            } else {
                // Snap to the next row boundary in the last drag direction
                if (momentum == 0) {
                    // Momentum starts at the last drag step and doubles each frame until the next
                    // boundary. With rowHeight 40, offset 10 and dragStep 4 the offset goes 14,
                    // 22, 38, then jumps to 40.
                    momentum = dragStep;
                }
                if (momentum != 0) {
                    if (offset + momentum <= 0) {
                        scrollPosition -= offset;
                        momentum = 0;
                    } else if (offset + momentum >= rowHeight) {
                        scrollPosition += rowHeight - offset;
                        momentum = 0;
                    } else {
                        scrollPosition += momentum;
                    }
                    if (scrollPosition < 0) {
                        scrollPosition = 0;
                    } else if (scrollPosition >= maxScroll) {
                        scrollPosition = maxScroll;
                    }
                    if (momentum != 0) {
                        momentum <<= 1;
                    }
                }
            }
        }
        // Count the displayed gold down after a purchase
        if (pendingGoldDeduction > 0) {
            // Counts down 50 at a time while more than 50 remain, else 10, never more than what is
            // left: 130 goes 50, 50, 10, 10, 10. Returning keeps the display from jumping to the
            // real total until the countdown ends.
            int step = 10;
            if (pendingGoldDeduction > 50) {
                step = 50;
            }
            if (pendingGoldDeduction < step) {
                step = pendingGoldDeduction;
            }
            displayedGold -= step;
            pendingGoldDeduction -= step;
            if (pendingGoldDeduction <= 0) {
                pendingGoldDeduction = 0;
            }
            return;
        }
        // Afterwards the display follows the real total, including changes made outside this
        // screen.
        if (displayedGold != credit + GameState.moneyC) {
            displayedGold = credit + GameState.moneyC;
        }
    }

    /**
     * Width and height of the goods's shop button box in grid mode; in list mode every goods
     * reports the same icon box size.
     */
    public final int[] getSlotSize(int goods) {
        int[] size = new int[2];
        if (mode == 0) {
            size[0] = layout[goods + 1][2] - layout[goods + 1][0];
            size[1] = layout[goods + 1][3] - layout[goods + 1][1];
        } else {
            size[0] = detailWidth;
            size[1] = detailHeight;
        }
        return size;
    }

    /**
     * Maps a goods id to its bought level: 0..6 read group A, 7..12 read boughtLevelsB[goods - 7]
     * (goods 9 is B[2]), 13..15 read group C. Ids above 15 or below 0 are not checked.
     */
    public final int getGoodsLevel(int goods) {
        if (goods < 7) {
            return boughtLevelsA[goods];
        }
        if (goods < 13) {
            return boughtLevelsB[goods - 7];
        }
        return boughtLevelsC[goods - 13];
    }

    /**
     * Raises a goods's bought level to level only when it is lower; it never lowers a level and
     * changes neither the unlocked level, purchaseCount nor the save.
     */
    public final void raiseGoodsLevel(int goods, int level) {
        if (goods < 7) {
            if (boughtLevelsA[goods] < level) {
                boughtLevelsA[goods] = level;
            }
        } else if (goods < 13) {
            if (boughtLevelsB[goods - 7] < level) {
                boughtLevelsB[goods - 7] = level;
            }
        } else if (boughtLevelsC[goods - 13] < level) {
            boughtLevelsC[goods - 13] = level;
        }
    }

    // Unlocks the goods levels that belong to the given item
    public final void unlockGoodsForItem(int itemId) {
        // Each goods row is scanned for the first level whose item id matches; a match in column L
        // raises the unlocked level to L + 1 if it is lower. The break ends only that row, so item
        // 9 unlocks level 1 of both goods 4 and 6.
        for (int goods = 0; goods < 7; goods++) {
            for (int level = 0; level < 4; level++) {
                if (goodsItemIdsA[goods][level] == itemId) {
                    if (wantedLevelsA[goods] < level + 1) {
                        wantedLevelsA[goods] = level + 1;
                    }
                    break;
                }
            }
        }
        for (int goods = 0; goods < 6; goods++) {
            for (int level = 0; level < 4; level++) {
                if (goodsItemIdsB[goods][level] == itemId) {
                    if (wantedLevelsB[goods] < level + 1) {
                        wantedLevelsB[goods] = level + 1;
                    }
                    break;
                }
            }
        }
        for (int goods = 0; goods < 3; goods++) {
            for (int level = 0; level < 4; level++) {
                if (goodsItemIdsC[goods][level] == itemId) {
                    if (wantedLevelsC[goods] < level + 1) {
                        wantedLevelsC[goods] = level + 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fresh 16-entry snapshot of bought levels in goods order, passed to achievement 24 after each
     * purchase.
     */
    private int[] getAllGoodsLevels() {
        int[] levels = new int[16];
        for (int i = 0; i < 16; i++) {
            levels[i] = getGoodsLevel(i);
        }
        return levels;
    }

    /**
     * Price of the step from level to level + 1 for the goods; level 4 has no entry.
     */
    public static int getGoldCost(int goods, int level) {
        if (goods < 7) {
            return goldCostsA[goods][level];
        }
        if (goods < 13) {
            return goldCostsB[goods - 7][level];
        }
        return goldCostsC[goods - 13][level];
    }

    /**
     * Raises one goods by a level when it is below 4, paying with gold through payGold or by
     * sending the purchase SMS. A successful step increments the level and purchaseCount and marks
     * hint 10; the group achievement and achievement 24 are updated even after a failed SMS.
     * Whatever happened, the method then starts the drop-in and rebuilds cursor targets in grid
     * mode, or re-sorts the list, and saves the game.
     */
    private void buyGoods(int goods, boolean viaSms) {
        if (goods < 7) {
            int index = goods;
            boolean bought = false;
            if (boughtLevelsA[index] < 4) {
                if (viaSms) {
                    if (sendPurchaseSms()) {
                        new StringBuffer().append("/BuyForMoney/GOODSTOWN_").append(index).append("_")
                                .append(boughtLevelsA[index] + 1).toString();
                        boughtLevelsA[index]++;
                        purchaseCount++;
                        bought = true;
                        // The shared market entry only ever rises to the new level, and is rebuilt
                        // only when it does.
                        if (GameState.montMarket[index] < boughtLevelsA[index]) {
                            GameState.montMarket[index] = boughtLevelsA[index];
                            GameState.createMontMarket();
                        }
                    } else {
                        // A failed send leaves the level unchanged and shows the sms_fail notice
                        // as dialog 6.
                        GameView.hideOverlay();
                        GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T286"),
                                Localization.get("sms_fail"), new int[]{19}, 6));
                    }
                } else {
                    // The price is read before the increment, so it is the step from the current
                    // level: level 2 costs 200. This path is reached only from dialog 1, which
                    // selectGoods opens when both pools together cover that price.
                    int cost = goldCostsA[index][boughtLevelsA[index]];
                    payGold(cost);
                    new StringBuffer().append("/BuyForGold/GOODSTOWN_").append(index).append("_")
                            .append(boughtLevelsA[index] + 1).toString();
                    // Adds to the countdown instead of changing displayedGold, so update lowers
                    // the shown amount over several frames.
                    pendingGoldDeduction += cost;
                    boughtLevelsA[index]++;
                    purchaseCount++;
                    bought = true;
                }
                if (bought) {
                    GameState.hintsShown[10] = 1;
                }
                AchievementsScreen.updateAchievement(15, boughtLevelsA);
                AchievementsScreen.updateAchievement(24, getAllGoodsLevels());
            }
        } else if (goods < 13) {
            // Group B is stored at goods - 7, so the paths and market entry use index + 7 to get
            // back to the goods id.
            int index = goods - 7;
            boolean bought = false;
            if (boughtLevelsB[index] < 4) {
                if (viaSms) {
                    if (sendPurchaseSms()) {
                        new StringBuffer().append("/BuyForMoney/GOODSTOWN_").append(index + 7).append("_")
                                .append(boughtLevelsB[index] + 1).toString();
                        boughtLevelsB[index]++;
                        purchaseCount++;
                        bought = true;
                        if (GameState.montMarket[index + 7] < boughtLevelsB[index]) {
                            GameState.montMarket[index + 7] = boughtLevelsB[index];
                            GameState.createMontMarket();
                        }
                    } else {
                        GameView.hideOverlay();
                        GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T286"),
                                Localization.get("sms_fail"), new int[]{19}, 6));
                    }
                } else {
                    int cost = goldCostsB[index][boughtLevelsB[index]];
                    payGold(cost);
                    new StringBuffer().append("/BuyForGold/GOODSTOWN_").append(index + 7).append("_")
                            .append(boughtLevelsB[index] + 1).toString();
                    pendingGoldDeduction += cost;
                    boughtLevelsB[index]++;
                    purchaseCount++;
                    bought = true;
                }
                if (bought) {
                    GameState.hintsShown[10] = 1;
                }
                AchievementsScreen.updateAchievement(14, boughtLevelsB);
                AchievementsScreen.updateAchievement(24, getAllGoodsLevels());
            }
        } else {
            int index = goods - 13;
            boolean bought = false;
            if (boughtLevelsC[index] < 4) {
                if (viaSms) {
                    if (sendPurchaseSms()) {
                        new StringBuffer().append("/BuyForMoney/GOODSTOWN_").append(index + 13).append("_")
                                .append(boughtLevelsC[index] + 1).toString();
                        boughtLevelsC[index]++;
                        purchaseCount++;
                        bought = true;
                        if (GameState.montMarket[index + 13] < boughtLevelsC[index]) {
                            GameState.montMarket[index + 13] = boughtLevelsC[index];
                            GameState.createMontMarket();
                        }
                    } else {
                        GameView.hideOverlay();
                        GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T286"),
                                Localization.get("sms_fail"), new int[]{19}, 6));
                    }
                } else {
                    int cost = goldCostsC[index][boughtLevelsC[index]];
                    payGold(cost);
                    new StringBuffer().append("/BuyForGold/GOODSTOWN_").append(index + 13).append("_")
                            .append(boughtLevelsC[index] + 1).toString();
                    pendingGoldDeduction += cost;
                    boughtLevelsC[index]++;
                    purchaseCount++;
                    bought = true;
                }
                if (bought) {
                    GameState.hintsShown[10] = 1;
                }
                AchievementsScreen.updateAchievement(12, boughtLevelsC);
                AchievementsScreen.updateAchievement(24, getAllGoodsLevels());
            }
        }
        if (mode == 0) {
            // slotRects[goods][3] is the box's bottom edge, so the drawn y starts at top minus
            // bottom, one box height above 0, and rises back to the box top as the offset reaches
            // 0.
            slideOffsets[goods] = -slotRects[goods][3];
            slideSpeeds[goods] = 1;
            int cursor = cursorIndex;
            computeSlotCenters();
            // Move the cursor to the label when its button disappeared
            if (cursor < 16 && slotCenters[cursor + 16] != null) {
                cursor += 16;
            }
            cursorIndex = cursor;
        } else {
            sortGoodsOrder();
        }
        // Every call ends with a save, including calls where nothing was bought.
        GameState.saveCurrentGame();
    }

    // Takes the gold from the global money first, then from the stored credit
    private void payGold(int cost) {
        // GameState.moneyC pays first and credit covers only the remainder: for moneyC 50, credit
        // 100 and cost 120, credit drops by 70 to 30 and moneyC becomes 0. When even the sum falls
        // short, credit is zeroed and moneyC set to credit - cost, a negative value the screens
        // display as 0.
        if (GameState.moneyC >= cost) {
            GameState.moneyC -= cost;
        } else if (credit + GameState.moneyC >= cost) {
            credit -= cost - GameState.moneyC;
            GameState.moneyC = 0;
        } else {
            GameState.moneyC = credit - cost;
            credit = 0;
        }
    }

    /**
     * Builds the purchase text from V100_SMS_MSG, decorated by GameState.decorateName when
     * freeSmsEnabled and followed by GameState.suffix when set, sends it to V100_SMS_NUM through
     * Cell.send and, on success, calls GameState.ensureHash before returning true; dialog 8 in
     * onDialogResult repeats the same steps inline.
     */
    private static boolean sendPurchaseSms() {
        String message = Localization.get("V100_SMS_MSG");
        if (GameState.freeSmsEnabled) {
            message = GameState.decorateName(message);
        }
        if (GameState.suffix != null) {
            message = new StringBuffer().append(message).append(GameState.suffix).toString();
        }
        if (Cell.send(Localization.get("V100_SMS_NUM"), message)) {
            GameState.ensureHash();
            return true;
        }
        return false;
    }

    // index is goods + 1 (or offset by the layout length for label hits in grid mode)
    private void selectGoods(int index) {
        // Index 1..7 selects group A, 8..13 group B and 14..16 group C. Label indices arrive
        // offset by layout.length: with 17 layout boxes, a hit on label 3 gives 3 + 1 + 17 = 21,
        // reduced here to 4, which is goods 3.
        selectedGoods = -1;
        if (mode == 0 && index > layout.length) {
            index -= layout.length;
        }
        // 0 = maxed out, 1 = affordable, 2 = not enough gold
        int dialog;
        if (index < 8) {
            int goods = index - 1;
            if (boughtLevelsA[goods] == 4) {
                dialog = 0;
            } else if (credit + GameState.moneyC >= goldCostsA[goods][boughtLevelsA[goods]]) {
                dialog = 1;
            } else {
                dialog = 2;
            }
        } else if (index < 14) {
            int goods = index - 8;
            if (boughtLevelsB[goods] == 4) {
                dialog = 0;
            } else if (credit + GameState.moneyC >= goldCostsB[goods][boughtLevelsB[goods]]) {
                dialog = 1;
            } else {
                dialog = 2;
            }
        } else {
            int goods = index - 14;
            if (boughtLevelsC[goods] == 4) {
                dialog = 0;
            } else if (credit + GameState.moneyC >= goldCostsC[goods][boughtLevelsC[goods]]) {
                dialog = 1;
            } else {
                dialog = 2;
            }
        }
        // Every branch sets a code from 0 to 2, so vibration and a dialog follow on each call;
        // selectedGoods becomes the goods id.
        if (dialog >= 0) {
            GameState.vibrate();
            selectedGoods = index - 1;
            openDialog(dialog);
        }
    }

    /**
     * Held keys repeat only in list mode, so a held direction keeps moving the row cursor; the
     * grid reacts to single presses only.
     */
    public final void keyRepeated(int key) {
        if (mode == 1) {
            keyPressed(key);
        }
    }

    /**
     * Maps the key to an action: 6 returns to the quest screen, 4 selects, and 8 selects only in
     * list mode. In grid mode actions 0..3 jump to the nearest cursor target in that direction. In
     * list mode action 2 moves the cursor one row back and 3 one row forward, only while no snap
     * runs; leaving the window nudges scrollPosition by rowHeight >> 4 and sets dragStep to 4 or
     * -4, so the snap in update completes a one-row scroll.
     */
    public final void keyPressed(int key) {
        int action;
        if ((action = Gamelet.canvas.mapKeyToAction(key)) == 6) {
            GameState.vibrate();
            GameView.setPendingScreen(GameState.questGame);
            return;
        }
        if (action != 4 && (action != 8 || mode == 0)) {
            if (mode == 0) {
                if (action == 1 || action == 0 || action == 2 || action == 3) {
                    cursorIndex = MathUtil.nearestPointInDirection(cursorIndex, action, slotCenters, new int[]{1, 1, 1, 1});
                    return;
                }
            } else {
                if (action == 2 && cursorIndex > 0 && momentum == 0) {
                    cursorIndex--;
                    int firstRow = scrollPosition / rowHeight;
                    if (cursorIndex < firstRow) {
                        dragStep = -4;
                        scrollPosition -= rowHeight >> 4;
                        if (scrollPosition < 0) {
                            scrollPosition = 0;
                        }
                    }
                    return;
                }
                if (action == 3 && cursorIndex < 15 && momentum == 0) {
                    cursorIndex++;
                    int firstRow = scrollPosition / rowHeight;
                    if (cursorIndex >= firstRow + visibleRows) {
                        dragStep = 4;
                        scrollPosition += rowHeight >> 4;
                        if (scrollPosition >= maxScroll) {
                            scrollPosition = maxScroll;
                        }
                    }
                }
            }
        } else {
            // Cursor targets become selectGoods indices: grid buttons give cursor + 1, list rows
            // goodsOrder[row] + 1, and labels cursor - 16 + 1 + layout.length, which selectGoods
            // reduces back by layout.length.
            if (cursorIndex < 16) {
                if (mode == 0) {
                    selectedIndex = cursorIndex + 1;
                } else {
                    selectedIndex = goodsOrder[cursorIndex] + 1;
                }
            } else {
                selectedIndex = cursorIndex - 16 + 1 + layout.length;
            }
            if (selectedIndex > 0) {
                selectGoods(selectedIndex);
            }
        }
    }

    /**
     * Inclusive on all four edges; the non-short-circuit & evaluates every comparison, which has
     * no side effects here.
     */
    private boolean isInScrollArea(int x, int y) {
        return x >= scrollArea[0] & y >= scrollArea[1] & x <= scrollArea[2] & y <= scrollArea[3];
    }

    /**
     * Grid mode: a hit on a layout box other than 0 selects at once on press, box 0 only vibrates
     * and waits for release, and a miss is retried on the slot boxes, whose hits become label
     * indices. List mode: a press on box 2 inside scrollArea starts a possible drag or tap and
     * puts the cursor on the row under the finger, e.g. scrollPosition 80, rowHeight 40 and y 50
     * below the list top give row 2 + 1 = 3.
     */
    public final void pointerPressed(int x, int y) {
        if (mode == 0) {
            selectedIndex = SpriteRenderer.findBestMatch(layout, x, y);
            if (selectedIndex == 0) {
                GameState.vibrate();
            }
            if (selectedIndex < 0) {
                selectedIndex = SpriteRenderer.findBestMatch(slotRects, x, y);
                if (selectedIndex >= 0) {
                    selectedIndex += 1 + layout.length;
                }
            }
            if (selectedIndex > 0) {
                selectGoods(selectedIndex);
            }
        } else {
            selectedIndex = SpriteRenderer.findBestMatch(layout, x, y);
            if (selectedIndex == 0) {
                GameState.vibrate();
            }
            momentum = 0;
            if (selectedIndex == 2) {
                dragging = isInScrollArea(x, y);
                if (dragging) {
                    tapPending = true;
                    cursorIndex = scrollPosition / rowHeight + (y - scrollArea[1]) / rowHeight;
                }
                touchY = y;
                lastTouchY = y;
                GameState.vibrate();
            }
        }
    }

    /**
     * Only tracks a drag begun in the list; leaving scrollArea ends both the drag and the
     * scrolling, and the new y is consumed by update.
     */
    public final void pointerDragged(int x, int y) {
        if (dragging) {
            dragging = isInScrollArea(x, y);
            if (!dragging) {
                scrollingActive = false;
            }
            touchY = y;
        }
    }

    /**
     * A release counts only over the same layout box as the press. Releasing on box 0 goes back to
     * the quest screen; in list mode releasing on box 1, or a tap that never became a scroll,
     * selects the goods on the cursor row. selectedIndex and tapPending are cleared every time.
     */
    public final void pointerReleased(int x, int y) {
        hoverIndex = SpriteRenderer.findBestMatch(layout, x, y);
        if (hoverIndex != selectedIndex) {
            hoverIndex = -1;
        }
        if (hoverIndex == 0) {
            GameView.setPendingScreen(GameState.questGame);
        }
        if (mode == 1) {
            if (dragging) {
                touchY = y;
                dragging = false;
                scrollingActive = false;
            }
            if (hoverIndex == 1 || tapPending) {
                selectGoods(goodsOrder[cursorIndex] + 1);
            }
        }
        selectedIndex = -1;
        tapPending = false;
    }

    /**
     * Shows dialog code 0, 1 or 2 as a GoodsDialog for selectedGoods, 3 as a notice whose result
     * reopens dialog 2, 4 as the SMS confirmation and 7 as the SMS gold offer; other codes show
     * nothing but are still recorded. dialogOpen is set and the previous code kept so dialog 4 can
     * step back.
     */
    private void openDialog(int dialog) {
        dialogOpen = true;
        previousDialog = currentDialog;
        if (dialog == 0) {
            GameView.showOverlay(new GoodsDialog(this, 0, LevelTables.getValue(22), LevelTables.getValue(23), selectedGoods, 1, 0));
        } else if (dialog == 1) {
            GameView.showOverlay(new GoodsDialog(this, 1, LevelTables.getValue(22), LevelTables.getValue(23), selectedGoods, 1, 1));
        } else if (dialog == 2) {
            GameView.showOverlay(new GoodsDialog(this, 2, LevelTables.getValue(22), LevelTables.getValue(23), selectedGoods, 1, 2));
        } else if (dialog == 3) {
            GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T16"), Localization.get("T17"),
                    new int[]{104}, 3));
        } else if (dialog == 4) {
            int nextLevel = -1;
            if (selectedGoods < 7) {
                if (boughtLevelsA[selectedGoods] < 4) {
                    nextLevel = boughtLevelsA[selectedGoods] + 1;
                }
            } else if (selectedGoods < 13) {
                if (boughtLevelsB[selectedGoods - 7] < 4) {
                    nextLevel = boughtLevelsB[selectedGoods - 7] + 1;
                }
            } else if (boughtLevelsC[selectedGoods - 13] < 4) {
                nextLevel = boughtLevelsC[selectedGoods - 13] + 1;
            }
            // Put the next level in place of the "4" in the message
            String message = Localization.get("T287");
            int indexOf;
            // The first 4 in the T287 text is swapped for the next level, so with the goods at
            // level 2 a text mentioning 4 mentions 3 instead; at level 4 nextLevel stays -1 and
            // the text is left as is.
            if (nextLevel != -1 && (indexOf = message.indexOf("4")) != -1) {
                message = new StringBuffer().append(message.substring(0, indexOf)).append(nextLevel)
                        .append(message.substring(indexOf + "4".length())).toString();
            }
            GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T286"), message,
                    new int[]{18, 105}, 4));
        } else if (dialog == 7) {
            GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T548"), Localization.get("T550"),
                    new int[]{18, 105}, 7));
        }
        currentDialog = dialog;
    }

    /**
     * Routes each dialog's button by dialog id. Dialogs 0..2 offer the SMS confirmation on button
     * 2, dialog 1 buys with gold on button 1 and dialog 2 opens notice 3, which leads back to 2.
     * In dialog 4 button 0 buys by SMS and button 1 reopens the dialog that led there. Dialog 5 is
     * the hint, 6 the SMS failure notice, and 7 leads to 8, whose button 0 sends the SMS for gold.
     */
    public final void onDialogResult(Dialog dialog, int button) {
        dialogOpen = false;
        int id = dialog.id;
        GameView.hideOverlay();
        if (id == 0) {
            if (button == 2) {
                openDialog(4);
            }
        } else if (id == 1) {
            if (button == 1) {
                buyGoods(selectedGoods, false);
            } else if (button == 2) {
                openDialog(4);
            }
        } else if (id == 2) {
            if (button == 1) {
                openDialog(3);
            } else if (button == 2) {
                openDialog(4);
            }
        } else if (id == 3) {
            openDialog(2);
        } else if (id == 4) {
            if (button == 1) {
                if (previousDialog >= 0) {
                    openDialog(previousDialog);
                }
            } else if (button == 0) {
                buyGoods(selectedGoods, true);
                selectedGoods = -1;
            }
        } else if (dialog.id == 5) {
            // Hint result: marks the pending hint shown; hint 11 chains into hint 14 and returns
            // before pendingReward is cleared.
            GameView.hideOverlay();
            GameState.hintsShown[pendingReward] = 1;
            if (pendingReward == 11) {
                showRewardHint(14);
                return;
            }
            pendingReward = -1;
        } else if (dialog.id == 6) {
            GameView.hideOverlay();
        } else if (dialog.id == 7) {
            if (button == 0) {
                GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T286"), Localization.get("T551"),
                        new int[]{18, 105}, 8));
            }
        } else if (dialog.id == 8 && button == 0) {
            String message = Localization.get("V100_SMS_MSG");
            if (GameState.freeSmsEnabled) {
                message = GameState.decorateName(message);
            }
            if (GameState.suffix != null) {
                message = new StringBuffer().append(message).append(GameState.suffix).toString();
            }
            if (Cell.send(Localization.get("V100_SMS_NUM"), message)) {
                GameState.ensureHash();
                // A successful send adds 15000 to moneyC and saves that pool; a failed one shows
                // the sms_fail notice.
                GameState.moneyC += shopRewards[1][0];
                GameState.saveMontFree();
                return;
            }
            GameView.hideOverlay();
            GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T286"), Localization.get("sms_fail"),
                    new int[]{19}, 6));
        }
    }

    /**
     * Does nothing while the game is loading. Otherwise it records the hint id, even when it then
     * shows nothing, and shows the overlay only for hint 11 or 14 not yet marked in hintsShown,
     * aimed at the centre of layout box 8 in grid mode or at the first row's icon area in list
     * mode. The overlay's id 5 routes its result back to onDialogResult.
     */
    private void showRewardHint(int hint) {
        if (GameState.loading) {
            return;
        }
        pendingReward = hint;
        int x;
        int y;
        if (hint == 11 && GameState.hintsShown[11] == 0) {
            if (mode == 0) {
                x = layout[8][0] + (layout[8][2] - layout[8][0]) / 2;
                y = layout[8][1] + (layout[8][3] - layout[8][1]) / 2;
            } else {
                x = listX + detailWidth / 2;
                y = listY + detailHeight / 2;
            }
        } else {
            if (hint != 14 || GameState.hintsShown[14] != 0) {
                return;
            }
            if (mode == 0) {
                x = layout[8][0] + (layout[8][2] - layout[8][0]) / 2;
                y = layout[8][1] + (layout[8][3] - layout[8][1]) / 2;
            } else {
                x = listX + detailWidth / 2;
                y = listY + detailHeight / 2;
            }
        }
        int arrowSprite;
        if (mode == 0) {
            arrowSprite = 25;
        } else {
            arrowSprite = 28;
        }
        GameView.showOverlay(new HintDialog(this, x, y, LevelTables.getValue(95), LevelTables.getValue(96),
                GameState.itemIds[hint], arrowSprite, 5));
    }

    // Builds the list order, with the group the current quest needs placed first
    private void collectUpgradeableGoods() {
        // Upgradeable goods (an unlocked level above the bought one) come first: for quests 9, 17,
        // 28 and 31 group B leads, then A, then C; for quest 25 group A comes in reverse from 6
        // down to 0, then B and C; otherwise in ascending ids. The two later passes match
        // sortGoodsOrder, so all 16 slots are filled.
        int count = 0;
        int quest;
        if ((quest = GameState.questGame.progress) != 9 && quest != 17 && quest != 28 && quest != 31) {
            if (quest == 25) {
                for (int goods = 6; goods >= 0; goods--) {
                    if (wantedLevelsA[goods] > boughtLevelsA[goods]) {
                        goodsOrder[count++] = goods;
                    }
                }
                for (int goods = 7; goods < 13; goods++) {
                    if (wantedLevelsB[goods - 7] > boughtLevelsB[goods - 7]) {
                        goodsOrder[count++] = goods;
                    }
                }
                for (int goods = 13; goods < 16; goods++) {
                    if (wantedLevelsC[goods - 13] > boughtLevelsC[goods - 13]) {
                        goodsOrder[count++] = goods;
                    }
                }
            } else {
                for (int goods = 0; goods < 16; goods++) {
                    if (goods < 7) {
                        if (wantedLevelsA[goods] > boughtLevelsA[goods]) {
                            goodsOrder[count++] = goods;
                        }
                    } else if (goods < 13) {
                        if (wantedLevelsB[goods - 7] > boughtLevelsB[goods - 7]) {
                            goodsOrder[count++] = goods;
                        }
                    } else if (wantedLevelsC[goods - 13] > boughtLevelsC[goods - 13]) {
                        goodsOrder[count++] = goods;
                    }
                }
            }
        } else {
            for (int goods = 7; goods < 13; goods++) {
                if (wantedLevelsB[goods - 7] > boughtLevelsB[goods - 7]) {
                    goodsOrder[count++] = goods;
                }
            }
            for (int goods = 0; goods < 7; goods++) {
                if (wantedLevelsA[goods] > boughtLevelsA[goods]) {
                    goodsOrder[count++] = goods;
                }
            }
            for (int goods = 13; goods < 16; goods++) {
                if (wantedLevelsC[goods - 13] > boughtLevelsC[goods - 13]) {
                    goodsOrder[count++] = goods;
                }
            }
        }
        if (count < 16) {
            for (int goods = 0; goods < 16; goods++) {
                if (goods < 7) {
                    if (wantedLevelsA[goods] <= boughtLevelsA[goods] && boughtLevelsA[goods] > 0) {
                        goodsOrder[count++] = goods;
                    }
                } else if (goods < 13) {
                    if (wantedLevelsB[goods - 7] <= boughtLevelsB[goods - 7] && boughtLevelsB[goods - 7] > 0) {
                        goodsOrder[count++] = goods;
                    }
                } else if (wantedLevelsC[goods - 13] <= boughtLevelsC[goods - 13] && boughtLevelsC[goods - 13] > 0) {
                    goodsOrder[count++] = goods;
                }
            }
        }
        if (count < 16) {
            for (int goods = 0; goods < 16; goods++) {
                if (goods < 7) {
                    if (wantedLevelsA[goods] < 1 && boughtLevelsA[goods] < 1) {
                        goodsOrder[count++] = goods;
                    }
                } else if (goods < 13) {
                    if (wantedLevelsB[goods - 7] < 1 && boughtLevelsB[goods - 7] < 1) {
                        goodsOrder[count++] = goods;
                    }
                } else if (wantedLevelsC[goods - 13] < 1 && boughtLevelsC[goods - 13] < 1) {
                    goodsOrder[count++] = goods;
                }
            }
        }
    }

    /**
     * Forgets the pending hint id, leaving pendingReward at -1 as after construction.
     */
    public final void clearPendingHint() {
        pendingReward = -1;
    }
}
