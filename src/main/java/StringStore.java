/*
 * Stores a single string, encoded with writeUTF, in record 1 of a named record store. All store
 * access goes through RecordStoreUtil, and the store is created whenever it is missing. saveString
 * overwrites record 1, or creates it if the store is empty, and getString reads it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StringStore {

    private String storename = null;

    public StringStore(String setstorename) {
        storename = setstorename;
        if (!RecordStoreUtil.storeExists(storename)) {
            RecordStoreUtil.createStore(storename);
        }
    }

    /**
     * Every call appends a new record. getString and saveString address only record 1.
     */
    public final void setString(String data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // writeUTF writes a two-byte length before the text. If it fails, for example when the
            // encoding exceeds 65535 bytes, nothing is stored.
            dos.writeUTF(data);
        } catch (IOException e) {
            return;
        }
        byte[] bytes = baos.toByteArray();
        if (!RecordStoreUtil.storeExists(storename)) {
            RecordStoreUtil.createStore(storename);
        }
        RecordStoreUtil.appendRecord(storename, bytes);
    }

    /**
     * Record 1 is always read. If decoding fails, an empty string is returned.
     */
    public final String getString(int sno) {
        if (!RecordStoreUtil.storeExists(storename)) {
            RecordStoreUtil.createStore(storename);
        }
        byte[] bytes = RecordStoreUtil.readRecord(storename, 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        String retval = "";
        try {
            retval = dis.readUTF();
        } catch (Exception e) {
        }
        return retval;
    }

    public final void saveString(String data, int sno) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(data);
        } catch (IOException e) {
            return;
        }
        byte[] bytes = baos.toByteArray();
        // Record 1 is overwritten if any record exists; otherwise appending creates it.
        if ( RecordStoreUtil.getRecordCount(storename) >= 1) {
            RecordStoreUtil.writeRecord(storename, 1, bytes);
        } else if (RecordStoreUtil.getRecordCount(storename) == 0) {
            RecordStoreUtil.appendRecord(storename, bytes);
        }
    }

    public final int getRecordCount() {
        return RecordStoreUtil.getRecordCount(storename);
    }
}
