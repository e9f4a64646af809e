/*
 * Checks the running rules of one GameScene and its BalloonScene, reached through Device by member
 * name: method calls, field reads and field writes. The @Before method loads the balloon and
 * element tables, builds a game, advances it to level 1 and forces state 2, so each test starts on
 * a freshly placed level that is not shown. The shoot helper releases the last selection, aims,
 * then presses the fire key, and elements gathers the placed elements of one type. Tests write
 * fields directly to reach edge cases, then read back score, power, state, level and quotas.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import game.Device;

/** The rules of a running game: GameScene's score, power, pauses and levels, BalloonScene's quotas. */
public class GameRulesTest
{
	private Device d;
	/**
	 * game is the GameScene; scene is its levelView as read in setup, and the level tests keep
	 * using this reference after later nextLevel calls.
	 */
	private Object game, scene;

	/** A session of the MIDlet's own, at level 1, running but not shown. */
	@Before
	public void session()
	{
		d = Device.start();
		d.call("unnamed.BalloonScene", "loadBoom");
		d.call("unnamed.Element", "loadTypes");
		game = d.make("unnamed.GameScene");
		d.call(game, "nextLevel");
		scene = d.get(game, "levelView");
		// State 2 is the running state the tests start from; the power test shows it lasting until
		// the gauge is full.
		d.set(game, "state", Byte.valueOf((byte) 2));
	}

	private int number(Object target, String field)
	{
		// Fields are stored as byte, short or int, so each is read through Number and widened to
		// int.
		return ((java.lang.Number) d.get(target, field)).intValue();
	}

	private Object[] columns()
	{
		return (Object[]) d.get(scene, "columns");
	}

	/** The elements of the given type, column by column. */
	private java.util.List elements(int type)
	{
		// The last two arguments pick columns from 0 in steps of 1, which is all of them; the
		// quota test uses 0,2 and 1,2 for the even and odd columns.
		return d.elements(game, type, 0, 1);
	}

	/** Aims at an element, or at a point of the level, and shoots; the last selection is let go first. */
	private void shoot(Object element, int x, int y)
	{
		d.call(scene, "onSequenceEnd", Integer.valueOf(0), Integer.valueOf(0));
		if (element != null)
			d.aim(game, element);
		else
			d.call(d.get(game, "position"), "set", Integer.valueOf(x), Integer.valueOf(y));
		// Key code 53 fires. Without an element, the game's position is moved to the point
		// instead, which gives a shot at empty sky.
		d.call(game, "keyPressed", Integer.valueOf(53));
	}

	@Test
	public void hitsRaiseTheMultiplierAfterTwiceItsValueAndMissesAndPenaltiesResetIt()
	{
		java.util.List targets = elements(0);
		shoot(targets.get(0), 0, 0);
		// One target hit is worth 10 at multiplier 1.
		assertEquals(10, number(game, "score"));
		assertEquals(1, number(game, "multiplier"));
		shoot(targets.get(1), 0, 0);
		// The second hit raises the multiplier to 2 before it scores, so it adds 10 × 2: 10 + 20 =
		// 30.
		assertEquals("the second hit already counts double", 30, number(game, "score"));
		assertEquals(2, number(game, "multiplier"));
		shoot(null, 5, 5);
		assertEquals("a shot at the sky", 1, number(game, "multiplier"));
		shoot(targets.get(2), 0, 0);
		shoot(targets.get(3), 0, 0);
		// Power is set low so the penalty's increase shows: 1766 − 100 = 1666 added.
		d.set(game, "power", Short.valueOf((short) 100));
		shoot(elements(1).get(0), 0, 0);
		assertEquals("a penalty adds power", 1766, number(game, "power"));
		assertEquals(1, number(game, "multiplier"));
		// Values above the range are capped at 99.
		d.call(game, "setMultiplier", Integer.valueOf(150));
		assertEquals(99, number(game, "multiplier"));
	}

	@Test
	public void powerStaysInItsRangeAndAFullGaugeEndsTheGame()
	{
		// A large negative change clamps at 0 instead of going below it.
		d.call(game, "addPower", Integer.valueOf(-5000));
		assertEquals(0, number(game, "power"));
		// 9999 is one short of the full gauge of 10000, so the game stays in state 2.
		d.call(game, "addPower", Integer.valueOf(9999));
		assertEquals(2, number(game, "state"));
		d.call(game, "addPower", Integer.valueOf(1));
		assertEquals(10000, number(game, "power"));
		// Reaching 10000 switches to state 4, and a pause (state 3) is then refused.
		assertEquals(4, number(game, "state"));
		d.call(game, "setState", Integer.valueOf(3));
		assertEquals("no pause after game over", 4, number(game, "state"));
	}

	@Test
	public void pauseIsRefusedEarlyInACountdownAndRemembersTheState()
	{
		// Both key codes ask for a pause. The check counts from lastPauseTime: a time of now falls
		// inside the 1.4 s lockout, and a time 1500 ms ago falls outside it.
		d.set(game, "lastPauseTime", Long.valueOf(System.currentTimeMillis()));
		d.call(game, "keyPressed", Integer.valueOf(16711682));
		assertEquals("not in the first 1.4 s", 2, number(game, "state"));
		d.set(game, "lastPauseTime", Long.valueOf(System.currentTimeMillis() - 1500));
		d.call(game, "keyPressed", Integer.valueOf(16711683));
		// A pause keeps the running state in prevState. Resume then goes to state 1 rather than
		// straight back to 2.
		assertEquals(3, number(game, "state"));
		assertEquals(2, number(game, "prevState"));
		d.call(game, "resume");
		assertEquals("resumes with a countdown", 1, number(game, "state"));
	}

	@Test
	public void levelsSetUpTheBeachCarryPowerAndCapTheGauge()
	{
		// The expected values grow by min(level, 13)/13 of their span, in integer division. At
		// level 1 the width is 360 + 200/13 = 375 and the gauge ratio is 227 + 439/13 = 260.
		assertEquals(360 + 200 / 13, ((Integer) d.get(d.call(scene, "getSize"), "x")).intValue());
		assertEquals(227 + 439 / 13, ((Integer) d.call(d.get(game, "gaugeAnim"), "getRatio")).intValue());
		d.set(game, "power", Short.valueOf((short) 5000));
		d.set(game, "score", Integer.valueOf(40));
		// Moving on carries power into the next level, 2700 from 5000, shown at once, and keeps
		// the score.
		d.call(game, "nextLevel");
		assertEquals(2700, number(game, "power"));
		assertEquals("shown at once", 2700, number(game, "shownPower"));
		assertEquals(40, number(game, "score"));
		// Level 13 becomes 14, past the cap, so the full spans apply: 227 + 439 = 666 and 360 +
		// 200 = 560.
		d.set(game, "level", Short.valueOf((short) 13));
		d.call(game, "nextLevel");
		assertEquals(14, number(game, "level"));
		assertEquals(666, ((Integer) d.call(d.get(game, "gaugeAnim"), "getRatio")).intValue());
		assertEquals(560, ((Integer) d.get(d.call(scene, "getSize"), "x")).intValue());
		// From level 0, nextLevel begins level 1, which clears score and power.
		d.set(game, "level", Short.valueOf((short) 0));
		d.call(game, "nextLevel");
		assertEquals("level 1 starts a new game", 0, number(game, "score"));
		assertEquals(0, number(game, "power"));
	}

	@Test
	public void aLevelPlacesItsQuotaOfTargetsAndItemsAndRespawnsWhenTheyAreGone()
	{
		// Level 1 gets 5 + 25/13 = 6 balloons; level 13 later gets 5 + 25 = 30.
		assertEquals(5 + 25 / 13, number(scene, "balloonsLeft"));
		assertEquals("four targets at once", 4, elements(0).size());
		assertEquals("three items per four targets at level 1", 3, elements(1).size());
		assertEquals("no scenery at level 1", 0, elements(2).size());
		// Columns alternate: targets in columns 0, 2, … and items in 1, 3, ….
		assertEquals("targets in the even columns", 4, d.elements(game, 0, 0, 2).size());
		assertEquals("items in the odd columns", 3, d.elements(game, 1, 1, 2).size());
		d.call(game, "setState", Integer.valueOf(2));
		d.set(game, "level", Short.valueOf((short) 12));
		d.call(game, "nextLevel");
		assertEquals(30, number(scene, "balloonsLeft"));
		assertEquals(7, elements(1).size());
		// At level 13 there are 7 items and at least 12 scenery elements.
		assertTrue(elements(2).size() >= 3 * 4);
		Object column = columns()[0];
		Object target = elements(0).get(0);
		// Finds the column holding the first target by identity, since removeItem takes both the
		// element and its column.
		for (Object c : columns())
			for (int i = 0; i < ((Integer) d.call(c, "size")).intValue(); ++i)
				if (d.call(c, "get", Integer.valueOf(i)) == target)
					column = c;
		// With no targets left to place, removing one starts a new batch of 4, the spawn rate.
		d.set(scene, "leftPlaced", Short.valueOf((short) 0));
		d.call(scene, "removeItem", target, column);
		assertEquals("a new batch of spawnRate targets", 4, number(scene, "leftPlaced"));
		// fillColumns tops every column up to at least 8 elements.
		d.call(scene, "fillColumns");
		for (Object c : columns())
			assertTrue(((Integer) d.call(c, "size")).intValue() >= 8);
	}
}
