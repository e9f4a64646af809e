/*
 * Lays text out into wrapped lines that can carry inline <ALN_x> alignment and <IMG_n> item tags,
 * then draws the visible lines with the items placed inline. layoutText turns the char array into
 * one six-short row per line: start index, end index, width, height, horizontal and vertical
 * alignment. paintContent walks those rows from the first visible line that scrollTo found and
 * stops at the bottom of the clip. A busy flag with wait and notifyAll keeps setText and painting
 * apart, so the text never changes during a paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Extension of the standard text view class, offering basic markup formatting (<ALN_x> alignment tags) as well as
 * embedding of items through <IMG_n> tags
 */
public class RichTextView extends TextLabel implements Updatable
{
	/**
	 * Indexed by the number in an <IMG_n> tag; null when the view was built without items.
	 */
	protected final ScreenNode[] items;
	/**
	 * The Updatable subset of items, the only ones that receive update.
	 */
	protected final Updatable[] childViews;
	/**
	 * One row per line: start index, end index (exclusive), width, height, horizontal and vertical
	 * alignment.
	 */
	protected short[][] lineLayout;
	/**
	 * scrollOffset is the requested offset; firstLine and firstLineOffset are the first line to
	 * draw and the summed heights above it, stored as a negative number.
	 */
	protected int scrollOffset, firstLine, firstLineOffset;
	/**
	 * Scratch buffers that paintContent reuses for every tag; they are emptied after each tag.
	 */
	protected final StringBuffer tagName = new StringBuffer(3), tagValue = new StringBuffer();
	protected boolean busy;
	
	/**
	 * A width of 0 or less switches to auto-size layout, where the width grows to fit the widest
	 * line; the height is always set to the total line height.
	 */
	public RichTextView (BitmapFont font, String formattedText, int width, ScreenNode[] items)
	{
		super(font, formattedText, false);
		
		if (items != null && items.length > 0)
		{
			this.items = items;
			Vector children = new Vector();
			
			for (int i = 0; i < items.length; ++i)
			{
				if (items[i] instanceof Updatable) children.addElement(items[i]);
			}
			
			if (children.size() > 0)
			{
				childViews = new Updatable[children.size()];
				for (int i = 0; i < childViews.length; ++i) childViews[i] = (Updatable)children.elementAt(i); 
			}
			else childViews = null;
		}
		else
		{
			this.items = null;
			childViews = null;
		}
		
		if (width > 0) size.x = width;
		layoutText(width <= 0);
		size.y = getTextHeight();
	}

	// When autoSize is set, lines are not wrapped at the view width and the extent grows to fit the text
	public void layoutText(boolean autoSize)
	{
		Vector lines = new Vector(1);
		short[] line = new short[6];
		int breakPos = 0, valign = Graphics.TOP, halign = Graphics.LEFT, pos = 0;
		final int spaceWidth = font.measureChar(' ');
		final int end = text.length;		
		
		// Without a positive width, wrapping cannot work, so auto-size is forced.
		if (size.x <= 0) autoSize = true;
		
		while (pos < end)
		{
			int index = pos, wordStart = 0, lineWidth = 0, lineTextWidth = 0;
			final int lineStart = pos;
			boolean fits = true, inWord = false;
			// Lines start at the font height and grow only for taller images that fit.
			int lineHeight = font.getImage().getHeight();
			
			while (fits && index < end)
			{
				final char c = text[index];
				boolean wordChar = false;
				
				switch (c)
				{
				case '\0': break;
				case '\n':
					lineTextWidth = lineWidth;
					fits = false;
					++index;
					break;
				case ' ':
					lineWidth += spaceWidth;
					if (!autoSize && lineWidth > size.x)
					{
						fits = false;
						// The space that overflows is consumed, so it ends this line and does not
						// start the next.
						++index;
					}
					lineTextWidth = lineWidth;
					break;
				case '<':
					final StringBuffer attName = new StringBuffer(3), attVal = new StringBuffer();
					char alignChar = '\0';
					int phase = 0, tagPos;

					// Phase 0 gathers the name up to '_'; ALN_ moves to phase 1, which keeps only
					// the last character, and IMG_ moves to phase 2, which gathers the number.
					for (tagPos = index + 1; text[tagPos] != '>'; ++tagPos)
					{
						switch (phase)
						{
						case 0:
							attName.append(text[tagPos]);
							if (text[tagPos] == '_')
							{
								String attNameString = attName.toString();
								if (attNameString.equals("ALN_")) phase = 1;
								else if (attNameString.equals("IMG_")) phase = 2;
							}
							break;
						case 1:
							alignChar = text[tagPos];
							break;
						case 2:
							attVal.append(text[tagPos]);
							break;
						}
					}

					// Alignment is stored when the line closes, so an ALN tag sets the alignment
					// of the whole line it is on and of the lines after it.
					switch (phase)
					{
					case 1:
						switch (alignChar)
						{
						case 'L': halign = Graphics.LEFT; break;
						case 'R': halign = Graphics.RIGHT; break;
						case 'H': halign = Graphics.HCENTER; break;
						case 'T': valign = Graphics.TOP; break;
						case 'B': valign = Graphics.BOTTOM; break;
						case 'V': valign = Graphics.VCENTER; break;
						}
						break;
					case 2:
						if (items != null)
						{
							final int imgID = Integer.parseInt(attVal.toString());
							// An image counts as part of the word around it, so text touching an
							// image wraps together with it.
							wordChar = true;

							if (!inWord)
							{
								wordStart = index;
								lineTextWidth = lineWidth;
							}
							inWord = true;
														
							final int height = items[imgID].getSize().y;

							// A word starting at the line start cannot move to the next line, so break inside it
							if (wordStart == lineStart)
							{
								breakPos = index;
								lineTextWidth = lineWidth;
							}
							else breakPos = wordStart;
								
							lineWidth += items[imgID].getSize().x;
							if (!autoSize && lineWidth > size.x) fits = false;
	
							if (fits && height > font.getImage().getHeight() && height > lineHeight) lineHeight = height;
						}
						break;							
					}
					
					// Leaves index on '>', and the increment below steps past it; when the tag did
					// not fit, the line breaks before it.
					if (fits) index = tagPos;
					break;
				default:
					wordChar = true;

					if (!inWord)
					{
						wordStart = index;
						lineTextWidth = lineWidth;
					}
					
					// Example: width 50, space 4, chars 6 wide, text "ab cdefgh": breakPos becomes
					// 3 at 'c', 'h' reaches 52 and breaks, so the line is [0,3) with width 16 and
					// the next line starts at "cdefgh".
					if (wordStart == lineStart)
					{
						breakPos = index;
						lineTextWidth = lineWidth;
					}
					else breakPos = wordStart;
					
					lineWidth += font.measureChar(c);
					if (!autoSize && lineWidth > size.x) fits = false;
					inWord = true;
				}
				
				if (!fits)
				{
					// For a space or newline the break falls after it; for a word character
					// breakPos already points at the word start or the overflowing character.
					if (!wordChar) breakPos = index;
					continue;
				}				

				++index;
				if (!wordChar)
				{
					breakPos = index;
					inWord = false;
				}
			}

			// When the text ran out, the rest becomes the last line whatever breakPos held.
			if (index >= end)
			{
				breakPos = index;
				pos = index;
				lineTextWidth = lineWidth;
			}
			else pos = breakPos;
			
			line[0] = (short)lineStart;
			line[1] = (short)breakPos;
			
			if (autoSize)
			{
				line[2] = (short)lineTextWidth;
				setLineExtent(lineTextWidth, lineHeight);
			}
			else line[2] = (short)Math.min(lineTextWidth, size.x);

			line[3] = (short)lineHeight;
			line[4] = (short)halign;
			line[5] = (short)valign;
			
			// line is reused for every row, so each row is stored as a copy.
			final short[] array = new short[line.length];
			System.arraycopy(line, 0, array, 0, line.length);
			lines.addElement(array);
		}

		lineLayout = new short[lines.size()][6];
		for (int i = 0; i < lineLayout.length; ++i)
		{
			final short[] array = (short[])lines.elementAt(i);
			for (int j = 0; j < 6; ++j) lineLayout[i][j] = array[j];
		}
		
		// A new layout shows its first line again.
		scrollTo(0);							
	}

	public void paintContent(Graphics g)
	{
		boolean finished = false;

		acquireLock();
		final int end = lineLayout.length;
		// base is the top of the current line, shifted by the scroll position inside the first
		// visible line.
		int base = scratch.y + scrollOffset - firstLineOffset;
		final int lineHeight = font.getImage().getHeight();

		pushClip(g);
		final Bounds viewClip = peekClipStack();
		final int clipBottom = scratch.y + viewClip.size.y;
			
		for (int line = firstLine; line < end && !finished && base < clipBottom; ++line)
		{
			final short[] lineInfo = lineLayout[line];
			int posX;

			switch (lineInfo[4])
			{
			// Example: view width 100, line width 60 gives an offset of 20.
			case Graphics.HCENTER: posX = scratch.x + ((size.x - lineInfo[2]) >> 1); break;
			case Graphics.RIGHT: posX = scratch.x + size.x - lineInfo[2]; break;
			default: posX = scratch.x;
			}

			final short valign = lineInfo[5];
			switch (valign)
			{
			// For lines taller than the font, the text moves down inside the line; the step after
			// the line still adds the full line height in all three cases.
			case Graphics.VCENTER: base += (lineInfo[3] - lineHeight) >> 1; break;
			case Graphics.BOTTOM: base += lineInfo[3] - lineHeight; break;
			}
			
			// Lines that end above the top edge are skipped, though base still advances.
			if (base + lineInfo[3] >= scratch.y) for (int i = lineInfo[0]; i < lineInfo[1]; ++i)
			{
				final char c = text[i];
				
				switch (c)
				{
				case '\0': break;
				case '<':
					int phase = 0, pos;
				
					for (pos = i + 1; text[pos] != '>'; ++pos)
					{
						switch (phase)
						{
						case 0:
							tagName.append(text[pos]);
							if (text[pos] == '_' && tagName.toString().equals("IMG_")) phase = 2;
							break;
						case 2:
							tagValue.append(text[pos]);
						}
					}
					i = pos;
				
					if (phase == 2)
					{
						final int imgID = Integer.parseInt(tagValue.toString());
						
						try
						{
							final int imgWidth = items[imgID].getSize().x;
							int imgHeight = items[imgID].getSize().y;
							
							// An image that crosses the clip bottom is still drawn, but it ends
							// painting after this line.
							if (base + imgHeight > clipBottom)
							{
								imgHeight = clipBottom - base;
								finished = true;
							}
							else imgHeight += base - scratch.y;
							
							// Items are placed relative to the view, so scratch is subtracted
							// before setPos.
							if (valign == Graphics.TOP) items[imgID].setPos(posX - scratch.x, base - scratch.y);
							else if (valign == Graphics.VCENTER) items[imgID].setPos(posX - scratch.x, base - scratch.y +
								((lineHeight - items[imgID].getSize().y) >> 1));
							else items[imgID].setPos(posX - scratch.x, base - scratch.y + lineHeight - items[imgID].getSize().y);
							
							items[imgID].paint(g);
							posX += imgWidth;
						}
						catch (Exception e) {}
					}

					tagValue.delete(0, tagValue.length());
					tagName.delete(0, tagName.length());
					break;						
				default:
					paintChar(g, c, posX, base);
					posX += font.measureChar(c);
				}
			}

			switch (valign)
			{
			// Example: line height 30, font 10: the text moved down 10, and 20 more here brings
			// base to the next line.
			case Graphics.VCENTER: base += lineInfo[3] - ((lineInfo[3] - lineHeight) >> 1); break;
			case Graphics.TOP: base += lineInfo[3]; break;
			case Graphics.BOTTOM: base += lineHeight; break;
			}
		}
		
		popClip(g);
		releaseLock();
	}

	/**
	 * Only Updatable items are advanced.
	 */
	public void update(int delta)
		{ if (childViews != null) for (int i = 0; i < childViews.length; ++i) childViews[i].update(delta); }
	
	/**
	 * In auto-size layout the view grows to the widest row.
	 */
	protected void setLineExtent(int width, int height)
	{
		// Only the width grows; height is ignored here because the constructor sets it from
		// getTextHeight.
		if (width > size.x) size.x = width;
	}

	public int getTextHeight()
	{
		int result = 0;
		for (int i = 0; i < lineLayout.length; ++i) result += lineLayout[i][3];
		return result;
	}
	
	/**
	 * Lines that lie fully above a negative offset are skipped. Example: heights 10, 10, 10 and
	 * offset -15 give firstLine 1 and firstLineOffset -10, so drawing starts 5 pixels above the
	 * top.
	 */
	public void scrollTo(int yOffset)
	{
		scrollOffset = yOffset;
		firstLineOffset = 0;
		int i;
		
		for (i = 0; i < lineLayout.length && (firstLineOffset - lineLayout[i][3]) > scrollOffset; ++i)
			firstLineOffset -= lineLayout[i][3];
		
		firstLine = i;
	}

	public final void setText(String s, boolean updateLayout) { setText(s, updateLayout, false); }

	/**
	 * A null string becomes empty text; the layout, and with it the line table, is rebuilt only
	 * when updateLayout is set.
	 */
	public void setText(String s, boolean updateLayout, boolean autoSize)
	{
		acquireLock();
		if (s == null) s = "";
		text = s.toCharArray();
		if (updateLayout) layoutText(autoSize);
		releaseLock();
	}

	public int getScrollOffset() { return scrollOffset; }
	
	/**
	 * The flag is not reentrant: a thread that already holds it would wait forever if it called
	 * this again.
	 */
	private final synchronized void acquireLock()
	{
		while (busy) try { wait(); } catch (Exception e) {}
		busy = true;			
	}
	
	private final synchronized void releaseLock() { busy = false; notifyAll(); }
}
