// "Goods needed" notice before a story level: which goods (T(20 + 5 * itemId)) and the level of it the
// level needs; one OK button.
public final class GoodsNeededDialog extends Dialog
{
	public GoodsNeededDialog( Screen owner, int w, int h, int itemId, int count, int slot, int id )
	{
		// The title is the goods name and the message is T100 followed by the count. The only
		// button uses text 104.
		super( owner, w, h, Localization.get( "T" + ( 20 + itemId * 5 ) ), Localization.get( "T100" ) + " " + count, new int[] { 104 }, slot, id );
	}
}
