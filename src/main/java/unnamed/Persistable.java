package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Object that can be written to and read from a data stream, used for record stores and resources
 */
public interface Persistable
{
	public abstract void writeTo(DataOutputStream out) throws IOException;
	/**
	 * No IOException is declared, so implementations must handle stream errors themselves.
	 */
	public abstract void readFrom(DataInputStream in);
}
