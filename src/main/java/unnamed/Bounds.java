package unnamed;

/**
 * The corners are final Points updated in place, so held references see every set.
 */
public class Bounds {
	public final Point topLeft = new Point();
	public final Point bottomRight = new Point();
	

	public void set(final int left, final int top, final int right, final int bottom) {
		topLeft.set(left, top);
		bottomRight.set(right, bottom);
	}
}
