public final class Hash {
   public static byte[] keyBytes = {76, 75, 69, 89};
   public static char[][] keyChars = {{'L', 'M', 'R', 'K'}};
   public static int keyOffset = 53;
   public static int decodeKey = 71;

   // checksum appended to an SMS text: the text's chars hashed to 4 decimal digits
   public static String hash(String text) {
      int sum = 0;

      for(int i = 0; i < text.length(); ++i) {
         sum = sum * 31 + text.charAt(i);
      }

      return Integer.toString((sum & 2147483647) % 10000);
   }
}
