package unnamed;

/**
 * The corner and size are final Points updated in place, so held references see every set.
 */
public class Bounds {
	public final Point topLeft = new Point();
	public final Point size = new Point();
	

	public void set(final int left, final int top, final int width, final int height) {
		topLeft.set(left, top);
		size.set(width, height);
	}
}
