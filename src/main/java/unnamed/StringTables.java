/*
 * Loads string tables from class-path resources and fills placeholders in templates. Three readers
 * parse the same plain layout (an int count, then that many modified-UTF strings) or a packed
 * layout with a short-based header, and each reports failure as null, or as an array holding nulls
 * when a read fails partway. The replace helpers act on the "%U" marker: replaceEach fills the
 * markers in order, replacePlaceholder fills all of them with one value, and both use replace.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The two static tables are set outside this class; nothing here writes them.
 */
public final class StringTables {
   /** 主字符串表 */
   public static String[] primaryStrings = null;
   /** 次字符串表 */
   public static String[] secondaryStrings = null;

   /**
    * 从资源文件读取字符串数组(非packed格式) 格式:写入int count, 然后写入count个UTF字符串
    */
   public static String[] readStringArray(String resourcePath) {
      // A missing resource makes is null, so the first read throws and the empty catch returns
      // null.
      String[] result = null;
      ByteArrayInputStream bais = null;
      InputStream is = null;
      try {
         // 读取资源文件到字节数组
         is = StringTables.class.getResourceAsStream(resourcePath);
         // 最大读取大小(25000字节)
         final int maxSize = 25000;
         // Resources over 25000 bytes are cut off; the read loop ends when the buffer is full,
         // because totalRead is checked before each read.
         byte[] rawData = new byte[maxSize];
         int totalRead = 0;
         int bytesRead;
         while (totalRead < maxSize && (bytesRead = is.read(rawData, totalRead, maxSize - totalRead)) != -1) {
            totalRead += bytesRead;
         }
         // The stream is closed only on this path; a failed read skips the close.
         is.close();
         // 调整数组大小到实际读取量
         byte[] data = new byte[totalRead];
         System.arraycopy(rawData, 0, data, 0, totalRead);
         // 解析字符串
         bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         int count = dis.readInt();
         if (count < 0) {
            return null;
         }
         // The array exists before the strings are read, so a failure partway returns it with the
         // unread slots null.
         result = new String[count];
         for (int i = 0; i < count; i++) {
            result[i] = dis.readUTF();
         }
         dis.close();
      } catch (Exception e) {
      }
      return result;
   }

   /**
    * 从资源文件读取指定索引的字符串
    */
   public static String readStringAt(String resourcePath, int index) {
      String result = null;
      DataInputStream dis = null;
      InputStream is = null;
      try {
         is = StringTables.class.getResourceAsStream(resourcePath);
         dis = new DataInputStream(is);
         int count = dis.readInt();
         if (count < 0) {
            return null;
         }
         // Entries before the index are read and discarded, because the layout has no offsets to
         // seek by; an index outside 0..count-1 gives null.
         for (int i = 0; i < count; i++) {
            if (index == i) {
               result = dis.readUTF();
               break;
            }
            dis.readUTF();
         }
         dis.close();
      } catch (Exception e) {
      } finally {
         GameUtils.closeQuietly(is);
      }
      return result;
   }

   /**
    * 从资源文件读取packed字符串数组 格式: [2字节表头长度][offset数组][2字节count][UTF字符串数组]
    */
   public static String[] readPackedStrings(String resourcePath) {
      String[] result = null;
      InputStream is = null;
      try {
         is = StringTables.class.getResourceAsStream(resourcePath);
         DataInputStream dis = new DataInputStream(is);
         // 首个short决定offset数组长度,同时作为第一个元素
         int offsetCount = dis.readShort();
         // The first short is the header length in bytes, e.g. 10 gives 4 entries, and the loop
         // then reads 3 more shorts.
         int arraySize = (offsetCount - 2) >> 1;
         short[] offsets = new short[arraySize];
         offsets[0] = (short) offsetCount;
         // 读取其余offset值
         for (int i = 1; i < arraySize; i++) {
            offsets[i] = dis.readShort();
         }
         int count = dis.readShort();
         result = new String[count];
         for (int i = 0; i < count; i++) {
            result[i] = dis.readUTF();
         }
         dis.close();
      } catch (Exception e) {
      } finally {
         GameUtils.closeQuietly(is);
      }
      return result;
   }

   /**
    * 依次替换字符串中的%U占位符
    *
    * @param template 模板字符串
    * @param values 替换值数组(每次替换第一个%U)
    */
   public static String replaceEach(String template, String[] values) {
      // Each value fills the first remaining marker, e.g. "%U/%U" with {"3","5"} gives "3/5"; each
      // call searches from the start, so a value that holds "%U" is filled by the next value.
      String result = new String(template);
      for (int i = 0; i < values.length; i++) {
         result = replace(result, "%U", values[i], false);
      }
      return result;
   }

   /**
    * 将字符串中所有的%U替换为同一个值
    *
    * @param source 源字符串
    * @param newStr 替换成的字符串
    */
   public static String replacePlaceholder(String source, String newStr) {
      String oldStr = "%U";
      return replace(source, oldStr, newStr, true);
   }

   /** 字符串替换辅助方法,replaceAll为false时只替换第一个 */
   public static String replace(String source, String oldStr, String newStr, boolean replaceAll) {
      String result = source;
      int pos;
      int from = 0;
      // The search goes on after the inserted newStr, so an oldStr inside newStr is left as it is.
      while ((pos = result.indexOf(oldStr, from)) != -1) {
         result = result.substring(0, pos) + newStr + result.substring(pos + oldStr.length());
         // With replaceAll true, "a%Ub%U" with "1" gives "a1b1".
         from = pos + newStr.length();
         if (!replaceAll) {
            break;
         }
      }
      return result;
   }
}
