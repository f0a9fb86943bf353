import java.io.InputStream;
import java.util.Vector;

// Level table of the current mode (quest.dat, endless.dat or puzzle.dat): one row of ints per line,
// separated by spaces; lines starting with '#' are comments. Column meanings: see LevelScreen.
public final class QuestData
{
	public static int[][] records;

	public static void load(String name)
	{
		Vector rows = new Vector();
		try
		{
			InputStream in = ResourceLoader.getResourceStream("/" + name);
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = in.read();
				if (c == '\n' || c == -1)
				{
					String text = line.toString().trim();
					if (text.length() > 0 && text.charAt(0) != '#')
						rows.addElement(parseRow(text));
					line.setLength(0);
				}
				else
					line.append((char)c);
			} while (c != -1);
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		records = new int[rows.size()][];
		for (int i = 0; i < records.length; i++)
			records[i] = (int[])rows.elementAt(i);
	}

	private static int[] parseRow(String text)
	{
		Vector values = new Vector();
		int start = -1;
		for (int i = 0; i <= text.length(); i++)
		{
			boolean space = i == text.length() || text.charAt(i) <= ' ';
			if (!space && start < 0)
				start = i;
			else if (space && start >= 0)
			{
				values.addElement(text.substring(start, i));
				start = -1;
			}
		}
		int[] row = new int[values.size()];
		for (int i = 0; i < row.length; i++)
			row[i] = Integer.parseInt((String)values.elementAt(i));
		return row;
	}
}
