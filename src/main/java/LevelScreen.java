// One match-3 level on the 8x8 board: story (GameState.gameMode 0), endless (1) or puzzle (2).
// Level rows (QuestData.records): 0 move limit, 1..3 score marks for grades 2/1/0, 4..6 gold for grades 2/1/0,
// 7 tile kinds, 8 points per tile, 9 wildcard chance in percent, 10 board seed (0 = random),
// 12/13 goods needed (map), 14 puzzle moves allowed, 15..78 puzzle board (row by row, -1 empty, 101 stone).
public final class LevelScreen extends Screen
{
	public int exitCode = -1; // 0..2 grade, 3 quit or failed, 4 help; -1 while playing
	public int levelIndex;
	public int earnedScore;
	public int earnedGold;
	public int secondsPlayed;
	public int score;
	public int gradeIcon; // result icon: the grade, 4 = failed
	public int goldWon;
	public int maxCombo;
	public int hitRate; // percent of swaps that made a run
	public int tilesCleared;
	public int stepCount;
	public int stepsTaken; // swaps that made a run
	public int allowedSteps; // move limit, -1 = none
	public String nameText = "";

	private int mode;
	private int[] record;
	private Board board;
	private int phase; // 0 waiting for a swap, 1 swapping, 2 swapping back, 3 clearing, 4 falling, 5 over
	private int cursorX = 3;
	private int cursorY = 3;
	private int selectedX = -1;
	private int selectedY;
	/**
	 * Cells of the swap being animated and its progress in pixels: phase 1 runs 0..tileSize, phase
	 * 2 runs 0..2*tileSize.
	 */
	private int swapX, swapY, swapX2, swapY2, swapShift;
	private int timer;
	private int combo; // clearing rounds of the current swap
	/**
	 * Per-move totals for achievements, sent and reset to 0 in endOfMove.
	 */
	private int moveTiles;
	private int moveGroups;
	private int moveLargest;
	private int moveScore;
	/**
	 * Swaps undone for making no run; with stepsTaken they give hitRate.
	 */
	private int misses;
	/**
	 * Milliseconds not yet counted into secondsPlayed.
	 */
	private int millis;
	private int tick;
	private int boardX, boardY, tileSize;
	private int[] args = new int[1];

	/**
	 * Puzzle mode loads its fixed board from record index 15 on; the other modes fill a board.
	 * Endless mode also zeroes GameState.bonus.
	 */
	public LevelScreen(TownGoodsScreen player, int level)
	{
		start(level);
		if (mode == 2)
			board.load(record, 15);
		else
			board.fill();
		if (mode == 1)
			GameState.bonus = 0;
	}

	/**
	 * Reads the fields in the order saveState writes them. The mode is not stored, so
	 * GameState.gameMode must already match. The board is then settled in phase 4, so update
	 * resolves any runs left on it.
	 */
	public LevelScreen(TownGoodsScreen player, byte[] data)
	{
		ByteReader r = new ByteReader(data);
		start(r.readInt());
		score = r.readInt();
		stepsTaken = r.readInt();
		misses = r.readInt();
		maxCombo = r.readInt();
		tilesCleared = r.readInt();
		secondsPlayed = r.readInt();
		board.load(r.readIntArray(), 0);
		board.dropTiles(0);
		phase = 4;
	}

	private void start(int level)
	{
		levelIndex = level;
		mode = GameState.gameMode;
		record = QuestData.records[level];
		allowedSteps = mode == 1 ? -1 : mode == 2 ? record[14] : record[0];
		// A nonzero board seed gives the same board on every play.
		long seed = record[10] != 0 ? record[10] : System.currentTimeMillis();
		board = new Board(record[7], record[9], seed, mode != 2);
	}

	public final byte[] saveState()
	{
		// A finished level has nothing to resume.
		if (phase == 5)
			return null;
		ByteReader w = new ByteReader(512);
		w.writeInt(levelIndex);
		w.writeInt(score);
		w.writeInt(stepsTaken);
		w.writeInt(misses);
		w.writeInt(maxCombo);
		w.writeInt(tilesCleared);
		w.writeInt(secondsPlayed);
		w.writeIntArray(board.save());
		return w.toByteArray();
	}

	public final void onCreate()
	{
		active = true;
	}

	public final void onEnter()
	{
		exitCode = -1;
		SpriteRenderer.loadLevel("/e.l", 6);
		// The layout is read once and reused on later entries.
		if (layout == null)
		{
			layout = SpriteRenderer.readCollisionBoxes(0, 0); // 0 board, 1 title, 2 score, 3 moves, 4 goal, 5 menu button
			boardX = layout[0][0];
			boardY = layout[0][1];
			// Board box width over 8 columns; the subtraction binds before the shift, e.g. 16..272
			// gives 256 >> 3 = 32.
			tileSize = layout[0][2] - layout[0][0] >> 3;
		}
		SpriteRenderer.setPrimaryImage(3);
	}

	public final void openMenu()
	{
		selectedX = -1;
		// Pause menu with id 1: button 0 only closes it, and buttons 1 and 2 are handled in
		// onDialogResult.
		GameView.showOverlay(new Dialog(this, width * 3 >> 2, height / 3, Localization.get("T603"), null, new int[] {600, 601, 602}, 1));
	}

	public final void onDialogResult(Dialog dialog, int button)
	{
		GameView.hideOverlay();
		if (dialog.id == 1) // pause menu
		{
			if (button == 1)
			{
				exitCode = 4;
				GameState.startGameMode(4);
			}
			else if (button == 2)
			{
				exitCode = 3;
				if (mode == 0)
				{
					args[0] = 0;
					AchievementsScreen.updateAchievement(5, args);
					AchievementsScreen.updateAchievement(9, args);
				}
				GameState.resumeMode();
			}
			return;
		}
		// Any other dialog is the result box from finish.
		GameState.endlessOver = false;
		GameState.resumeMode();
	}

	public final void update()
	{
		// tick keeps running after the end; draw blinks the cursor from it.
		tick++;
		if (phase == 5)
			return;
		millis += GameState.endTime;
		// A loop, so a long frame counts every whole second: 950 + 120 ms gives one second and
		// keeps 70.
		while (millis >= 1000)
		{
			millis -= 1000;
			secondsPlayed++;
			if (mode == 0)
				GameState.storySeconds++;
			else if (mode == 2)
				GameState.puzzleSeconds++;
			else if (secondsPlayed % 60 == 0)
			{
				args[0] = secondsPlayed / 60;
				AchievementsScreen.updateAchievement(1, args);
			}
			AchievementsScreen.updateAchievement(23, null);
		}
		switch (phase)
		{
			case 1:
				swapShift += Board.fastStepX;
				// The swap has crossed one tile; the runs it made are cleared next.
				if (swapShift >= tileSize)
				{
					timer = 0;
					phase = 3;
				}
				break;
			case 2:
				swapShift += Board.fastStepX;
				if (swapShift >= tileSize << 1)
					phase = 0;
				break;
			case 3:
				// Six updates of flashing before the runs are removed.
				if (++timer >= 6)
				{
					int tiles = board.clearRuns();
					moveTiles += tiles;
					moveGroups += board.groups;
					if (board.largest > moveLargest)
						moveLargest = board.largest;
					// Later rounds of a cascade score more: 3 tiles at 10 points in round 2 give
					// 60.
					moveScore += tiles * record[8] * combo;
					score += tiles * record[8] * combo;
					tilesCleared += tiles;
					board.dropTiles(tileSize);
					phase = 4;
				}
				break;
			case 4:
				// Once tiles stop falling, new runs start another round; otherwise the move ends.
				if (board.settle())
				{
					if (board.findRuns() > 0)
					{
						combo++;
						timer = 0;
						phase = 3;
					}
					else
						endOfMove();
				}
				break;
		}
	}

	private void endOfMove()
	{
		phase = 0;
		// combo is 0 when no swap came first, as after a restore with no runs, so nothing is
		// reported.
		if (combo > 0)
		{
			if (combo > maxCombo)
				maxCombo = combo;
			args[0] = moveTiles;
			AchievementsScreen.updateAchievement(0, args);
			AchievementsScreen.updateAchievement(2, args);
			AchievementsScreen.updateAchievement(3, args);
			AchievementsScreen.updateAchievement(18, args);
			args[0] = moveLargest;
			AchievementsScreen.updateAchievement(6, args);
			args[0] = combo;
			AchievementsScreen.updateAchievement(7, args);
			args[0] = moveGroups;
			AchievementsScreen.updateAchievement(8, args);
			args[0] = 1;
			AchievementsScreen.updateAchievement(16, args);
			if (combo > 1)
				AchievementsScreen.updateAchievement(17, null);
			AchievementsScreen.updateAchievement(19, null);
			args[0] = moveScore;
			AchievementsScreen.updateAchievement(21, args);
			if (mode == 1)
			{
				args[0] = stepsTaken;
				AchievementsScreen.updateAchievement(4, args);
				GameState.bonus = score;
			}
			combo = moveTiles = moveGroups = moveLargest = moveScore = 0;
		}
		// Order counts: a puzzle cleared on its last allowed move is graded as cleared. With no
		// swap left, a story board is refilled and the other modes end.
		if (mode == 0 && stepsTaken >= allowedSteps)
			finish();
		else if (mode == 2 && board.isCleared())
			finish();
		else if (!board.hasSwap())
		{
			if (mode == 0)
				board.fill();
			else
				finish();
		}
		else if (mode == 2 && stepsTaken >= allowedSteps)
			finish();
	}

	private void finish()
	{
		phase = 5;
		selectedX = -1;
		stepCount = stepsTaken;
		// Share of swaps that made a run, 100 when there were none: 6 hits and 2 misses give 600 /
		// 8 = 75, grade 1 for a cleared puzzle.
		hitRate = stepsTaken + misses > 0 ? stepsTaken * 100 / (stepsTaken + misses) : 100;
		int grade = 3; // not passed
		if (mode == 0)
		{
			// Highest mark first: reaching record[3] is grade 0, reaching only record[1] is grade
			// 2.
			if (score >= record[3])
				grade = 0;
			else if (score >= record[2])
				grade = 1;
			else if (score >= record[1])
				grade = 2;
			args[0] = grade == 0 ? 1 : 0;
			AchievementsScreen.updateAchievement(5, args);
			if (grade == 3)
			{
				args[0] = 0;
				AchievementsScreen.updateAchievement(9, args);
			}
		}
		else if (mode == 2)
		{
			if (board.isCleared())
				grade = hitRate == 100 ? 0 : hitRate >= 50 ? 1 : 2;
			args[0] = grade < 3 ? 1 : 0;
			AchievementsScreen.updateAchievement(25, args);
		}
		else
		{
			// Endless always counts as passed and keeps the best score.
			grade = 0;
			GameState.bonus = score;
			if (score > GameState.bestEndlessScore)
				GameState.bestEndlessScore = score;
			HighScoreScreen.insertScore(1, score);
			GameState.endlessOver = true;
		}
		// A failed level exits with 3 but shows icon 4; the text T610..T613 follows the grade.
		exitCode = grade < 3 ? grade : 3;
		gradeIcon = grade < 3 ? grade : 4;
		nameText = Localization.get("T" + (610 + grade));
		if (grade < 3)
		{
			earnedScore = score;
			if (mode == 0)
				earnedGold = record[6 - grade];
		}
		goldWon = earnedGold;
		GameView.showOverlay(new ResultDialog(this, 0));
	}

	public final void setAction(int key)
	{
		// Actions 0..3 move right, left, up and down, 4 fires, and 6 and 8 open the pause menu.
		int mapped = Gamelet.canvas.mapKeyToAction(key);
		if (mapped == 6 || mapped == 8)
		{
			GameState.vibrate();
			openMenu();
			return;
		}
		if (mapped == 4)
		{
			pick(cursorX, cursorY);
			return;
		}
		if (mapped < 0 || mapped > 3)
			return;
		int x = cursorX + (mapped == 0 ? 1 : mapped == 1 ? -1 : 0);
		int y = cursorY + (mapped == 3 ? 1 : mapped == 2 ? -1 : 0);
		if (x < 0 || y < 0 || x >= Board.SIZE || y >= Board.SIZE)
			return;
		// With a cell selected, moving the cursor swaps the selection with the new cell.
		if (selectedX >= 0)
			trySwap(selectedX, selectedY, x, y);
		cursorX = x;
		cursorY = y;
	}

	public final void updateHover(int x, int y)
	{
		// Index 0 means the tap hit the menu button box.
		if (SpriteRenderer.findBestMatch(new int[][] {layout[5]}, x, y) == 0)
		{
			openMenu();
			return;
		}
		x = x - boardX;
		y = y - boardY;
		if (x < 0 || y < 0 || x >= tileSize << 3 || y >= tileSize << 3)
			return;
		// Pixel to cell: with 32-pixel tiles, a tap 70 pixels in is column 2.
		pick(x / tileSize, y / tileSize);
	}

	public final void onPointerMove(int x, int y)
	{
		x = x - boardX;
		y = y - boardY;
		if (selectedX < 0 || x < 0 || y < 0 || x >= tileSize << 3 || y >= tileSize << 3)
			return;
		x /= tileSize;
		y /= tileSize;
		// Only a drag into an orthogonal neighbour of the selection swaps.
		if (MathUtil.abs(x - selectedX) + MathUtil.abs(y - selectedY) == 1)
			trySwap(selectedX, selectedY, x, y);
	}

	// Fire on a cell: select it, swap it with the selected neighbour, or drop the selection
	private void pick(int x, int y)
	{
		cursorX = x;
		cursorY = y;
		if (selectedX >= 0 && MathUtil.abs(x - selectedX) + MathUtil.abs(y - selectedY) == 1)
		{
			trySwap(selectedX, selectedY, x, y);
			return;
		}
		if (selectedX == x && selectedY == y)
		{
			selectedX = -1;
			return;
		}
		int tile = board.tiles[y][x];
		// Selection happens only while idle and on a tile that can move.
		if (phase == 0 && tile != Board.EMPTY && tile != Board.STONE)
		{
			selectedX = x;
			selectedY = y;
		}
	}

	// Swaps two neighbours; a swap that makes no run is undone
	private void trySwap(int x, int y, int x2, int y2)
	{
		// The selection is dropped even when the swap is refused.
		selectedX = -1;
		if (phase != 0)
			return;
		int tile = board.tiles[y2][x2];
		if (tile == Board.EMPTY || tile == Board.STONE)
			return;
		swapX = x;
		swapY = y;
		swapX2 = x2;
		swapY2 = y2;
		swapShift = 0;
		board.swap(x, y, x2, y2);
		if (board.findRuns() > 0)
		{
			stepsTaken++;
			combo = 1;
			phase = 1;
		}
		else
		{
			// The tiles are swapped back at once; phase 2 only shows them going out and back.
			board.swap(x, y, x2, y2);
			misses++;
			args[0] = 0;
			// A miss reports 0 to achievement 16; a hit reports 1 in endOfMove.
			AchievementsScreen.updateAchievement(16, args);
			phase = 2;
		}
		GameState.vibrate();
	}

	public final void draw()
	{
		SpriteRenderer.drawFrame(4, 0, 0, 0); // background
		SpriteRenderer.pushClip(boardX, boardY, tileSize << 3, tileSize << 3);
		for (int y = 0; y < Board.SIZE; y++)
		{
			for (int x = 0; x < Board.SIZE; x++)
			{
				int tile = board.tiles[y][x];
				if (tile == Board.EMPTY)
					continue;
				int px = boardX + x * tileSize;
				// Falling tiles are drawn raised by their remaining fall distance.
				int py = boardY + y * tileSize - board.fall[y][x];
				if (phase == 1 || phase == 2)
				{
					// Phase 1 slides each tile from its old cell to the new one. In phase 2 the
					// board is already restored, so the tiles move out up to one tile and then
					// back.
					int shift = phase == 1 ? tileSize - swapShift : swapShift > tileSize ? (tileSize << 1) - swapShift : swapShift;
					if (x == swapX && y == swapY)
					{
						px += (swapX2 - swapX) * shift;
						py += (swapY2 - swapY) * shift;
					}
					else if (x == swapX2 && y == swapY2)
					{
						px += (swapX - swapX2) * shift;
						py += (swapY - swapY2) * shift;
					}
				}
				int frame = tile == Board.WILD ? 7 : tile == Board.STONE ? 9 : tile;
				// Flashes while timer is 2 or 3 during the six-step wait.
				if (phase == 3 && board.runs[y][x] > 0 && (timer & 2) != 0)
					frame = 8; // flash before clearing
				SpriteRenderer.drawFrame(1, frame, px, py);
			}
		}
		SpriteRenderer.popClip();
		if (selectedX >= 0)
			SpriteRenderer.drawFrame(2, 2, boardX + selectedX * tileSize, boardY + selectedY * tileSize);
		if (!GameState.touchMode)
			SpriteRenderer.drawFrame(2, tick >> 2 & 1, boardX + cursorX * tileSize, boardY + cursorY * tileSize);
		else
			SpriteRenderer.drawFrame(5, 0, layout[5][0], layout[5][1]); // menu button

		BitmapFont label = GameState.stages[4];
		BitmapFont value = GameState.stages[5];
		String title = mode == 1 ? Localization.get("T606") : Localization.get(mode == 2 ? "T605" : "T604") + " " + (levelIndex + 1);
		label.drawText(title, layout[1][0], layout[1][1], 0);
		label.drawText(Localization.get("T607"), layout[2][0], layout[2][1], 0);
		value.drawText(Integer.toString(score), layout[2][2], layout[2][3], 40);
		if (mode == 1)
		{
			label.drawText(Localization.get("T609"), layout[3][0], layout[3][1], 0);
			value.drawText(MathUtil.formatMinSec(secondsPlayed), layout[3][2], layout[3][3], 40);
		}
		else
		{
			label.drawText(Localization.get("T608"), layout[3][0], layout[3][1], 0);
			value.drawText(Integer.toString(allowedSteps - stepsTaken), layout[3][2], layout[3][3], 40);
		}
		if (mode == 0)
		{
			// Shows the lowest mark not yet reached, and stays at record[3] once that is passed.
			int mark = score < record[1] ? record[1] : score < record[2] ? record[2] : record[3];
			label.drawText(Localization.get("T615"), layout[4][0], layout[4][1], 0);
			value.drawText(Integer.toString(mark), layout[4][2], layout[4][3], 40);
		}
		else if (mode == 2)
			SpriteRenderer.drawWrappedText(Localization.get("T616"), 4, layout[4][0], layout[4][1], 0, layout[4][2] - layout[4][0], 0);
	}
}
