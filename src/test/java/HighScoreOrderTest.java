import static org.junit.Assert.*;

import org.junit.Test;

/** HighScoreScreen.insertScore: each local table stays best-first, with one row per player. */
public class HighScoreOrderTest {

	private static void play(String id, int table, int score) {
		Profile p = new Profile(id, 0);
		// Rows are kept per player id, so each call plays as a distinct player.
		p.id = id;
		GameState.currentProfile = p;
		HighScoreScreen.insertScore(table, score);
	}

	private static String table(int table) {
		String[][] names = (String[][]) GameRunner.staticField(HighScoreScreen.class, "names");
		int[][] scores = (int[][]) GameRunner.staticField(HighScoreScreen.class, "scores");
		String rows = "";
		// Lists at most ten rows and stops at the first score of 0, so empty rows never show.
		for (int i = 0; i < 10 && scores[table][i] > 0; i++) {
			rows += names[table][i] + "=" + scores[table][i] + " ";
		}
		return rows.trim();
	}

	@Test
	public void newScoresAreRankedAndAPlayersBetterScoreMovesItsOwnRowUp() {
		new HighScoreScreen(); // empty tables
		play("1", 0, 100);
		play("2", 0, 300);
		play("3", 0, 200);
		play("4", 0, 200); // a tie goes below the score already there
		assertEquals("2=300 3=200 4=200 1=100", table(0));

		play("1", 0, 50); // lower than its own best: no change, no second row
		assertEquals("2=300 3=200 4=200 1=100", table(0));
		play("1", 0, 250); // from the last row to the second
		assertEquals("2=300 1=250 3=200 4=200", table(0));
		play("4", 0, 400); // from the last row to the top
		assertEquals("4=400 2=300 1=250 3=200", table(0));
		assertEquals("", table(1));

		// Six rows scoring 10 to 15, plus the four below, fill the table's ten rows.
		for (int i = 10; i < 16; i++) {
			play("" + i, 2, i);
		}
		play("5", 2, 500);
		play("6", 2, 1000);
		play("7", 2, 800);
		play("8", 2, 600);
		play("9", 2, 5); // the table is full and 5 is lower than every row
		assertEquals("6=1000 7=800 8=600 5=500 15=15 14=14 13=13 12=12 11=11 10=10", table(2));
		play("9", 2, 700); // the last row drops out
		assertEquals("6=1000 7=800 9=700 8=600 5=500 15=15 14=14 13=13 12=12 11=11", table(2));
	}
}
