/**
 * Shows three ten-row score tables, drawn either from the static local tables or, after a
 * successful check, from the lists held by Input. onEnter reads the box layout from sprite data
 * once and caches it. draw renders the tabs or the arrowed title, then the rows, then the player's
 * own row last with a taller highlight. Keys, presses and releases switch tables, return to the
 * main screen or start a submission, which update then steps through over several frames.
 * insertScore keeps each table in descending score order, and serialize and the byte constructor
 * use the same record order.
 */
public final class HighScoreScreen extends Screen
{
	/**
	 * Last validation result after GameState.mapIndex; a nonzero value picks the message key of
	 * the error dialog.
	 */
	private static int lastResult;
	/**
	 * Static, so the Input-list view survives between instances; every table switch and every exit
	 * from the screen clears it.
	 */
	private static boolean inEntry = false;
	private int[][] labelPositions;
	private int[][] columnPositions;
	/**
	 * Number of rows drawn: LevelTables value 4, capped at 10 because each table holds only ten
	 * slots.
	 */
	private int entryCount;
	private int listX;
	private int rowHeight;
	private int rowHighlightHeight;
	/**
	 * Table shown; previousTable and nextTable keep it within 0 to 2.
	 */
	private int currentTable;

	/**
	 * The three tables are static and shared by every instance, and each constructor overwrites
	 * them; insertScore keeps slot 0 as the highest score.
	 */
	private static String[][] names = new String[3][10];
	private static int[][] scores = new int[3][10];
	private static int[][] playerIds = new int[3][10];
	/**
	 * Submission step: -1 is idle, a key or a release sets 0, and update advances it through 1 and
	 * 2.
	 */
	private int pendingState = -1;
	/**
	 * Counts update calls; draw uses it to index the sine table for the arrow swing.
	 */
	private int frameCounter;

	public HighScoreScreen()
	{
		// Fills every slot with the placeholder name, score 0 and owner id -1.
		for ( int table = 0; table < 3; table++ )
		{
			currentTable = table;
			HighScoreScreen self = this;

			for ( int slot = 0; slot < 10; slot++ )
			{
				names[self.currentTable][slot] = "PLAYER";
				scores[self.currentTable][slot] = 0;
				playerIds[self.currentTable][slot] = -1;
			}
		}

		currentTable = 0;
	}

	public HighScoreScreen( byte[] bytes )
	{
		currentTable = 0;
		ByteReader reader = new ByteReader( bytes );

		// Reads 30 records in table-major order, each a string followed by two ints; this order
		// must match serialize.
		for ( int table = 0; table < 3; table++ )
		{
			for ( int slot = 0; slot < 10; slot++ )
			{
				names[table][slot] = reader.readString();
				scores[table][slot] = reader.readInt();
				playerIds[table][slot] = reader.readInt();
			}
		}
	}

	public static byte[] serialize()
	{
		// Writes records in the same table-major order that the byte constructor reads back.
		ByteReader reader = new ByteReader( 1064 );
		
		for ( int table = 0; table < 3; table++ )
		{
			for ( int slot = 0; slot < 10; slot++ )
			{
				reader.writeString( names[table][slot] );
				reader.writeInt( scores[table][slot] );
				reader.writeInt( playerIds[table][slot] );
			}
		}
		
		return reader.toByteArray();
	}

	public final void onCreate()
	{
		HighScoreScreen self = this;
		self.active = true;
	}

	public final void onEnter()
	{
		SpriteRenderer.loadLevel( "/d.l", 2 );

		// The layout is built on the first entry only and is reused on later entries.
		if ( layout == null )
		{
			layout = SpriteRenderer.readCollisionBoxes( 0, GameState.scrollY );
			// Box 0's top-left corner is placed so that a box of its size ends at the bottom-right
			// corner, and box 1 goes to the bottom-left edge. For a 240x320 screen and a 40x30 box
			// 0, the corner becomes (200, 290).
			layout[0][0] = width - ( layout[0][2] - layout[0][0] );
			layout[0][1] = height - ( layout[0][3] - layout[0][1] );
			layout[0][3] = height;
			layout[1][0] = 0;
			layout[1][1] = height - ( layout[1][3] - layout[1][1] );
			layout[1][3] = height;
			MathUtil.offsetPoints( layout, 2, 0, GameState.offsetY );
			labelPositions = SpriteRenderer.readCollisionBoxes( 1, 9 );
			columnPositions = SpriteRenderer.readCollisionBoxes( 1, 10 );
			// Subtraction binds before the shift, so this centers the list: a 240-wide screen and
			// a 200-wide column box give listX 20.
			listX = width - columnPositions[0][2] >> 1;
			rowHeight = columnPositions[0][3];
			rowHighlightHeight = SpriteRenderer.readCollisionBoxes( 1, 12 )[0][3];
			entryCount = LevelTables.getValue( 4 );

			if ( entryCount > 10 )
			{
				entryCount = 10;
			}
		}

		currentTable = 0;
		SpriteRenderer.setPrimaryImage( 3 );
	}

	public final void draw()
	{
		BitmapFont[] stages = GameState.stages;

		if ( LevelTables.getValue( 108 ) == 1 )
		{
			SpriteRenderer.drawImage( GameState.bgImage, 0, 0, 0 );
		}

		SpriteRenderer.drawFrame( 4, GameState.scrollY, 0, 0 );
		SpriteRenderer.drawFrame( 1, currentTable, layout[2][0], layout[2][1] );
		int headerY = layout[5][1];

		if ( LevelTables.getValue( 41 ) == 0 )
		{
			for ( int table = 0; table < 3; table++ )
			{
				int tx = layout[table + 2][0] + ( layout[table + 2][2] - layout[table + 2][0] >> 1 );
				stages[1].drawText( Localization.get( new StringBuffer().append( "T" ).append( table ).toString() ), tx, headerY, 1 );
			}
		}
		else
		{
			int titleX = layout[2][0] + ( layout[2][2] - layout[2][0] >> 1 );
			stages[1].drawText( Localization.get( new StringBuffer().append( "T" ).append( currentTable ).toString() ), titleX, headerY, 1 );
			// The product is divided by 1024, so amplitude 8 and a table entry of 512 give a swing
			// of 4. The left arrow moves left and the right arrow moves right by that amount.
			int swing = LevelTables.getValue( 43 ) * LevelTables.sinTable[frameCounter % LevelTables.sinTable.length] / 1024;
			SpriteRenderer.drawFrame( 1, 13, layout[6][0] - swing, layout[6][1] );
			SpriteRenderer.drawFrame( 1, 14, layout[7][0] + swing, layout[7][1] );
		}

		int rowY = layout[2][3];
		SpriteRenderer.drawFrame( 1, 3, listX, rowY );
		SpriteRenderer.drawFrame( 1, 6, listX, rowY );
		int textY = rowY + ( labelPositions[0][3] >> 1 );
		stages[1].drawText( Localization.get( "T273" ), listX + labelPositions[1][0], textY, 2 );
		String label = Localization.get( "T275" );
		int labelX = listX + labelPositions[2][0];

		// Keeps the label's right edge 5 pixels inside the screen: width 240, labelX 200 and a
		// 50-wide label give 50 > 35, so labelX becomes 185.
		if ( stages[1].measureText( label ) > width - labelX - 5 )
		{
			labelX = width - 5 - stages[1].measureText( label );
		}

		stages[1].drawText( label, labelX, textY, 2 );
		int rowTop = rowY + labelPositions[0][3];
		int textOffset = ( rowHeight >> 1 ) + LevelTables.getValue( 105 );
		int fontIndex = LevelTables.getValue( 42 );
		// The name column is offset by one digit width plus padding, and by one more digit when a
		// rank can have two digits.
		int nameX = stages[5].measureText( "0" ) + LevelTables.getValue( 98 );

		if ( LevelTables.getValue( 4 ) >= 10 )
		{
			nameX += stages[5].measureText( "0" );
		}

		if ( inEntry )
		{
			// Only rows that Input actually returned can be the player's row; the first flagged
			// one is highlighted.
			int count = entryCount < Input.rowCount ? entryCount : Input.rowCount;
			int selectedRow = -1;

			for ( int k = 0; k < count; k++ )
			{
				if ( Input.ownRow[k] )
				{
					selectedRow = k;
					break;
				}
			}

			// In this view names are offset by a six-digit width instead of nameX.
			int scoreX = stages[5].measureText( "000000" ) + LevelTables.getValue( 98 );

			for ( int row = 0; row < entryCount; row++ )
			{
				// The player's row is skipped here and drawn after the loop, so its taller
				// highlight overlaps its neighbours. Rows past Input.rowCount get only their
				// background.
				if ( row != selectedRow )
				{
					SpriteRenderer.drawFrame( 1, 4, listX, rowTop );

					// The last row uses a different bottom frame (8) from the other rows (7).
					if ( row + 1 == entryCount )
					{
						SpriteRenderer.drawFrame( 1, 8, listX, rowTop );
					}
					else
					{
						SpriteRenderer.drawFrame( 1, 7, listX, rowTop );
					}

					if ( row < Input.rowCount )
					{
						String text = new StringBuffer().append( "" ).append( Input.rankList[row] ).toString();
						stages[5].drawText( text, listX + columnPositions[1][0], rowTop + textOffset, 2 );
						stages[fontIndex].drawText( Input.nameList[row], listX + columnPositions[1][0] + scoreX, rowTop + textOffset, 2 );
						stages[fontIndex].drawText( new StringBuffer().append( "" ).append( Input.scoreList[row] ).toString(), listX + columnPositions[2][0], rowTop + textOffset, 2 );
					}
				}

				rowTop += rowHeight;
			}

			if ( selectedRow >= 0 )
			{
				// Centers the taller highlight on the row's slot: rowHeight 20, highlight 28 and
				// row 2 give a top 36 pixels below the start of the list.
				int selTop = layout[2][3] + labelPositions[0][3] + rowHeight * selectedRow - ( rowHighlightHeight - rowHeight ) / 2;
				int selHalf = rowHighlightHeight >> 1;
				SpriteRenderer.drawFrame( 1, 5, listX, selTop );
				SpriteRenderer.drawFrame( 1, 11, listX, selTop );
				String text = new StringBuffer().append( "" ).append( Input.rankList[selectedRow] ).toString();
				stages[5].drawText( text, listX + columnPositions[1][0], selTop + selHalf, 2 );

				if ( selectedRow > entryCount )
				{
					stages[5].measureText( text );
				}

				stages[fontIndex].drawText( Input.nameList[selectedRow], listX + columnPositions[1][0] + scoreX, selTop + selHalf, 2 );
				stages[fontIndex].drawText( new StringBuffer().append( "" ).append( Input.scoreList[selectedRow] ).toString(), listX + columnPositions[2][0], selTop + selHalf, 2 );
			}

			// Only the back button is drawn here; the early return skips the local table and box
			// 1.
			SpriteRenderer.drawFrame( 2, selectedIndex == 0 ? 1 : 0, layout[0][0], layout[0][1] );
			return;
		}

		// Profile ids must be numeric, or Integer.parseInt throws NumberFormatException.
		int id = Integer.parseInt( GameState.currentProfile.id );
		int matchRow = -1;

		for ( int row = 0; row < entryCount; row++ )
		{
			// Rows owned by the current profile are left for the highlighted pass below.
			if ( playerIds[currentTable][row] != id )
			{
				SpriteRenderer.drawFrame( 1, 4, listX, rowTop );

				if ( row + 1 == entryCount )
				{
					SpriteRenderer.drawFrame( 1, 8, listX, rowTop );
				}
				else
				{
					SpriteRenderer.drawFrame( 1, 7, listX, rowTop );
				}

				String text = Integer.toString( row + 1 );
				stages[5].drawText( text, listX + columnPositions[1][0], rowTop + textOffset, 2 );
				stages[fontIndex].drawText( names[currentTable][row], listX + columnPositions[1][0] + nameX, rowTop + textOffset, 2 );
				stages[fontIndex].drawText( Integer.toString( scores[currentTable][row] ), listX + columnPositions[2][0], rowTop + textOffset, 2 );
			}
			else
			{
				matchRow = row;
			}

			rowTop += rowHeight;
		}

		if ( matchRow >= 0 )
		{
			int matchTop = layout[2][3] + labelPositions[0][3] + rowHeight * matchRow - ( rowHighlightHeight - rowHeight ) / 2;
			int matchHalf = rowHighlightHeight >> 1;
			SpriteRenderer.drawFrame( 1, 5, listX, matchTop );
			SpriteRenderer.drawFrame( 1, 11, listX, matchTop );
			String text = Integer.toString( matchRow + 1 );
			stages[5].drawText( text, listX + columnPositions[1][0], matchTop + matchHalf, 2 );
			stages[fontIndex].drawText( names[currentTable][matchRow], listX + columnPositions[1][0] + nameX, matchTop + matchHalf, 2 );
			stages[fontIndex].drawText( Integer.toString( scores[currentTable][matchRow] ), listX + columnPositions[2][0], matchTop + matchHalf, 2 );
		}

		if ( Localization.counter > 0 )
		{
			int highlight = selectedIndex == 1 ? 1 : 0;
			// Counter 2 draws box 1 from frame set 1005 instead of 5; it is also the case in which
			// update opens a web page instead of validating.
			SpriteRenderer.drawFrame( Localization.counter == 2 ? 1005 : 5, highlight, layout[1][0], layout[1][1] );
		}

		SpriteRenderer.drawFrame( 2, selectedIndex == 0 ? 1 : 0, layout[0][0], layout[0][1] );
	}

	public final void update()
	{
		// Runs every frame, even while paused, because Screen.update calls this before its pause
		// check.
		frameCounter++;

		if ( pendingState >= 0 )
		{
			// Dialogs stay disabled for the whole submission and are re-enabled from LevelTables
			// value 78 when it ends.
			Dialog.dialogEnabled = false;

			if ( pendingState == 0 )
			{
				// Shows the progress dialog unless overlay 0 is already up. State 1 only advances
				// at the bottom, so one more frame passes with the dialog up before the work at
				// state 2 runs.
				if ( !GameView.hasOverlayId( 0 ) )
				{
					int index = 0;
					HighScoreScreen self = this;
					Dialog dialog;
					GameView.showOverlayWithFlags( dialog = new Dialog( self, LevelTables.getValue( 101 ), self.height >> 2, Localization.get( "T502" ), Localization.get( "T314" ), 0, 0 ), 1 );
				}

				pendingState++;
				return;
			}

			if ( pendingState >= 2 )
			{
				pendingState = -1;
				Dialog.dialogEnabled = LevelTables.getValue( 78 ) == 1;

				// Counter 2 opens the table's web page and closes the application if the page
				// opened; otherwise the screen stays as it was.
				if ( Localization.counter == 2 )
				{
					GameState.ended = true;
					GameView.hideOverlay();
					HighScoreScreen self = this;
					String name;

					if ( ( name = Input.tableWebUrl( currentTable ) ) != null && GameView.openUrl( name ) )
					{
						Gamelet.instance.destroyApp( false );
					}

					GameState.ended = false;
					return;
				}

				GameState.ended = true;
				// A mapped result of 0 switches draw to the Input lists; any other value opens a
				// dialog whose text key is er followed by the number.
				lastResult = GameState.mapIndex( lastResult = Input.validateTable( currentTable ) );
				GameView.hideOverlay();

				if ( lastResult == 0 )
				{
					inEntry = true;
				}
				else
				{
					Dialog dialog;
					GameView.showOverlay( dialog = new Dialog( this, width >> 1, height / 3, Localization.get( "T502" ), Localization.get( new StringBuffer().append( "er" ).append( lastResult ).toString() ), new int[] { 104 }, 1 ) );
				}

				GameState.ended = false;
				return;
			}

			pendingState++;
		}
	}

	public final void setAction( int key )
	{
		// Overrides Screen.setAction without calling it, so widget navigation never runs on this
		// screen. Action 6 leaves, 8 submits, and 1 and 0 step through the tables.
		int mapped = Gamelet.canvas.mapKeyToAction( key );

		if ( mapped == 6 )
		{
			GameState.vibrate();
			inEntry = false;
			GameView.setPendingScreen( GameState.mainScreen );
			return;
		}

		// Submission needs a positive counter and is refused while the Input lists are already
		// shown.
		if ( mapped == 8 && Localization.counter > 0 && !inEntry )
		{
			GameState.vibrate();
			pendingState = 0;
			return;
		}

		if ( mapped == 1 )
		{
			GameState.vibrate();
			inEntry = false;
			previousTable();
			return;
		}

		if ( mapped == 0 )
		{
			GameState.vibrate();
			inEntry = false;
			nextTable();
		}
	}

	public final void updateHover( int x, int y )
	{
		// A press picks a layout box; box 1 counts only when the counter is positive.
		selectedIndex = SpriteRenderer.findBestMatch( layout, x, y );

		if ( selectedIndex == 1 && Localization.counter <= 0 )
		{
			selectedIndex = -1;
		}

		// When value 41 is 0, boxes 2 to 4 choose tables 0 to 2 directly on press and box 5 acts
		// as the first tab. When it is 1, boxes 6 and 7 are the arrows.
		if ( LevelTables.getValue( 41 ) == 0 )
		{
			if ( selectedIndex == 5 )
			{
				selectedIndex = 2;
			}

			if ( selectedIndex > 1 && selectedIndex < 5 )
			{
				inEntry = false;
				currentTable = selectedIndex - 2;
			}
		}
		else if ( selectedIndex == 6 && LevelTables.getValue( 41 ) == 1 )
		{
			inEntry = false;
			previousTable();
		}
		else if ( selectedIndex == 7 && LevelTables.getValue( 41 ) == 1 )
		{
			inEntry = false;
			nextTable();
		}

		if ( selectedIndex >= 0 )
		{
			GameState.vibrate();
		}
	}

	public final void onPointerRelease( int x, int y )
	{
		// A release acts only when it lands on the same box as the press, so dragging off a button
		// cancels it.
		hoverIndex = SpriteRenderer.findBestMatch( layout, x, y );

		if ( hoverIndex == 1 && Localization.counter <= 0 )
		{
			hoverIndex = -1;
		}

		if ( hoverIndex != selectedIndex )
		{
			hoverIndex = -1;
		}

		if ( hoverIndex == 0 )
		{
			inEntry = false;
			GameView.setPendingScreen( GameState.mainScreen );
		}
		else if ( hoverIndex == 1 && !inEntry )
		{
			pendingState = 0;
		}

		selectedIndex = -1;
	}

	private void previousTable()
	{
		// Tables do not wrap: a step past either end does nothing.
		if ( currentTable > 0 )
		{
			currentTable--;
		}
	}

	private void nextTable()
	{
		if ( currentTable < 2 )
		{
			currentTable++;
		}
	}

	public final void onDialogResult( Dialog dialog, int result )
	{
		// Any dialog result simply closes the overlay.
		GameView.hideOverlay();
	}

	/**
	 * Table must be 0 to 2 and the profile id numeric. A profile already in the table keeps its
	 * single row, which changes only when the new score is at least the old one. Otherwise the
	 * score enters at the first slot it strictly beats and the tenth row drops out.
	 */
	public static void insertScore( int table, int score )
	{
		int slot = -1;
		int id = Integer.parseInt( GameState.currentProfile.id );

		for ( int k = 0; k < 10; k++ )
		{
			if ( playerIds[table][k] == id )
			{
				slot = k;
				break;
			}
		}

		if ( slot < 0 )
		{
			for ( int k = 0; k < 10; k++ )
			{
				// The strict comparison puts a new score below any equal ones: with scores 50, 40,
				// 30 a score of 40 lands in slot 2. A score that beats none is discarded.
				if ( score > scores[table][k] )
				{
					slot = k;
					break;
				}
			}

			if ( slot >= 0 )
			{
				for ( int k = 9; k > slot; k-- )
				{
					names[table][k] = names[table][k - 1];
					scores[table][k] = scores[table][k - 1];
					playerIds[table][k] = playerIds[table][k - 1];
				}

				names[table][slot] = GameState.currentProfile.name;
				scores[table][slot] = score;
				playerIds[table][slot] = id;
			}

			return;
		}

		// A score lower than the stored one leaves the table unchanged.
		if ( score >= scores[table][slot] )
		{
			int k = slot;

			if ( slot > 0 )
			{
				k = 0;

				// Scans upward for the nearest higher score and passes ties, so an improved score
				// moves above equal ones. Scores 90, 70, 50, 30 with the profile at slot 3 and a
				// new score of 75 give k = 1.
				for ( int m = slot - 1; m >= 0; m-- )
				{
					if ( score < scores[table][m] )
					{
						k = m + 1;
						break;
					}
				}
			}

			if ( k < slot )
			{
				// Shifts rows k to slot-1 down by one, overwriting the profile's old row: the
				// example becomes 90, 70, 70, 50 and then 90, 75, 70, 50.
				for ( int m = slot; m > k; m-- )
				{
					names[table][m] = names[table][m - 1];
					scores[table][m] = scores[table][m - 1];
					playerIds[table][m] = playerIds[table][m - 1];
				}
			}

			// The name is refreshed from the current profile even when the position stays the
			// same.
			names[table][k] = GameState.currentProfile.name;
			scores[table][k] = score;
			playerIds[table][k] = id;
		}
	}
}
