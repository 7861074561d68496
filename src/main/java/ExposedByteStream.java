import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that exposes its buffer
 */
public final class ExposedByteStream extends ByteArrayOutputStream {

	/**
	 * Creates a new exposed byte output stream
	 * 
	 * @param size
	 */
	public ExposedByteStream(int size) {
		super(size);
	}

	/**
	 * Gets the internal memory buffer used for keeping the bytes that have been written to the stream
	 * 
	 * @return The internal buffer
	 */
	public final byte[] getBuffer() {
		// Returns the live buffer, which may be longer than the data; only the first getCount
		// bytes are valid.
		return this.buf;
	}
	
	/**
	 * Gets the number of items in the buffer
	 * 
	 * @return The item count
	 */
	public final int getCount() {
		return this.count;
	}
}
