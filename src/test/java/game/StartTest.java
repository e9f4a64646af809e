/*
 * Checks the sound question: it opens with item 1 selected and DOWN moves to 2. FIRE then pauses
 * sound and writes record 1 of NANO, and a restart on the same stores reads it back, keeping sound
 * paused and preselecting 2.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void yesKeepsSoundOnAndIsReadBackAtTheNextStart() throws Exception
	{
		Device d = Device.start();
		Object dialog = d.current();
		assertEquals("unnamed.DialogScreen", dialog.getClass().getName());
		assertEquals(1, d.get(dialog, "selected"));
		d.key(Device.DOWN);
		assertEquals(2, d.get(dialog, "selected"));
		System.out.println("classloader " + d.midlet.getClass().getClassLoader());
		d.key(Device.FIRE);
		d.awaitScreen(4);
		assertEquals(Boolean.TRUE, d.call("unnamed.SoundPlayer", "isPaused"));
		byte[] rec = d.record("NANO", 1);
		assertNotNull(rec);
		Device again = d.restart();
		assertEquals(Boolean.TRUE, again.call("unnamed.SoundPlayer", "isPaused"));
		assertEquals(2, again.get(again.current(), "selected"));
	}
}
