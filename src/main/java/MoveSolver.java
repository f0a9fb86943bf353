/**
 * Finds groups of three or more equal cells on a square board and lists adjacent swaps that would
 * create one. markRuns uses computeRuns to split each row and then each column into runs. It
 * numbers every run of three or more, and a run that reaches an already numbered cell takes that
 * cell's number. It then overwrites the passed grid with those numbers. listSwaps tries each
 * permitted swap on a fresh copy of the board, calls markRuns, and keeps the swap if any cell got
 * a number. All scratch arrays are fields allocated once, so every call reuses and overwrites
 * them.
 */
public final class MoveSolver
{

    /**
     * Each buffer holds one board line or the whole board. A line of gridSize cells gives at most
     * gridSize runs, so the run arrays are large enough.
     */
    public MoveSolver(int gridSize) {
        this.size = gridSize;
        cells = new int[size][size];
        rowBuffer = new int[size];
        gridCopy = new int[size][size];
        runCounts = new int[size];
        runStarts = new int[size];
        runLengths = new int[size];
        runResult = new int[size];
    }

    public final void markRuns(int grid[][])
    {
        int line[] = rowBuffer;
        int matches[][] = cells;
        clearGrid(matches);
        // Group numbers start at 1 and carry on across the row and column passes, so 0 in the
        // result always means the cell is in no group.
        int matchIndex = 1;
        for(int y = 0; y < size; y++)
        {
            // Stone cells become -1, which computeRuns treats as a one-cell barrier, so a stone
            // never joins a run.
            for(int x = 0; x < size; x++)
                if(grid[y][x] == Board.STONE)
                    line[x] = -1;
                else
                    line[x] = grid[y][x];

            // The run lengths add up to the line length, so advancing posX by each length keeps it
            // on the first cell of the next run. A -1 ends the list unless the runs fill the
            // array, and the index check below covers that case.
            int runs[] = computeRuns(line);
            int posX = 0;
            int index = 0;
            while(runs[index] >= 0) 
            {
                // Runs shorter than three get no number but still advance posX.
                if(runs[index] >= 3)
                {
                    int runLength = runs[index];
                    int runPosX = 0;
                    while(runPosX < runLength) 
                        if(matches[y][runPosX + posX] == 0)
                        {
                            matches[y][runPosX + posX] = matchIndex;
                            runPosX++;
                        } else
                        {
                            // Each row pass starts from a cleared row, so this merge branch can
                            // only fire in the column pass.
                            int oldMatchIndex = matches[y][runPosX + posX];
                            for(int i = 0; i < runLength; i++)
                                matches[y][i + posX] = oldMatchIndex;

                            matchIndex--;
                            break;
                        }
                    posX += runLength;
                    matchIndex++;
                } else
                {
                    posX += runs[index];
                }
                index++;
                if(index >= runs.length)
                    break;
            }
        }

        // The column pass reuses line and matchIndex. A vertical run that crosses a horizontal
        // group joins it, so an L or T shape ends up with a single number.
        for(int posX = 0; posX < size; posX++)
        {
            for(int posY = 0; posY < size; posY++)
                if(grid[posY][posX] == Board.STONE)
                    line[posY] = -1;
                else
                    line[posY] = grid[posY][posX];

            int runs[] = computeRuns(line);
            int runPosY = 0;
            int index = 0;
            while(runs[index] >= 0) 
            {
                if(runs[index] >= 3)
                {
                    int runLength = runs[index];
                    int i = 0;
                    while(i < runLength) 
                        if(matches[i + runPosY][posX] == 0)
                        {
                            matches[i + runPosY][posX] = matchIndex;
                            i++;
                        } else
                        {
                            // The whole run takes the number of the first numbered cell it meets,
                            // including cells it already numbered. The decrement cancels the
                            // increment below, so no number is skipped.
                            int oldMatchIndex = matches[i + runPosY][posX];
                            for(int j = 0; j < runLength; j++)
                                matches[j + runPosY][posX] = oldMatchIndex;

                            matchIndex--;
                            break;
                        }
                    runPosY += runLength;
                    matchIndex++;
                } else
                {
                    runPosY += runs[index];
                }
                index++;
                if(index >= runs.length)
                    break;
            }
        }

        // The caller's grid is replaced by group numbers, so the board values are lost unless the
        // caller passed a copy.
        copyGrid(matches, grid);
    }

    private void clearGrid(int grid[][])
    {
        int size = this.size;
        for(int y = 0; y < size; y++)
        {
            for(int x = 0; x < size; x++)
                grid[y][x] = 0;

        }

    }

    private void copyGrid(int src[][], int dst[][])
    {
        int size = this.size;
        for(int y = 0; y < size; y++)
        {
            for(int x = 0; x < size; x++)
                dst[y][x] = src[y][x];

        }

    }

    private boolean hasMatch(int grid[][])
    {
        int size = this.size;
        for(int y = 0; y < size; y++)
        {
            for(int x = 0; x < size; x++)
                if(grid[y][x] > 0)
                    return true;

        }

        return false;
    }

    // Records adjacent swaps (row, column, direction) that produce a match; unused entries keep -1.
    public final void listSwaps(int grid1[][], int grid2[][], int swaps[][])
    {
        int index = 0;
        int grid[][] = gridCopy;
        clearGrid(grid);
        int length = swaps.length;
        for(int i = 0; i < length; i++)
            swaps[i][0] = -1;

        // A pair is skipped when either cell is -1 in grid2, so grid2 marks cells that cannot
        // move. The values come from grid1.
        int sizeMinusOne = size - 1;
        for(int y = 0; y < size; y++)
        {
            for(int x = 0; x < sizeMinusOne; x++)
                if(grid2[y][x] != -1 && grid2[y][x + 1] != -1)
                {
                    // The copy is refreshed before every trial because markRuns replaced the
                    // previous copy with group numbers.
                    copyGrid(grid1, grid);
                    int temp = grid[y][x];
                    grid[y][x] = grid[y][x + 1];
                    grid[y][x + 1] = temp;
                    markRuns(grid);
                    if(hasMatch(grid))
                    {
                        swaps[index][0] = y;
                        swaps[index][1] = x;
                        // Direction 0 swaps the cell with its right neighbour, and 1 with the cell
                        // below. The listing stops once swaps is full.
                        swaps[index][2] = 0;
                        index++;
                        if(index >= swaps.length) 
                            return;
                    }
                }
        }

        for(int x = 0; x < size; x++)
        {
            for(int y = 0; y < sizeMinusOne; y++)
                if(grid2[y][x] != -1 && grid2[y + 1][x] != -1)
                {
                    copyGrid(grid1, grid);
                    int temp = grid[y][x];
                    grid[y][x] = grid[y + 1][x];
                    grid[y + 1][x] = temp;
                    markRuns(grid);
                    if(hasMatch(grid))
                    {
                        swaps[index][0] = y;
                        swaps[index][1] = x;
                        swaps[index][2] = 1;
                        index++;
                        if(index >= swaps.length) 
                            return;
                    }
                }
        }

    }

    // Splits a line into runs of equal values; entries of Board.WILD join the neighbouring runs.
    private int[] computeRuns(int line[])
    {
        int runCounts[] = this.runCounts;
        int runStarts[] = this.runStarts;
        // First pass: each barrier (-1) and each wild cell forms its own run of one, and other
        // cells extend a run while the value repeats. A barrier resets prev, so equal values on
        // both sides of it never join. runStarts records each run's value, with 255 for barriers.
        int length = -1;
        int prev = 255;
        for(int x = 0; x < line.length; x++)
            if(line[x] == -1)
            {
                length++;
                runCounts[length] = 1;
                runStarts[length] = 255;
                prev = 255;
            } else
            if(line[x] == Board.WILD)
            {
                length++;
                runCounts[length] = 1;
                runStarts[length] = Board.WILD;
                prev = line[x];
            } else
            if(line[x] != prev)
            {
                length++;
                runCounts[length] = 1;
                prev = line[x];
                runStarts[length] = prev;
            } else
            {
                runCounts[length]++;
            }

        // length now holds the number of raw runs.
        length++;
        int runLengths[] = this.runLengths;
        int i = 0;
        // The second pass writes merged lengths at i, which falls behind index whenever a wild
        // cell is absorbed into a neighbour.
        for(int index = 0; index < length; index++)
            if(runStarts[index] == Board.WILD)
            {
                int prevKind = -1;
                int nextKind = -1;
                int prevN = 0;
                int nextN = 0;
                if(index > 0 && runStarts[index - 1] < Board.WILD)
                {
                    prevKind = runStarts[index - 1];
                    if(runCounts[index - 1] > 1)
                        prevN = runCounts[index - 1];
                }
                if(index < length - 1 && runStarts[index + 1] < Board.WILD)
                {
                    nextKind = runStarts[index + 1];
                    if(runCounts[index + 1] > 1) 
                        nextN = runCounts[index + 1];
                }
                // Equal kinds on both sides bridge into one run in the previous slot and consume
                // the next run. Example: A A W A gives raw runs 2, 1, 1 and output 4. Absorbed
                // neighbours are marked WILD so that a later wild cell cannot take them again.
                if(prevKind == nextKind && prevKind != -1)
                {
                    runLengths[i - 1] = (runCounts[index - 1] + runCounts[index + 1]) + 1;
                    runStarts[index - 1] = Board.WILD;
                    runStarts[index + 1] = Board.WILD;
                    index++;
                } else
                if(prevKind >= 0 && prevN > nextN)
                {
                    // Otherwise the wild cell joins the side with more cells, where a neighbour of
                    // one cell counts as 0. If both sides are equal, the next run wins.
                    runLengths[i - 1]++;
                } else
                if(nextKind >= 0 && nextN > 1)
                {
                    // Example: B B W C C C has prevN 2, which is not above nextN 3, so the wild
                    // cell joins the Cs as 4 and the output is 2, 4.
                    runLengths[i] = runCounts[index + 1] + 1;
                    runStarts[index + 1] = Board.WILD;
                    i++;
                    index++;
                } else
                {
                    // The wild cell stays a run of one when neither neighbour has two or more
                    // cells and the neighbours differ.
                    runLengths[i] = runCounts[index];
                    i++;
                }
            } else
            {
                runLengths[i] = runCounts[index];
                i++;
            }

        // The result is the shared runResult array, overwritten on the next call. A -1 ends the
        // list only when there is room for it.
        int result[] = runResult;
        for(int x = 0; x < i; x++)
            result[x] = runLengths[x];

        if(i < result.length)
            result[i] = -1;
        return result;
    }

    private int size;
    /**
     * Group numbers built by markRuns before they are copied into the caller's grid.
     */
    private int cells[][];
    private int rowBuffer[];
    /**
     * Trial board that listSwaps refills from grid1 for each swap.
     */
    private int gridCopy[][];
    /**
     * runCounts and runStarts hold computeRuns' raw runs, runLengths the merged lengths, and
     * runResult the returned list.
     */
    private int runCounts[];
    private int runStarts[];
    private int runLengths[];
    private int runResult[];
}
