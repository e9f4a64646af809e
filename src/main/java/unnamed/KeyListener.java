package unnamed;

/**
 * Receives raw key codes. Each implementer maps them itself.
 */
public interface KeyListener
{
	/** Invoked when a key is pressed. */
	void keyPressed(int keyCode);
	
	/** Invoked when a key is released. */
	void keyReleased(int keyCode);
}
