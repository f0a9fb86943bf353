/**
 * Base for Screen. Keeps a growable widget list, draws each widget with the selected one in state
 * 1, and hit-tests pointer positions against the widgets. Pointer and key events are only recorded
 * here, as flags and points, and Screen.update consumes them later. A press selects the widget
 * with the best overlap score, and a release on that same widget activates it through
 * onWidgetAdded.
 */
public class Menu
{
	protected int originX;
	protected int originY;
	protected int width;
	protected int height;
	/**
	 * Last key given to setAction; reset and clearAction set it back to 0.
	 */
	protected int action;
	/**
	 * Keys queued by Screen's keyPressed and keyReleased, each with its own flag, and run on the
	 * next update outside touch mode.
	 */
	protected int pendingFocus;
	protected int pendingSelect;
	protected boolean hasPendingFocus;
	protected boolean hasPendingSelect;
	protected int selectedIndex = -1;
	protected int hoverIndex = -1;
	protected int lastX;
	protected int lastY;
	/**
	 * Pointer events are recorded only in touch mode, and Screen.update consumes each one once.
	 */
	protected boolean hasPendingPress;
	protected boolean hasPendingDrag;
	protected boolean hasPendingRelease;
	protected int[] pressPoint = { 0, 0 };
	protected int[] dragPoint = { 0, 0 };
	protected int[] releasePoint = { 0, 0 };
	protected Widget[] items;
	protected int itemCount;
	/**
	 * The widget array grows by this many slots whenever it fills.
	 */
	private int capacityStep = 10;
	private int capacity = capacityStep;

	public void draw()
	{
	}

	public void onClose()
	{
	}

	public void update()
	{
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getWidth()
	{
		return width;
	}

	public final void addItem( int x, int y, int width, int height, int textId )
	{
		addItemAt( x, y, width, height, textId, -1, 0, 0, 0 );
	}

	public final void addItemSized( int x, int y, int width, int height, int textId, int style, int id, int align )
	{
		addItemAt( x, y, width, height, textId, -1, style, id, align );
	}

	public final void addItemAt( int x, int y, int width, int height, int textId, int index, int style, int id, int align )
	{
		insertWidget( new Button( this, x, y, width, height, textId, index, 0, style, id, align ), index );
	}

	/**
	 * Passes style and id to different Button parameter positions than addItemAt does.
	 */
	public final void addItemFull( int x, int y, int width, int height, int textId, int index, int style, int id, int unused, int align )
	{
		insertWidget( new Button( this, x, y, width, height, textId, index, style, id, 0, align ), index );
	}

	public final void addWidget( Widget widget )
	{
		// Keeps the widget's own index when it is nonnegative; otherwise insertWidget assigns the
		// list position.
		insertWidget( widget, widget.index >= 0 ? widget.index : -1 );
	}

	public final void insertWidget( Widget widget, int index )
	{
		// Every insert resets the selection: none in touch mode, the first widget otherwise.
		if ( GameState.touchMode )
		{
			selectedIndex = -1;
		}
		else
		{
			selectedIndex = 0;
		}

		if ( items == null )
		{
			items = new Widget[capacity];
		}
		else if ( itemCount >= capacity )
		{
			// Example: with 10 widgets stored and a step of 10, the array becomes 20 long and the
			// 10 entries are copied.
			Widget[] grown = new Widget[capacity + capacityStep];

			for ( int k = 0; k < capacity; k++ )
			{
				grown[k] = items[k];
			}

			items = grown;
			capacity += capacityStep;
		}

		// The widget always goes at position itemCount, but its index field can be the caller's
		// value, so index and array position may differ.
		widget.index = index >= 0 ? index : itemCount;
		items[itemCount] = widget;
		itemCount++;
	}

	protected void drawItem( Button button, int state )
	{
		// A negative style draws nothing; textId -1 draws the box without a label.
		if ( button.style >= 0 )
		{
			int width = button.bounds[2] - button.bounds[0];
			int height = button.bounds[3] - button.bounds[1];
			String label = null;

			if ( button.textId != -1 )
			{
				label = Localization.get( new StringBuffer().append( "T" ).append( button.textId ).toString() );
			}

			SpriteRenderer.drawLabeledBox( button.bounds[0], button.bounds[1], width, height, label, button.style, state );
		}
	}

	protected void drawWidget( Widget widget, int state )
	{
		if ( widget instanceof Button )
		{
			drawItem( (Button)widget, state );
		}
	}

	protected final void drawItems()
	{
		if ( items == null )
		{
			return;
		}

		int count = itemCount;

		for ( int i = 0; i < count; i++ )
		{
			drawWidget( items[i], selectedIndex == i ? 1 : 0 );
		}
	}

	private int findNearest( Widget[] widgets, int x, int y )
	{
		// The point becomes a rectangle so it can be intersected with each widget's bounds.
		int[] point = SpriteRenderer.pointRect( x, y, 0 );
		int[] rect = new int[4];
		int bestScore = 0;
		int bestIndex = -1;
		int count = itemCount;

		for ( int idx = 0; idx < count; idx++ )
		{
			rect[0] = widgets[idx].bounds[0];
			rect[1] = widgets[idx].bounds[1];
			rect[2] = widgets[idx].bounds[2];
			rect[3] = widgets[idx].bounds[3];

			int[] hit;

			if ( ( hit = SpriteRenderer.intersectRects( rect, point ) ) != null )
			{
				int area = SpriteRenderer.rectArea( rect );
				int hitArea;
				long score;

				// The score is overlap area over widget area, scaled by 65536 and then by 100
				// after integer division. An overlap of 1 on a 400-pixel widget gives 163 times
				// 100, which is 16300. For the same overlap a smaller widget wins, a tie keeps the
				// earlier widget, and no hit returns -1.
				if ( ( hitArea = SpriteRenderer.rectArea( hit ) ) > 0 && ( score = ( (long)hitArea << 16 ) / area * 100L ) > bestScore )
				{
					bestScore = (int)score;
					bestIndex = idx;
				}
			}
		}

		return bestIndex;
	}

	public void setAction( int action )
	{
		this.action = action;
	}

	public void clearAction( int index )
	{
		action = 0;
	}

	public void onSelect( int index )
	{
	}

	public final void queueFocus( int focus )
	{
		hasPendingFocus = true;
		pendingFocus = focus;
	}

	public final void queueSelect( int select )
	{
		hasPendingSelect = true;
		pendingSelect = select;
	}

	public void updateHover( int x, int y )
	{
		if ( items == null )
		{
			return;
		}

		// Coordinates are made relative to the menu origin before hit-testing.
		selectedIndex = findNearest( items, x - originX, y - originY );
	}

	public void onPointerMove( int x, int y )
	{
	}

	public void onPointerRelease( int x, int y )
	{
		if ( items == null )
		{
			return;
		}

		hoverIndex = findNearest( items, x - originX, y - originY );

		// Activation needs the release to hit the widget chosen on press.
		if ( hoverIndex != selectedIndex )
		{
			hoverIndex = -1;
		}

		if ( hoverIndex >= 0 )
		{
			onWidgetAdded( items[hoverIndex] );
		}

		selectedIndex = -1;
	}

	public final void setPressPoint( int x, int y )
	{
		// Outside touch mode, pointer input is ignored.
		if ( !GameState.touchMode )
		{
			return;
		}

		lastX = x;
		lastY = y;
		pressPoint[0] = x;
		pressPoint[1] = y;
		hasPendingPress = true;
	}

	public final void setDragPoint( int x, int y )
	{
		if ( !GameState.touchMode )
		{
			return;
		}

		lastX = x;
		lastY = y;
		dragPoint[0] = x;
		dragPoint[1] = y;
		hasPendingDrag = true;
	}

	public final void setReleasePoint( int x, int y )
	{
		if ( !GameState.touchMode )
		{
			return;
		}

		lastX = x;
		lastY = y;
		releasePoint[0] = x;
		releasePoint[1] = y;
		hasPendingRelease = true;
	}

	public void onWidgetAdded( Widget widget )
	{
	}

	public final void reset()
	{
		// Clears only the key queue; pending pointer events stay for Screen.update.
		action = 0;
		pendingFocus = 0;
		pendingSelect = 0;
		hasPendingFocus = false;
		hasPendingSelect = false;
	}
}
