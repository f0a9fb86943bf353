/**
 * Hooks for a value and a label; by default values pass through unchanged and labels are null.
 */
public class SelectorScreen extends Screen
{
	public static int count = 0;
	public int[] values;

	public SelectorScreen()
	{
	}

	public int resolveValue( int index, int other, int value, int[] extra )
	{
		return value;
	}

	public String formatLabel( int index, int other, int[] extra )
	{
		return null;
	}
}
