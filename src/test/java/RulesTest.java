/*
 * Checks three rules with fixed inputs: how MainForm.appendField form-encodes a name and value
 * onto a query, how LimitedInputStream caps reads and skips at a byte count, and how
 * SaveData.writeField adds records or overwrites one by index before SaveData.loadUserFields reads
 * some back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the menu and the portal rest on: form encoding, the body's limit, the user's records
 */
public class RulesTest {

	@Test
	public void appendFieldPercentEncodesUtf8WithSpaceAsPlusJoinedByAmpersand() {
		StringBuffer query = new StringBuffer();
		MainForm.appendField(query, "name", "Zoë Ann");
		MainForm.appendField(query, "a&b=c", "-_.*~/+%");
		// The ë becomes its two UTF-8 bytes C3 AB and the space becomes +, while only - _ . * pass
		// unchanged, so ~ / + % are escaped.
		assertEquals("name=Zo%C3%AB+Ann&a%26b%3Dc=-_.*%7E%2F%2B%25", query.toString());
	}

	@Test
	public void limitedInputStreamStopsAtTheLimit() throws Exception {
		byte[] ten = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(ten), 6);
		byte[] buf = new byte[10];
		assertEquals(0, in.read());
		assertEquals(2, in.skip(2));
		// With a limit of 6, one byte read and two skipped leave 3, so asking for 10 returns bytes
		// 3, 4 and 5.
		assertEquals(3, in.read(buf, 0, 10));
		assertEquals(5, buf[2]);
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buf, 0, 10));
		assertEquals(0, in.skip(1));
		assertEquals(6, new LimitedInputStream(new ByteArrayInputStream(ten), 6).skip(100));
	}

	@Test
	public void saveDataAddsRecordsThenOverwritesThemByIndex() throws Exception {
		MenuTest.cover(Emulator.start(null));
		assertNull(SaveData.loadUserFields());
		RecordStore store = RecordStore.openRecordStore(SaveData.STORE_NAME, true);
		for (int i = 1; i <= 6; i++) {
			SaveData.writeField(store, i, "field " + i);
		}
		SaveData.writeField(store, 2, "Ann");
		SaveData.writeField(store, 7, new byte[] { 7 });
		assertEquals(7, store.getNumRecords());
		// Record 2 holds a two-byte length of 3, then the text's bytes.
		assertArrayEquals(new byte[] { 0, 3, 'A', 'n', 'n' }, store.getRecord(2));
		assertArrayEquals(new byte[] { 7 }, store.getRecord(7));
		store.closeRecordStore();
		assertArrayEquals(new String[] { "Ann", "field 3", "field 6" }, SaveData.loadUserFields());
	}
}
