/*
 * Drives the running game through Device: each test starts the MIDlet afresh in the emulator,
 * presses keys or taps the canvas, waits for the screen number it expects, and reads screen nodes,
 * strings, static fields and record stores by reflection to check the outcome. Screen 7 is the
 * main menu that toMenu opens, and the other numbers are passed to show or awaitScreen in the same
 * way. Waits that depend on timing poll against a deadline. Tests share one emulator, so each
 * begins with Device.start, which first ends any game left running.
 */
package game;

import static game.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of the menus and screens around the game, each driven through the real MIDlet. */
public class MenuJobsTest
{
	/**
	 * Calls the node's get(int); the index is boxed so that Device.call can match it to an int
	 * parameter.
	 */
	private static Object child(Device d, Object group, int index)
	{
		return d.call(group, "get", Integer.valueOf(index));
	}

	@Test
	public void introShowsSplashCreditsAndTitleThenAKeyOpensTheMenu()
	{
		Device d = Device.start();
		// FIRE answers the sound question, and then the splash (4), credits (5) and title (6)
		// screens follow without further keys.
		d.key(FIRE);
		assertEquals("unnamed.PublisherSplash", d.awaitScreen(4).getClass().getName());
		assertEquals("unnamed.CreditsScreen", d.awaitScreen(5).getClass().getName());
		Object title = d.awaitScreen(6);
		// A key pressed before the title's prompt is visible must leave screen 6 in place.
		d.key(FIRE);
		sleep(400);
		assertEquals("a key before the prompt is ignored", 6, d.screen());
		Object prompt = d.get(title, "dialog");
		// The prompt appears on a timer, so its visibility is polled for up to 5 s before its text
		// is compared with string 37.
		final long end = System.currentTimeMillis() + 5000;
		while (!((Boolean) d.call(prompt, "isVisible")).booleanValue() && System.currentTimeMillis() < end)
			sleep(50);
		assertEquals(d.string(37), d.text(prompt));
		// Any tap, here at 100,100, opens the main menu.
		d.tap(100, 100);
		assertEquals("unnamed.ChoiceMenu", d.awaitScreen(7).getClass().getName());
	}

	@Test
	public void mainMenuWrapsOpensItemsAndRemembersTheLastOne()
	{
		Device d = Device.start().toMenu();
		Object menu = d.current();
		// The menu's items carry strings 2, 4, 40, 8, 6 and 3, in that order.
		int[] ids = { 2, 4, 40, 8, 6, 3 };
		for (int i = 0; i < ids.length; ++i)
			assertEquals(d.string(ids[i]), d.text(child(d, menu, i)));
		// The first children of the MIDlet's menuLayer and frontLayer show strings 0 and 3.
		assertEquals(d.string(0), d.text(child(d, d.get(d.midlet, "menuLayer"), 0)));
		assertEquals(d.string(3), d.text(child(d, d.get(d.midlet, "frontLayer"), 0)));
		// UP from the first item wraps to index 5, the last of six; two DOWNs then wrap to 0 and
		// land on 1.
		d.key(UP);
		assertEquals(5, d.get(menu, "selected"));
		d.key(DOWN);
		d.key(DOWN);
		assertEquals(1, d.get(menu, "selected"));
		// Item 1 opens screen 8, and after SOFT_RIGHT the menu comes back with item 1 still
		// selected.
		d.key(FIRE);
		d.awaitScreen(8);
		d.key(SOFT_RIGHT);
		assertEquals(1, d.get(d.awaitScreen(7), "selected"));
	}

	@Test
	public void optionsToggleSoundAndVibrationSaveThemAndResetTheScores()
	{
		Device d = Device.start().toMenu();
		// 9000 goes into the table first, so that a later reset can be seen to bring the top score
		// back to 2500.
		d.call("unnamed.HighScores", "addScore", Integer.valueOf(9000));
		d.show(8);
		Object options = d.current();
		assertEquals(d.string(17), d.text(child(d, options, 0)));
		sleep(500);
		// FIRE on the first item swaps its text from string 17 to 16 and leaves the sound paused.
		d.key(FIRE);
		assertEquals(d.string(16), d.text(child(d, options, 0)));
		assertEquals(Boolean.TRUE, d.call("unnamed.SoundPlayer", "isPaused"));
		d.key(DOWN);
		d.key(FIRE);
		assertEquals(d.string(18), d.text(child(d, options, 1)));
		// After both toggles, record 1 of the NANO store holds the two bytes 1 and 0.
		assertArrayEquals(new byte[] { 1, 0 }, d.record("NANO", 1));
		// The third item opens screen 20, where LEFT then FIRE resets the scores and returns to
		// screen 8.
		d.key(DOWN);
		d.key(FIRE);
		d.awaitScreen(20);
		d.key(LEFT);
		d.key(FIRE);
		d.awaitScreen(8);
		// The top score is 2500 both in HighScores.scores and as the first big-endian int of
		// record 2.
		assertEquals(2500, ((int[]) d.get("unnamed.HighScores", "scores"))[0]);
		assertEquals(2500, java.nio.ByteBuffer.wrap(d.record("NANO", 2)).getInt());
	}

	@Test
	public void highScoresStartWithTheDefaultsAndAreKeptAcrossStarts()
	{
		Device d = Device.start().toMenu();
		d.show(21);
		Object table = d.current();
		// Children 1 to 5 read "1. 2500" down to "5. 500", falling by 500 each.
		for (int i = 0; i < 5; ++i)
			assertEquals((i + 1) + ". " + (2500 - 500 * i), d.text(child(d, table, i + 1)));
		// 1200 falls between 1500 and 1000, so after a restart on the same record store it shows
		// as fourth.
		d.call("unnamed.HighScores", "addScore", Integer.valueOf(1200));
		d = d.restart().toMenu();
		d.show(21);
		assertEquals("4. 1200", d.text(child(d, d.current(), 4)));
		d.key(FIRE);
		d.awaitScreen(7);
	}

	@Test
	public void helpOpensATopicThatScrollsAndPagesAndReturns()
	{
		Device d = Device.start().toMenu();
		// FIRE on screen 10 opens the first topic as screen 11.
		d.show(10);
		d.key(FIRE);
		Object topic = d.awaitScreen(11);
		Object gauge = ((Object[]) d.get(topic, "items"))[0];
		assertEquals("unnamed.ProgressBar", gauge.getClass().getName());
		// 240 is the width that Device.start requests from the emulator.
		assertEquals(240, d.get("unnamed.GameScreen", "screenWidth"));
		Object before = d.get(gauge, "value");
		// RIGHT pages down, which makes scrollOffset negative; holding UP for 300 ms then scrolls
		// back up, and the gauge's value must change along with it.
		d.key(RIGHT);
		int paged = ((Integer) d.get(topic, "scrollOffset")).intValue();
		assertTrue("paged down: " + paged, paged < 0);
		d.press(UP);
		sleep(300);
		d.release(UP);
		assertTrue(((Integer) d.get(topic, "scrollOffset")).intValue() > paged);
		assertFalse("the gauge moves", before.equals(d.get(gauge, "value")));
		// FIRE returns to the list with topic 0 still selected, and SOFT_RIGHT goes on back to the
		// menu.
		d.key(FIRE);
		assertEquals(0, d.get(d.awaitScreen(10), "selected"));
		d.key(SOFT_RIGHT);
		d.awaitScreen(7);
	}

	@Test
	public void aboutScrollsByItselfAndAKeyReturns()
	{
		Device d = Device.start().toMenu();
		d.show(9);
		Object about = d.current();
		// scrollOffset must fall within 500 ms with no key pressed, and a tap anywhere returns to
		// the menu.
		int start = ((Integer) d.get(about, "scrollOffset")).intValue();
		sleep(500);
		assertTrue(((Integer) d.get(about, "scrollOffset")).intValue() < start);
		d.tap(10, 10);
		d.awaitScreen(7);
	}

	@Test
	public void exitEndsTheMidlet()
	{
		Device d = Device.start().toMenu();
		// SOFT_RIGHT on the main menu exits. The test polls for up to 5 s for BaseMidlet.instance
		// to become null.
		d.key(SOFT_RIGHT);
		final long end = System.currentTimeMillis() + 5000;
		while (d.get("unnamed.BaseMidlet", "instance") != null && System.currentTimeMillis() < end)
			sleep(50);
		assertNull(d.get("unnamed.BaseMidlet", "instance"));
		assertNotSame(d.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void aSwitchPlaysTheStaticAndShowsTheChannelLabel()
	{
		Device d = Device.start();
		// The transitions object is read before FIRE so that its parts can be watched during the
		// switch.
		Object tv = d.get("screens.GameMIDlet", "transitions");
		d.key(FIRE);
		boolean bars = false;
		// Polls every 10 ms for a moment when the colour bars are visible and the TV set is not.
		for (long end = System.currentTimeMillis() + 5000; !bars && System.currentTimeMillis() < end; sleep(10))
			bars = ((Boolean) d.call(d.get(tv, "bars"), "isVisible")).booleanValue()
				&& !((Boolean) d.call(d.get(tv, "tvSet"), "isVisible")).booleanValue();
		assertTrue("colour bars before the splash", bars);
		d.awaitScreen(4);
		// Canvas slot 1 holds the label made of strings 59 and 57, the screen number 4 and string
		// 60; 3 s later the slot is null.
		Object label = ((Object[]) d.get(d.canvas(), "slots"))[1];
		assertEquals(d.string(59) + d.string(57) + "4" + d.string(60), d.text(label));
		sleep(3000);
		assertNull(((Object[]) d.get(d.canvas(), "slots"))[1]);
	}

	@Test
	public void soundPlaysTheJingleOnTheSamsungBranchAndNothingWhenPaused()
	{
		Device d = Device.start();
		// On the default emulator platform, getPlatform gives 3, and with sound on the jingle
		// plays as track 0 through AudioPlayer.
		assertEquals(3, ((Byte) d.call("unnamed.BaseMidlet", "getPlatform")).intValue());
		d.key(FIRE);
		d.awaitScreen(4);
		sleep(1200);
		assertEquals("unnamed.AudioPlayer", d.get("unnamed.SoundPlayer", "player").getClass().getName());
		assertEquals(0, ((Byte) d.get("unnamed.SoundPlayer", "currentTrack")).intValue());
		// DOWN then FIRE picks the other answer, and with sound paused no player is made.
		d = Device.start();
		d.key(DOWN);
		d.key(FIRE);
		d.awaitScreen(4);
		sleep(1200);
		assertNull(d.get("unnamed.SoundPlayer", "player"));
	}

	@Test
	public void soundPlaysTheJingleThroughAnMmapiPlayerElsewhere()
	{
		Device d = Device.start();
		// The platform property is set before restart so that getPlatform gives 5 and SoundPlayer
		// uses an MMAPI Player that is not AudioPlayer.
		org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.platform", "SonyEricssonK800i");
		try
		{
			d = d.restart();
			assertEquals(5, ((Byte) d.call("unnamed.BaseMidlet", "getPlatform")).intValue());
			d.key(FIRE);
			d.awaitScreen(4);
			sleep(1200);
			Object player = d.get("unnamed.SoundPlayer", "player");
			assertTrue(player instanceof javax.microedition.media.Player);
			assertFalse(player.getClass().getName().equals("unnamed.AudioPlayer"));
			assertEquals(0, ((Byte) d.get("unnamed.SoundPlayer", "currentTrack")).intValue());
		}
		finally
		{
			// The property is reset in finally because later tests share this emulator.
			org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
		}
	}
}
