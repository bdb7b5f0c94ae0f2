/*
 * Holds one resource file in memory and serves entries from it by index. loadArchive reads the
 * file and parses its header of 47 big-endian 4-byte offsets into offsetTable; entry i then spans
 * offsetTable[i] up to offsetTable[i + 1] within the same byte array. loadEntry copies an entry,
 * loadImage decodes one as an image, and readInt reads the first four bytes of one, so loadArchive
 * must run before any of them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
   /**
    * Reads a resource whole; absolute names such as "/data00" resolve from the jar root through
    * String's class. Any failure, including a missing resource, prints a message and yields null.
    */
   public static byte[] readResource(String name) {
      InputStream in;
      byte buffer[];
      int count;
      int read;
      try {
         count = 0;
         in = name.getClass().getResourceAsStream(name);
         // One spare byte tells a resource that fits from a larger one.
         buffer = new byte[16000 + 1];
         do {
            read = in.read(buffer, count, buffer.length - count);
            count += read;
         } while (read > 0);
         // The final read returned -1 and was added to the count. A larger resource fills the buffer,
         // ends on a read of 0, and its count overruns the copy below, which fails.
         count++;
         in.read(buffer, 0, buffer.length);
         in.close();
         byte resource[] = new byte[count];
         System.arraycopy(buffer, 0, resource, 0, count);
         return resource;
      } catch (Exception exception) {
         System.out.println("Error: Cant find File! (" + exception + ")");
         return null;
      }
   }
   public static byte[] loadEntry(byte i) {
      // Returns a new array holding a copy of the entry's bytes.
      byte entry[] = new byte[entrySize(i)];
      System.arraycopy(dataBlob, entryOffset(i), entry, 0, entrySize(i));
      return entry;
   }
   public static Image loadImage(int i) {
      return Image.createImage(dataBlob, entryOffset(i), entrySize(i));
   }

   /**
    * Big-endian: bytes 00 00 01 2C give 300, and FF FF FF FE give -2.
    */
   public static int readInt(byte i) {
      int pos = entryOffset(i);
      int value = (dataBlob[pos++] & 0x000000FF) << 24;
      value |= (dataBlob[pos++] & 0x000000FF) << 16;
      value |= (dataBlob[pos++] & 0x000000FF) << 8;
      value |= (dataBlob[pos++] & 0x000000FF);
      return value;
   }
   private static int entrySize(int i) {
      return offsetTable[i + 1] - offsetTable[i];
   }
   private static int entryOffset(int i) {
      return offsetTable[i];
   }
   public static void loadArchive(String filename) {
      dataBlob = readResource(filename);
      parseOffsets();
   }
   /**
    * The header takes 47 * 4 = 188 bytes, and the offsets are positions in the whole array, header
    * included.
    */
   private static void parseOffsets() {
      int pos = 0;
      for (int i = 0; i < offsetTable.length; i++) {
         offsetTable[i] = (dataBlob[pos++] & 0x000000FF) << 24;
         offsetTable[i] |= (dataBlob[pos++] & 0x000000FF) << 16;
         offsetTable[i] |= (dataBlob[pos++] & 0x000000FF) << 8;
         offsetTable[i] |= (dataBlob[pos++] & 0x000000FF);
      }
   }
   public static int loadCount = 0;
   /**
    * 47 offsets bound 46 entries, numbered 0 to 45.
    */
   private static int[] offsetTable = new int[47];
   private static byte[] dataBlob;
}
