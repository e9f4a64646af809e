package unnamed;

/**
 * Coordinate operations taking separate x and y ints instead of a Point.
 */
public interface Positionable {
	public void set(final int x, final int y);
	public void add(final int x, final int y);
	public void subtract(final int x, final int y);
}
