import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that actually limits the number of bytes that can be read from it
 */
final class LimitedInputStream extends InputStream {

	private final InputStream source;
	private int bytesRead;
	private final int length;
	
	/**
	 * Creates a new limited input stream
	 * 
	 * @param source The source stream
	 * @param length The maximum number of bytes to read
	 */
	public LimitedInputStream(InputStream source, long length) {
		this.source = source;
		// Lengths beyond the int range are truncated by this cast.
		this.length = (int) length;
	}
	
	/**
	 * Reads a single byte
	 * 
	 * @return The next byte
	 * @throws IOException
	 * 
	 * @see java.io.InputStream#read()
	 */
	public final int read() throws IOException {
		if (bytesRead >= this.length) return -1;
		
		int next = source.read();
		
		bytesRead ++;
		
		return next;
	}

	/**
	 * Reads a range of bytes into the specified buffer
	 * 
	 * @param buf The buffer that will receive the bytes
	 * @param offset The offset into the buffer at which to write
	 * @param bytes The maximum number of bytes to read
	 * @return The number of bytes read
	 * @throws IOException 
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public final int read(byte[] buf, int offset, int bytes) throws IOException {
		if (bytesRead >= this.length) return -1;
		
		// Shrinks the request so a read can never pass the limit.
		if (((bytesRead + bytes) >= this.length)) {
			bytes = (this.length - bytesRead);
		}
		
		int next = source.read(buf, offset, bytes);
		
		if (next > 0) bytesRead += next;
		
		return next;
	}

	/**
	 * Skips the specified number of bytes in the input
	 * 
	 * @param bytes The number of bytes to skip
	 * @return The number of bytes skipped
	 * @throws IOException 
	 * 
	 * @see java.io.InputStream#skip(long)
	 */
	public final long skip(long bytes) throws IOException {
		// Caps the skip at the bytes remaining before the limit.
		if ((bytes + bytesRead) > this.length) {
			bytes = this.length - bytesRead;
		}
		
		long next = source.skip(bytes);
		
		bytesRead += next;
		
		return next;
	}
	
	public final int getBytesRead() {
		return this.bytesRead;
	}
}
