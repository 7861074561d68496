import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Simple record store utilities
 */
public final class RecordStoreUtil {
	
	/**
	 * Creates the named store if it does not exist
	 * 
	 * @param storeName The store name to create
	 * @return true if the store could be opened
	 */
	public static boolean createStore(String storeName) {
		// Opening with create set makes the store if it does not exist.
		try {
			RecordStore.openRecordStore(storeName, true).closeRecordStore();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/** 
	 * Gets a value indicating whether storeName is a store
	 * 
	 * @param storeName
	 * @return
	 */
	public static boolean storeExists(String storeName) {
		try {
			// create is false, so opening fails and this returns false when the store is absent.
			RecordStore.openRecordStore(storeName, false).closeRecordStore();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Appends data to a record in storeName and returns the index of the appended record
	 * 
	 * @param storeName The store to write to
	 * @param data The data to write
	 * @return The index of the newly added record
	 */
	public static int appendRecord(String storeName, byte[] data) {
		// Returns -1 when the store is missing or the write fails.
		int r = -1;

		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);

			try {
				r = store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		
		return r;
	}
	
	/**
	 * Updates the specified record in the store to the specified data
	 * 
	 * @param storeName The store to write to
	 * @param index The record index to write over
	 * @param data The new data
	 * @return true if successful
	 */
	public static boolean writeRecord(String storeName, int index, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			
			try {
				store.setRecord(index, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Gets the number of records in the named store
	 * 
	 * @param storeName The store to get the number of records from
	 * @return The number of records
	 */
	public static int getRecordCount(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			
			int total = store.getNumRecords();
			
			store.closeRecordStore();
			
			return total;
		} catch (Exception ex) {
			// -1 distinguishes a missing store from an empty one that returns zero.
			return -1;
		}
	}
	
	/**
	 * Reads the specified record index from the named store
	 * 
	 * @param storeName The store to get the record from
	 * @param index The record index to get
	 * @return A byte array containing the record's data
	 */
	public static byte[] readRecord(String storeName, int index) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			
			try {
				byte[] bytes = new byte[store.getRecordSize(index)];
				
				store.getRecord(index, bytes, 0);
				
				return bytes;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			// A one byte array holding -1 marks failure, so callers cannot tell it apart from a
			// real one byte record with that value.
			return new byte[] { -1 };
		}
	}
	
	/**
	 * Opens the specified stream filename
	 * 
	 * @param filename The file to read
	 * @return A DataInputStream wrapping the stream
	 */
	public static DataInputStream openResource(String filename) {
		try {
			// Resources are looked up through the String class, so the path should be absolute.
			return new DataInputStream(filename.getClass().getResourceAsStream(filename));
		} catch (Exception ex) {
		}

		return null;
	}
}
