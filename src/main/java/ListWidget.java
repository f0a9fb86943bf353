// The main menu as one list widget: mode 0 a vertical list, otherwise a carousel showing one row.
// rows[i] = { textId, actionId, enabled (1) }; selected is the current row.
public class ListWidget extends Widget
{
	public int selected;
	public int[][] rows = new int[0][];
	private int mode;

	public ListWidget( Menu menu, int x, int y, int width, int height, int mode, int centerX, int centerY, int anchor )
	{
		super( menu, x, y, width, height, centerX, centerY, anchor, -1 );
		this.mode = mode;
	}

	public void addRow( int textId, int actionId )
	{
		int[][] grown = new int[rows.length + 1][];

		for ( int i = 0; i < rows.length; i++ )
		{
			grown[i] = rows[i];
		}

		grown[rows.length] = new int[] { textId, actionId, 1 };
		rows = grown;
	}

	public void prevPage()
	{
		selected = ( selected + rows.length - 1 ) % rows.length;
	}

	public void nextPage()
	{
		selected = ( selected + 1 ) % rows.length;
	}

	// Moves the selection; false lets the menu move to another widget
	public boolean accepts( int key )
	{
		int mapped = Gamelet.canvas.mapKeyToAction( key );

		if ( mode == 0 )
		{
			if ( mapped == 2 && selected > 0 )
			{
				selected--;
				return true;
			}

			if ( mapped == 3 && selected < rows.length - 1 )
			{
				selected++;
				return true;
			}
		}
		else if ( mapped == 1 )
		{
			prevPage();
			return true;
		}
		else if ( mapped == 0 )
		{
			nextPage();
			return true;
		}

		return false;
	}
}
