import static org.junit.Assert.*;

import org.junit.Test;

/** The achievements screen (AchievementsScreen, main menu item 6) and the rules of its 29 achievements. */
public class AchievementsScreenTest {

	@Test
	public void playedProgressIsListedFilteredDetailedAndKept() throws Exception {
		GameRunner.toMainMenu("Eva");
		GameRunner.selectMenu(0);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the story map", TownGoodsScreenTest.onMap());
		while (GameState.questGame.progress < 1) {
			TownGoodsScreenTest.playStoryLevel();
		}
		// itemStates[i] is {unlocked flag, progress}; item 9 counts story levels passed in a row.
		assertEquals(1, AchievementsScreen.itemStates[9][1]); // one story level passed in a row
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", TownGoodsScreenTest.screenIs(GameState.mainScreen));
		int[] unlocked = openAwards();
		assertTrue("play unlocked an achievement", unlocked.length > 0);
		AchievementsScreen awards = GameState.shop;
		int points = 0;
		for (int i = 0; i < unlocked.length; i++) {
			// itemSpecs[i][1] is an item's points; totalBonus sums them over unlocked items only.
			points += AchievementsScreen.itemSpecs[unlocked[i]][1];
		}
		assertEquals(points, AchievementsScreen.totalBonus);

		// the locked tab holds the rest, the first tab all of them
		GameRunner.key(GameRunner.RIGHT);
		int[] locked = visible(awards);
		// The unlocked and locked tabs split the 29 items between them.
		assertEquals(29, unlocked.length + locked.length);
		for (int i = 0; i < locked.length; i++) {
			assertEquals(0, AchievementsScreen.itemStates[locked[i]][0]);
		}
		// Two steps left go from the locked tab back to the first, which lists all 29.
		GameRunner.keys(GameRunner.LEFT, 2);
		assertEquals(29, visible(awards).length);

		// scrolled down, fire shows the details of the top row; fire closes them
		GameRunner.keys(GameRunner.DOWN, 3);
		// Frames let the scroll settle before scrollOffset is read.
		GameRunner.frames(6);
		// Top visible row: scrollOffset divided by rowHeight.
		int row = TownGoodsScreenTest.intField(awards, "scrollOffset") / TownGoodsScreenTest.intField(awards, "rowHeight");
		assertTrue(row > 0);
		GameRunner.key(GameRunner.FIRE);
		assertTrue(GameRunner.overlay() instanceof InfoDialog);
		assertEquals(visible(awards)[row], TownGoodsScreenTest.intField(GameRunner.overlay(), "slot"));
		GameRunner.key(GameRunner.FIRE);
		assertNull(GameRunner.overlay());
		GameRunner.key(GameRunner.SOFT_RIGHT);
		GameRunner.waitFor("the main menu", TownGoodsScreenTest.screenIs(GameState.mainScreen));

		// what play unlocked is read back from the saved profile, as after a restart
		int[][] states = AchievementsScreen.itemStates;
		GameState.loadProfile(GameState.currentSlot);
		// Fresh arrays prove the states were read from the save rather than kept in memory.
		assertNotSame(states, AchievementsScreen.itemStates);
		for (int i = 0; i < states.length; i++) {
			assertArrayEquals(states[i], AchievementsScreen.itemStates[i]);
		}
		assertArrayEquals(unlocked, openAwards());
		assertEquals(points, AchievementsScreen.totalBonus);
	}

	/** Opens the achievements from the main menu and answers the items listed under its "unlocked" tab. */
	private static int[] openAwards() throws Exception {
		GameRunner.selectMenu(6);
		GameRunner.key(GameRunner.FIRE);
		GameRunner.waitFor("the achievements", TownGoodsScreenTest.screenIs(GameState.shop));
		GameRunner.key(GameRunner.RIGHT);
		int[] shown = visible(GameState.shop);
		// A null list counts as no item unlocked.
		for (int i = 0; shown != null && i < shown.length; i++) {
			assertEquals(1, AchievementsScreen.itemStates[shown[i]][0]);
		}
		return shown == null ? new int[0] : shown;
	}

	private static int[] visible(AchievementsScreen awards) {
		return (int[]) GameRunner.field(AchievementsScreen.class, awards, "visibleItems");
	}

	@Test
	public void achievementRulesCountUnlockAndSumThePoints() {
		new AchievementsScreen();
		GameState.currentProfile = new Profile("Rules", 0);
		GameState.currentProfile.enabled = true;
		// goods of a group bought (12: group C, 3 goods)
		AchievementsScreen.updateAchievement(12, new int[] { 2, 0, 1 });
		// Progress counts the goods of the group bought (non-zero entries): 2 of 3, still locked,
		// nothing to upload.
		assertArrayEquals(new int[] { 0, 2 }, AchievementsScreen.itemStates[12]);
		assertFalse(GameState.currentProfile.visible);
		AchievementsScreen.updateAchievement(12, new int[] { 2, 1, 1 });
		assertArrayEquals(new int[] { 1, 3 }, AchievementsScreen.itemStates[12]);
		assertEquals(AchievementsScreen.itemSpecs[12][1], AchievementsScreen.totalBonus);
		assertTrue("a new total is marked for upload", GameState.currentProfile.visible);
		// every goods at level 3
		int[] levels = new int[16];
		java.util.Arrays.fill(levels, 3);
		// One goods below level 3 keeps it locked; a higher level than 3 still counts.
		levels[5] = 2;
		AchievementsScreen.updateAchievement(24, levels);
		assertEquals(0, AchievementsScreen.itemStates[24][0]);
		levels[5] = 4;
		AchievementsScreen.updateAchievement(24, levels);
		assertEquals(1, AchievementsScreen.itemStates[24][0]);
		// a streak: a miss starts it again, the 15th in a row unlocks it
		int[] one = { 1 };
		for (int i = 0; i < 14; i++) {
			AchievementsScreen.updateAchievement(9, one);
		}
		// A miss resets progress to 0 as well as keeping it locked.
		AchievementsScreen.updateAchievement(9, new int[] { 0 });
		assertArrayEquals(new int[] { 0, 0 }, AchievementsScreen.itemStates[9]);
		for (int i = 0; i < 15; i++) {
			AchievementsScreen.updateAchievement(9, one);
		}
		assertArrayEquals(new int[] { 1, 15 }, AchievementsScreen.itemStates[9]);
		// a counter unlocks at its goal, a sum stops at it
		for (int i = 0; i < 29; i++) {
			AchievementsScreen.updateAchievement(11, null);
		}
		assertEquals(0, AchievementsScreen.itemStates[11][0]);
		// The goal is 30: 29 calls leave it locked, the 30th unlocks.
		AchievementsScreen.updateAchievement(11, null);
		assertArrayEquals(new int[] { 1, 30 }, AchievementsScreen.itemStates[11]);
		// 6000 + 6000 is capped at the goal of 10000.
		AchievementsScreen.updateAchievement(18, new int[] { 6000 });
		AchievementsScreen.updateAchievement(18, new int[] { 6000 });
		assertArrayEquals(new int[] { 1, 10000 }, AchievementsScreen.itemStates[18]);
		// the puzzle best: 60 or less
		AchievementsScreen.updateAchievement(10, new int[] { 61 });
		assertEquals(0, AchievementsScreen.itemStates[10][0]);
		int total = AchievementsScreen.itemSpecs[12][1] + AchievementsScreen.itemSpecs[24][1] + AchievementsScreen.itemSpecs[9][1]
				+ AchievementsScreen.itemSpecs[11][1] + AchievementsScreen.itemSpecs[18][1];
		assertEquals(total, AchievementsScreen.totalBonus);

		// the saved form gives the same states and total back
		int[][] states = AchievementsScreen.itemStates;
		// Zeroed so the loading constructor must rebuild the total itself.
		AchievementsScreen.totalBonus = 0;
		new AchievementsScreen(AchievementsScreen.serialize());
		for (int i = 0; i < states.length; i++) {
			assertArrayEquals(states[i], AchievementsScreen.itemStates[i]);
		}
		assertEquals(total, AchievementsScreen.totalBonus);

		// in the cheat mode nothing counts
		GameState.restarted = true;
		AchievementsScreen.updateAchievement(26, null);
		GameState.restarted = false;
		assertEquals(0, AchievementsScreen.itemStates[26][0]);
	}
}
