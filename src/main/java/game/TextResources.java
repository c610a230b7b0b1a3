/*
 * Reads string tables stored as resources: an int count followed by that many strings in
 * DataInputStream.readUTF format. loadStringTable reads a whole table, and readStringAt reads one
 * entry by its index. replaceText and its two wrappers fill "%U" placeholders.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class TextResources
{
  public static String[] cachedStrings = null;

  /**
   * Returns null when the resource is missing or unreadable or has a negative count; if reading
   * fails partway, the array comes back with its remaining slots null.
   */
  public static String[] loadStringTable(String paramString)
  {
    byte[] localData = null;String[] arrayOfString = null;
    try {
      InputStream localInputStream = "".getClass().getResourceAsStream(paramString);

      byte[] arrayOfByte = new byte[20000];
      int i = 0;

      int k;
      // Reading stops at end of stream or once the buffer is full, so a larger resource is
      // truncated to the first 20000 bytes.
      while (i < 20000 && (k = localInputStream.read(arrayOfByte, i, 20000 - i)) != -1)
        i += k;

      localInputStream.close();

      // Copies only the bytes actually read, so the data stream ends where the resource data ends.
      localData = new byte[i];
      System.arraycopy(arrayOfByte, 0, localData, 0, i);

      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localData);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

      int j = localDataInputStream.readInt();
      if (j < 0)
        return null;
      arrayOfString = new String[j];
      for (int b2 = 0; b2 < j; b2++) {
        arrayOfString[b2] = localDataInputStream.readUTF();
      }

      localDataInputStream.close();
    }
    catch (Exception localException1)
    {
    }

    return arrayOfString;
  }

  /**
   * Skips the first i strings by reading them and returns the next one; an index below 0 or at or
   * past the count, a missing resource or a read error gives null.
   */
  public static String readStringAt(String paramString, int i)
  {
    String localString = null;
    InputStream localInputStream = null;
    try
    {
      localInputStream = "".getClass().getResourceAsStream(paramString);

      DataInputStream localDataInputStream = new DataInputStream(localInputStream);

      int j = localDataInputStream.readInt();
      if (j < 0)
        return null;
      for (int b2 = 0; b2 < j; b2++) {
        if (i == b2) {
          localString = localDataInputStream.readUTF();
          break;
        }

        localDataInputStream.readUTF();
      }

      localDataInputStream.close();
    }
    catch (Exception localException1)
    {
    }
    finally
    {
      try { if (localInputStream != null) localInputStream.close(); } catch (Exception e) { }
    }

    return localString;
  }

  /**
   * Each element replaces only the first remaining "%U", so elements fill placeholders from left
   * to right: "%U has %U" with A and 3 gives "A has 3". Extra placeholders stay and extra elements
   * change nothing.
   */
  public static String fillPlaceholders(String paramString, String[] paramArrayOfString)
  {
    String str = new String(paramString);
    for (int i = 0; i < paramArrayOfString.length; i++)
      str = replaceText(str, "%U", paramArrayOfString[i], false);
    return str;
  }

  /**
   * Replaces every "%U". A "%U" inside the replacement is left as it is.
   */
  public static String fillPlaceholder(String paramString1, String paramString2)
  {
    return replaceText(paramString1, "%U", paramString2, true);
  }

  /**
   * Each search starts just after the text inserted last, so the replacement itself is never
   * matched; with paramBoolean false it stops after the first match.
   */
  private static String replaceText(String paramString1, String paramString2, String paramString3, boolean paramBoolean)
  {
    String str = paramString1;
    int j = 0;

    while (true) { int i = str.indexOf(paramString2, j);
      if (i == -1) {
        break;
      }
      str = new StringBuffer().append(str.substring(0, i)).append(paramString3).append(str.substring(i + paramString2.length())).toString();
      j = i + paramString3.length();
      if (!paramBoolean)
        break;
    }
    return str;
  }
}
