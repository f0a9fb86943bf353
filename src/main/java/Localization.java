/*
 * Loads UTF-8 resources of KEY=VALUE lines into the shared static Hashtable strings and reads
 * values back as text, int or boolean. loadStrings creates the table on first use and never clears
 * it, so each further file adds its keys and replaces the values of keys already present.
 * loadLanguage builds the file name by appending '_' and a code from langCodes, which must be set
 * first. Every lookup reads strings, so a load has to run before get, getInt or put.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

// The string and config table: resources of UTF-8 "KEY=VALUE" lines merged into one Hashtable
public final class Localization {
   public static Hashtable strings = null;
   public static int[] sizes = new int[5];
   public static byte[] markerA = {77, 75, 65};
   public static byte[] markerB = {77, 75, 66};
   public static byte[] markerC = {77, 75, 67};
   public static String[] langCodes;
   public static String[] langNames;
   public static int[] langIds;
   public static int counter = 0;
   public static boolean boolHasNet = false;
   public static boolean downloadUrlSet = false;
   public static boolean boolLoaded = false;
   public static boolean smsEnabled = false;
   public static boolean smsTextSet = false;
   public static boolean fastStepEnabled = false;
   public static boolean boolC = false;
   public static boolean boolD = false;

   public static void loadStrings(String name, boolean merge) throws Exception {
      if(strings == null) {
         strings = new Hashtable();
      }

      InputStream in = ResourceLoader.getResourceStream("/" + name);
      ByteArrayOutputStream data = new ByteArrayOutputStream();

      int b;
      while((b = in.read()) != -1) {
         data.write(b);
      }

      in.close();
      // The text is decoded once, after the whole stream is in memory, so multi-byte characters
      // stay whole; because it splits on '\n' only, the trailing '\r' of CRLF lines is stripped
      // below.
      String[] lines = split(new String(data.toByteArray(), "UTF-8"), '\n');

      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         if(line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }

         int index = line.indexOf('=');
         // Lines starting with '#' or with no '=' after the first character are skipped; the value
         // keeps any later '=', so 'A=b=c' stores key A with value b=c.
         if(!line.startsWith("#") && index > 0) {
            strings.put(line.substring(0, index), line.substring(index + 1));
         }
      }
   }

   public static void loadLanguage(String name, int index, boolean merge) throws Exception {
      loadStrings(name + "_" + langCodes[index], merge);
   }

   public static String get(String key) {
      String value;
      // A missing key returns the key itself, so an absent text shows its key.
      return (value = (String)strings.get(key)) == null ? key : value;
   }

   public static String getOrDefault(String key, String def) {
      String value;
      return (value = (String)strings.get(key)) == null ? def : value;
   }

   public static int getInt(String key, int def) {
      try {
         // A missing key makes trim throw on null and a non-number fails parsing, and both give
         // def; surrounding spaces are allowed, so ' 12 ' gives 12.
         return Integer.parseInt(((String)strings.get(key)).trim());
      } catch (Exception e) {
         return def;
      }
   }

   public static boolean getBoolean(String key, boolean def) {
      // Only a value that parses to 1 is true: '2' gives false, and a missing or unparsable value
      // gives def.
      return getInt(key, def ? 1 : 0) == 1;
   }

   public static void put(String key, String value) {
      strings.put(key, value);
   }

   /**
    * Keeps empty pieces: splitting 'a,,b' on ',' gives a, an empty piece and b, and an empty text
    * gives one empty piece.
    */
   public static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;

      int end;
      while((end = text.indexOf(separator, start)) != -1) {
         parts.addElement(text.substring(start, end));
         start = end + 1;
      }

      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   // Same shape as PlayersScreen.checkAppProperties: negative = passed, stored under the heap-size label
   public static int readAppInfo(Hashtable table, String entryKey, int seed) {
      // The result is capped at timeoutMs/4. A match stores it positive and a mismatch stores it
      // negative, but both return it positive; only when the try throws and no entry was found is
      // the negated value both stored and returned.
      int result = Math.min(Math.abs(PlayersScreen.randomId()), GameState.timeoutMs >> 2);
      String key = new String(PlayersScreen.labelKeyC);
      String stored = null;

      try {
         stored = (String)strings.get(entryKey);
         String expected = new String(Decoder.decode(stored, seed, false));
         if(expected.equals(((MIDlet)Gamelet.instance).getAppProperty(key))) {
            table.put(key, result + "");
         } else {
            table.put(key, -result + "");
         }
      } catch (Exception e) {
         if(stored == null) {
            result = -result;
            table.put(key, result + "");
         }
      }

      return result;
   }

   public static void updateScroll(int w, int h) {
      // Landscape means orientation 1 with a size wider than tall, or orientation 2 with one
      // taller than wide; for example, orientation 1 at 320x240 is landscape and leaves
      // selectedSlot and prevSelected untouched.
      GameState.landscape = GameState.orientation == 1 && w > h || GameState.orientation == 2 && w < h;
      if(!GameState.landscape) {
         GameState.selectedSlot = w;
         GameState.prevSelected = h;
      }
   }

   public static void verifyServer() {
      // The app is destroyed only when openUrl returns true for the VERIFY_URL entry.
      if(GameView.openUrl(get("VERIFY_URL"))) {
         Gamelet.instance.destroyApp(false);
      }
   }
}
