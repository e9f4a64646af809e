package unnamed;

/**
 * Told by an AnimatedSprite, with its listener argument and sequence index, when a sequence wraps.
 */
public interface GameListener
{
	public void onSequenceEnd(int arg, int sequence);
}
