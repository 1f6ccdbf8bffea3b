/*
 * Keeps its own copy of the constructor's bytes, detached from the caller's array.
 */
package app.crypto.sm;

public class ByteBox {

	public byte[] bytes;
	
	public ByteBox(byte[] data) {
		bytes = new byte[data.length];
		System.arraycopy(data, 0, bytes, 0, data.length);
	}
}
