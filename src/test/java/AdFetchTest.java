import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Job 10: at start the ad browser fetches ads from the stand-in, caches them and records the server's settings.
public class AdFetchTest {
	@Test
	public void startFetchesAndCachesAds() throws Exception {
		AdServer server = AdServer.start(0);
		try {
			synchronized (server) { // holds the ads answer while the progress shows
				Phone.start(Phone.jad(server.port()));
				Phone.await("progress", () -> Phone.current() instanceof AppContext
						&& ((AppContext) Phone.current()).size() > 0 && ((AppContext) Phone.current()).get(0) instanceof Gauge);
			}
			Phone.await("start ad", () -> Phone.current() instanceof MenuCanvas);
			assertEquals(Arrays.asList("POST http://localhost:" + server.port() + "/ads"), server.requests);
			RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, toc.getRecord(4));
			assertEquals("3600 2 10", AdCache.readString(toc, 7, "") + " " + AdCache.readString(toc, 8, "") + " " + AdCache.readString(toc, 9, ""));
			assertEquals("Help", AdCache.getTocStream().readUTF());
			assertEquals(Arrays.asList("YOUR_APP_ID", "1.0", "http://localhost:" + server.port() + "/"), Arrays.asList(AdCache.getTocFields()));
			// the exit-only ad is written at once; the others wait in memory until the ads are done
			assertEquals(Arrays.asList("AdCache3", "AdCacheTOC"), stores());
			Phone.press(-6);
			Phone.press('6');
			Phone.await("second start ad", () -> Phone.current() instanceof MenuCanvas && server.requests.size() == 1);
			Phone.press(-6);
			Phone.press('4');
			Phone.await("game", () -> Phone.current() instanceof GameCanvas);
			assertEquals(Arrays.asList("AdCache1", "AdCache2", "AdCache3", "AdCache4", "AdCacheTOC"), stores());
			assertEquals("1", AdCache.readString(RecordStore.openRecordStore("AdCache1", false), 4, null));
		} finally {
			server.stop();
		}
	}

	private static java.util.List<String> stores() {
		String[] names = RecordStore.listRecordStores();
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
