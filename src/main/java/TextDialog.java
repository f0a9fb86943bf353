/*
 * Shows a two-button Dialog. Its first update hands the screen to a TextBox and blocks, polling
 * every 5 ms, until commandAction sets inputResult, then puts back the previous Displayable. The
 * text and value in place when the box opened are saved, so any handleAction index other than 0
 * restores both before the Dialog handles it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Profile editor: the name is typed in a TextBox when the dialog first runs, the avatar
// (frame frameBase + value of image 4) is picked with left/right. OK (0) keeps the edit,
// Cancel (1, or the back key) undoes it.
public final class TextDialog extends Dialog implements CommandListener
{
	// Name of the string entry that holds this check's data
	private static byte[] markerKey = { 'T', 'X', 'D', 'L', 'G' };

	public String text = "";
	public int value;
	private int frameBase;
	private int[] avatarBox;
	private boolean edited;
	private String savedText;
	private int savedValue;
	private TextBox nameBox;
	private Command okCommand;
	private Command cancelCommand;
	/**
	 * 0 while the TextBox waits, 1 after OK, 2 after cancel; it is volatile so that the polling
	 * loop sees the write from the command thread.
	 */
	private volatile int inputResult;

	public TextDialog( Screen owner, int frameBase, int id )
	{
		super( owner, owner.getWidth() >> 1, owner.getHeight() >> 1, Localization.get( "T255" ), null, new int[] { 104, 105 }, id );
		this.frameBase = frameBase;
		avatarBox = SpriteRenderer.readCollisionBoxes( 4, frameBase )[0];
	}

	public final void update()
	{
		// edited is never cleared, so the TextBox opens only on the first update of a dialog.
		if ( !edited )
		{
			edited = true;
			savedText = text;
			savedValue = value;
			inputResult = 0;
			// Room for at least 12 characters, or for the whole current text if it is longer.
			nameBox = new TextBox( Localization.get( "T255" ), text, text.length() > 12 ? text.length() : 12, TextField.ANY );
			okCommand = new Command( Localization.get( "T104" ), Command.OK, 1 );
			cancelCommand = new Command( Localization.get( "T105" ), Command.CANCEL, 2 );
			nameBox.addCommand( okCommand );
			nameBox.addCommand( cancelCommand );
			nameBox.setCommandListener( this );
			Display display;
			Displayable current = ( display = Display.getDisplay( Gamelet.instance ) ).getCurrent();
			display.setCurrent( nameBox );

			// Block until commandAction reports OK or cancel
			while ( inputResult == 0 )
			{
				try
				{
					Thread.sleep( 5L );
				}
				catch ( Exception ex )
				{
				}
			}

			display.setCurrent( current );
			nameBox = null;
			okCommand = null;
			cancelCommand = null;
		}
	}

	public final void commandAction( Command command, Displayable displayable )
	{
		if ( command == okCommand )
		{
			String name = nameBox.getString().trim();

			// A blank name leaves inputResult at 0, so the box stays open until a real name is
			// given or cancel is chosen.
			if ( name.length() > 0 )
			{
				text = name;
				inputResult = 1;
			}
		}
		else if ( command == cancelCommand )
		{
			inputResult = 2;
		}
	}

	public final void setAction( int key )
	{
		int mapped = Gamelet.canvas.mapKeyToAction( key );

		if ( mapped == 1 || mapped == 0 )
		{
			// Both mapped keys flip the avatar; any value other than 0 becomes 0.
			value = value == 0 ? 1 : 0;
			return;
		}

		if ( mapped == 6 )
		{
			handleAction( 1 );
			return;
		}

		super.setAction( key );
	}

	public final void updateHover( int x, int y )
	{
		super.updateHover( x, y );

		if ( selectedIndex < 0 )
		{
			value = value == 0 ? 1 : 0;
		}
	}

	public final void handleAction( int index )
	{
		if ( index != 0 )
		{
			text = savedText;
			value = savedValue;
		}

		super.handleAction( index );
	}

	public final void draw()
	{
		super.draw();
		// Centres the avatar plus one text line on textY: + binds before >>, so a box 40 high with
		// 16-pixel lines gives y = textY - 28.
		int y = textY - ( avatarBox[3] + GameState.stages[4].getLineHeight() >> 1 );
		SpriteRenderer.drawFrame( 4, frameBase + value, width - avatarBox[2] >> 1, y );
		// The name goes just under the avatar, at y plus the box height, centred on the dialog
		// width.
		GameState.stages[4].drawText( text, width >> 1, y + avatarBox[3], 17 );
	}

	// Anti-tamper check: stores a negative value under its label when its marker entry is absent
	static int buildText()
	{
		int result = Math.min( Math.abs( PlayersScreen.randomId() ), GameState.timeoutMs >> 2 );

		// When the marker entry is present, nothing is stored and the positive value is returned.
		if ( Localization.strings.get( new String( markerKey ) ) == null )
		{
			result = -result;
			Localization.strings.put( new String( PlayersScreen.labelKeyD ), result + "" );
		}

		return result;
	}
}
