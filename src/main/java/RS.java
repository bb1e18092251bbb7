import javax.microedition.rms.RecordStore;

/**
 * The record-store calls of PyramidCanvas, with records as text.
 */
public class RS {

	// Opens the store, creating it.
	public static RecordStore open(String name) throws Exception {
		return RecordStore.openRecordStore(name, true);
	}

	// Record id as text, "" when there is none.
	public static String read(RecordStore rs, int id) {
		try {
			return new String(rs.getRecord(id));
		} catch (Exception e) {
			return "";
		}
	}

	// Adds a record.
	public static void add(RecordStore rs, String text) throws Exception {
		byte[] data = text.getBytes();
		rs.addRecord(data, 0, data.length);
	}

	// Sets record id.
	public static void set(RecordStore rs, String text, int id) throws Exception {
		byte[] data = text.getBytes();
		rs.setRecord(id, data, 0, data.length);
	}

	public static void close(RecordStore rs) throws Exception {
		rs.closeRecordStore();
	}
}
