/*
 * Wraps a Samsung AudioClip in the MMAPI Player interface so code written for Player can play it.
 * Only start, stop and setLoopCount act on the clip; every other method does nothing or returns 0,
 * null or an empty string, so state, timing, listeners and controls are not reported.
 */
package unnamed;

import com.samsung.util.AudioClip;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public final class AudioPlayer implements Player {
	private final AudioClip clip;
	private byte loopCount = 1;


	public AudioPlayer(final String resourceId) {
		clip = new AudioClip(0, resourceId);
	}


	public final void realize() {
	}

	public final void prefetch() {
	}

	public final void start() {
		clip.play(loopCount, 100);
	}

	public final void stop() {
		clip.stop();
	}

	public final void deallocate() {
	}

	public final void close() {
	}

	public final void setTimeBase(final TimeBase master) {
	}

	public final TimeBase getTimeBase() {
		return null;
	}


	public final long setMediaTime(final long now) {
		return 0;
	}

	public final long getMediaTime() {
		return 0;
	}

	public final int getState() {
		return 0;
	}

	public final long getDuration() {
		return 0;
	}

	public final String getContentType() {
		return "";
	}


	public final void setLoopCount(final int count) {
		// The count is narrowed to a byte, so values above 127 wrap; for example, 200 becomes -56.
		loopCount = (byte) count;
	}

	public final void addPlayerListener(final PlayerListener playerListener) {
	}

	public final void removePlayerListener(final PlayerListener playerListener) {
	}


	public final Control[] getControls() {
		return null;
	}

	public Control getControl(final String controlType) {
		return null;
	}
}
