package unnamed;

/**
 * Receives the pointer: a press, a drag and a release, at the point on the screen.
 */
public interface Positionable {
	public void pointerDragged(final int x, final int y);
	public void pointerPressed(final int x, final int y);
	public void pointerReleased(final int x, final int y);
}
