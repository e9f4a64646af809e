package unnamed;

/**
 * A node that moves on with the frame loop; delta is the time since the last frame, in ms.
 */
public interface Updatable
{
	public void update(int delta);
}
