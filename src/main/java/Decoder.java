import java.io.DataInputStream;
import java.io.IOException;

public final class Decoder {
   // base64 text, then each byte XORed with the previous encoded byte, starting with key
   public static byte[] decode(String text, int key, boolean flag) {
      try {
         DataInputStream in = ResourceLoader.decodeDataStream(text, (byte)key);
         byte[] data = new byte[in.available()];
         in.readFully(data);
         return data;
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }
}
