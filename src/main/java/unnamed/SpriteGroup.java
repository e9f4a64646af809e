package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-capacity group. The first count slots hold live children in paint order, and later ones
 * paint over earlier ones.
 */
public class SpriteGroup extends ScreenNode
{
	/** Collection of visual elements. */
	protected final ScreenNode[] children;
	/** Number of elements in group. */
	protected short count;
	
	/**
	 * Adds an element to the group and returns its index.<br>
	 * Returns -1 if the group is full.
	 * @param n the element to add.
	 */
	public int add(ScreenNode n)
	{
		if (count < children.length) {
			children[count] = n;
			return count++;
		}
		return -1;
	}
	
	/**
	 * Removes a visual element from the group.
	 * Returns the removed element or null if the operation failed.
	 * @param index the index of the element to remove.
	 */
	public ScreenNode remove(int index)
	{
		try {
			ScreenNode removed = children[index];
			if (removed != null) {
				// Later children shift down one slot to keep the array packed. An index past count
				// hits a null slot and changes nothing.
				for (int i = index; i < count - 1; ++i) {
					children[i] = children[i + 1];
				}
				children[--count] = null;
			}
			return removed;
			// Invalid indexes remove null elements.
		} catch (ArrayIndexOutOfBoundsException x) {
		}
		return null;
	}
	
	/**
	 * Swaps the specified node as if moving it to the target position.
	 */
	public boolean moveChild(int from, int to)
	{
		// Negative indices act as 0. For example, [A,B,C,D] moved from 0 to 2 becomes [B,C,A,D].
		from = Math.max(from, 0);
		to = Math.max(to, 0);
		
		if (from >= count || to >= count) {
			return false;
		}
		
		try {
			ScreenNode moved = children[from];
			
			if (from < to) {
				for (int i = from; i < to; ++i) {
					children[i] = children[i + 1];
				}
			} else {
				for (int i = from; i > to; --i) {
					children[i] = children[i - 1];
				}
			}
			
			children[to] = moved;
			return true;
			
		} catch (Exception x) {
		}
		
		return false;
	}
	
	/**
	 * Initializes group with the specified capacity.
	 */
	public SpriteGroup(int capacity)
	{
		super();
		children = new ScreenNode[capacity];
	}
	
	/**
	 * Returns the element at a specified index.
	 * Returns null if the index is not valid.
	 */
	public ScreenNode get(int index)
	{
		try {
			return children[index];
		} catch (ArrayIndexOutOfBoundsException x) {
		}
		return null;
	}
	
	protected void paintContent(Graphics g)
	{
		for (int i = 0; i < count; ++i) {
			children[i].paint(g);
		}
	}
	
	/**
	 * Returns the size of the group.
	 */
	public int size()
	{
		return count;
	}
	
	public boolean setFlip(int flipFlags)
	{
		super.setFlip(flipFlags);
		if ((flipFlags & 2) != 0) {
			for (int i = 0; i < count; ++i) {
				ScreenNode child = children[i];
				int x = child.getAnchorX();
				child.setFlip(flipFlags);
				// Mirrors each child across the group, so x becomes size.x - x.
				child.placeAt(size.x - x, child.getAnchorY());
			}
		}
		if ((flipFlags & 1) != 0) {
			for (int i = 0; i < count; ++i) {
				ScreenNode child = children[i];
				int y = child.getAnchorY();
				child.setFlip(flipFlags);
				child.placeAt(child.getAnchorX(), size.y - y);
			}
		}
		return true;
	}
	
	public boolean rotate(int rot)
	{
		super.rotate(rot);
		// For any other rot value, children are left unchanged.
		switch (rot) {
		case 4: {
			for (int i = 0; i < count; ++i) {
				ScreenNode child = children[i];
				Point pos = new Point(child.getAnchorPos());
				child.rotate(rot);
				int dx = size.y - pos.y;
				int dy = pos.x;
				// A child at (x, y) ends at (size.x - y, x). In a 240x320 group, (10, 20)
				// goes to (220, 10).
				child.placeAt(dx + (size.x - size.y), dy);
			}
			break;
		}
		// Rotate 180 degrees
		case 8:
			for (int i = 0; i < count; ++i) {
				ScreenNode child = children[i];
				int x = child.getAnchorX(), y = child.getAnchorY();
				child.rotate(rot);
				int dx = size.x - x;
				int dy = size.y - y;
				child.placeAt(dx, dy);
			}
			break;
		case 16: {
			for (int i = 0; i < count; ++i) {
				ScreenNode child = children[i];
				Point pos = new Point(child.getAnchorPos());
				child.rotate(rot);
				int dx = pos.y;
				int dy = size.x - pos.x;
				child.placeAt(dx, dy + (size.y - size.x));
			}
			break;
		}
		}
		return true;
	}
}
