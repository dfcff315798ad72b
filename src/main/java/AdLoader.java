/*
 * On run, opens the named record store, creating it if absent, and writes the ad's five strings
 * and then its data into records 2 to 7 through AdCache. Any failure is kept rather than thrown,
 * so whoever runs it, on a thread or directly, reads getError afterwards. closeStore is called on
 * every path.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Writes one cached ad into its record store: 2 transaction ids, 3 placement, 4 count,
// 5 expiry date, 6 content type, 7 data.
final class AdLoader extends Thread {
	final String storeName;
	final String transactionIds;
	final String placement;
	String count;
	final String expiryDate;
	final String contentType;
	final byte[] data;
	/**
	 * Set only when opening or a write throws. The records written before that point stay in the
	 * store.
	 */
	private Throwable error;

	public AdLoader(final String storeName, final MIDlet midlet, final String transactionIds, final String placement,
			final String count, final String expiryDate, final String contentType, final byte[] data) {
		this.storeName = storeName;
		this.transactionIds = transactionIds;
		this.placement = placement;
		this.count = count;
		this.expiryDate = expiryDate;
		this.contentType = contentType;
		this.data = data;
	}

	public final void run() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			AdCache.writeString(store, 2, transactionIds);
			AdCache.writeString(store, 3, placement);
			AdCache.writeString(store, 4, count);
			AdCache.writeString(store, 5, expiryDate);
			AdCache.writeString(store, 6, contentType);
			AdCache.writeRecord(store, 7, data);
		} catch (Throwable e) {
			error = e;
		} finally {
			AppContext.closeStore(store);
		}
	}

	public final Throwable getError() {
		return error;
	}
}
