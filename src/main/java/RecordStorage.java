import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named records on the phone's record stores (one store per name, the data in record 1), and a
 * key/value store kept in one such record.
 */
public final class RecordStorage {
    private final String name;
    private final Hashtable values = new Hashtable();

    // load reads what save() stored before; without it the store starts empty.
    public RecordStorage(String name, boolean load) {
        this.name = name;
        byte[] data = load ? readRecord(name) : null;
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The layout is an int count, then a UTF key and a long per entry. It must match
                // save(). Entries read before a broken entry are kept.
                for (int n = in.readInt(); n > 0; n--) {
                    values.put(in.readUTF(), new Long(in.readLong()));
                }
            } catch (IOException e) {
            }
        }
    }

    // Throws when the key is absent: GameRegistry takes the throw as "nothing stored".
    public final int getInt(String key) {
        Long value = (Long) values.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key);
        }
        // Stored longs are cut to int here.
        return (int) value.longValue();
    }

    public final void putLong(String key, long value) {
        values.put(key, new Long(value));
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            // Hashtable order is not fixed. Loading is by key, so the order does not matter.
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeLong(((Long) values.get(key)).longValue());
            }
            // An IOException drops the whole save without notice.
            writeRecord(name, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public final void clear() {
        values.clear();
    }

    // Returns null when nothing was written under this name.
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Record 1 is the first record added to a new store. Any failure, including a missing
            // store, returns null.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1. Later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // A write failure is only printed. The caller is not told.
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    /**
     * Close errors are swallowed, so they never replace the result of the read or write.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Reads a text that saveEncoded wrote; null when absent.
    public static String readString(String name) {
        byte[] data = readRecord(name);
        try {
            // The charset must match saveEncoded.
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // The text is stored as UTF-8 bytes.
    public static void saveEncoded(String name, String text) {
        try {
            writeRecord(name, text.getBytes("UTF-8"));
        } catch (IOException e) {
        }
    }
}
