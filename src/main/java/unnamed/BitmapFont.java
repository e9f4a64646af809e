/*
 * Bitmap font built from one strip image that holds the glyphs side by side, plus an index
 * resource that lists them. load reads the glyph count, then that many widths, then that many
 * character codes, and stores each width under its code. computeOffsets then places each glyph in
 * the strip by summing the widths in listed order. measure and measureChar give the pixel widths
 * that TextLabel uses together with the offsets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BitmapFont {
	protected final Image image;
	protected final byte[] charWidths = new byte[256];
	protected final short[] charOffsets = new short[256];
	protected byte spacing;


	protected BitmapFont(final Image img) {
		image = img;
	}
	

	public final static BitmapFont load(final String imgFile, final String charIndexes) {
		return load(ImageLoader.loadImage(imgFile), charIndexes);
	}
	
	public final static BitmapFont load(final Image charsImg, final String charIndexes) {
		try {
			DataInputStream dis = null;
			
			try {
				final BitmapFont fnt = new BitmapFont(charsImg);
				final InputStream istream = fnt.getClass().getResourceAsStream(charIndexes);
				dis = new DataInputStream(istream);
				
				final int charCount = dis.readUnsignedByte();
				final byte[] widthInPixels = new byte[charCount];
				
				for (int i = 0; i < charCount; ++i)
					widthInPixels[i] = (byte) dis.readUnsignedByte();
				
				final char[] codes = new char[charCount];
				
				for (int i = 0; i < charCount; ++i) {
					codes[i] = (char) dis.readUnsignedByte();
					// Codes are single bytes, so only characters 0 to 255 get widths; unlisted
					// ones keep width 0.
					fnt.charWidths[codes[i]] = widthInPixels[i];
				}
				
				fnt.computeOffsets(codes);
				
				System.gc();
				
				return fnt;
			} finally {
				try {
					if (dis != null)
						dis.close();
				} catch (final Exception croak2) {
				}
			}
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}


	protected final void computeOffsets(final char[] symbols) {
		short totalOffset = 0;
		
		for (short i = 0; i < symbols.length; ++i) {
			// For example, 'A' of width 5 followed by 'B' of width 6 gives offsets 0 and 5.
			charOffsets[symbols[i]] = totalOffset;
			totalOffset += charWidths[symbols[i]];
		}
	}


	public final int measure(final String s) {
		return measureChars(s.toCharArray());
	}

	public int measureChars(final char[] ca) {
		int total = 0;

		for (int i = 0; i < ca.length; ++i)
			total += measureChar(ca[i]);

		// Spacing follows every visible glyph but the last: "AB" with widths 5 and 6 and spacing 1
		// measures 6 + 7 - 1 = 12.
		return (total > 0) ? (total - spacing) : 0;
	}
	
	public int measureChar(final char ch) {
		return (charWidths[ch] > 0) ? (charWidths[ch] + spacing) : 0;
	}

	public Image getImage() {
		return image;
	}


	public final void setSpacing(final int spacing) {
		this.spacing = (byte) spacing;
	}

	public final byte getSpacing() {
		return spacing;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
