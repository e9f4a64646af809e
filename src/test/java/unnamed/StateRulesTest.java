/*
 * Checks what the game keeps between runs, how it reads the platform, and how it switches screens.
 * High scores, sound settings and raw records go into record stores that Device exposes through
 * record(name, id), and restart starts the MIDlet again so saved values are read back. The
 * record-store helpers are tested directly with a small Persistable holding one int. The platform
 * test changes the emulator's platform property and restores it in finally. The last test uses
 * threads to check that competing screen switches both finish.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import game.Device;

/** The rules of what is kept: scores, sound settings, records; and of the platform and its keys. */
public class StateRulesTest
{
	/** One int, written and read back. */
	static final class Number implements Persistable
	{
		int value;

		public void writeTo(DataOutputStream out) throws IOException
		{
			// DataOutputStream writes the int as four big-endian bytes.
			out.writeInt(value);
		}

		public void readFrom(DataInputStream in)
		{
			try
			{
				// A read failure is rethrown unchecked with the IOException as its cause; the
				// cleared-record check looks for that cause.
				value = in.readInt();
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	private static int[] scores(Device d)
	{
		// The five-entry table kept by HighScores, highest first.
		return (int[]) d.get("unnamed.HighScores", "scores");
	}

	@Test
	public void scoresGoInHighestFirstATieBelowAndAreWrittenAndReset()
	{
		Device d = Device.start();
		Object table = d.call("unnamed.HighScores", "open", d.call("screens.GameMIDlet", "getFont"));
		assertArrayEquals(new int[] { 2500, 2000, 1500, 1000, 500 }, scores(d));
		// 1700 beats 1500, so it goes in at index 2 and 500 drops off.
		assertEquals(Boolean.TRUE, d.call("unnamed.HighScores", "addScore", Integer.valueOf(1700)));
		assertArrayEquals(new int[] { 2500, 2000, 1700, 1500, 1000 }, scores(d));
		// An equal score goes below the one already there.
		assertEquals(Boolean.TRUE, d.call("unnamed.HighScores", "addScore", Integer.valueOf(2000)));
		assertArrayEquals(new int[] { 2500, 2000, 2000, 1700, 1500 }, scores(d));
		assertEquals("the tie is the new entry", 2, ((Byte) d.get(table, "newEntryIndex")).intValue());
		// 1500 only ties the lowest entry, so it is not added.
		assertEquals(Boolean.FALSE, d.call("unnamed.HighScores", "addScore", Integer.valueOf(1500)));
		// Record 2 holds the five scores as big-endian ints, which is ByteBuffer's default order.
		java.nio.ByteBuffer record = java.nio.ByteBuffer.wrap(d.record("NANO", 2));
		for (int i = 0; i < 5; ++i)
			assertEquals(scores(d)[i], record.getInt());
		d.call("unnamed.HighScores", "clearRecords");
		assertArrayEquals(new int[] { 2500, 2000, 1500, 1000, 500 }, scores(d));
		// Clearing restores the defaults, written back as 5 × 4 = 20 bytes.
		assertEquals(20, d.record("NANO", 2).length);
	}

	@Test
	public void soundTogglesAreThrottledSavedAndSilenceThePlayer()
	{
		Device d = Device.start();
		// The two toggles come within 500 ms of each other, so the second is ignored.
		d.call("unnamed.SoundPlayer", "setPaused", Boolean.TRUE);
		d.call("unnamed.SoundPlayer", "setPaused", Boolean.FALSE);
		assertEquals("a toggle within 500 ms is dropped", Boolean.TRUE, d.call("unnamed.SoundPlayer", "isPaused"));
		d.call("unnamed.SoundPlayer", "setVibrationEnabled", Boolean.FALSE);
		// Record 1 holds two bytes, expected as 1 and 0 here with sound paused and vibration off.
		assertArrayEquals(new byte[] { 1, 0 }, d.record("NANO", 1));
		d.call("unnamed.SoundPlayer", "play", Integer.valueOf(2), Integer.valueOf(-1));
		assertNull("nothing plays while paused", d.get("unnamed.SoundPlayer", "player"));
		// Waiting past 500 ms lets the next toggle through.
		Device.sleep(550);
		d.call("unnamed.SoundPlayer", "setPaused", Boolean.FALSE);
		d.call("unnamed.SoundPlayer", "play", Integer.valueOf(0), Integer.valueOf(1));
		// Starting a second track at once is refused, so track 0 stays current.
		d.call("unnamed.SoundPlayer", "play", Integer.valueOf(1), Integer.valueOf(1));
		assertEquals("a start within 256 ms is dropped", 0, ((Byte) d.get("unnamed.SoundPlayer", "currentTrack")).intValue());
		d = d.restart();
		assertEquals("read back at the next start", Boolean.FALSE, d.call("unnamed.SoundPlayer", "isVibrationEnabled"));
	}

	@Test
	public void recordStoreHelpersResetMatchWriteReadAndClear()
	{
		Device.start();
		// true means the store was created or recreated; false means the existing store already
		// had the requested size and was kept.
		assertTrue(BaseMidlet.resetRecordStore("RULES", 3));
		assertFalse("a store of the right size is kept", BaseMidlet.resetRecordStore("RULES", 3));
		assertTrue(BaseMidlet.recordStoreMatches("RULES", 3));
		assertFalse(BaseMidlet.recordStoreMatches("RULES", 2));
		assertFalse(BaseMidlet.recordStoreMatches("NONE", 0));
		Number n = new Number();
		n.value = 77;
		// The Persistable writes itself into record 2 of the store.
		BaseMidlet.writeRecord("RULES", 2, n);
		Number back = new Number();
		BaseMidlet.readRecord("RULES", 2, back);
		assertEquals(77, back.value);
		// A cleared record has no bytes, so readInt hits the end of data and Number rethrows the
		// EOFException.
		BaseMidlet.clearRecord("RULES", 2);
		try
		{
			BaseMidlet.readRecord("RULES", 2, back);
			fail("a cleared record is empty");
		}
		catch (RuntimeException e)
		{
			assertTrue("it reads as no bytes: " + e, e.getCause() instanceof java.io.EOFException);
		}
		try
		{
			// Writing needs an existing store, and NONE was never created.
			BaseMidlet.writeRecord("NONE", 1, n);
			fail("the store must exist");
		}
		catch (Exception e) {}
		try
		{
			BaseMidlet.readRecord("RULES", 9, back);
			fail("an unknown record");
		}
		catch (Exception e) {}
		// Resetting with a different size replaces the store.
		assertTrue("another size recreates the store", BaseMidlet.resetRecordStore("RULES", 2));
		assertTrue(BaseMidlet.recordStoreMatches("RULES", 2));
	}

	private static int map(Device d, int key)
	{
		// mapKey turns a device key code into the game's codes; the expected values differ by
		// platform.
		return ((Integer) d.call("unnamed.GameScreen", "mapKey", Integer.valueOf(key))).intValue();
	}

	private static int platform(Device d)
	{
		return ((Byte) d.call("unnamed.BaseMidlet", "getPlatform")).intValue();
	}

	@Test
	public void thePlatformIsDetectedAndItsKeysAreMapped()
	{
		Device d = Device.start();
		assertEquals("found by the AudioClip class", 3, platform(d));
		assertEquals(16711681, map(d, -6));
		assertEquals(16711682, map(d, -7));
		assertEquals(16711683, map(d, -8));
		assertEquals("digits stay digits", 50, map(d, 50));
		assertEquals("else the game action", 1, map(d, -1));
		try
		{
			// The platform is read at start, so each property change is followed by restart.
			org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.platform", "SIE-S65");
			d = d.restart();
			assertEquals(6, platform(d));
			assertEquals(16711681, map(d, -1));
			assertEquals(16711682, map(d, -4));
			org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.platform", "SonyEricssonK800i");
			d = d.restart();
			assertEquals(5, platform(d));
			assertEquals("a null key", 0, map(d, -12));
			assertEquals(16711686, map(d, -11));
		}
		finally
		{
			// Puts back the emulator's name so later tests detect the default platform.
			org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
		}
	}

	/** Calls the method in a thread of its own. */
	private static Thread inThread(final Device d, final Object target, final String name, final Object... args)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				// Each call runs on its own thread so a blocking showScreen cannot stall the test;
				// the test waits at most 5 s for each.
				d.call(target, name, args);
			}
		};
		t.start();
		return t;
	}

	@Test
	public void aSwitchSwapsAtOnceInModeZeroDropsKeysDuringATransitionAndWaitsItsTurn() throws InterruptedException
	{
		Device d = Device.start().toMenu();
		Object canvas = d.canvas();
		// Showing screen 8 starts a transition, phase 1.
		d.call("screens.GameMIDlet", "showScreen", Byte.valueOf((byte) 8));
		assertEquals(1, ((Byte) d.get(canvas, "phase")).intValue());
		// A key pressed during the transition is dropped, so the options screen opens with
		// selection 0.
		d.key(Device.DOWN);
		Object options = d.awaitScreen(8);
		assertEquals("the key was dropped", 0, d.get(options, "selected"));
		// This switch and the threaded one come within 300 ms, so the threaded one waits. The
		// onAction(9, 0) switch runs meanwhile, and both must end within 5 s.
		d.call("screens.GameMIDlet", "showScreen", Byte.valueOf((byte) 8));
		Thread waiting = inThread(d, "screens.GameMIDlet", "showScreen", Byte.valueOf((byte) 8));
		Device.sleep(100);
		Thread event = inThread(d, d.midlet, "onAction", Integer.valueOf(9), Integer.valueOf(0));
		waiting.join(5000);
		event.join(5000);
		assertFalse("a switch within 300 ms of the last and one from an event both end", waiting.isAlive() || event.isAlive());
		// The event's switch ends on screen 7.
		d.awaitScreen(7);
		Object panel = d.make("unnamed.FillPanel", (Object) null);
		// Mode 0 swaps immediately, with no transition, so the phase is back to 0.
		d.call(canvas, "setNextScreen", panel, Byte.valueOf((byte) 0));
		assertSame(panel, d.get(canvas, "currentScreen"));
		assertEquals(0, ((Byte) d.get(canvas, "phase")).intValue());
		assertNull("input goes only to a screen that takes it", d.get(canvas, "keyListener"));
	}
}
