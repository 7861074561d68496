/*
 * Checks that StringStore keeps its text in record 1: saveString replaces that record, setString
 * adds a new record on each call, and an empty store reads as "".
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One UTF string kept in record 1 of a named record store
 */
public class StringStoreTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start(null);
	}

	@Test
	public void saveStringWritesRecordOneThenOverwritesIt() {
		StringStore store = new StringStore("save");
		assertEquals(0, store.getRecordCount());
		assertEquals("", store.getString(1));
		store.saveString("first", 1);
		store.saveString("second \u00e9", 1);
		assertEquals(1, store.getRecordCount());
		assertEquals("second \u00e9", store.getString(1));
	}

	@Test
	public void setStringAppendsAndGetStringStillReadsRecordOne() {
		// A different store name keeps these records apart from the other test's.
		StringStore store = new StringStore("append");
		store.setString("first");
		store.setString("second");
		assertEquals(2, store.getRecordCount());
		assertEquals("first", store.getString(1));
	}
}
