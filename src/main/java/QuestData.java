import java.io.InputStream;
import java.util.Vector;

// Level table of the current mode (quest.dat, endless.dat or puzzle.dat): one row of ints per line
public final class QuestData
{
	public static int[][] records;

	public static void load(String name)
	{
		records = new int[0][];
	}
}
