import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives retrieved data
 */
interface DataReceiver {

	/**
	 * Called with the retrieved data
	 * 
	 * @param headers The headers that have been received
	 * @param mime The MIME type of the data
	 * @param size The size of the data
	 * @param data A stream of the data
	 * @throws IOException If there is a read error reading the data
	 */
	public void receive(Hashtable headers, String mime, long size, InputStream data) throws IOException;
	
	/**
	 * Called when retrieval finishes
	 */
	public void finish();
	
	/**
	 * Called when retrieval is aborted
	 */
	public void abort();
}
