/*
 * Stand-in for JSR-135's javax.microedition.media.TimeBase, which MicroEmulator's MIDP media
 * subset lacks. AudioPlayer only names the type.
 */
package javax.microedition.media;

public interface TimeBase
{
	public long getTime();
}
