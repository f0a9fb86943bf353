import java.util.Random;

// The 8x8 match-3 board a level is played on: tiles, runs, falling and refilling
public final class Board
{
	// Animation steps in pixels per frame: swap (X) and fall (Y); USKOR=1 sets both to 100
	public static int fastStepX = 6;
	public static int fastStepY = 8;

	public static final int SIZE = 8;
	public static final int EMPTY = -1;
	public static final int WILD = 100;
	public static final int STONE = 101; // never matches and cannot be swapped

	public int[][] tiles = new int[SIZE][SIZE]; // tile kind, WILD, STONE or EMPTY
	public int[][] runs = new int[SIZE][SIZE]; // group number of every cell in a run, 0 elsewhere
	public int[][] fall = new int[SIZE][SIZE]; // pixels a tile still has to fall
	public int groups; // runs found by the last findRuns
	public int largest; // tiles in the largest of them
	private int kinds;
	private int wildChance;
	private boolean refill;
	private Random random;
	private MoveSolver solver = new MoveSolver(SIZE);
	private int[][] swaps = new int[1][3];
	private int[][] mask = new int[SIZE][SIZE];
	private int[] sizes = new int[SIZE * SIZE + 1];

	public Board(int kinds, int wildChance, long seed, boolean refill)
	{
		this.kinds = kinds;
		this.wildChance = wildChance;
		this.refill = refill;
		random = new Random(seed);
	}

	// New random tiles with no run and at least one swap
	public final void fill()
	{
		do
		{
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					tiles[y][x] = nextTile();
			while (findRuns() > 0)
			{
				// Only the cells of a run are drawn again, until no run is left.
				for (int y = 0; y < SIZE; y++)
					for (int x = 0; x < SIZE; x++)
						if (runs[y][x] > 0)
							tiles[y][x] = nextTile();
			}
		} while (!hasSwap());
	}

	public final void load(int[] cells, int offset)
	{
		// Cells are read row by row, in the same order save writes them.
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				tiles[y][x] = cells[offset + y * SIZE + x];
	}

	public final int[] save()
	{
		int[] cells = new int[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				cells[y * SIZE + x] = tiles[y][x];
		return cells;
	}

	private int nextTile()
	{
		// wildChance is a percent: 0 never gives WILD, 100 always does.
		if (random.nextInt(100) < wildChance)
			return WILD;
		return random.nextInt(kinds);
	}

	// Marks the runs of 3 or more in runs[][]; returns the number of tiles in them
	public final int findRuns()
	{
		// markRuns works in place, so it gets a copy of the tiles.
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				runs[y][x] = tiles[y][x];
		solver.markRuns(runs);
		for (int i = 0; i < sizes.length; i++)
			sizes[i] = 0;
		int count = 0;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				if (runs[y][x] > 0)
				{
					// Group numbers must stay within 1 to SIZE * SIZE to fit sizes.
					sizes[runs[y][x]]++;
					count++;
				}
		groups = 0;
		largest = 0;
		for (int i = 1; i < sizes.length; i++)
			if (sizes[i] > 0)
			{
				groups++;
				if (sizes[i] > largest)
					largest = sizes[i];
			}
		return count;
	}

	// Empties the cells of the runs found last; returns how many
	public final int clearRuns()
	{
		int count = 0;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				if (runs[y][x] > 0)
				{
					tiles[y][x] = EMPTY;
					runs[y][x] = 0;
					count++;
				}
		return count;
	}

	// Tiles fall into the empty cells below them; new tiles come in from the top when refilling
	public final void dropTiles(int tileSize)
	{
		for (int x = 0; x < SIZE; x++)
		{
			int to = SIZE - 1;
			for (int y = SIZE - 1; y >= 0; y--)
				if (tiles[y][x] != EMPTY)
				{
					// The tile's fall still pending is kept, and each row it moves down adds
					// tileSize pixels.
					int shift = fall[y][x] + (to - y) * tileSize;
					int tile = tiles[y][x];
					// Clearing before writing matters when to equals y, so a tile that stays in
					// place is not lost.
					tiles[y][x] = EMPTY;
					fall[y][x] = 0;
					tiles[to][x] = tile;
					fall[to][x] = shift;
					to--;
				}
			if (refill)
				for (int y = to; y >= 0; y--)
				{
					tiles[y][x] = nextTile();
					// Every new tile starts above the board by the height of the gap: with three
					// empty cells and tileSize 40, all three fall 120 pixels.
					fall[y][x] = (to + 1) * tileSize;
				}
		}
	}

	// One animation step of the falling tiles; true once all have landed
	public final boolean settle()
	{
		boolean done = true;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				if (fall[y][x] > 0)
				{
					fall[y][x] -= fastStepY;
					// Clamping to 0 keeps a tile from passing its cell; true comes only on a step
					// where nothing was falling.
					if (fall[y][x] < 0)
						fall[y][x] = 0;
					done = false;
				}
		return done;
	}

	public final void swap(int x, int y, int x2, int y2)
	{
		int tile = tiles[y][x];
		tiles[y][x] = tiles[y2][x2];
		tiles[y2][x2] = tile;
	}

	// True when some swap of two tiles makes a run (empty cells and stones cannot be swapped)
	public final boolean hasSwap()
	{
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				mask[y][x] = tiles[y][x] == EMPTY || tiles[y][x] == STONE ? -1 : 0;
		solver.listSwaps(tiles, mask, swaps);
		// A negative first entry means no swap was listed.
		return swaps[0][0] >= 0;
	}

	// True when nothing but stones is left
	public final boolean isCleared()
	{
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				if (tiles[y][x] != EMPTY && tiles[y][x] != STONE)
					return false;
		return true;
	}
}
