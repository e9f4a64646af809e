package unnamed;

/**
 * A screen transition, as GameScreen drives it: the value is its state, and advance is called with
 * each frame's time while it plays.
 */
public interface ValueHolder {
    
    /**
     * Values are held as a byte, -128 to 127.
     */
    public void setValue(byte v);
    public void advance(int delta);
    public byte getValue();
}
