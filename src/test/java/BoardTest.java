/*
 * Checks Board's run finding, swapping, clearing and dropping on hand-made boards, then replays
 * data files: each puzzle of puzzle.dat with the moves of MapData.levelLayout, endless games
 * driven by MoveSolver's first listed swap, and the row shapes of quest.dat. table reads those
 * resources as rows of whitespace-separated integers. A turn is played as a swap and findRuns,
 * then clearRuns and dropTiles repeated while runs remain.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

/** The match-3 rules of Board / MoveSolver, and the puzzle boards of puzzle.dat against their reference solutions. */
public class BoardTest {

	// A board with no run: kinds 10..12 in diagonal stripes
	private static Board plainBoard() {
		// Kind (x + 2y) mod 3 changes by 1 along a row and by 2 down a column, so no two
		// neighbours match: row 0 reads 10, 11, 12, 10 and row 1 reads 12, 10, 11; kind 1 never
		// appears, so placed 1s form runs only with each other.
		Board b = new Board(6, 0, 1L, false);
		for (int y = 0; y < Board.SIZE; y++)
			for (int x = 0; x < Board.SIZE; x++)
				b.tiles[y][x] = 10 + (x + 2 * y) % 3;
		return b;
	}

	@Test
	public void aRunOfThreeIsFoundAndTwoIsNot() {
		Board b = plainBoard();
		assertEquals(0, b.findRuns());
		b.tiles[7][0] = 1;
		b.tiles[7][1] = 1;
		assertEquals(0, b.findRuns());
		b.tiles[7][2] = 1;
		// findRuns returns the number of tiles in runs, here the three 1s of row 7 as one group.
		assertEquals(3, b.findRuns());
		assertEquals(1, b.groups);
		assertTrue(b.runs[7][0] > 0 && b.runs[7][1] > 0 && b.runs[7][2] > 0);
		assertEquals(0, b.runs[7][3]);
		// a solver for a smaller board scans that board's side
		int[][] small = { { 1, 1, 1, 2, 3 }, { 2, 3, 1, 2, 3 }, { 3, 1, 2, 3, 1 }, { 1, 2, 3, 1, 2 }, { 2, 3, 1, 2, 3 } };
		// markRuns writes positive marks into the array it is given.
		new MoveSolver(5).markRuns(small);
		assertTrue(small[0][0] > 0 && small[0][2] > 0);
		assertEquals(0, small[0][3]);
	}

	@Test
	public void crossingRunsAreOneGroup() {
		Board b = plainBoard();
		b.tiles[5][2] = 1;
		b.tiles[5][3] = 1;
		b.tiles[5][4] = 1;
		b.tiles[6][3] = 1;
		b.tiles[7][3] = 1;
		// Two runs sharing the cell at x 3, y 5 make a T of 3 + 3 - 1 = 5 tiles.
		assertEquals(5, b.findRuns());
		assertEquals(1, b.groups);
		assertEquals(5, b.largest);
	}

	@Test
	public void aWildcardJoinsARunAndAStoneBreaksIt() {
		Board b = plainBoard();
		b.tiles[0][0] = 2;
		b.tiles[0][1] = Board.WILD;
		b.tiles[0][2] = 2;
		assertEquals(3, b.findRuns());
		b.tiles[0][1] = Board.STONE;
		assertEquals(0, b.findRuns());
	}

	@Test
	public void aStoneIsNotTakenForAWildcardOfTheRowBefore() {
		// MoveSolver starts each row afresh: a stone must not take the run kind of a wildcard at the end of the row before
		Board b = plainBoard();
		int[] row0 = { 5, Board.WILD, 6, 1, 2, 3, 4, 5 };
		int[] row1 = { 7, Board.STONE, 7, 7, 1, 2, 3, 4 };
		for (int x = 0; x < Board.SIZE; x++) {
			b.tiles[0][x] = row0[x];
			b.tiles[1][x] = row1[x];
		}
		// Row 1 reads 7, stone, 7, 7, so only a stone taken for a 7 would make a run.
		assertEquals(0, b.findRuns());
	}

	@Test
	public void aSwapWithoutARunChangesNothingOnceUndone() {
		Board b = plainBoard();
		b.tiles[7][0] = 1;
		b.tiles[7][1] = 1;
		b.tiles[6][2] = 1;
		int[] before = b.save();
		b.swap(0, 7, 0, 6); // no run: undone
		assertEquals(0, b.findRuns());
		// The same swap again restores the board, as the saved snapshot shows.
		b.swap(0, 7, 0, 6);
		assertArrayEquals(before, b.save());
		b.swap(2, 7, 2, 6); // brings the 1 down next to the other two
		assertEquals(3, b.findRuns());
		assertTrue(b.hasSwap());
	}

	@Test
	public void clearedTilesFallAndNothingRefillsWithoutRefill() {
		Board b = plainBoard();
		b.tiles[5][0] = 1;
		b.tiles[6][0] = 1;
		b.tiles[7][0] = 1;
		int top = b.tiles[4][0];
		assertEquals(3, b.findRuns());
		assertEquals(3, b.clearRuns());
		b.dropTiles(36);
		assertEquals(top, b.tiles[7][0]);
		// dropTiles(36) moves the tile from row 4 down three rows, so its fall offset is 3 * 36 =
		// 108, and rows 0 to 2 stay EMPTY.
		assertEquals(3 * 36, b.fall[7][0]);
		assertEquals(Board.EMPTY, b.tiles[0][0]);
		assertEquals(Board.EMPTY, b.tiles[2][0]);
		// settle is repeated until it returns true; by then the fall offsets are back to 0.
		while (!b.settle()) {
		}
		assertEquals(0, b.fall[7][0]);
	}

	@Test
	public void aFilledBoardHasNoRunButASwap() {
		for (long seed = 1; seed < 30; seed++) {
			Board b = new Board(6, 3, seed, true);
			b.fill();
			assertEquals(0, b.findRuns());
			assertTrue(b.hasSwap());
			b.swap(0, 0, 1, 0);
			b.findRuns();
			b.clearRuns();
			b.dropTiles(0);
			// With the fourth constructor argument true, every cell is filled again after a clear
			// and drop.
			for (int y = 0; y < Board.SIZE; y++)
				for (int x = 0; x < Board.SIZE; x++)
					assertTrue(b.tiles[y][x] != Board.EMPTY);
		}
	}

	private static int[][] table(String name) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(BoardTest.class.getResourceAsStream("/" + name), "UTF-8"));
		Vector rows = new Vector();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank lines and '#' lines are skipped; a non-integer token throws and fails the
			// test.
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			String[] parts = line.split("\\s+");
			int[] row = new int[parts.length];
			for (int i = 0; i < row.length; i++)
				row[i] = Integer.parseInt(parts[i]);
			rows.addElement(row);
		}
		in.close();
		int[][] t = new int[rows.size()][];
		rows.copyInto(t);
		return t;
	}

	@Test
	public void everyPuzzleIsSolvedByItsReferenceSolution() throws Exception {
		int[][] puzzles = table("puzzle.dat");
		assertEquals(40, puzzles.length);
		for (int n = 0; n < 40; n++) {
			byte[][] moves = MapData.levelLayout[n];
			// Column 14 of each row holds the allowed move count, and the board data starts at
			// column 15.
			assertEquals("moves allowed in puzzle " + n, moves.length, puzzles[n][14]);
			Board b = new Board(0, 0, 1L, false);
			b.load(puzzles[n], 15);
			assertEquals("puzzle " + n + " starts without a run", 0, b.findRuns());
			assertFalse("puzzle " + n + " is not solved at the start", b.isCleared());
			for (int m = 0; m < moves.length; m++) {
				int x = moves[m][0], y = moves[m][1], t = moves[m][2];
				int x2 = x + (t == 0 ? 1 : t == 1 ? -1 : 0);
				// Direction 0 is right, 1 left, 2 down and 3 up, so move (3, 4, 2) swaps (3, 4)
				// with (3, 5).
				int y2 = y + (t == 2 ? 1 : t == 3 ? -1 : 0);
				String at = "puzzle " + n + " move " + m;
				assertTrue(at, b.tiles[y][x] >= 0 && b.tiles[y][x] != Board.STONE);
				assertTrue(at, b.tiles[y2][x2] >= 0 && b.tiles[y2][x2] != Board.STONE);
				b.swap(x, y, x2, y2);
				assertTrue(at + " makes a run", b.findRuns() > 0);
				do {
					b.clearRuns();
					b.dropTiles(0);
				} while (b.findRuns() > 0);
				// Only the last move may leave the board cleared.
				assertEquals(at, m == moves.length - 1, b.isCleared());
			}
		}
	}

	@Test
	public void anEndlessGameRunsOutOfSwapsWithinMinutes() throws Exception {
		// endless.dat's tile kinds: making the first swap offered, 20 games end in under 300 moves each on average
		int[] row = table("endless.dat")[0];
		int moves = 0;
		int[][] swaps = new int[1][3];
		for (long seed = 1; seed <= 20; seed++) {
			Board b = new Board(row[7], row[9], seed, true);
			b.fill();
			// moves counts across all 20 games; the 6000 cap is 300 per game on average and also
			// ends a board that never runs out of swaps.
			for (; b.hasSwap() && moves < 6000; moves++) {
				int[][] tiles = new int[Board.SIZE][];
				for (int y = 0; y < Board.SIZE; y++)
					tiles[y] = (int[]) b.tiles[y].clone();
				new MoveSolver(8).listSwaps(tiles, new int[8][8], swaps);
				// Each swap entry is {y, x, d}: d 0 pairs the cell with the one to its right and d
				// 1 with the one below, so {2, 5, 0} swaps (5, 2) and (6, 2).
				b.swap(swaps[0][1], swaps[0][0], swaps[0][1] + 1 - swaps[0][2], swaps[0][0] + swaps[0][2]);
				while (b.findRuns() > 0) {
					b.clearRuns();
					b.dropTiles(0);
				}
			}
		}
		assertTrue(moves + " moves", moves < 6000);
	}

	@Test
	public void levelTablesHaveTheirRows() throws Exception {
		int[][] quest = table("quest.dat");
		assertEquals(120, quest.length);
		for (int i = 0; i < quest.length; i++) {
			assertEquals(15, quest[i].length);
			// Columns 1 to 3 must be positive and non-decreasing, as in 100, 200, 300.
			assertTrue("marks rise in level " + i, quest[i][1] > 0 && quest[i][1] <= quest[i][2] && quest[i][2] <= quest[i][3]);
			assertTrue(quest[i][0] > 0 && quest[i][7] >= 3);
		}
		assertEquals(7, quest[9][12]);
		assertEquals(2, quest[9][13]);
		int[][] endless = table("endless.dat");
		assertTrue(endless.length >= 1 && endless[0].length >= 15 && endless[0][7] >= 3);
	}
}
