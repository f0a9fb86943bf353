// One match-3 level: story, endless or puzzle (GameState.gameMode)
public final class LevelScreen extends Screen
{
	public int exitCode = -1;
	public int levelIndex;
	public int earnedScore;
	public int earnedGold;
	public int clockMinutes;
	public int score;
	public int paramIdentifier;
	public int extraScore;
	public int maxCombo;
	public int hitRate;
	public int collectedItems;
	public int stepCount;
	public int stepsTaken;
	public int allowedSteps;
	public String nameText = "";

	public LevelScreen(TownGoodsScreen player, int level)
	{
		levelIndex = level;
	}

	public LevelScreen(TownGoodsScreen player, byte[] data)
	{
	}

	public final byte[] saveState()
	{
		return null;
	}

	public final void openMenu()
	{
	}
}
