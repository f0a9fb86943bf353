import javax.microedition.lcdui.Graphics;

// A framed box shown over its owner screen with GameView.showOverlay: a title, a wrapped text and
// buttons. A button reports its index to owner.onDialogResult; the owner then closes the dialog.
public class Dialog extends Screen
{
	// Cleared while a "please wait" dialog is up; a dialog without buttons closes on a key or tap only when set
	public static boolean dialogEnabled;

	public int id;
	protected Screen owner;
	protected int slot;
	protected String title;
	protected String text;
	protected int wrapWidth;
	protected int topPadding;
	protected int gap;
	protected int textY;
	protected int buttonCount;

	public Dialog( Screen owner, int w, int h, String title, String text, int[] buttons, int id )
	{
		this( owner, w, h, title, text, buttons, 0, 0, id );
	}

	public Dialog( Screen owner, int w, int h, String title, String text, int[] buttons, int slot, int id )
	{
		this( owner, w, h, title, text, buttons, 0, slot, id );
	}

	public Dialog( Screen owner, int w, int h, String title, String text, int slot, int id )
	{
		this( owner, w, h, title, text, null, 0, slot, id );
	}

	// List form: mode 1 stacks the rows as full-width buttons; w = 0 sizes the box to its content
	public Dialog( Screen owner, int w, int h, String title, String text, int[] rows, String[] labels, int[] icons, int mode, int slot, int id )
	{
		this( owner, w, h, title, text, rows, mode, slot, id );
	}

	private Dialog( Screen owner, int w, int h, String title, String text, int[] buttons, int mode, int slot, int id )
	{
		this.owner = owner;
		this.title = title;
		this.text = text;
		this.id = id;

		BitmapFont titleFont = GameState.stages[LevelTables.getValue( 88 )];
		BitmapFont font = GameState.stages[4];
		int[] tile = SpriteRenderer.getSlotBounds( slot );

		if ( tile == null || tile[0] <= 0 || tile[1] <= 0 )
		{
			// No frame in this slot: no nine-slice, but keep the margins above zero
			tile = new int[] { font.getLineHeight(), font.getLineHeight() };
			slot = -1;
		}

		this.slot = slot;
		wrapWidth = tile[0];
		topPadding = tile[1];

		int[] metrics = SpriteRenderer.getTileMetrics();
		int buttonWidth = 0;
		int buttonHeight = metrics[3];
		int spacing = LevelTables.getValue( 36 );
		int count = buttons == null ? 0 : buttons.length;

		for ( int i = 0; i < count; i++ )
		{
			int labelWidth = metrics[2] + SpriteRenderer.measureTextWidth( GameState.stages[5], Localization.get( "T" + buttons[i] ) );

			if ( labelWidth > buttonWidth )
			{
				buttonWidth = labelWidth;
			}
		}

		if ( w <= 0 )
		{
			w = buttonWidth;

			if ( title != null && titleFont.measureText( title ) > w )
			{
				w = titleFont.measureText( title );
			}

			w += wrapWidth << 1;
		}

		width = SpriteRenderer.alignWidth( w, owner.getWidth(), slot );
		gap = topPadding + buttonHeight;
		int inner = width - ( wrapWidth << 1 );
		boolean stacked = count > 0 && ( mode == 1 || count * buttonWidth + ( count - 1 ) * spacing > inner );

		if ( stacked )
		{
			buttonWidth = SpriteRenderer.fitToTiles( inner, inner );
		}

		int titleHeight = title == null ? 0 : titleFont.getLineHeight() + ( font.getLineHeight() >> 1 );
		int textHeight = SpriteRenderer.measureWrappedLines( text, 4, inner ) * ( font.getLineHeight() + font.baseline );
		int bottom = topPadding;

		if ( stacked )
		{
			bottom += count * ( buttonHeight + spacing );
		}
		else if ( count > 0 )
		{
			bottom = gap + ( font.getLineHeight() >> 1 );
		}

		int need = topPadding + titleHeight + textHeight + bottom;
		height = SpriteRenderer.alignHeight( h > need ? h : need, owner.getHeight(), slot );
		originX = owner.getWidth() - width >> 1;
		originY = owner.getHeight() - height >> 1;
		textY = topPadding + titleHeight + ( height - topPadding - titleHeight - textHeight - bottom >> 1 );

		int rowWidth = count * buttonWidth + ( count - 1 ) * spacing;

		for ( int i = 0; i < count; i++ )
		{
			if ( stacked )
			{
				addItemAt( 0, height - bottom + spacing + i * ( buttonHeight + spacing ), buttonWidth, buttonHeight, buttons[i], i, buttonWidth >> 1, 0, 1 );
			}
			else
			{
				addItemAt( i * ( buttonWidth + spacing ) - ( rowWidth >> 1 ), gap, buttonWidth, buttonHeight, buttons[i], i, 0, 0, 33 );
			}
		}

		buttonCount = count;
		active = true;
	}

	public void draw()
	{
		if ( title != null )
		{
			GameState.stages[LevelTables.getValue( 88 )].drawText( title, width >> 1, topPadding, 17 );
		}

		if ( text != null )
		{
			SpriteRenderer.drawWrappedText( text, 4, width >> 1, textY, 17, width - ( wrapWidth << 1 ), 0 );
		}

		paintContent();
	}

	// Extra content of a subclass, drawn under the title
	public void paintContent()
	{
	}

	// Called by GameView for the overlay: the frame, then the content and buttons relative to the origin
	public final void drawDialog()
	{
		if ( active )
		{
			Graphics g = GameState.getGraphics2();

			if ( slot >= 0 )
			{
				SpriteRenderer.drawNineSlice( originX, originY, width, height, slot );
			}

			g.translate( originX, originY );
			render();
			g.translate( -originX, -originY );
		}
	}

	public void onResize()
	{
		originX = GameView.width - width >> 1;
		originY = GameView.height - height >> 1;
	}

	public void setAction( int key )
	{
		if ( itemCount == 0 )
		{
			if ( dialogEnabled )
			{
				handleAction( 0 );
			}
		}
		else
		{
			super.setAction( key );
		}
	}

	public void onPointerRelease( int x, int y )
	{
		if ( itemCount == 0 )
		{
			if ( dialogEnabled )
			{
				handleAction( 0 );
			}

			return;
		}

		super.onPointerRelease( x, y );
	}

	public void onWidgetAdded( Widget widget )
	{
		handleAction( widget.index );
	}

	// The button with this index was chosen
	public void handleAction( int index )
	{
		owner.onDialogResult( this, index );
	}
}
