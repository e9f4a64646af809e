/*
 * Checks how Ticker turns elapsed time into counts and how the loaders read their data. Ticker,
 * TextLoader and BitmapFont are used directly. AnimatedSprite and ElementLoader are reached by
 * member name through one Device started for the whole class. Text input comes from in, and each
 * loaded result is read back from the static or object it fills.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Device;

/** The counting and loading rules: Ticker and the data loaders. */
public class LoaderRulesTest
{
	/**
	 * One Device shared by every test in the class, started before any of them.
	 */
	private static Device device;

	@BeforeClass
	public static void host()
	{
		device = Device.start();
	}

	private static DataInputStream in(String s)
	{
		// ISO-8859-1 maps each char below 256 to one byte, which the one-byte-a-character check
		// relies on.
		return new DataInputStream(new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void tickerCarriesTheRemainderAndDropsItOnlyOnAReset()
	{
		Ticker t = new Ticker(30);
		// The expected counts fit ratio × elapsed / 1000 with the remainder kept. 30 × 50 = 1500
		// gives 1 and keeps 500; then 1500 + 500 = 2000 gives 2.
		assertEquals(1, t.advance(50));
		assertEquals(2, t.advance(50));
		t.advance(10);
		// 10 ms leave 300. setRatio with false keeps that, so 24 ms add 720, and 1020 gives 1.
		t.setRatio(30, false);
		assertEquals(1, t.advance(24));
		// The one-argument setRatio drops the remainder, so 33 × 30 = 990 gives 0.
		t.setRatio(30);
		assertEquals(0, t.advance(33));
		Ticker back = new Ticker(-30);
		// A negative ratio counts down the same way: −1500, then −2000.
		assertEquals(-1, back.advance(50));
		assertEquals(-2, back.advance(50));
	}

	@Test
	public void textLoaderSplitsLinesTurnsBackslashesIntoBreaksAndStopsAtItsCount()
	{
		// A CR before the LF is dropped, a backslash becomes a line break, an empty line is an
		// empty string, and reading stops after 3 strings, leaving the last line unread.
		new TextLoader(null, 3).readFrom(in("one\r\ntwo\\lines\n\n\u00e9\n"));
		assertArrayEquals(new String[] { "one", "two\nlines", "" }, BaseMidlet.strings);
		new TextLoader(null, 1).readFrom(in("\u00e9\n"));
		assertEquals("one byte a character", "\u00e9", BaseMidlet.strings[0]);
		StringBuffer many = new StringBuffer();
		for (int i = 0; i < 200; ++i)
			many.append(i).append('\n');
		// With 200 strings, the check at the last index shows that long input is not cut short.
		new TextLoader(null, 200).readFrom(in(many.toString()));
		assertEquals("199", BaseMidlet.strings[199]);
	}

	@Test(expected = Exception.class)
	public void textLoaderFailsWhenTheLastStringHasNoNewline()
	{
		// The second string ends at the end of input instead of at a newline.
		new TextLoader(null, 2).readFrom(in("one\ntwo"));
	}

	@Test
	public void bitmapFontMapsWidthsToStripOffsetsAndMeasuresWithSpacing()
	{
		BitmapFont f = BitmapFont.load(Image.createImage(700, 12), "/font.dat");
		assertEquals(5, f.charWidths[' ']);
		assertEquals(7, f.charWidths['A']);
		// Offsets add up in character order from the space: 5 for ' ', then 7 for each of '!' up
		// to '@'.
		assertEquals("offset is the sum of the widths before", 5 + 7 * ('A' - '!'), f.charOffsets['A']);
		// 7 + 5 + 7 = 19 with the default spacing.
		assertEquals(19, f.measure("A B"));
		assertEquals("unknown characters have no width", 0, f.measure("\n\t"));
		f.setSpacing(-1);
		// A spacing of −1 applies twice between three characters, not three times: 19 − 2 = 17.
		assertEquals("the trailing spacing is taken off", 17, f.measure("A B"));
		try
		{
			BitmapFont.load(Image.createImage(1, 1), "/missing.dat");
			fail();
		}
		catch (Exception e) {}
	}

	@Test
	public void animationLoaderReadsPointsAndFrameAndValueSequencesEndedBySeparators()
	{
		Object sprite = device.make("unnamed.AnimatedSprite", "/anim/seq");
		byte[][] frames = (byte[][]) device.get(sprite, "frameSequences");
		short[][] delays = (short[][]) device.get(sprite, "frameDelays");
		// Each of the four sequences has frame indices and durations of matching length.
		assertArrayEquals(new byte[][] { { 0, 1, 1 }, { 0, 1 }, { 1 }, { 1 } }, frames);
		assertArrayEquals("f gives one duration to all frames, v one to each", new short[][] { { 100, 100, 100 }, { 50, 70 }, { 30 }, { 40 } }, delays);
		Object[] offsets = (Object[]) device.get(sprite, "frameOffsets");
		assertEquals("an odd number is dropped: two points", 2, offsets.length);
		assertEquals(3, device.get(offsets[1], "x"));
		assertEquals(4, device.get(offsets[1], "y"));
	}

	@Test
	public void elementLoaderReadsNamesTypeLettersAndSizesAndFailsOnAShortFile()
	{
		device.call("unnamed.Element", "loadTypes");
		// The first row has an empty field before its letter. Letters map without regard to case:
		// N to 1, E to 2, T and t to 3, F to 0.
		StringBuffer table = new StringBuffer("target_0\t\tf\t30 40\r\npenalty_0\tN\t20 24\nscenery_0\te\t24 16\npop\tT\t24 24\npop\tt\t24 24\n");
		// Rows 5 to 25 fill the table to 26 entries; row 8 carries the unknown letter x.
		for (int i = 5; i < 26; ++i)
			table.append("target_1\t").append(i == 8 ? 'x' : 'F').append("\t20 24\n");
		Object loader = device.make("unnamed.ElementLoader");
		device.call(loader, "readFrom", in(table.toString()));
		byte[] flags = (byte[]) device.call("unnamed.Element", "getTypeFlags");
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 3, 0 }, java.util.Arrays.copyOf(flags, 6));
		assertEquals("an unknown letter leaves the flag of the shipped table (E)", 2, flags[8]);
		// lastIndex follows the last T-type row, which is index 4.
		assertEquals("the last T is the pop", 4, ((Byte) device.get("unnamed.Element", "lastIndex")).intValue());
		Object first = ((Object[]) device.call("unnamed.Element", "getElementTypes"))[0];
		assertEquals(30, device.get(device.call(first, "getSize"), "x"));
		assertEquals(40, device.get(device.call(first, "getSize"), "y"));
		try
		{
			// A file that ends after one row fails, and Device.call reports it as an
			// AssertionError whose cause is the EOFException.
			device.call(device.make("unnamed.ElementLoader"), "readFrom", in("pop\tT\t24 24\n"));
			fail();
		}
		catch (AssertionError e)
		{
			assertTrue(e.getCause() instanceof java.io.EOFException);
		}
	}
}
