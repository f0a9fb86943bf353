/**
 * Declares no members.
 */
public final class License {
}
