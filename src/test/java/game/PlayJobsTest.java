/*
 * Plays the game from the main menu through Device. play walks through Play, the loading screen
 * (22), the intro (23) and level 1 (14), then waits for the game's state byte to reach 2. Each
 * test then sets fields such as power, score, level or balloonsLeft by reflection to reach an
 * outcome quickly. shootAt aims the crosshair at a chosen element and fires, and awaitState polls
 * the state against a deadline.
 */
package game;

import static game.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of the game itself, each driven through the real MIDlet. */
public class PlayJobsTest
{
	private static int state(Device d, Object game)
	{
		return ((Byte) d.get(game, "state")).intValue();
	}

	/**
	 * Polls every 20 ms until the state matches or ms runs out, then asserts, so a timeout fails
	 * showing both values.
	 */
	private static void awaitState(Device d, Object game, int state, long ms)
	{
		final long end = System.currentTimeMillis() + ms;
		while (state(d, game) != state && System.currentTimeMillis() < end)
			sleep(20);
		assertEquals(state, state(d, game));
	}

	/** From the main menu: Play, the loading screen, the intro, and a key that starts level 1. */
	private static Object play(Device d)
	{
		d.key(FIRE);
		Object loading = d.awaitScreen(22);
		// The loading text begins with string 25, and every item on the intro has type 0.
		assertTrue(d.text(loading).startsWith(d.string(25)));
		Object intro = d.awaitScreen(23);
		for (Object e : (Object[]) d.get(intro, "items"))
			assertEquals(0, ((Byte) d.call(e, "getType")).intValue());
		// stateTimer is reset to now so that the 1.8 s wait counts from here: FIRE at once stays
		// on screen 23, and FIRE after 1.9 s starts level 1.
		d.set("screens.GameMIDlet", "stateTimer", Long.valueOf(System.currentTimeMillis()));
		d.key(FIRE);
		assertEquals("no start before 1.8 s", 23, d.screen());
		sleep(1900);
		d.key(FIRE);
		Object game = d.awaitScreen(14);
		assertEquals(1, ((Short) d.call(game, "getLevel")).intValue());
		awaitState(d, game, 2, 8000);
		return game;
	}

	/** Aims the crosshair at the first element of the given type and shoots. */
	private static Object shootAt(Device d, Object game, int type)
	{
		// Takes the first element of that type, searching every column from column 0.
		Object e = d.elements(game, type, 0, 1).get(0);
		d.aim(game, e);
		d.key(FIRE);
		return e;
	}

	@Test
	public void playLoadsShowsTheIntroStartsLevelOneAndAHitScores()
	{
		Device d = Device.start().toMenu();
		Object game = play(d);
		Object crosshair = d.get(game, "crosshair");
		int x = ((Integer) d.call(crosshair, "getAnchorX")).intValue();
		// Holding RIGHT for 400 ms must move the crosshair, and 800 ms after release velX's ratio
		// must be 0.
		d.press(RIGHT);
		sleep(400);
		d.release(RIGHT);
		assertTrue("the crosshair moves right", ((Integer) d.call(crosshair, "getAnchorX")).intValue() > x);
		sleep(800);
		assertEquals("it brakes to a stop", 0, d.call(d.get(game, "velX"), "getRatio"));
		// Power is set to 3000 so that a drop of more than 900 is visible; a hit on a type 0
		// element scores 10.
		d.set(game, "power", Short.valueOf((short) 3000));
		Object target = shootAt(d, game, 0);
		assertEquals(10, d.call(game, "getScore"));
		assertTrue(((Short) d.get(game, "power")).intValue() < 3000 - 900);
		Object scene = d.get(game, "levelView");
		// The hit element waits as pendingBalloon; within 1 s it is cleared and selectedSlot goes
		// back to -1.
		assertSame(target, d.get(scene, "pendingBalloon"));
		sleep(1000);
		assertNull("the boom drops the hit target", d.get(scene, "pendingBalloon"));
		assertEquals("and then goes", -1, d.get(scene, "selectedSlot"));
	}

	@Test
	public void poppingTheQuotaCompletesTheLevelAndTheFourthBringsANewTheme()
	{
		Device d = Device.start().toMenu();
		Object game = play(d);
		Object scene = d.get(game, "levelView");
		// With level 3 and one balloon left, a single hit completes the level, giving state 6 and
		// string 49.
		d.set(game, "level", Short.valueOf((short) 3));
		d.set(scene, "balloonsLeft", Byte.valueOf((byte) 1));
		shootAt(d, game, 0);
		assertEquals(6, state(d, game));
		assertEquals(d.string(49), d.text(d.get(game, "levelLabel")));
		// Waits up to 10 s for level 4 and then for state 2. Level 4 brings theme 1 and 5 + 25 * 4
		// / 13 balloons, which is 5 + 7 = 12 in integer division.
		final long end = System.currentTimeMillis() + 10000;
		while (((Short) d.call(game, "getLevel")).intValue() != 4 && System.currentTimeMillis() < end)
			sleep(50);
		assertEquals(4, ((Short) d.call(game, "getLevel")).intValue());
		awaitState(d, game, 2, 8000);
		assertEquals(1, ((Byte) d.get(scene, "themeIndex")).intValue());
		assertEquals(5 + 25 * 4 / 13, ((Byte) d.get(scene, "balloonsLeft")).intValue());
	}

	@Test
	public void aFullGaugeEndsTheGameAndAQualifyingScoreBlinksInTheTable()
	{
		Device d = Device.start().toMenu();
		Object game = play(d);
		// A score of 2200 and power 9990 fill the gauge, so state 4 follows within 2 s with string
		// 39 shown.
		d.set(game, "score", Integer.valueOf(2200));
		d.set(game, "power", Short.valueOf((short) 9990));
		awaitState(d, game, 4, 2000);
		assertEquals(d.string(39), d.text(d.get(game, "levelLabel")));
		// After 3.5 s a key opens the table. 2200 ranks second behind 2500, so newEntryIndex is 1
		// and the score is the int at byte 4 of record 2.
		sleep(3500);
		d.key(FIRE);
		Object table = d.awaitScreen(21);
		assertEquals("2. 2200", d.text(d.call(table, "get", Integer.valueOf(2))));
		assertEquals(1, ((Byte) d.get(table, "newEntryIndex")).intValue());
		assertEquals(2200, java.nio.ByteBuffer.wrap(d.record("NANO", 2)).getInt(4));
	}

	@Test
	public void pauseMenuResumesWithACountdownAndQuitsToTheMenuWithTheScore()
	{
		Device d = Device.start().toMenu();
		Object game = play(d);
		sleep(1500);
		// SOFT_RIGHT opens the pause menu (17), whose first item is string 22, and FIRE resumes
		// into state 1.
		d.key(SOFT_RIGHT);
		Object pause = d.awaitScreen(17);
		assertEquals(d.string(22), d.text(d.call(pause, "get", Integer.valueOf(0))));
		d.key(FIRE);
		d.awaitScreen(14);
		awaitState(d, game, 1, 1000);
		sleep(1500);
		// CLEAR also pauses. Three DOWNs reach the fourth item, which asks with string 30, and
		// LEFT then FIRE quits, so the 2700 set just before tops the table.
		d.key(CLEAR);
		d.awaitScreen(17);
		d.set(game, "score", Integer.valueOf(2700));
		d.key(DOWN);
		d.key(DOWN);
		d.key(DOWN);
		d.key(FIRE);
		Object ask = d.awaitScreen(18);
		assertEquals(d.string(30), d.get(ask, "text"));
		d.key(LEFT);
		d.key(FIRE);
		d.awaitScreen(7);
		assertEquals(2700, ((int[]) d.get("unnamed.HighScores", "scores"))[0]);
	}

	@Test
	public void hidingTheCanvasPausesARunningGameAndShowingItGoesOn() throws Exception
	{
		Device d = Device.start().toMenu();
		Object game = play(d);
		org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(d.midlet);
		// pauseApp from the host sets state 3 and marks the canvas hidden, and startApp then shows
		// the pause menu.
		host.pauseApp();
		assertEquals(3, state(d, game));
		assertEquals(Boolean.TRUE, d.get(d.canvas(), "hidden"));
		try
		{
			host.startApp();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		d.awaitScreen(17);
		// The old loop thread is kept, stopped while the canvas is hidden, and after startApp it
		// must end within 2 s while the canvas's current thread is alive.
		Thread loop = (Thread) d.get(d.canvas(), "thread");
		host.pauseApp();
		d.call(d.canvas(), "stopLoop");
		host.startApp();
		loop.join(2000);
		assertFalse("a loop stopped while hidden ends when the canvas shows again", loop.isAlive());
		assertTrue(((Thread) d.get(d.canvas(), "thread")).isAlive());
	}
}
