/**
 * Global static state: an active flag, three menu selections starting at -1 and a two-value
 * origin.
 */
public final class SocialConfig {
	public static boolean active = false;
	public static int menuSelection[] = { -1, -1, -1 };
	public static int menuOrigin[] = { 0, 0 };
}
