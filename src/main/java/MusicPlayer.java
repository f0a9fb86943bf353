/**
 * A SoundPlayer over the given resource files, passing no MIDlet or listener.
 */
public final class MusicPlayer extends SoundPlayer
{
	public MusicPlayer( String[] items )
	{
		super( null, null, items, 0, false );
	}
}
