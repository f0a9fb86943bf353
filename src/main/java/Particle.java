// One sparkle of the main menu; MainScreen moves and draws it. Positions and speeds are 16.16 fixed point.
public class Particle
{
	/**
	 * Plain public fields with no accessors; MainScreen reads and writes them directly.
	 */
	public int x;
	public int y;
	public int vx;
	public int vy;
	public int ax;
	public int ay;
	public int frameBase;
	public int frameCount;
	public int frameIndex;
	public int frameTime;
	public int frameTimer;
	public int spin;
	public int age;
}
