/*
 * Tests AdCache on record stores in the emulated phone. A free port is found and released so the
 * start fetch fails and the error form comes up. A new AppContext and AdCache are then built on
 * the phone's MIDlet. Ads are written by running AdLoader on the calling thread, and the private
 * selectAds is reached through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// AdCache's rules on the cached ads of the record stores, in the phone (no server: the error form stays up).
public class AdCacheTest {
	private static AppContext context;
	private static AdCache cache;

	@BeforeClass
	public static void phone() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			// Closing the socket at once leaves nothing listening on this port, so the ad request
			// cannot connect.
			port = free.getLocalPort();
		}
		Phone.start(Phone.jad(port));
		Phone.await("error form", () -> Phone.current() instanceof AppContext && Messages.errorTitle.equals(Phone.current().getTitle()));
		context = new AppContext(((AppContext) Phone.current()).getOwner());
		cache = new AdCache(context);
	}

	// Writes ad n's record store as AdLoader does: the content type and data do not matter to the rules
	private static void ad(int n, String placement, int count, long expiresIn) {
		// run is called directly rather than start, so the store is written before the test goes
		// on.
		new AdLoader("AdCache" + n, context.getOwner(), "T" + n, placement, String.valueOf(count),
				String.valueOf(System.currentTimeMillis() + expiresIn), "image/png", new byte[0]).run();
	}

	private static Set<Byte> select(int concurrent, boolean atStart, byte... ids) throws Exception {
		Method select = AdCache.class.getDeclaredMethod("selectAds", byte[].class, int.class, boolean.class);
		select.setAccessible(true);
		Set<Byte> picked = new HashSet<>();
		for (byte id : (byte[]) select.invoke(cache, ids, concurrent, atStart)) {
			assertTrue("picked twice: " + id, picked.add(id));
		}
		return picked;
	}

	@Test
	public void selectsByPlacementExpiryAndShowingsLeft() throws Exception {
		ad(1, "mx", 1, 60000);
		ad(2, "st", 1, 60000);
		ad(3, "en", 1, 60000);
		ad(4, "mx", 1, -60000); // expired
		ad(5, "mx", 0, 60000); // used up
		// Ads 4 and 5 drop out by expiry and count. By the asserted sets, placements mx and st
		// show at start, and mx and en at exit.
		assertEquals(new HashSet<>(Arrays.asList((byte) 1, (byte) 2)), select(9, true, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5));
		assertEquals(new HashSet<>(Arrays.asList((byte) 1, (byte) 3)), select(9, false, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5));
	}

	@Test
	public void picksConcurrentAdsAtRandomAmongTheEligible() throws Exception {
		Set<Set<Byte>> seen = new HashSet<>();
		for (int n = 11; n <= 15; n++) {
			ad(n, "mx", 2, 60000);
		}
		for (int i = 0; i < 30; i++) {
			Set<Byte> picked = select(2, true, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15);
			assertEquals(2, picked.size());
			seen.add(picked);
		}
		// 30 draws of 2 among 5 eligible ads; more than one distinct pair shows the pick varies.
		assertTrue(seen.size() > 1);
	}

	@Test
	public void nothingLeftToShowDeletesTheCachedAds() throws Exception {
		ad(21, "mx", 0, 60000);
		ad(22, "st", 1, -1);
		RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", true);
		// Record 4 of the table of contents lists the ad ids, here 21 and 22, neither of which can
		// show.
		AdCache.writeRecord(toc, 4, new byte[] { 21, 22 });
		AdCache.writeString(toc, 8, "1");
		toc.closeRecordStore();
		assertFalse(cache.restoreAds(context, true));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("AdCache21"));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("AdCache22"));
	}

	@Test
	public void readingTheTocClosesItsStore() throws Exception {
		// Each round uses one reader, then deletes the store. The deletion fails if that reader
		// left it open, so each round starts from a new store.
		for (int call = 0; call < 3; call++) {
			AdCache.storeTocFields("app", "http://localhost/", "1.0");
			RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
			AdCache.writeRecord(toc, 11, new byte[] { 0, 4, 'H', 'e', 'l', 'p' });
			toc.closeRecordStore();
			if (call == 0) {
				assertTrue(AdCache.isCached());
			} else if (call == 1) {
				assertEquals("http://localhost/", AdCache.getTocFields()[2]);
			} else {
				assertEquals("Help", AdCache.getTocStream().readUTF());
			}
			RecordStore.deleteRecordStore("AdCacheTOC"); // refused while the store is open
		}
	}
}
