/* Stand-in for the phone's SMS billing (premium SMS purchases, the score SMS and tell-a-friend): no message is
   ever sent, so every send answers "not sent" (unpaid) and the game shows its failure text. Only a test may make
   it answer "sent", through setSent(true). */
public final class Cell {

    private static boolean sent = false;

    public static void setSent(boolean value) {
        sent = value;
    }

    public static boolean send(String number, String text) {
        return sent;
    }
}
