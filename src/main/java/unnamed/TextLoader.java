/*
 * Reads a fixed number of text lines from a record stream into BaseMidlet.strings; writing stores
 * nothing. Each byte becomes one char: a newline ends a string, a carriage return is skipped and a
 * backslash becomes a line break. If the data ends before count strings are read, the read fails
 * with an exception.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

final class TextLoader implements Persistable
{
  private final int count;
  private final BaseMidlet owner;

  TextLoader(BaseMidlet owner, int count)
  {
    this.owner = owner;
    this.count = count;
  }

  public final void writeTo(DataOutputStream out)
  {
  }

  public final void readFrom(DataInputStream in)
  {
    try
    {
      read(in);
    }
    catch (final Exception e)
    {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  private final void read(DataInputStream in)
    throws Exception
  {
    // A single string may hold up to 1024 chars, and position restarts at each newline.
    final char[] buf = new char[1024];
    int i = 0;
    char c;
    int position = 0;

    BaseMidlet.strings = null;
    BaseMidlet.strings = new String[count];

    try
    {
      while (i < count)
      {
        // Bytes are read unsigned, so each one maps to a char from 0 to 255 with no multibyte
        // decoding.
        switch (c = (char) in.readUnsignedByte())
        {
          case '\n':
            BaseMidlet.strings[i++] = new String(buf, 0, position);
            position = 0;
            break;

          case '\r':
            break;

          case '\\':
            buf[position++] = '\n';
            break;

          default:
            buf[position++] = c;
        }
      }
    }
    //this is what happens when reading too much
    catch (final EOFException e)
    {
      if (i < count)
        throw new Exception();
    }
  }
}
