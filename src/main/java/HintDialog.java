// A tip in a box next to the thing it explains: frame 0 of arrowSprite is drawn at the target (x, y).
// It has no buttons; a key or tap reports 0 to the owner.
public final class HintDialog extends Dialog
{
	private int targetX;
	private int targetY;
	private int arrowSprite;

	public HintDialog( Screen owner, int x, int y, int w, int h, int textId, int arrowSprite, int id )
	{
		super( owner, w, h, null, Localization.get( "T" + textId ), 0, id );
		targetX = x;
		targetY = y;
		this.arrowSprite = arrowSprite;

		// Above the target in the lower half of the screen, below it in the upper half
		originX = Math.max( 0, Math.min( x - ( width >> 1 ), owner.getWidth() - width ) );
		originY = y > owner.getHeight() >> 1 ? y - height - topPadding : y + topPadding;
	}

	public final void draw()
	{
		super.draw();
		SpriteRenderer.drawFrame( arrowSprite, 0, targetX - originX, targetY - originY );
	}
}
