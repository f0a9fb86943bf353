/*
 * Places a rectangle inside its owner menu from an anchor. HCENTER and VCENTER offset from the
 * owner's middle, RIGHT and BOTTOM measure inward from the far edge, centerX and centerY then
 * shift the box, and center keeps its midpoint.
 */
import javax.microedition.lcdui.Graphics;

public class Widget
{
	protected Menu owner;

	public int[] bounds;
	public int index;
	public boolean enabled;
	public int[] center;

	public Widget() {}

	public Widget( Menu menu, int x, int y, int width, int height, int centerX, int centerY, int anchor, int index )
	{
		center = new int[ 2 ];
		owner = menu;
		this.index = index;

		enabled = true;

		int screenX = x;
		int screenY = y;
		int halfWidth = owner.width;
		int halfHeight = owner.height;

		if ( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
		{
			screenX = ( halfWidth >> 1 ) + x;
		}

		if ( ( anchor & Graphics.VCENTER ) == Graphics.VCENTER )
		{
			screenY = ( halfHeight >> 1 ) + y;
		}

		// RIGHT and BOTTOM are tested after the centering checks, so they win when both bits are
		// set: owner width 240, x 10 and RIGHT give screenX 230.
		if ( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
		{
			screenX = halfWidth - x;
		}

		if ( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
		{
			screenY = halfHeight - y;
		}

		bounds = new int[ 4 ];
		bounds[0] = screenX - centerX;
		bounds[1] = screenY - centerY;
		bounds[2] = bounds[0] + width;
		bounds[3] = bounds[1] + height;

		center[0] = bounds[0] + ( width >> 1 );
		center[1] = bounds[1] + ( height >> 1 );
	}

	/**
	 * By default a widget takes no key, so arrow keys always move the selection off it.
	 */
	public boolean accepts( int key )
	{
		return false;
	}
}
