/*
 * Mutable integer x, y pair. set, add and subtract change this point in place, and set(Point)
 * copies the other point's coordinates rather than keeping it.
 */
package unnamed;

public class Point {
	public int x;
	public int y;
	

	public void set(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
	
	public final void set(final Point other) {
		set(other.x, other.y);
	}
	

	public Point() {
	}

	public Point(final int x, final int y) {
		set(x, y);
	}
	
	public Point(final Point fromCopy) {
		set(fromCopy);
	}
	

	public void add(final Point other) {
		x += other.x;
		y += other.y;
	}
	
	public void add(final int ax, final int ay) {
		x += ax;
		y += ay;
	}
	
	public void subtract(final Point other) {
		x -= other.x;
		y -= other.y;
	}
}
