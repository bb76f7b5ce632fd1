/*
 * Keeps each save as record 1 of a record store named after it: write adds that record to an empty
 * store or overwrites it, read returns it or null, and delete drops the whole store. Each store
 * that gets opened is closed in a finally block.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Each save is one record store, named after the save, holding the data as its first record.
 */
public final class SaveStore {
    public static void write(String name, byte[] data, int off, int len) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // A new store's first record gets id 1, and later writes overwrite that id.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, off, len);
            } else {
                store.setRecord(1, data, off, len);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Returns null when there is no such save.
     */
    public static byte[] read(String name) throws RecordStoreException {
        RecordStore store;
        try {
            // The store is not created here, so a missing save reads as null.
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }
}
