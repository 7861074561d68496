import javax.microedition.rms.RecordStore;

final class RecordSaveThread extends Thread {
	private Exception error;
	private String storeName;
	String flag;
	String token;
	String name;
	private String url;
	String email;
	String level;
	byte[] data;

	public RecordSaveThread(String storeName, String url, String name,
			String email, String flag, String level, String token, byte[] data) {
		this.storeName = storeName;
		this.url = url;
		this.name = name;
		this.email = email;
		this.flag = flag;
		this.level = level;
		this.token = token;
		this.data = data;
	}

	public final void run() {
		RecordStore store = null;

		// A flag of "0" skips saving entirely and leaves the store untouched.
		if ("0".equals(this.flag)) {
			return;
		}

		try {
			store = RecordStore.openRecordStore(this.storeName, true);

			// Yields between batches so other threads can run during slow store writes.
			Thread.yield();
			// Save fields into the store one by one
			SaveData.writeField(store, 1, this.url);
			SaveData.writeField(store, 2, this.name);
			SaveData.writeField(store, 3, this.email);
			SaveData.writeField(store, 4, this.flag);
			SaveData.writeField(store, 5, this.level);
			SaveData.writeField(store, 6, this.token);

			Thread.yield();
			// Save the data
			SaveData.writeField(store, 7, this.data);
			// Drops the reference to the large payload once written.
			this.data = null;
		} catch (Exception ex) {
			error = ex;
		} finally {
			// Runs even after a failure; the error is kept for getError rather than thrown.
			MainForm.closeStore(store);
		}
	}

	/**
	 * Gets any error that may have occurred
	 * 
	 * @return The error, or null if none occurred
	 */
	public final Exception getError() {
		return error;
	}
}
