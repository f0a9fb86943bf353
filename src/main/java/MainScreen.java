/*
 * Runs the front-end menu screen as a state machine whose current state is the inherited count
 * field: splash images (0), a timed loading gauge (1), the main menu (2), a settings page (3),
 * paged help pages, page 5 with an optional scrolling list of text lines, language selection (8)
 * and paged stats pages. setState switches state, resets per-state fields and loads that state's
 * layout through SpriteRenderer.loadLevelMode. draw, update, resolveValue and formatLabel then
 * paint it, using rectangles read lazily from collision-box resources and cached in fields.
 * Pointer callbacks, setAction and onWidgetAdded route input into handleMainAction,
 * handleOptionAction, handleHelpAction or handleStatsAction. Dialogs open through showMessage and
 * are answered in onDialogResult, some through a multi-tick sequence driven by dialogStep in
 * update.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MainScreen extends SelectorScreen implements CommandListener {
    /**
     * Shared by every instance and loaded at most once from /img/obsu.png, only while
     * Localization.boolD is set; it stays null if the load fails, and boolD is then cleared.
     */
    private static Image obsuImage = null;
    /**
     * One rectangle built in resolveValue for page 5 when Localization.boolLoaded is set, anchored
     * to the bottom edge. It is used both to draw frame 0 or 1 of resource 2018 and as an extra
     * hit target that maps to selection 1.
     */
    private int[][] hintRect = null;

    /**
     * Value of GameState.soundOnFlag saved by promptFriendNumber before it mutes sound;
     * onDialogResult for dialog 6 re-enables sound only when this was true.
     */
    private boolean soundWasOn;
    /**
     * Set in onEnter: when the screen is entered in state 4 it holds GameState.gameMode, otherwise
     * -1. handleHelpAction(6) then restarts that mode instead of returning to the main menu.
     */
    private int returnState;

    /**
     * Public copy of the first stats page id, filled in by the constructor.
     */
    public static int firstStatsPage;
    /**
     * Drives a deferred dialog sequence in update: -1 means idle, 0 shows overlay 11, and each
     * later tick adds one until 2, when the work chosen by dialogAction runs and the value returns
     * to -1.
     */
    private int dialogStep = -1;
    /**
     * Which work the dialogStep sequence performs when it reaches step 2: 1 and 3 read a key
     * result and report it, 2 reads a result that can chain into action 3. It is set only together
     * with dialogStep = 0.
     */
    private int dialogAction = 0;
    /**
     * Result of Input.readKey after GameState.mapIndex. showMessage(9) looks up the text key "er"
     * followed by this number, and 9191 sends sequence 2 back to dialog 1.
     */
    private static int lastResult;
    private Image splashImage;
    /**
     * Which splash image draw shows: -1 is the /prov.png image loaded in setState(0), 0 and up
     * select /img/l<n>.png. It advances every GameState.timeLimit drawn frames.
     */
    private int splashIndex = -1;
    private int frameCounter;
    /**
     * Keyboard focus on the settings page, kept in 1..4 by setAction. Entry 2 is skipped when
     * vibration is unavailable and entry 3 when there is only one language; resolveValue compares
     * it with the element's rectangle index to pick the highlighted frame.
     */
    private static int menuIndex = 1;
    /**
     * One-based index of the focused language on page 8; setState(8) seeds it from
     * GameState.settings[3] + 1.
     */
    private static int selectedLanguage = 1;
    /**
     * Number of update ticks the splash state lasts before update switches to state 1, computed in
     * setState(0).
     */
    private static int timeout = -1;
    /**
     * Set once the main menu's widgets have been created inside draw, so that block runs a single
     * time per instance.
     */
    private boolean initialized;
    private int tickCount = 0;

    private int imageBase;
    /**
     * Set when a press on the settings page lands within 10 percent points of a slider's current
     * value. onPointerMove drags only while it is set, and the release handlers for entries 9 and
     * 12 clear it.
     */
    private boolean highlightPending;

    /**
     * Language-page hit rectangles. Entry 0 is the shared back-button rectangle taken from
     * helpRects, and entries 1..n are the language slots shifted to screen coordinates; built on
     * the first paintLanguageSelect call.
     */
    private int[][] buttonRects;
    /**
     * Centre points of the language slots that hold a language, indexed like buttonRects; entry 0
     * stays null. MathUtil.nearestPointInDirection uses them for key navigation in grid mode.
     */
    private int[][] markerCenters;
    private int resourceId;
    private int offsetX;
    private int offsetY;
    private int leftArrowX;
    private int leftArrowY;
    private int rightArrowX;
    private int rightArrowY;
    /**
     * Clip rectangle of the scrolling language list as x, y, width, height. Its width leaves an
     * equal margin x0 on both sides of the screen.
     */
    private int[] panelRect;
    /**
     * In list mode of the language page, pageCount is the number of slots in the layout (rows
     * visible at once), pageWidth is the height of one slot and pageStep the vertical distance
     * between slot tops.
     */
    private int pageCount;
    private int pageWidth;
    private int pageStep;
    /**
     * Language-list scroll animation: scrollIndex is the first language in view, scrollVelocity
     * the pixels still to travel, scrollStep the current per-frame step that doubles each frame,
     * and scrollOffset the accumulated pixel offset added to the first slot's y.
     */
    private int scrollOffset;
    private int scrollVelocity;
    private int scrollIndex;
    private int scrollStep;
    /**
     * Five particle slots allocated by onCreate; the Particle objects themselves are created and
     * randomised by setState(2), animated by updateParticles and drawn by onClose.
     */
    private Particle[] particles;
    private int particleImage = -1;
    /**
     * Loading gauge: loadTicks adds GameState.endTime each update up to 2000, and loadPercent is
     * that amount scaled to 0..100.
     */
    private int loadPercent;
    private int loadTicks;
    /**
     * Rectangle caches filled on first use by resolveValue, one group per page; each stays null
     * until its page's layout is first resolved.
     */
    private int[][] gaugeRects;
    private int[][] menuRects;
    private int[][] menuIconRects;
    private int[][] helpRects;
    private int[][] optionRects;
    private int[][] levelRects;
    private int[][] levelNavRects;
    private int[][] creditsRects;
    private int[][] creditsIconRects;
    private int[][] optionsRects;
    private int[][] optionsNavRects;
    /**
     * Set by resolveValue when the settings layout is first read with a nonzero part, and cleared
     * by update; while it is set formatLabel hides every label.
     */
    private boolean menuActive;
    private int[][] sizeRects;
    /**
     * Copy of menuRects[9] (x1, y1, x2, y2) used by sliderPercent to turn a pointer x into a
     * percentage.
     */
    private int[] sliderBounds;
    /**
     * Parallel to animIds: animFrames[k] is the sinTable position used to bob the main-menu button
     * whose index is animIds[k]. The starts differ by 3 so the buttons bob out of phase.
     */
    private int[] animFrames = {0, 3, 6, 9, 12};
    private int[] animIds = {4, 5, 6, 7, 10};
    /**
     * Main-menu list used instead of fixed buttons when LevelTables.getValue(0) is not 0. Each row
     * holds a text id in column 0, an action in column 1 and an enabled flag (0 or 1) in column 2.
     */
    private ListWidget menuList;
    /**
     * Origin of the list panel recorded by resolveValue for kind 2 part 2; the clip rectangles of
     * both list painters add it to listBounds.
     */
    private int touchX;
    private int touchY;
    /**
     * Main-list slide animation: focusIndex is the first row in view, slideVelocity the pixels
     * still to travel, slideStep the step that doubles each frame, and slideOffset (vertical) or
     * slideDistance (horizontal) the accumulated offset.
     */
    private int focusIndex;
    private int slideOffset;
    private int slideDistance;
    private int slideVelocity;
    private int slideStep;
    private int visibleCount;
    private int itemHeight;
    private int itemWidth;
    private int itemSpacing;
    /**
     * Starts at 12, the number of main-menu entries the layout code loops over, and is replaced by
     * the real row count once menuList is filled.
     */
    private int menuEntryCount = 12;
    /**
     * Clip area of the main-menu list as x1, y1, x2, y2, shifted down by the extra screen height
     * beyond GameView.targetHeight.
     */
    private int[] listBounds;
    /**
     * The first three main-menu buttons, the mode buttons whose enabled state updateButtonStates
     * derives from the profile score.
     */
    private Button[] buttons;
    /**
     * Page arrows created only for the one-item-wide list in touch mode; their indices 100 and 101
     * reach handleMainAction as prevPage and nextPage.
     */
    private Button[] arrowButtons;
    /**
     * One entry per line of page 5's scrolling list: the Localization text id ("T" plus the
     * number), or -1 for the single icon line.
     */
    private int[] messageIds = {
        237, -1, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 291, 292, 252, 253
    };
    /**
     * Line kind per message line: 0 to 2 choose a line height from LevelTables values 54 to 56,
     * and 3 also chooses value 57 but draws the icon in messageIconId instead of text.
     */
    private int[] messageKinds = {
        0, 3, 1, 2, 1, 2, 1, 2, 1, 1, 2, 1, 1, 2, 1, 2, 1, 1
    };
    /**
     * Per line, the LevelTables index whose value picks the BitmapFont from GameState.stages;
     * unused for the icon line.
     */
    private int[] messageLimits = {
        61, -1, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62
    };
    /**
     * Top of the scrolling list in screen pixels; -50000 marks "not started", so the next draw
     * restarts it at the bottom edge of the list box.
     */
    private int messageY = -50000;
    /**
     * Entry 0 is rewritten by resolveValue into x, y, width, height of the list box; entry 1 keeps
     * x1, x2 form and only its width is used, to centre the icon line.
     */
    private int[][] messageBounds;
    private int messageIconId = -1;
    /**
     * Page ids for the help and stats sequences, the current position in each, and their lengths;
     * turning a page calls setState with the id at the new position.
     */
    private int[] helpPageIds = LevelTables.helpPageIds[2];
    private int helpPageCount = helpPageIds.length;
    private int helpPageIndex;
    private int[] statsPageIds = LevelTables.statsPageIds[2];
    private int statsPageCount = statsPageIds.length;
    private int statsPageIndex;



    /**
     * Publishes the first stats page id through the static field firstStatsPage.
     */
    public MainScreen() {
        firstStatsPage = statsPageIds[0];
    }



    /**
     * Allocates the five particle slots and starts in the splash state; the particles are only
     * created later, in setState(2).
     */
    public final void onCreate() {
        particles = new Particle[5];
        count = 0;
    }

    /**
     * Runs each time the screen is shown again: it records the game mode to resume when entering
     * from state 4, refreshes which menu entries are enabled, re-runs setState for the current
     * state to reload its layout and reset its fields, and plays sound 0 unless a first-run sound
     * dialog is pending.
     */
    public final void onEnter() {
        returnState = -1;

        if (count == 4) {
            returnState = GameState.gameMode;
        }

        updateButtonStates();
        setState(count);

        if (!showDialog) {
            GameState.playSound(0);
        }

    }

    /**
     * Updates the enabled flags of the mode entries. Mode entry i is enabled when the profile
     * score is at least i, so a score of 1 enables entries 0 and 1; unlocked and soundMuted then
     * force entries 1 and 2 on. Returns early while no widgets exist.
     */
    private void updateButtonStates() {
        if (itemCount == 0) {
            return;
        }
        if (LevelTables.getValue(0) == 0) {
            for (int i = 0; i < 3; i++) {

                buttons[i].enabled = GameState.currentProfile.score >= i;

            }

            if (GameState.unlocked) {
                buttons[1].enabled = true;
            }
            if (GameState.soundMuted) {
                buttons[2].enabled = true;
            }
        } else if (menuList != null) {
            // In list mode the enabled flag lives in column 2 of each row; rows 0 to 2 are the
            // first three added, items 0, 1 and 2.
            for (int i = 0; i < 3; i++) {
                menuList.rows[i][2] = (GameState.currentProfile.score >= i) ? 1 : 0;
            }
            menuList.rows[1][2] = 1;
            menuList.rows[2][2] = 1;
        }
    }

    /**
     * Paints one fixed main-menu button in state 2. Indices 100 and up (the page arrows) are
     * skipped here. mode 1 selects the highlighted frame, and entries 12 to 14 are drawn only when
     * their SocialConfig.menuSelection slot is not -1.
     */
    protected final void drawItem(Button button, int mode) {
        int index;
        if ((index = button.index) >= 100) {
            return;
        }
        if (count == 2) {
            // Any exception while checking the social entries skips this button for the current
            // frame.
            try {
    
                if (GameState.loaded && (index == 12 || index == 13 || index == 14)) {

                    if (SocialConfig.menuSelection[index - 12] != -1) {
                        if (mode == 1) {
                            SpriteRenderer.drawImage(null, button.bounds[0], button.bounds[1], 20);
                            return;
                        }
                        SpriteRenderer.drawImage(null, button.bounds[0], button.bounds[1], 20);
                    }
                    return;
                }
            } catch (Exception e) {

                return;
            }
            // Frame numbers in values[3]: 1 normal and 2 highlighted for mode buttons, 7 and 8 for
            // the other buttons. A mode button whose score requirement is unmet and whose unlock
            // flag is clear uses frame 0; for example index 2 with score 1 and soundMuted false.
            int frame = mode == 1 ? 1 : 0;

            frame++;
            if (index >= 3) {
                frame += 6;
            } else if (index > 0 && GameState.currentProfile.score < index) {
                if (index == 1 && !GameState.unlocked) {
                    frame = 0;
                } else if (index == 2 && !GameState.soundMuted) {
                    frame = 0;
                }
            }


            // Buttons listed in animIds bob vertically by getValue(31) * sinTable[frame] / 1024
            // pixels while not selected. Their phase keeps advancing even while selected and wraps
            // to 0 at the end of sinTable.
            int bounce = 0;
            int length = animIds.length;
            for (int k = 0; k < length; k++) {
                if (index == animIds[k]) {
                    if (super.selectedIndex != index) {
                        bounce = LevelTables.getValue(31) * LevelTables.sinTable[animFrames[k]] / 1024;
                    }
                    animFrames[k]++;
                    if (animFrames[k] >= LevelTables.sinTable.length) {
                        animFrames[k] = 0;
                    }
    
                }
            }

            SpriteRenderer.drawFrame(super.values[3], frame, button.bounds[0], button.bounds[1] + bounce);
            // Mode buttons show their "T"+textId label centred on the button with anchor 3,
            // horizontal and vertical centre in MIDP Graphics.
            if (index < 3) {
                int cx = button.bounds[0] + (button.bounds[2] - button.bounds[0] >> 1);
                int cy = button.bounds[1] + (button.bounds[3] - button.bounds[1] >> 1);
                GameState.stages[(index < 3) ? 0 : 1].drawText(Localization.get(new StringBuffer().append("T").append(button.textId).toString()), cx, cy, 3);
            } else {
                // Entry 11 shows obsuImage centred on the button; every other entry draws icon
                // frame index + 6 of values[3], so index 4 uses frame 10.
                if (index == 11) {
                    if (Localization.boolD) {
                        SpriteRenderer.drawImage(obsuImage, button.bounds[0] + (button.bounds[2] - button.bounds[0] >> 1), button.bounds[1] + (button.bounds[3] - button.bounds[1] >> 1) + bounce, 3);
                    }
                } else {
    
                    SpriteRenderer.drawFrame(super.values[3], index + 9 - 3, button.bounds[0], button.bounds[1] + bounce);
                }
            }
        }
    }


    /**
     * Paints the one-item-wide horizontal menu list. When the selection moves, slideVelocity gets
     * the pixel distance, and each frame moves slideStep pixels and then doubles it. For a
     * 60-pixel move the steps are 2, 4, 8, 16 and 32, and the last overshoot of 2 is subtracted so
     * the total is exactly 60.
     */
    private void paintList(ListWidget list) {
        int x = list.bounds[0];
        int y;
        int textY = (y = list.bounds[1]) + (itemHeight >> 1) + LevelTables.getValue(93);
        int halfWidth = itemWidth >> 1;
        int spacing = itemSpacing;
        int sel;
        if ((sel = list.selected) >= 0) {
            if (sel < focusIndex) {
                // slideStep restarts at 2 only when no slide is running, so a new selection during
                // a slide keeps the current speed and adds its distance to what remains.
                if (slideVelocity == 0) {
                    slideStep = 2;
                }
                if (sel - focusIndex == menuEntryCount - 1) {
                    slideVelocity += itemSpacing;
                } else {
                    slideVelocity += (focusIndex - sel) * itemSpacing;
                }
                focusIndex = sel;
            } else if (sel > focusIndex) {
                if (slideVelocity == 0) {
                    slideStep = 2;
                }

                slideVelocity -= (sel - focusIndex) * itemSpacing;
                focusIndex = sel;
            }
        }


        if (slideVelocity != 0) {
            if (slideVelocity < 0) {

                slideVelocity += slideStep;
                slideDistance -= slideStep;
                if (slideVelocity > 0) {
                    slideDistance += slideVelocity;
                    slideVelocity = 0;
                }
            } else if (slideVelocity > 0) {
                slideVelocity -= slideStep;
                slideDistance += slideStep;
                if (slideVelocity < 0) {
                    slideDistance += slideVelocity;
                    slideVelocity = 0;
                }
            }
            // The doubling happens after the move, which is what makes the slide accelerate.
            slideStep += slideStep;
        }


        // Rows are laid out left to right from the list origin plus the slide offset. Rows
        // entirely left of the clip only advance the position, and rows starting past the right
        // clip edge are not drawn.
        int top = x + slideDistance;
        SpriteRenderer.pushClip(touchX + listBounds[0], 0, listBounds[2] - listBounds[0], ((Menu) this).height);
        for (int i = 0; i < menuEntryCount; i++) {
            if (top + itemWidth <= touchX + listBounds[0]) {
                top += spacing;
            } else if (top < touchX + listBounds[2]) {
                int frame;
                // Enabled rows (flag 1) use frame 2 instead of 1 while the inherited selection
                // index is 2; disabled rows use frame 0.
                if ((frame = list.rows[i][2]) == 1 && super.selectedIndex == 2) {
                    frame++;
                }

                SpriteRenderer.drawFrame(super.values[3], frame, top, y);
                GameState.stages[0].drawText(Localization.get(new StringBuffer().append("T").append(list.rows[i][0]).toString()), top + halfWidth, textY, 3);
                top += spacing;
            }
        }

        SpriteRenderer.popClip();
    }

    /**
     * Draws main-menu widgets in state 2 only. Button 8 is hidden when Localization.boolHasNet is
     * false. A list is drawn vertically inline when LevelTables.getValue(38) is 0, otherwise as
     * the one-item-wide horizontal list by paintList.
     */
    protected final void drawWidget(Widget widget, int mode) {


        if (count == 2) {
            if (widget instanceof Button) {
                if (((Button) widget).index == 8 && !Localization.boolHasNet) {
                    return;
                }
                drawItem((Button) widget, mode);
            } else if (widget instanceof ListWidget) {
                ListWidget list = (ListWidget) widget;
                int mode1 = mode;
                ListWidget list1 = list;
                MainScreen self = this;
                if (LevelTables.getValue(38) == 0) {
                    int mode2 = mode1;
                    ListWidget list2 = list1;
                    MainScreen other = self;
                    // The vertical list shows at most visibleCount rows. Selecting above the
                    // window scrolls up by the difference; selecting below it scrolls so the
                    // selection becomes the last visible row. With 4 visible, focus 0 and
                    // selection 5, slideVelocity drops by 2 row pitches and focus becomes 2,
                    // showing rows 2 to 5.
                    int visible = self.menuEntryCount;
                    int x = list2.bounds[0];
                    int y = list2.bounds[1];

                    int centerX = x + (list2.bounds[2] - list2.bounds[0] >> 1);
                    int halfH = other.itemHeight >> 1;
                    int spacing = other.itemSpacing;
                    if (visible > other.visibleCount) {
                        visible = other.visibleCount;
                    }
                    int sel;
                    if ((sel = list2.selected) < other.focusIndex) {
                        if (other.slideVelocity == 0) {
                            other.slideStep = 2;
                        }
                        other.slideVelocity += (other.focusIndex - sel) * other.itemSpacing;
                        other.focusIndex = sel;
                    } else if (sel >= other.focusIndex + visible) {
                        if (other.slideVelocity == 0) {
                            other.slideStep = 2;
                        }

                        other.slideVelocity -= (sel - (other.focusIndex + visible) + 1) * other.itemSpacing;
                        other.focusIndex = sel - visible + 1;
                    }
                    // Same accelerating slide as in paintList: the step doubles each frame and the
                    // final overshoot is removed so the offset lands exactly.
                    if (other.slideVelocity != 0) {
                        if (other.slideVelocity < 0) {

                            other.slideVelocity += other.slideStep;
                            other.slideOffset -= other.slideStep;
                            if (other.slideVelocity > 0) {
                                other.slideOffset += other.slideVelocity;
                                other.slideVelocity = 0;
                            }
                        } else if (other.slideVelocity > 0) {
                            other.slideVelocity -= other.slideStep;
                            other.slideOffset += other.slideStep;
                            if (other.slideVelocity < 0) {
                                other.slideOffset += other.slideVelocity;
                                other.slideVelocity = 0;
                            }
                        }
                        other.slideStep += other.slideStep;
                    }
                    int top = y + other.slideOffset;
                    // Clips to the list's vertical band across the full screen width; rows above
                    // the band only advance top.
                    SpriteRenderer.pushClip(0, other.touchY + other.listBounds[1], ((Menu) other).width, other.listBounds[3] - other.listBounds[1]);
                    for (int i = 0; i < other.menuEntryCount; i++) {
                        if (top + other.itemHeight <= other.touchY + other.listBounds[1]) {
                            top += spacing;
                        } else if (top < other.touchY + other.listBounds[3]) {
                            int frame;
                            // In mode 0 no row is highlighted; otherwise the selected row gets the
                            // frame after its enabled flag.
                            if (mode2 == 0) {
                                frame = list2.rows[i][2];
                            } else {
                                frame = list2.rows[i][2] + ((sel == i) ? 1 : 0);
                            }

                            SpriteRenderer.drawFrame(((SelectorScreen) other).values[3], frame, x, top);
                            GameState.stages[0].drawText(Localization.get(new StringBuffer().append("T").append(list2.rows[i][0]).toString()), centerX, top + halfH, 3);
                            top += spacing;
                        }
                    }
                    SpriteRenderer.popClip();
                } else {
                    self.paintList(list1);
                }
            }
        }
    }

    /**
     * Paints language page 8. On first call it reads the layout from resource values[4]: layer 0
     * gives the panel size and arrow positions, layer 1 one slot per visible language. helpRects
     * must already be loaded, because slot 0 reuses its back-button rectangle.
     */
    private void paintLanguageSelect() {
        if (buttonRects == null) {
            resourceId = super.values[4];
            int[][] layout = SpriteRenderer.readCollisionBoxes(resourceId, 0);
            // Grid mode (getValue(87) == 0) centres using layout[0][0] and layout[0][1] as width
            // and height. List mode reads width and height from layout[0][2] and layout[0][3],
            // places both arrows, and clips between layout[3] and the bottom of layout[4].
            if (LevelTables.getValue(87) == 0) {
                offsetX = ((Menu) this).width - layout[0][0] >> 1;
                offsetY = ((Menu) this).height - layout[0][1] >> 1;
            } else {
                int w = layout[0][2];
                int h = layout[0][3];
                int x0 = ((Menu) this).width - w >> 1;
                int y0 = ((Menu) this).height - h >> 1;
                leftArrowX = x0 + layout[1][0];
                leftArrowY = y0 + layout[1][1];
                rightArrowX = x0 + layout[2][0];
                rightArrowY = y0 + layout[2][1];
                panelRect = new int[4];
                panelRect[0] = x0;
                panelRect[1] = y0 + layout[3][1];
                panelRect[2] = ((Menu) this).width - (x0 << 1);
                panelRect[3] = layout[4][3] - layout[3][1];
                offsetX = ((Menu) this).width - layout[0][2] >> 1;
                offsetY = ((Menu) this).height - layout[0][3] >> 1;
            }
            int[][] items = SpriteRenderer.readCollisionBoxes(resourceId, 1);
            // In list mode the slot count is the number of rows visible at once, and the first two
            // slots give the row height and the row pitch.
            if (LevelTables.getValue(87) == 1) {
                pageCount = items.length;
                pageWidth = items[0][3] - items[0][1];
                pageStep = items[1][1] - items[0][1];
            }
            int length = items.length;
            buttonRects = new int[length + 1][4];
            markerCenters = new int[length + 1][];
            for (int i = 0; i < length; i++) {
                buttonRects[i + 1][0] = items[i][0] + offsetX;
                buttonRects[i + 1][1] = items[i][1] + offsetY;
                buttonRects[i + 1][2] = items[i][2] + offsetX;
                buttonRects[i + 1][3] = items[i][3] + offsetY;
                // Only slots that hold a language get a centre point, so key navigation cannot
                // land on an empty slot.
                if (i < GameState.langCount) {
    
                    markerCenters[i + 1] = new int[]{buttonRects[i + 1][0] + (buttonRects[i + 1][2] - buttonRects[i + 1][0] >> 1),
                        buttonRects[i + 1][1] + (buttonRects[i + 1][3] - buttonRects[i + 1][1] >> 1)};
                }
            }
            buttonRects[0] = helpRects[0];
        }
        // Grid mode: the highlight follows selectedLanguage for keys or the pointer selection in
        // touch mode, and each label is the language's name centred in its slot.
        if (LevelTables.getValue(87) == 0) {
            int langCount = GameState.langCount;
            for (int i = 1; i <= langCount; i++) {
                int frame;
                if (!GameState.touchMode) {
                    frame = (selectedLanguage == i) ? 1 : 0;
                } else {
                    frame = (i == super.selectedIndex) ? 1 : 0;
                }
                SpriteRenderer.drawFrame(super.values[5], frame, buttonRects[i][0], buttonRects[i][1]);
                int cx = buttonRects[i][0] + (buttonRects[i][2] - buttonRects[i][0] >> 1);
                int cy = buttonRects[i][1] + (buttonRects[i][3] - buttonRects[i][1] >> 1);
                GameState.stages[1].drawText(Localization.langNames[i - 1], cx, cy, 3);
            }
        } else {

            // The arrows appear only when languages are hidden above (scrollIndex > 0) or below
            // (the window ends before langCount).
            if (scrollIndex > 0) {
                SpriteRenderer.drawFrame(super.values[6], 0, leftArrowX, leftArrowY);
            }
            if (scrollIndex + pageCount < GameState.langCount) {
                SpriteRenderer.drawFrame(super.values[6], 1, rightArrowX, rightArrowY);
            }
            SpriteRenderer.pushClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            MainScreen screen = this;

            int total = GameState.langCount;
            int visible = total;
            int x = screen.buttonRects[1][0];
            int y = screen.buttonRects[1][1];
            int cx = x + (screen.buttonRects[1][2] - screen.buttonRects[1][0] >> 1);

            int halfH = screen.pageWidth >> 1;
            int step = screen.pageStep;
            if (total > screen.pageCount) {
                visible = screen.pageCount;
            }
            // The same accelerating scroll as the main list, keyed on the zero-based focused
            // language: it scrolls up to reveal it, or down until it is the last visible row.
            int target = selectedLanguage - 1;
            if (target < screen.scrollIndex) {
                if (screen.scrollVelocity == 0) {
                    screen.scrollStep = 2;
                }
                screen.scrollVelocity += (screen.scrollIndex - target) * screen.pageStep;
                screen.scrollIndex = target;
            } else if (target >= screen.scrollIndex + visible) {
                if (screen.scrollVelocity == 0) {
                    screen.scrollStep = 2;
                }
                screen.scrollVelocity -= (target - (screen.scrollIndex + visible) + 1) * screen.pageStep;
                screen.scrollIndex = target - visible + 1;
            }
            if (screen.scrollVelocity != 0) {
                if (screen.scrollVelocity < 0) {
                    screen.scrollVelocity += screen.scrollStep;
                    screen.scrollOffset -= screen.scrollStep;
                    if (screen.scrollVelocity > 0) {
                        screen.scrollOffset += screen.scrollVelocity;
                        screen.scrollVelocity = 0;
                    }
                } else if (screen.scrollVelocity > 0) {
                    screen.scrollVelocity -= screen.scrollStep;
                    screen.scrollOffset += screen.scrollStep;
                    if (screen.scrollVelocity < 0) {
                        screen.scrollOffset += screen.scrollVelocity;
                        screen.scrollVelocity = 0;
                    }
                }
                screen.scrollStep += screen.scrollStep;
            }
            int top = y + screen.scrollOffset;
            // This second clip uses the same rectangle as the first, and the two popClip calls
            // below close both.
            SpriteRenderer.pushClip(screen.panelRect[0], screen.panelRect[1], screen.panelRect[2], screen.panelRect[3]);


            for (int i = 0; i < total; i++) {
                if (top + screen.pageWidth <= screen.panelRect[1]) {
                    top += step;
                } else if (top < screen.panelRect[1] + screen.panelRect[3]) {
                    int frame = (selectedLanguage - 1 == i) ? 1 : 0;
                    SpriteRenderer.drawFrame(((SelectorScreen) screen).values[5], frame, x, top);
                    GameState.stages[1].drawText(Localization.langNames[i], cx, top + halfH, 3);
                    top += step;
                }
            }
            SpriteRenderer.popClip();
            SpriteRenderer.popClip();
        }
    }

    /**
     * Paints the current state. Exceptions are printed and swallowed, so a failing frame only
     * stops painting for that frame.
     */
    public final void draw() {
        try {
    
    
            if (count == 0) {
    
                // The background colour from the "ProvColor" setting applies only to the first
                // splash image (index -1); the numbered images use black.
                int color = 0;
                if (splashIndex == -1) {
                    color = Localization.getInt("ProvColor", 0);
                }
                SpriteRenderer.clearScreen(color);
                MainScreen screen = this;
                // Numbered splash images are loaded on demand. After GameState.timeLimit drawn
                // frames the index advances and the image is dropped, so the next frame loads the
                // following one.
                if (screen.splashImage == null) {
                    screen.loadSplashImage(screen.splashIndex);
                }
                SpriteRenderer.drawImage(screen.splashImage, ((Menu) screen).width - screen.splashImage.getWidth() >> 1, ((Menu) screen).height - screen.splashImage.getHeight() >> 1, 0);
                screen.frameCounter++;
                if (screen.frameCounter >= GameState.timeLimit) {
                    screen.splashIndex++;
                    screen.frameCounter = 0;
                    screen.splashImage = null;
                }
            } else {
    
                if (count == 1) {
                    SpriteRenderer.clearScreen(0);
                }
                // The shared background image is drawn in states other than 1 and 2 when
                // LevelTables.getValue(108) is 1, before drawScene paints the state's layout.
                if (LevelTables.getValue(108) == 1 && count != 1 && count != 2) {
                    SpriteRenderer.drawImage(GameState.bgImage, 0, 0, 0);
                }
                SpriteRenderer.drawScene(this, count);
    
                // In state 2 drawScene handles the painting; this block only builds the menu
                // widgets once, from the collision boxes of resource values[0] in layer
                // GameState.scrollY.
                if (count == 2) {
                    if (this.initialized) {
                        return;
                    }
                    MainScreen screen = this;
                    screen.imageBase = ((SelectorScreen) screen).values[0];
                    int[][] boxes = SpriteRenderer.readCollisionBoxes(screen.imageBase, GameState.scrollY);
                    screen.buttons = new Button[3];
                    int count = screen.menuEntryCount;

                    // Fixed-button layout: boxes 0 to 2 become mode Buttons. Entry 8 without
                    // network support and entry 10 without Localization.boolC are still added, but
                    // parked at -100,-100 off screen.
                    if (LevelTables.getValue(0) == 0) {
                        for (int i = 0; i < count; i++) {
                            if (i < 3) {
                                screen.buttons[i] = new Button(screen, boxes[i][0], boxes[i][1], boxes[i][2] - boxes[i][0], boxes[i][3] - boxes[i][1], i, -1, 0, 0, 0, 0);
                                ((Menu) screen).insertWidget(screen.buttons[i], i);
                            } else if (i == 8 && !Localization.boolHasNet) {
                                ((Menu) screen).addItem(-100, -100, boxes[i][2] - boxes[i][0], boxes[i][3] - boxes[i][1], i);
                            } else if (i == 10 && !Localization.boolC) {
                                ((Menu) screen).addItem(-100, -100, boxes[i][2] - boxes[i][0], boxes[i][3] - boxes[i][1], i);
                            } else if (i == 11) {
                                // Entry 11 needs obsuImage; a failed load clears
                                // Localization.boolD so the entry is parked off screen and
                                // drawItem will not draw the image.
                                if (Localization.boolD && obsuImage == null) {

                                    try {
                                        obsuImage = Image.createImage("/img/obsu.png");
                                    } catch (Exception e) {

                                        Localization.boolD = false;
                                        e.printStackTrace();
                                    }
                                }
                                // Entry 11 takes its size and x from box 3 and sits at y 0.
                                if (Localization.boolD && obsuImage != null) {
                                    ((Menu) screen).addItem(boxes[3][0], 0, boxes[3][2] - boxes[3][0], boxes[3][3] - boxes[3][1], i);
                                } else {
                                    Localization.boolD = false;
                                    ((Menu) screen).addItem(-100, -100, boxes[3][2] - boxes[3][0], boxes[3][3] - boxes[3][1], i);
                                }
                            } else {
                                ((Menu) screen).addItem(boxes[i][0], boxes[i][1], boxes[i][2] - boxes[i][0], boxes[i][3] - boxes[i][1], i);
                            }
                        }
                        // When GameState.loaded is set, three extra items 12 to 14 are added at x
                        // 5 on the rows of boxes 0 to 2, sized from SocialConfig.menuOrigin.
                        if (GameState.loaded) {
                            for (int i = 0; i < 3; i++) {
                                ((Menu) screen).addItem(5, boxes[i][1], SocialConfig.menuOrigin[0], SocialConfig.menuOrigin[1], i + 12);
                            }
                        }
                    } else {
                        // List layout: the clip area comes from layer 1 of resource values[2]. i
                        // here is the extra screen height beyond GameView.targetHeight; it moves
                        // the list and arrow boxes down by the same amount.
                        screen.listBounds = SpriteRenderer.readCollisionBoxes(((SelectorScreen) screen).values[2], 1)[0];
                        int i = GameView.height - GameView.targetHeight;
                        int[] bounds = screen.listBounds;
                        bounds[1] += i;
                        bounds = screen.listBounds;
                        bounds[3] += i;
                        // Every row has the size of box 0. A vertical list shows as many rows as
                        // there are boxes, spaced by the distance between the first two; the
                        // horizontal list shows one row and steps by the full clip width.
                        screen.itemHeight = boxes[0][3] - boxes[0][1];
                        screen.itemWidth = boxes[0][2] - boxes[0][0];
                        if (LevelTables.getValue(38) == 0) {
                            screen.visibleCount = boxes.length;
                            screen.itemSpacing = boxes[1][1] - boxes[0][1];
                        } else {
                            screen.visibleCount = 1;
                            screen.itemSpacing = screen.listBounds[2] - screen.listBounds[0];
                            if (GameState.touchMode) {
                                screen.arrowButtons = new Button[2];
                                screen.arrowButtons[0] = new Button(screen, boxes[1][0], boxes[1][1] + i, boxes[1][2] - boxes[1][0], boxes[1][3] - boxes[1][1], -1, 100, -1, 0, 0, 0);
                                screen.arrowButtons[1] = new Button(screen, boxes[2][0], boxes[2][1] + i, boxes[2][2] - boxes[2][0], boxes[2][3] - boxes[2][1], -1, 101, -1, 0, 0, 0);
                                ((Menu) screen).addWidget(screen.arrowButtons[0]);
                                ((Menu) screen).addWidget(screen.arrowButtons[1]);
                            }
                        }
                        screen.menuList = new ListWidget(screen, boxes[0][0], boxes[0][1] + i, boxes[0][2] - boxes[0][0], boxes[0][3] - boxes[0][1], LevelTables.getValue(38), 0, 0, 0);
                        // Rows are added as text id then action: item 8 becomes action 9, item 9
                        // (network only) action 8, items 10 and 11 only when their flags are set.
                        // Item 3 is skipped here and appended last, so it always ends the list.
                        for (int item = 0; item < count; item++) {

                            if (item == 8) {
                                screen.menuList.addRow(315, 9);
                            } else if (item == 9) {
                                if (Localization.boolHasNet) {
                                    screen.menuList.addRow(288, 8);
                                }
                            } else if (item == 10) {
                                if (Localization.boolC) {
                                    screen.menuList.addRow(316, item);
                                }
                            } else if (item == 11) {
                                if (Localization.boolD) {
                                    screen.menuList.addRow(521, item);
                                }
                            } else if (item != 3) {
                                screen.menuList.addRow(item, item);
                            }
                        }
                        screen.menuList.addRow(3, 3);
                        // From here on the list length is the real number of rows, which the
                        // painters loop over.
                        screen.menuEntryCount = screen.menuList.rows.length;
                        ((Menu) screen).insertWidget(screen.menuList, 0);
                    }
                    // Enabled flags can only be set after the widgets exist, which is why this
                    // follows construction.
                    screen.updateButtonStates();
        
                    this.initialized = true;
                } else {
        
                    if (count != 5) {
        
                        if (count == 8) {
                            paintLanguageSelect();
                        }
                    } else {
                        // Page 5 in free mode scrolls the message lines upward. Each frame every
                        // line that overlaps the box is drawn, with anchor 17 (horizontal centre
                        // and top), and the list moves up by GameState.speedMode pixels.
                        if (GameState.freeMode) {
                            MainScreen screen = this;
                            if (messageY == -50000) {
                                screen.messageY = screen.messageBounds[0][1] + screen.messageBounds[0][3];
                            }
                            int offset = 0;
                            BitmapFont[] fonts = GameState.stages;
                            SpriteRenderer.pushClip(screen.messageBounds[0][0], screen.messageBounds[0][1], screen.messageBounds[0][2], screen.messageBounds[0][3]);
                            int length = screen.messageIds.length;
                            int step = 0;
                            for (int line = 0; line < length; line++) {
                                // A line's height depends on its kind. The running offset grows by
                                // it for every line, visible or not, so lines keep their spacing
                                // while clipped.
                                if (screen.messageKinds[line] == 0) {
                                    step = LevelTables.getValue(54);
                                } else if (screen.messageKinds[line] == 1) {
                                    step = LevelTables.getValue(55);
                                } else if (screen.messageKinds[line] == 2) {
                                    step = LevelTables.getValue(56);
                                } else if (screen.messageKinds[line] == 3) {
                                    step = LevelTables.getValue(57);
                                }

                                if (screen.messageY + offset + step >= screen.messageBounds[0][1] && screen.messageY + offset <= screen.messageBounds[0][1] + screen.messageBounds[0][3]) {
                                    if (screen.messageKinds[line] != 3) {
                                        fonts[LevelTables.getValue(screen.messageLimits[line])].drawText(Localization.get(new StringBuffer().append("T").append(screen.messageIds[line]).toString()), ((Menu) screen).width >> 1, screen.messageY + offset, 17);
                                    } else {
                                        SpriteRenderer.drawFrame(screen.messageIconId, 0, ((Menu) screen).width - (screen.messageBounds[1][2] - screen.messageBounds[1][0]) >> 1, screen.messageY + offset);
                                    }
                                }
                                offset += step;
                            }
        
                            SpriteRenderer.popClip();
                            screen.messageY -= GameState.speedMode;
                            // After the loop offset is the total list height; once the list's
                            // bottom has passed the top of the box the sentinel restarts it from
                            // the bottom.
                            if (screen.messageY + offset < screen.messageBounds[0][1]) {

                                screen.messageY = -50000;
                            }
                        }
        
                        // The extra hint button on page 5 is drawn highlighted while selection 1
                        // is active.
                        if (Localization.boolLoaded && hintRect != null) {
        
                            SpriteRenderer.drawFrame(2018, (super.selectedIndex == 1) ? 1 : 0, hintRect[0][0], hintRect[0][1]);
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * In state 2 it draws the five particles at their fixed-point positions converted to pixels.
     * Frame = frameBase + frameIndex, plus 5 when the particle moves right. The resource id comes
     * from values[8] the first time.
     */
    public final void onClose() {
        if (count == 2) {
            MainScreen screen = this;
            if (particleImage < 0) {
                screen.particleImage = ((SelectorScreen) screen).values[8];
            }
            for (int i = 0; i < 5; i++) {
                Particle p = screen.particles[i];
                Particle p1 = p;
                Particle p2 = p;
                int x = MathUtil.fromFixed(p.x);
                Particle p3 = p1;
                int y = MathUtil.fromFixed(p1.y);
                int frameOffset = 0;
                Particle p4 = p1;
                if (p1.vx > 0) {
                    frameOffset = 5;
                }
                SpriteRenderer.drawFrame(screen.particleImage, p1.frameBase + p1.frameIndex + frameOffset, x, y);
            }
        }
    }

    /**
     * Advances one tick: first the deferred dialog sequence, otherwise the splash timer, the
     * loading gauge, or main-menu upkeep.
     */
    public final void update() {
        tickCount++;
        // While a sequence runs, Dialog.dialogEnabled is false. Step 0 shows overlay 11 unless it
        // is already up, step 1 waits one more tick, and step 2 runs the action. The work
        // therefore starts on the third update, after the overlay has been shown.
        if (dialogStep >= 0) {
    
            Dialog.dialogEnabled = false; 
            if (dialogStep == 0) {
                if (!GameView.hasOverlayId(11)) {
                    showMessage(11);
                }
                dialogStep += 1;
                return;
            }
    
            if (dialogStep >= 2) {
                dialogStep = -1;
                // dialogEnabled is restored from LevelTables.getValue(78) before the action runs.
                Dialog.dialogEnabled = LevelTables.getValue(78) == 1;
                // Actions 1 and 3 read a key result, refresh the enabled entries, which may have
                // changed, and report it through message 9. GameState.ended is true only during
                // the read.
                if (dialogAction == 1) {
                    GameState.ended = true;
                    lastResult = GameState.mapIndex(lastResult = Input.readKey(true));
                    updateButtonStates();
                    GameView.hideOverlay();
                    showMessage(9);
                    GameState.ended = false;
        
                } else if (dialogAction == 2) {
                    GameState.ended = true;
                    // Action 2: 9191 returns to dialog 1, 0 restarts the sequence as action 3
                    // (ended stays true until action 3 clears it), and any other result is
                    // reported through message 9.
                    if ((lastResult = GameState.mapIndex(lastResult = Input.readKey())) != 9191) {
                        if (lastResult == 0) {
                            dialogStep = 0;
                            dialogAction = 3;
            
                        } else {
                            GameView.hideOverlay();
                            showMessage(9);
                            GameState.ended = false;
                            
                        }
        
                    } else {
        
                        GameState.ended = false;
                        GameView.hideOverlay();
                        showMessage(1);
        
                    }
                } else if (dialogAction == 3) {
                    GameState.ended = true;
                    lastResult = GameState.mapIndex(lastResult = Input.readKey(true));
                    updateButtonStates();
                    GameView.hideOverlay();
                    showMessage(9);
                    GameState.ended = false;
                    
                }
            } else {
                dialogStep += 1;
                
            }
        } else if (count == 0) {
    
            // tickCount counts every update since construction; the splash ends once it reaches
            // the timeout from setState(0).
            if (tickCount >= timeout) {
                setState(1);
            }
        } else if (count == 1) {
    
            // The gauge fills over 2000 units of GameState.endTime. The percentage uses a 12-bit
            // shift: 500 gives (500 << 12) * 100 / 2000 >> 12 = 25. The largest product, 2000 <<
            // 12 times 100, still fits in an int.
            loadTicks = (int) (loadTicks + GameState.endTime);
            if (loadTicks >= 2000) {
                loadTicks = 2000;
                loadPercent = 100;
    
                // When GameState.translated is set, the first stop is the language page. Otherwise
                // the main menu opens and the licence check picks dialog 2, or stores
                // Input.loadLicense's result and then either opens the menu or defers the sound
                // dialog through showDialog. handleOptionAction and onDialogResult repeat this
                // sequence.
                if (GameState.translated) {
        
        
                    setState(8);
                } else {
        
        
                    setState(2);
                    if (Input.checkLicense(Localization.strings, new String(Hash.keyChars[0]), Hash.keyOffset)) {
                        showMessage(2);
                    } else {
                        Localization.sizes[4] = Input.loadLicense(Localization.strings, new String(Hash.keyChars[0]), Hash.keyOffset);
                        if (GameState.loadedFromRecord) {
                            GameState.openMenu();
                        } else {
                            showDialog = true;
                        }
                    }
                }
            } else {
                loadPercent = (loadTicks << 12) * 100 / 2000 >> 12;
            }
        } else {
            // The deferred sound dialog opens once, on the first main-menu tick after showDialog
            // is set, and the background particles move every tick.
            if (count == 2) {
                if (showDialog) {
                    showMessage(3);
                    showDialog = false;
                }
                updateParticles();
            }
            menuActive = false;
        }
    }
    
    /**
     * Linear scan of the help page ids, so any help page state can be recognised.
     */
    private boolean isHelpPage(int id) {
        for (int i = 0; i < helpPageCount; i++) {
            if (id == helpPageIds[i]) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isStatsPage(int id) {
        for (int i = 0; i < statsPageCount; i++) {
            if (id == statsPageIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supplies the frame for one layout element of a given kind and part, or -1 to hide it. params
     * holds the resource id in [0] and x, y in [1] and [2], which may be rewritten in place. Some
     * parts are drawn here directly and then hidden, so the caller does not draw them again.
     */
    public final int resolveValue(int kind, int part, int value, int[] params) {
        int offX = GameState.offsetX;
        int offY = GameState.offsetY;
        int scrollY = GameState.scrollY;
        int visible = 1;
        // Loading layout: part 0 draws background frame scrollY * 2 plus 1 when the "ILANG"
        // setting is nonzero, and caches the gauge rectangle from layer scrollY + 4.
        if (kind == 1 && part == 0) {
            if (gaugeRects == null) {
                gaugeRects = SpriteRenderer.readCollisionBoxes(params[0], scrollY + 4);
                gaugeRects[0][1] += offY;
            }
            value = (scrollY << 1) + ((Localization.getInt("ILANG", 0) != 0) ? 1 : 0);
            SpriteRenderer.drawFrame(params[0], value, params[1], params[2] + offY);
            visible = 0;
        } else if (kind == 1 && part == 1) {
            SpriteRenderer.drawAnimFrame(params[0], value, gaugeRects[0][0], gaugeRects[0][1], (gaugeRects[0][2] - gaugeRects[0][0]) * loadPercent / 100, -1, -1);
            visible = 0;
        } else if (kind == 2) {
            // Main-menu layout: part 2 is shifted left by the width difference from
            // GameView.targetWidth. In list mode its position becomes the list clip origin, and
            // its frames 2 and 3 are drawn as well.
            if (part == 2) {
                params[1] -= GameView.targetWidth - GameView.width;
                SpriteRenderer.drawFrame(params[0], 0, params[1], params[2]);
                if (LevelTables.getValue(0) == 1) {
                    touchX = params[1];
                    touchY = params[2];
                    SpriteRenderer.drawFrame(params[0], 2, params[1], params[2]);
                    SpriteRenderer.drawFrame(params[0], 3, params[1], params[2]);
                }
                visible = 0;
            } else if (part == 3) {
                visible = 0;
            } else if (part == 4) {
                value = GameState.currentProfile.level;
            } else if (part == 5) {
                visible = 0;
                if (SpriteRenderer.slotImages[0] < 0) {
                    SpriteRenderer.setPrimaryImage(params[0]);
                }
    
            } else if (part == 8) {

                visible = 0;
            }
        }

        // Each page caches its rectangles on first use. Entry 0, the back button, is moved to the
        // bottom-right corner, keeping its size, with its bottom set to the screen height. The
        // other entries go through MathUtil.offsetPoints with offY (twice offY on help and stats
        // pages), and the hit boxes of layer scrollY + 2 are read relative to params[1] and
        // params[2].
        if (kind == 3 && (part == LevelTables.getValue(99)) && menuRects == null) {
            menuRects = SpriteRenderer.readCollisionBoxes(params[0], scrollY);
            menuRects[0][0] = ((Menu) this).width - (menuRects[0][2] - menuRects[0][0]);
            menuRects[0][1] = ((Menu) this).height - (menuRects[0][3] - menuRects[0][1]);
            menuRects[0][3] = ((Menu) this).height;
            MathUtil.offsetPoints(menuRects, 1, 0, offY);
            menuIconRects = SpriteRenderer.readHitBoxes(params[0], scrollY + 2, params[1], params[2]);
            menuIconRects[0][1] += offY;
            // The first slider's track is copied out before other code can move menuRects.
            sliderBounds = new int[]{menuRects[9][0], menuRects[9][1], menuRects[9][2], menuRects[9][3]};
            menuActive = (part != 0);
        } else if (kind == helpPageIds[0] && part == 0 && levelRects == null) {
            levelRects = SpriteRenderer.readCollisionBoxes(params[0], scrollY);
            levelRects[0][0] = ((Menu) this).width - (levelRects[0][2] - levelRects[0][0]);
            levelRects[0][1] = ((Menu) this).height - (levelRects[0][3] - levelRects[0][1]);
            levelRects[0][3] = ((Menu) this).height;
            MathUtil.offsetPoints(levelRects, 1, 0, offY << 1);
            levelNavRects = SpriteRenderer.readHitBoxes(params[0], scrollY + 2, params[1], params[2]);
            levelNavRects[0][1] += offY;
        } else if (kind == 5 && part == 0 && creditsRects == null) {
            // hintRect is computed from the raw rectangle before entry 0 is moved below. It is
            // dropped again whenever Localization.boolLoaded is false when the layout is first
            // read.
            creditsRects = SpriteRenderer.readCollisionBoxes(params[0], scrollY);
            if (Localization.boolLoaded) {
                if (hintRect == null) {
                    hintRect = new int[1][4];
                    hintRect[0][0] = ((Menu) this).width - creditsRects[0][2];
                    hintRect[0][1] = ((Menu) this).height - (creditsRects[0][3] - creditsRects[0][1]);
                    hintRect[0][2] = hintRect[0][0] + creditsRects[0][2] - creditsRects[0][0];
                    hintRect[0][3] = ((Menu) this).height;
                }
            } else {
                hintRect = null;
            }
            
            creditsRects[0][0] = ((Menu) this).width - (creditsRects[0][2] - creditsRects[0][0]);
            creditsRects[0][1] = ((Menu) this).height - (creditsRects[0][3] - creditsRects[0][1]);
            creditsRects[0][3] = ((Menu) this).height;
            creditsIconRects = SpriteRenderer.readHitBoxes(params[0], scrollY + 2, params[1], params[2]);
            creditsIconRects[0][1] += offY;
            // In free mode layer 4 holds the scrolling list box; entry 0 becomes x, y, width,
            // height, moved down by offY.
            if (GameState.freeMode) {
                messageBounds = SpriteRenderer.readCollisionBoxes(params[0], 4);
                messageBounds[0][2] = messageBounds[0][2] - messageBounds[0][0];
                messageBounds[0][3] = messageBounds[0][3] - messageBounds[0][1];
                messageBounds[0][1] = messageBounds[0][1] + offY;
            }
        } else if (kind == 8 && part == 0 && helpRects == null) {
            helpRects = SpriteRenderer.readCollisionBoxes(params[0], scrollY);
            helpRects[0][0] = ((Menu) this).width - (helpRects[0][2] - helpRects[0][0]);
            helpRects[0][1] = ((Menu) this).height - (helpRects[0][3] - helpRects[0][1]);
            helpRects[0][3] = ((Menu) this).height;
            MathUtil.offsetPoints(helpRects, 1, 0, offY);
            optionRects = SpriteRenderer.readHitBoxes(params[0], scrollY + 2, params[1], params[2]);
            optionRects[0][1] += offY;
        } else if (kind == statsPageIds[0] && part == 0 && optionsRects == null) {
            optionsRects = SpriteRenderer.readCollisionBoxes(params[0], scrollY);
            optionsRects[0][0] = ((Menu) this).width - (optionsRects[0][2] - optionsRects[0][0]);
            optionsRects[0][1] = ((Menu) this).height - (optionsRects[0][3] - optionsRects[0][1]);
            optionsRects[0][3] = ((Menu) this).height;
            MathUtil.offsetPoints(optionsRects, 1, 0, offY << 1);
            optionsNavRects = SpriteRenderer.readHitBoxes(params[0], scrollY + 2, params[1], params[2]);
            optionsNavRects[0][1] += offY;
        }
        // Settings-page elements cannot be placed until their rectangles exist, so they stay
        // hidden until then.
        if (kind == 3 && menuRects == null) {
            return -1;
        }
        boolean helpPage = isHelpPage(kind);
        boolean statsPage = isStatsPage(kind);
        // Parts shared by these pages: part 1 uses frame scrollY, part 3 is the back button at the
        // cached corner (highlighted for touch selection 0), part 2 is the title icon at its
        // hit-box position. On page 8 the back button is hidden when GameState.loadedFromRecord is
        // set.
        if (kind == 3 || kind == 5 || kind == 8 || helpPage || statsPage) {
            if (part == 1) {
    
                value = scrollY;
            } else if (part == 3) {
                value = (GameState.touchMode && super.selectedIndex == 0) ? 1 : 0;
                if (kind == 3) {
                    params[1] = menuRects[0][0];
                    params[2] = menuRects[0][1];
                } else if (helpPage) {
                    params[1] = levelRects[0][0];
                    params[2] = levelRects[0][1];
                } else if (kind == 5) {
                    params[1] = creditsRects[0][0];
                    params[2] = creditsRects[0][1];
                } else if (kind == 8) {
                    if (GameState.loadedFromRecord) {
                        visible = 0;
                    } else {
                        params[1] = helpRects[0][0];
                        params[2] = helpRects[0][1];
                    }
                } else if (statsPage) {
                    params[1] = optionsRects[0][0];
                    params[2] = optionsRects[0][1];
                }
            } else if (part == 2) {
                value = 0;
                if (kind == 3) {
                    params[1] = menuIconRects[0][0];
                    params[2] = menuIconRects[0][1];
                } else if (helpPage) {
                    params[1] = levelNavRects[0][0];
                    params[2] = levelNavRects[0][1];
                } else if (kind == 5) {
                    params[1] = creditsIconRects[0][0];
                    params[2] = creditsIconRects[0][1];
                } else if (kind == 8) {
                    params[1] = optionRects[0][0];
                    params[2] = optionRects[0][1];
                } else if (statsPage) {
                    params[1] = optionsNavRects[0][0];
                    params[2] = optionsNavRects[0][1];
                }
            } else if (helpPage) {
                // Help pages: part 4 highlights for selection 1, the previous arrow (part 5) is
                // hidden on the first page and the next arrow (part 6) on the last. Higher parts
                // are shifted by the global offsets.
                if (part == 4) {
                    value = (super.selectedIndex == 1) ? 1 : 0;
                } else if (part == 5) {
                    if (helpPageIndex == 0) {
                        visible = 0;
                    } else {
                        params[1] = levelRects[2][0];
                    }
                } else if (part == 6) {
                    if (helpPageIndex == helpPageCount - 1) {
                        visible = 0;
                    } else {
                        params[1] = levelRects[3][0];
                    }
                } else if (part > 6) {
                    params[1] -= offX;
                    params[2] += offY;
                }
            } else if ((((kind == 5) ? 1 : 0) & ((part == 4) ? 1 : 0)) != 0) {
                if (GameState.freeMode) {
                    messageIconId = params[0];
                    value = -1;
                } else {
                    params[1] -= offX;
                    params[2] += offY;
                }
            } else if (kind == 8 && (part == 4 || part == 5)) {
                visible = 0;
            } else if (kind == 8 && part == 6) {
                visible = 0;
            } else if (statsPage) {
                // Stats pages use the same arrow rules with parts 4 and 5. Part 6 also shows the
                // profile level as its frame.
                if (part == 4) {
                    if (statsPageIndex == 0) {
                        visible = 0;
                    } else {
                        params[1] = optionsRects[2][0];
                    }
                } else if (part == 5) {
                    if (statsPageIndex == statsPageCount - 1) {
                        visible = 0;
                    } else {
                        params[1] = optionsRects[3][0];
                    }
                } else if (part == 6) {
                    params[1] -= offX;
                    params[2] += offY;
                    
                    value = GameState.currentProfile.level;
                } else if (part == 7) {
                    params[1] -= offX;
                    params[2] += offY;
                }
            }
        }
        // Settings page: parts 4 to 7 are entries 1 to 4 at menuRects[part - 3], highlighted by
        // pointer selection in touch mode or by menuIndex otherwise. Entry 2 and its toggle (part
        // 10) are hidden when vibration is unavailable.
        if (kind == 3) {
            if (part >= 4 && part <= 7) {
                params[1] = menuRects[part - 3][0];
                params[2] = menuRects[part - 3][1];
                if (GameState.touchMode) {
                    value = (super.selectedIndex == part - 3) ? 1 : 0;
                } else {
                    value = (part - 3 == menuIndex) ? 1 : 0;
                }
                if (!GameState.vibraOn && part == 5) {
                    visible = 0;
                }
            } else if (part == 8) {
                params[1] = menuRects[10][0];
                params[2] = menuRects[10][1];
                if (GameState.touchMode) {
                    value = (super.selectedIndex == 10) ? 1 : 0;
                } else {
                    value = (10 == menuIndex) ? 1 : 0;
                }
            } else if (part == 9) {
                params[1] = menuRects[5][0];
                params[2] = menuRects[5][1];
                // Toggle frames show 0 when the setting is 1 and 1 otherwise: settings[0] for part
                // 9, settings[2] for part 10, settings[1] for part 12.
                value = (GameState.settings[0] == 1) ? 0 : 1;
            } else if (part == 10) {
                params[1] = menuRects[6][0];
                params[2] = menuRects[6][1];
                value = (GameState.settings[2] == 1) ? 0 : 1;
                if (!GameState.vibraOn) {
                    visible = 0;
                }
            } else if (part == 11) {
                // Part 11 draws both sliders directly, in fast mode only: the track (frame 1),
                // then the knob (frame 2 when its setting is on, 3 when off) at (track width -
                // knob width) * percent / 100. A 120-pixel track, 20-pixel knob and 50 percent put
                // the knob 50 pixels in.
                if (sizeRects == null) {
                    sizeRects = SpriteRenderer.readCollisionBoxes(params[0], 0);
                }
                if (GameState.fastMode) {
                    params[1] = menuRects[9][0];
                    params[2] = menuRects[9][1];
                    SpriteRenderer.drawFrame(params[0], 1, params[1], params[2]);
                    int frame1 = (GameState.settings[0] == 1) ? 2 : 3;
                    int dx = (menuRects[9][2] - menuRects[9][0] - sizeRects[1][2]) * GameState.settings[4] / 100;
                    SpriteRenderer.drawFrame(params[0], frame1, params[1] + dx, params[2]);
                    params[1] = menuRects[12][0];
                    params[2] = menuRects[12][1];
                    SpriteRenderer.drawFrame(params[0], 1, params[1], params[2]);
                    value = (GameState.settings[1] == 1) ? 2 : 3;
                    int dx2 = (menuRects[12][2] - menuRects[12][0] - sizeRects[1][2]) * GameState.settings[5] / 100;
                    SpriteRenderer.drawFrame(params[0], value, params[1] + dx2, params[2]);
                }
                visible = 0;
            } else if (part == 12) {
                params[1] = menuRects[11][0];
                params[2] = menuRects[11][1];
                value = (GameState.settings[1] == 1) ? 0 : 1;
            }
        }
        if (visible == 0) {
            value = -1;
        }
        return value;
    }

    /**
     * Supplies one text element of a layout. params[0] is the font index into GameState.stages,
     * params[1] a text id (set to -1 to hide), params[2] and params[3] the position. The return
     * value is computed text, or null.
     */
    public final String formatLabel(int kind, int part, int[] params) {
        String text = null;
        // Font index 2 is always replaced by font 4.
        if (params[0] == 2) {
            params[0] = 4;
        }

        // Elements whose params[5] is neither 1 nor 4 are shifted left by GameState.offsetX.
        if ((params[5] != 1) && params[5] != 4) {
            params[2] -= GameState.offsetX;
        }

        // All labels are hidden while menuActive is set or the settings rectangles are not yet
        // loaded.
        if (menuActive || (kind == 3 && menuRects == null)) {
            params[1] = -1;
        } else {
            if (!GameState.vibraOn && params[1] == 9) {
                params[1] = -1;
                return null;
            }

            boolean statsPage = isStatsPage(kind);
            if (kind == 2 && part == 0) {

                text = GameState.currentProfile.name;
                params[2] += GameState.offsetX;
            } else if (kind == 3 && part >= 1 && part <= 4) {
                // Settings labels are centred in their rectangles, vertically by line height: a
                // rectangle from y 100 to 140 with a 16-pixel line gives y 112.
                params[2] = menuRects[part][0] + (menuRects[part][2] - menuRects[part][0] >> 1);
                params[3] = menuRects[part][1] + (menuRects[part][3] - menuRects[part][1] - GameState.stages[params[0]].getLineHeight() >> 1);
            } else if (kind == 3 && part == 5) {
                // The entries at menuRects[7] and [8] appear only when LevelTables.getValue(90) is
                // nonzero; the first then shows text id 186, the second the profile name.
                if (LevelTables.getValue(90) == 0) {
                    text = null;
                    params[1] = -1;
                } else {
                    params[0] = 4;
                    params[1] = 186;
                    params[2] = menuRects[7][0];
                    params[3] = menuRects[7][1] + (menuRects[7][3] - menuRects[7][1] - GameState.stages[params[0]].getLineHeight() >> 1);
                }
            } else if (kind == 3 && part == 6) {
                if (LevelTables.getValue(90) == 0) {
                    text = null;
                    params[1] = -1;
                } else {
                    params[0] = 4;
                    params[2] = menuRects[8][0];
                    params[3] = menuRects[8][1] + (menuRects[8][3] - menuRects[8][1] - GameState.stages[params[0]].getLineHeight() >> 1);
                    text = GameState.currentProfile.name;
                }
            } else if (kind == 3 && part == 7) {
                params[2] = menuRects[10][0] + (menuRects[10][2] - menuRects[10][0] >> 1);
                params[3] = menuRects[10][1] + (menuRects[10][3] - menuRects[10][1] - GameState.stages[params[0]].getLineHeight() >> 1);
            } else if (isHelpPage(kind) && part == 1) {
    
    
                // Page counter, one-based: index 0 of 3 pages reads "1 / 3".
                text = new StringBuffer().append(Integer.toString(helpPageIndex + 1)).append(" / ").append(Integer.toString(helpPageCount)).toString();
            } else if (statsPage && part == 1) {
    
    
                text = new StringBuffer().append(Integer.toString(statsPageIndex + 1)).append(" / ").append(Integer.toString(statsPageCount)).toString();
            } else {
                if (statsPage && part == 2) {
        
            
                    text = GameState.currentProfile.name;
                } else if (statsPage && statsPageIndex == 0 && part == 9) {
            
                    // The progress title uses key T106 plus storyProgress / 40, so progress 85
                    // picks T108.
                    text = Localization.get(new StringBuffer().append("T").append(106 + GameState.storyProgress / 40).toString());
                } else if (statsPage && statsPageIndex == 0 && part == 10) {
                    
                    text = MathUtil.formatDayTime(GameState.storySeconds);
                } else if (statsPage && statsPageIndex == 0 && part == 11) {
                    
                    text = Integer.toString(GameState.score);
                } else if (statsPage && statsPageIndex == 0 && part == 12) {
            
                    // Percentages use fixed totals of 64 purchases and 40 puzzles: 16 purchases
                    // read "25%", and 10 puzzles also read "25%".
                    text = new StringBuffer().append(Integer.toString(GameState.player.purchaseCount * 100 / 64)).append("%").toString();
                } else if (statsPage && statsPageIndex == 0 && part == 13) {
                    
                    text = Integer.toString(GameState.excellentCount);
                } else if (statsPage && statsPageIndex == 0 && part == 14) {
            
                    text = Integer.toString(GameState.goodCount);
                } else if (statsPage && statsPageIndex == 0 && part == 15) {
            
                    text = Integer.toString(GameState.passedCount);
                } else if (statsPage && statsPageIndex == 1 && part == 8) {
                    
                    text = MathUtil.formatDayTime(GameState.lastEndless);
                } else if (statsPage && statsPageIndex == 1 && part == 9) {
    
                    text = Integer.toString(GameState.bonus);
                } else if (statsPage && statsPageIndex == 1 && part == 10) {
            
                    text = Integer.toString(GameState.bestEndlessScore);
                } else if (statsPage && statsPageIndex == 2 && part == 8) {
            
            
                    text = MathUtil.formatDayTime(GameState.puzzleSeconds);
                } else if (statsPage && statsPageIndex == 2 && part == 9) {
            
                    text = Integer.toString(GameState.combo);
                } else if (statsPage && statsPageIndex == 2 && part == 10) {
    
                    text = new StringBuffer().append(Integer.toString(GameState.puzzlesPlayed * 100 / 40)).append("%").toString();
                }
                // Only the elements that reach this branch are moved down by GameState.offsetY.
                params[3] += GameState.offsetY;
            }
            // In free mode the scrolling list draws page 5's text itself, so every label after
            // part 0 is hidden.
            if (kind == 5 && GameState.freeMode && part > 0) {
                text = null;
                params[1] = -1;
            }
        }
        return text;
    }

    /**
     * Gives a particle a random drift. Each speed component is a fixed-point pixel value of
     * size/128 + random(size/32), with a random sign. The particle starts up to 50 pixels beyond
     * the side it moves away from, at a random height.
     */
    private void resetParticle(Particle p) {
        int vx = MathUtil.toFixed((((Menu) this).width >> 7) + MathUtil.randomBelow(((Menu) this).width >> 5));
        if (MathUtil.randomBelow(20) < 10) {
            vx = -vx;
        }
        int x0;
        if (vx > 0) {
            x0 = -MathUtil.toFixed(MathUtil.randomBelow(50));
        } else {
            x0 = MathUtil.toFixed(((Menu) this).width + MathUtil.randomBelow(50));
        }
        int vy = MathUtil.toFixed((((Menu) this).height >> 7) + MathUtil.randomBelow(((Menu) this).height >> 5));
        if (MathUtil.randomBelow(20) < 10) {
            vy = -vy;
        }
        int y0 = MathUtil.toFixed(MathUtil.randomBelow(((Menu) this).height));
        int unit = MathUtil.toFixed(1);
        // length is the speed in whole pixels, so frameTime = toFixed(4000 / length) / 1000:
        // faster particles change frames sooner.
        int dirX = MathUtil.fromFixed(MathUtil.fixedMul(vx, unit));
        int dirY = MathUtil.fromFixed(MathUtil.fixedMul(vy, unit));
        int length = MathUtil.isqrt(dirX * dirX + dirY * dirY);
        // frameBase picks one of three frame sets: 0, 10 or 20.
        int base = MathUtil.randomBelow(3) * 10;
        int time = MathUtil.toFixed(4000 / length) / 1000;
        int frames = 5;
        int spare1 = 0;
        int spare2 = 0;
        int vyCopy = vy;
        int vxCopy = vx;
        int y0Copy = y0;
        int x0Copy = x0;
        p.x = x0Copy;
        p.y = y0Copy;
        p.vx = vxCopy;
        p.vy = vyCopy;
        p.ax = 0;
        p.ay = 0;
        p.frameBase = base;
        p.frameCount = frames;
        p.frameIndex = 0;
        p.frameTime = time;
    }
    
    /**
     * Moves every particle by the elapsed time: GameState.endTime is turned into fixed-point
     * seconds (50 becomes toFixed(50) / 1000), velocity and acceleration are integrated, and the
     * frame advances each time frameTimer passes frameTime.
     */
    private void updateParticles() {
        int step = MathUtil.toFixed((int) GameState.endTime) / 1000;
        for (int i = 0; i < 5; i++) {
            Particle p = particles[i];
            Particle p1 = p;
            int dt = step;
            Particle p2 = p;
            p.x = p2.x + MathUtil.fixedMul(p2.vx, dt);
            p2.y += MathUtil.fixedMul(p2.vy, dt);
            p2.vx += MathUtil.fixedMul(p2.ax, dt);
            p2.vy += MathUtil.fixedMul(p2.ay, dt);
            p2.spin -= MathUtil.fixedMul(0, dt);
            p2.frameTimer += dt;
            if (p2.frameTimer >= p2.frameTime) {
                p2.frameTimer -= p2.frameTime;
                p2.frameIndex++;
                if (p2.frameIndex >= p2.frameCount) {
                    p2.frameIndex = 0;
                }
            }
            p2.age += dt;
            Particle p3 = p1;
            int x = MathUtil.fromFixed(p1.x);
            Particle p4 = p1;
            int y = MathUtil.fromFixed(p1.y);
            // Respawn particles that drift well outside the screen
            if (x < -50 || y < -50 || x > ((Menu) this).width + 50 || y > ((Menu) this).height + 50) {
                resetParticle(p1);
            }
        }
    }

    /**
     * Loads /img/l<index>.png. On failure the error is printed and splashImage keeps its value.
     */
    private void loadSplashImage(int index) {
        try {
            splashImage = Image.createImage(new StringBuffer().append("/img/l").append(Integer.toString(index)).append(".png").toString());
        } catch (Exception ex) {
            Exception ex2 = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Turns a pointer x into 0..100 along the slider track, clamping at both ends: a track from 40
     * to 140 gives 50 at x 90 and 100 at any x beyond 140.
     */
    private int sliderPercent(int x) {
        if (x < sliderBounds[0]) {
            x = sliderBounds[0];
        }
        int rel = x - sliderBounds[0];
        int total = sliderBounds[2] - sliderBounds[0];
        if (rel > total) {
            rel = total;
        }
        return rel * 100 / total;
    }

    /**
     * Sets the inherited selection from a pointer position in the current state, clearing it for
     * entries that are hidden, and vibrates when anything is hit.
     */
    public final void updateHover(int x, int y) {
        if (count == 2) {
            super.updateHover(x, y);
            if (super.selectedIndex == 8 && !Localization.boolHasNet) {
                super.selectedIndex = -1;
            }
            if (GameState.loaded) {
                if ((super.selectedIndex == 12 && SocialConfig.menuSelection[0] == -1) || (super.selectedIndex == 13 && SocialConfig.menuSelection[1] == -1) || (super.selectedIndex == 14 && SocialConfig.menuSelection[2] == -1)) {
                    super.selectedIndex = -1;
                }
            }
        } else if (count == 3) {
            // Settings page: entry 3 does not count with a single language, nor entry 2 without
            // vibration. A press on a slider arms dragging only within 10 points of its value:
            // with settings[4] at 50, a press mapping to 55 gives diff -5 and arms it.
            super.selectedIndex = SpriteRenderer.findBestMatch(menuRects, x, y);
            if (GameState.langCount == 1 && super.selectedIndex == 3) {
                super.selectedIndex = -1;
            }
            if (!GameState.vibraOn && super.selectedIndex == 2) {
                super.selectedIndex = -1;
            }
            int sv;
            int diff;
            if (super.selectedIndex == 9) {
                if (GameState.fastMode && GameState.settings[0] == 1) {
                    sv = sliderPercent(x);
                    if ((diff = GameState.settings[4] - sv) > -10 && diff < 10) {
                        highlightPending = true;
                    }
                }
            } else if (super.selectedIndex == 12 && GameState.fastMode && GameState.settings[1] == 1) {
                sv = sliderPercent(x);
                diff = GameState.settings[5] - sv;
                if (diff > -10 && diff < 10) {
                    highlightPending = true;
                }
            }
        } else if (isHelpPage(count)) {
            super.selectedIndex = SpriteRenderer.findBestMatch(levelRects, x, y);
            if (super.selectedIndex == 2) {
                if (count == helpPageIds[0]) {
                    super.selectedIndex = -1;
                }
                handleHelpAction(1);
            } else if (super.selectedIndex == 3) {
                if (count == helpPageIds[helpPageCount - 1]) {
                    super.selectedIndex = -1;
                }
                handleHelpAction(0);
            }
        } else if (count == 5) {
            super.selectedIndex = SpriteRenderer.findBestMatch(creditsRects, x, y);
            if (super.selectedIndex == -1 && Localization.boolLoaded && hintRect != null) {
                super.selectedIndex = (SpriteRenderer.findBestMatch(hintRect, x, y) == 0) ? 1 : -1;
            }
        } else if (count == 6 || count == 7) {
    
        } else if (count == 8) {
            // Page 8 tests the back button first, then the language slots. Slot 0 repeats the back
            // button, so it is ignored when GameState.loadedFromRecord is set, as is the back
            // button itself.
            super.selectedIndex = SpriteRenderer.findBestMatch(helpRects, x, y);
            if (super.selectedIndex < 0) {
                super.selectedIndex = SpriteRenderer.findBestMatch(buttonRects, x, y);
            }
            if (super.selectedIndex == 0 && GameState.loadedFromRecord) {
                super.selectedIndex = -1;
            }
        } else if (isStatsPage(count)) {
            super.selectedIndex = SpriteRenderer.findBestMatch(optionsRects, x, y);
            if (super.selectedIndex == 2) {
                if (count == statsPageIds[0]) {
                    super.selectedIndex = -1;
                }
                handleStatsAction(1);
            } else if (super.selectedIndex == 3) {
                if (count == statsPageIds[statsPageCount - 1]) {
                    super.selectedIndex = -1;
                }
                handleStatsAction(0);
            }
        }
        if (super.selectedIndex >= 0) {
            GameState.vibrate();
        }
    }

    /**
     * While dragging is armed, moving over a slider writes its new percentage through
     * GameState.setSettings, keeping the other three values.
     */
    public final void onPointerMove(int x, int y) {
        if (count == 3 && highlightPending) {
            if (super.selectedIndex == 9) {
                GameState.setSettings(GameState.settings[0] == 1, GameState.settings[1] == 1, sliderPercent(x), GameState.settings[5]);
            } else if (super.selectedIndex == 12) {
                GameState.setSettings(GameState.settings[0] == 1, GameState.settings[1] == 1, GameState.settings[4], sliderPercent(x));
            }
        }
    }

    /**
     * A release acts only when it lands on the same target as the press, otherwise the selection
     * is dropped; the selection is cleared at the end in every state.
     */
    public final void onPointerRelease(int x, int y) {
        if (count == 2) {
            super.onPointerRelease(x, y);
            if (super.selectedIndex == 8 && !Localization.boolHasNet) {
                super.selectedIndex = -1;
            }
        } else if (count == 3) {
            int hit;
            if ((hit = SpriteRenderer.findBestMatch(menuRects, x, y)) != super.selectedIndex) {
                super.selectedIndex = -1;
            }
            if (super.selectedIndex != -1) {
                handleOptionAction(super.selectedIndex);
            }
        } else if (isHelpPage(count)) {
            int hit;
            if ((hit = SpriteRenderer.findBestMatch(levelRects, x, y)) != super.selectedIndex) {
                super.selectedIndex = -1;
            }
            if (super.selectedIndex == 0) {
                handleHelpAction(6);
            } else if (super.selectedIndex == 1) {
                handleHelpAction(8);
            }
        } else if (count == 5) {
            int hit;
            if ((hit = SpriteRenderer.findBestMatch(creditsRects, x, y)) == -1 && Localization.boolLoaded && hintRect != null) {
                hit = (SpriteRenderer.findBestMatch(hintRect, x, y) == 0) ? 1 : -1;
            }
            if (hit != super.selectedIndex) {
                super.selectedIndex = -1;
            }
            // Page 5: target 0 either opens the "DDMGU" address and ends the app (when
            // GameState.confirmed is set) or shows message 4; target 1 calls
            // Localization.verifyServer.
            if (super.selectedIndex == 0) {
                if (GameState.confirmed) {
                    GameState.ended = true;
                    GameState.blocked = true;
                    GameView.openUrl(Localization.get("DDMGU"));
                    Gamelet.instance.destroyApp(false);
                } else {
                    showMessage(4);
                }
            } else if (super.selectedIndex == 1) {
                Localization.verifyServer();
            }
        } else if (count == 8) {
    
            // Page 8: the back button leads to settings unless this is the first-run flow. Slot s
            // maps to language s - 1 + scrollIndex: slot 2 with scrollIndex 3 sends action 154,
            // language 4 counting from 0.
            if (super.selectedIndex == 0) {
                if (!GameState.translated) {
                    setState(3);
                }
            } else if (super.selectedIndex > 0 && super.selectedIndex + scrollIndex <= GameState.langCount) {
                handleOptionAction(super.selectedIndex - 1 + scrollIndex + 150);
            }
        } else if (isStatsPage(count)) {
            int hit;
            if ((hit = SpriteRenderer.findBestMatch(optionsRects, x, y)) != super.selectedIndex) {
                super.selectedIndex = -1;
            }
            if (super.selectedIndex == 0) {
                handleStatsAction(6);
            } else if (super.selectedIndex == 1) {
                handleStatsAction(8);
            }
        }
        super.selectedIndex = -1;
    }

    /**
     * Activates a main-menu widget: a button passes its index, a list passes its selected row's
     * action column, or -1 when the row is disabled or nothing is selected.
     */
    public final void onWidgetAdded(Widget widget) {
        if (count == 2) {
            MainScreen screen;
            int action;
            if (widget instanceof Button) {
                if (super.selectedIndex == 8 && !Localization.boolHasNet) {
                    return;
                }
                screen = this;
                action = widget.index;
            } else {
                if (!(widget instanceof ListWidget)) {
                    return;
                }
                screen = this;
                ListWidget list;
                action = (list = (ListWidget) widget).selected >= 0 && list.rows[list.selected][2] == 1 ? list.rows[list.selected][1] : -1;
            }
            screen.handleMainAction(action);
        }
    }

    /**
     * Handles a key in states other than the main menu, which uses the superclass. The key goes
     * through Gamelet.canvas.mapKeyToAction; 6 is back, 4 activates and 2 and 3 move. super.action
     * is reset so the key is handled once.
     */
    public final void setAction(int action) {
        if (count == 2) {
            super.setAction(action);
        } else {
            int key = Gamelet.canvas.mapKeyToAction(action);
            MainScreen screen = this;
            if (screen.count != 2) {
                if (screen.count == 3) {
                    if (key == 6) {
                        GameState.vibrate();
                        screen.handleOptionAction(0);
                    }
                    // Focus skips hidden entries: with vibration off and one language, key 3 from
                    // entry 1 goes to 2, then 3, and stops at 4.
                    if (key == 3 && menuIndex < 4) {
                        menuIndex++;
                        if (!GameState.vibraOn && menuIndex == 2) {
                            menuIndex++;
                        }
                        if (GameState.langCount == 1 && menuIndex == 3) {
                            menuIndex++;
                        }
                    } else if (key == 2 && menuIndex > 1) {
                        menuIndex--;
                        if (GameState.langCount == 1 && menuIndex == 3) {
                            menuIndex--;
                        }
                        if (!GameState.vibraOn && menuIndex == 2) {
                            menuIndex--;
                        }
                    }
                    if (key == 4) {
                        GameState.vibrate();
                        screen.handleOptionAction(menuIndex);
                    }
                } else if (screen.isHelpPage(screen.count)) {
                    screen.handleHelpAction(key);
                    
                } else if (screen.count == 5) {
                    if (key == 6) {
                        GameState.vibrate();
                        screen.setState(4);
        
                    } else if (Localization.boolLoaded && key == 8) {
                        GameState.vibrate();
                        Localization.verifyServer();
                        
                    }
                } else if (screen.isStatsPage(screen.count)) {
                    screen.handleStatsAction(key);
        
                } else if (screen.count == 8) {
        
                    if (key == 6) {
        
                        if (!GameState.loadedFromRecord) {
                            GameState.vibrate();
                            screen.setState(3);
    
                        }
                    } else if (key == 4) {
                        GameState.vibrate();
                        screen.handleOptionAction(150 + selectedLanguage - 1);
    
                    } else if (LevelTables.getValue(87) == 0) {
                        selectedLanguage = MathUtil.nearestPointInDirection(selectedLanguage, key, screen.markerCenters, new int[]{1, 1, 1, 1});
        
                    } else if (key == 3 && selectedLanguage < GameState.langCount) {
                        selectedLanguage++;
            
                    } else if (key == 2 && selectedLanguage > 1) {
                        selectedLanguage--;
            
                    }
                }
            }
            super.action = 0;
        }
    }

    /**
     * Runs a main-menu action. Actions 1 and 2 are gated by score (above 0 and above 1) unless
     * their unlock flag is set; when gated, they show purchase messages 12 or 13 after
     * GameState.v100SmsSent, or information messages 4 or 5 before it.
     */
    private void handleMainAction(int action) {
        if (action == 0) {
            GameState.startMode(action);
            return;
        }
        if (action == 1) {
            if (GameState.currentProfile.score <= 0 && !GameState.unlocked) {
                if (GameState.v100SmsSent) {
                    showMessage(12);
                } else {
                    showMessage(4);
                }
            } else if (GameState.endlessGame != null || GameState.endlessData != null) {
                showMessage(0);
            } else {
                GameState.startMode(action);
            }
            return;
        }
        if (action == 2) {
            if (GameState.currentProfile.score <= 1 && !GameState.soundMuted) {
                if (GameState.v100SmsSent) {
                    showMessage(13);
                } else {
                    showMessage(5);
                }
            } else {
                GameState.startMode(action);
            }
            return;
        }
        if (action == 3) {
            if (Localization.counter != 0 && GameState.dirtyFlag) {
                showMessage(10);
            } else {
                showMessage(1);
            }
            return;
        }
        if (action == 4) {
            setState(3);
            return;
        }
        if (action == 5) {
            setState(4);
            return;
        }
        if (action == 6) {
            GameView.setPendingScreen(GameState.shop);
            return;
        }
        if (action == 7) {
            if (GameState.globalScrEnabled) {
                showMessage(17);
            } else {
                GameView.setPendingScreen(GameState.stats);
            }
            return;
        }
        if (action == 8 && Localization.boolHasNet) {
            String url = Localization.get("DMGU");
            // getInt defaults to 1, so a label with no stored value counts as nonzero; "DMGU" is
            // used only when every label is stored with a value of 0 or less, otherwise "DDMGU".
            int allZero = 1;
            for (int i = 0; i < AchievementsScreen.labels.length; i++) {
                if (Localization.getInt(AchievementsScreen.labels[i], 1) > 0) {
                    allZero = 0;
                }
            }
            if (allZero == 0) {
                url = Localization.get("DDMGU");
            }
            // The app is destroyed only when GameView.openUrl reports success; the same holds for
            // entries 11, 12 to 14 and dialog 17.
            if (GameView.openUrl(url)) {
                Gamelet.instance.destroyApp(true);
            }
            return;
        }
        if (action == 11 && Localization.boolD) {
            String url;
            if ((url = Input.homeWebUrl()) != null && GameView.openUrl(url)) {
                Gamelet.instance.destroyApp(false);
            }
            return;
        }
        if (GameState.loaded && (action == 12 || action == 13 || action == 14)) {
            String url;
            if ((url = Localization.get(new StringBuffer().append("SOCIALNET_").append(action - 12).toString())) != null && GameView.openUrl(url)) {
                Gamelet.instance.destroyApp(false);
            }
            return;
        }
        if (action == 9) {
            GameState.openMenu();
            return;
        }
        if (action == 10 && Localization.boolC) {
            showMessage(6);
            return;
        }
        if (action == 100) {
            menuList.prevPage();
        } else if (action == 101) {
            menuList.nextPage();
        }
    }

    /**
     * Runs a settings-page action. Toggles flip one setting and pass the rest through unchanged.
     * Actions 9 and 12 end a slider drag by writing the current values once.
     */
    private void handleOptionAction(int action) {
        if (action == 0) {
            setState(2);
            GameState.saveProfile(GameState.currentSlot);
            return;
        }
        if (action == 1) {
            GameState.setSettings(GameState.settings[0] != 1, GameState.settings[1] == 1, GameState.settings[4], GameState.settings[5]);
            return;
        }
        if (action == 2) {
            GameState.setVibration(GameState.settings[2] != 1);
            return;
        }
        if (action == 3) {
            setState(8);
            return;
        }
        if (action == 4) {
            GameState.openMenu();
            return;
        }
        if (action == 9) {
            if (highlightPending) {
                GameState.setSettings(GameState.settings[0] == 1, GameState.settings[1] == 1, GameState.settings[4], GameState.settings[5]);
                highlightPending = false;
            }
            return;
        }
        if (action == 10) {
            GameState.setSettings(GameState.settings[0] == 1, GameState.settings[1] != 1, GameState.settings[4], GameState.settings[5]);
            return;
        }
        if (action == 12) {
            if (highlightPending) {
                GameState.setSettings(GameState.settings[0] == 1, GameState.settings[1] == 1, GameState.settings[4], GameState.settings[5]);
                highlightPending = false;
            }
            return;
        }
        // Actions from 150 on pick a language by index
        if (action >= 150) {
            // The choice is applied, and the profile saved, only when it differs from the current
            // language and more than one language exists; otherwise settings[3] is put back.
            byte savedLang = GameState.settings[3];
            GameState.settings[3] = (byte) (action - 150);
            if (savedLang != GameState.settings[3] && GameState.langCount > 1) {
                GameState.setLanguage(GameState.settings[3]);
                GameState.saveProfile(GameState.currentSlot);
            } else {
                GameState.settings[3] = savedLang;
            }
            // In the first-run flow the language page leads on to the main menu with the licence
            // check; otherwise it returns to settings.
            if (GameState.translated) {
                GameState.translated = false;
                setState(2);
                if (Input.checkLicense(Localization.strings, new String(Hash.keyChars[0]), Hash.keyOffset)) {
                    showMessage(2);
                } else {
                    Localization.sizes[4] = Input.loadLicense(Localization.strings, new String(Hash.keyChars[0]), Hash.keyOffset);
                    if (GameState.loadedFromRecord) {
                        GameState.openMenu();
                    } else {
                        showDialog = true;
                    }
                }
            } else {
                setState(3);
            }
        }
    }

    /**
     * Help-page actions: 6 goes back, 8 opens page 5, and 0 and 1 move one page forward or back
     * with clamping. When a return mode is set, count is set to 2 directly instead of through
     * setState, so no main-menu layout is loaded before the mode starts.
     */
    private void handleHelpAction(int action) {
        if (action == 6) {
            GameState.vibrate();
            MainScreen screen = this;
            if (screen.returnState >= 0) {
                count = 2;
                GameState.startMode(screen.returnState);
            } else {
                screen.setState(2);
            }
        } else if (action == 8) {
            GameState.vibrate();
            setState(5);
        } else if (action == 0) {
            GameState.vibrate();
            if (helpPageIndex < helpPageCount - 1) {
                helpPageIndex++;
            }
            setState(helpPageIds[helpPageIndex]);
        } else if (action == 1) {
            GameState.vibrate();
            if (helpPageIndex > 0) {
                helpPageIndex--;
            }
            setState(helpPageIds[helpPageIndex]);
        }
    }

    /**
     * Stats actions mirror the help pages without the return-mode case. Page turns do not vibrate
     * here, unlike the help pages.
     */
    private void handleStatsAction(int action) {
        if (action == 6) {
            GameState.vibrate();
            GameState.openMenu();
        } else if (action == 0) {
            if (statsPageIndex < statsPageCount - 1) {
                statsPageIndex++;
            }
            setState(statsPageIds[statsPageIndex]);
        } else if (action == 1) {
            if (statsPageIndex > 0) {
                statsPageIndex--;
            }
            setState(statsPageIds[statsPageIndex]);
        }
    }

    /**
     * Opens a dialog. Most are centred at half width and one third height, with title and body
     * texts from Localization and button text ids. onDialogResult later switches on dialog.id,
     * using the same numbers as the last constructor argument in each branch.
     */
    private void showMessage(int id) {
        if (id == 0) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get(new StringBuffer().append("T").append(LevelTables.getValue(47)).toString()), Localization.get("T115"), new int[]{116, 117, 105}, LevelTables.getValue(24), 0));
        } else if (id == 1) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T3"), Localization.get("T13"), new int[]{14, 15}, 1));
        } else if (id == 3) {
            // Dialogs 2 and 3 first make sure a primary sprite image is set, using image 7 when
            // none is.
            if (SpriteRenderer.slotImages[0] < 0) {
                SpriteRenderer.setPrimaryImage(7);
            }
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T111"), Localization.get("T520"), new int[]{14, 15}, 3));
        } else if (id == 2) {
            if (SpriteRenderer.slotImages[0] < 0) {
                SpriteRenderer.setPrimaryImage(7);
            }
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width - (((Menu) this).width >> 2), ((Menu) this).height >> 1, Localization.get("T502"), Localization.get("STR0"), new int[]{104}, 2));
        } else if (id == 4) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T16"), Localization.get("T295"), new int[]{104}, 4));
        } else if (id == 5) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T16"), Localization.get("T296"), new int[]{104}, 5));
        } else if (id == 12) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T16"), Localization.get("T538"), new int[]{18, 105}, 12));
        } else if (id == 13) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T16"), Localization.get("T539"), new int[]{18, 105}, 13));
        } else if (id == 6) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T316"), Localization.get("FRNDQ"), new int[]{14, 15}, 6));
        } else if (id == 10) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T502"), Localization.get("T522"), new int[]{14, 15}, 10));
        } else if (id == 8) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T502"), Localization.get("T514"), new int[]{14, 15}, 8));
        } else if (id == 9) {
            Dialog dialog;
            // The body key is "er" followed by the last mapped key result.
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T502"), Localization.get(new StringBuffer().append("er").append(lastResult).toString()), new int[]{104}, 9));
        } else if (id == 11) {
            Dialog dialog;
            // Dialog 11 is the waiting overlay of the dialogStep sequence and has no buttons;
            // update removes it with hideOverlay.
            GameView.showOverlayWithFlags(dialog = new Dialog(this, LevelTables.getValue(101), ((Menu) this).height >> 2, Localization.get("T502"), Localization.get("T314"), 0, 11), 1);
        } else if (id == 17) {
            Dialog dialog;
            GameView.showOverlay(dialog = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T502"), Localization.get("GLOB_SCR_QWE"), new int[]{14, 15}, 17));
        }
    }

    /**
     * Handles a dialog answer. The overlay is hidden first, so any dialog opened below replaces it
     * rather than stacking on it.
     */
    public final void onDialogResult(Dialog dialog, int result) {
        int kind = dialog.id;
        GameView.hideOverlay();
        if (kind == 0) {
            if (result == 0) {
                GameState.startMode(1);
            } else if (result == 1) {
                GameState.endlessGame = null;
                GameState.endlessData = null;
                GameState.bonus = 0;
                GameState.startMode(1);
            }
        } else if (kind == 1) {
            if (result == 0) {
                Gamelet.enabled = true;
            }
        } else if (kind == 2) {
            if (result == 0) {
                Localization.sizes[4] = Input.loadLicense(Localization.strings, new String(Hash.keyChars[0]), Hash.keyOffset);
                if (GameState.loadedFromRecord) {
                    GameState.openMenu();
                } else {
                    showDialog = true;
                }
            }
        } else if (kind == 3) {
            // Declining turns off settings 0 to 2 and saves them; sound starts either way.
            if (result == 0) {
                GameState.settings[0] = 0;
                GameState.settings[1] = 0;
                GameState.settings[2] = 0;
                GameState.saveProfile(GameState.currentSlot);
            }
            GameState.startSound();
            GameState.playSound(0);
        } else if (kind == 6) {
            if (result == 0) {
                // promptFriendNumber waits for the phone-number box. A cancelled box returns 0 and
                // shows nothing; 1 and 2 report success or failure in dialog 7. Sound is turned
                // back on only if it was on before the prompt.
                int smsResult;
                if ((smsResult = promptFriendNumber()) == 1) {
                    Dialog dialog1;
                    GameView.showOverlay(dialog1 = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T316"), Localization.get("sms_ok"), new int[]{104}, 7));
                } else if (smsResult == 2) {
                    Dialog dialog1;
                    GameView.showOverlay(dialog1 = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T316"), Localization.get("sms_fail"), new int[]{104}, 7));
                }
                if (soundWasOn) {
                    SoundPlayer.soundAllowed = true;
                    GameState.setSettings(soundWasOn, GameState.settings[1] == 1, GameState.settings[4], GameState.settings[5]);
                }
            }
        } else if (kind == 10) {
            // Confirming dialog 10 starts sequence 1 only when the profile is enabled; otherwise
            // message 8 asks whether to run sequence 2.
            if (result == 0) {
                if (GameState.currentProfile.enabled) {
                    dialogStep = 0;
                    dialogAction = 1;
                } else {
                    showMessage(8);
                }
            } else {
                showMessage(1);
            }
        } else if (kind == 9) {
            showMessage(1);
        } else if (kind == 8) {
            if (result == 0) {
                dialogStep = 0;
                dialogAction = 2;
            } else if (result == 1) {
                showMessage(1);
            }
        } else if (kind == 12) {
            // Dialogs 12 and 13 lead to confirmations 14 and 15, which share the text but unlock
            // different modes.
            if (result != 1 && result == 0) {
                Dialog dialog1;
                GameView.showOverlay(dialog1 = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T286"), Localization.get("T540"), new int[]{18, 105}, 14));
            }
        } else if (kind == 13) {
            if (result != 1 && result == 0) {
                Dialog dialog1;
                GameView.showOverlay(dialog1 = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T286"), Localization.get("T540"), new int[]{18, 105}, 15));
            }
        } else if (kind == 14) {
            if (result != 1 && result == 0) {
                // Builds the message text, decorated when GameState.freeSmsEnabled is set and with
                // GameState.suffix appended, then sends it to the "V100_SMS_NUM" value. Success
                // unlocks mode 1 through GameState.unlocked, saves and starts it; failure shows
                // dialog 16.
                String message = Localization.get("V100_SMS_MSG");
                if (GameState.freeSmsEnabled) {
                    message = GameState.decorateName(message);
                }
                if (GameState.suffix != null) {
                    message = new StringBuffer().append(message).append(GameState.suffix).toString();
                }
                if (!Cell.send(Localization.get("V100_SMS_NUM"), message)) {
                    Dialog dialog1;
                    GameView.showOverlay(dialog1 = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T286"), Localization.get("sms_fail"), new int[]{19}, 16));
                } else {
                    GameState.ensureHash();
                    GameState.unlocked = true;
                    GameState.saveMontFree();
                    GameState.startMode(1);
                }
            }
        } else if (kind == 15) {
            if (result != 1 && result == 0) {
                String message = Localization.get("V100_SMS_MSG");
                if (GameState.freeSmsEnabled) {
                    message = GameState.decorateName(message);
                }
                if (GameState.suffix != null) {
                    message = new StringBuffer().append(message).append(GameState.suffix).toString();
                }
                if (!Cell.send(Localization.get("V100_SMS_NUM"), message)) {
                    Dialog dialog1;
                    GameView.showOverlay(dialog1 = new Dialog(this, ((Menu) this).width >> 1, ((Menu) this).height / 3, Localization.get("T286"), Localization.get("sms_fail"), new int[]{19}, 16));
                } else {
                    // soundMuted is the flag updateButtonStates reads to enable mode 2, so success
                    // here unlocks and starts mode 2.
                    GameState.ensureHash();
                    GameState.soundMuted = true;
                    GameState.saveMontFree();
                    GameState.startMode(2);
                }
            }
        } else if (kind == 17) {
            if (result != 1 && result == 0 && GameView.openUrl(Localization.get("GLOB_SCR_URL"))) {
                Gamelet.instance.destroyApp(false);
            }
        }
    }

    /**
     * Switches state: it runs the target state's setup, stores the state in count and loads that
     * state's layout from "/m.n" (not for state 0). active is false while this happens and true
     * afterwards.
     */
    public final void setState(int state) {
        MainScreen screen = this;
        ((Screen) this).active = false;
        if (state == 2 && state > 100) {
            state -= 100;
            GameState.icons = null;
        }
        // When /prov.png loads, the splash lasts (lives + 1) * timeLimit ticks to cover it plus
        // the numbered images. Otherwise it starts at numbered image 0 and lasts lives * timeLimit
        // ticks.
        if (state == 0) {
            try {
                splashImage = Image.createImage("/prov.png");
                timeout = (GameState.lives + 1) * GameState.timeLimit;
            } catch (Exception ex) {
                splashIndex = 0;
                timeout = GameState.lives * GameState.timeLimit;
            }
        } else if (state == 1) {
            splashImage = null;
            loadPercent = 0;
        } else if (state == 2) {
            MainScreen other = this;
            for (int i = 0; i < 5; i++) {
                other.particles[i] = new Particle();
                other.resetParticle(other.particles[i]);
            }
        } else if (state == 3) {
            // Settings focus goes back to the first entry only when entering from the main menu.
            if (count == 2) {
                menuIndex = 1;
            }
        } else if (state == helpPageIds[0]) {
            // Entering the first help page or page 5 clears Localization.boolLoaded when any
            // achievement label reads above 0 (a missing label reads as 1), which removes the hint
            // button.
            if (Localization.boolLoaded) {
                for (int i = 0; i < AchievementsScreen.labels.length; i++) {
                    if (Localization.getInt(AchievementsScreen.labels[i], 1) > 0) {
                        Localization.boolLoaded = false;
                    }
                }
            }
            helpPageIndex = 0;
        } else if (state == 5) {
            if (Localization.boolLoaded) {
                for (int i = 0; i < AchievementsScreen.labels.length; i++) {
                    if (Localization.getInt(AchievementsScreen.labels[i], 1) > 0) {
                        Localization.boolLoaded = false;
                    }
                }
            }
    
            messageY = -50000;
        } else if (state == 8) {
            selectedLanguage = GameState.settings[3] + 1;
        } else if (state == statsPageIds[0]) {
            statsPageIndex = 0;
        }
        // count changes only after the setup above, so setup branches such as state 3 still see
        // the previous state.
        count = state;
        if (state > 0) {
            SpriteRenderer.loadLevelMode("/m.n", 0, count);
        }
        MainScreen other = this;
        ((Screen) this).active = true;
    }

    /**
     * Compares the setting stored under the PlayersScreen.codeTag key, read with a default of
     * abs(PlayersScreen.randomId()), and stores "1" under that key when it is positive.
     */
    public static final void verifyKey() {
        if (Localization.getInt(new String(PlayersScreen.codeTag), Math.abs(PlayersScreen.randomId())) > 0) {
            Localization.put(new String(PlayersScreen.codeTag), "1");
        }
    }

    /**
     * Set when the first-run flow wants sound dialog 3. update shows it once in state 2 and clears
     * it, and onEnter skips the start sound while it is set.
     */
    public static boolean showDialog = false;
    private TextBox nameBox = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    /**
     * Written by commandAction and polled by promptFriendNumber, so volatile: 0 waiting, 1
     * accepted text, 2 cancelled.
     */
    private volatile int inputResult = 0;
    private String enteredText = null;

    /**
     * Asks for a phone number and sends the "FRNDT" text to it through Cell.send. Returns 0 when
     * cancelled, 1 when sent, 2 when sending failed. Sound is stopped and settings[0] cleared
     * first. The caller's thread waits in the loop below, so commandAction has to be delivered on
     * a different thread.
     */
    private int promptFriendNumber() {
        int result = 0;
        soundWasOn = GameState.soundOnFlag;
        GameState.stopAllSounds();
        GameState.soundOnFlag = false;
        GameState.settings[0] = 0;
        SoundPlayer.soundAllowed = false;
        inputResult = 0;
        // A TextBox limited to 12 characters with the PHONENUMBER constraint; this screen receives
        // its OK and cancel commands.
        nameBox = new TextBox("\u0417\u0410\u0413\u041e\u041b\u041e\u0412\u041e\u041aSSHLSFJH", "", 12, TextField.PHONENUMBER);
        okCommand = new Command(Localization.get("T104"), Command.OK, 1);
        cancelCommand = new Command(Localization.get("T105"), Command.CANCEL, 2);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        Display display;
        // The current Displayable is kept so it can be restored once input ends.
        Displayable current = (display = Display.getDisplay(Gamelet.instance)).getCurrent();
        Display.getDisplay(Gamelet.instance).setCurrent(nameBox);
        // Block until commandAction reports OK or cancel
        while (inputResult == 0) {
            try {
                Thread.sleep(5L);
            } catch (Exception ex) {
            }
        }
        // The box and its commands are dropped after use; a new set is created on every call.
        display.setCurrent(current);
        nameBox = null;
        cancelCommand = null;
        okCommand = null;
        if (enteredText != null) {
            if (Cell.send(enteredText, Localization.get("FRNDT"))) {
                result = 1;
            } else {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Records the box's outcome. OK counts only with non-blank text: trimmed empty input leaves
     * inputResult at 0, so the box stays open. Cancel clears the text, so promptFriendNumber sends
     * nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == nameBox) {
            if (command == okCommand) {
                enteredText = nameBox.getString().trim();
                if (enteredText.length() > 0) {
                    inputResult = 1;
                }
            } else if (command == cancelCommand) {
                enteredText = null;
                inputResult = 2;
            }
        }
    }
}
