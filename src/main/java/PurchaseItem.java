import javax.microedition.rms.RecordStore;

/**
 * Something the player buys by SMS: the record store it is kept in, the paid value it needs, the
 * purchase state that charges for it and the prompt shown there. Only a charge that the billing
 * service answers as paid sets its value.
 */
public final class PurchaseItem {
    private final String storeName;
    /**
     * The value at or above which the item counts as paid.
     */
    private final byte count;
    public final byte payState;
    public final String[] prompt;
    /** The paid value: count or more once bought. */
    public int value;

    public PurchaseItem(String storeName, byte count, byte payState, String[] prompt) {
        this.storeName = storeName;
        this.count = count;
        this.payState = payState;
        this.prompt = prompt;
    }

    public PurchaseItem(String storeName, byte count, byte payState) {
        this(storeName, count, payState, null);
    }

    public boolean isPaid() {
        return value >= count;
    }

    /** Reads the saved value; a store that was never written leaves it 0. */
    public void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // Only the first byte of record 1 is read. A store with no records throws and so reads
            // 0.
            value = store.getRecord(1)[0];
        } catch (Exception e) {
            value = 0;
        } finally {
            close(store);
        }
    }

    public void save() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Only the low byte of value is kept, and it is signed: 200 comes back as -56.
            byte[] data = {(byte) value};
            // The store keeps one record, id 1. The first save adds it and later saves overwrite
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** After a paid per-use purchase: saved as bought, then spent at once. */
    public void complete() {
        value = count;
        save();
        // Back to 0 in memory, so isPaid is false until the next purchase. A later load reads the
        // saved count.
        value = 0;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
