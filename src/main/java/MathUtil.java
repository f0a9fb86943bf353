/*
 * Integer-only math helpers: a shared random source, 16.16 fixed-point conversion and
 * multiplication, a Newton integer square root, and a degree angle read from a cosine table. The
 * two nearest-in-direction searches use angleBetween and isqrt to move a selection among points or
 * widgets in one of four directions, keeping the closest candidate inside the chosen sector. The
 * remaining helpers scale an image by nearest neighbour, format seconds as clock text and shift
 * rows of coordinates. The only shared state is the clock-seeded Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil {
	/**
	 * Seeded once from the clock, so sequences differ between runs; every randomBelow call draws
	 * from it.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	
	public static int randomBelow(int n) {
        int r;
        // Negating Integer.MIN_VALUE leaves it negative, but the 0x7fffffff mask then clears the
        // sign bit, so the result lies in 0..n-1 for positive n; an n of zero throws
        // ArithmeticException.
        if((r = random.nextInt()) < 0) r = -r;
        return (r & 0x7fffffff) % n;
    }

	/**
	 * Shifts into 16.16 fixed point: 3 becomes 196608.
	 */
	public static final int toFixed(int i) {
		return i << 16;
	}

	public static final int fromFixed(int i) {
		// An arithmetic shift floors toward negative infinity: -1.5 (-98304) gives -2, not -1.
		return i >> 16;
	}

	public static final int toFixedPerMille(int i, int j) {
		// Shifts through a long so large inputs cannot overflow before the division: 500
		// thousandths gives 32768, which is 0.5.
		return (int) ((long) ((long) i << 16) / 1000);
	}

	public static final int fixedMul(int i, int j) {
		// Multiplies in 64 bits before dropping the extra 16 fraction bits: 1.5 (98304) times 2.0
		// (131072) gives 196608, which is 3.0.
		return (int) ((long) ((long) i * j) >> 16);
	}

	public static final int abs(int i) {
		if (i < 0)
			return -i;
		else
			return i;
	}

	public static final int signum(int i) {
		if (i == 0)
			return 0;
		if (i < 0)
			return -1;
		else
			return 1;
	}

	/**
	 * Newton iteration starting from i itself; the estimates fall until they stop decreasing, and
	 * the last falling one is the floor of the root. For 10 the estimates are 5, then 3, then 3
	 * again, so 3 is returned.
	 */
	public static int isqrt(int i) {
		if (i <= 0)
			return 0;
		int prev = i;
		int next = i;
		for (;;) {
			next = (next + i / next) >> 1;
			if (prev <= next)
				return prev;
			prev = next;
		}
	}

	// Cosines scaled by 100, one entry per whole degree.
	private static final int cosTable[] = { 100, 100, 99, 99, 99,

	99, 99, 99, 99, 98,

	98, 98, 97, 97, 97,

	96, 96, 95, 95, 94,

	93, 93, 92, 92, 91,

	90, 89, 89, 88, 87,

	86, 85, 84, 83, 82,

	81, 80, 79, 78, 77,

	76, 75, 74, 73, 71,

	70, 69, 68, 66, 65,

	64, 62, 61, 60, 58,

	57, 55, 54, 53, 51,

	50, 48, 46, 45, 43,

	42, 40, 39, 37, 35,

	34, 32, 30, 29, 27,

	25, 24, 22, 20, 19,

	17, 15, 13, 12, 10,

	8, 7, 5, 3, 1,

	0, -1, -3, -5, -6,

	-8, -10, -12, -13,-15,

	-17, -18, -20,-22,-24,

	-25,-27 ,-29,-30,-32,

	-34,-35,-37,-38,-40,-42,

	-43,-45,-46,-48, -49,-51 ,

	-52,-54,-55,-57,-58,

	-60,-61,-62,-64,-65,-66,

	-68,-69,-70,-71,-73,

	-74,-75,-76,-77,-78,-79,

	-80,-81,-82,-83,-84,-85,

	-86,-87,-88,-89,-89,

	-90,-91,-91,-92,-93,-93,

	-94,-95,-95,-96,-96,-96,

	-97,-97,-98,-98,-98,-99,

	-99,-99,-99,-99,-99,-99

	,-100

	};

	// Angle in degrees between the vector (x1,y1)->(x2,y2) and the reference vector, looked up in the cosine table.
	private static int angleBetween(int x1, int y1, int x2, int y2) {
		int x = x2 - x1;
		int y = y2 - y1;
		// Two points on one spot have no direction between them: -1 lies in no direction's range
		if (x == 0 && y == 0)
			return -1;
		
		int currentdotproduct;

		int Ux = x, Uy = y;
		// The reference points toward smaller x with length 100, so an angle of 0 means the target
		// lies straight toward smaller x.
		int Vx = -100, Vy = 0;

		int anglediff = 0;

		// The dot product times 100, divided by both lengths, is the cosine in hundredths: a
		// target at (-10,0) from the start gives 1000*100/(100*10) = 100, which the table maps to
		// 0 degrees.
		currentdotproduct = (Ux * Vx + Uy * Vy) * 100
				/ (isqrt(Vx * Vx + Vy * Vy) * isqrt(Ux * Ux + Uy * Uy));

		// Takes the first degree whose table step brackets the cosine; a target straight toward
		// larger y gives cosine 0, matched at i=89 because entry 89 is 1 and entry 90 is 0. If
		// nothing matches, the angle stays 0.
		for (int i = 0; i < 179; i++) {
			if ((cosTable[i] >= currentdotproduct)
					&& (cosTable[i + 1] <= currentdotproduct)) {
				anglediff = i;

				break;
			}
		}

		// Mirror the angle when the vector lies on the other side of the reference
		int d = Uy * Vx + Ux * Vy;

		if (d < 0) {
			anglediff = 360 - anglediff;
		}
		return anglediff;
	}
	
	
	public static final int lerp(int a, int b, int c, int f) {
        // A zero span returns the end value instead of dividing; otherwise the result moves f/c of
        // the way from a to b with truncating division, so a=0, b=100, c=4, f=1 gives 25.
        if (c == 0) return b;
        return a + ((b - a) * f) / (c);
    }

	/**
	 * Each buttons row holds x at [0] and y at [1]; null rows are skipped, but the selected row
	 * must exist. A dir outside 0..3 returns selected unchanged, and a direction is searched only
	 * when its disallowed entry equals 1.
	 */
	public static int nearestPointInDirection(int selected, int dir,
			int[][] buttons,int disallowed[]) {
		int[][] inDirection;

		int i, diffX, diffY;
		boolean found = false;
		int numfound = 0;
		int angle = 0;

		inDirection = new int[buttons.length][5];

		if (dir < 0 || dir > 3)
			return selected;

		for (i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				found = false;
				diffX = buttons[selected][0] - buttons[i][0];
				diffY = buttons[selected][1] - buttons[i][1];

				if (dir >= 0 && dir <= 3
						&& disallowed[dir] == 1) {
					// For the selected row, angle keeps the previous row's value, but the i !=
					// selected test below drops that row anyway.
					if (selected != i)
						angle = angleBetween(buttons[selected][0],
								buttons[selected][1], buttons[i][0],
								buttons[i][1]);
					// Sectors are measured from the smaller-x direction: 0 takes (135,225], toward
					// larger x; 1 takes below 45 or from 315 up, toward smaller x; 2 takes
					// [45,135], toward smaller y; 3 takes (225,315), toward larger y.
					if (dir == 0 && angle > 135
							&& angle <= (135 + 90))
						found = true;

					if (dir == 1 && (angle < (90 - 45)
							&& angle >= 0 || angle >= (360 - 45)))
						found = true;

					if (dir == 2 && angle >= (90 - 45)
							&& angle <= (90 + 45))
						found = true;

					if (dir == 3 && angle > (180 + 45)
							&& angle < (360 - 45))
						found = true;
				}

				// Each hit records its index, distance, angle and the absolute x and y gaps.
				if (i != selected && found) {
					inDirection[numfound][0] = i;
					inDirection[numfound][1] = isqrt(diffX * diffX + diffY
							* diffY);
					inDirection[numfound][2] = angle;
					inDirection[numfound][3] = abs(diffX);
					inDirection[numfound][4] = abs(diffY);

					numfound++;
				}
			}
		}
		// The strict comparison keeps the first of equally near candidates; only a distance under
		// 10000 can win, and if none does, index 0 is returned.
		int best = 10000;
		int index = 0;

		if (numfound == 0)
			return selected;

		for (i = 0; i < numfound; i++) {
			if (inDirection[i][1] < best) {
				index = inDirection[i][0];
				best = inDirection[i][1];
			}
		}
		return index;
	}
	/**
	 * Runs the same search as nearestPointInDirection over the first len widgets, reading
	 * positions from center and skipping null or disabled widgets; the selected widget must be
	 * non-null.
	 */
	public static int nearestUnitInDirection(int selected, int dir,
			Widget units[], int len, int disallowed[]) {
		int[][] inDirection;

		int i, diffX, diffY;
		boolean found = false;
		int numfound = 0;
		int angle = 0;

		inDirection = new int[len][5];

		if (dir < 0 || dir > 3)
			return selected;

		for (i = 0; i < len; i++) {

			if (units[i] != null && units[i].enabled) {

				found = false;
				diffX = units[selected].center[0]
						- units[i].center[0];
				diffY = units[selected].center[1]
						- units[i].center[1];

				if (dir >= 0 && dir <= 3
						&& disallowed[dir] == 1) {
					if (selected != i)
						angle = angleBetween(
								units[selected].center[0],
								units[selected].center[1],
								units[i].center[0],
								units[i].center[1]);
					if (dir == 0 && angle > 135
							&& angle <= (135 + 90))
						found = true;

					if (dir == 1 && (angle < (90 - 45)
							&& angle >= 0 || angle >= (360 - 45)))
						found = true;

					if (dir == 2 && angle >= (90 - 45)
							&& angle <= (90 + 45))
						found = true;

					if (dir == 3 && angle > (180 + 45)
							&& angle < (360 - 45))
						found = true;
				}

				if (i != selected && found) {
					inDirection[numfound][0] = i;
					inDirection[numfound][1] = isqrt(diffX * diffX + diffY
							* diffY);
					inDirection[numfound][2] = angle;
					inDirection[numfound][3] = abs(diffX);
					inDirection[numfound][4] = abs(diffY);

					numfound++;
				}
			}
		}

		int best = 10000;
		int index = 0;
		if (numfound == 0)
			return selected;

		for (i = 0; i < numfound; i++) {
			if (inDirection[i][1] < best) {
				index = inDirection[i][0];
				best = inDirection[i][1];
			}
		}
		return index;
	}
	/**
	 * Nearest-neighbour scaling to w by h, returned as row-major ARGB ints from getRGB; a w or h
	 * of zero throws ArithmeticException.
	 */
	public static int[] scaleImage(Image src, int w, int h) {
		int[] src_elements = new int[w * h];

		int src_w = src.getWidth();
		int src_h = src.getHeight();
		int[] srcRow = new int[src_w];

		int srcY = 0;
		int destX = 0, destPos = 0, destY = 0;
		int tmp;
		int xcoord;
		int xinc;
		int yinc;

		// Source step per destination pixel, in 22.10 fixed point
		xinc = (src_w << 10) / (w);
		yinc = (src_h << 10) / (h);

		for (destY = 0; destY < h; destY++) {
			tmp = srcY >> 10;
			// Clamping keeps the row index inside the image once the accumulated steps reach the
			// last row.
			if (tmp >= src_h)
				tmp = (src_h) - 1;
			// Reads one source row per destination row, so only src_w source ints are held at a
			// time.
			src.getRGB(srcRow, 0, src_w, 0, tmp, src_w, 1);

			xcoord = 0;

			for (destX = 0; destX < w; destX++) {
				// For a 100-wide source scaled to 40, xinc is (100<<10)/40 = 2560, or 2.5 source
				// pixels per step, so destination x 3 reads source column 7680>>10 = 7.
				tmp = xcoord >> 10;
				if (tmp >= src_w)
					tmp = src_w - 1;
				src_elements[destPos++] = srcRow[tmp];
				xcoord += xinc;
			}
			srcY += yinc;
		}
		return src_elements;
	}


	/**
	 * Pads minutes and seconds to two digits; minutes past 99 print in full, so 125 gives 02:05
	 * and 6000 gives 100:00.
	 */
	public static String formatMinSec(int seconds) {
		String str ="";
		
		int min = seconds / 60;
		int sec = seconds%60;
		if(min<10)
			str +="0";
		
		str += Integer.toString(min)  + ":";
		if(sec <10)
			str+="0";
		str += Integer.toString(sec);
		
		return str;
	}


	/**
	 * Treats the argument as seconds and drops the leftover seconds; days are not padded, so 90061
	 * gives 1:01:01.
	 */
	public static String formatDayTime(int daysSinceLaunched) {
		int minutes, hours, days;
		
		minutes = (daysSinceLaunched / 60) % 60;
		hours = (daysSinceLaunched / 3600) % 24;
		days = (daysSinceLaunched / (24*3600));
		
		String m = Integer.toString(minutes);
		if(minutes<10)
			m = "0"+m;
		String h = Integer.toString(hours);
		if(hours<10)
			h = "0"+h;
		
		return Integer.toString(days)  + ":" + h + ":" + m;
	}
	/**
	 * From row p1 to the last row, adds offsetY to columns 1 and 3 and leaves columns 0 and 2 as
	 * they were; each row needs at least four entries.
	 */
	public static void offsetPoints(int points[][], int p1, int p2, int offsetY) {
		int len = points.length;
		for (int i = p1; i < len; i++) {
			points[i][0] = points[i][0];
			points[i][1] += offsetY;
			points[i][2] = points[i][2];
			points[i][3] += offsetY;
		}
	}
}
