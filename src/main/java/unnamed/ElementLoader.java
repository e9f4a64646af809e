/*
 * Parses /elements.dat into Element's type table. Each record has three fields, each ended by a
 * tab, newline or carriage return: the image name, a type letter, and a size written as width,
 * space, height. Empty fields are skipped, so CRLF endings work. After the third field an
 * AnimatedSprite is built from /elements/ plus the name and given the size, and parsing stops once
 * typeCount types are built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

final class ElementLoader implements Persistable {
	public final void writeTo(final DataOutputStream dos) {
	}

	public final void readFrom(final DataInputStream dis) {
		final int SECTION_FILE = 0;
		final int SECTION_TYPE = 1;
		final int SECTION_SIZE = 2;

		try {
			byte index = 0;
			final Point point = new Point();
			byte section = 0;
			StringBuffer sb = new StringBuffer();
			String file = null;

			do {
				final char c = (char) dis.readUnsignedByte();
				
				switch (c) {
				case '\t':
				case '\n':
				case '\r':
					if (sb.length() > 0) {
						switch (section) {
						case SECTION_FILE:
							sb.insert(0, "/elements/");
							file = sb.toString();
							break;
						case SECTION_TYPE:
							// Only the first letter counts: E gives flag 2, N gives 1, F gives 0
							// and T gives 3, and T also records the index in lastIndex; any other
							// letter leaves the flag as it was.
							switch (sb.toString().charAt(0)) {
							case 'E':
							case 'e':
								Element.getTypeFlags()[index] = 2;
								break;
							case 'N':
							case 'n':
								Element.getTypeFlags()[index] = 1;
								break;
							case 'F':
							case 'f':
								Element.getTypeFlags()[index] = 0;
								break;
							case 'T':
							case 't':
								Element.getTypeFlags()[index] = 3;
								Element.setLastIndex(index);
								break;
							}
							break;
						case SECTION_SIZE:
							point.y = Integer.valueOf(sb.toString()).intValue();
							break;
						}

						sb.delete(0, sb.length());
						
						if (++section > SECTION_SIZE) {
							Element.getElementTypes()[index] = new AnimatedSprite(file);
							Element.getElementTypes()[index].setSize(point);
							
							section = 0;

							// The low two bits are zero on every fourth type, so the thread yields
							// after each fourth one.
							if ((++index & 3) == 0)
								Thread.yield();
						}
					}
					break;
				case ' ':
					if (sb.length() > 0) {
						switch (section) {
						case SECTION_SIZE:
							point.x = Integer.valueOf(sb.toString()).intValue();
							break;
						}

						sb.delete(0, sb.length());
					}
					break;
				default:
					sb.append(c);
					break;
				}
			} while (index < Element.getTypeCount());
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
