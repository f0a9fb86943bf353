/*
 * Talks to the score server over HTTP. Each request goes through call, which builds the URL from
 * the SCORE-URL property, the device seed and the current profile. It keeps the reply lines in the
 * shared answer array, which registration and the table query read straight after their own call,
 * before any later request replaces it. Table rows land in parallel static arrays counted by
 * rowCount.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.io.HttpConnection;

/* The game's online client: profile registration, score upload and score tables on the server whose base URL
   is the JAD property SCORE-URL (protocol and result codes: stubs/ScoreServer.java); also the licence check. */
public final class Input {

    public static int inputSeed;
    public static int rowCount;
    public static String[] rankList;
    public static String[] nameList;
    public static String[] scoreList;
    public static boolean[] ownRow;
    private static String[] answer;

    /**
     * On result 0 the second and third reply lines become category and subtitle, which call then
     * sends as id and key on later requests, and the profile is saved; a reply too short for that
     * gives 1.
     */
    public static int readKey() {
        try {
            int code = call("reg", "");
            if (code == 0) {
                GameState.currentProfile.category = answer[1];
                GameState.currentProfile.subtitle = answer[2];
                GameState.currentProfile.enabled = true;
                GameState.saveMontFree();
            }
            return code;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * On success the profile's visible flag is cleared.
     */
    public static int readKey(boolean all) {
        int code = call("up", "&s0=" + GameState.score + "&s1=" + GameState.bonus + "&s2=" + GameState.combo + "&ach=" + AchievementsScreen.totalBonus);
        if (code == 0) {
            GameState.currentProfile.visible = false;
        }
        return code;
    }

    public static int submitScore(int mode, int score) {
        return call("score", "&mode=" + mode + "&score=" + score);
    }

    public static int validateTable(int table) {
        try {
            // Asks for min(value 4, 10) rows. Each reply line after the code splits on tabs into
            // rank, name, score and an own-row flag that is true only for "1". rowCount changes
            // only on code 0.
            int code = call("top", "&mode=" + table + "&n=" + Math.min(LevelTables.getValue(4), 10));
            if (code == 0) {
                int count = answer.length - 1;
                rankList = new String[count];
                nameList = new String[count];
                scoreList = new String[count];
                ownRow = new boolean[count];
                for (int i = 0; i < count; i++) {
                    String[] row = Localization.split(answer[i + 1], '\t');
                    rankList[i] = row[0];
                    nameList[i] = row[1];
                    scoreList[i] = row[2];
                    ownRow[i] = row[3].equals("1");
                }
                rowCount = count;
            }
            return code;
        } catch (Exception e) {
            return 1;
        }
    }

    public static String tableWebUrl(int table) {
        return webUrl("?mode=" + table + "&player=" + GameState.currentProfile.category);
    }

    public static String playerWebUrl() {
        return webUrl("?player=" + GameState.currentProfile.category);
    }

    public static String homeWebUrl() {
        return webUrl("");
    }

    public static boolean checkLicense(Hashtable table, String key, int offset) {
        try {
            // True when the decoded entry differs from MIDlet-Name, and also when the entry is
            // missing or fails to decode.
            return !new String(Decoder.decode((String) table.get(key), offset, false)).equals(Gamelet.instance.getAppProperty("MIDlet-Name"));
        } catch (Exception e) {
            return true;
        }
    }

    public static int loadLicense(Hashtable table, String key, int offset) {
        // The sign carries the check: the number is negative when the names match. It is stored
        // under the key built from Hash.keyBytes.
        int result = PlayersScreen.randomId();
        if (!checkLicense(table, key, offset)) {
            result = -result;
        }
        table.put(new String((byte[]) Hash.keyBytes), "" + result);
        return result;
    }

    private static String webUrl(String query) {
        String base = Gamelet.instance.getAppProperty("SCORE-URL");
        // Null without the property; tableWebUrl(3) gives base + "web?mode=3&player=" + category.
        return base == null ? null : base + "web" + query;
    }

    // one request: the first answer line is the result code, the others go to answer[]
    private static int call(String command, String query) {
        HttpConnection connection = null;
        try {
            Profile profile = GameState.currentProfile;
            // Only the name is percent-encoded; the other values go in as they are.
            connection = ResourceLoader.openConnection(Gamelet.instance.getAppProperty("SCORE-URL") + command + "?dev=" + inputSeed + "&pid=" + profile.id
                    + "&id=" + profile.category + "&key=" + profile.subtitle + "&name=" + encode(profile.name) + query);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return 1;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            answer = Localization.split(new String(out.toByteArray(), "UTF-8"), '\n');
            // trim drops a trailing carriage return. A non-number gives 1 below, a
            // SecurityException gives 9191, and any other failure gives 2.
            return Integer.parseInt(answer[0].trim());
        } catch (SecurityException e) {
            return 9191;
        } catch (NumberFormatException e) {
            return 1;
        } catch (Exception e) {
            return 2;
        } finally {
            try {
                // connection is still null if opening failed; the exception this raises is
                // swallowed too.
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    private static String encode(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 255;
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                buffer.append((char) c);
            } else {
                // 256 | c forces three hex digits, so substring(1) keeps two with any leading
                // zero: space (32) gives "120", hence %20, and 10 gives %0a.
                buffer.append('%').append(Integer.toHexString(256 | c).substring(1));
            }
        }
        return buffer.toString();
    }
}
