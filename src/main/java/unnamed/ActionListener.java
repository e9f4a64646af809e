package unnamed;

/**
 * Receives the events of a list or screen, tagged with its id: onAction when an item is fired
 * or a screen is done, onSelectionChanged when the selection moves.
 */
public interface ActionListener
{
	public void onAction(int id, int value);

	public void onSelectionChanged(int id, int value);
}
