package unnamed;

/**
 * Interface for objects capable of holding integer values and responding to as
 * such.
 *
 */
public interface ValueHolder {
    
    /**
     * Values are held as a byte, -128 to 127.
     */
    public void setValue(byte v);
    public void handleKey(int key);
    public byte getValue();
}
