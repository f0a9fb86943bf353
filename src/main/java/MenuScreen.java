public final class MenuScreen extends Flags
{
	public MenuScreen( String[] items )
	{
		super( null, null, items, 0, false );
	}
}
