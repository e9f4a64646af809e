/*
 * Text node that draws a character array with a BitmapFont. setText stores the characters and,
 * when autosize is on, sizes the node to the measured width and the strip height. paintChars draws
 * each glyph by clipping to its cell and drawing the whole strip shifted left by the glyph's
 * offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends ScreenNode implements KeyListener {
	protected BitmapFont font;
	protected char[] text;


	public TextLabel(final BitmapFont font, final String content) {
		this(font, content, true);
	}

	protected TextLabel(final BitmapFont font, final String content, final boolean autosize) {
		try {
			// A null font is rejected here, before setText needs it to measure.
			if (font == null)
				throw new Exception();

			setFont(font);
			setText(content, autosize);
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	

	public final void setText(final String s) {
		setText(s, true);
	}

	public void setText(final String s, final boolean autosize) {
		final String str = (s != null) ? s : "";
		text = str.toCharArray();
		
		if (autosize)
			setSizeXY(font.measure(str), font.getImage().getHeight());
	}
	
	public void setFont(final BitmapFont f) {
		if (f == null)
			throw new NullPointerException();
		
		font = f;
	}

	public void keyPressed(final int keys) {
	}

	public void keyReleased(final int keys) {
	}

	protected void paintContent(final Graphics g) {
		paintChars(g, text, scratch.x, scratch.y);
	}

	public void paintChars(final Graphics g, final char[] txt, int x, final int y) {
		final int maxLeft = peekClipStack().topLeft.x;
		final int maxRight = maxLeft + peekClipStack().size.x;

		final int tn = txt.length;
		for (int i = 0; i < tn; ++i) {
			// Characters past the right edge of the current clip are never drawn, and glyphs
			// ending left of it are skipped but still advance x.
			if (x >= maxRight)
				break;

			final byte w = font.charWidths[txt[i]];
			
			if ((w > 0) && (x + w >= maxLeft)) {
				pushClip(g);
				g.clipRect(x, y, w, font.image.getHeight());
				g.drawImage(font.image, x - font.charOffsets[txt[i]], y, 0);
				popClip(g);
			}

			// Every character advances by its width plus spacing, so a character of width 0 still
			// moves x by the spacing.
			x += font.charWidths[txt[i]] + font.getSpacing();
		}
	}

	public void paintChar(final Graphics g, final char ch, final int x, final int y) {
		final int maxLeft = peekClipStack().topLeft.x;
		final int maxRight = maxLeft + peekClipStack().size.x;

		final byte w = font.charWidths[ch];

		if ((w > 0) && (x < maxRight) && (x + w >= maxLeft)) {
			pushClip(g);
			g.clipRect(x, y, font.charWidths[ch], font.image.getHeight());
			g.drawImage(font.image, x - font.charOffsets[ch], y, 0);
			popClip(g);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
