/**
 * Shows a results panel over the screen that has just finished, and counts each result up from
 * zero, one row after another. The constructor copies the owner screen's results into target
 * fields and picks one of three layouts in mode: 0 for a level in game mode 0, 2 for a level in
 * game mode 1 or 2, and 1 for a bonus puzzle. Each update call moves that mode's step machine
 * forward. Counting steps feed a target through advanceCounter using the shared counter and
 * remaining fields, and scheduleStep puts timed pauses between rows. paintContent draws only the
 * rows whose shown flags the steps have set, using the text fields they fill. The first
 * handleAction during the animation jumps straight to the final values, and later actions go on to
 * Dialog.
 */
public final class ResultDialog extends Dialog
{
	/**
	 * The title depends on GameState.endlessOver. The size passed to super is replaced below for
	 * level and bonus puzzle owners, and the dialog is then centred on status.
	 */
	public ResultDialog(Screen status, int statusHeight)
	{
		super(	status,
				SpriteRenderer.alignWidth(status.getWidth(), status.getWidth(), 0),
				SpriteRenderer.alignHeight(status.getHeight(), status.getHeight(), 0),
				GameState.endlessOver ? Localization.get("T524") : Localization.get("T260"),
				null,
				0,
				0 );

		// The result layout depends on the screen that was just finished
		if ( owner instanceof LevelScreen )
		{
			// Entries 2 and 3 of sprite 33's first collision box give labelWidth and rowHeight.
			// labelWidth serves as the frame's width whenever a frame is centred.
			final int[][] xywhs = SpriteRenderer.readCollisionBoxes(33, 0);
			this.labelWidth = xywhs[0][2];
			this.rowHeight = xywhs[0][3];

			LevelScreen level = (LevelScreen)owner;
			this.headerTarget = level.score;
			this.nameText = level.nameText;
			// frameWidth holds the level's grade icon and is used by drawFrame as a frame index,
			// not as a pixel size.
			this.frameWidth = level.gradeIcon;

			if ( GameState.gameMode == 0 )
			{
				this.width = SpriteRenderer.alignWidth( LevelTables.getValue(9), 0, 0 );
				this.height = SpriteRenderer.alignHeight( LevelTables.getValue(10), 0, 0 );
				this.mode = 0;

				this.firstTarget = level.goldWon;
				this.secondTarget = level.maxCombo;
				this.thirdTarget = level.hitRate;
				this.fourthTarget = level.tilesCleared;
				this.fifthTarget = level.stepCount;
				this.topOffset = LevelTables.getValue(33);
			}
			else if ( GameState.gameMode == 2 || GameState.gameMode == 1 )
			{
				this.width = SpriteRenderer.alignWidth( LevelTables.getValue(13), 0, 0 );
				this.height = SpriteRenderer.alignHeight( LevelTables.getValue(14), 0, 0 );
				this.mode = 2;

				this.countTarget = level.stepsTaken;
				this.limitValue = level.allowedSteps;
				this.thirdTarget = level.hitRate;
				// A negative step limit sets the frame index to 0, so drawFrame shows frame 1.
				if ( limitValue < 0 ) frameWidth = 0;
				this.topOffset = LevelTables.getValue(35);
				if ( GameState.endlessOver )
				{
					// Endless mode leaves out the frame row and the two rows below it
					int offset = rowHeight + (GameState.stages[LevelTables.getValue(5)].getLineHeight() << 1);
					// One frame row and two lines of the stage font are removed, e.g. rowHeight 24
					// and a 12-pixel line take 48 pixels off the height.
					height -= offset;
				}
			}
		}
		else if ( owner instanceof BonusPuzzleScreen )
		{
			// In the bonus layout the table size is aligned against the status screen size, where
			// the level layouts pass 0.
			this.width = SpriteRenderer.alignWidth( LevelTables.getValue(11), status.getWidth(), 0 );
			this.height = SpriteRenderer.alignHeight( LevelTables.getValue(12), status.getHeight(), 0 );
			this.mode = 1;

			this.headerTarget = ((BonusPuzzleScreen)owner).score;
			this.nameText = ((BonusPuzzleScreen)owner).nameText;
			this.percentTarget = ((BonusPuzzleScreen)owner).completion;
			this.topOffset = LevelTables.getValue(34);
		}

		// Centres the dialog, with the shift halving and rounding down: a 240-wide screen and a
		// 200-wide dialog give originX 20.
		originX = (status.getWidth() - width) >> 1;
		originY = (status.getHeight() - height) >> 1;

		int[] buttonData = SpriteRenderer.getTileMetrics();
		final int buttonHeight = buttonData[3];
		// Both buttons share one size: the tile metric width plus the width of the T117 text in
		// stage font 5.
		final int buttonWidth = buttonData[2] + SpriteRenderer.measureTextWidth( GameState.stages[5], Localization.get("T117") );
		final int quarterW = LevelTables.getValue(36) >> 1;
		// There is one button when table value 89 is 0 or in endless mode, and in endless mode it
		// is moved 10 lower. Otherwise two buttons sit quarterW to either side, each with its own
		// action code.
		if ( LevelTables.getValue(89) == 0 || GameState.endlessOver )
		{
			// Single button
			addItemSized(0, GameState.endlessOver ? 10 : 0, buttonWidth, buttonHeight, 104, buttonWidth >> 1, gap, 33);
			buttonCount = 1;
		}
		else
		{
			addItemSized(quarterW, 0, buttonWidth, buttonHeight, 104, 0, gap, 33);
			addItemSized(-quarterW, 0, buttonWidth, buttonHeight, 117, buttonWidth, gap, 33);
			buttonCount = 2;
		}
	}

	/**
	 * Draws frame size + 1 of sprite 33, so index 0 maps to frame 1, and the fixed 3 used by the
	 * right column maps to frame 4.
	 */
	private static void drawFrame(final int x, final int y, final int size)
	{
		SpriteRenderer.drawFrame(33, size + 1, x, y);
	}

	/**
	 * Each layout places rows from gap + topOffset downwards and steps offsetY even for rows not
	 * yet shown, so rows keep their places while the animation reveals them. Labels use stage font
	 * 4, and values use the stage font chosen by table value 5 or 8.
	 */
	public final void paintContent() {
		if ( mode == 0 )
		{
			final int halfWidth = this.width >> 1;
			// The side margin is wrapWidth shifted right by table value 46. Labels start at it and
			// values end at width - marginX.
			final int marginX = wrapWidth >> LevelTables.getValue(46);
			final int rightMargin = width - marginX;
			int offsetY = gap + topOffset;

			final BitmapFont fontEng = GameState.stages[LevelTables.getValue(5)];
			final BitmapFont fontHeader = GameState.stages[4];
			final int eHeight = fontEng.getLineHeight();
			final int headerHeight = fontHeader.getLineHeight();
			offsetY += headerHeight >> 1;
			if ( headerShown )
			{
				int _x = 0;
				// Languages 4 and 6 shift the header pair 20 pixels right. Label and value share
				// one x with anchors 10 and 2, so they move together.
				switch (Localization.getInt("ILANG", 0)) {
					case 4:
					case 6:
						_x = 20;
				}
				fontHeader.drawText( Localization.get("T263"), halfWidth + _x, offsetY, 10 );
				fontEng.drawText( headerText, halfWidth + _x, offsetY, 2 );
			}
			offsetY += eHeight;
			if ( row2Shown )
			{
				int _x = 0;
				// Languages 3 and 4 nudge the left column title 5 pixels right.
				switch (Localization.getInt("ILANG", 0)) {
					case 3:
					case 4:
						_x = 5;
				}
				// Column titles are centred at a quarter and three quarters of the width.
				fontHeader.drawText( Localization.get("T264"), (halfWidth >> 1) + _x, offsetY, 3 );
			}
			if ( row3Shown ) fontHeader.drawText( Localization.get("T265"), halfWidth + (halfWidth >> 1), offsetY, 3 );
			// Two thirds of a header line separates the titles from the frame rows, e.g. a
			// 15-pixel line gives 10.
			offsetY += (headerHeight << 1) / 3;
			final int space = fontEng.measureText(" ");
			if ( row2Shown )
			{
				// Centres the group of frame, one space and the name in the left half: halfWidth
				// 100, labelWidth 20, space 4 and a 36-pixel name give (100 - 60) >> 1 = 20.
				int _x = halfWidth - (labelWidth + space + fontEng.measureText(nameText));
				_x >>= 1;
				drawFrame(_x, offsetY, frameWidth);
				// The text goes half a row lower to sit beside the frame. offsetY is then restored
				// so the right column starts at the same top.
				offsetY += rowHeight >> 1;
				fontEng.drawText( nameText, _x + labelWidth + space, offsetY, 2 );
				offsetY -= rowHeight >> 1;
			}
			if ( row3Shown )
			{
				// The right group is sized for "000" rather than the live text, so it does not
				// move while firstText counts up. Adding halfWidth moves it into the right half.
				int _x = halfWidth - (labelWidth + space + fontEng.measureText("000"));
				_x >>= 1;
				_x += halfWidth;
				drawFrame(_x, offsetY, 3);
				offsetY += rowHeight >> 1;
				fontEng.drawText( this.firstText, _x + labelWidth + space, offsetY, 2 );
				offsetY -= rowHeight >> 1;
			}

			offsetY += rowHeight + ((headerHeight << 1) / 3);

			if ( row4Shown )
			{
				// As these rows use them, anchor 2 starts text at marginX and anchor 10 ends it at
				// rightMargin.
				fontHeader.drawText( Localization.get("T266"), marginX, offsetY, 2 );
				fontEng.drawText( this.secondText, rightMargin, offsetY, 10 );
			}
			offsetY += eHeight;
			if ( row5Shown )
			{
				fontHeader.drawText( Localization.get("T267"), marginX, offsetY, 2 );
				fontEng.drawText( this.thirdText, rightMargin, offsetY, 10 );
			}
			offsetY += eHeight;
			if ( row6Shown )
			{
				fontHeader.drawText( Localization.get("T268"), marginX, offsetY, 2 );
				fontEng.drawText( this.fourthText, rightMargin, offsetY, 10 );
			}
			offsetY += eHeight;
			if ( row7Shown )
			{
				fontHeader.drawText( Localization.get("T269"), marginX, offsetY, 2 );
				fontEng.drawText( this.fifthText, rightMargin, offsetY, 10 );
			}
		}
		else if ( mode == 1 )
		{
			final int halfWidth = this.width >> 1;
			final int marginX = wrapWidth >> LevelTables.getValue(46);
			final int rightMargin = width - marginX;
			int offsetY = gap + topOffset;

			// Unlike mode 0, the bonus layout uses the stage font chosen by table value 8 and
			// starts a full header line down instead of half.
			final BitmapFont fontEng = GameState.stages[LevelTables.getValue(8)];
			final BitmapFont fontHeader = GameState.stages[4];
			final int eHeight = fontEng.getLineHeight();
			final int headerHeight = fontHeader.getLineHeight();
			offsetY += headerHeight;
			if ( headerShown ) {
				int _x = 0;
				switch (Localization.getInt("ILANG", 0)) {
					case 4:
					case 6:
						_x = 20;
				}
				fontHeader.drawText( Localization.get("T263"), halfWidth + _x, offsetY, 10 );
				fontEng.drawText( headerText, halfWidth + _x, offsetY, 2 );
			}
			offsetY += eHeight;
			if ( row2Shown )
			{
				fontHeader.drawText( Localization.get("T264"), marginX, offsetY, 2 );
				fontEng.drawText( this.nameText, rightMargin, offsetY, 10 );
			}
			offsetY += eHeight;
			if ( percentShown )
			{
				fontHeader.drawText( Localization.get("T270"), marginX, offsetY, 2 );
				fontEng.drawText( this.percentText, rightMargin, offsetY, 10 );
			}
		}
		else if ( mode == 2 )
		{
			final int halfWidth = this.width >> 1;
			final int marginX = wrapWidth >> LevelTables.getValue(46);
			final int rightMargin = width - marginX;
			int offsetY = gap + topOffset;

			final BitmapFont fontEng = GameState.stages[LevelTables.getValue(5)];
			final BitmapFont fontHeader = GameState.stages[4];
			final int eHeight = fontEng.getLineHeight();
			final int headerHeight = fontHeader.getLineHeight();
			offsetY += headerHeight;
			if ( headerShown ) {
				int _x = 0;
				switch (Localization.getInt("ILANG", 0)) {
					case 4:
					case 6:
						_x = 20;
				}
				fontHeader.drawText( Localization.get("T263"), halfWidth + _x, offsetY, 10 );
				fontEng.drawText( headerText, halfWidth + _x, offsetY, 2 );
			}
			offsetY += eHeight;
			if ( countShown )
			{
				fontHeader.drawText( Localization.get("T271"), marginX, offsetY, 2 );
				fontEng.drawText( this.countText, rightMargin, offsetY, 10 );
			}
			offsetY += eHeight;
			if ( limitShown )
			{
				// The wrapped label is kept out of the space held for a three-digit value at the
				// right margin. Languages 3 and 4 draw it 4 pixels higher with a different last
				// argument.
				int nWidth = rightMargin - marginX - fontHeader.measureText("000");
				switch (Localization.getInt("ILANG", 0)) {
					case 3:
					case 4:
						SpriteRenderer.drawWrappedText(Localization.get("T272"), 0x04, marginX, offsetY - 4, 2, nWidth, -2);
						break;
					default:
						SpriteRenderer.drawWrappedText(Localization.get("T272"), 0x04, marginX, offsetY, 2, nWidth, 0);
				}
				fontEng.drawText( this.limitText, rightMargin, offsetY, 10 );
			}
			// Endless mode shows no frame row and no rows below it
			if ( !GameState.endlessOver )
			{
				// Reached only outside endless mode, in step with the constructor's smaller height
				// and the step that jumps past these rows.
				offsetY += headerHeight;
				// The frame is centred across the whole dialog, with labelWidth as its width.
				if ( barShown ) drawFrame((width - labelWidth) >> 1, offsetY, frameWidth);
				offsetY += rowHeight + (eHeight >> 1);

				if ( row2Shown )
				{
					fontHeader.drawText( Localization.get("T264"), marginX, offsetY, 2 );
					fontEng.drawText( this.nameText, rightMargin, offsetY, 10 );
				}
				offsetY += eHeight;
				if ( row5Shown )
				{
					fontHeader.drawText( Localization.get("T267"), marginX, offsetY, 2 );
					fontEng.drawText( this.thirdText, rightMargin, offsetY, 10 );
				}
			}
		}
	}

	// Moves counter toward its target in rounded steps; true once nothing remains.
	private boolean advanceCounter() {
		// Example: a target of 237 advances by 50, 40, 30, 20, 20, 20, 10, then 10 four times,
		// leaving 7, which counts down one at a time.
		if (remaining > 0) {
			int delta = 10;
			// Seven or fewer... remainders of 10 or less count by one, larger ones by tens.
			if (remaining <= 10) {
				delta = 1;
			}
			int advance = delta;
			if (remaining > 50) {
				// Above 50 the step is a fifth of what remains, rounded to the nearest multiple of
				// delta, with halves rounding up: 237 / 5 = 47, remainder 7 >= 5, so the step
				// becomes 50.
				advance = remaining / 5;
				final int remainder;
				if ((remainder = advance % delta) > 0) {
					if (remainder >= (delta / 2)) {
						advance += delta - remainder;
					} else {
						advance -= remainder;
					}
				}
				// Keeps the step at least delta after rounding down, e.g. when a fifth is below
				// 10.
				if ( advance < delta ) advance = delta;
			}
			// Never overshoots, so counter ends exactly at the target.
			if (remaining < advance) {
				advance = remaining;
			}
			counter += advance;
			remaining -= advance;
		}
		// A zero or negative remaining returns true at once and leaves counter unchanged.
		return remaining <= 0;
	}

	/**
	 * Pauses for a fixed time, then continues with the given step.
	 * @param stepped step entered after the pause
	 * @param delay not used; the pause is always 200
	 */
	private void scheduleStep(final int stepped, final int delay) {
		// Step 50 then resets stepTimer to 200, and step 51 counts it down by GameState.endTime
		// before resuming at nextStep, so each pause also spends one update at step 50.
		step = 50;// wait
		nextStep = stepped;
		stepTimer = 200;
	}

	/**
	 * Runs one step per call after Dialog's own update. Starting steps set a row's flag and load
	 * counter and remaining. Counting steps copy counter into the row's text on every call,
	 * including the call that finishes.
	 */
	public final void update() {
		super.update();
		if (mode == 0) {
			switch (step) {
				case 0:
					headerShown = true;
					counter = 0;
					remaining = headerTarget;
					step = 1;
					break;
				case 1:
					if (advanceCounter()) {
						scheduleStep(2, 200);
					}
					this.headerValue = counter;
					// Three leading spaces pad the value drawn right after the T263 label.
					this.headerText = new StringBuffer().append("   ").append(headerValue).toString();
					break;
				case 2:
					row2Shown = true;
					step = 3;
					break;
				case 3:
					// Row 2 has no counter, so this step only puts a pause before the right
					// column.
					scheduleStep(4, 200);
					break;
				case 4:
					row3Shown = true;
					counter = 0;
					remaining = firstTarget;
					step = 5;
					break;
				case 5:
					if (advanceCounter()) {
						scheduleStep(6, 200);
					}
					this.firstCount = counter;
					this.firstText = Integer.toString(firstCount);
					break;
				case 6:
					row4Shown = true;
					counter = 0;
					remaining = secondTarget;
					step = 7;
					break;
				case 7:
					if (advanceCounter()) {
						scheduleStep(8, 200);
					}
					this.secondCount = counter;
					this.secondText = Integer.toString(secondCount);
					break;
				case 8:
					row5Shown = true;
					counter = 0;
					remaining = thirdTarget;
					step = 9;
					break;
				case 9:
					if (advanceCounter()) {
						scheduleStep(10, 200);
					}
					this.thirdCount = counter;
					this.thirdText = Integer.toString(thirdCount);
					break;
				case 10:
					row6Shown = true;
					counter = 0;
					remaining = fourthTarget;
					step = 11;
					break;
				case 11:
					if (advanceCounter()) {
						scheduleStep(12, 200);
					}
					this.fourthCount = counter;
					this.fourthText = Integer.toString(fourthCount);
					break;
				case 12:
					row7Shown = true;
					counter = 0;
					remaining = fifthTarget;
					step = 13;
					break;
				case 13:
					if (advanceCounter()) {
						// The last counter goes straight to idle step 14 without a pause, and
						// handleAction treats 14 as finished.
						step = 14;
					}
					this.fifthCount = counter;
					this.fifthText = Integer.toString(fifthCount);
					break;
				case 14:
					break;
				case 50:
					stepTimer = 200;
					step = 51;
					break;
				case 51:
					// With stepTimer at 200 and, say, 50 per update, the pause lasts four updates
					// after step 50.
					stepTimer -= GameState.endTime;
					if (stepTimer <= 0) {
						step = nextStep;
					}
			}

		} else if (mode == 1)
        {
            switch (step) {
                case 0:
                    headerShown = true;
                    counter = 0;
                    remaining = headerTarget;
                    step = 1;
                    break;
                case 1:
                    if (advanceCounter()) {
                        scheduleStep(2, 200);
                    }
                    this.headerValue = counter;
                    this.headerText = new StringBuffer().append("   ").append(headerValue).toString();
                    break;
                case 2:
                    row2Shown = true;
                    step = 3;
                    break;
                case 3:
                    scheduleStep(4, 200);
                    break;
                case 4:
                    percentShown = true;
                    counter = 0;
                    remaining = percentTarget;
                    step = 5;
                    break;
                case 5:
                    if (advanceCounter()) {
                        step = 6;
                    }
                    this.percentCount = counter;
                    // The percent sign is added to the counted value, so the target itself holds
                    // no sign.
                    this.percentText = new StringBuffer().append(Integer.toString(percentCount)).append("%").toString();
                    break;
                case 6:
                    break;
                case 50:
                    stepTimer = 200;
                    step = 51;
                    break;
                case 51:
                    stepTimer -= GameState.endTime;
                    if (stepTimer <= 0) {
                        step = nextStep;
                    }
            }

        } else if (mode == 2)
        {
            switch (step) {
                case 0:
                    headerShown = true;
                    counter = 0;
                    remaining = headerTarget;
                    step = 1;
                    break;
                case 1:
                    if (advanceCounter()) {
                        scheduleStep(2, 200);
                    }
                    this.headerValue = counter;
                    this.headerText = new StringBuffer().append("   ").append(headerValue).toString();
                    break;
                case 2:
                    countShown = true;
                    counter = 0;
                    remaining = countTarget;
                    step = 3;
                    break;
                case 3:
                    if (advanceCounter()) {
                        scheduleStep(4, 200);
                    }
                    this.countValue = counter;
                    this.countText = Integer.toString(countValue);
                    break;
                case 4:
                    // The limit row is shown only for a positive limit, and its text is set
                    // directly without counting.
                    limitShown = limitValue > 0;
                    limitText = Integer.toString(limitValue);
                    step = 5;
                    break;
                case 5:
                    // Endless mode goes to idle step 12 and skips the frame, name and third rows,
                    // which paintContent also leaves out.
                    if (GameState.endlessOver) {
                        scheduleStep(12, 200);
                    } else {
                        scheduleStep(6, 200);
                    }
                    break;
                case 6:
                    barShown = true;
                    step = 7;
                    break;
                case 7:
                    scheduleStep(8, 200);
                    break;
                case 8:
                    row2Shown = true;
                    step = 9;
                    break;
                case 9:
                    scheduleStep(10, 200);
                    break;
                case 10:
                    row5Shown = true;
                    counter = 0;
                    remaining = thirdTarget;
                    step = 11;
                    break;
                case 11:
                    if (advanceCounter()) {
                        step = 12;
                    }
                    this.thirdCount = counter;
                    // The third value counts up with a percent sign here, while mode 0 shows the
                    // same field as a bare number.
                    this.thirdText = new StringBuffer().append(Integer.toString(thirdCount)).append("%").toString();
                    break;
                case 12:
                    break;
                case 50:
                    stepTimer = 200;
                    step = 51;
                    break;
                case 51:
                    stepTimer -= GameState.endTime;
                    if (stepTimer <= 0) {
                        step = nextStep;
                    }
            }

        }
	}

	/**
	 * During the animation, including a pause, the first action fills every row of the current
	 * mode with its targets and moves to that mode's idle step. Only once idle does an action
	 * reach Dialog.handleAction.
	 */
	public final void handleAction(final int timeDelta)
	{
		// While the counters are still running, show the final values at once
		if ( mode == 0 && step != 14 ) {
			headerShown = row2Shown = row3Shown = row4Shown = row5Shown = row6Shown = row7Shown = true;
			this.headerText = new StringBuffer().append("   ").append(headerTarget).toString();
			this.firstText = Integer.toString(firstTarget);
			this.secondText = Integer.toString(secondTarget);
			this.thirdText = Integer.toString(thirdTarget);
			this.fourthText = Integer.toString(fourthTarget);
			this.fifthText = Integer.toString(fifthTarget);
			step = 14;
		} else if ( mode == 1 && step != 6 ) {
			headerShown = row2Shown = percentShown = true;
			this.headerText = new StringBuffer().append("   ").append(headerTarget).toString();
			this.percentText = new StringBuffer().append(Integer.toString(percentTarget)).append("%").toString();
			step = 6;
		} else if ( mode == 2 && step != 12 ) {
			headerShown = true;
			headerText = new StringBuffer().append("   ").append(headerTarget).toString();
			countShown = true;
			countText = Integer.toString(countTarget);
			// Mode 2 still hides the limit row when the limit is not positive. The bar and lower
			// rows are flagged on even in endless mode, where paintContent does not draw them.
			limitShown = limitValue > 0;
			limitText = Integer.toString(limitValue);
			barShown = true;
			row2Shown = row5Shown = true;
			thirdText = new StringBuffer().append(Integer.toString(thirdTarget)).append("%").toString();
			step = 12;
		} else super.handleAction(timeDelta);
	}

	/**
	 * Display strings are written by update or handleAction and read by paintContent, except
	 * nameText, which the constructor copies from the owner.
	 */
	private String headerText = "", nameText = "", firstText = "", secondText = "", thirdText = "", fourthText = "", fifthText = "";
	private String percentText = "";
	private String countText = "";
	private String limitText = "";
	/**
	 * 0 is the five-row level layout, 1 the bonus puzzle and 2 the step-count level layout. Both
	 * update and paintContent branch on it.
	 */
	private int mode;
	/**
	 * Steps 50 and 51 are a pause, counted down in stepTimer, after which step becomes nextStep.
	 */
	private int step, nextStep, stepTimer;
	/**
	 * Reveal flags are set by update steps or handleAction, and paintContent draws a row only once
	 * its flag is on.
	 */
	private boolean headerShown, row2Shown, row3Shown, row4Shown, row5Shown, row6Shown, row7Shown;
	private boolean percentShown;
	private boolean countShown, limitShown, barShown;

	/**
	 * Each pair holds the value shown while counting and the owner's final value it counts toward.
	 */
	private int headerValue, headerTarget;
	private int firstCount, firstTarget;
	private int secondCount, secondTarget;
	private int thirdCount, thirdTarget;
	private int fourthCount, fourthTarget;
	private int fifthCount, fifthTarget;
	private int percentCount, percentTarget;
	private int countValue, countTarget;
	/**
	 * Shown without counting, and a negative value also sets frameWidth to 0.
	 */
	private int limitValue;
	/**
	 * Shared by all counting steps, so only one row counts at a time, and each starting step
	 * resets counter to 0 and loads remaining.
	 */
	private int counter, remaining;

	/**
	 * topOffset is the table value for the first row's top in the current layout, added to gap.
	 */
	private int labelWidth, rowHeight, frameWidth, topOffset;
}
