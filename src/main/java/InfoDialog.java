/**
 * Centered dialog that shows a title, a picture and wrapped text for one slot. The title and body
 * keys are consecutive, T(125+2*slot) and the next one, so slot 2 uses T129 and T130. The
 * constructor fits the width to the owner in wrapWidth steps, grows the height in topPadding steps
 * until everything fits, and lays the three parts out top to bottom.
 */
public final class InfoDialog extends Dialog
{
	private int slot;
	private int titleY;
	private int bodyX;
	private int bodyY;
	private int footerY;
	private int textWidth;

	public InfoDialog( Screen screen, int x, int y, int slot, int extra )
	{
		super( screen, x, y, Localization.get( "T502" ), null, 0, 4 );
		this.slot = slot;

		while ( width < 0 )
		{
			width += wrapWidth;
		}

		if ( width > owner.getWidth() )
		{
			while ( width > owner.getWidth() )
			{
				width -= wrapWidth;
			}
		}

		textWidth = width - wrapWidth;
		// Wrapped line count plus one spare line, times the body font's line height.
		int textH = ( SpriteRenderer.measureWrappedLines( Localization.get( "T" + ( 125 + ( slot << 1 ) + 1 ) ), 4, textWidth ) + 1 ) * GameState.stages[4].getLineHeight();
		int[][] boxes;
		int boxH = ( boxes = SpriteRenderer.readCollisionBoxes( 1, 8 + this.slot ) )[0][3];
		int total = GameState.stages[LevelTables.getValue( 88 )].getLineHeight() + textH + boxH + topPadding;

		while ( total > height )
		{
			height += topPadding;
		}

		originX = owner.getWidth() - width >> 1;
		originY = owner.getHeight() - height >> 1;
		titleY = topPadding;
		bodyX = width - boxes[0][2] >> 1;
		bodyY = titleY + GameState.stages[LevelTables.getValue( 88 )].getLineHeight() + ( GameState.stages[4].getLineHeight() >> 1 );
		footerY = bodyY + boxes[0][3] + ( GameState.stages[4].getLineHeight() >> 1 );
	}

	public final void draw()
	{
		GameState.stages[LevelTables.getValue( 88 )].drawText( Localization.get( "T" + ( 125 + ( slot << 1 ) ) ), width >> 1, titleY, 17 );
		SpriteRenderer.drawFrame( 1, 8 + slot, bodyX, bodyY );
		SpriteRenderer.drawWrappedText( Localization.get( "T" + ( 125 + ( slot << 1 ) + 1 ) ), 4, width >> 1, footerY, 17, textWidth, 0 );
	}

	public final void update()
	{
		// The flag is consumed here, so setting it once closes one dialog.
		if ( AchievementsScreen.skipUpdate )
		{
			AchievementsScreen.skipUpdate = false;
			GameView.hideOverlay();
		}
	}
}
