/*
 * Opens bundled resources and HTTP connections, and reads key-value pairs stored in the
 * application property "dat". That property is Base64 text whose decoded bytes are undone from an
 * XOR chain started by a seed byte. The bytes are then read as alternating UTF strings into a
 * cache built on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
    public static final InputStream getResourceStream(String path) {
        // Resolves the path through Class.getResourceAsStream on the running Gamelet's class, so a
        // missing resource gives null.
        return Gamelet.instance.getClass().getResourceAsStream(path);
    }

    public static final HttpConnection openConnection(String path) throws IOException {
        // Mode 3 is Connector.READ_WRITE. The cast throws ClassCastException unless the path opens
        // an HTTP connection.
        return (HttpConnection) Connector.open(path, 3);
    }

    private static char[] base64Alphabet;
    private static byte[] base64Index;
    private static Hashtable propertyCache;

    // Looks up a key in the encoded "dat" application property; returns null when absent.
    public static String getAppProperty2(String path, String defaultValue) {
        String key = null;
        // The cache is built only once. If the property is missing or decoding fails, the cache
        // keeps whatever pairs were read and is never rebuilt.
        if (propertyCache == null) {
            propertyCache = new Hashtable();
            String encoded = ((MIDlet) Gamelet.instance).getAppProperty("dat");
            try {
                if (encoded != null) {
                    DataInputStream in = decodeDataStream(encoded, (byte) 49);
                    // The stream holds alternating key and value strings until no bytes remain.
                    while (in.available() > 0)
                        propertyCache.put(in.readUTF(), in.readUTF());
                    in.close();
                }
            } catch (Exception exception) {
            }
        }
        key = (String) propertyCache.get(path);
        if (key == null)
            key = null;
        return key;
    }

    static DataInputStream decodeDataStream(String key, byte seed) {
        // Both lookup tables are built on the first call and kept for later calls.
        if (base64Index == null) {
            base64Alphabet = new char[64];
            base64Index = new byte[128];

            int idx = 0;
            for (char c = 'A'; c <= 'Z'; c++)
                base64Alphabet[idx++] = c;
            for (char c = 'a'; c <= 'z'; c++)
                base64Alphabet[idx++] = c;
            for (char c = '0'; c <= '9'; c++)
                base64Alphabet[idx++] = c;
            base64Alphabet[idx++] = '+';
            base64Alphabet[idx] = '/';

            for (int i = 0; i < 64; i++)
                base64Index[base64Alphabet[i]] = (byte) i;
        }

        char[] chars = key.toCharArray();
        int length = chars.length;
        while (length > 0 && chars[length - 1] == '=')
            length--;

        // Each four characters give three bytes once padding is stripped. For example, 8
        // characters ending in == leave 6, which give 4 bytes.
        byte[] data = new byte[(length * 3) / 4];
        int pos = 0;
        int i = 0;
        while (i < length) {
            char c1 = chars[i++];
            char c2 = chars[i++];
            // A missing third or fourth character decodes as 0, and the length checks drop the
            // bytes it would have added.
            char c3 = (i < length) ? chars[i++] : 'A';
            char c4 = (i < length) ? chars[i++] : 'A';

            byte b1 = base64Index[c1];
            byte b2 = base64Index[c2];
            byte b3 = base64Index[c3];
            byte b4 = base64Index[c4];

            int v1 = b1 << 2 | b2 >>> 4;
            int v2 = (b2 & 15) << 4 | b3 >>> 2;
            int v3 = (b3 & 3) << 6 | b4;

            data[pos++] = (byte) v1;
            if (pos < data.length)
                data[pos++] = (byte) v2;
            if (pos < data.length)
                data[pos++] = (byte) v3;
        }

        byte key2 = seed; // Each byte is XORed with the previous encrypted byte
        // The first byte is XORed with seed.
        for (int j = 0; j < data.length; j++) {
            byte b = data[j];
            data[j] = (byte) (key2 ^ b);
            key2 = b;
        }

        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
