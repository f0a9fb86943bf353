/**
 * Holds the tuning values installed by setData and read by index through getValue, which fails
 * until an array long enough is set. sinTable is sine scaled by 1024 over 32 steps per turn; entry
 * 8 is 1024.
 */
public final class LevelTables {
   private static int[] data = new int[0];
   public static final int[] sinTable = {0, 200, 392, 569, 724, 851, 946, 1004, 1024, 1004, 946, 851, 724, 569, 392, 200, 0, -200, -392, -569, -724, -851, -946, -1004, -1024, -1004, -946, -851, -724, -569, -392, -200};
   public static int[][] helpPageIds = {{}, {}, {4, 6, 7}};
   public static int[][] statsPageIds = {{}, {}, {9, 10, 11}};
   public static int[] idsA = {0, 0};
   public static int[] idsB = {0, 0};
   public static int[] range = {0, 0};

   public static void setData(int[] values) {
      data = values;
   }

   public static int getValue(int index) {
      return data[index];
   }
}
