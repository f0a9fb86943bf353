import java.util.Random;

// Bonus puzzle of a story chapter: a memory game. Two cards are turned per turn; equal pictures stay open.
public final class BonusPuzzleScreen extends Screen
{
	/**
	 * Cards are numbered row by row: card k sits in column k % columns and row k / columns of a
	 * four-row grid.
	 */
	public int chapter;
	public int score; // turns taken; lower is better
	public int stage; // cards turned in the current turn: 0, 1 or 2
	public int[] tiles; // picture of each card, fixed by the chapter
	public boolean[] solved; // card matched
	public boolean[] flagged; // card turned face up
	public int result = -1; // the score once every card is matched; negative while unfinished
	public String nameText = "";
	public int completion; // percent of cards matched

	private int columns;
	private int cursor;
	private int timer;
	private int tick;
	private int millis;
	private int cardX, cardY, cardW, cardH;

	public BonusPuzzleScreen(int chapter)
	{
		build(chapter);
	}

	public BonusPuzzleScreen(byte[] data)
	{
		ByteReader r = new ByteReader(data);
		build(r.readInt());
		score = r.readInt();
		stage = r.readInt();
		// Each card's state is one byte: bit 1 means matched and bit 2 means face up. The pictures
		// are not stored, because build rebuilds them from the chapter.
		int count = r.readByte();
		for (int k = 0; k < count; k++)
		{
			int flags = r.readByte();
			solved[k] = (flags & 1) != 0;
			flagged[k] = (flags & 2) != 0;
		}
		// Completion is not stored, so it is recomputed from the restored matches.
		completion = countSolved() * 100 / tiles.length;
	}

	// Chapter c has 32 - 4c cards (two of each picture), shuffled the same way every time
	private void build(int chapter)
	{
		this.chapter = chapter;
		// Chapter 0 gives 32 cards and chapter 7 gives 4. Before the shuffle, tiles reads
		// 0,0,1,1,2,2,… so every picture appears exactly twice.
		int count = 32 - (chapter << 2);
		tiles = new int[count];
		solved = new boolean[count];
		flagged = new boolean[count];
		for (int k = 0; k < count; k++)
			tiles[k] = k >> 1;
		// A fixed seed per chapter deals the same layout every time. A restored game depends on
		// this, since it stores only the card flags.
		Random random = new Random(chapter + 1);
		for (int k = count - 1; k > 0; k--)
		{
			int j = random.nextInt(k + 1);
			int t = tiles[k];
			tiles[k] = tiles[j];
			tiles[j] = t;
		}
		// The grid always has four rows, so 32 cards make 8 columns and 4 cards make 1.
		columns = count >> 2;
	}

	private int countSolved()
	{
		int n = 0;
		for (int k = 0; k < tiles.length; k++)
			if (solved[k])
				n++;
		return n;
	}

	public final void onCreate()
	{
		active = true;
	}

	public final void onEnter()
	{
		SpriteRenderer.loadLevel("/e.l", 6);
		layout = SpriteRenderer.readCollisionBoxes(0, 1); // 0 card cell at (0,0), 1 back button, 2 turns text
		cardW = layout[0][2];
		cardH = layout[0][3];
		cardX = width - columns * cardW >> 1;
		// The grid is centred; its height is four card heights.
		cardY = height - (cardH << 2) >> 1;
		SpriteRenderer.setPrimaryImage(3);
	}

	public final void update()
	{
		tick++;
		if (result >= 0)
			return;
		millis += GameState.endTime;
		while (millis >= 1000)
		{
			millis -= 1000;
			GameState.storySeconds++;
			AchievementsScreen.updateAchievement(23, null);
		}
		// Stage 2 outlasts turn only after a mismatch. It shows both cards for 16 updates and then
		// turns them back. Matched cards are never flagged, so clearing every flag is enough.
		if (stage == 2 && ++timer >= 16)
		{
			// the two cards did not match: turn them back
			for (int k = 0; k < tiles.length; k++)
				flagged[k] = false;
			stage = 0;
		}
	}

	// Turns card k; the second card of a turn either matches the first or both turn back later
	private void turn(int k)
	{
		cursor = k;
		// While a mismatch is still showing, input is ignored. Turning an open or matched card
		// again does nothing.
		if (stage == 2 || solved[k] || flagged[k])
			return;
		GameState.vibrate();
		flagged[k] = true;
		if (stage == 0)
		{
			stage = 1;
			return;
		}
		score++;
		stage = 2;
		timer = 0;
		for (int j = 0; j < tiles.length; j++)
		{
			// On a match both cards become solved and face down, and stage returns to 0 at once,
			// so there is no waiting time.
			if (j != k && flagged[j] && tiles[j] == tiles[k])
			{
				solved[j] = solved[k] = true;
				flagged[j] = flagged[k] = false;
				stage = 0;
			}
		}
		completion = countSolved() * 100 / tiles.length;
		if (completion == 100)
		{
			result = score;
			// With 32 cards, 24 turns or fewer rate 0, up to 32 rate 1, and more rate 2. The
			// rating picks text T610 to T612.
			int rating = score <= tiles.length * 3 >> 2 ? 0 : score <= tiles.length ? 1 : 2;
			nameText = Localization.get("T" + (610 + rating));
			GameView.showOverlay(new ResultDialog(this, 0));
		}
	}

	public final void onDialogResult(Dialog dialog, int button)
	{
		GameView.hideOverlay();
		GameState.resumeMode();
	}

	public final void setAction(int key)
	{
		int mapped = Gamelet.canvas.mapKeyToAction(key);
		if (mapped == 6 || mapped == 8)
		{
			// leave unfinished: the map offers to resume it
			GameState.vibrate();
			GameState.resumeMode();
			return;
		}
		if (mapped == 4)
			turn(cursor);
		else if (mapped == 0 && cursor % columns < columns - 1)
			cursor++;
		else if (mapped == 1 && cursor % columns > 0)
			cursor--;
		else if (mapped == 2 && cursor >= columns)
			cursor -= columns;
		else if (mapped == 3 && cursor + columns < tiles.length)
			cursor += columns;
	}

	public final void updateHover(int x, int y)
	{
		if (SpriteRenderer.findBestMatch(new int[][] {layout[1]}, x, y) == 0)
		{
			GameState.resumeMode();
			return;
		}
		x = x - cardX;
		y = y - cardY;
		// Taps outside the grid are ignored; the back button is checked first.
		if (x < 0 || y < 0 || x >= columns * cardW || y >= cardH << 2)
			return;
		turn(y / cardH * columns + x / cardW);
	}

	public final void draw()
	{
		SpriteRenderer.drawFrame(4, 1, 0, 0); // background
		for (int k = 0; k < tiles.length; k++)
		{
			int x = cardX + k % columns * cardW;
			int y = cardY + k / columns * cardH;
			SpriteRenderer.drawFrame(6, solved[k] || flagged[k] ? tiles[k] + 1 : 0, x, y);
			if (solved[k])
				SpriteRenderer.drawFrame(6, 17, x, y); // matched mark
		}
		if (!GameState.touchMode && result < 0)
			SpriteRenderer.drawFrame(6, 18 + (tick >> 2 & 1), cardX + cursor % columns * cardW, cardY + cursor / columns * cardH);
		if (GameState.touchMode)
			SpriteRenderer.drawFrame(5, 0, layout[1][0], layout[1][1]); // back button
		GameState.stages[4].drawText(Localization.get("T617") + " " + score, layout[2][0], layout[2][1], 0);
	}
}
