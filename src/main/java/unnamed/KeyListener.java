package unnamed;

/**
 * Receives the events of a list or screen, tagged with its id: handleEvent when an item is fired
 * or a screen is done, handleRelease when the selection moves.
 */
public interface KeyListener
{
	public void handleEvent(int id, int value);

	public void handleRelease(int id, int value);
}
