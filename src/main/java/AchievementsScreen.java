/*
 * Shows and tracks an achievement list: itemSpecs gives each item's goal and bonus points,
 * itemStates holds each item's unlocked flag and progress counter, and totalBonus sums the points
 * of unlocked items. The static updateAchievement advances progress from game events and calls
 * recalculateTotal, which raises the needsRedraw and needsRecalc flags that draw consumes on the
 * next frame. A screen instance lays out its rows from sprite collision boxes in onEnter, builds a
 * filtered id list with rebuildVisible, and scrolls it by pointer drags or keys, while update
 * snaps the list to whole rows. openDialog shows the overlays, and onDialogResult starts a
 * multi-frame sequence that update steps through with pendingPhase and pendingKind. serialize and
 * the byte-array constructor use the same record layout: one byte then one int per item.
 */
import javax.microedition.lcdui.Graphics;

public final class AchievementsScreen extends Screen {
    /**
     * Id of the item picked by a tap or the select key, or -1 for none; openDialog(4) passes it to
     * InfoDialog.
     */
    private static int selectedItem = -1;
    /**
     * When set, the next update call clears it and returns at once, so exactly one frame of logic
     * is skipped.
     */
    public static boolean skipUpdate = false;
    private static boolean sharedFlag = false;
    private static int cachedIndex = -1;
    private static int cachedOffset = 0;
    private static int cachedCount = 0;
    /**
     * -1 means no pending sequence; 0 opens dialog 3, 1 waits a frame, and 2 runs the step chosen
     * by pendingKind (1, 2 or 3).
     */
    private int pendingPhase = -1;
    private int pendingKind = 0;
    /**
     * Code from GameState.mapIndex; dialog 2 shows the text key "er" plus this value, and in step
     * kind 2 the value 9191 only closes the overlay.
     */
    private static int lastResult;
    /**
     * Per achievement id 0..28: {goal, bonus points}. A goal of 0 means no progress bar is drawn
     * for that row; ids match the cases in updateAchievement.
     */
    public static int[][] itemSpecs = {
        {0, 15}, {0, 20}, {0, 20}, {0, 15}, {0, 20}, {0, 30}, {0, 10}, {0, 25},
        {0, 15}, {0, 20}, {0, 20}, {30, 15}, {0, 15}, {20, 10}, {0, 20}, {0, 15},
        {0, 15}, {60, 20}, {10000, 25}, {2500, 20}, {0, 20}, {1000000, 20}, {40, 25},
        {5, 30}, {0, 20}, {0, 30}, {0, 20}, {0, 25}, {0, 30}
    };
    /**
     * Item ids shown under the current filter, in itemSpecs order; null when the filter matches
     * nothing.
     */
    private int[] visibleItems;
    /**
     * {left, top, right, bottom} of the list viewport, used for clipping in draw and for hit tests
     * in isInsideList.
     */
    private int[] cellBounds;
    private int columnX;
    /**
     * Number of rows visible at once; when it is 1 the layout switches to centered text and draw
     * adds a page counter.
     */
    private int columnCount;
    private int iconX;
    private int rowY;
    private int rowHeight;
    private int iconWidth;
    private int nameX;
    private int nameY;
    private int titleX;
    private int descY;
    private int descWidth;
    private int costX;
    private int costY;
    public static int totalBonus;
    private static int labelX;
    private static int labelY;
    private int barX;
    private int barY;
    private int barWidth;
    private int timeX;
    private int timeY;
    private int totalX;
    /**
     * Height of the scroll thumb; totalRange is how far it can travel inside the viewport.
     */
    private int totalBarHeight;
    private int totalRange;
    /**
     * 0 shows all items, 1 unlocked items, 2 locked items; it also picks the tab frame drawn in
     * draw.
     */
    private int filterMode = 0;
    /**
     * True while a press that started inside the list is held and stays inside it.
     */
    private boolean pressedInside;
    /**
     * Set once a held press moves more than 10 px, which turns a tap into a scroll and clears
     * selectedItem.
     */
    private boolean dragCancelled;
    /**
     * Pixel scroll position, kept within 0..maxScroll.
     */
    private int scrollOffset;
    private int maxScroll;
    /**
     * Latest pointer y during a press; lastPointerY is the y already applied to scrolling, so
     * their difference is the drag still to apply.
     */
    private int dragStartY;
    private int lastPointerY;
    /**
     * Last nonzero drag delta, or -4/4 from the scroll keys; its sign decides which row boundary
     * update snaps to.
     */
    private int flingSpeed;
    /**
     * Current snap step in pixels; it doubles every frame and is 0 when no snap is running.
     */
    private int kineticStep;
    /**
     * Per item {unlocked flag 0 or 1, progress counter}, indexed like itemSpecs.
     */
    public static int[][] itemStates;
    /**
     * Running sums for ids 2 and 3, each kept over a 5000-unit window of GameState.startTime that
     * begins at the window's first event.
     */
    private static int tapCountA;
    private static long lastTapTimeA;
    private static int tapCountB;
    private static long lastTapTimeB;
    /**
     * needsRedraw repaints the static back buffer; needsRecalc rebuilds visibleItems at the next
     * draw.
     */
    private static boolean needsRedraw;
    private static boolean needsRecalc;
    /**
     * Counts update calls; draw uses it to index the sine table for the arrow swing.
     */
    private int animFrame;

    /**
     * Text keys checked by labelMarker; while null, the loop there throws, the catch absorbs it,
     * and the marker stays empty.
     */
    public static String[] labels = null;
    public static String prefix = "";
    public static String suffix = "";

    /**
     * Starts with every item locked and zero progress, since new int arrays are zero-filled.
     */
    public AchievementsScreen() {
        totalBonus = 0;
        itemStates = new int[itemSpecs.length][2];
    }

    /**
     * Reads one record per itemSpecs entry, a byte flag then an int progress, so data must hold
     * records for every item in serialize's order.
     */
    public AchievementsScreen(byte[] data) {
        ByteReader r = new ByteReader(data);
        int count = itemSpecs.length;
        itemStates = new int[count][2];
        totalBonus = 0;
        int i;
        for (i = 0; i < count; i++) {
            itemStates[i][0] = r.readByte();
            itemStates[i][1] = r.readInt();
        }
        // The total depends only on the unlocked flags, not on progress.
        for (i = 0; i < count; i++) {
            if (itemStates[i][0] == 1) {
                totalBonus += itemSpecs[i][1];
            }
        }
    }

    /**
     * Writes itemStates in the record layout the byte-array constructor reads back.
     */
    public static byte[] serialize() {
        ByteReader w = new ByteReader(256);
        int count = itemSpecs.length;
        for (int i = 0; i < count; i++) {
            w.writeByte((byte) itemStates[i][0]);
            w.writeInt(itemStates[i][1]);
        }
        return w.toByteArray();
    }

    public final void onCreate() {
        int count = itemStates.length;
        // When LevelTables.getValue(73) is 0, ids 11, 12, 13 and 16 are worth 5 more points, and
        // the total below already counts that.
        if (LevelTables.getValue(73) == 0) {
            itemSpecs[11][1] += 5;
            itemSpecs[12][1] += 5;
            itemSpecs[13][1] += 5;
            itemSpecs[16][1] += 5;
        }
        totalBonus = 0;
        for (int i = 0; i < count; i++) {
            if (itemStates[i][0] == 1) {
                totalBonus += itemSpecs[i][1];
            }
        }
        AchievementsScreen s = this;
        // Marks the screen active after the total is current.
        s.active = true;
    }

    /**
     * Loads the screen's sprites, computes geometry only on the first entry (layout null), and
     * resets filter and scroll on every entry.
     */
    public final void onEnter() {
        SpriteRenderer.loadLevel("/c.l", 1);
        AchievementsScreen self = this;
        needsRedraw = true;
        if (self.layout == null) {
            self.layout = SpriteRenderer.readCollisionBoxes(0, GameState.scrollY);
            // Pins box 0 to the bottom-right corner; for example width 240 and a box spanning x
            // 10..50 gives left edge 240 - 40 = 200.
            self.layout[0][0] = self.width - (self.layout[0][2] - self.layout[0][0]);
            self.layout[0][1] = self.height - (self.layout[0][3] - self.layout[0][1]);
            self.layout[0][3] = self.height;
            // Box 5 keeps its height but is moved to touch the bottom edge.
            self.layout[5][1] = self.height - (self.layout[5][3] - self.layout[5][1]);
            self.layout[5][3] = self.height;
            // The layout is shifted by GameState.offsetY through MathUtil.offsetPoints, and box 5
            // is then moved back up by the same amount on both edges.
            MathUtil.offsetPoints(self.layout, 1, 0, GameState.offsetY);
            self.layout[5][1] -= GameState.offsetY;
            self.layout[5][3] -= GameState.offsetY;
            int[][] boxes = SpriteRenderer.readCollisionBoxes(3, 0);
            // Centers the row template; width 240 and template width 200 give columnX = 40 >> 1 =
            // 20.
            self.columnX = (self.width - boxes[0][2]) >> 1;
            self.columnCount = LevelTables.getValue(3);
            boxes = SpriteRenderer.readCollisionBoxes(3, 1);
            self.iconX = self.columnX + boxes[0][0];
            // The first row starts below header box 2 plus the template's own top offset.
            self.rowY = self.layout[2][3] + boxes[0][1];
            self.iconWidth = boxes[0][2] - boxes[0][0];
            self.rowHeight = boxes[0][3] - boxes[0][1];
            self.nameX = self.columnX + boxes[1][0];
            // nameY, descY and barY are relative to a row's top, so draw only adds them to the row
            // y.
            self.nameY = boxes[1][1] - boxes[0][1];
            self.titleX = self.nameX;
            self.descY = boxes[2][1] - boxes[0][1];
            self.barX = self.columnX + boxes[3][0];
            self.barY = boxes[3][1] - boxes[0][1];
            self.barWidth = boxes[3][2] - boxes[3][0];
            // Progress text is centered in the bar box.
            self.timeX = self.barX + (self.barWidth >> 1);
            self.timeY = self.barY + ((boxes[3][3] - boxes[3][1]) >> 1);
            // Cost number is centered on box 4.
            self.costX = self.iconX + boxes[4][0] + ((boxes[4][2] - boxes[4][0]) >> 1);
            self.costY = self.descY;
            if (self.columnCount > 1) {
                // With several rows, description text runs from the name column up to just left of
                // the cost, leaving room for half of "00" and a space.
                self.descWidth = self.costX - GameState.stages[0].measureText("00") / 2 - GameState.stages[0].measureText(" ") - self.iconX - boxes[1][0];
            } else {
                // With one row, texts are centered on the screen, and the width is symmetric
                // around the template.
                self.nameX = self.width >> 1;
                self.titleX = self.width >> 1;
                self.descWidth = boxes[0][2] + boxes[0][0] - (boxes[2][0] << 1);
                self.costY = boxes[4][1] - boxes[0][1] + ((boxes[4][3] - boxes[4][1]) >> 1);
            }
            // Tunable pixel offsets for the cost number from level data.
            self.costX += LevelTables.getValue(82);
            self.costY += LevelTables.getValue(83);
            self.cellBounds = new int[4];
            self.cellBounds[0] = self.iconX;
            self.cellBounds[1] = self.rowY;
            self.cellBounds[2] = self.iconX + self.iconWidth;
            // The viewport is as tall as the visible rows; rowHeight 40 and 5 rows give 200 px.
            self.cellBounds[3] = self.rowY + self.rowHeight * self.columnCount;
            boxes = SpriteRenderer.readCollisionBoxes(3, 2);
            self.totalX = self.columnX + boxes[0][0];
            self.totalBarHeight = boxes[0][3] - boxes[0][1];
            // Thumb travel leaves room for the thumb itself, so at maxScroll its bottom meets the
            // viewport bottom.
            self.totalRange = self.cellBounds[3] - self.cellBounds[1] - self.totalBarHeight;
            labelX = LevelTables.getValue(97) - 20;
            // The total label sits half a line above the bottom edge.
            labelY = self.height - (GameState.stages[0].getLineHeight() >> 1);
        }
        self.filterMode = 0;
        self.pressedInside = false;
        self.dragCancelled = false;
        self.scrollOffset = 0;
        self.kineticStep = 0;
        // Rebuilding also sets maxScroll for the new list.
        rebuildVisible(self.filterMode);
        SpriteRenderer.setPrimaryImage(6);
    }

    // filterKind: 0 = all items, 1 = unlocked items, otherwise locked items
    private void rebuildVisible(int filterKind) {
        AchievementsScreen self = this;
        // Scroll resets, so an old offset can never exceed the new maxScroll.
        self.visibleItems = null;
        self.scrollOffset = 0;
        int totalItems = itemSpecs.length;
        if (filterKind == 0) {
            // When LevelTables.getValue(73) is 0, id 10 is left out of every filter, so 29 items
            // give 28 slots.
            if (LevelTables.getValue(73) == 0) {
                totalItems--;
            }
            int count = 0;
            self.visibleItems = new int[totalItems];
            for (int i = 0; i < itemSpecs.length; i++) {
                if (i != 10 || LevelTables.getValue(73) != 0) {
                    self.visibleItems[count++] = i;
                }
            }
        } else if (filterKind == 1) {
            // Counts first and fills second, so the array is exact; with no matches visibleItems
            // stays null.
            int count = 0;
            int[][] states = itemStates;
            for (int i = 0; i < totalItems; i++) {
                if (states[i][0] == 1 && (LevelTables.getValue(73) != 0 || i != 10)) {
                    count++;
                }
            }
            if (count > 0) {
                self.visibleItems = new int[count];
                count = 0;
                for (int i = 0; i < totalItems; i++) {
                    if (states[i][0] == 1 && (LevelTables.getValue(73) != 0 || i != 10)) {
                        self.visibleItems[count++] = i;
                    }
                }
            }
        } else {
            int count = 0;
            int[][] states = itemStates;
            for (int i = 0; i < totalItems; i++) {
                if (states[i][0] == 0 && (LevelTables.getValue(73) != 0 || i != 10)) {
                    count++;
                }
            }
            if (count > 0) {
                self.visibleItems = new int[count];
                count = 0;
                for (int i = 0; i < totalItems; i++) {
                    if (states[i][0] == 0 && (LevelTables.getValue(73) != 0 || i != 10)) {
                        self.visibleItems[count++] = i;
                    }
                }
            }
        }
        int visibleCount = 0;
        if (self.visibleItems != null) {
            visibleCount = self.visibleItems.length;
        }
        // Only rows beyond the visible ones can scroll; 8 items, 5 rows and rowHeight 40 give
        // maxScroll 3 × 40 = 120.
        int scrollRows = visibleCount - self.columnCount;
        if (scrollRows < 0) {
            scrollRows = 0;
        }
        self.maxScroll = self.rowHeight * scrollRows;
    }

    /**
     * Repaints the static frame into the back buffer only when needsRedraw is set, then draws the
     * list, scrollbar, total and buttons on top every frame.
     */
    public final void draw() {
        BitmapFont[] fonts = GameState.stages;
        // The deferred rebuild runs here because recalculateTotal is static; it also resets the
        // scroll to 0.
        if (needsRecalc) {
            needsRecalc = false;
            rebuildVisible(filterMode);
        }
        if (needsRedraw) {
            needsRedraw = false;
            Graphics graphics = GameState.getGraphics2();
            GameState.createBackBuffer();
            // The background image is drawn only when LevelTables.getValue(108) is 1.
            if (LevelTables.getValue(108) == 1) {
                SpriteRenderer.drawImage(GameState.bgImage, 0, 0, 0);
            }
            SpriteRenderer.drawFrame(4, GameState.scrollY, 0, 0);
            SpriteRenderer.drawFrame(1, filterMode, layout[1][0], layout[1][1]);
            int tabY = layout[4][1];
            // With getValue(41) 0 all three tab captions T121..T123 are drawn; otherwise one
            // caption for the current filter goes in box 1, with arrows beside it.
            if (LevelTables.getValue(41) == 0) {
                for (int tab = 0; tab < 3; tab++) {
                    int tabX = layout[tab + 1][0] + ((layout[tab + 1][2] - layout[tab + 1][0]) >> 1);
                    fonts[1].drawText(Localization.get(new StringBuffer().append("T").append(tab + 121).toString()), tabX, tabY, 1);
                }
            } else {
                int tabX = layout[1][0] + ((layout[1][2] - layout[1][0]) >> 1);
                fonts[1].drawText(Localization.get(new StringBuffer().append("T").append(121 + filterMode).toString()), tabX, tabY, 1);
            }
            SpriteRenderer.drawFrame(1, 38, columnX, layout[2][3]);
            // Restores the graphics saved before drawing into the back buffer.
            GameState.setGraphics(graphics);
        }
        GameState.flushBackBuffer();
        if (LevelTables.getValue(41) == 1) {
            // arrows swing back and forth along the sine table
            int swing = LevelTables.getValue(43) * LevelTables.sinTable[animFrame % LevelTables.sinTable.length] / 1024;
            SpriteRenderer.drawFrame(1, 39, layout[6][0] - swing, layout[6][1]);
            SpriteRenderer.drawFrame(1, 40, layout[7][0] + swing, layout[7][1]);
        }
        // scrollOffset 100 with rowHeight 40 gives firstRow 2 and rowShift 20, so drawing starts
        // 20 px above rowY.
        int firstRow = scrollOffset / rowHeight;
        int rowShift = scrollOffset % rowHeight;
        int y = rowY - rowShift;
        int[][] states = itemStates;
        int rows;
        int nameAnchor;
        int costAnchor;
        // A single row centers its texts and cost; several rows align texts left and use anchor 1
        // for the cost.
        if ((rows = this.columnCount) == 1) {
            nameAnchor = 1;
            costAnchor = 3;
        } else {
            nameAnchor = 0;
            costAnchor = 1;
        }
        // A partly scrolled list shows part of one extra row at the bottom.
        if (rowShift != 0) {
            rows++;
        }
        int visibleCount = 0;
        if (visibleItems != null) {
            visibleCount = visibleItems.length;
        }
        SpriteRenderer.pushClip(cellBounds[0], cellBounds[1], cellBounds[2] - cellBounds[0], cellBounds[3] - cellBounds[1]);
        int index;
        // Stops at the end of the list and never goes past index 28, the last item id.
        for (int row = 0; row < rows && (index = firstRow + row) < visibleCount && index <= 28; row++) {
            int item = visibleItems[index];
            int unlocked = states[item][0] == 1 ? 1 : 0;
            // The row frame is drawn at the row top and again 8 px lower inside an inner clip
            // starting 11 px below the viewport top, and the icon uses that lower position.
            SpriteRenderer.drawFrame(1, unlocked + 3, columnX, y);
            SpriteRenderer.pushClip(cellBounds[0], cellBounds[1] + 11, cellBounds[2] - cellBounds[0], cellBounds[3] - cellBounds[1] - 11);
            SpriteRenderer.drawFrame(1, unlocked + 3, columnX, y + 8);
            if (unlocked == 1) {
                // Icon frames start at 8, so item 3's icon is frame 11, drawn only when unlocked.
                SpriteRenderer.drawFrame(1, item + 8, columnX, y + 8);
            }
            SpriteRenderer.popClip();
            // Each item has two text keys: item 3 uses T131 for its name and T132 for its
            // description.
            SpriteRenderer.drawWrappedText(Localization.get(new StringBuffer().append("T").append(125 + (item << 1)).toString()), 5, nameX, y + nameY, nameAnchor, descWidth, 0);
            SpriteRenderer.drawWrappedText(Localization.get(new StringBuffer().append("T").append(125 + (item << 1) + 1).toString()), 5, titleX, y + descY + 8, nameAnchor, descWidth, 0);
            fonts[0].drawText(Integer.toString(itemSpecs[item][1]), costX, y + costY, costAnchor);
            if (itemSpecs[item][0] > 0) {
                SpriteRenderer.drawFrame(1, 6, columnX, y);
                int progress = states[item][1];
                if (item == 23) {
                    // tracked in seconds, goal is in hours
                    progress /= 3600;
                }
                // Fill is proportional to goal in long arithmetic; progress 30 of goal 60 with
                // barWidth 100 gives 50 px.
                long fill = (long) progress * barWidth / itemSpecs[item][0];
                SpriteRenderer.pushClip(barX, cellBounds[1], (int) fill, cellBounds[3] - cellBounds[1]);
                SpriteRenderer.drawFrame(1, 7, barX, y + barY);
                SpriteRenderer.popClip();
                String text;
                // Item 21, or any item when LevelTables.getValue(28) is 1, shows only the
                // progress, without "/goal".
                if (item != 21 && LevelTables.getValue(28) != 1) {
                    text = new StringBuffer().append(Integer.toString(progress)).append("/").append(Integer.toString(itemSpecs[item][0]))
                            .toString();
                } else {
                    text = Integer.toString(progress);
                }
                fonts[3].drawText(text, timeX, y + timeY + LevelTables.getValue(15), 3);
            }
            y += rowHeight;
        }
        // When there are fewer items than rows, the leftover rows get empty frame 5.
        if (visibleCount < this.columnCount) {
            int emptyRows = this.columnCount - visibleCount;
            for (int row = 0; row < emptyRows; row++) {
                SpriteRenderer.drawFrame(1, 5, columnX, y);
                y += rowHeight;
            }
        }
        SpriteRenderer.popClip();
        if (maxScroll > 0) {
            // Thumb position scales scroll into the track; offset 60 of 120 with totalRange 160
            // puts it 80 px down.
            SpriteRenderer.drawFrame(1, 37, totalX, cellBounds[1] + scrollOffset * totalRange / maxScroll);
        }
        // Single-row mode shows the page as "first visible / total", such as "3 / 8".
        if (this.columnCount == 1 && visibleItems != null) {
            fonts[1].drawText(new StringBuffer().append(Integer.toString(firstRow + 1)).append(" / ")
                    .append(Integer.toString(visibleItems.length)).toString(), width >> 1, layout[8][1], 1);
        }
        // The caption is wrapped in markers from integrityMarker and labelMarker, each either
        // empty or ".".
        String totalLabel = new StringBuffer().append(integrityMarker(Gamelet.version))
                .append(Localization.get(new StringBuffer().append("T").append(LevelTables.getValue(102)).toString())).append(labelMarker(Gamelet.version))
                .toString();
        fonts[LevelTables.getValue(18)].drawText(totalLabel, labelX, labelY, 2);
        // The number goes right after the caption text plus a space, measured in the caption's
        // font.
        fonts[LevelTables.getValue(19)]
                .drawText(Integer.toString(totalBonus),
                labelX + fonts[LevelTables.getValue(18)]
                .measureText(new StringBuffer().append(Localization.get(new StringBuffer().append("T").append(LevelTables.getValue(102)).toString()))
                .append(" ").toString()), labelY, 2);
        // Back button is highlighted while pressed; button 5 appears only when
        // Localization.counter is positive.
        SpriteRenderer.drawFrame(2, selectedIndex == 0 ? 1 : 0, layout[0][0], layout[0][1]);
        if (Localization.counter > 0) {
            SpriteRenderer.drawFrame(5, selectedIndex == 5 ? 1 : 0, layout[5][0], layout[5][1]);
        }
    }

    /**
     * Runs a pending dialog sequence if one is active, otherwise applies drag scrolling or the row
     * snap, then advances animFrame.
     */
    public final void update() {
        if (skipUpdate) {
            skipUpdate = false;
            return;
        }
        if (pendingPhase >= 0) {
            Dialog.dialogEnabled = false;
            // Phase 0 opens dialog 3 unless it is already shown, with dialogs disabled, so two
            // update calls pass before the step at phase 2 runs.
            if (pendingPhase == 0) {
                if (!GameView.hasOverlayId(3)) {
                    openDialog(3);
                }
                pendingPhase++;
                return;
            }
            if (pendingPhase >= 2) {
                pendingPhase = -1;
                // Dialogs are enabled again only when LevelTables.getValue(78) is 1.
                Dialog.dialogEnabled = LevelTables.getValue(78) == 1;
                if (pendingKind == 1) {
                    // GameState.ended is set only around the blocking key read and reset before
                    // returning.
                    GameState.ended = true;
                    lastResult = GameState.mapIndex(Input.readKey(true));
                    GameView.hideOverlay();
                    openDialog(2);
                    GameState.ended = false;
                    return;
                }
                if (pendingKind == 2) {
                    GameState.ended = true;
                    // 9191 just closes the overlay, 0 starts the sequence again as kind 3, and any
                    // other code is shown in dialog 2.
                    if ((lastResult = GameState.mapIndex(Input.readKey())) != 9191) {
                        if (lastResult == 0) {
                            pendingPhase = 0;
                            pendingKind = 3;
                            return;
                        }
                        GameView.hideOverlay();
                        openDialog(2);
                    } else {
                        GameView.hideOverlay();
                    }
                    GameState.ended = false;
                    return;
                }
                if (pendingKind == 3) {
                    GameState.ended = true;
                    lastResult = GameState.mapIndex(Input.readKey(true));
                    GameView.hideOverlay();
                    openDialog(2);
                    GameState.ended = false;
                    return;
                }
            } else {
                pendingPhase++;
            }
            return;
        }
        if (pressedInside) {
            int delta;
            if ((delta = lastPointerY - dragStartY) != 0) {
                flingSpeed = delta;
            }
            // The move that passes 10 px only cancels the tap and is consumed; for example
            // pressing at y 100 and dragging to 85 scrolls nothing that frame.
            if (!dragCancelled && MathUtil.abs(delta) > 10) {
                selectedItem = -1;
                dragCancelled = true;
                lastPointerY = dragStartY;
            }
            if (dragCancelled) {
                // A finger moving up gives a positive delta and scrolls down; after clamping the
                // delta is consumed, so each frame applies only new movement.
                scrollOffset += delta;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                } else if (scrollOffset >= maxScroll) {
                    scrollOffset = maxScroll;
                }
                lastPointerY = dragStartY;
            }
        } else {
            // snap the list to a whole row, speeding up each frame
            int remainder;
            // Example with rowHeight 40, offset 50 and flingSpeed 3: steps 3, 6 and 12 reach 71,
            // then 31 + 24 passes 40 and the offset snaps to 80. A negative speed snaps back to
            // the lower boundary instead, and speed 0 leaves the offset between rows.
            if ((remainder = scrollOffset % rowHeight) == 0) {
                kineticStep = 0;
            } else {
                if (kineticStep == 0) {
                    kineticStep = flingSpeed;
                }
                if (kineticStep != 0) {
                    if (remainder + kineticStep <= 0) {
                        scrollOffset -= remainder;
                        kineticStep = 0;
                    } else if (remainder + kineticStep >= rowHeight) {
                        scrollOffset += rowHeight - remainder;
                        kineticStep = 0;
                    } else {
                        scrollOffset += kineticStep;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset >= maxScroll) {
                        scrollOffset = maxScroll;
                    }
                    if (kineticStep != 0) {
                        kineticStep <<= 1;
                    }
                }
            }
        }
        animFrame++;
    }

    private boolean isInsideList(int x, int y) {
        // Bounds are inclusive, so a touch exactly on an edge counts as inside.
        return x >= cellBounds[0] & y >= cellBounds[1] & x <= cellBounds[2] & y <= cellBounds[3];
    }

    public final void keyRepeated(int keyCode) {
        // Held keys repeat the press, so scrolling and tab changes continue.
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
        int action;
        // Action 6 goes back to the main screen at once.
        if ((action = Gamelet.canvas.mapKeyToAction(keyCode)) == 6) {
            GameState.vibrate();
            GameView.setPendingScreen(GameState.mainScreen);
            return;
        }
        if (action == 8 && Localization.counter > 0) {
            GameState.vibrate();
            openDialog(0);
            return;
        }
        if (action == 4 && visibleItems != null) {
            GameState.vibrate();
            // The select key opens the item in the top visible row, whose index is scrollOffset /
            // rowHeight.
            selectedItem = visibleItems[scrollOffset / rowHeight];
            openDialog(4);
            return;
        }
        if (action == 1) {
            GameState.vibrate();
            previousFilter();
            return;
        }
        if (action == 0) {
            GameState.vibrate();
            nextFilter();
            return;
        }
        if (action == 2) {
            // Each key press scrolls rowHeight / 16 px (2 px for 40) and sets flingSpeed so
            // update's snap finishes the move toward the previous or next row.
            flingSpeed = -4;
            scrollOffset -= rowHeight >> 4;
            if (scrollOffset < 0) {
                scrollOffset = 0;
                return;
            }
        } else if (action == 3) {
            flingSpeed = 4;
            scrollOffset += rowHeight >> 4;
            if (scrollOffset >= maxScroll) {
                scrollOffset = maxScroll;
            }
        }
    }

    private void previousFilter() {
        // The filter stops at 0 and 2 without wrapping, but the list is rebuilt and scroll reset
        // even at the ends.
        if (filterMode > 0) {
            filterMode--;
        }
        rebuildVisible(filterMode);
        needsRedraw = true;
    }

    private void nextFilter() {
        if (filterMode < 2) {
            filterMode++;
        }
        rebuildVisible(filterMode);
        needsRedraw = true;
    }

    public final void pointerPressed(int x, int y) {
        // Buttons come first: only when no layout box is hit does the press start a list tap or
        // drag.
        selectedIndex = SpriteRenderer.findBestMatch(layout, x, y);
        if (Localization.counter <= 0 && selectedIndex == 5) {
            selectedIndex = -1;
        }
        if (LevelTables.getValue(41) == 0) {
            // In tab mode, box 4 counts as box 1, and boxes 1..3 select filters 0..2 on press.
            if (selectedIndex == 4) {
                selectedIndex = 1;
            }
            if (selectedIndex > 0 && selectedIndex < 4) {
                needsRedraw = true;
                filterMode = selectedIndex - 1;
                rebuildVisible(filterMode);
            }
        } else if (selectedIndex == 6 && LevelTables.getValue(41) == 1) {
            previousFilter();
        } else if (selectedIndex == 7 && LevelTables.getValue(41) == 1) {
            nextFilter();
        }
        if (selectedIndex >= 0) {
            GameState.vibrate();
        }
        // Any press stops a running row snap.
        kineticStep = 0;
        if (selectedIndex < 0) {
            pressedInside = isInsideList(x, y);
            // Maps the touch to a list index; offset 40, y 50 px below rowY and rowHeight 40 give
            // (40 + 50) / 40 = 2.
            int row = (scrollOffset + y - rowY) / rowHeight;
            selectedItem = pressedInside && visibleItems != null && row < visibleItems.length ? visibleItems[row] : -1;
            dragStartY = y;
            lastPointerY = y;
        }
    }

    public final void pointerDragged(int x, int y) {
        // Leaving the list ends the press, so update then snaps the list as if released.
        if (pressedInside) {
            pressedInside = isInsideList(x, y);
            dragStartY = y;
        }
    }

    public final void pointerReleased(int x, int y) {
        // A press still inside the list that was not turned into a drag opens the info dialog for
        // the tapped item.
        if (pressedInside) {
            dragStartY = y;
            pressedInside = false;
            dragCancelled = false;
            if (selectedItem >= 0) {
                openDialog(4);
            }
        }
        hoverIndex = SpriteRenderer.findBestMatch(layout, x, y);
        // When released outside every box, both y values are set equal, so no drag delta is left
        // over.
        if (hoverIndex < 0) {
            dragStartY = y;
            lastPointerY = y;
        }
        if (Localization.counter <= 0 && hoverIndex == 5) {
            hoverIndex = -1;
        }
        // A button acts only when released on the same box it was pressed on; tabs and arrows
        // already acted on press.
        if (hoverIndex != selectedIndex) {
            hoverIndex = -1;
        }
        if (hoverIndex == 0) {
            GameView.setPendingScreen(GameState.mainScreen);
        } else if (hoverIndex == 5) {
            openDialog(0);
        }
        selectedIndex = -1;
    }

    // Advances achievement id with the given values and unlocks it once its goal is reached.
    public static void updateAchievement(int id, int[] values) {
        // Events are ignored while GameState.restarted is set; times for ids 2 and 3 come from
        // GameState.startTime.
        if (GameState.restarted) {
            return;
        }
        long now = GameState.startTime;
        switch (id) {
            case 0:
                if (itemStates[id][0] == 0 && values[0] >= 10) {
                    itemStates[id][0] = 1;
                }
                break;
            case 1:
                if (itemStates[id][0] == 0 && values[0] >= 10) {
                    itemStates[id][0] = 1;
                }
                break;
            case 2:
                if (itemStates[id][0] == 0) {
                    // Sums values[0] within 5000 of the window's first event; 4 at time 0 and 7 at
                    // 3000 give 11 and unlock id 2, while an event after 5000 starts a new window.
                    if (tapCountA != 0 && now - lastTapTimeA <= 5000L) {
                        if ((tapCountA += values[0]) >= 10) {
                            itemStates[id][0] = 1;
                        }
                        break;
                    }
                    tapCountA = values[0];
                    lastTapTimeA = now;
                }
                break;
            case 3:
                if (itemStates[id][0] == 0) {
                    if (tapCountB != 0 && now - lastTapTimeB <= 5000L) {
                        if ((tapCountB += values[0]) >= 25) {
                            itemStates[id][0] = 1;
                        }
                        break;
                    }
                    tapCountB = values[0];
                    lastTapTimeB = now;
                }
                break;
            case 4:
                if (itemStates[id][0] == 0 && values[0] >= 40) {
                    itemStates[id][0] = 1;
                }
                break;
            case 5:
                if (itemStates[id][0] == 0) {
                    // Streak: a zero value resets progress and a nonzero one adds 1, unlocking at
                    // 5; ids 9, 16 and 25 do the same with 15, 50 and 15.
                    if (values[0] == 0) {
                        itemStates[id][1] = 0;
                        break;
                    }
                    if (itemStates[id][1] < 5) {
                        itemStates[id][1]++;
                        if (itemStates[id][1] >= 5) {
                            itemStates[id][0] = 1;
                        }
                    }
                }
                break;
            case 6:
                if (itemStates[id][0] == 0 && values[0] >= 7) {
                    itemStates[id][0] = 1;
                }
                break;
            case 7:
                if (itemStates[id][0] == 0 && values[0] >= 5) {
                    itemStates[id][0] = 1;
                }
                break;
            case 8:
                if (itemStates[id][0] == 0 && values[0] >= 7) {
                    itemStates[id][0] = 1;
                }
                break;
            case 9:
                if (itemStates[id][0] == 0) {
                    if (values[0] == 0) {
                        itemStates[id][1] = 0;
                        break;
                    }
                    if (itemStates[id][1] < 15) {
                        itemStates[id][1]++;
                        if (itemStates[id][1] == 15) {
                            itemStates[id][0] = 1;
                        }
                    }
                }
                break;
            case 10:
                // Unlocks when values[0] is 60 or less.
                if (itemStates[id][0] == 0 && values[0] <= 60) {
                    itemStates[id][0] = 1;
                }
                break;
            case 11:
                // Counts one per call up to 30; ids 13, 17, 20, 23 and 28 do the same with their
                // own limits.
                if (itemStates[id][0] == 0 && itemStates[id][1] < 30) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] == 30) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 12:
                // Progress becomes the number of the first three values that are at least 1, so
                // values needs three entries; unlock at 3. Ids 14 and 15 use six and seven
                // entries.
                if (itemStates[id][1] < 3) {
                    int reached = 0;
                    for (int i = 0; i < 3; i++) {
                        if (values[i] >= 1) {
                            reached++;
                        }
                    }
                    itemStates[id][1] = reached;
                    if (itemStates[id][1] == 3) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 13:
                if (itemStates[id][0] == 0 && itemStates[id][1] < 20) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] == 20) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 14:
                if (itemStates[id][1] < 6) {
                    int reached = 0;
                    for (int i = 0; i < 6; i++) {
                        if (values[i] >= 1) {
                            reached++;
                        }
                    }
                    itemStates[id][1] = reached;
                    if (itemStates[id][1] == 6) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 15:
                if (itemStates[id][1] < 7) {
                    int reached = 0;
                    for (int i = 0; i < 7; i++) {
                        if (values[i] >= 1) {
                            reached++;
                        }
                    }
                    itemStates[id][1] = reached;
                    if (itemStates[id][1] == 7) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 16:
                if (itemStates[id][0] == 0) {
                    if (values[0] == 0) {
                        itemStates[id][1] = 0;
                        break;
                    }
                    if (itemStates[id][1] < 50) {
                        itemStates[id][1]++;
                        if (itemStates[id][1] >= 50) {
                            itemStates[id][0] = 1;
                        }
                    }
                }
                break;
            case 17:
                if (itemStates[id][0] == 0 && itemStates[id][1] < 60) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] >= 60) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 18:
                if (itemStates[id][1] < 10000) {
                    // Adds values[0] and clamps at the goal of 10000 so the bar never overflows;
                    // id 19 adds 1 per call up to 2500.
                    itemStates[id][1] += values[0];
                    if (itemStates[id][1] >= 10000) {
                        itemStates[id][0] = 1;
                        itemStates[id][1] = 10000;
                    }
                }
                break;
            case 19:
                if (itemStates[id][1] < 2500) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] >= 2500) {
                        itemStates[id][0] = 1;
                        itemStates[id][1] = 2500;
                    }
                }
                break;
            case 20:
                if (itemStates[id][0] == 0 && itemStates[id][1] < 40) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] == 40) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 21:
                if (itemStates[id][0] == 0) {
                    itemStates[id][1] += values[0];
                    if (itemStates[id][1] >= 1000000) {
                        itemStates[id][0] = 1;
                        itemStates[id][1] = 1000000;
                    }
                }
                break;
            case 22:
                if (itemStates[id][0] == 0) {
                    // Progress is overwritten with the latest value, not accumulated.
                    itemStates[id][1] = values[0];
                    if (itemStates[id][1] >= 40) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 23:
                // Counts up to 18000, which draw divides by 3600 to compare against the goal of 5.
                if (itemStates[id][0] == 0 && itemStates[id][1] < 18000) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] == 18000) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            case 24:
                if (itemStates[id][0] == 0) {
                    for (int value : values) {
                        // Unlocks only if every value is at least 3; otherwise it returns early,
                        // skipping the total update, with nothing in itemStates changed.
                        if (value < 3) {
                            return;
                        }
                    }
                    itemStates[id][0] = 1;
                }
                break;
            case 25:
                if (itemStates[id][0] == 0) {
                    if (values[0] == 0) {
                        itemStates[id][1] = 0;
                        break;
                    }
                    if (itemStates[id][1] < 15) {
                        itemStates[id][1]++;
                        if (itemStates[id][1] == 15) {
                            itemStates[id][0] = 1;
                        }
                    }
                }
                break;
            case 26:
                if (itemStates[id][0] == 0) {
                    itemStates[id][0] = 1;
                }
                break;
            case 27:
                if (itemStates[id][0] == 0) {
                    itemStates[id][0] = 1;
                }
                break;
            case 28:
                if (itemStates[id][0] == 0 && itemStates[id][1] < 120) {
                    itemStates[id][1]++;
                    if (itemStates[id][1] == 120) {
                        itemStates[id][0] = 1;
                    }
                }
                break;
            default:
                break;
        }
        // After any change, the total is recomputed, and if it moved and the current profile is
        // enabled, the profile is made visible.
        int previousTotal = totalBonus;
        recalculateTotal();
        if (previousTotal != totalBonus && GameState.currentProfile.enabled) {
            GameState.currentProfile.visible = true;
        }
    }

    private void openDialog(int kind) {
        // Kinds 0 and 1 are confirmations whose dialog id equals the kind, kind 2 shows the
        // lastResult message only when Localization.counter is positive, kind 3 is the waiting
        // message, and kind 4 shows details for selectedItem.
        if (kind == 0) {
            GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T502"), Localization.get("T512"), new int[]{14, 15}, 0));
            return;
        }
        if (kind == 1) {
            GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T502"), Localization.get("T514"), new int[]{14, 15}, 1));
            return;
        }
        if (kind == 2) {
            if (Localization.counter > 0) {
                GameView.showOverlay(new Dialog(this, width >> 1, height / 3, Localization.get("T502"),
                        Localization.get(new StringBuffer().append("er").append(lastResult).toString()), new int[]{104}, 2));
                return;
            }
        } else {
            if (kind == 3) {
                GameView.showOverlayWithFlags(new Dialog(this, LevelTables.getValue(101), height >> 2, Localization.get("T502"), Localization.get("T314"), 0, 3), 1);
                return;
            }
            if (kind == 4) {
                GameView.showOverlay(new InfoDialog(this, width >> 1, height / 3, selectedItem, 4));
            }
        }
    }

    public final void onDialogResult(Dialog dialog, int button) {
        // Any answer closes the overlay and repaints; only button 0 of dialogs 0 and 1 starts more
        // work.
        GameView.hideOverlay();
        needsRedraw = true;
        if (dialog.id == 0) {
            if (button == 0) {
                // With the profile enabled the sequence runs as kind 1; otherwise dialog 1 asks
                // first, and confirming it runs kind 2.
                if (GameState.currentProfile.enabled) {
                    pendingPhase = 0;
                    pendingKind = 1;
                    return;
                }
                openDialog(1);
                return;
            }
        } else if (dialog.id == 1 && button == 0) {
            pendingPhase = 0;
            pendingKind = 2;
        }
    }

    public static void recalculateTotal() {
        int previousTotal = totalBonus;
        totalBonus = 0;
        int count = itemSpecs.length;
        for (int i = 0; i < count; i++) {
            if (itemStates[i][0] == 1) {
                totalBonus += itemSpecs[i][1];
            }
        }
        needsRedraw = true;
        // The list is rebuilt, and scroll reset, only when the total actually changed.
        if (previousTotal != totalBonus) {
            needsRecalc = true;
        }
    }

    /**
     * Returns "." once any key in labels reads, through Localization.getInt with the absolute
     * PlayersScreen.randomId value, as positive; when tag is "." it keeps looping, and an
     * exception returns whatever was set so far.
     */
    private static final String labelMarker(String tag) {
        String marker = "";
        try {
            int seed = PlayersScreen.randomId();
            for (int i = 0; i < labels.length; i++) {
                if (Localization.getInt(labels[i], Math.abs(seed)) > 0) {
                    marker = ".";
                    if (!".".equals(tag)) {
                        return marker;
                    }
                }
            }
        } catch (Exception e) {}
        return marker;
    }

    /**
     * Returns "." when GameState.isTampered reports true; it checks twice when tag is null and
     * once otherwise.
     */
    private static final String integrityMarker(String tag) {
        String marker = "";
        for (int i = 0; i < (tag == null ? 2 : 1); i++) {
            if (GameState.isTampered()) {
                marker = ".";
                if (!".".equals(tag)) {
                    return marker;
                }
            }
        }
        return marker;
    }
}
