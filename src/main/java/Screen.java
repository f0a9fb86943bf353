/**
 * Adds a lifecycle and per-frame input dispatch to Menu. activate runs onCreate once per object
 * and onEnter on each change from inactive to active. render draws only while active.
 * update(paused) runs the frame hook and then, unless paused, passes recorded pointer events or
 * queued keys to the Menu handlers.
 */
public class Screen extends Menu
{
	protected int[][] layout;
	public boolean active;
	private boolean created;
	private boolean activated;

	public Screen()
	{
		height = GameView.height;
		width = GameView.width;
	}

	public void onCreate()
	{
	}

	public void onEnter()
	{
	}

	public final void render()
	{
		if ( active )
		{
			draw();
			drawItems();
			onClose();
		}
	}

	public final void update( boolean paused )
	{
		if ( active )
		{
			update();

			if ( paused )
			{
				return;
			}

			// Pointer events run as press, drag, release, so a tap recorded within one frame is
			// hovered before it is released.
			if ( GameState.touchMode )
			{
				if ( hasPendingPress )
				{
					updateHover( pressPoint[0], pressPoint[1] );
					hasPendingPress = false;
				}

				if ( hasPendingDrag )
				{
					onPointerMove( dragPoint[0], dragPoint[1] );
					hasPendingDrag = false;
				}

				if ( hasPendingRelease )
				{
					onPointerRelease( releasePoint[0], releasePoint[1] );
					hasPendingRelease = false;
				}
			}
			else
			{
				if ( hasPendingFocus )
				{
					setAction( pendingFocus );
					hasPendingFocus = false;
				}

				if ( hasPendingSelect )
				{
					// Goes straight to Menu.clearAction, which only resets action.
					super.clearAction( pendingSelect );
					hasPendingSelect = false;
				}
			}
		}
	}

	public final void activate()
	{
		if ( !created )
		{
			onCreate();
			created = true;
		}

		if ( GameState.touchMode )
		{
			selectedIndex = -1;
		}

		hoverIndex = -1;
		hasPendingPress = false;
		hasPendingDrag = false;
		hasPendingRelease = false;

		if ( !activated )
		{
			onEnter();
			System.gc();
		}

		activated = true;
	}

	public final void deactivate()
	{
		activated = false;
	}

	public final boolean isActive()
	{
		return activated;
	}

	public void setAction( int key )
	{
		super.setAction( key );

		if ( itemCount > 0 )
		{
			int mapped;

			// Action 4 activates the selected widget. Arrow actions 0 to 3 move the selection when
			// nothing is selected, when the selected widget is disabled, or when that widget does
			// not take the key itself.
			if ( ( mapped = Gamelet.canvas.mapKeyToAction( key ) ) == 4 && selectedIndex >= 0 )
			{
				GameState.vibrate();
				onWidgetAdded( items[selectedIndex] );
			}
			else if ( ( mapped == 1 || mapped == 0 || mapped == 2 || mapped == 3 ) && ( selectedIndex < 0 || !items[selectedIndex].enabled || !items[selectedIndex].accepts( key ) ) )
			{
				selectedIndex = MathUtil.nearestUnitInDirection( selectedIndex, mapped, items, itemCount, new int[] { 1, 1, 1, 1 } );
			}

			// The stored key is dropped after handling whenever there are widgets.
			action = 0;
		}
	}

	public final void clearAction( int index )
	{
		super.clearAction( index );
	}

	public void onDialogResult( Dialog dialog, int result )
	{
	}

	public void onLeave()
	{
	}

	public void keyPressed( int key )
	{
		queueFocus( key );
	}

	public void keyReleased( int key )
	{
		queueSelect( key );
	}

	// A held key acts as another press
	public void keyRepeated( int key )
	{
		queueFocus( key );
	}

	public void pointerPressed( int x, int y )
	{
		setPressPoint( x, y );
	}

	public void pointerDragged( int x, int y )
	{
		setDragPoint( x, y );
	}

	public void pointerReleased( int x, int y )
	{
		setReleasePoint( x, y );
	}

	public void onResize()
	{
		height = GameView.height;
		width = GameView.width;
	}

	// Called instead of showing a TextDialog while the game is hidden
	public void onPromptWhileLoading()
	{
	}
}
