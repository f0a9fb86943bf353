/*
 * Reads or writes big-endian binary data in memory, depending on the constructor: the byte[]
 * constructor sets up only the input stream and the int constructor only the output stream. Every
 * IOException is rethrown as an unchecked RuntimeException that carries only the message text.
 * Arrays are stored as an int length followed by their elements, and a null array is stored as
 * length -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Reads (ByteReader(byte[])) or writes (ByteReader(int)) big-endian data; arrays are int length-prefixed, null = -1
public final class ByteReader {
   /**
    * Set only by the byte[] constructor and null in a writer.
    */
   private DataInputStream in;
   /**
    * Set only by the int constructor and holds everything written through out, which toByteArray
    * returns.
    */
   private ByteArrayOutputStream bytes;
   private DataOutputStream out;

   public ByteReader(byte[] data) {
      in = new DataInputStream(new ByteArrayInputStream(data));
   }

   public ByteReader(int capacity) {
      // The capacity is only the starting buffer size, since ByteArrayOutputStream grows as
      // needed.
      out = new DataOutputStream(bytes = new ByteArrayOutputStream(capacity));
   }

   public byte readByte() {
      try {
         return in.readByte();
      } catch (IOException e) {
         // Running past the end of the data (EOFException) ends up here, so callers see a
         // RuntimeException and never a checked exception.
         throw new RuntimeException(e.toString());
      }
   }

   public short readShort() {
      try {
         return in.readShort();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public int readInt() {
      try {
         return in.readInt();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public boolean readBoolean() {
      // Any nonzero byte reads as true, which matches write(boolean) storing 1 or 0.
      return readByte() != 0;
   }

   public String readString() {
      try {
         // readUTF expects a 2-byte length followed by modified UTF-8, exactly what write(String)
         // produces.
         return in.readUTF();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public byte[] readBytes() {
      int length = readInt();
      // The -1 written for a null array returns null here, while a length of 0 gives an empty
      // array, so the two cases stay distinct.
      if(length < 0) {
         return null;
      }

      byte[] data = new byte[length];

      for(int i = 0; i < length; ++i) {
         data[i] = readByte();
      }

      return data;
   }

   public int[] readIntArray() {
      int length = readInt();
      if(length < 0) {
         return null;
      }

      int[] data = new int[length];

      for(int i = 0; i < length; ++i) {
         data[i] = readInt();
      }

      return data;
   }

   public boolean[] readBooleanArray() {
      int length = readInt();
      if(length < 0) {
         return null;
      }

      boolean[] data = new boolean[length];

      for(int i = 0; i < length; ++i) {
         data[i] = readBoolean();
      }

      return data;
   }

   public void write(byte value) {
      try {
         out.writeByte(value);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public void write(short value) {
      try {
         out.writeShort(value);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public void write(int value) {
      try {
         out.writeInt(value);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public void write(boolean value) {
      // A boolean takes one byte.
      write((byte)(value?1:0));
   }

   public void write(String value) {
      try {
         out.writeUTF(value);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public void write(byte[] data) {
      if(data == null) {
         // The literal -1 is an int, so this calls write(int) and the null marker takes 4 bytes
         // like a real length.
         write(-1);
         return;
      }

      write(data.length);

      for(int i = 0; i < data.length; ++i) {
         // data[i] is a byte, so it goes to write(byte); for example {5, 6} is written as 00 00 00
         // 02 05 06.
         write(data[i]);
      }
   }

   public void write(int[] data) {
      if(data == null) {
         write(-1);
         return;
      }

      write(data.length);

      for(int i = 0; i < data.length; ++i) {
         // Each element takes 4 bytes; for example {7} is written as 00 00 00 01 00 00 00 07.
         write(data[i]);
      }
   }

   public void write(boolean[] data) {
      if(data == null) {
         write(-1);
         return;
      }

      write(data.length);

      for(int i = 0; i < data.length; ++i) {
         write(data[i]);
      }
   }

   /**
    * These named aliases only pick the overload by name.
    */
   public void writeByte(byte value) {
      write(value);
   }

   public void writeInt(int value) {
      write(value);
   }

   public void writeString(String value) {
      write(value);
   }

   public void writeBytes(byte[] data) {
      write(data);
   }

   public void writeIntArray(int[] data) {
      write(data);
   }

   public byte[] toByteArray() {
      // Works only on a writer, because bytes is null in a reader.
      return bytes.toByteArray();
   }
}
