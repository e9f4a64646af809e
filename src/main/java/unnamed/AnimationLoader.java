/*
 * Loads an animation. It parses a text .dat resource of numbers into frame points, frame sequences
 * and per-frame delays, then loads one image per point, named base_0.png, base_1.png and so on.
 * readFrom reads byte by byte: digits collect in a buffer, any other byte ends a number and mode
 * decides which list it joins, while 'f' and 'v' flush the block before them and start a new one.
 * The static accessors hand the results to other classes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class AnimationLoader implements Persistable {
	private byte mode = 0;
	private Point[] points;
	private final Vector numbers = new Vector();
	private final Vector values = new Vector();
	private final Vector sequences = new Vector();
	private final Vector delays = new Vector();
	private final StringBuffer digits = new StringBuffer();
	
	private final Image[] images;


	private AnimationLoader(final String baseName) {
		BaseMidlet.readResource(baseName + ".dat", this);
		// points must be filled by the parse, because its length sets how many images are loaded.
		final int imageCount = points.length;
		images = new Image[points.length];
		
		final String prefix = baseName + '_';

		for (int i = 0; i < imageCount; ++i)
			images[i] = ImageLoader.loadImage(prefix + i + ".png");
	}

	AnimationLoader(final String baseName, final AccessTag tag) {
		this(baseName);
	}


	public final void writeTo(final DataOutputStream dos) {
	}

	public final void readFrom(final DataInputStream dis) {
		try {
// Each number needs a separator after it: a digit run still in the buffer when 'f', 'v' or the end
// arrives is dropped by flush.
it:			for (;;) {
				try {
					final char c = (char) dis.readUnsignedByte();
					
					switch (c) {
					case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
						digits.append(c);
						break;
					case 'f':
						flush();
						setMode(1);
						break;
					case 'v':
						flush();
						values.removeAllElements();
						numbers.removeAllElements();
						setMode(3);
						break;
					default:
						if (digits.length() > 0)
							switch (mode) {
							// Mode 0 is the point list before any 'f' or 'v'. Mode 1 takes a
							// block's first number as its delay and mode 2 takes the frame indices
							// after it, while modes 3 and 4 alternate frame and delay for 'v'
							// blocks.
							case 0:
								addNumber(numbers);
								break;
							case 1:
								addNumber(values);
								setMode(2);
								break;
							case 2:
								addNumber(numbers);
								break;
							case 3:
								addNumber(numbers);
								setMode(4);
								break;
							case 4:
								addNumber(values);
								setMode(3);
								break;
							}
						break;
					}
				} catch (final EOFException eof) {
					break it;
				}
			}

			flush();
		} catch (final Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	

	private final void setMode(final int m) {
		switch (m) {
		case 1:
			values.removeAllElements();
		// Case 1 falls through, so starting an 'f' block clears both lists.
		case 2:
			numbers.removeAllElements();
			break;
		}

		mode = (byte) m;
	}

	private final void flush() {
		switch (mode) {
		case 0:
			// Numbers pair up as x, y; the shift ignores an odd last number.
			points = new Point[numbers.size() >> 1];
			for (int i = 0; i < points.length; ++i)
				points[i] = new Point(((Integer) numbers.elementAt(i << 1)).intValue(), ((Integer) numbers.elementAt((i << 1) + 1)).intValue());
			break;
		case 2:
		case 3:
			final byte[] sequence = new byte[numbers.size()];
			for (int i = 0; i < sequence.length; ++i)
				sequence[i] = (byte) ((Integer) numbers.elementAt(i)).intValue();
			sequences.addElement(sequence);

			final short[] sequenceDelays = new short[sequence.length];
			
			// For example 'f 100 0 1 2 ' gives frames {0,1,2} with delay 100 each, since one value
			// does not match three frames; 'v 0 50 1 80 ' gives frames {0,1} with delays {50,80}.
			if (values.size() == sequenceDelays.length)
				for (int i = 0; i < sequenceDelays.length; ++i)
					sequenceDelays[i] = (short) ((Integer) values.elementAt(i)).intValue();
			else {
				final short d = (short) ((Integer) values.elementAt(0)).intValue();
				for (int i = 0; i < sequenceDelays.length; ++i)
					sequenceDelays[i] = d;
			}
			
			delays.addElement(sequenceDelays);
			break;
		}

		digits.delete(0, digits.length());
	}
	
	private final void addNumber(final Vector v) {
		v.addElement(Integer.valueOf(digits.toString()));
		digits.delete(0, digits.length());
	}
	
	private final byte[][] getSequences() {
		final byte[][] frames = new byte[sequences.size()][];
		
		for (byte i = 0; i < frames.length; ++i)
			frames[i] = (byte[]) sequences.elementAt(i);
		
		return frames;
	}

	private final short[][] getDelays() {
		// Sized from sequences, which grows in step with delays.
		final short[][] frames = new short[sequences.size()][];
		
		for (byte i = 0; i < frames.length; ++i)
			frames[i] = (short[]) delays.elementAt(i);
		
		return frames;
	}

	// Package-level access to the loaded animation data.
	static Image[] imagesOf(final AnimationLoader loader) {
		return loader.images;
	}

	static Point[] pointsOf(final AnimationLoader loader) {
		return loader.points;
	}

	static byte[][] sequencesOf(final AnimationLoader loader) {
		return loader.getSequences();
	}

	static short[][] delaysOf(final AnimationLoader loader) {
		return loader.getDelays();
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
