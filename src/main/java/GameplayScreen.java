// Bonus puzzle of a story chapter
public final class GameplayScreen extends Screen
{
	public int chapter;
	public int score;
	public int stage;
	public int[] tiles = new int[0];
	public boolean[] solved = new boolean[0];
	public boolean[] flagged = new boolean[0];
	public int result = -1;
	public String nameText = "";
	public int completion;

	public GameplayScreen(int chapter)
	{
		this.chapter = chapter;
	}

	public GameplayScreen(byte[] data)
	{
	}
}
