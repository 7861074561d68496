import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads and writes the fields of the logged-in user's record store
 */
final class SaveData {

	/**
	 * The name of the user record store
	 */
	public static final String STORE_NAME = "user";

	/**
	 * Writes a string to record index, in the UTF form StringStore uses
	 */
	public static void writeField(RecordStore store, int index, String value) throws IOException, RecordStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeUTF writes a two-byte length first, so values over 65535 encoded bytes throw.
		new DataOutputStream(bytes).writeUTF(value);
		writeField(store, index, bytes.toByteArray());
	}

	/**
	 * Overwrites record index when it exists, otherwise adds it
	 */
	public static void writeField(RecordStore store, int index, byte[] data) throws RecordStoreException {
		// Record IDs are handed out 1, 2, 3 in order, so an index below the next ID already
		// exists. Fields must be written in index order: writing index 3 when the next ID is 2
		// creates record 2.
		if (index < store.getNextRecordID()) {
			store.setRecord(index, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}
	}

	/**
	 * Gets the stored user's name, email and token, or null when no user is stored
	 */
	public static String[] loadUserFields() {
		RecordStore store = null;
		try {
			// false means a missing store is not created: it throws, and null is returned.
			store = RecordStore.openRecordStore(STORE_NAME, false);
			// Record 2 is the name, 3 the email and 6 the token; any missing or malformed record
			// gives null.
			return new String[] { readField(store, 2), readField(store, 3), readField(store, 6) };
		} catch (Exception ex) {
			return null;
		} finally {
			MainForm.closeStore(store);
		}
	}

	private static String readField(RecordStore store, int index) throws IOException, RecordStoreException {
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(index))).readUTF();
	}
}
